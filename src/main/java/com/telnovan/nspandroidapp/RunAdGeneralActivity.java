/*
 * Runs a form for creating, editing or cloning a run ad against a web API, using AsyncHttpClient
 * callbacks that write back into this fragment's views and fields. onCreateView reads the
 * arguments and wires the listeners. For a new ad it then loads the four dropdowns and the default
 * cost limits. For an existing ad it fetches the record with GetRunDetail, and SetDetails fills
 * the form before loading the dropdowns with their saved ids; the endorsement checklist loads in
 * both cases. Saving runs funSetJSONParameters, which validates the form and builds
 * saveJsonParams, then PUTs or POSTs it, sends the checked endorsements and, when posting, calls
 * PostRun. Every request sends the stored bearer token; status 440 repeats the request after
 * Common.checkLogin() returns true, and 401 opens LoginActivity.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreateView reads getArguments() without a null check, so the fragment must be created with a
 * Bundle; "Url", "RunAdId", "Clone" and "From" each fall back to their defaults when absent from
 * it.
 */
public class RunAdGeneralActivity extends Fragment {

    /**
     * Root of the inflated layout; every method reaches its widgets and Context through it, so
     * none of them can run before onCreateView has assigned it.
     */
    View mainview;
    /**
     * GET address of an existing ad, supplied by the caller and passed to GetRunDetail; PostRun
     * later overwrites it with the post endpoint.
     */
    String Url="";
    /**
     * One shared non-cancelable spinner dialog: GetEndorsementList and GetRunDetail both show it,
     * and the first of their callbacks to return dismisses it.
     */
    ProgressDialog mDialog;
    /**
     * Zero means a new ad; SaveData replaces it with the id the POST response returns, and the
     * endorsement URLs are built from its current value.
     */
    int RunAdId;
    /**
     * When true and RunAdId is nonzero, the form is filled from the existing ad but saving takes
     * the POST branch, so the server creates a new record.
     */
    Boolean Clone = false;
    /**
     * Written by funSetJSONParameters only after every check passes, and read by SaveData straight
     * afterwards as the request body.
     */
    JSONObject saveJsonParams;
    /**
     * Month/day/year text written by the date pickers; validation later splits this text on "/"
     * and expects the month first, the day second and the year third.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * The three pickers are built in AssignDateTimeField, opened by clicks on their fields, and
     * moved to the loaded dates by SetDetails.
     */
    DatePickerDialog expDatePickerDialog;
    DatePickerDialog startDatePickerDialog;
    DatePickerDialog endDatePickerDialog;
    EditText enddate;
    EditText startdate;
    EditText expdate;
    /**
     * Starting limits used until a FindEstCost response replaces them; each is then set from
     * optInt, so a key absent from that response sets its limit to 0.
     */
    int MaxNoDays=30,MaxNoStops=30,MaxEstPay=10000, MaxExpDays = 60;
    /**
     * createDate holds the ad's creation day as MM/dd/yyyy, set from the server in SetDetails or
     * to today by CalculateExpDate; From, compared with "unposted", turns on the rule that the
     * start date may not be in the past.
     */
    String createDate = "",From;
    /**
     * Each array is rebuilt by its loader with a "--Select--" entry of value 0 at index 0,
     * followed by the server items in order.
     */
    SpinnerItem[] driverType, driverClass, jobType, payMethod;
    /**
     * Stays "New" for new ads; SetDetails replaces it with the server status name, and any other
     * value makes the driver type spinner, team run box and driver-count radios unclickable.
     */
    String RunStatus="New";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the Fragment returns the view and the framework attaches
        // it to the container.
        mainview = inflater.inflate(R.layout.activity_run_ad_general, container, false);
        // Locale.US keeps the digits and separators fixed, so the split("/") parsing in validation
        // and SetDetails sees the same shape whatever the device locale.
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        // Non-cancelable, so the user cannot dismiss the loading state by tapping outside while a
        // request is in flight.
        mDialog.setCancelable(false);
        Bundle args = getArguments();
        Url = args.getString("Url","");
        RunAdId = args.getInt("RunAdId",0);
        Clone = args.getBoolean("Clone",false);
        From = args.getString("From","");

        // Must run before GetRunDetail's response reaches SetDetails, which calls updateDate on
        // the pickers created here, and before any listener below touches expdate or startdate.
        AssignDateTimeField();

