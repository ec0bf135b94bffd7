/*
 * Lets the user pick runs, which the web API lists ten at a time for one driver, and honks that
 * driver to the picked runs through the AD endpoints. onCreate takes the driver and optional
 * Search text from the intent, sets up the adapter and requests page one via GetRunList. Each
 * successful page replaces the adapter's rows and selection, and CreatePagerButtons binds the
 * previous and next buttons to the page links the server returned. The honk menu item calls
 * HonkRun, which sends the checked ids. Both requests authenticate with the token from the "Login"
 * preferences and treat statuses 440 and 401 alike.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HonkRunAdActivity extends MainActivity {

    /**
     * Owns the rows of the current page and the checked run ids, and each successful list response
     * swaps in a new set of both.
     */
    HonkRunAdJSONAdapter mJSONAdapter;

    ListView mainListView;
    ProgressDialog mDialog;
    /**
     * Query text carried over from the search screen, or empty when "Search" is not in the extras.
     * It is added to the first URL and to each pager URL, so paging keeps the filter.
     */
    String Search;
    String Type;
    Boolean isApproved;
    /**
     * The driver whose runs are listed. It appears in the list URL and the honk URL and is handed
     * to the search screen.
     */
    Integer DriverId;
    String DriverName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_honk_run_ad);

        setMenu();

        // The intent must carry extras, because getExtras() is dereferenced directly here and
        // again for the driver fields.
        if (getIntent().getExtras().containsKey("Search"))
            Search = getIntent().getExtras().getString("Search");
        else
            Search = "";

        // A missing "DriverId" key reads as 0.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DriverName = getIntent().getExtras().getString("DriverName");
        TextView text_drivername = (TextView) findViewById(R.id.text_drivername);
        text_drivername.setText("Driver : " + DriverName);
        mainListView = (ListView) findViewById(R.id.main_listview);

        // The role from the "Login" preferences, or empty, is handed to the adapter. The request
        // token also comes from this file.
        SharedPreferences sprefs = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roleType = sprefs.getString("RoleType","");

        mJSONAdapter = new HonkRunAdJSONAdapter(this, getLayoutInflater(),roleType);
        mainListView.setAdapter(mJSONAdapter);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        TextView view = (TextView) findViewById(R.id.text_title);


        // Unlike the plain run list, the driver id is part of the query. DriverId 7 with an empty
        // Search ends in pageSize=10&driverId=7, and a non-empty Search simply continues that
        // query string.
        String url = getResources().getString(R.string.web_api_url) + "runsADToHonk?pageNumber=1&pageSize=10&driverId="+ DriverId + Search;
        GetRunList(url);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayheight = size.y;

        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // Makes the list take the full height of its parent.
        params.height = ViewGroup.LayoutParams.FILL_PARENT;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_honk_run, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Opens the AD search screen with the current driver's id and name. Returning true
            // stops the item from reaching super.
            Intent detailIntent = new Intent(mainListView.getContext(), HonkRunAdSearchActivity.class);
            detailIntent.putExtra("DriverId", DriverId);
            detailIntent.putExtra("DriverName", DriverName);
            startActivity(detailIntent);
            return true;
        }
        // After starting the honk request, this case still continues to super.
        if (id == R.id.action_honk) {
            HonkRun();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches one page of runs from url and shows it in the list. The call returns at once, and
     * the dialog is dismissed only in a callback or in the catch. On a 440 the same url is
     * requested again, and the pager buttons call this with the links from the server.
     */
    public void GetRunList(final String url) {
        final AsyncHttpClient client = new AsyncHttpClient();
        // The search screen encodes the Search values itself; the client would decode them again.
        client.setURLEncodingEnabled(false);
        // The non-cancellable dialog is dismissed inside the response callbacks, or in the catch
        // when the request cannot be set up.
        mDialog.show();
        try
        {
            SharedPreferences sprefs = getSharedPreferences("Login", MODE_PRIVATE);
            String token = sprefs.getString("Token","");
            // The header is added even when no token is stored, giving just "Bearer ".
            client.addHeader("Authorization", "Bearer "+token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    // A missing Items or Links array throws into the empty catch and skips the
                    // rest of this block. The dialog has already been dismissed.
                    try {
                        // Replacing the data also resets the adapter's selection, so checks from
                        // an earlier page are lost.
                        mJSONAdapter.updateData(response.getJSONArray("Items"));
                        CreatePagerButtons(response.getJSONArray("Links"));

                        TextView text_record = (TextView) findViewById(R.id.text_record);
                        // The no-records label appears only for an empty Items array.
                        if (response.getJSONArray("Items").length() == 0) {
                            text_record.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            text_record.setVisibility(View.GONE);
                        }
                    }
                    catch(JSONException e)
                    {


                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure that arrives with a text body is forwarded with a null JSON body,
                    // so one handler covers both.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {



                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(),Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // A 440 asks Common.checkLogin: on true the request is sent again, re-showing
                    // the dialog, and on false LoginActivity opens.
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            GetRunList(url);
                        }
                        else
                        {
                            Intent intent = new Intent(HonkRunAdActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    // A 401 opens LoginActivity directly. Other statuses stop at the toast.
                    if (statusCode == 401) {

                        Intent intent = new Intent(HonkRunAdActivity.this, LoginActivity.class);
                        startActivity(intent);

                    }
                }
            });

        }
        catch(Exception e)
        {
            // Any exception before the request is handed off means no callback will dismiss the
            // dialog, so it is dismissed here.
            mDialog.dismiss();
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * PUTs the checked run ids to the AD honk endpoint of this driver. The adapter's Integer list
     * is unboxed into an int array first. An empty selection only produces a prompt. Success shows
     * a toast without reloading, so the rows stay checked.
     */
    public void HonkRun() {

        ArrayList<Integer> idarray = mJSONAdapter.getSelectedIds();
        int[] RunIds = new int[idarray.size()];
        for (int i = 0; i < idarray.size(); i++) {
            RunIds[i] = idarray.get(i).intValue();
        }
        // Nothing is sent until at least one row is checked.
        if (RunIds.length > 0) {
            final AsyncHttpClient client = new AsyncHttpClient();

            // For DriverId 7 the path is drivers/7/honkDriverToRunsAD below the API base URL.
            String url = getResources().getString(R.string.web_api_url) + "drivers/"+DriverId +"/honkDriverToRunsAD";
            try
            {
                SharedPreferences sprefs = getSharedPreferences("Login", MODE_PRIVATE);
                String token = sprefs.getString("Token","");
                client.addHeader("Authorization", "Bearer "+token);

                // The body is the array text from Arrays.toString, so ids 3 and 9 are sent as "[3,
                // 9]" with content type application/json.
                StringEntity entity = new StringEntity(Arrays.toString(RunIds));
                client.put(getBaseContext(),url,entity,"application/json",new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Toast.makeText(getApplicationContext(), "Driver Honked successfully" , Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(),Toast.LENGTH_LONG).show();

                        Common chklogin = new Common();
                        if (statusCode == 440) {

                            if (chklogin.checkLogin()) {
                                // Calling HonkRun again re-reads the selection, so ids checked or
                                // unchecked since the first attempt are reflected.
                                HonkRun();
                            }
                            else
                            {
                                Intent intent = new Intent(HonkRunAdActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }

                        if (statusCode == 401) {

                            Intent intent = new Intent(HonkRunAdActivity.this, LoginActivity.class);
                            startActivity(intent);

                        }
                    }
                });

            }
            catch(Exception e)
            {
                // Reached when preparing the PUT throws. No dialog was shown, so only the toast is
                // needed.
                Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Select Runs to Honk",
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Binds the pager buttons to the "previousPage" and "nextPage" entries of the Links array and
     * sets their visibility. Other Rel values and entries without Rel are ignored. Previous and
     * Next only ever become true, so after the loop each button is visible exactly when its
     * relation appeared. Links of [nextPage, self] leave next visible and previous gone. With an
     * empty array the loop body never runs, so both buttons keep their earlier state.
     */
    private void CreatePagerButtons(JSONArray links)
    {
        Boolean Previous = false;
        Boolean Next = false;

        for(int i=0; i<links.length();i++) {
            Button btn_previous = (Button) findViewById(R.id.btn_previous);
            Button btn_next = (Button) findViewById(R.id.btn_next);

            try {
                // Made final so the listener created below keeps this entry and reads Href only at
                // click time.
                final JSONObject link = links.getJSONObject(i);
                if(link.has("Rel")) {
                    if (link.getString("Rel").equals("previousPage") ||
                            link.getString("Rel").equals("nextPage")) {
                        if (link.getString("Rel").equals("previousPage")) {
                            Previous = true;
                            btn_previous.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Adding Search to the server's Href keeps the filter on
                                        // the new page. If Href is absent, the click is ignored.
                                        GetRunList(link.getString("Href") + Search);
                                    } catch (JSONException e) {

                                    }
                                }
                            });
                        } else {
                            // Only "nextPage" can reach this branch, because of the check just
                            // above.
                            Next = true;
                            btn_next.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        GetRunList(link.getString("Href") + Search);
                                    } catch (JSONException e) {

                                    }
                                }
                            });
                        }
                    }
                }
            } catch (JSONException e) {

            }

            // Set on every iteration from the flags gathered so far. A button that is hidden keeps
            // whatever listener it had.
            if (Previous)
                btn_previous.setVisibility(View.VISIBLE);
            else
                btn_previous.setVisibility(View.GONE);

            if (Next)
                btn_next.setVisibility(View.VISIBLE);
            else
                btn_next.setVisibility(View.GONE);

        }

    }
}
