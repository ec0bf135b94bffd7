/*
 * Shows the drivers who responded to a released run, lets the user pick some of them and reopens
 * the run with that selection. onCreate reads RunAdId, RunId and the run JSON from the intent
 * extras and takes the driver limit NoDrivers from the run's TeamSize. GetResponsedDriverDetails
 * then loads the responders into RunAdDriverJSONAdapter. The Reopen button calls funReopen, which
 * checks the adapter's selected ids against NoDrivers, PUTs them and on success opens
 * RunDetailEditTabActivity on its Drivers tab. Both requests send the stored login token as a
 * bearer header, repeat themselves when a 440 session check passes, and go to LoginActivity on 401
 * or when that check fails.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReopenRunDriverListActivity extends MainActivity {

    ProgressDialog mDialog;
    RunAdDriverJSONAdapter mJSONAdapter;
    String strJsonobj;
    ListView mainListView;
    /**
     * Upper bound on how many drivers may be selected; stays 0 when the run JSON has no TeamSize
     * key or fails to parse, in which case funReopen rejects every non-empty selection.
     */
    int NoDrivers;
    int RunAdId;
    int RunId;
    String FromActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reopen_run_driver_list);
        setMenu();
        mainListView = (ListView) findViewById(R.id.responded_listview);

        // The launching intent must carry extras or getExtras() returns null and this throws;
        // absent int keys read as 0.
        RunAdId = getIntent().getExtras().getInt("RunAdId");
        RunId= getIntent().getExtras().getInt("RunId");
        strJsonobj = getIntent().getExtras().getString("jsonObject");
        FromActivity = getIntent().getExtras().getString("From");
        TextView text_loading = (TextView) findViewById(R.id.text_loading);
        mJSONAdapter = new RunAdDriverJSONAdapter(this, getLayoutInflater(),
                RunAdId, this, text_loading,"ReopenRun");
        mainListView.setAdapter(mJSONAdapter);



        // Created before GetResponsedDriverDetails runs because that method shows it; not
        // cancelable, so it stays up until a response callback dismisses it.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        try {
            JSONObject json = new JSONObject(strJsonobj);
            if (json.has("TeamSize")) {
                // optString turns a JSON null into the text "null", so {"TeamSize":null} gives a
                // limit of 1, {"TeamSize":3} gives 3, and a missing key or parse error leaves 0.
                if (json.optString("TeamSize").toString().equals("null"))
                    NoDrivers = 1;
                else
                    NoDrivers = json.optInt("TeamSize");
            }
        } catch (Exception ex) {
        }

        // With RunId 42 this becomes <web_api_url>runs/42/runReleaseRespondedRunOpen.
        String url = getResources().getString(R.string.web_api_url) + "runs/"+RunId+"/runReleaseRespondedRunOpen";
        GetResponsedDriverDetails(url);

        Button btnReopen = (Button) findViewById(R.id.btnReopen);
        btnReopen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                funReopen();
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // Screen height in pixels minus 700 leaves room for the views around the list; a 1920 px
        // tall display gives the list 1220 px.
        params.height = height - 700;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_run_driver_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Fetches the responders from url into the adapter, showing the progress dialog until a
     * callback dismisses it.
     */
    private void GetResponsedDriverDetails(final String url) {
        final AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            // A fresh client is built and the token re-read on every call, so a retry after a 440
            // uses whatever token is stored at that moment; a missing token sends "Bearer ".
            SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = settings.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // A response without RunReleases throws JSONException, which is swallowed,
                        // leaving the list and the no-record label as they were.
                        mJSONAdapter.updateData(response.getJSONArray("RunReleases"));
                        TextView text_record = (TextView) findViewById(R.id.text_record);
                        // The no-record label is shown only when the server returns an empty
                        // RunReleases array.
                        if(response.getJSONArray("RunReleases").length() == 0)
                        {
                            text_record.setVisibility(View.VISIBLE);
                        }
                        else{
                            text_record.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // 440 repeats the same request when Common.checkLogin() returns true and
                    // otherwise sends the user to login; 401 always goes to login.
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            GetResponsedDriverDetails(url);
                        } else {
                            Intent intent = new Intent(ReopenRunDriverListActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {

                        Intent intent = new Intent(ReopenRunDriverListActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Failures with a non-JSON body only show the error and never redirect to
                    // login.
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Copies the adapter's selected ids into an int array and sends them only when the count is
     * between 1 and NoDrivers inclusive.
     */
    private void funReopen() {
        ArrayList<Integer> idarray = mJSONAdapter.getSelectedIds();
        final int[] DriverIds = new int[idarray.size()];
        for (int i = 0; i < idarray.size(); i++) {
            DriverIds[i] = idarray.get(i);
        }
        if (DriverIds.length < 1) {
            Toast.makeText(getApplicationContext(), "Select atleast one Driver. ", Toast.LENGTH_LONG).show();
        } else {
            // With NoDrivers 2 and three drivers ticked, this shows "Maximum of 2 Driver(s)
            // allowed." and sends nothing.
            if (DriverIds.length > NoDrivers) {
                Toast.makeText(getApplicationContext(), "Maximum of " + String.valueOf(NoDrivers) + " Driver(s) allowed. ", Toast.LENGTH_LONG).show();
            } else {
                AsyncHttpClient client = new AsyncHttpClient();
                try {
                    SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = settings.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String Url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/reOpenRunWithDrivers";
                    // Arrays.toString produces text such as "[5, 9]", which is a valid JSON array
                    // and is sent as the application/json body.
                    StringEntity entity = new StringEntity(Arrays.toString(DriverIds));
                    client.put(getBaseContext(), Url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // Only a Message of exactly "Success" counts; otherwise the server's
                            // Message is shown, which is empty when the key is missing.
                            if (response.optString("Message").equals("Success")) {
                                    Toast.makeText(getApplicationContext(), "Driver changed successfully", Toast.LENGTH_LONG).show();
                                    // The run's own API URL is passed on so the detail screen can
                                    // load it.
                                    String Url = getResources().getString(R.string.web_api_url) + "runs/"+RunId;
                                    Intent intent = new Intent(ReopenRunDriverListActivity.this,RunDetailEditTabActivity.class);
                                    intent.putExtra("position", "Drivers");
                                    intent.putExtra("RunId",RunId);
                                    intent.putExtra("RunAdId",RunAdId);
                                    intent.putExtra("Url", Url);
                                    startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                            Common chklogin = new Common();
                            if (statusCode == 440) {

                                if (chklogin.checkLogin()) {
                                    // The retry reads the selection from the adapter again rather
                                    // than reusing DriverIds.
                                    funReopen();
                                } else {
                                    Intent intent = new Intent(ReopenRunDriverListActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            }
                            if (statusCode == 401) {

                                Intent intent = new Intent(ReopenRunDriverListActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
