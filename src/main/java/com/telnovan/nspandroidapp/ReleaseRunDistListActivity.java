/*
 * Lets the user pick distribution lists for a run, then post the run, post it for the chosen
 * lists, or go on to the driver screen. onCreate reads the run's base Url and RunId from the
 * launching intent. It then fetches every distribution list from the web API and adds one checkbox
 * row per list to linearLayoutForm. Each action reads the checked rows back through
 * GetDistributionListIDs, so the rows on screen are the only record of the selection. Requests
 * send the saved login token as a bearer header. Failures reported through the JSONObject callback
 * retry on 440 when the Common login check passes, and otherwise send the user to LoginActivity
 * for 440 and 401.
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

public class ReleaseRunDistListActivity extends MainActivity {

    /**
     * Base address of this run's endpoints, taken from the "Url" extra. PostRun and PostAllRun
     * append their paths to it, and SubmitData forwards it unchanged.
     */
    String Url;
    /**
     * Passed through untouched to ReleaseRunDriverListActivity as its "From" extra; this class
     * does not otherwise read it.
     */
    String FromActivity;
    /**
     * Spinner shown only while the distribution lists load. It cannot be cancelled, so every
     * callback of that request must dismiss it or the screen stays blocked.
     */
    ProgressDialog mDialog;
    int RunId;

    /**
     * Selection taken by the latest SubmitData or PostAllRun call; each call overwrites it.
     */
    int[] Ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_run_dist_list);

        setMenu();

        // getExtras() is used without a null check, so the launching intent must carry extras. A
        // missing RunId reads as 0 through getInt.
        FromActivity = getIntent().getExtras().getString("From");
        Url = getIntent().getExtras().getString("Url");

        RunId = getIntent().getExtras().getInt("RunId");

        // The dialog must exist before GetDistributionList runs, because that call shows it at
        // once.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // The list address comes from the app-wide web_api_url resource, not from the run's Url.
        String url = getResources().getString(R.string.web_api_url) + "distributionLists";
        GetDistributionList(url);

        Button btnPost = (Button) findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostRun();
            }
        });

        Button btnPostAll = (Button) findViewById(R.id.btnPostAll);
        btnPostAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostAllRun();
            }
        });

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubmitData();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_release_run_dist_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates one distribution_list row, fills its id and name from the JSON item and appends it
     * to linearLayoutForm. GetDistributionListIDs later reads this row's checkbox and id text
     * back, so the row must keep those views. A missing key or unreadable value leaves that field
     * at its layout default.
     */
    public void AddDistributionRow(JSONObject distributionitem) {

        LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutForm);
        LinearLayout newView = (LinearLayout) View.inflate(this, R.layout.distribution_list, null);
        TextView txt_dist_id = (TextView) newView.findViewById(R.id.txt_dist_id);
        TextView txt_dist_Name = (TextView) newView.findViewById(R.id.txt_dist_Name);

        //set values
        if (distributionitem.has("DistributionListId")) {
            try {
                txt_dist_id.setText(distributionitem.getString("DistributionListId"));
            } catch (Exception e) {
            }
        }
        if (distributionitem.has("DistributionListName")) {
            try {
                txt_dist_Name.setText(distributionitem.getString("DistributionListName"));
            } catch (Exception e) {
            }
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Add the row to the form layout
        linearLayoutForm.addView(newView);
    }


    /**
     * Fetches the lists with the saved token and adds a row for each entry of the
     * "DistributionLists" array. url is final so the 440 branch can reissue the same request.
     */
    public void GetDistributionList(final String url) {

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try {
            SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
            String token = preferences.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            mDialog.dismiss();

                            try {
                                // A missing key or a non-array value throws JSONException, which
                                // is caught below with no message, so the screen simply stays
                                // empty.
                                JSONArray DistList = response.getJSONArray("DistributionLists");

                                for (int i = 0; i < DistList.length(); i++) {

                                    JSONObject distitem = DistList.getJSONObject(i);
                                    AddDistributionRow(distitem);
                                }


                            } catch (JSONException e) {

                            }


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                            mDialog.dismiss();

                            Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                            Common chklogin = new Common();

                            // On 440 the request is repeated when Common's checkLogin returns
                            // true, and otherwise the user is sent to log in. A repeat that fails
                            // with 440 again comes back through this same branch.
                            if (statusCode == 440) {

                                if (chklogin.checkLogin()) {
                                    GetDistributionList(url);
                                } else {

                                    Intent intent = new Intent(ReleaseRunDistListActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            }
                            // 401 skips the login check and goes straight to LoginActivity.
                            if (statusCode == 401) {

                                Intent intent = new Intent(ReleaseRunDistListActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                            mDialog.dismiss();

                            Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Hands the checked list ids to the driver screen. The ids travel as the text of
     * Arrays.toString, so ids 3 and 7 become "[3, 7]", which ReleaseRunDriverListActivity posts as
     * its JSON request body.
     */
    private void SubmitData() {

        Ids = GetDistributionListIDs();
        if (Ids.length > 0) {

            Intent detailIntent = new Intent(ReleaseRunDistListActivity.this, ReleaseRunDriverListActivity.class);
            detailIntent.putExtra("Url", Url);
            detailIntent.putExtra("RunId", RunId);
            detailIntent.putExtra("From", FromActivity);
            detailIntent.putExtra("Ids", Arrays.toString(Ids));
            startActivity(detailIntent);
        } else {
            // Nothing is checked, so the screen stays put and prompts for a selection.
            Toast.makeText(getApplicationContext(), "Select Distribution List", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * PUTs Url + "/runPost" with no body, so no list selection is sent. No progress dialog is
     * shown for this request.
     */
    private void PostRun() {

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
            String token = preferences.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
            client.put(Url + "/runPost"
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
                                    // The retry builds a fresh client and rereads the token from
                                    // preferences.
                                    PostRun();
                                } else {

                                    Intent intent = new Intent(ReleaseRunDistListActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            }
                            if (statusCode == 401) {

                                Intent intent = new Intent(ReleaseRunDistListActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }

                        }

                    });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the run for the checked lists only. With none checked it prompts and sends nothing.
     */
    private void PostAllRun() {

        Ids = GetDistributionListIDs();
        if (Ids.length > 0) {

            AsyncHttpClient client = new AsyncHttpClient();

            try {
                SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
                String token = preferences.getString("Token", "");

                client.addHeader("Authorization", "Bearer " + token);

                // Arrays.toString yields JSON array text, for example {3, 7} becomes "[3, 7]",
                // which is sent with content type application/json.
                StringEntity entity = new StringEntity(Arrays.toString(Ids));
                client.put(getBaseContext(), Url + "/runPostAll"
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
                                        // The retry calls PostAllRun again, which rereads the
                                        // checkboxes, so it sends whatever is checked at that
                                        // moment.
                                        PostAllRun();
                                    } else {

                                        Intent intent = new Intent(ReleaseRunDistListActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }
                                if (statusCode == 401) {

                                    Intent intent = new Intent(ReleaseRunDistListActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }

                            }

                        });
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Select Distribution List", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Walks every child of linearLayoutForm in order, treating each one as a row added by
     * AddDistributionRow, and collects the id text of the checked rows. For example, rows 3
     * (checked), 5 and 7 (checked) give {3, 7}. Each checked row's id text must parse as an int.
     */
    private int[] GetDistributionListIDs() {

        ArrayList<Integer> idarray = new ArrayList<>();

        LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);
        LinearLayout innerLayout;

        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {

            innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);

            CheckBox chk_dist_list = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
            TextView txt_dist_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);

            if (chk_dist_list.isChecked()) {

                idarray.add(Integer.parseInt(txt_dist_id.getText().toString()));
            }
        }

        // The result is an empty array, never null, when nothing is checked, and callers test it
        // with length > 0.
        int[] Ids = new int[idarray.size()];

        for (int i = 0; i < idarray.size(); i++) {

            Ids[i] = idarray.get(i);
        }

        return Ids;
    }
}
