/*
 * Builds a run search form, fills its driver class, driver type, saved-search and job-type choices
 * from the web API, and turns the filled form into a query string that it hands to a result
 * activity or saves as a named search. onCreate maps the From extra to EntityTypeId, which decides
 * whether the job-type list is shown and used, which saved searches are fetched and which result
 * activity opens. Each fetch sends the stored Login token as a bearer header. On a 440 status it
 * retries once checkLogin() returns true and opens LoginActivity otherwise; a 401 opens
 * LoginActivity directly. getSearchString and SaveSearchData read the same widgets, and SetDetails
 * writes them back from a saved search's JSON, so a field added to one of the three belongs in the
 * other two.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRunActivity extends MainActivity implements View.OnClickListener {

    /**
     * Screen name from the "From" extra; onCreate maps it to EntityTypeId and SearchData forwards
     * it unchanged as the "Type" extra of the result activity.
     */
    String From;
    /**
     * Read from the "Approved" extra (false when the key is absent) and passed through untouched
     * to whichever result activity SearchData starts.
     */
    Boolean isApproved;
    /**
     * Shared by both date pickers, so start and end dates always have the MM/dd/yyyy form that
     * getSearchString sends as-is and SaveSearchData stores as text.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Built once in AssignDateTimeField and shown again on each tap of the matching date field.
     */
    DatePickerDialog startDatePickerDialog;
    DatePickerDialog endDatePickerDialog;
    EditText startdate, enddate;
    /**
     * Spinner data built from API responses: index 0 is the "--Select--" entry with value 0, which
     * getSearchString and SaveSearchData treat as no filter, and API item i sits at index i+1.
     */
    SpinnerItem[] driverClass;
    SpinnerItem[] driverType;
    SpinnerItem[] jobType;
    /**
     * Fixed three-entry list from funSetTeamRun whose values -1, 1 and 0 stand for All, Yes and
     * No.
     */
    SpinnerItem[] TeamRun;
    SpinnerItem[] savedSearch;
    /**
     * Kept as fields so SetDetails can turn a saved id back into a spinner position with
     * getPositionbyVal; each is assigned only after its list has been built.
     */
    SpinAdapter dcadapter;
    SpinAdapter dtadapter;
    SpinAdapter jtadapter;
    SpinAdapter teamrunadapter;
    /**
     * Starting value 3 is replaced in onCreate. The chosen value is part of the searchesByType
     * path and is saved with each search; 16 shows the job-type list and adds JobType to searches,
     * while 3 hides it and opens RunActivity.
     */
    int EntityTypeId = 3;
    /**
     * Non-cancelable dialog, so the user cannot interact while the job-type rows are loading; only
     * funSetJobType shows and dismisses it.
     */
    ProgressDialog mDialog;
    /**
     * Reads the extras, sets EntityTypeId, then starts the lookups and wires the buttons. The
     * network lookups are asynchronous, so the buttons can be pressed before the spinners and
     * job-type rows have been filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_run);
        setMenu();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // Requires the starting intent to carry extras with a "From" string, because the switch
        // below runs on its value.
        From = getIntent().getExtras().getString("From");
        isApproved = getIntent().getExtras().getBoolean("Approved");
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // The six names listed here all map to 16; any other From string keeps 3, which also sends
        // searches to RunActivity instead of RunAdListActivity.
        switch(From){
            case "Dashboard":
                EntityTypeId = 16;
                break;
            case "Unposted":
                EntityTypeId = 16;
                break;
            case "Posted":
                EntityTypeId = 16;
                break;
            case "Applied":
                EntityTypeId = 16;
                break;
            case "CancelledAd":
                EntityTypeId = 16;
                break;
            case "MyHonks":
                EntityTypeId = 16;
                break;
            default:
                EntityTypeId = 3;
                break;
        }
        // Order of setup: date pickers first, then the team-run spinner is filled immediately,
        // while driver class, driver type, saved searches and job types are fetched in the
        // background and fill their views whenever each response arrives.
        AssignDateTimeField();
        funSetDriverClass();
        funSetDriverType();
        funSetTeamRun();
        funSavedSearch();
        funSetJobType();

        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchData();
            }
        });

        Button btnSaveSearch = (Button) findViewById(R.id.btnSaveSearch);
        btnSaveSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveSearch();
            }
        });

        /*Company filter is only shown to drivers*/
        SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // The match ignores case, so "Driver" or "DRIVER" also show the company filter; an empty
        // stored role hides it.
        String roleType = loginPreferences.getString("RoleType", "");
        EditText text_company = (EditText) findViewById(R.id.text_company);
        TextView lbl_company = (TextView) findViewById(R.id.lbl_company);
        if (roleType.equalsIgnoreCase("driver")) {
            lbl_company.setVisibility(View.VISIBLE);
            text_company.setVisibility(View.VISIBLE);
        } else {
            lbl_company.setVisibility(View.GONE);
            text_company.setVisibility(View.GONE);
        }

        TextView jobtype_label = (TextView) findViewById(R.id.jobtype_label);
        ScrollView scrolljobtype = (ScrollView) findViewById(R.id.scrolljobtype);
        // Only the value 3 hides the job-type section, and getSearchString and SaveSearchData
        // likewise read job types only when EntityTypeId is 16.
        if(EntityTypeId == 3) {
            jobtype_label.setVisibility(View.GONE);
            scrolljobtype.setVisibility(View.GONE);
        }
        // The date fields take no keyboard input, so these clear buttons are the only way to
        // remove a picked date and drop RunStart or RunEnd from the search.
        ImageButton btnRemove = (ImageButton) findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText text_start_date = (EditText) findViewById(R.id.text_start_date);
                text_start_date.setText("");
            }
        });

        ImageButton btnRemoveed = (ImageButton) findViewById(R.id.btnRemoveed);
        btnRemoveed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText text_end_date = (EditText) findViewById(R.id.text_end_date);
                text_end_date.setText("");
            }
        });

        // Asks the parent not to steal touch events, so the nested job-type ScrollView can scroll
        // inside the page; returning false still lets the view handle the event itself.
        scrolljobtype.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

    }

    /**
     * Returns true without inflating a menu resource, so this screen adds no menu items of its
     * own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * action_settings is consumed with no action; every other item goes to MainActivity's handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //<editor-fold desc="Date Picker">
    private void AssignDateTimeField() {
        // TYPE_NULL keeps the soft keyboard away, so a tap reaches onClick below, which opens the
        // matching picker instead of allowing typed dates.
        startdate = (EditText) findViewById(R.id.text_start_date);
        enddate = (EditText) findViewById(R.id.text_end_date);
        startdate.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);
        startdate.setOnClickListener(this);
        enddate.setOnClickListener(this);
        // Both pickers open on the date at which the screen was created.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based as Calendar.set expects, so picking March 5 of a year
                // gives 2 and formats as 03/05/ followed by the year; the time of day is dropped
                // by the format.
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        endDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                enddate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));


    }
    /**
     * Handles only the two date fields registered in AssignDateTimeField, compared by view
     * identity; other views registered with this listener do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == startdate) {
            startDatePickerDialog.show();
        } else if (view == enddate) {
            endDatePickerDialog.show();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Get Driver Class/ Type">
    private void funSetDriverClass() {
        // The path is appended straight to the web_api_url resource, so that base must end with a
        // path separator; the other lookups build their URLs the same way.
        String url = getResources().getString(R.string.web_api_url)+"driverClasses";

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            // With no stored login the header becomes "Bearer " followed by nothing.
            String token = loginPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Two classes in the response give a three-entry array: the placeholder at
                        // 0 and the classes at 1 and 2, in response order.
                        JSONArray driverClasses = response.getJSONArray("DriverClasses");
                        driverClass = new SpinnerItem[driverClasses.length() + 1];
                        driverClass[0] = new SpinnerItem();
                        driverClass[0].setVal(0);
                        driverClass[0].setText("--Select--");
                        for (int i = 0; i < driverClasses.length(); i++) {
                            driverClass[i + 1] = new SpinnerItem();
                            JSONObject dclass = driverClasses.getJSONObject(i);
                            // An entry missing its id or name key skips that setter instead of
                            // failing the whole list.
                            if (dclass.has("DriverClassId"))
                                driverClass[i + 1].setVal(dclass.getInt("DriverClassId"));
                            if (dclass.has("DriverClassName"))
                                driverClass[i + 1].setText(dclass.getString("DriverClassName"));
                        }
                        // The adapter is built and attached only after the full array is filled,
                        // so the spinner switches from empty to the complete list in one step.
                        dcadapter = new SpinAdapter(
                                SearchRunActivity.this,
                                android.R.layout.simple_spinner_item, driverClass);
                        Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
                        driver_class.setAdapter(dcadapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // On 440 the same request is issued again once checkLogin() returns true,
                // otherwise LoginActivity opens; on 401 LoginActivity opens directly. Other status
                // codes are ignored and leave the spinner without an adapter.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            funSetDriverClass();
                        } else{
                             Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                             startActivity(intent);
                         }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // Reached only by exceptions raised while setting up the request; errors inside the
            // callbacks are handled there.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as funSetDriverClass against driverTypes, with DriverTypeId and DriverTypeName
     * filling dtadapter. A JSON error is swallowed silently and leaves the driver_type spinner
     * without an adapter.
     */
    private  void funSetDriverType(){
        String url = getResources().getString(R.string.web_api_url)+"driverTypes";

        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = loginPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try
                    {
                        // Same placeholder layout as the driver class list: value 0 at position 0,
                        // API types from position 1.
                        JSONArray driverTypes = response.getJSONArray("DriverTypes");
                        driverType = new SpinnerItem[driverTypes.length()+1];
                        driverType[0] = new SpinnerItem();
                        driverType[0].setVal(0);
                        driverType[0].setText("--Select--");
                        for(int i=0;i<driverTypes.length();i++)
                        {
                            driverType[i+1] = new SpinnerItem();
                            JSONObject dclass = driverTypes.getJSONObject(i);
                            if(dclass.has("DriverTypeId"))
                                driverType[i+1].setVal(dclass.getInt("DriverTypeId"));
                            if(dclass.has("DriverTypeName"))
                                driverType[i+1].setText(dclass.getString("DriverTypeName"));
                        }
                        dtadapter = new SpinAdapter(
                                SearchRunActivity.this,
                                android.R.layout.simple_spinner_item, driverType);
                        Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
                        driver_type.setAdapter(dtadapter);
                    }
                    catch (JSONException e)
                    {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode == 440){
                        if (chklogin.checkLogin()){
                            funSetDriverType();
                        }else{
                            Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Get Job Type">
    private void funSetJobType() {
        String url = getResources().getString(R.string.web_api_url) + "jobTypes";

        AsyncHttpClient client = new AsyncHttpClient();
        // Shown before the request starts; both callbacks below dismiss it before doing anything
        // else.
        mDialog.show();
        try {
            SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = loginPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // Each job type becomes one checkbox row appended to linearLayoutForm.
                        // Rows are only ever added here, never removed, so they accumulate if this
                        // method succeeds more than once.
                        JSONArray jobType = response.getJSONArray("JobTypes");
                        for (int i = 0; i < jobType.length(); i++) {
                            JSONObject jtitem = jobType.getJSONObject(i);
                            AddJobTypeRow(jtitem);
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // Unlike the other lookups, every failure here is reported in a toast with its
                    // status code before the 440 and 401 handling runs.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if(statusCode == 440){
                        if (chklogin.checkLogin()){
                            funSetJobType();
                        }else{
                            Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates one distribution_list row per job type. JobTypeId is stored as the text of
     * txt_dist_id so GetJobTypeIDs and CheckSkills can read it back, and JobTypeName is shown in
     * txt_dist_Name. A missing or unreadable key leaves that view as inflated.
     */
    public void AddJobTypeRow(JSONObject jtitem) {
        LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutForm);
        LinearLayout newView = (LinearLayout) View.inflate(this, R.layout.distribution_list, null);
        CheckBox box = (CheckBox) newView.findViewById(R.id.chk_dist_list);
        TextView txt_dist_id = (TextView) newView.findViewById(R.id.txt_dist_id);
        TextView txt_dist_Name = (TextView) newView.findViewById(R.id.txt_dist_Name);
        if (jtitem.has("JobTypeId")) {
            try {
                txt_dist_id.setText(jtitem.getString("JobTypeId"));
            } catch (Exception ex) {
            }
        }
        if (jtitem.has("JobTypeName")) {
            try {
                txt_dist_Name.setText(jtitem.getString("JobTypeName"));
            } catch (Exception ex) {
            }
        }
        // Rows take the full width and their own height.
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }

    /**
     * Walks every row of linearLayoutForm in order and collects the ids of checked rows. Each
     * child must be a LinearLayout holding chk_dist_list and a numeric txt_dist_id. With rows 5, 7
     * and 9 where 5 and 9 are checked, the result is {5, 9}; with nothing checked it is an empty
     * array.
     */
    private int[] GetJobTypeIDs() {
        ArrayList<Integer> idarray = new ArrayList<Integer>();
        LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);
        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
            CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
            TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);
            if (chk_driver.isChecked()) {
                idarray.add(Integer.parseInt(txt_driver_id.getText().toString()));
            }
        }
        // Copied into a primitive array so Arrays.toString can format it for the JobType value.
        int[] Ids = new int[idarray.size()];
        for (int i = 0; i < idarray.size(); i++) {
            Ids[i] = idarray.get(i);
        }
        return Ids;
    }
    //</editor-fold>

    //<editor-fold desc="saved Search">
    private void funSavedSearch(){

        // Saved searches are listed per EntityTypeId, so a search saved from a 16 screen appears
        // only on screens whose From also maps to 16.
        String url = getResources().getString(R.string.web_api_url)+"searchesByType/" + EntityTypeId;

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = loginPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            // Also called after each successful save, which replaces the adapter and listener with
            // a fresh list whose selection returns to the placeholder.
            client.get(url, new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try
                    {
                        // SearchId becomes the item value and SearchName its text, with the same
                        // "--Select--" placeholder of value 0 at position 0.
                        JSONArray driverTypes = response.getJSONArray("Searches");
                        savedSearch = new SpinnerItem[driverTypes.length()+1];
                        savedSearch[0] = new SpinnerItem();
                        savedSearch[0].setVal(0);
                        savedSearch[0].setText("--Select--");
                        for(int i=0;i<driverTypes.length();i++){
                            savedSearch[i+1] = new SpinnerItem();
                            JSONObject dclass = driverTypes.getJSONObject(i);
                            if(dclass.has("SearchId"))
                                savedSearch[i+1].setVal(dclass.getInt("SearchId"));
                            if(dclass.has("SearchName"))
                                savedSearch[i+1].setText(dclass.getString("SearchName"));
                        }
                        final SpinAdapter searchadapter = new SpinAdapter(
                                SearchRunActivity.this,
                                android.R.layout.simple_spinner_item, savedSearch);
                        final Spinner search_list = (Spinner) findViewById(R.id.search_list);
                        search_list.setAdapter(searchadapter);
                        // Picking an entry loads that search into the form. The placeholder has
                        // value 0 and does nothing, which also covers the selection event a
                        // spinner fires for its first item after setAdapter.
                        search_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                SpinnerItem searchitem = searchadapter.getItem(position);
                                if(searchitem.getVal() != 0){
                                    GetSearchDetails(searchitem.getVal());
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> adapter) {
                            }
                        });
                    }
                    catch (JSONException e1)
                    {

                    }
                }

                // Same 440 retry and 401 login handling as the other lookups; other failures leave
                // the saved-search spinner as it was.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            funSavedSearch();
                        } else {
                            Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception ex){
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Team Run">
    private void funSetTeamRun() {
        // Built locally without a request, unlike the other spinners. -1 (All) adds no team
        // filter, 1 maps to IsTeamRun=true and 0 to false. A new spinner shows position 0, so All
        // is the default.
        TeamRun = new SpinnerItem[3];
        TeamRun[0] = new SpinnerItem();
        TeamRun[0].setVal(-1);
        TeamRun[0].setText("All");
        TeamRun[1] = new SpinnerItem();
        TeamRun[1].setVal(1);
        TeamRun[1].setText("Yes");
        TeamRun[2] = new SpinnerItem();
        TeamRun[2].setVal(0);
        TeamRun[2].setText("No");
        teamrunadapter = new SpinAdapter(
                SearchRunActivity.this,
                android.R.layout.simple_spinner_item, TeamRun);
        Spinner team_run = (Spinner) findViewById(R.id.team_run);
        team_run.setAdapter(teamrunadapter);
    }
    //</editor-fold>

    //<editor-fold desc="Search">
    private void SearchData() {
        String searchString = getSearchString();
        Log.e("searchString :",searchString);
        // Entity type 3 opens RunActivity and anything else opens RunAdListActivity; both receive
        // the same Type, Search and Approved extras, with Search being the "&"-prefixed query
        // built below.
        if(EntityTypeId == 3) {
            Intent intent = new Intent(this, RunActivity.class);
            intent.putExtra("Type", From);
            intent.putExtra("Search", searchString);
            intent.putExtra("Approved",isApproved);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, RunAdListActivity.class);
            intent.putExtra("Type", From);
            intent.putExtra("Search", searchString);
            intent.putExtra("Approved",isApproved);
            startActivity(intent);
        }
    }

    /**
     * Builds a query fragment in which every filter starts with "&", so an empty form gives "" and
     * a filled one starts with "&", such as "&City=Austin&IsTeamRun=true". Text values are trimmed
     * and passed through Uri.encode, dates go in unencoded MM/dd/yyyy form, and spinner values of
     * 0 are skipped.
     */
    private String getSearchString(){
        String searchString = "";
        Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
        // Expects the driver class and driver type spinners to hold the SpinnerItem lists from
        // their lookups.
        SpinnerItem driverclass = (SpinnerItem)driver_class.getSelectedItem();

        Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
        SpinnerItem drivertype = (SpinnerItem)driver_type.getSelectedItem();

        Spinner team_run = (Spinner) findViewById(R.id.team_run);
        SpinnerItem teamrun = (SpinnerItem)team_run.getSelectedItem();

        EditText text_start_date = (EditText) findViewById(R.id.text_start_date);
        EditText text_end_date = (EditText) findViewById(R.id.text_end_date);
        EditText text_zip = (EditText) findViewById(R.id.text_zip);
        EditText text_city = (EditText) findViewById(R.id.text_city);
        EditText text_state = (EditText) findViewById(R.id.text_state);
        EditText text_radius = (EditText) findViewById(R.id.text_radius);
        EditText text_company = (EditText) findViewById(R.id.text_company);
        EditText text_runad_no = (EditText) findViewById(R.id.text_runad_no);

        if(!text_runad_no.getText().toString().equals(""))
        {
            searchString = searchString + "&RunADNumber=" + Uri.encode(text_runad_no.getText().toString().trim());
        }
        if(!text_company.getText().toString().equals(""))
        {
            searchString = searchString + "&ClientName=" + Uri.encode(text_company.getText().toString().trim());
        }
        // Value 0 is the "--Select--" placeholder, so only a real class or type adds its id.
        if(driverclass.getVal() != 0){
            searchString = searchString + "&DriverClassId=" + driverclass.getVal();
        }
        if(drivertype.getVal() != 0){
            searchString = searchString + "&DriverTypeId=" + drivertype.getVal();
        }
        if(!text_city.getText().toString().equals(""))
        {
            searchString = searchString + "&City=" + Uri.encode(text_city.getText().toString().trim());
        }
        if(!text_zip.getText().toString().equals(""))
        {
            searchString = searchString + "&ZipCode=" + Uri.encode(text_zip.getText().toString().trim());
        }
        if(!text_state.getText().toString().equals("")){
            searchString = searchString + "&StateCode=" + Uri.encode(text_state.getText().toString().trim());
        }
        if(!text_start_date.getText().toString().equals("")){
            searchString = searchString + "&RunStart=" + text_start_date.getText().toString().trim();
        }
        if(!text_end_date.getText().toString().equals("")){
            searchString = searchString + "&RunEnd=" + text_end_date.getText().toString().trim();
        }
        // Team run -1 (All) adds nothing; 0 and 1 add false and true.
        if(teamrun.getVal() == 0){
            searchString = searchString + "&IsTeamRun=false";
        }
        if(teamrun.getVal() == 1){
            searchString = searchString + "&IsTeamRun=true";
        }
        if(!text_radius.getText().toString().equals("")){
            searchString = searchString + "&Radius=" + Uri.encode(text_radius.getText().toString().trim());
        }
        // Checked ids {4, 12} give "[4, 12]" from Arrays.toString and then "4,12" once spaces and
        // brackets are removed, sent as &JobType=4,12 without encoding.
        if(EntityTypeId == 16) {
            int[] jobtype = GetJobTypeIDs();
            if(jobtype.length > 0) {
                String jtypes = Arrays.toString(jobtype);
                jtypes = jtypes.replace(" ", "");
                jtypes = jtypes.replace("[", "");
                jtypes = jtypes.replace("]", "");
                searchString = searchString + "&JobType=" + jtypes.toString().trim();
            }
        }
        return searchString;
    }

    /**
     * Opens the name dialog only when getSearchString yields a non-empty query, meaning at least
     * one filter is set; otherwise a toast asks for values.
     */
    private void SaveSearch(){
        if(getSearchString() != "") {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.save_search);
            dialog.setTitle("Save Search");
            Button saveButton = (Button) dialog.findViewById(R.id.btn_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText text_name = (EditText) dialog.findViewById(R.id.text_name);
                    // A blank name shows an error on the field and keeps the dialog open. A valid
                    // name is passed on untrimmed, and the dialog closes while the save request is
                    // still running.
                    if (text_name.getText().toString().trim().equals("")) {
                        text_name.setError("Search Name is required!");
                    } else {
                        SaveSearchData(text_name.getText().toString());
                        dialog.dismiss();
                    }
                }
            });
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }else{
            Toast.makeText(getApplicationContext(), "Select search values to save",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the same filters as getSearchString, but as a JSON object: each unset filter is
     * written as JSON null rather than left out, so SetDetails finds its key. JobType is written
     * only for entity type 16. The object is sent as a string in SearchJson, together with the
     * name and EntityTypeId.
     */
    private void SaveSearchData(String name) {
        Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
        SpinnerItem driverclass = (SpinnerItem)driver_class.getSelectedItem();

        Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
        SpinnerItem drivertype = (SpinnerItem)driver_type.getSelectedItem();

        Spinner team_run = (Spinner) findViewById(R.id.team_run);
        SpinnerItem teamrun = (SpinnerItem)team_run.getSelectedItem();

        EditText text_start_date = (EditText) findViewById(R.id.text_start_date);
        EditText text_end_date = (EditText) findViewById(R.id.text_end_date);
        EditText text_zip = (EditText) findViewById(R.id.text_zip);
        EditText text_city = (EditText) findViewById(R.id.text_city);
        EditText text_state = (EditText) findViewById(R.id.text_state);
        EditText text_radius = (EditText) findViewById(R.id.text_radius);
        EditText text_company = (EditText) findViewById(R.id.text_company);
        EditText text_runad_no = (EditText) findViewById(R.id.text_runad_no);
        // Every put below can throw JSONException, so all of them sit inside one try; the first
        // failure skips the request entirely.
        JSONObject saveJsonParams = null;
        try {
            saveJsonParams = new JSONObject();
            if(!text_runad_no.getText().toString().equals("")){
                saveJsonParams.put("RunAdNumber",text_runad_no.getText().toString().trim());
            }else{
                saveJsonParams.put("RunAdNumber", JSONObject.NULL);
            }

            if(!text_company.getText().toString().equals("")){
                saveJsonParams.put("ClientName",text_company.getText().toString().trim());
            }else{
                saveJsonParams.put("ClientName", JSONObject.NULL);
            }
            if(driverclass.getVal() != 0){
                saveJsonParams.put("DriverClassId", driverclass.getVal());
            }else{
                saveJsonParams.put("DriverClassId", JSONObject.NULL);
            }
            if(drivertype.getVal() != 0){
                saveJsonParams.put("DriverTypeId", drivertype.getVal());
            }else{
                saveJsonParams.put("DriverTypeId", JSONObject.NULL);
            }

            if(!text_city.getText().toString().equals("")){
                saveJsonParams.put("City",text_city.getText().toString().trim());
            }else{
                saveJsonParams.put("City", JSONObject.NULL);
            }

            if(!text_zip.getText().toString().equals("")){
                saveJsonParams.put("ZipCode",text_zip.getText().toString().trim());
            }else{
                saveJsonParams.put("ZipCode", JSONObject.NULL);
            }

            if(!text_state.getText().toString().equals("")){
                saveJsonParams.put("StateCode",text_state.getText().toString().trim());
            }else{
                saveJsonParams.put("StateCode", JSONObject.NULL);
            }

            if(!text_start_date.getText().toString().equals("")){
                saveJsonParams.put("RunStart",text_start_date.getText().toString().trim());
            }else{
                saveJsonParams.put("RunStart", JSONObject.NULL);
            }

            if(!text_end_date.getText().toString().equals("")){
                saveJsonParams.put("RunEnd",text_end_date.getText().toString().trim());
            }else{
                saveJsonParams.put("RunEnd", JSONObject.NULL);
            }

            // IsTeamRun is stored as JSON null, false or true, the three text forms SetDetails
            // compares against.
            if(teamrun.getVal() == -1){
                saveJsonParams.put("IsTeamRun", JSONObject.NULL);
            }
            if(teamrun.getVal() == 0){
                saveJsonParams.put("IsTeamRun", false);
            }
            if(teamrun.getVal() == 1){
                saveJsonParams.put("IsTeamRun", true);
            }

            if(!text_radius.getText().toString().equals("")){
                // Radius is stored as an integer here, while the query string sends the encoded
                // text.
                saveJsonParams.put("Radius",Integer.parseInt(text_radius.getText().toString().trim()));
            }else{
                saveJsonParams.put("Radius", JSONObject.NULL);
            }

            // JobType uses the same space-free comma list as the query string, for example "4,12",
            // which CheckSkills later splits on commas.
            if(EntityTypeId == 16) {
                int[] jobtype = GetJobTypeIDs();
                if(jobtype.length > 0) {
                    String jtypes = Arrays.toString(jobtype);
                    jtypes = jtypes.replace(" ", "");
                    jtypes = jtypes.replace("[", "");
                    jtypes = jtypes.replace("]", "");
                    saveJsonParams.put("JobType", jtypes);
                }else{
                    saveJsonParams.put("JobType", JSONObject.NULL );
                }
            }
            // SearchJson holds the filters as a nested JSON string, not an object;
            // GetSearchDetails parses it back with new JSONObject.
            JSONObject saveSearch = new JSONObject();
            saveSearch.put("SearchName", name);
            saveSearch.put("EntityTypeId", EntityTypeId);
            saveSearch.put("SearchJson", saveJsonParams.toString());
            SaveSearchDetails(saveSearch);
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * POSTs the wrapper to the searches endpoint as UTF-8 JSON. On success the saved-search
     * spinner is reloaded so the new entry appears. A failure only shows a toast, without the 440
     * and 401 handling the GET requests use.
     */
    private void SaveSearchDetails(JSONObject saveSearch) {
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = loginPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            String url = getResources().getString(R.string.web_api_url)+"searches";
            // The StringEntity constructor declares UnsupportedCharsetException, which is the
            // only exception caught here.
            StringEntity entity = new StringEntity(saveSearch.toString(), "UTF-8");
            client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Search Saved Successfully", Toast.LENGTH_SHORT).show();
                    funSavedSearch();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // response may be null when no JSON body was received
                    Toast.makeText(getApplicationContext(), "Error saving details. " + response, Toast.LENGTH_SHORT).show();
                }
            });
        }catch (UnsupportedCharsetException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Fetches one saved search by id and applies its SearchJson to the form; searchid is final so
     * the 440 retry can pass the same id again.
     */
    private void GetSearchDetails(final int searchid){
        String url = getResources().getString(R.string.web_api_url)+"searches/" + searchid;

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = loginPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // SearchJson arrives as a string and must itself parse as a JSON object
                        // for SetDetails.
                        SetDetails(new JSONObject(response.getString("SearchJson")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode == 440){
                        if (chklogin.checkLogin()){
                            GetSearchDetails(searchid);
                        }else{
                            Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(SearchRunActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the text fields, then writes each saved value in a fixed order. If a key is missing,
     * getString throws JSONException, and every later field stays cleared or keeps its previous
     * spinner selection.
     */
    private void SetDetails(JSONObject objsearch) {
        Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
        Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
        Spinner team_run = (Spinner) findViewById(R.id.team_run);
        EditText text_start_date = (EditText) findViewById(R.id.text_start_date);
        EditText text_end_date = (EditText) findViewById(R.id.text_end_date);
        EditText text_zip = (EditText) findViewById(R.id.text_zip);
        EditText text_city = (EditText) findViewById(R.id.text_city);
        EditText text_state = (EditText) findViewById(R.id.text_state);
        EditText text_radius = (EditText) findViewById(R.id.text_radius);
        EditText text_company = (EditText) findViewById(R.id.text_company);
        EditText text_runad_no = (EditText) findViewById(R.id.text_runad_no);
        text_start_date.setText("");
        text_end_date.setText("");
        text_zip.setText("");
        text_city.setText("");
        text_state.setText("");
        text_radius.setText("");
        text_company.setText("");
        text_runad_no.setText("");

        try {
            // getString returns a JSON null as the text "null", so that string marks a filter
            // saved as unset.
            if(!objsearch.getString("RunAdNumber").equals("null")) {
                text_runad_no.setText(objsearch.getString("RunAdNumber"));
            }else{
                text_runad_no.setText("");
            }

            if(!objsearch.getString("ClientName").equals("null")) {
                text_company.setText(objsearch.getString("ClientName"));
            }else{
                text_company.setText("");
            }

            // Spinner positions are found by value through getPositionbyVal; 0 is the
            // placeholder's value, so an unset class or type returns the spinner to "--Select--".
            if(!objsearch.getString("DriverClassId").equals("null")) {
                driver_class.setSelection(dcadapter.getPositionbyVal(objsearch.getInt("DriverClassId")));
            }else{
                driver_class.setSelection(dcadapter.getPositionbyVal(0));
            }

            if(!objsearch.getString("DriverTypeId").equals("null")) {
                driver_type.setSelection(dtadapter.getPositionbyVal(objsearch.getInt("DriverTypeId")));
            }else{
                driver_type.setSelection(dtadapter.getPositionbyVal(0));
            }

            if(!objsearch.getString("City").equals("null")) {
                text_city.setText(objsearch.getString("City"));
            }else{
                text_city.setText("");
            }

            if(!objsearch.getString("ZipCode").equals("null")) {
                text_zip.setText(objsearch.getString("ZipCode"));
            }else{
                text_zip.setText("");
            }

            if(!objsearch.getString("StateCode").equals("null")) {
                text_state.setText(objsearch.getString("StateCode"));
            }else{
                text_state.setText("");
            }

            if(!objsearch.getString("RunStart").equals("null")) {
                text_start_date.setText(objsearch.getString("RunStart"));
            }else{
                text_start_date.setText("");
            }

            if(!objsearch.getString("RunEnd").equals("null")) {
                text_end_date.setText(objsearch.getString("RunEnd"));
            }else{
                text_end_date.setText("");
            }

            // IsTeamRun is compared as text against the three forms SaveSearchData writes; any
            // other text leaves the spinner unchanged.
            if(objsearch.getString("IsTeamRun").equals("null")) {
                team_run.setSelection(teamrunadapter.getPositionbyVal(-1));
            }
            if(objsearch.getString("IsTeamRun").equals("false")) {
                team_run.setSelection(teamrunadapter.getPositionbyVal(0));
            }
            if(objsearch.getString("IsTeamRun").equals("true")) {
                team_run.setSelection(teamrunadapter.getPositionbyVal(1));
            }

            if(!objsearch.getString("Radius").equals("null")) {
                text_radius.setText(objsearch.getString("Radius"));
            }else{
                text_radius.setText("");
            }

            // A comma list such as "4,12" checks those rows; null clears every checkbox, so job
            // types picked earlier do not carry over into a loaded search.
            if(!objsearch.getString("JobType").equals("null")){
                CheckSkills(objsearch.getString("JobType"));
            }else{
                ClearAllSkills();
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every row first, then checks each row whose trimmed id text equals one of the
     * comma-separated ids. "4,12" checks the rows for 4 and 12, and ids with no row are ignored.
     * The split parts are not trimmed, which suits the space-free list SaveSearchData writes. An
     * empty string only clears.
     */
    private void CheckSkills(String Ids) {
        String[] strid = Ids.split(",");
        ClearAllSkills();
        if(!Ids.equals("")){
        LinearLayout scrollViewlinerLayout =  (LinearLayout) findViewById(R.id.linearLayoutForm);
        for(int j =0 ; j<strid.length;j++){
            for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
                LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
                CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
                TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);
                if(txt_driver_id.getText().toString().trim().equals(strid[j])){
                    chk_driver.setChecked(true);
                }
            }
        }
       }
    }

    /**
     * Unchecks every job-type row; ids and names stay, so the list itself is unchanged.
     */
    private void ClearAllSkills(){
        LinearLayout scrollViewlinerLayout =  (LinearLayout) findViewById(R.id.linearLayoutForm);
        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
            CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
            chk_driver.setChecked(false);
        }
    }
    //</editor-fold>
}
