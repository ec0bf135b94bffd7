/*
 * Shows the drivers for a run's chosen distribution lists and lets the user release the run to the
 * checked drivers or honk them. onCreate takes the run's base Url and the list-ids text from the
 * launching intent. It POSTs those ids to fetch the drivers and adds a checkbox row per driver,
 * pre-checked when the server marks that driver released. ReleaseRun and HonkRun read the checked
 * rows through GetDriverIDs and PUT the ids as a JSON array to their endpoints. Requests carry the
 * saved token as a bearer header. Failures in the JSONObject callback retry on 440 after the
 * Common login check, or else go to LoginActivity.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseRunDriverListActivity extends MainActivity {

    /**
     * Base address of the run's endpoints, from the "Url" extra. The list fetch, release and honk
     * paths are all appended to it.
     */
    String Url;
    /**
     * Read from the "From" extra but not used anywhere else in this class.
     */
    String FromActivity;
    /**
     * Spinner shown only during the driver list fetch. It cannot be cancelled, so every callback
     * of that request must dismiss it.
     */
    ProgressDialog mDialog;
    /**
     * Distribution list ids, kept as the text built by the previous screen (for example "[3, 7]")
     * and posted unchanged as the list request body.
     */
    String Ids;
    /**
     * Read from the "RunId" extra and 0 when absent; no request here sends it.
     */
    int RunId;

    /**
     * Selection taken by the most recent ReleaseRun or HonkRun call.
     */
    int[] DriverIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_run_driver_list);

        setMenu();

        // getExtras() is used without a null check, so the launching intent must carry extras.
        FromActivity = getIntent().getExtras().getString("From");
        Url = getIntent().getExtras().getString("Url");
        RunId = getIntent().getExtras().getInt("RunId");
        Ids = getIntent().getExtras().getString("Ids");

        // The dialog is built before GetDriverList because that call shows it immediately.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        String url = Url + "/runDriverDistributionReleaseList";
        GetDriverList(url);

        Button btnRelease = (Button) findViewById(R.id.btnRelease);
        btnRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReleaseRun();
            }
        });

        Button btnHonk = (Button) findViewById(R.id.btnHonk);
        btnHonk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HonkRun();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_release_run_driver_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The release menu item does the same thing as the Release button.
        if (id == R.id.action_release) {

            ReleaseRun();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a driver_list row and fills its id, full name and released state from the JSON
     * object. GetDriverIDs later reads this row's checkbox and id text back.
     */
    public void AddDriverRow(JSONObject driver) {

        LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutForm);
        LinearLayout newView = (LinearLayout) View.inflate(this, R.layout.driver_list, null);
        TextView txt_driver_id = (TextView) newView.findViewById(R.id.txt_driver_id);
        TextView txt_driver_Name = (TextView) newView.findViewById(R.id.txt_driver_Name);
        CheckBox chk_driver = (CheckBox) newView.findViewById(R.id.chk_driver);

        //set values
        if (driver.has("DriverId")) {
            try {
                txt_driver_id.setText(driver.getString("DriverId"));
            } catch (Exception e) {
            }
        }
        if (driver.has("FirstName")) {
            try {
                // Only FirstName is checked first. MiddleName and LastName are read with
                // getString, which throws if either key is missing, and the catch then leaves the
                // name blank. The parts are joined with single spaces, so "Ann", "" and "Lee" show
                // as "Ann  Lee".
                txt_driver_Name.setText(driver.getString("FirstName") + " " + driver.getString("MiddleName") + " " + driver.getString("LastName"));
            } catch (Exception e) {
            }
        }
        if (driver.has("IsReleased")) {
            try {
                // optString gives "null" for a JSON null, which counts as not released. Any other
                // value goes through optBoolean, so true or "true" checks the box and anything
                // else leaves it unchecked.
                chk_driver.setChecked(driver.optString("IsReleased").toString().equals("null") ? false : driver.optBoolean("IsReleased"));
            } catch (Exception e) {
            }
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Add the row to the form layout
        linearLayoutForm.addView(newView);
    }


    /**
     * POSTs the list ids as a JSON body and adds a row for each entry of
     * "DriverDistributionReleaseLists". url is final so the 440 retry can resend the same request.
     */
    public void GetDriverList(final String url) {

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try {

            SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
            String token = preferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            // The body is the intent's ids text exactly as received.
            StringEntity entity = new StringEntity(Ids.toString());

            client.post(getBaseContext(), url
                    , entity
                    , "application/json"
                    , new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();

                            try {
                                // A missing key or a non-array value throws JSONException, which
                                // is swallowed below, so no rows appear and no message is shown.
                                JSONArray DistList = response.getJSONArray("DriverDistributionReleaseLists");

                                for (int i = 0; i < DistList.length(); i++) {

                                    JSONObject distitem = DistList.getJSONObject(i);
                                    AddDriverRow(distitem);
                                }


                            } catch (JSONException e) {

                            }


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();

                            Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                            Common chklogin = new Common();

                            // On 440 the fetch repeats when Common's checkLogin returns true, and
                            // otherwise the user goes to log in. 401 below always goes to log in.
                            if (statusCode == 440) {

                                if (chklogin.checkLogin()) {
                                    GetDriverList(url);
                                } else {
                                    Intent intent = new Intent(ReleaseRunDriverListActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            }

                            if (statusCode == 401) {
                                Intent intent = new Intent(ReleaseRunDriverListActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }

                        // A JSON array or plain text reply is not turned into rows. These
                        // overrides only dismiss the dialog; without them it would stay on screen,
                        // since it cannot be cancelled.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            mDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            mDialog.dismiss();
                        }

                        // Text and array failures are forwarded with a null body, so they get the
                        // same dismissal, toast and 440/401 handling as the JSONObject failure.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Walks the children of linearLayoutForm as rows from AddDriverRow and returns the ids of the
     * checked rows in screen order. For example, drivers 12 (checked), 15 and 20 (checked) give
     * {12, 20}. Pre-checked released drivers are included unless the user unchecks them. The
     * result is an empty array, never null, when nothing is checked.
     */
    private int[] GetDriverIDs() {

        ArrayList<Integer> idarray = new ArrayList<>();

        LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);
        LinearLayout innerLayout;

        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {

            innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);

            CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_driver);
            TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_driver_id);

            if (chk_driver.isChecked()) {

                idarray.add(Integer.parseInt(txt_driver_id.getText().toString()));
            }
        }

        int[] Ids = new int[idarray.size()];

        for (int i = 0; i < idarray.size(); i++) {

            Ids[i] = idarray.get(i);
        }

        return Ids;
    }

    /**
     * Releases the run to the checked drivers by PUTting their ids to Url + "/runPostDrivers".
     * With none checked it only prompts. No progress dialog is shown for this request.
     */
    private void ReleaseRun() {

        DriverIds = GetDriverIDs();
        if (DriverIds.length > 0) {

            AsyncHttpClient client = new AsyncHttpClient();

            try {
                SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
                String token = preferences.getString("Token", "");

                client.addHeader("Authorization", "Bearer " + token);

                // The body is JSON array text, so {12, 20} becomes "[12, 20]".
                StringEntity entity = new StringEntity(Arrays.toString(DriverIds));
                client.put(getBaseContext(), Url + "/runPostDrivers"
                        , entity
                        , "application/json"
                        , new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                Toast.makeText(getApplicationContext(), "Run posted successfully", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                                Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                                Common chklogin = new Common();

                                if (statusCode == 440) {

                                    if (chklogin.checkLogin()) {
                                        // The retry reselects from the checkboxes, so it sends
                                        // whatever is checked when it runs.
                                        ReleaseRun();
                                    } else {

                                        Intent intent = new Intent(ReleaseRunDriverListActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }
                                if (statusCode == 401) {

                                    Intent intent = new Intent(ReleaseRunDriverListActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }

                            }

                        });
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Select Drivers", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Same flow as ReleaseRun but PUTs to Url + "/runHonkDrivers". It sends the same checked ids,
     * including drivers shown as already released.
     */
    private void HonkRun() {

        DriverIds = GetDriverIDs();

        if (DriverIds.length > 0) {

            AsyncHttpClient client = new AsyncHttpClient();

            try {
                SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
                String token = preferences.getString("Token", "");

                client.addHeader("Authorization", "Bearer " + token);

                // The ids are sent as JSON array text in the same form as for release.
                StringEntity entity = new StringEntity(Arrays.toString(DriverIds));
                client.put(getBaseContext(), Url + "/runHonkDrivers"
                        , entity
                        , "application/json"
                        , new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                Toast.makeText(getApplicationContext(), "Run honked successfully", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                                Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                                Common chklogin = new Common();

                                if (statusCode == 440) {

                                    if (chklogin.checkLogin()) {
                                        HonkRun();
                                    } else {

                                        Intent intent = new Intent(ReleaseRunDriverListActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }
                                if (statusCode == 401) {

                                    Intent intent = new Intent(ReleaseRunDriverListActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }

                            }

                        });
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Select Drivers", Toast.LENGTH_LONG).show();
        }
    }
}
