/*
 * Fetches the signed-in user's communication logs from the web API as soon as the screen opens and
 * appends them to a scrolling text view. getNotifications shows the progress dialog and sends a
 * GET with the stored bearer token. Its success handler builds one text block, with a date line
 * and content per log, and appends it once. Both failure callbacks end up dismissing the dialog
 * without showing any message.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiNotificationActivity extends MainActivity {
    /**
     * Output view; text is appended rather than replaced, so every fetch adds to what is already
     * shown.
     */
    private TextView tView;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_notification);

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        setMenu();

        tView = (TextView) findViewById(R.id.tViewId);
        // Lets the text view scroll its own content without a surrounding scroll view.
        tView.setMovementMethod(new ScrollingMovementMethod());

        // get notification information
        getNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_api_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The try covers only building and starting the request; the callbacks run later, so
     * exceptions thrown inside them are not caught here.
     */
    private void getNotifications() {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            String api_url = getResources().getString(R.string.web_api_url) + "users/communicationLogs";

            client.get(api_url,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            try {
                                // A missing "CommunicationLogs" key, or a log without
                                // "AppNotificationContent", throws into the empty catch below.
                                // Text is appended only after the loop, so in that case nothing at
                                // all is shown.
                                JSONArray CommLogs = response.getJSONArray("CommunicationLogs");
                                JSONObject commlog = null;
                                String message = "";
                                String ComDate;
                                for (int i = 0; i < CommLogs.length(); i++) {
                                    commlog = CommLogs.getJSONObject(i);

                                    // optString yields "" when the date is absent; that fails to
                                    // parse and leaves an empty date line.
                                    ComDate = commlog.optString("AppNotificationSendDate");

                                    try {
                                        SimpleDateFormat templateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The "T" separator is replaced so the pattern matches,
                                        // turning text shaped "yyyy-MM-ddTHH:mm:ss" into
                                        // "MM/dd/yyyy HH:mm:ss". parse ignores trailing text such
                                        // as fractional seconds. If parsing fails, the raw string
                                        // is kept.
                                        Date myDate = templateFormat.parse(ComDate.replace("T", " "));

                                        SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                        ComDate = myFormat.format(myDate);
                                    }catch (Exception ex){}

                                    // Each entry adds the date line, the content line and then a
                                    // blank line.
                                    message += ComDate + "\n";
                                    message += commlog.getString("AppNotificationContent")+ "\n\n";
                                }
                                tView.append(message);

                            } catch (JSONException e) {
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mDialog.dismiss();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Routes failures whose body is not JSON to the handler above, so the
                            // dialog is dismissed in that case too.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),Toast.LENGTH_LONG ).show();
        }
    }
}
