/*
 * Shows invoices one page at a time from the web API, filtered to paid or unpaid by the Status
 * extra and optionally narrowed by a Search fragment. onCreate turns Status into a statusId
 * parameter placed before Search, then requests the first page. GetInvoiceList sends the request
 * with the stored bearer token. On success it replaces the adapter's data, rebuilds the pager
 * buttons and toggles the empty-list label. CreatePagerButtons makes the previous and next buttons
 * call GetInvoiceList again with the server's links plus the same Search, so the filters carry
 * through every page.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceActivity extends MainActivity {
    ListView mainListView;
    InvoiceJSONAdapter mJSONAdapter;
    ProgressDialog mDialog;
    String Status;
    /**
     * Starts empty so a launch without a Search extra still yields a usable fragment; after
     * onCreate it also carries the statusId filter.
     */
    String Search = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        setMenu();

        // Status selects the filter: "Paid" maps to statusId 2, and any other value maps to
        // statusId 1.
        Status = getIntent().getExtras().getString("Status");

        mainListView = (ListView) findViewById(R.id.main_listview);
        // RoleType is read from the same Login preferences that hold the token used in
        // GetInvoiceList.
        SharedPreferences userDetails = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roleType = userDetails.getString("RoleType", "");
        mJSONAdapter = new InvoiceJSONAdapter(this, getLayoutInflater(),roleType);

        TextView title = (TextView)findViewById(R.id.text_title);

        if(getIntent().getExtras() != null)
        {
            if(getIntent().getExtras().containsKey("Search"))
            {
                Search = getIntent().getExtras().getString("Search");
            }
        }

        if(Status.equals("Paid"))
        {
            title.setText("Completed Payments");
            // The filter goes first, so with Search "&City=Reno" the fragment becomes
            // "&statusId=2&City=Reno", which is appended after pageSize in the first request.
            Search = "&statusId=2"+Search;
        }
        else
        {
            title.setText("Incomplete Payments");
            Search = "&statusId=1"+ Search;
        }

        mainListView.setAdapter(mJSONAdapter);


        // Show progress dialog
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // The first request asks for page 1 with five invoices per page; later pages come from the
        // server's Links.
        String url =getResources().getString(R.string.web_api_url)+"invoiceList?pageNumber=1&pageSize=5"+Search;
        // mDialog is created above this call because GetInvoiceList shows it straight away.
        GetInvoiceList(url);


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // Forces the list to fill its parent's height, and requestLayout makes the change take
        // effect.
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mainListView.setLayoutParams(params);

        mainListView.requestLayout();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invoice, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_value = true;
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Passes the current Status along to the search screen.
            Intent detailIntent = new Intent(mainListView.getContext(), InvoiceSearchActivity.class);
            detailIntent.putExtra("Status", Status);
            startActivity(detailIntent);

        }
        else
        {
            // Items other than search fall through to MainActivity's handling.
            return_value = super.onOptionsItemSelected(item);
        }

        return return_value;
    }

    public void GetInvoiceList(String url) {

        final String Url = url;
        // A new client per call means each page request carries its own headers and handler.
        AsyncHttpClient client = new AsyncHttpClient();
        // The search values come encoded; the client's own decode and re-encode would undo "%26".
        client.setURLEncodingEnabled(false);
        // Show progress dialog
        mDialog.show();
        try {

            // The token comes from the Login preferences; when none is stored, "Bearer " is sent
            // with an empty string after it.
            SharedPreferences userDetails = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = userDetails.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(Url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Hide progress dialog
                    mDialog.dismiss();
                    try {
                        // Items replaces the list contents and Links drives the pager; if either
                        // key is missing, the JSONException is swallowed and the remaining steps
                        // are skipped.
                        mJSONAdapter.updateData(response.getJSONArray("Items"));
                        CreatePagerButtons(response.getJSONArray("Links"));
                        TextView text_record = (TextView)findViewById(R.id.text_record);
                        // text_record is shown only when the page came back with no items.
                        if(response.getJSONArray("Items").length() == 0)
                        {
                            text_record.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            text_record.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Hide progress dialog
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                }

                // This overload handles error responses whose body is not JSON, so the dialog is
                // dismissed on both failure paths.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Hide progress dialog
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Only errors thrown while building the request land here; failures of the request
            // itself arrive through the onFailure handlers.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private void CreatePagerButtons(JSONArray links) {
        // The flags only ever turn true, so after the loop they tell whether a previousPage or
        // nextPage link appeared anywhere in the array.
        boolean Previous = false,Next = false;

        for(int i=0;i<links.length();i++) {
            final Button btn_previous = (Button)findViewById(R.id.btn_previous);
            final Button btn_next = (Button)findViewById(R.id.btn_next);
            try {
                // link is final so each click listener captures its own link object and reads Href
                // only when clicked.
                final JSONObject link = links.getJSONObject(i);
                if(link.has("Rel"))
                {
                    if (link.getString("Rel").equals("previousPage") || link.getString("Rel").equals("nextPage")){
                        if(link.getString("Rel").equals("previousPage"))
                        {
                            Previous = true;

                            btn_previous.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Search is appended to the Href so the status and search
                                        // filters go with the new page request.
                                        String Url = link.getString("Href") + Search;
                                        GetInvoiceList(Url);
                                    } catch (JSONException e) {
                                    }
                                }
                            });


                        }
                        else
                        {
                            Next = true;

                            btn_next.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        String Url = link.getString("Href")+Search;
                                        GetInvoiceList(Url);
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }

                    }
                }

            } catch (JSONException e) {
            }

            // Visibility is refreshed after every link; on a first page whose Links hold only self
            // and nextPage, previous ends GONE and next VISIBLE.
            if(Previous)
            {
                btn_previous.setVisibility(View.VISIBLE);
            }
            else
            {
                btn_previous.setVisibility(View.GONE);
            }
            if(Next)
            {
                btn_next.setVisibility(View.VISIBLE);
            }
            else
            {
                btn_next.setVisibility(View.GONE);
            }
        }
    }
}
