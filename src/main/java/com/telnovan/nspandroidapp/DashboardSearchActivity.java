/*
 * Collects a keyword, a location and a "posted within" choice, then opens RunAdListActivity with
 * them joined into a query-string fragment, or opens SearchRunActivity for advanced search. On
 * creation it reads the "From" and "Approved" extras and starts an asynchronous request that sends
 * the stored bearer token to fetch day slots. The response fills the postedin spinner with a
 * "--Select--" entry at index 0, followed by the server's slots. SearchData reads the spinner and
 * text fields only when the button is clicked, so the spinner can still be empty then. A 440 reply
 * reloads the slots when Common.checkLogin returns true; otherwise, and on 401, the login screen
 * opens.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardSearchActivity extends MainActivity {
    /**
     * Caller's "From" extra, forwarded as "Type" to the result list and as "From" to advanced
     * search.
     */
    String From;
    Boolean isApproved;
    /**
     * Spinner items rebuilt on each successful slots response; index 0 is always the "--Select--"
     * placeholder with value 0.
     */
    SpinnerItem[] PostedIn;
    ProgressDialog mDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_search);
        setMenu();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false); 

        // Both extras come from the launching intent, which must carry an extras bundle; they are
        // passed on unchanged to whichever search screen opens next.
        From = getIntent().getExtras().getString("From");
        isApproved = getIntent().getExtras().getBoolean("Approved");

        // The slot request runs asynchronously, so the postedin spinner has no adapter until the
        // response arrives.
        funSetPostedIn();

        Button btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchData();
            }
        });

        Button btnAdvSearch = (Button)findViewById(R.id.btnAdvSearch);
        btnAdvSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DashboardSearchActivity.this, SearchRunActivity.class);
                intent.putExtra("From", From);
                intent.putExtra("Approved", isApproved);
                startActivity(intent);
            }
        });
        
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a query fragment in which every present parameter begins with "&". For example,
     * keyword "red truck", no location and slot value 7 give
     * "&Keyword=red%20truck&PostedWithin=7"; all fields left empty give "".
     */
    private void SearchData()
    {
        String searchString = "";
        Spinner postedin = (Spinner)findViewById(R.id.postedin);


        SpinnerItem posted = (SpinnerItem)postedin.getSelectedItem();

        EditText text_location = (EditText)findViewById(R.id.text_location);
        EditText text_keyword = (EditText)findViewById(R.id.text_keyword);

        // Blank fields are left out rather than sent as empty parameters; Uri.encode keeps spaces
        // and ampersands in the text from breaking the fragment.
        if (!text_keyword.getText().toString().equals("")) {
            searchString = searchString + "&Keyword=" + Uri.encode(text_keyword.getText().toString());
        }
        if (!text_location.getText().toString().equals("")) {
            searchString = searchString + "&Location=" + Uri.encode(text_location.getText().toString());
        }
        // The spinner is empty until the slots have been loaded
        if (posted != null && posted.getVal() != 0) {
            searchString = searchString + "&PostedWithin=" + posted.getVal();
        }


        Intent intent=new Intent(DashboardSearchActivity.this,RunAdListActivity.class);
        intent.putExtra("Type", From);
        intent.putExtra("Search", searchString);
        intent.putExtra("Approved", isApproved);

        startActivity(intent);
    }

    private void funSetPostedIn() {
        // The slots endpoint is appended to the base URL string resource.
        String url = getResources().getString(R.string.web_api_url)+"searchDaysSlots";

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            // An absent token defaults to an empty string, so the header becomes just "Bearer ".
            String token = sharedPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray descriptions = response.getJSONArray("SearchDaysSlots");
                        int i;
                        // One element longer than the server list, to hold the placeholder; with 3
                        // server entries the array has 4 items and entry i lands at index i+1.
                        PostedIn = new SpinnerItem[descriptions.length()+1];
                        PostedIn[0] = new SpinnerItem();
                        PostedIn[0].setVal(0);
                        PostedIn[0].setText("--Select--");


                        for (i = 0; i < descriptions.length(); i++) {
                            PostedIn[i+1] = new SpinnerItem();
                            JSONObject dclass = descriptions.getJSONObject(i);

                            // A missing key leaves only that item's value or text unset instead of
                            // failing the whole list.
                            if (dclass.has("SearchDays")) {
                                PostedIn[i+1].setVal(dclass.getInt("SearchDays"));
                            }
                            if (dclass.has("SearchDaysSlotName")) {
                                PostedIn[i+1].setText(dclass.getString("SearchDaysSlotName"));
                            }

                        }
                        // Setting a new adapter replaces any list shown before.
                        SpinAdapter dtadapter = new SpinAdapter(DashboardSearchActivity.this,android.R.layout.simple_spinner_item, PostedIn);
                        Spinner postedin = (Spinner) findViewById(R.id.postedin);
                        postedin.setAdapter(dtadapter);

                    } catch (JSONException e) {
                        // A malformed response is only logged; the spinner keeps whatever it had.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // On 440 the whole load is repeated when checkLogin returns true, each time as
                    // a new request with a new handler; otherwise the login screen opens.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin( )) {
                            funSetPostedIn();
                        } else {
                            Intent intent = new Intent(DashboardSearchActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // Failure statuses other than 440 and 401 are not handled, leaving the spinner
                    // unfilled.
                    if (statusCode == 401) {
                        Intent intent = new Intent(DashboardSearchActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }

            });
        } catch (Exception e) {
            // Catches only errors thrown while preparing the request; HTTP and network failures
            // arrive through onFailure instead.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
