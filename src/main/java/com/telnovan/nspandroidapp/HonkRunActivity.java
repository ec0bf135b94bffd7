/*
 * Lists runs a driver can be honked to, ten per page, and sends the checked run ids for that
 * driver to the web API. onCreate reads the driver and optional Search text from the launching
 * intent, builds the adapter and loads page one through GetRunList. Each successful response
 * refills the adapter, and CreatePagerButtons rewires the previous and next buttons to call
 * GetRunList again with the server's links. The honk menu action runs HonkRun, which reads the
 * adapter's checked ids. Both requests send the bearer token from the "Login" preferences and
 * handle statuses 440 and 401 the same way.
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

public class HonkRunActivity extends MainActivity {
    /**
     * Holds the current page of runs and the list of checked run ids, and both are replaced on
     * each successful list response.
     */
    HonkRunJSONAdapter mJSONAdapter;

    ListView mainListView;
    ProgressDialog mDialog;
    /**
     * Extra query text from the search screen, or empty when the intent has no "Search" key. It is
     * appended to the first-page URL and to every pager link, so the filter survives paging.
     */
    String Search;
    String Type;
    Boolean isApproved;
    /**
     * The driver being honked. It goes into the honk URL and is passed back to the search screen.
     */
    Integer DriverId;
    String DriverName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_honk_run);

        setMenu();

        // getExtras() is used without a null check, so this screen must be started with an intent
        // that carries extras. "DriverId" and "DriverName" are read from the same bundle.
        if (getIntent().getExtras().containsKey("Search"))
            Search = getIntent().getExtras().getString("Search");
        else
            Search = "";

        // Bundle.getInt yields 0 when the key is absent.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DriverName = getIntent().getExtras().getString("DriverName");
        TextView text_drivername = (TextView) findViewById(R.id.text_drivername);
        text_drivername.setText("Driver : "+DriverName);
        mainListView = (ListView) findViewById(R.id.main_listview);

        // RoleType is read from the "Login" preferences, empty when unset, and passed to the
        // adapter unchanged. The same file supplies the request token.
        SharedPreferences sprefs = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roleType = sprefs.getString("RoleType","");

        mJSONAdapter = new HonkRunJSONAdapter(this, getLayoutInflater(), roleType);
        mainListView.setAdapter(mJSONAdapter);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        TextView view = (TextView) findViewById(R.id.text_title);


        // Requests page one with a page size of ten. A non-empty Search follows pageSize=10
        // directly, so it continues the same query string.
        String url = getResources().getString(R.string.web_api_url) + "runsToHonk?pageNumber=1&pageSize=10" + Search;
        GetRunList(url);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayheight = size.y;

        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // Forces the list height to fill its parent once the layout params exist.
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
            // The search screen gets the same driver id and name. Returning true marks the item
            // handled without calling super.
            Intent detailIntent = new Intent(mainListView.getContext(), HonkRunSearchActivity.class);
            detailIntent.putExtra("DriverId", DriverId);
            detailIntent.putExtra("DriverName", DriverName);
            startActivity(detailIntent);
            return true;
        }
        // Unlike search, honk falls through to super after starting the request.
        if (id == R.id.action_honk) {
            HonkRun();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads one page of runs from url into the adapter. The request runs asynchronously, and the
     * dialog shown here is dismissed by onSuccess, onFailure or the catch below. A 440 retry
     * reuses url as given, and the pager buttons pass their own server-provided URLs.
     */
    public void GetRunList(final String url) {
        final AsyncHttpClient client = new AsyncHttpClient();
        // The search screen encodes the Search values itself; the client would decode them again.
        client.setURLEncodingEnabled(false);
        // The dialog cannot be cancelled, so it stays up until one of the callbacks below, or the
        // catch when the request cannot be set up, dismisses it.
        mDialog.show();
        try
        {
            SharedPreferences sprefs = getSharedPreferences("Login", MODE_PRIVATE);
            String token = sprefs.getString("Token","");
            // An empty stored token still sends the header, as "Bearer " with nothing after it.
            client.addHeader("Authorization", "Bearer "+token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    // If Items or Links is missing, the JSONException lands in the empty catch and
                    // skips the remaining steps. The dialog has already been dismissed above.
                    try {
                        // updateData also gives the adapter a fresh selection list, so runs
                        // checked earlier are no longer selected after paging or reloading.
                        mJSONAdapter.updateData(response.getJSONArray("Items"));
                        CreatePagerButtons(response.getJSONArray("Links"));

                        TextView text_record = (TextView) findViewById(R.id.text_record);
                        // Zero items shows the no-records label, and any other count hides it.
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
                    // Failures with a plain-text body are routed into the JSON overload with a
                    // null body, so both kinds share the dismissal, toast and login handling.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {



                    mDialog.dismiss();
                    // Status 500, for example, gives "Error: 500 " followed by the exception
                    // message.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(),Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // On 440, Common.checkLogin decides the next step. True repeats the same
                    // request, which shows the dialog again, and false opens LoginActivity.
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            GetRunList(url);
                        }
                        else
                        {
                            Intent intent = new Intent(HonkRunActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    // A 401 goes straight to LoginActivity with no retry. Any other status only
                    // shows the toast.
                    if (statusCode == 401) {

                        Intent intent = new Intent(HonkRunActivity.this, LoginActivity.class);
                        startActivity(intent);

                    }
                }
            });

        }
        catch(Exception e)
        {
            // Reached when setting up the request throws before any callback exists, so the dialog
            // has to be dismissed here.
            mDialog.dismiss();
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Sends the checked runs to the server as a PUT for this driver. The ids are copied out of the
     * adapter's live selection list into an int array, and nothing is sent when it is empty. No
     * dialog is shown, and success only shows a toast, so the list is not reloaded and the checks
     * remain.
     */
    public void HonkRun() {

        ArrayList<Integer> idarray = mJSONAdapter.getSelectedIds();
        int[] RunIds = new int[idarray.size()];
        for (int i = 0; i < idarray.size(); i++) {
            RunIds[i] = idarray.get(i).intValue();
        }
        if (RunIds.length > 0) {
            final AsyncHttpClient client = new AsyncHttpClient();

            // DriverId 7, for example, gives drivers/7/honkDriverToRuns after the API base URL.
            String url = getResources().getString(R.string.web_api_url) + "drivers/"+DriverId +"/honkDriverToRuns";
            try
            {
                SharedPreferences sprefs = getSharedPreferences("Login", MODE_PRIVATE);
                String token = sprefs.getString("Token","");
                client.addHeader("Authorization", "Bearer "+token);

                // Arrays.toString renders the ids as JSON array text: ids 12 and 15 become "[12,
                // 15]", which the request labels application/json.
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
                                // The retry reads the adapter's selection again, so it sends
                                // whatever is checked at that moment.
                                HonkRun();
                            }
                            else
                            {
                                Intent intent = new Intent(HonkRunActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }

                        if (statusCode == 401) {

                            Intent intent = new Intent(HonkRunActivity.this, LoginActivity.class);
                            startActivity(intent);

                        }
                    }
                });

            }
            catch(Exception e)
            {
                // Covers exceptions thrown while preparing the request. Unlike GetRunList, there
                // is no dialog to dismiss.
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
     * Shows or hides the previous and next buttons from the response's Links array and points each
     * button at its link. Only entries whose Rel is "previousPage" or "nextPage" count, and
     * entries without Rel are skipped. The flags only turn on, so after the last entry each button
     * is visible exactly when its link appeared. For [self, nextPage], next ends visible and
     * previous ends gone. An empty array runs no iterations and leaves both buttons as they were.
     */
    private void CreatePagerButtons(JSONArray links)
    {
        Boolean Previous = false;
        Boolean Next = false;

        for(int i=0; i<links.length();i++) {
            Button btn_previous = (Button) findViewById(R.id.btn_previous);
            Button btn_next = (Button) findViewById(R.id.btn_next);

            try {
                // Declared final so each click listener captures its own entry and reads Href only
                // when clicked.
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
                                        // Search is appended to the server's Href so the filter
                                        // carries to the next page. A missing Href makes the click
                                        // do nothing.
                                        GetRunList(link.getString("Href") + Search);
                                    } catch (JSONException e) {

                                    }
                                }
                            });
                        } else {
                            // Reached only for "nextPage", because the outer check lets through
                            // just the two page relations.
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

            // Applied inside the loop using the flags so far. A hidden button keeps any listener
            // set by an earlier response.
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
