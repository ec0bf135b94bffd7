/*
 * Lists runs of one category, chosen by the Type extra, five to a page, with previous and next
 * buttons. onCreate maps Type to an API path and sets the title, then calls GetRunList for page 1
 * with the Search suffix appended. GetRunList fills RunJSONAdapter from the response's Items and
 * passes its Links to CreatePagerButtons, which wires the pager buttons to call GetRunList again
 * with each link's Href plus Search. Tapping a row opens RunDetailTab with that row's JSON and a
 * starting tab; on the Dashboard an unapproved user gets a dialog offering the profile screen
 * instead. The search menu item opens DashboardSearchActivity or SearchRunActivity, depending on
 * Type.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunActivity extends MainActivity {
    ProgressDialog mDialog;
    RunJSONAdapter mJSONAdapter;
    ListView mainListView;
    String Type;
    String Search;
    Boolean isApproved;
    int TotalPage;
    /**
     * Set by CreatePagerButtons to the next page's Href plus Search, or to "" while no nextPage
     * link has been seen.
     */
    String NextUrl;
    boolean loading = true;
    private int previousTotal = 0;
    /**
     * Starting tab for RunDetailTab, recomputed on each row click.
     */
    String Position;


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run);
        setMenu();
        // Type must be present: the click handler, the switch and the title checks all dereference
        // it. A missing Approved flag reads as false, so Dashboard rows then show the unapproved
        // dialog.
        Type = getIntent().getExtras().getString("Type");
        isApproved = getIntent().getExtras().getBoolean("Approved");
        // Search is appended verbatim after the page query and after every pager Href, so it must
        // already be a query-string fragment; an empty string means no filter.
        if (getIntent().getExtras().containsKey("Search"))
            Search = getIntent().getExtras().getString("Search");
        else
            Search = "";
        mainListView = (ListView) findViewById(R.id.main_listview);
        // Role comes from the "Login" preferences, "" if none; it goes to the adapter and decides
        // the starting tab on row clicks.
        String role = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("RoleType", "");
        mJSONAdapter = new RunJSONAdapter(this, getLayoutInflater(), role);
        mainListView.setAdapter(mJSONAdapter);


        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dashboard rows open the detail only for approved users; every other Type always
                // opens it.
                if (Type.equals("Dashboard")) {
                    if (isApproved) {
                        JSONObject jsonObject = (JSONObject) mJSONAdapter.getItem(position);
                        Intent detailIntent = new Intent(mainListView.getContext(), RunDetailTab.class);
                        detailIntent.putExtra("From", Type);
                        detailIntent.putExtra("jsonObject", jsonObject.toString());
                        detailIntent.putExtra("position", "General");
                        startActivity(detailIntent);
                    } else {
                        // The dialog's OK button opens the Personal tab of DriverProfileActivity,
                        // and Cancel just closes the dialog.
                        final Dialog dialog = new Dialog(mainListView.getContext());
                        dialog.setContentView(R.layout.unapproved_msg_dialog);
                        dialog.setTitle("Run List");

                        Button ok = (Button) dialog.findViewById(R.id.btn_OK);
                        // if button is clicked, open the profile and close the custom dialog
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mainListView.getContext(), DriverProfileActivity.class);
                                intent.putExtra("position", "Personal");
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                        // if button is clicked, close the custom dialog
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                } else {
                    Position = "General";
                    // For example, a client tapping a Pending run starts on the Drivers tab, while
                    // any other role, or any other Type, starts on General.
                    if (role.equalsIgnoreCase("client")) {
                        if (Type.equals("Applied")||Type.equals("Pending") ) {
                            Position = "Drivers";
                        }
                    }
                    JSONObject jsonObject = (JSONObject) mJSONAdapter.getItem(position);
                    final Intent detailIntent = new Intent(mainListView.getContext(), RunDetailTab.class);
                    detailIntent.putExtra("From", Type);
                    detailIntent.putExtra("jsonObject", jsonObject.toString());
                    detailIntent.putExtra("position", Position);
                    startActivity(detailIntent);
                }
            }
        });

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        // Any Type not matched below, such as "Run", keeps the runsDashboard endpoint.
        String urltyp = "runsDashboard";
        switch (Type) {
            case "Dashboard":
                urltyp = "runsDashboard";
                break;
            case "Unposted":
                urltyp = "runsUnPosted";
                break;
            case "Posted":
                urltyp = "runsPosted";
                break;
            case "Applied":
                urltyp = "runsApplied";
                break;
            case "Pending":
                urltyp = "runsPending";
                break;
            case "Confirmed":
                urltyp = "runsConfirmed";
                break;
            case "InProgress":
                urltyp = "runsInProgress";
                break;
            case "Cancelled":
                urltyp = "runsCancelled";
                break;
            case "Paid":
                urltyp = "runsPaid";
                break;
            case "MyHonks":
                urltyp = "runsMyHonks";
                break;
        }
        final TextView text_title = (TextView) findViewById(R.id.text_title);
        if (!Type.equals("Dashboard")) {
            if (!Type.equals("Run")) {
                // E.g. "Posted" gives "Posted Run Detail List"; the checks below then override the
                // title for MyHonks, Dashboard and Pending, and "Run" keeps the layout's default
                // title.
                text_title.setText(Type.trim() + " Run Detail List");
            }
        }
        if (Type.equals("MyHonks"))
            text_title.setText(" My Honks List");
        if (Type.equals("Dashboard")) text_title.setText("Driver Lounge");
        if (Type.equals("Pending"))
            text_title.setText("UnConfirmed Run Detail List");
        // Type "Posted" with an empty Search gives
        // <web_api_url>runsPosted?pageNumber=1&pageSize=5.
        final String url = getResources().getString(R.string.web_api_url) + urltyp + "?pageNumber=1&pageSize=5" + Search;

        GetRunList(url);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // The list fills its parent, so the measured height above has no effect here.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // Clearing first keeps the items from being added twice if the menu is built again.
        getMenuInflater().inflate(R.menu.menu_run, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Dashboard searches go to their own screen; both searches receive Type as From along with
        // the approval flag.
        if (id == R.id.action_search) {
            if (Type.equals("Dashboard")) {
                Intent detailIntent = new Intent(mainListView.getContext(), DashboardSearchActivity.class);
                detailIntent.putExtra("From", Type);
                detailIntent.putExtra("Approved", isApproved);
                startActivity(detailIntent);
            } else {
                Intent detailIntent = new Intent(mainListView.getContext(), SearchRunActivity.class);
                detailIntent.putExtra("From", Type);
                detailIntent.putExtra("Approved", isApproved);
                startActivity(detailIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Get List of Runs based on the type
    public void GetRunList(final String url) {
        // Loads one page from url; it is also called again by the pager buttons and by the 440
        // retry, each time with a new client and the token re-read.
        final AsyncHttpClient client = new AsyncHttpClient();
        // The search screen encodes the Search values itself; the client would decode them again.
        client.setURLEncodingEnabled(false);
        // Every callback and the catch below dismiss this dialog.
        mDialog.show();
        try {
            SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = settings.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // If Items is missing, the JSONException skips the Links step too, so the
                        // pager buttons keep their previous state.
                        mJSONAdapter.updateData(response.getJSONArray("Items"));
                        CreatePagerButtons(response.getJSONArray("Links"));
                        TextView text_record = (TextView) findViewById(R.id.text_record);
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
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            GetRunList(url);
                        } else {
                            Intent intent = new Intent(RunActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {

                        Intent intent = new Intent(RunActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON failures are passed to the JSON handler with a null body, so they
                    // get the same 440/401 login handling.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception ex) {
            mDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows or hides the Previous and Next buttons according to whether Links has previousPage and
     * nextPage entries, and points each button at its link's Href. An empty Links array skips the
     * loop entirely, leaving both buttons and their listeners as they were.
     */
    private void CreatePagerButtons(JSONArray links) {
        Boolean Previous = false, Next = false;
        for (int i = 0; i < links.length(); i++) {
            final Button btn_previous = (Button) findViewById(R.id.btn_previous);
            final Button btn_next = (Button) findViewById(R.id.btn_next);
            try {
                final JSONObject link = links.getJSONObject(i);
                if (link.has("Rel")) {
                    if (link.getString("Rel").equals("previousPage") || link.getString("Rel").equals("nextPage")) {
                        if (link.getString("Rel").equals("previousPage")) {
                            Previous = true;
                            // Each page replaces the listener, so a button always loads the Href
                            // from the latest response, with Search appended again because the
                            // Href comes from the server without it.
                            btn_previous.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        GetRunList(link.getString("Href") + Search);
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        } else {
                            Next = true;
                            NextUrl = link.getString("Href") + Search;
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
            // Visibility is reapplied after every link, using the flags gathered so far; for Links
            // [self, nextPage] the first pass hides both buttons and the second shows Next.
            if (Previous == true) {
                btn_previous.setVisibility(View.VISIBLE);
            } else {
                btn_previous.setVisibility(View.GONE);
            }
            if (Next == true) {
                btn_next.setVisibility(View.VISIBLE);
            } else {
                btn_next.setVisibility(View.GONE);
                NextUrl = "";
            }
        }

    }
}
