/*
 * Screen that loads the user's e-mail notifications into a list once, when it is created. onCreate
 * builds the adapter and a progress dialog before calling GetEmailNotifications, which needs both:
 * it shows the dialog, sends an authenticated GET, and on success hands the Emails array to the
 * adapter and toggles the empty-list text. On failure it dismisses the dialog, shows a toast and,
 * for an expired session, logs in again and retries, or opens the login screen.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the signed-in user's e-mail notifications. Each row can be answered by e-mail through
 * EmailJSONAdapter.
 */
public class EmailNotificationActivity extends MainActivity {
    ListView mainListView;
    EmailJSONAdapter mJSONAdapter;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_notification);
        setMenu();

        mainListView = (ListView) findViewById(R.id.main_listview);
        // isApproved is MainActivity's flag, read from the "Login" preferences.
        mJSONAdapter = new EmailJSONAdapter(this, getLayoutInflater(), isApproved);
        mainListView.setAdapter(mJSONAdapter);

        // The dialog must exist before GetEmailNotifications runs, because that method shows it
        // straight away.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        // Not cancelable, so it stays until onSuccess or onFailure dismisses it.
        mDialog.setCancelable(false);

        GetEmailNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_api_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * GETs the notifications with the stored bearer token. The "Emails" array replaces the list,
     * and an empty one shows text_record. On 440 the request is repeated if checkLogin passes,
     * otherwise the login screen opens; on 401 the login screen opens.
     */
    private void GetEmailNotifications() {
        String url = getResources().getString(R.string.web_api_url) + "users/emailNotifications";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
            // With no stored token the header becomes "Bearer " followed by nothing.
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            // AsyncHttpClient delivers these callbacks on the thread that made the request, here
            // the main thread, so they can touch the dialog and views directly.
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // getJSONArray throws JSONException when Emails is missing or not an
                        // array; the catch then leaves both the list and text_record as they were.
                        mJSONAdapter.updateData(response.getJSONArray("Emails"));
                        TextView text_record = (TextView) findViewById(R.id.text_record);
                        if (response.getJSONArray("Emails").length() == 0)
                            text_record.setVisibility(View.VISIBLE);
                        else
                            text_record.setVisibility(View.GONE);
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    // A plain new Common works because checkLogin reads the static context the
                    // application set at start.
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        // checkLogin blocks this thread for up to 30 seconds; when it passes it
                        // has stored a new Token, which the repeated call reads for its header.
                        if (chklogin.checkLogin()) {
                            GetEmailNotifications();
                        } else {
                            Intent intent = new Intent(EmailNotificationActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // 401 goes straight to the login screen, with no attempt to log in again.
                    if (statusCode == 401) {
                        Intent intent = new Intent(EmailNotificationActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Error replies whose body is not JSON land here and are sent to the JSON
                    // overload with a null body, so both kinds get the same status handling.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while the request is being set up, before any callback
            // could run.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
