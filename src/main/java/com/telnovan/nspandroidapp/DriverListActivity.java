/*
 * Shows a paged list of drivers fetched from the web API, with DriverJSONAdapter drawing the rows.
 * onCreate reads the approval flag and an optional search body from the launching intent, then
 * requests page 1; GetDriverList posts the search JSON, hands the returned Items to the adapter
 * and passes Links to CreatePagerButtons, whose buttons call GetDriverList again with the server's
 * URLs. Each request carries the bearer token from the "Login" preferences and handles 440 and 401
 * responses the same way. mDialog is shown before each request and dismissed in its callbacks.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverListActivity extends MainActivity {
    ProgressDialog mDialog;
    DriverJSONAdapter mJSONAdapter;
    ListView mainListView;
    /**
     * Set from the Approved extra; passed to the adapter and forwarded to the search screen.
     */
    Boolean isApproved;
    /**
     * JSON text sent as the body of every list request, pager requests included; defaults to an
     * empty object.
     */
    String Search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_list);
        setMenu();

        // getExtras must be non-null here, so this activity has to be started with extras; a
        // missing Approved key reads as false.
        isApproved = getIntent().getExtras().getBoolean("Approved");
        if (getIntent().getExtras().containsKey("Search")) {
            Search = getIntent().getExtras().getString("Search");
        } else {
            Search = new JSONObject().toString();
        }

        mainListView = (ListView) findViewById(R.id.main_listview);
        mJSONAdapter = new DriverJSONAdapter(this, getLayoutInflater(), isApproved);
        mainListView.setAdapter(mJSONAdapter);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            }
        });

        // Created before GetDriverList runs, since that method shows it at once.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        String url = this.getResources().getString(R.string.web_api_url);
        // The first request asks for page 1 with five drivers; later pages come from the server's
        // Links.
        url += "viewDrivers?pageNumber=1&pageSize=5";

        GetDriverList(url);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int y = size.y;

        // Forces the list to fill its parent whatever height the layout gives it.
        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // Opens the search screen, passing the current approval flag along.
                Intent detailIntent = new Intent(mainListView.getContext(), DashboardDriverSearchActivity.class);
                detailIntent.putExtra("Approved", isApproved);
                startActivity(detailIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void GetDriverList(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            // Search goes as a UTF-8 JSON body; the same body is sent with pager URLs.
            StringEntity entity = new StringEntity(Search.toString(), "UTF-8");
            client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    try {
                        // A missing Items or Links key throws JSONException, which stops at that
                        // step, so the steps after it do not run.
                        mJSONAdapter.updateData(response.getJSONArray("Items"));
                        CreatePagerButtons(response.getJSONArray("Links"));
                        TextView text_record = (TextView) findViewById(R.id.text_record);
                        // text_record is shown only when the page has no items.
                        if (response.getJSONArray("Items").length() == 0) {
                            text_record.setVisibility(View.VISIBLE);
                        } else {
                            text_record.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // The toast shows status and message before any login redirect takes place.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();
                    // 440 lets Common.checkLogin choose between repeating this same request and
                    // opening LoginActivity; 401 opens LoginActivity.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetDriverList(url);
                        } else {
                            Intent intent = new Intent(DriverListActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(DriverListActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON error bodies are routed to the JSON overload with a null response,
                    // so both share one handling.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For each link with Rel previousPage or nextPage, attaches a listener to the matching button;
     * flags only turn on and visibility is set inside the loop, so after the last link a button
     * shows only if its link appeared. Example: links [self, nextPage] leave previous GONE and
     * next VISIBLE. With an empty array the buttons keep their earlier visibility and listeners.
     */
    private void CreatePagerButtons(JSONArray links) {
        boolean Previous = false;
        boolean Next = false;

        for (int i = 0; i < links.length(); i++) {
            final Button btn_previous = (Button) findViewById(R.id.btn_previous);
            final Button btn_next = (Button) findViewById(R.id.btn_next);

            try {
                final JSONObject link = links.getJSONObject(i);
                if (link.has("Rel")) {
                    if (link.getString("Rel").equals("previousPage") || link.getString("Rel").equals("nextPage")) {
                        if (link.getString("Rel").equals("previousPage")) {
                            Previous = true;
                            btn_previous.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Href is used as a full URL and posted with the current
                                        // Search body.
                                        GetDriverList(link.getString("Href"));
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        } else {
                            Next = true;
                            btn_next.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        GetDriverList(link.getString("Href"));
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (JSONException e) {
            }
            if (Previous) btn_previous.setVisibility(View.VISIBLE);
            else btn_previous.setVisibility(View.GONE);
            if (Next) btn_next.setVisibility(View.VISIBLE);
            else btn_next.setVisibility(View.GONE);
        }
    }

    /**
     * Same notify request as the adapter's NotifyDriver, but with the progress dialog shown until
     * the response.
     */
    public void NotifyDriver(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            // Posts without a body; 440 and 401 are handled as in GetDriverList.
            client.post(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            NotifyDriver(url);
                        } else {
                            Intent intent = new Intent(DriverListActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(DriverListActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