        // Clearing the expiry text does not satisfy validation: funSetJSONParameters refuses an
        // empty expiry date, so the user must pick one again before saving.
        ImageButton btnRemove = (ImageButton) mainview.findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText text_exp_date = (EditText) mainview.findViewById(R.id.text_exp_date);
                text_exp_date.setText("");
            }
        });

        // Both buttons share SaveData; true makes a successful save continue into PostRun, false
        // stops after the save.
        Button btnSavePost = (Button) mainview.findViewById(R.id.btnSavePost);
        btnSavePost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveData(true);
            }
        });

        Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveData(false);
            }
        });

        // The zip lookup runs only when a zip field loses focus with non-empty text; the city and
        // state are filled when the response arrives.
        final EditText text_pick_zip = (EditText) mainview.findViewById(R.id.text_pick_zip);
        final EditText text_drop_zip = (EditText) mainview.findViewById(R.id.text_drop_zip);
        text_pick_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Empty text sends no request, which keeps "zipCodes?zipCode=" from being
                    // requested with no value.
                    if(!text_pick_zip.getText().toString().equals("")) {
                        FillDetailsonZip("pick", text_pick_zip.getText().toString());
                    }
                }
            }
        });
        text_drop_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(!text_drop_zip.getText().toString().equals("")) {
                        FillDetailsonZip("drop",text_drop_zip.getText().toString());
                    }
                }
            }
        });

        // The estimated cost is requested again whenever the driver count changes or the pay or
        // day fields lose focus; the second argument is the day count, which FindEstCost sends as
        // numberOfDays.
        final EditText text_est_pay = (EditText) mainview.findViewById(R.id.text_est_pay);
        final EditText text_no_days = (EditText) mainview.findViewById(R.id.text_no_days);
        final RadioButton radio_1 = (RadioButton) mainview.findViewById(R.id.radio_1);
        final RadioButton radio_2 = (RadioButton) mainview.findViewById(R.id.radio_2);
        radio_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Team size is "2" only when radio_2 is checked; in every other case, including a
                // team run box that is not checked, "1" is sent.
                if (radio_2.isChecked()) {
                    FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"2");
                } else {
                    FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"1");
                }
            }
        });
        radio_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (radio_2.isChecked()) {
                    FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"2");
                } else {
                    FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"1");
                }
            }
        });
        text_est_pay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (radio_2.isChecked()) {
                        FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"2");
                    } else {
                        FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"1");
                    }
                }
            }
        });
        text_no_days.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (radio_2.isChecked()) {
                        FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"2");
                    } else {
                        FindEstCost(text_est_pay.getText().toString(), text_no_days.getText().toString(),"1");
                    }
                }
            }
        });
        final RadioButton radio_oneway = (RadioButton) mainview.findViewById(R.id.radio_oneway);
        final RadioButton radio_roundtrip = (RadioButton) mainview.findViewById(R.id.radio_roundtrip);
        // Switching the trip type reruns setColor, which shows the drop-off section for one-way
        // trips and hides it for round trips.
        radio_oneway.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setColor();
            }
        });
        radio_roundtrip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setColor();
            }
        });

        // A new ad starts as one-way with a fixed schedule; for an existing ad SetDetails later
        // sets both radio groups from the loaded data.
        radio_oneway.setChecked(true);
        final RadioButton radio_fixed = (RadioButton) mainview.findViewById(R.id.radio_fixed);
        final RadioButton radio_flexible = (RadioButton) mainview.findViewById(R.id.radio_flexible);
        // Changing the schedule reruns CalculateExpDate, which fills the expiry date from the
        // start date (fixed) or from the creation date plus MaxExpDays (flexible).
        radio_fixed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CalculateExpDate();
            }
        });
        radio_flexible.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CalculateExpDate();
            }
        });
        radio_fixed.setChecked(true);
        // Called once here because setChecked does not fire the click listeners, so the drop-off
        // section would not otherwise match the default one-way choice.
        setColor();

        CheckBox chk_team_run = (CheckBox) mainview.findViewById(R.id.chk_team_run);
        // Toggling the team run box shows or hides the driver-count label and radios.
        chk_team_run.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowTeamRun();
            }
        });


        // The endorsement list scrolls inside an outer scrolling layout; asking the parent not to
        // intercept lets this inner ScrollView keep the gesture.
        ScrollView scrollendorse = (ScrollView) mainview.findViewById(R.id.scrollendorse);
        scrollendorse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the ScrollView still performs
                // its own scrolling.
                return false;
            }
        });

        // A new ad loads the dropdowns with no preselection and requests the cost with zero pay
        // and days, which also fetches the limits. An existing ad defers both to SetDetails, which
        // needs the loaded ids.
        if (RunAdId == 0) {
            AssignDropdownFields();
            FindEstCost("0","0","1");
        } else {
            GetRunDetail(Url);
        }
        // Runs for both new and existing ads; for a new ad the URL carries id 0.
        GetEndorsementList();
        return mainview;
    }

    /**
     * Loads the endorsement checklist for the current RunAdId and appends one row per item to
     * linearLayoutForm, whose checked rows GetCOperationIDs later collects.
     */
    public void GetEndorsementList() {
        final String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/endorsementList";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // A JSONException at any item ends the loop, so rows already added stay
                        // and the rest are skipped without notice.
                        JSONArray endorse = response.getJSONArray("Endorsements");
                        for (int i=0; i<endorse.length(); i++) {
                            JSONObject enditem = endorse.getJSONObject(i);
                            AddEndorsementRow(enditem);
                        }
                    } catch (JSONException ignored) {
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast toast = Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    // Status 440 repeats the same request only after Common.checkLogin() returns
                    // true, otherwise the login screen opens; 401 always opens the login screen.
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            GetEndorsementList();
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
                // A failure whose body is not JSON is routed to the JSON handler with a null
                // object, so both failure kinds share one dialog, toast and login path.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Builds one checklist row from an endorsement object; the id text must be an integer, because
     * GetCOperationIDs parses it with Integer.parseInt when the box is checked.
     */
    public void AddEndorsementRow(JSONObject enditem) {
        LinearLayout linearLayoutForm = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
        // Inflated with no parent, so the row has no layout params of its own; they are set
        // explicitly before it is added.
        LinearLayout newView = (LinearLayout) View.inflate(mainview.getContext(), R.layout.distribution_list, null);
        CheckBox chk_dist_list = (CheckBox) newView.findViewById(R.id.chk_dist_list);
        TextView txt_dist_id = (TextView) newView.findViewById(R.id.txt_dist_id);
        TextView txt_dist_Name = (TextView) newView.findViewById(R.id.txt_dist_Name);

        // Each key is optional; an absent key leaves that widget as the row layout defines it.
        if (enditem.has("EquipmentSkillId")) {
            try {
                txt_dist_id.setText(enditem.getString("EquipmentSkillId"));
            } catch (Exception ex) {}
        }
        if (enditem.has("EquipmentSkillName")) {
            try {
                txt_dist_Name.setText(enditem.getString("EquipmentSkillName"));
            } catch (Exception ex) {}
        }
        if (enditem.has("IsAssigned")) {
            try {
                // optString returns the text "null" for a JSON null, which is treated as not
                // assigned; any other value goes through optBoolean.
                chk_dist_list.setChecked(enditem.optString("IsAssigned").toString().equals("null")?false: enditem.optBoolean("IsAssigned"));
            } catch (Exception ex) {}
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Rows are only ever appended; every child of linearLayoutForm is expected to be a
        // LinearLayout holding chk_dist_list and txt_dist_id, since GetCOperationIDs casts each
        // child to that.
        linearLayoutForm.addView(newView);
    }

    /**
     * Saves the form and, when post is true, posts it afterwards; nothing is sent unless
     * validation passes.
     */
    private void SaveData(final Boolean post) {
        // A false result means a field error is already on screen and saveJsonParams was not
        // rebuilt.
        if (funSetJSONParameters()) {
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = prefs.getString("Token", "");
                client.addHeader("Authorization","Bearer " + token);
                // The body is encoded as UTF-8, so non-ASCII text in titles or descriptions
                // reaches the server unchanged.
                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                // An existing ad that is not a clone is updated with PUT at runAD/{id}; a new ad
                // or a clone is created with POST at runAD.
                if (RunAdId != 0 && !Clone) {
                    final String url = getResources().getString(R.string.web_api_url) + "runAD/" + RunAdId;

                    client.put(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // SaveEndorsements is not awaited; PostRun starts as soon as the
                            // endorsement request is sent, so the two requests run side by side.
                            SaveEndorsements();
                            if (post) {
                                PostRun(RunAdId);
                            } else {
                                Toast.makeText(mainview.getContext(), "Run Ad updated Successfully", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            // A failure here shows a toast with the server's JSON when there is
                            // one, otherwise the exception message; this path has no 440 or 401
                            // handling.
                            Toast.makeText(mainview.getContext(), "Error saving details. " + (response != null ? response.toString() : throwable.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    String url = getResources().getString(R.string.web_api_url) + "runAD";

                    client.post(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // The new server id replaces RunAdId before SaveEndorsements and
                                // PostRun run, so both target the record just created rather than
                                // id 0 or the cloned source.
                                RunAdId = response.getInt("RunADId");
                                SaveEndorsements();
                                if (post) {
                                    PostRun(RunAdId);
                                } else {
                                    Toast.makeText(mainview.getContext(), "Run Ad Saved Successfully", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            String url = getResources().getString(R.string.web_api_url) + "runAD/" + RunAdId;
                            // Only a plain save navigates from here; when posting, PostRun's
                            // success handler opens the posted list instead.
                            if (!post) {
                                Intent intent = new Intent(mainview.getContext(), RunAdActivity.class);
                                intent.putExtra("RunAdId", RunAdId);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            Toast.makeText(mainview.getContext(), "Error saving details. " + (response != null ? response.toString() : throwable.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the three date fields to picker dialogs; start and end selections also recalculate the
     * expiry date.
     */
    private void AssignDateTimeField() {
        expdate = (EditText) mainview.findViewById(R.id.text_exp_date);
        startdate = (EditText) mainview.findViewById(R.id.text_start_date);
        enddate = (EditText) mainview.findViewById(R.id.text_end_date);
        // TYPE_NULL keeps the soft keyboard closed, so the fields change through the pickers and
        // code, not typing.
        expdate.setInputType(InputType.TYPE_NULL);
        startdate.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);
        expdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expDatePickerDialog.show();
            }
        });
        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog.show();
            }
        });
        enddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDatePickerDialog.show();
            }
        });

        // All three pickers open on today's date until SetDetails moves them to the loaded dates.
        Calendar newCalendar = Calendar.getInstance();
        expDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {

            // monthOfYear is zero-based, the same convention Calendar.set uses, so it is passed
            // through unchanged.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                expdate.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        startDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
                // A new start date recalculates the expiry: a fixed schedule copies it, a flexible
                // one adds MaxExpDays to the creation date.
                CalculateExpDate();
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        endDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                enddate.setText(dateFormatter.format(newDate.getTime()));
                // The end date also triggers CalculateExpDate, although the result depends only on
                // the start date, schedule and creation date.
                CalculateExpDate();
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Starts four independent requests; each dropdown fills when its own response arrives, in no
     * guaranteed order, with the placeholder selected.
     */
    private void AssignDropdownFields() {
        funSetDriverClass(0);
        funSetDriverType(0);
        funSetPayMethod(0);
        funSetJobType(0);
    }

    /**
     * Fills the driver class spinner from the server and selects driverclassId when it is nonzero;
     * the id is passed along again on a 440 retry.
     */
    private void funSetDriverClass(final int driverclassId) {
        String url = getResources().getString(R.string.web_api_url) + "driverClasses";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray driverClasses = response.getJSONArray("DriverClasses");
                        // One slot more than the server list: with three classes the array holds
                        // four items, placeholder at index 0 and the server item i at index i+1.
                        driverClass = new SpinnerItem[driverClasses.length()+1];
                        driverClass[0] = new SpinnerItem();
                        driverClass[0].setVal(0);
                        driverClass[0].setText("--Select--");
                        for (int i=0; i<driverClasses.length(); i++) {
                            driverClass[i+1] = new SpinnerItem();
                            JSONObject dclass = driverClasses.getJSONObject(i);
                            // An item without "DriverClassId" keeps whatever value a new
                            // SpinnerItem starts with, and one without "DriverClassName" keeps its
                            // default text.
                            if (dclass.has("DriverClassId")) {
                                driverClass[i+1].setVal(dclass.getInt("DriverClassId"));
                            }
                            if (dclass.has("DriverClassName")) {
                                driverClass[i+1].setText(dclass.getString("DriverClassName"));
                            }
                        }
                        SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, driverClass);
                        Spinner driver_class = (Spinner) mainview.findViewById(R.id.driver_class);
                        driver_class.setAdapter(dcadapter);
                        // Zero means no saved class, so the placeholder stays selected and
                        // validation will ask for a choice.
                        if (driverclassId != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(driverclassId);
                            driver_class.setSelection(spinnerPosition);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Unlike the endorsement and detail loaders, this failure shows no toast; only
                    // the 440 and 401 cases react.
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            funSetDriverClass(driverclassId);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Fills the driver type spinner like funSetDriverClass, and also locks it when the ad's status
     * is not "new".
     */
    private void funSetDriverType(final int drivertypeid) {
        String url = getResources().getString(R.string.web_api_url) + "driverTypesForRun";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray driverTypes = response.getJSONArray("DriverTypes");
                        driverType = new SpinnerItem[driverTypes.length()+1];
                        driverType[0] = new SpinnerItem();
                        driverType[0].setVal(0);
                        driverType[0].setText("--Select--");
                        for (int i=0; i<driverTypes.length(); i++) {
                            driverType[i+1] = new SpinnerItem();
                            JSONObject dclass = driverTypes.getJSONObject(i);
                            if (dclass.has("DriverTypeId")) {
                                driverType[i+1].setVal(dclass.getInt("DriverTypeId"));
                            }
                            if (dclass.has("DriverTypeName")) {
                                driverType[i+1].setText(dclass.getString("DriverTypeName"));
                            }
                        }
                        SpinAdapter dtadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, driverType);
                        Spinner driver_type = (Spinner) mainview.findViewById(R.id.driver_type);
                        driver_type.setAdapter(dtadapter);
                        if (drivertypeid != 0) {
                            int spinnerPosition = dtadapter.getPositionbyVal(drivertypeid);
                            driver_type.setSelection(spinnerPosition);
                        }
                        // RunStatus is set by SetDetails before it calls this method, so an
                        // existing ad in any other status arrives here with its saved type
                        // selected and the spinner made unclickable.
                        if(!RunStatus.equalsIgnoreCase("new")){
                            driver_type.setClickable(false);
                        }
                    } catch (JSONException ignored) {
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            funSetDriverType(drivertypeid);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Fills the job type spinner with the same placeholder-then-items layout and selects jobTypeId
     * when it is nonzero.
     */
    private void funSetJobType(final int jobTypeId) {
        String url = getResources().getString(R.string.web_api_url) + "jobTypes";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray jobTypes = response.getJSONArray("JobTypes");
                        jobType = new SpinnerItem[jobTypes.length()+1];
                        jobType[0] = new SpinnerItem();
                        jobType[0].setVal(0);
                        jobType[0].setText("--Select--");
                        for (int i=0; i<jobTypes.length(); i++) {
                            jobType[i+1] = new SpinnerItem();
                            JSONObject dclass = jobTypes.getJSONObject(i);
                            if (dclass.has("JobTypeId")) {
                                jobType[i+1].setVal(dclass.getInt("JobTypeId"));
                            }
                            if (dclass.has("JobTypeName")) {
                                jobType[i+1].setText(dclass.getString("JobTypeName"));
                            }
                        }
                        SpinAdapter jtadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, jobType);
                        Spinner job_type = (Spinner) mainview.findViewById(R.id.job_type);
                        job_type.setAdapter(jtadapter);
                        if (jobTypeId != 0) {
                            int spinnerPosition = jtadapter.getPositionbyVal(jobTypeId);
                            job_type.setSelection(spinnerPosition);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            funSetJobType(jobTypeId);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {

            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Validates the form top to bottom, stopping at the first failing rule with an error on that
     * widget, and only when every rule passes rebuilds saveJsonParams and returns true.
     */
    private boolean funSetJSONParameters() {
        Spinner driver_class = (Spinner) mainview.findViewById(R.id.driver_class);
        // getSelectedItem is cast to SpinnerItem for all four spinners, so this needs every
        // dropdown request to have finished and set its adapter.
        SpinnerItem driverclass = (SpinnerItem) driver_class.getSelectedItem();
        Spinner driver_type = (Spinner) mainview.findViewById(R.id.driver_type);
        SpinnerItem drivertype = (SpinnerItem) driver_type.getSelectedItem();
        Spinner pay_method = (Spinner) mainview.findViewById(R.id.pay_method);
        SpinnerItem paymethod = (SpinnerItem) pay_method.getSelectedItem();
        Spinner job_type = (Spinner) mainview.findViewById(R.id.job_type);
        SpinnerItem jobtype = (SpinnerItem) job_type.getSelectedItem();
        CheckBox chk_team_run = (CheckBox) mainview.findViewById(R.id.chk_team_run);
        EditText text_run_title = (EditText) mainview.findViewById(R.id.text_run_title);
        EditText text_no_stops = (EditText) mainview.findViewById(R.id.text_no_stops);
        EditText text_start_date = (EditText) mainview.findViewById(R.id.text_start_date);
        EditText text_end_date = (EditText) mainview.findViewById(R.id.text_end_date);
        EditText text_load_desc = (EditText) mainview.findViewById(R.id.text_load_desc);
        EditText text_pick_zip = (EditText) mainview.findViewById(R.id.text_pick_zip);
        EditText text_pick_city = (EditText) mainview.findViewById(R.id.text_pick_city);
        EditText text_pick_state = (EditText) mainview.findViewById(R.id.text_pick_state);
        EditText text_drop_zip = (EditText) mainview.findViewById(R.id.text_drop_zip);
        EditText text_drop_city = (EditText) mainview.findViewById(R.id.text_drop_city);
        EditText text_drop_state = (EditText) mainview.findViewById(R.id.text_drop_state);
        EditText text_no_days = (EditText) mainview.findViewById(R.id.text_no_days);
        EditText text_est_pay = (EditText) mainview.findViewById(R.id.text_est_pay);
        EditText text_exp_date = (EditText) mainview.findViewById(R.id.text_exp_date);
        RadioButton radio_roundtrip = (RadioButton) mainview.findViewById(R.id.radio_roundtrip);
        RadioButton radio_oneway = (RadioButton) mainview.findViewById(R.id.radio_oneway);
        RadioButton radio_fixed = (RadioButton) mainview.findViewById(R.id.radio_fixed);
        RadioButton radio_flexible = (RadioButton) mainview.findViewById(R.id.radio_flexible);
        RadioButton radio_1 = (RadioButton) mainview.findViewById(R.id.radio_1);
        RadioButton radio_2 = (RadioButton) mainview.findViewById(R.id.radio_2);

        // Check for a valid Title.
        if (text_run_title.getText().toString().trim().equals("")) {
            text_run_title.setError("Run title is required!");
            return false;
        }else if(drivertype.getVal() == 0){
            // A spinner has no error field of its own, so the selected row's TextView gets the
            // error icon and red text instead.
            TextView errorText = (TextView)driver_type.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select driver type");//changes the selected item text to this
            return false;
        } else if(driverclass.getVal() == 0){
            TextView errorText = (TextView)driver_class.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select driver class");//changes the selected item text to this
            return false;
        } else if(jobtype.getVal() == 0){
            TextView errorText = (TextView)job_type.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select Job Type");//changes the selected item text to this
            return false;
        } else if (text_est_pay.getText().toString().trim().equals("") || Double.parseDouble(text_est_pay.getText().toString().trim()) == 0) {
            text_est_pay.setError("Estimated daily driver pay is required!");
            return false;
        }else if(Double.parseDouble(text_est_pay.getText().toString().trim()) > MaxEstPay) {
            text_est_pay.setError("Estimated daily driver pay should be less than "+String.valueOf(MaxEstPay));
            return false;
        }else if(chk_team_run.isChecked() && !radio_1.isChecked() && !radio_2.isChecked()) {
            radio_1.setError("Number of Drivers required");
            return false;
        } else if (text_no_days.getText().toString().trim().equals("") || Double.parseDouble(text_no_days.getText().toString().trim()) == 0) {
            text_no_days.setError("Estimated # of days is required!");
            return false;
        } else if(Double.parseDouble(text_no_days.getText().toString().trim()) > MaxNoDays){
            text_no_days.setError("Estimated # of days should be less than "+String.valueOf(MaxNoDays));
            return false;
        }else if (!text_no_stops.getText().toString().trim().equals("") && Double.parseDouble(text_no_stops.getText().toString().trim()) > MaxNoStops){
            text_no_stops.setError("Number of Stops should be less than "+String.valueOf(MaxNoStops));
            return false;
        }else if (!radio_oneway.isChecked() && !radio_roundtrip.isChecked()) {
            radio_oneway.setError("One way/ Round Trip is required");
            return false;
        } else if (text_pick_zip.getText().toString().trim().equals("")) {
            text_pick_zip.setError("Start Location Zip is required!");
            return false;
        } else if (text_pick_city.getText().toString().trim().equals("")) {
            text_pick_city.setError("Start Location City is required!");
            return false;
        } else if (text_pick_state.getText().toString().trim().equals("")) {
            text_pick_state.setError("Start Location State is required!");
            return false;
        } else if (!radio_roundtrip.isChecked()) {
            if (text_drop_zip.getText().toString().trim().equals("")) {
                text_drop_zip.setError("End Location Zip is required!");
                return false;
            } else if (text_drop_city.getText().toString().trim().equals("")) {
                text_drop_city.setError("End Location City is required!");
                return false;
            } else if (text_drop_state.getText().toString().trim().equals("")) {
                text_drop_state.setError("End Location State is required!");
                return false;
            }
        }
        // The schedule group is checked after the location block, because that block can end
        // without returning when a round trip skips drop-off checks.
        if (!radio_fixed.isChecked() && !radio_flexible.isChecked()) {
            radio_fixed.setError("Schedule is required");
            return false;
        } else if (text_start_date.getText().toString().trim().equals("")) {
            text_start_date.setError("Start date is required!");
            return false;
        } else if (text_end_date.getText().toString().trim().equals("")) {
            text_end_date.setError("End date is required!");
            return false;
        }
        // MM/dd/yyyy text is split into month, day and year and rejoined as yyyy-MM-ddT00:00:00,
        // the form sent as PickUpDate and DropOffDate.
        String [] sdate=text_start_date.getText().toString().split("/");
        String [] edate=text_end_date.getText().toString().split("/");
        String RunStart = sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T00:00:00";
        String RunEnd = edate[2] + "-" + edate[0] + "-" + edate[1] + "T00:00:00";
        String RunStartDate = text_start_date.getText().toString();
        String RunEndDate = text_end_date.getText().toString();
        // Only when opened with From equal to "unposted": formatting and parsing today trims it to
        // midnight, so a start date of today passes and any earlier day fails.
        if (From.equalsIgnoreCase("unposted")) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                Date today = dateFormat.parse(dateFormat.format(new Date()));
                if (new Date(RunStartDate).compareTo(today) < 0) {
                    text_start_date.setError("Start should be current or future date!");
                    return false;
                }
            } catch (ParseException e) {}
        }
        // The end date may equal the start date; only a start date later than the end date is
        // refused.
        if (new Date(RunStartDate).compareTo(new Date(RunEndDate)) > 0) {
            text_start_date.setError("End date should be greater than or equal to start date!");
            return false;
        } else if (text_exp_date.getText().toString().trim().equals("")) {
            text_exp_date.setError("Expires on is required!");
            return false;
        }
        if (!text_exp_date.getText().toString().trim().equals("")){
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                // The base is the start date for a fixed schedule and createDate for a flexible
                // one; the difference is truncated to whole days.
                Date pickdate = dateFormat.parse(text_start_date.getText().toString());
                if(!radio_fixed.isChecked()) {
                    pickdate = dateFormat.parse(createDate);
                }
                Date Enddate = dateFormat.parse(text_exp_date.getText().toString());
                Long timeDiff = Enddate.getTime() - pickdate.getTime();
                int days = (int) TimeUnit.MILLISECONDS.toDays(timeDiff);
                if(radio_fixed.isChecked()) {
                    // A fixed schedule needs the expiry on the start day exactly, so a difference
                    // of one day or more either way fails.
                    if (days!=0) {
                        text_exp_date.setError("Expires On Date should be equal to Start date");
                        return false;
                    }
                }else{
                    // A flexible schedule allows 0 to MaxExpDays days after creation: with 60, day
                    // 60 passes and day 61 fails.
                    if(days<0){
                        text_exp_date.setError("Expires On Date cannot be less than Start date");
                        return false;
                    }
                    if(days>MaxExpDays){
                        text_exp_date.setError("Expires On Date cannot be more than "+String.valueOf(MaxExpDays)+" days from Created date");
                        return false;
                    }
                }
            } catch (Exception e) {}
        }
        // Independently of the schedule rules, the start date may not come after the expiry date.
        if (new Date(RunStartDate).compareTo(new Date(text_exp_date.getText().toString().trim())) > 0) {
            text_start_date.setError("Start date should be less than or equal to expires on date!");
            return false;
        }else if (text_load_desc.getText().toString().equals("")) {
            text_load_desc.setError("Run Description is required!");
            return false;
        }

        GetCOperationIDs();
        try {
            // Nested objects are added only for nonzero ids; type, class and job were already
            // required above, so only the payment method can be left out.
            saveJsonParams = new JSONObject();
            saveJsonParams.put("RunTitle", text_run_title.getText());
            if(driverclass.getVal()!=0) {
                JSONObject driverClass = new JSONObject();
                driverClass.put("DriverClassId",driverclass.getVal());
                saveJsonParams.put("DriverClass", driverClass);
            }
            if(drivertype.getVal()!=0) {
                JSONObject driverType = new JSONObject();
                driverType.put("DriverTypeId",drivertype.getVal());
                saveJsonParams.put("DriverType", driverType);
            }
            if(jobtype.getVal()!=0) {
                JSONObject jobType = new JSONObject();
                jobType.put("JobTypeId",jobtype.getVal());
                saveJsonParams.put("JobType", jobType);
            }
            if(paymethod.getVal()!=0) {
                JSONObject payMethod = new JSONObject();
                payMethod.put("PaymentMethodId",paymethod.getVal());
                saveJsonParams.put("PaymentMethod", payMethod);
            }
            saveJsonParams.put("RunDescription",text_load_desc.getText());
            saveJsonParams.put("IsRoundTrip",radio_roundtrip.isChecked());
            saveJsonParams.put("IsFlexibleSchedule",radio_flexible.isChecked());
            saveJsonParams.put("IsTeamRun",chk_team_run.isChecked());
            // TeamSize is 2 only for a team run with radio_2 checked; every other combination
            // sends 1.
            if (chk_team_run.isChecked()) {
                if (radio_2.isChecked()) {
                    saveJsonParams.put("TeamSize",2);
                } else {
                    saveJsonParams.put("TeamSize",1);
                }
            } else {
                saveJsonParams.put("TeamSize",1);
            }
            // Stops and days go out as their field text, so an empty stops field is sent as an
            // empty string.
            saveJsonParams.put("RunStops",text_no_stops.getText().toString());
            saveJsonParams.put("ExpectedDaysToComplete",text_no_days.getText().toString());
            JSONObject PickUpAddress = new JSONObject();
            PickUpAddress.put("City",text_pick_city.getText());
            PickUpAddress.put("ZipCode",text_pick_zip.getText());
            PickUpAddress.put("StateCode",text_pick_state.getText());
            saveJsonParams.put("PickUpAddress",PickUpAddress);
            // The drop-off address is sent whenever any of its three fields has text, even for a
            // round trip where the section is hidden.
            if(!text_drop_city.getText().toString().equals("") || !text_drop_zip.getText().toString().equals("") || !text_drop_state.getText().toString().equals("")) {
                JSONObject DropOffAddress = new JSONObject();
                DropOffAddress.put("City",text_drop_city.getText());
                DropOffAddress.put("ZipCode",text_drop_zip.getText());
                DropOffAddress.put("StateCode",text_drop_state.getText());
                saveJsonParams.put("DropOffAddress",DropOffAddress);
            }
            saveJsonParams.put("PickUpDate", RunStart);
            saveJsonParams.put("DropOffDate", RunEnd);
            // The expiry date goes out as the field's MM/dd/yyyy text, unlike the pickup and
            // drop-off dates converted above.
            saveJsonParams.put("RunExpirationDate", text_exp_date.getText());
            saveJsonParams.put("EstimatedPayPerDriver", text_est_pay.getText());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Looks up a zip code and fills city and state: "pick" fills the start location, any other
     * type fills the drop-off location.
     */
    private void FillDetailsonZip(final String type, final String ZipCode) {
        // The zip text is appended to the query string as typed, with no URL encoding.
        String url = getResources().getString(R.string.web_api_url)+ "zipCodes?zipCode=" + ZipCode;
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (type.equalsIgnoreCase("pick")) {
                        final EditText text_pick_city = (EditText) mainview.findViewById(R.id.text_pick_city);
                        final EditText text_pick_state = (EditText) mainview.findViewById(R.id.text_pick_state);
                        try {
                            // Each of "State" and "City" is applied only when present, so a
                            // partial response leaves the other field as it was.
                            if (response.has("State")) {
                                text_pick_state.setText(response.getString("State"));
                            }
                            if (response.has("City")) {
                                text_pick_city.setText(response.getString("City"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        final EditText text_drop_city = (EditText) mainview.findViewById(R.id.text_drop_city);
                        final EditText text_drop_state = (EditText) mainview.findViewById(R.id.text_drop_state);
                        try {
                            if (response.has("State")) {
                                text_drop_state.setText(response.getString("State"));
                            }
                            if (response.has("City")) {
                                text_drop_city.setText(response.getString("City"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            // A 440 retry repeats the lookup with the same type and zip, even if
                            // the field has changed since.
                            FillDetailsonZip(type,ZipCode);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {

            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * Shows the drop-off section with red labels for one-way trips, and hides it with the labels
     * reset for round trips.
     */
    private void setColor() {
        RadioButton radio_oneway = (RadioButton) mainview.findViewById(R.id.radio_oneway);
        TextView lbl_exp_date = (TextView) mainview.findViewById(R.id.lbl_exp_date);
        TextView lbl_drop_zip = (TextView) mainview.findViewById(R.id.lbl_drop_zip);
        TextView lbl_drop_city = (TextView) mainview.findViewById(R.id.lbl_drop_city);
        TextView lbl_drop_state = (TextView) mainview.findViewById(R.id.lbl_drop_state);
        LinearLayout lyt_drop_loc = (LinearLayout) mainview.findViewById(R.id.lyt_drop_loc);
        // The expiry label's colors serve as the reference for the normal label color used when
        // the drop-off labels are reset.
        ColorStateList oldColors = lbl_exp_date.getTextColors();
        if (radio_oneway.isChecked()) {
            lbl_drop_zip.setTextColor(getResources().getColor(R.color.red));
            lbl_drop_city.setTextColor(getResources().getColor(R.color.red));
            lbl_drop_state.setTextColor(getResources().getColor(R.color.red));
            lyt_drop_loc.setVisibility(View.VISIBLE);
        } else {
            lbl_drop_zip.setTextColor(oldColors.getDefaultColor());
            lbl_drop_city.setTextColor(oldColors.getDefaultColor());
            lbl_drop_state.setTextColor(oldColors.getDefaultColor());
            lyt_drop_loc.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the ad at url behind the loading dialog and hands the JSON to SetDetails; the same
     * url is reused on a 440 retry.
     */
    private void GetRunDetail(final String url) {

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            mDialog.show();
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast toast = Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            GetRunDetail(url);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
                // Non-JSON failures reuse the JSON failure path with a null body, so the dialog is
                // dismissed in both cases.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Copies an ad's JSON into the form, then refreshes the cost, visibility and dropdowns. Every
     * local has a default, so an absent key leaves its field empty, zero or unchecked.
     */
    private void SetDetails(JSONObject jsonObject) {
        String RunTitle="",RunDesc="",StartDate="",EndDate="",ExpDate="",PickupCity="",PickupZip="",PickupState="";
        String DropCity="",DropZip="",DropState="",NoStops="",NoDrivers="",NoDays="",EstPay="";
        int DriverTypeId=0,DriverClassId=0,PaymentMethodId=0,JobTypeId=0;
        Boolean teamrun=false,flexible=false,fixed=false,roundtrip=false,oneway=false;
        // Stored in the field, not a local, because funSetDriverType reads it after its own
        // response to decide whether to lock the spinner.
        if (jsonObject.has("RunStatus"))      { try { RunStatus = jsonObject.getJSONObject("RunStatus").getString("RunStatusName"); } catch (Exception ignored) {}}
        if (jsonObject.has("RunTitle"))       { RunTitle = jsonObject.optString("RunTitle"); }
        // An absent or malformed nested object leaves the id at 0, and the matching loader then
        // keeps the placeholder selected.
        if (jsonObject.has("DriverType"))     { try { DriverTypeId = Integer.valueOf(jsonObject.getJSONObject("DriverType").getInt("DriverTypeId")); } catch (Exception ignored) {} }
        if(jsonObject.has("DriverClass"))     { try { DriverClassId = Integer.valueOf(jsonObject.getJSONObject("DriverClass").getInt("DriverClassId")); } catch (Exception ignored) {} }
        if(jsonObject.has("JobType"))         { try { JobTypeId = Integer.valueOf(jsonObject.getJSONObject("JobType").getInt("JobTypeId")); } catch (Exception ignored) {} }
        if (jsonObject.has("PaymentMethod"))  { try { PaymentMethodId = Integer.valueOf(jsonObject.getJSONObject("PaymentMethod").getInt("PaymentMethodId")); } catch (Exception ignored) {} }
        if (jsonObject.has("RunDescription")) { RunDesc = jsonObject.optString("RunDescription"); }
        // The server's "yyyy-MM-ddTHH:mm:ss" text has its T replaced by a space so the pattern
        // matches, and is rewritten as MM/dd/yyyy; DateFormat.parse ignores text after the
        // seconds, and a failed parse leaves the raw string.
        if (jsonObject.has("CreatedDate")) { createDate = jsonObject.optString("CreatedDate");try {SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");Date startdate = dateTimeFormatter.parse(createDate.replace("T", " "));createDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(startdate);} catch (Exception e) {}}
        if(jsonObject.has("PickUpDate"))      { StartDate = jsonObject.optString("PickUpDate");try {SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");Date startdate = dateTimeFormatter.parse(StartDate.replace("T", " "));StartDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(startdate);} catch (Exception e) {}}
        if (jsonObject.has("DropOffDate"))    { EndDate = jsonObject.optString("DropOffDate");try {SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");Date enddate = dateTimeFormatter.parse(EndDate.replace("T", " "));EndDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(enddate);} catch (Exception e) {}}

        if (jsonObject.has("PickUpAddress"))  { try { PickupCity = jsonObject.getJSONObject("PickUpAddress").getString("City"); PickupZip = jsonObject.getJSONObject("PickUpAddress").getString("ZipCode"); PickupState = jsonObject.getJSONObject("PickUpAddress").getString("StateCode"); } catch (Exception ignored) {} }
        if (jsonObject.has("DropOffAddress")) { try { DropCity = jsonObject.getJSONObject("DropOffAddress").getString("City"); DropZip = jsonObject.getJSONObject("DropOffAddress").getString("ZipCode"); DropState = jsonObject.getJSONObject("DropOffAddress").getString("StateCode"); } catch (Exception ignored) {} }
        // A JSON null reads as the text "null" through optString, and is treated as no team run.
        if (jsonObject.has("IsTeamRun"))          { teamrun = jsonObject.optString("IsTeamRun").toString().equals("null") ? false : jsonObject.optBoolean("IsTeamRun"); }
        // A null IsRoundTrip counts as round trip and oneway is its opposite; when the key is
        // absent both stay false, leaving neither radio checked.
        if (jsonObject.has("IsRoundTrip"))          { roundtrip = jsonObject.optString("IsRoundTrip").toString().equals("null") ? true : jsonObject.optBoolean("IsRoundTrip"); if (roundtrip==false) { oneway=true;} else { oneway=false; }}
        // Same rule for the schedule: null counts as flexible, and fixed is set to the opposite
        // value.
        if (jsonObject.has("IsFlexibleSchedule"))          { flexible = jsonObject.optString("IsFlexibleSchedule").toString().equals("null") ? true : jsonObject.optBoolean("IsFlexibleSchedule"); if (flexible==false) { fixed=true;} else { fixed=false; }}
        // Null counts fall back to "0"; a null team size therefore leaves both driver-count radios
        // unchecked below.
        if (jsonObject.has("RunStops")) { NoStops = jsonObject.optString("RunStops").toString().equals("null") ? "0" :jsonObject.optString("RunStops"); }
        if (jsonObject.has("TeamSize")) { NoDrivers = jsonObject.optString("TeamSize").toString().equals("null") ? "0" : jsonObject.optString("TeamSize"); }
        if (jsonObject.has("ExpectedDaysToComplete")) { NoDays = jsonObject.optString("ExpectedDaysToComplete").toString().equals("null") ? "0" : jsonObject.optString("ExpectedDaysToComplete"); }
        if (jsonObject.has("EstimatedPayPerDriver")) { EstPay = jsonObject.optString("EstimatedPayPerDriver").toString().equals("null") ? "0" : jsonObject.optString("EstimatedPayPerDriver"); }
        // A null expiry becomes an empty string; parsing "" then fails and the empty value is
        // kept.
        if (jsonObject.has("RunExpirationDate")) { ExpDate = jsonObject.optString("RunExpirationDate").toString().equals("null") ? "" : jsonObject.optString("RunExpirationDate");try {SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");Date enddate = dateTimeFormatter.parse(ExpDate.replace("T", " "));ExpDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(enddate);} catch (Exception e) {}}

        final EditText txtRunTitle = (EditText) mainview.findViewById(R.id.text_run_title);
        txtRunTitle.setText(RunTitle);
        final RadioButton radio_roundtrip = (RadioButton) mainview.findViewById(R.id.radio_roundtrip);
        final RadioButton radio_oneway = (RadioButton) mainview.findViewById(R.id.radio_oneway);
        // setChecked does not fire the click listeners, which is why setColor, ShowTeamRun and
        // FindEstCost are called directly further down.
        radio_roundtrip.setChecked(roundtrip);
        radio_oneway.setChecked(oneway);
        final RadioButton radio_fixed = (RadioButton) mainview.findViewById(R.id.radio_fixed);
        final RadioButton radio_flexible = (RadioButton) mainview.findViewById(R.id.radio_flexible);
        radio_fixed.setChecked(fixed);
        radio_flexible.setChecked(flexible);
        final EditText txtStartDate = (EditText) mainview.findViewById(R.id.text_start_date);
        txtStartDate.setText(StartDate);
        // The picker wants year, zero-based month and day, so the month is reduced by one; the
        // text must already be MM/dd/yyyy, or the index or parse step throws.
        String [] sdate=StartDate.split("/");
        startDatePickerDialog.updateDate(Integer.parseInt(sdate[2]), Integer.parseInt(sdate[0])-1, Integer.parseInt(sdate[1]));
        final EditText txtPickupCity = (EditText) mainview.findViewById(R.id.text_pick_city);
        txtPickupCity.setText(PickupCity);
        final EditText txtPickupZip = (EditText) mainview.findViewById(R.id.text_pick_zip);
        txtPickupZip.setText(PickupZip);
        final EditText txtPickupState = (EditText) mainview.findViewById(R.id.text_pick_state);
        txtPickupState.setText(PickupState);
        final EditText txtEndDate = (EditText) mainview.findViewById(R.id.text_end_date);
        txtEndDate.setText(EndDate);
        // The same conversion applies to the end date, which must also have been rewritten to
        // MM/dd/yyyy above.
        String [] edate=EndDate.split("/");
        endDatePickerDialog.updateDate(Integer.parseInt(edate[2]), Integer.parseInt(edate[0])-1, Integer.parseInt(edate[1]));
        final EditText txtDropCity = (EditText) mainview.findViewById(R.id.text_drop_city);
        txtDropCity.setText(DropCity);
        final EditText txtDropZip = (EditText) mainview.findViewById(R.id.text_drop_zip);
        txtDropZip.setText(DropZip);
        final EditText txtDropState = (EditText) mainview.findViewById(R.id.text_drop_state);
        txtDropState.setText(DropState);
        CheckBox chk_team_run = (CheckBox) mainview.findViewById(R.id.chk_team_run);
        chk_team_run.setChecked(teamrun);
        final RadioButton radio_1 = (RadioButton) mainview.findViewById(R.id.radio_1);
        final RadioButton radio_2 = (RadioButton) mainview.findViewById(R.id.radio_2);
        // Only "1" or "2" checks a radio; any other team size leaves both unchecked.
        if (NoDrivers.equals("1")){
            radio_1.setChecked(true);
        }
        if (NoDrivers.equals("2")){
            radio_2.setChecked(true);
        }
        // Any status other than "new" makes the team run and driver-count controls unclickable,
        // matching the driver type lock applied in funSetDriverType.
        if(!RunStatus.equalsIgnoreCase("new")){
            chk_team_run.setClickable(false);
            radio_1.setClickable(false);
            radio_2.setClickable(false);
        }

        EditText text_no_days = (EditText) mainview.findViewById(R.id.text_no_days);
        text_no_days.setText(NoDays);
        EditText text_no_stops = (EditText) mainview.findViewById(R.id.text_no_stops);
        text_no_stops.setText(NoStops);
        EditText text_est_pay = (EditText) mainview.findViewById(R.id.text_est_pay);
        text_est_pay.setText(EstPay);
        final EditText txtLoadDesc = (EditText) mainview.findViewById(R.id.text_load_desc);
        txtLoadDesc.setText(RunDesc);
        final EditText text_exp_date = (EditText) mainview.findViewById(R.id.text_exp_date);
        text_exp_date.setText(ExpDate);
        // The expiry picker is moved only when a date was loaded; otherwise it keeps today's date.
        if(!ExpDate.toString().equals("")) {
            String[] ddate=ExpDate.split("/");
            expDatePickerDialog.updateDate(Integer.parseInt(ddate[2]), Integer.parseInt(ddate[0])-1, Integer.parseInt(ddate[1]));
        }
        // Uses the loaded team size text, which may be "0", rather than the radio state, and also
        // refreshes the limits for this ad.
        FindEstCost(text_est_pay.getText().toString(),text_no_days.getText().toString(),NoDrivers);
        setColor();
        ShowTeamRun();
        // The dropdowns load last, so each response selects the saved id and funSetDriverType sees
        // the RunStatus set above.
        funSetDriverClass(DriverClassId);
        funSetDriverType(DriverTypeId);
        funSetPayMethod(PaymentMethodId);
        funSetJobType(JobTypeId);
    }

    /**
     * Shows the driver-count label and radios only while the team run box is checked; hiding them
     * does not clear the radios.
     */
    private void ShowTeamRun() {
        CheckBox chk_team_run = (CheckBox) mainview.findViewById(R.id.chk_team_run);
        TextView lbl_no_drivers = (TextView) mainview.findViewById(R.id.lbl_no_drivers);
        RadioButton radio_1 = (RadioButton) mainview.findViewById(R.id.radio_1);
        RadioButton radio_2 = (RadioButton) mainview.findViewById(R.id.radio_2);
        if (chk_team_run.isChecked()) {
            lbl_no_drivers.setVisibility(View.VISIBLE);
            radio_1.setVisibility(View.VISIBLE);
            radio_2.setVisibility(View.VISIBLE);
        } else {
            lbl_no_drivers.setVisibility(View.GONE);
            radio_1.setVisibility(View.GONE);
            radio_2.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the ad's equipment skills with the ids of the checked checklist rows; it is called
     * after a successful save, so RunAdId already points at the saved record.
     */
    private void SaveEndorsements() {

        // The ids are collected when the request is sent, so a 440 retry sends the checklist as it
        // is at retry time.
        int[] Ids= GetCOperationIDs();
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/runADEquipmentSkills";

        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            // Arrays.toString writes a JSON array: ids 3 and 7 become "[3, 7]", and no checked
            // rows send "[]".
            StringEntity entity = new StringEntity(Arrays.toString(Ids));
            client.put(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                // Success needs no action; only a failure shows a toast.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast toast = Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            SaveEndorsements();
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns the ids of the checked checklist rows in row order; an empty checklist or no checked
     * boxes gives an empty array.
     */
    private int[] GetCOperationIDs() {
        ArrayList<Integer> idarray = new ArrayList <Integer>();
        LinearLayout scrollViewlinerLayout = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
        for (int i=0; i<scrollViewlinerLayout.getChildCount(); i++) {
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
            CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
            TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);
            if (chk_driver.isChecked()) {
                // The row's id text is parsed as an integer here, so an id written by
                // AddEndorsementRow must be numeric.
                idarray.add(Integer.parseInt(txt_driver_id.getText().toString()));
            }
        }
        int[] Ids = new int[idarray.size()];
        for (int i=0; i < idarray.size(); i++) {
            Ids[i] = idarray.get(i).intValue();
        }
        return Ids;
    }

    /**
     * Asks the server for the estimated cost per driver and the current limits; the arguments are
     * pasted into the query string as given.
     */
    private void FindEstCost(final String EstPay, final String NoStops, final String TeamSize) {

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            // The second parameter carries the day count into numberOfDays, and the third the team
            // size, as "1" or "2" from the radio handlers or the loaded text from SetDetails.
            final String url = getResources().getString(R.string.web_api_url) + "runAD/getRunADConfigValues?estimatedPayPerDriver=" + EstPay + "&numberOfDays=" + NoStops + "&teamSize=" + TeamSize;
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    TextView lbl_est_cost = (TextView) mainview.findViewById(R.id.lbl_est_cost);
                    lbl_est_cost.setText(response.optString("Estimated_Cost_Per_Driver"));

                    // These limits feed validation and CalculateExpDate; they change whenever any
                    // estimate response arrives, so they reflect the last response received.
                    MaxNoDays = response.optInt("Maximum_No_Of_Days_To_Complete_Run");
                    MaxNoStops = response.optInt("Maximum_No_Of_Stops_During_Run");
                    MaxEstPay = response.optInt("Maximum_Estimated_Pay_Per_Driver");
                    MaxExpDays = response.optInt("Run_Ad_Expiry_Days");
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast toast = Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            // A 440 retry repeats the request with the values captured at the
                            // first call.
                            FindEstCost(EstPay, NoStops, TeamSize);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Fills the expiry date from the schedule: flexible gives the creation date plus MaxExpDays,
     * fixed copies the start date; nothing happens while the start date is empty.
     */
    private void CalculateExpDate(){
        final RadioButton radio_fixed = (RadioButton) mainview.findViewById(R.id.radio_fixed);
        final RadioButton radio_flexible = (RadioButton) mainview.findViewById(R.id.radio_flexible);
        // A new ad has no creation date yet, so today is used and then kept for later calculations
        // and the flexible-schedule check.
        if(createDate.equals("")) {
            createDate=new SimpleDateFormat("MM/dd/yyyy").format(new Date());

        }
        if(!startdate.getText().toString().equals("")){
            if(radio_flexible.isChecked()) {
                try{
                    SimpleDateFormat datetimeFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                    String [] fromdate = createDate.toString().split("/");
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTime(datetimeFormatter.parse(createDate.toString()));
                    // Calendar.add rolls over months and years: with MaxExpDays 60, a creation
                    // date near a month end moves into the second month after it.
                    newDate.add(Calendar.DATE, MaxExpDays);
                    expdate.setText(datetimeFormatter.format(newDate.getTime()));
                }catch (Exception e){}
            }
            if(radio_fixed.isChecked()) {
                // A fixed schedule expires on the start date, which is the only value the fixed
                // check in funSetJSONParameters accepts.
                expdate.setText(startdate.getText());
            }
        }
    }

    /**
     * Posts a saved ad with a PUT that has no body; success opens the posted ad list.
     */
    private void PostRun(final int runAdId) {
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            // Writes the post endpoint into the shared Url field, replacing the address the
            // fragment was opened with.
            Url = getResources().getString(R.string.web_api_url) + "runsAD/" + runAdId + "/runADPost";
            client.put(Url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Toast toast = Toast.makeText(mainview.getContext(), "Run saved and posted successfully", Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent(mainview.getContext(),RunAdListActivity.class);
                    intent.putExtra("Type", "Posted");
                    startActivity(intent);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast toast = Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            // A 440 retry posts the same id again after Common.checkLogin()
                            // returns true.
                            PostRun(runAdId);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Fills the payment method spinner with the placeholder-then-items layout; unlike the other
     * dropdowns no choice is required, and a 0 selection is left out of the payload.
     */
    private void funSetPayMethod(final int paymentMethodId) {
        String url = getResources().getString(R.string.web_api_url) + "paymentMethodsForRunAD";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray payMethods = response.getJSONArray("PaymentMethods");
                        payMethod = new SpinnerItem[payMethods.length()+1];
                        payMethod[0] = new SpinnerItem();
                        payMethod[0].setVal(0);
                        payMethod[0].setText("--Select--");
                        for (int i=0; i<payMethods.length(); i++) {
                            payMethod[i+1] = new SpinnerItem();
                            JSONObject pmclass = payMethods.getJSONObject(i);
                            if (pmclass.has("PaymentMethodId")) {
                                payMethod[i+1].setVal(pmclass.getInt("PaymentMethodId"));
                            }
                            if (pmclass.has("PaymentMethodName")) {
                                payMethod[i+1].setText(pmclass.getString("PaymentMethodName"));
                            }
                        }
                        SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, payMethod);
                        Spinner pay_method = (Spinner) mainview.findViewById(R.id.pay_method);
                        pay_method.setAdapter(dcadapter);
                        // Zero means no saved method, so the placeholder stays selected.
                        if (paymentMethodId != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(paymentMethodId);
                            pay_method.setSelection(spinnerPosition);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode==440)
                    {
                        if (chklogin.checkLogin())
                        {
                            funSetPayMethod(paymentMethodId);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
