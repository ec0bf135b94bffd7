/*
 * Builds and sends an invoice (time card) for one run. onCreate reads the run id, a URL, the run
 * JSON and flags from the Intent extras, then fetches the run's payment methods and adds one row
 * per method to linearLayoutForm, plus detention and lumper fee rows taken from the run JSON; the
 * add button appends blank expense rows. Save and Submit both call funSetJSONParameters to
 * validate the form and rebuild saveJsonParams, then CalculateAmount for the total shown in a
 * confirm dialog. Confirming PUTs saveJsonParams to runs/{RunId}/timeCards, and the Submit path
 * then POSTs submitTimeCard with the returned id. Rows are told apart by hidden fields in the
 * shared timecarddetail layout: text_paymethod_id is "0" for fee and expense rows, and text_is_exp
 * marks expenses.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled in onCreate from the launching Intent and reused when building requests and
 * the Intents that leave this screen.
 */
public class RunTimeCardAddActivity extends MainActivity {

    SpinnerItem[] payMethod;

    /**
     * Held so the confirm dialogs built inside anonymous click listeners get the activity as their
     * Context, since `this` there is the listener.
     */
    final Context context = this;
    /**
     * One non-cancelable progress dialog shared by every HTTP call here; each call shows it and
     * its callbacks dismiss it.
     */
    ProgressDialog mDialog;

    String FromActivity;
    int RunId;
    String Url;
    /**
     * Run JSON string, parsed again wherever it is needed: RunStart/RunEnd for the estimate
     * labels, IsTeamRun/TeamSize for unit splitting and the flat-rate cap, DetentionFee/LumperFee
     * for fee rows. It is also passed on unchanged to the next screen.
     */
    String strJsonobj;
    /**
     * Rebuilt by funSetJSONParameters on each Save or Submit click; SaveData and SavebeforeSubmit
     * send whatever it holds at that moment.
     */
    JSONArray saveJsonParams;
    EditText rundate;
    DatePickerDialog datePickerDialog;
    /**
     * Month/day/year with two-digit month and day; funSetJSONParameters depends on this order when
     * it splits the text on "/".
     */
    private SimpleDateFormat dateFormatter;
    /**
     * When true, the extra date field is shown and a TimeCardDate becomes required in
     * funSetJSONParameters.
     */
    boolean recurring;
    EditText enddate, endtime;
    DatePickerDialog startDatePickerDialog,endDatePickerDialog;
    /**
     * Created in AssignDateTimeField and shown from the click listeners of the four date/time
     * fields.
     */
    TimePickerDialog startTimePickerDialog, endTimePickerDialog;
    EditText startdate,starttime;


    /**
     * Order matters: the progress dialog and the extras must exist before GetPaymentMethod runs,
     * because it shows mDialog and its success callback reads strJsonobj through AddNewRow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        setContentView(R.layout.activity_run_time_card_add);
        setMenu();

        // The launching Intent must carry extras; every value below is read from the same Bundle,
        // with getInt/getBoolean giving 0/false for a missing key.
        RunId = getIntent().getExtras().getInt("RunId");
        Url = getIntent().getExtras().getString("Url");
        strJsonobj = getIntent().getExtras().getString("jsonObject");
        FromActivity =getIntent().getExtras().getString("From");
        recurring =getIntent().getExtras().getBoolean("recurring");

        LinearLayout lyt_date = (LinearLayout)findViewById(R.id.lyt_date);
        // The date block is visible only for recurring runs, matching the extra check in
        // funSetJSONParameters.
        if(recurring)
            lyt_date.setVisibility(View.VISIBLE);
        else
            lyt_date.setVisibility(View.GONE);

        final TextView btnAdd = (TextView) findViewById(R.id.btn_add);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null payment method makes AddNewRow build a removable expense row with an
                // editable description.
                AddNewRow(RunTimeCardAddActivity.this,null);
            }
        });

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // On a validation failure funSetJSONParameters has already set an error on the
                // offending field or shown a toast, so nothing more happens here.
                if(funSetJSONParameters()) {

                    // CalculateAmount also rewrites the total label each time it is called; the
                    // second call below reads the same rows and gives the same value, e.g. 150.0
                    // is shown as "$150.0".
                    if(CalculateAmount() > 0) {

                        String Amount = String.valueOf(CalculateAmount());
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is $" + Amount);
                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts the asynchronous PUT; the dialog is closed right away
                                // while mDialog covers the request.
                                SaveData();
                                dialog.dismiss();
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

                    }

                    else{
                        // A total of zero or less only shows an information dialog with the cancel
                        // button hidden, so nothing is sent.
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is should be greater than 0");
                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                        cancelButton.setVisibility(View.GONE);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            }
        });

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        // Same validation and confirm flow as Save, but OK runs SavebeforeSubmit, which saves
        // first and submits only after the save returns.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(funSetJSONParameters()) {
                    if(CalculateAmount() > 0) {
                        String Amount = String.valueOf(CalculateAmount());
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is $" + Amount);
                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saving must come first because submitTimeCard needs the
                                // TimeCardId the save returns.
                                SavebeforeSubmit();
                                dialog.dismiss();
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
                    }
                    else{
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is should be greater than 0");
                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                        cancelButton.setVisibility(View.GONE);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            }
        });

        // Payment-method rows arrive asynchronously, so the form starts empty until this request's
        // success callback fills it.
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/runPaymentMethods";
        GetPaymentMethod(RunTimeCardAddActivity.this, url);

        rundate = (EditText) findViewById(R.id.text_date);
        // TYPE_NULL keeps the soft keyboard away, so the value can only come from the picker in
        // the format dateFormatter writes.
        rundate.setInputType(InputType.TYPE_NULL);
        rundate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // datePickerDialog is assigned further down in onCreate, before any click can
                // reach this listener.
                datePickerDialog.show();
            }

        });

        Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so monthOfYear can be passed
                // straight through.
                newDate.set(year, monthOfYear, dayOfMonth);
                rundate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        AssignDateTimeField();

        TextView text_est_start_date = (TextView) findViewById(R.id.text_est_start_date);
        TextView text_est_end_date = (TextView) findViewById(R.id.text_est_end_date);

        // The server sends dates as "yyyy-MM-ddTHH:mm:ss"; replacing the T with a space makes them
        // match the parse pattern, e.g. a value ending "T14:30:00" is shown as MM/dd/yyyy then
        // "14:30".
        try {
            JSONObject json = new JSONObject(strJsonobj);
            if(json.has("RunEnd")) {

                // The inner try lets a bad RunEnd leave only the end label empty and still reach
                // RunStart; a bad RunStart or bad run JSON lands in the outer catch and leaves the
                // start label empty.
                try {
                    String EndDate = json.optString("RunEnd");
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date RunEnd = formatter.parse(EndDate.replace("T", " "));
                    formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                    text_est_end_date.setText(formatter.format(RunEnd));
                }
                catch (Exception ex)
                {

                }
            }

            if(json.has("RunStart")) {

                String StartDate = json.optString("RunStart");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date RunStart = formatter.parse(StartDate.replace("T", " "));

                SimpleDateFormat newformat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                text_est_start_date.setText(newformat.format(RunStart));
            }
        }

        catch (Exception ex){}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_run_pay_method_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * POSTs to timeCards/{TimeCardId}/submitTimeCard with the bearer token from the "Login"
     * preferences. A "Success" Message opens RunDetailTab on its Invoice tab with the same run
     * extras and finishes this screen; any other Message is shown through ShowSubmitErrorDialog.
     */
    private void SubmitTimeCard(final String TimeCardId) {

        AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {

            String url = getResources().getString(R.string.web_api_url) + "timeCards/" + TimeCardId + "/submitTimeCard";

            SharedPreferences pref = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token","");
            // With no stored token the header is "Bearer " followed by nothing.
            client.addHeader("Authorization", "Bearer "+token);

            client.post(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    if (response.optString("Message").equals("Success")) {
                        Toast.makeText(getApplicationContext(), "Invoice has been Submitted", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(RunTimeCardAddActivity.this, RunDetailTab.class);
                        intent.putExtra("position","Invoice");
                        intent.putExtra("RunId",RunId);
                        intent.putExtra("url",Url);
                        intent.putExtra("jsonObject",strJsonobj);
                        intent.putExtra("From",FromActivity);
                        startActivity(intent);
                        finish();
                    } else {
                        ShowSubmitErrorDialog(response.optString("Message"));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // For 440, a true result from Common.checkLogin() repeats the submit with the
                    // same id; otherwise the login screen is opened.
                    if (statusCode == 440) {
                        boolean GetToken = false;
                        GetToken = chklogin.checkLogin();
                        if (GetToken) {
                            SubmitTimeCard(TimeCardId);
                        } else {
                            Intent intent = new Intent(RunTimeCardAddActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    // 401 always goes to the login screen without a retry.
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunTimeCardAddActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }


            });
        } catch (Exception ex) {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows the server's refusal text; OK leads to the driver profile, cancel just closes the
     * dialog.
     */
    private void ShowSubmitErrorDialog(String msg)
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.unapproved_msg_dialog);
        dialog.setTitle("Profile");
        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
        text_msg.setText(msg);

        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
        // Open the financial section of the driver profile
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RunTimeCardAddActivity.this,DriverProfileActivity.class);
                intent.putExtra("position","Financial");
                startActivity(intent);

                dialog.dismiss();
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
    }

    /**
     * Inflates one timecarddetail row and appends it to linearLayoutForm. A non-null paymethod
     * gives a fixed row for a server payment method (name, id, rate, estimated units, not
     * removable, not an expense). A null paymethod gives an editable expense row whose id is "0".
     * The hidden text views set here are what funSetJSONParameters and CalculateAmount read back
     * later.
     */
    public void AddNewRow(final Activity activity, JSONObject paymethod) {

        final LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutForm);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getLayoutInflater();
        final LinearLayout newView = (LinearLayout) layoutInflater.inflate(R.layout.timecarddetail, null);

        TextView text_is_exp = (TextView)newView.findViewById(R.id.text_is_exp);

        TextView paymethodid = (TextView)newView.findViewById(R.id.text_paymethod_id);
        TextView pay_method = (TextView)newView.findViewById(R.id.pay_method);
        EditText text_pay_method = (EditText)newView.findViewById(R.id.text_pay_method);

        TextView unit = (TextView)newView.findViewById(R.id.text_unit);
        TextView text_rate = (TextView)newView.findViewById(R.id.text_rate);

        final ImageButton btnRemove = (ImageButton)newView.findViewById(R.id.btnRemove);

        final EditText act_unit = (EditText)newView.findViewById(R.id.text_act_unit);

        // Leaving the units field refreshes the total label, so it follows the user's edits.
        act_unit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    CalculateAmount();
                }
            }
        });

        if(paymethod != null) {

            if (paymethod.has("PaymentMethod")) {
                try {
                    pay_method.setText(paymethod.getJSONObject("PaymentMethod").getString("PaymentMethodName"));
                    paymethodid.setText(paymethod.getJSONObject("PaymentMethod").getString("PaymentMethodId"));
                }
                catch (Exception ex)
                {}
            }

            if (paymethod.has("EstimatedRate")) {
                try {
                    text_rate.setText(paymethod.getString("EstimatedRate"));
                }
                catch (Exception ex)
                {}
            }

            // For team runs the estimated units are split evenly across the team, e.g.
            // EstimatedUnits "500" with TeamSize 2 becomes "250.0". A null, missing or zero
            // TeamSize counts as 1, so no division by zero happens.
            try {
                String EstimatedUnits = "0";

                JSONObject json = new JSONObject(strJsonobj);


                // optString returns "null" for a JSON null, so a null IsTeamRun counts as false; a
                // missing key gives "" and optBoolean then also returns false.
                Boolean TeamRun = json.optString("IsTeamRun").toString().equals("null")  ? false : json.optBoolean("IsTeamRun");

                int i1;

                if(json.optString("TeamSize").toString().equals("null"))
                    i1 = 1;
                else
                    i1 = json.optInt("TeamSize");

                if (i1 == 0) {
                    i1 = 1;
                }



                if(paymethod.has("EstimatedUnits"))
                    EstimatedUnits = paymethod.optString("EstimatedUnits");

                if(TeamRun)
                {
                    EstimatedUnits = String.valueOf(Double.parseDouble(EstimatedUnits) / i1);
                }


                unit.setText(EstimatedUnits);

                // Flat-rate rows get actual units prefilled with the (possibly split) estimate,
                // e.g. 1 unit on a team of 2 gives 0.5, which matches the 0.5 cap checked in
                // funSetJSONParameters.
                if(pay_method.getText().toString().trim().equalsIgnoreCase("flat rate"))
                {
                    act_unit.setText(EstimatedUnits);
                }

            } catch (JSONException e) { }

            // Server payment-method rows are not expenses and cannot be removed by the user.
            text_is_exp.setText("false");
            btnRemove.setVisibility(View.GONE);
        }
        else {

            btnRemove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The total label is not recalculated here; it updates on the next
                    // CalculateAmount call.
                    linearLayoutForm.removeView(newView);
                }
            });

            pay_method.setVisibility(View.GONE);
            text_pay_method.setVisibility(View.VISIBLE);
            // An id of "0" routes this row to the fee/expense branch in funSetJSONParameters and
            // CalculateAmount, and a non-empty text_pay_method marks it as an expense rather than
            // a fee.
            paymethodid.setText("0");
            text_is_exp.setText("true");
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);

    }

    /**
     * Adds a read-only fee row showing desc and Val. The id is "0" and text_pay_method is hidden
     * and given no text here, so the later code treats the row as a fee and reads its amount from
     * fee_amount.
     */
    public void AddRunFee(final Activity activity, String desc,String Val) {

        final LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutForm);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getLayoutInflater();
        final LinearLayout newView = (LinearLayout) layoutInflater.inflate(R.layout.timecarddetail, null);

        TextView text_is_exp = (TextView) newView.findViewById(R.id.text_is_exp);
        TextView paymethodid = (TextView) newView.findViewById(R.id.text_paymethod_id);

        TextView run_fee = (TextView) newView.findViewById(R.id.run_fee);
        TextView fee_amount = (TextView) newView.findViewById(R.id.fee_amount);


        TextView pay_method = (TextView) newView.findViewById(R.id.pay_method);
        EditText text_pay_method = (EditText) newView.findViewById(R.id.text_pay_method);
        EditText text_act_unit = (EditText) newView.findViewById(R.id.text_act_unit);
        TextView view = (TextView) newView.findViewById(R.id.text_unit);
        ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
        TextView view1 = (TextView) newView.findViewById(R.id.text_rate);


        btnRemove.setVisibility(View.GONE);
        pay_method.setVisibility(View.GONE);
        text_pay_method.setVisibility(View.GONE);
        paymethodid.setText("0");
        text_act_unit.setVisibility(View.GONE);
        text_is_exp.setText("false");
        run_fee.setVisibility(View.VISIBLE);
        fee_amount.setVisibility(View.VISIBLE);

        run_fee.setText(desc);
        fee_amount.setText(Val);

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }
    /**
     * GETs the run's payment methods and adds one row per entry of RunPaymentMethods, then adds
     * detention and lumper fee rows from the run JSON when they are above zero. mDialog is
     * dismissed after the try block, so a JSON error still clears the progress dialog but skips
     * any rows not yet added.
     */
    private void GetPaymentMethod(final Activity activity, final String url) {

        AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {

            SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token","");
            client.addHeader("Authorization", "Bearer "+token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        JSONArray paymeth = response.getJSONArray("RunPaymentMethods");
                        for (int i = 0; i < paymeth.length(); i++) {

                            JSONObject paymethod = paymeth.getJSONObject(i);

                            AddNewRow(activity,paymethod);

                        }

                        String LumpFee = "0";
                        String DetentFee = "0";

                        JSONObject json = new JSONObject(strJsonobj);

                        // getString gives "null" for a JSON null, which keeps the fee at "0"; a
                        // missing key throws and skips both fee rows.
                        if(!json.getString("DetentionFee").equals("null")) {
                            DetentFee = json.getString("DetentionFee");
                        }
                        if(!json.getString("LumperFee").equals("null")) {
                            LumpFee = json.getString("LumperFee");
                        }

                        // E.g. DetentionFee "75" adds a "Detention Fee" row of 75, while "0" adds
                        // no row.
                        if(Double.parseDouble(DetentFee) > 0)
                        {
                            AddRunFee(activity,"Detention Fee",DetentFee);
                        }
                        if(Double.parseDouble(LumpFee) > 0)
                        {
                            AddRunFee(activity,"Lumper Fee",LumpFee);
                        }



                    } catch (JSONException e) {

                    }

                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(activity, "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // Same session handling as SubmitTimeCard: 440 retries with the same url when
                    // checkLogin succeeds, else the login screen opens.
                    if (statusCode == 440) {
                        boolean GetToken = false;
                        GetToken = chklogin.checkLogin();
                        if (GetToken) {
                            GetPaymentMethod(activity, url);
                        } else {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    if (statusCode == 401) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);
                    }
                }


            });
        } catch (Exception ex) {
            Toast.makeText(activity, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Validates the four date/time fields (and TimeCardDate for recurring runs), builds one
     * timeCard object shared by every detail, and turns each row of linearLayoutForm into a detail
     * object in saveJsonParams. It returns false at the first failure, possibly with
     * saveJsonParams half built; Save and Submit only reach the network after it returns true.
     */
    private boolean funSetJSONParameters() {

        saveJsonParams = new JSONArray();

        LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);

        JSONObject timeCard = new JSONObject();

        EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
        EditText text_start_time = (EditText)findViewById(R.id.text_start_time);

        EditText text_end_date = (EditText)findViewById(R.id.text_end_date);
        EditText text_end_time = (EditText)findViewById(R.id.text_end_time);

        // The checks run in order and stop at the first empty field, so only that field shows an
        // error.
        if(text_start_date.getText().toString().trim().equals("")){
            text_start_date.setError("Start date is required");
            return false;
        }

        else if(text_start_time.getText().toString().trim().equals("")){
            text_start_time.setError("Start time is required");
            return false;
        }
        else if(text_end_date.getText().toString().trim().equals("")){
            text_end_date.setError("End date is required");
            return false;
        }
        else if(text_end_time.getText().toString().trim().equals(""))
        {
            text_end_time.setError("End time is required");
            return false;
        }


        // The MM/dd/yyyy date and HH:mm time are rearranged into "yyyy-MM-ddTHH:mm:00"; month is
        // sdate[0], day sdate[1], year sdate[2], and a time of "07:30" becomes "T07:30:00".
        String[] sdate = text_start_date.getText().toString().split("/");
        String[] stime;
        if(text_start_time.getText().toString().equals("")) {
            stime = "00:00".toString().split(":");
        }
        else
        {
            stime = text_start_time.getText().toString().split(":");
        }

        String[] edate = text_end_date.getText().toString().split("/");
        String[] etime;

        if(text_end_time.getText().toString().equals("")) {
            etime = "00:00".toString().split(":");
        }
        else
        {
            etime = text_end_time.getText().toString().split(":");
        }

        String RunStart = sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T" + stime[0] + ":" + stime[1] + ":00";
        String RunEnd = edate[2] + "-" + edate[0] + "-" + edate[1] + "T" + etime[0] + ":" + etime[1] + ":00";


        String RunStartDate = text_start_date.getText().toString() + " " + text_start_time.getText().toString();
        String RunEndDate = text_end_date.getText().toString() + " " + text_end_time.getText().toString();

        // Both "MM/dd/yyyy HH:mm" strings are parsed with the Date(String) constructor; only a
        // start strictly after the end is rejected, so equal times pass, and the error is put on
        // the start date field.
        if (new Date(RunStartDate).compareTo(new Date(RunEndDate)) > 0) {
            text_start_date.setError("End date should be greater start date!");
            return false;
        }

        try {
            timeCard.put("StartDate", RunStart);
            timeCard.put("EndDate",RunEnd);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(recurring) {

            EditText text_date = (EditText) findViewById(R.id.text_date);

            if (text_date.getText().toString().trim().equals("")){
                text_date.setError("Date is required!");
                return false;
            }

            try {

                // Sent exactly as entered, in the picker's MM/dd/yyyy form.
                timeCard.put("TimeCardDate", text_date.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every child of linearLayoutForm is expected to be a row inflated from timecarddetail,
        // since each is cast to LinearLayout and searched for the same ids.
        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);

            TextView text_paymethod_id = (TextView) innerLayout.findViewById(R.id.text_paymethod_id);
            TextView text_pay_method = (TextView) innerLayout.findViewById(R.id.text_pay_method);

            TextView pay_method = (TextView) innerLayout.findViewById(R.id.pay_method);
            TextView fee_amount = (TextView) innerLayout.findViewById(R.id.fee_amount);
            TextView run_fee = (TextView) innerLayout.findViewById(R.id.run_fee);

            EditText text_act_unit = (EditText) innerLayout.findViewById(R.id.text_act_unit);
            TextView text_is_exp = (TextView) innerLayout.findViewById(R.id.text_is_exp);

            try {

                JSONObject runPayMethod = new JSONObject();


                // Payment-method rows send a nested PaymentMethod with its id plus TimeCardUnits;
                // an empty units field counts as 0.
                if (!text_paymethod_id.getText().toString().equals("0")) {

                    JSONObject PaymentMethod = new JSONObject();

                    PaymentMethod.put("PaymentMethodId",text_paymethod_id.getText().toString());
                    runPayMethod.put("PaymentMethod", PaymentMethod);

                    // Check the flat rate value against the team size

                    if (pay_method.getText().toString().trim().equalsIgnoreCase("Flat Rate")) {

                        int TeamSize;
                        double flatamt = 1;

                        JSONObject json = new JSONObject(strJsonobj);

                        Boolean TeamRun = json.optString("IsTeamRun").toString().equals("null")  ? false : json.optBoolean("IsTeamRun");

                        if(TeamRun) {

                            if (json.optString("TeamSize").toString().equals("null"))
                                TeamSize = 1;
                            else
                                TeamSize = json.optInt("TeamSize");

                            if (TeamSize == 0) {
                                TeamSize = 1;
                            }

                            flatamt = 1.0;

                            if (TeamSize == 1) {
                                flatamt = 1;
                            }
                            else {
                                flatamt = 0.5;
                            }
                        }

                        if (Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString()) > flatamt) {
                            text_act_unit.setError("Flat Rate should be less than or equal to " + flatamt + ".");
                            return false;
                        }
                    }

                    // Only negative units are rejected here; 0 and an empty field pass.
                    if (Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString()) < 0) {
                        text_act_unit.setError("Units should be greater than 0");
                        return false;
                    }

                    runPayMethod.put("TimeCardUnits", Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString()));
                }
                else
                {
                    // Id "0" rows are either fees (no text in text_pay_method, amount from
                    // fee_amount, description from run_fee) or expenses (the units field holds the
                    // amount and text_pay_method the description).
                    double TotalAmount = 0;
                    String desc = "";

                    if(text_pay_method.getText().toString().trim().equals(""))
                    {
                        TotalAmount = Double.parseDouble(fee_amount.getText().toString().equals("") ? "0" : fee_amount.getText().toString());
                        desc = run_fee.getText().toString();
                    }
                    else
                    {
                        TotalAmount = Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString());
                        desc =  text_pay_method.getText().toString();
                    }

                    // A zero amount or empty description stops the whole save with a toast; fee
                    // rows are only added when their amount is above zero, so they pass this
                    // check.
                    if(TotalAmount == 0 || desc.equals(""))
                    {

                        Toast.makeText(getApplicationContext(), "Enter valid Expense Details", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    runPayMethod.put("TotalAmount",TotalAmount);
                    runPayMethod.put("TimeCardDetailDescription",desc);

                }

                // Every detail carries the same timeCard object with the dates; IsExpense comes
                // from the row's "true"/"false" text via Boolean.valueOf.
                runPayMethod.put("TimeCard", timeCard);
                runPayMethod.put("IsExpense", Boolean.valueOf(text_is_exp.getText().toString()));
                saveJsonParams.put(runPayMethod);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return true;
    }

    /**
     * PUTs {"TimeCardDetails": saveJsonParams} as UTF-8 JSON to runs/{RunId}/timeCards. On success
     * it opens RunTimeCardEditActivity with the returned TimeCardId and the same run extras,
     * without finishing this screen; on failure it shows a toast with the response.
     */
    private void SaveData() {

        try {
            AsyncHttpClient client = new AsyncHttpClient();

            mDialog.show();

            SharedPreferences pref = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token","");
            client.addHeader("Authorization", "Bearer "+token);

            String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/timeCards";

            JSONObject savedata = new JSONObject();
            savedata.put("TimeCardDetails", saveJsonParams);

            StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");
            client.put(this.getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Invoice Saved Successfully", Toast.LENGTH_SHORT).show();
                    // Stays 0 when the response has no TimeCardId or it is not an int.
                    int TimeCardId = 0;

                    if (response.has("TimeCardId")) {
                        try {
                            TimeCardId = response.getInt("TimeCardId");
                        } catch (JSONException e) {}
                    }

                    Intent intent = new Intent(RunTimeCardAddActivity.this,RunTimeCardEditActivity.class);
                    intent.putExtra("TimeCardId",TimeCardId);
                    intent.putExtra("RunId",RunId);
                    intent.putExtra("url",Url);
                    intent.putExtra("jsonObject",strJsonobj);
                    intent.putExtra("From",FromActivity);
                    startActivity(intent);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error saving details." + response, Toast.LENGTH_SHORT).show();
                }


            });

            } catch (UnsupportedCharsetException e) {

                e.printStackTrace();

            } catch (JSONException e) {

                e.printStackTrace();
            }
    }

    /**
     * Sends the same PUT as SaveData, then in its success callback passes the returned TimeCardId
     * to SubmitTimeCard; chaining through the callback guarantees the submit starts only after the
     * save has returned. A missing id is submitted as "0".
     */
    private void SavebeforeSubmit() {

        try {
            AsyncHttpClient client = new AsyncHttpClient();

            mDialog.show();

            SharedPreferences pref = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token","");
            client.addHeader("Authorization", "Bearer "+token);

            String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/timeCards";

            JSONObject savedata = new JSONObject();
            savedata.put("TimeCardDetails", saveJsonParams);

            StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");
            client.put(this.getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Invoice Saved Successfully", Toast.LENGTH_SHORT).show();
                    int TimeCardId = 0;

                    if (response.has("TimeCardId")) {
                        try {
                            TimeCardId = response.getInt("TimeCardId");
                        } catch (JSONException e) {}
                    }

                    SubmitTimeCard(String.valueOf(TimeCardId));

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error saving details." + response, Toast.LENGTH_SHORT).show();
                }


            });

        } catch (UnsupportedCharsetException e) {

            e.printStackTrace();

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Sets up the four start/end fields without a keyboard, each opening its own picker. Date
     * pickers write MM/dd/yyyy through dateFormatter and time pickers write zero-padded 24-hour
     * HH:mm, the formats funSetJSONParameters splits. The pickers are built after the listeners,
     * which is fine because they are only used on a click.
     */
    private void AssignDateTimeField() {

        startdate = (EditText) findViewById(R.id.text_start_date);
        starttime = (EditText) findViewById(R.id.text_start_time);

        enddate = (EditText) findViewById(R.id.text_end_date);
        endtime = (EditText) findViewById(R.id.text_end_time);

        startdate.setInputType(InputType.TYPE_NULL);
        starttime.setInputType(InputType.TYPE_NULL);

        enddate.setInputType(InputType.TYPE_NULL);
        endtime.setInputType(InputType.TYPE_NULL);

        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog.show();
            }

        });

        starttime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimePickerDialog.show();
            }

        });

        enddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDatePickerDialog.show();
            }

        });

        endtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endTimePickerDialog.show();
            }

        });


        // All four pickers open on the current date and time.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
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


        startTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                String hr;
                String min;

                // Zero-padding keeps the time at two digits per part, e.g. 9:05 is written as
                // "09:05".
                if(selectedHour < 10)
                    hr = "0" + String.valueOf(selectedHour);
                else
                    hr = String.valueOf(selectedHour);

                if(selectedMinute < 10)
                    min = "0" + String.valueOf(selectedMinute);
                else
                    min = String.valueOf(selectedMinute);

                starttime.setText(hr + ":" + min);
            }
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);


        endTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                String hr;
                String min;

                if(selectedHour < 10)
                    hr = "0" + String.valueOf(selectedHour);
                else
                    hr = String.valueOf(selectedHour);

                if(selectedMinute < 10)
                    min = "0" + String.valueOf(selectedMinute);
                else
                    min = String.valueOf(selectedMinute);

                endtime.setText(hr + ":" + min);
            }
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);

    }

    /**
     * Sums all rows, writes "Total Amount : $" plus the sum to text_total and returns it.
     * Payment-method rows add units times rate, fee rows add fee_amount, and expense rows add the
     * value typed in their units field as an amount; empty fields count as 0. E.g. a row with rate
     * 1.5 and 200 units, a 75 fee and a 20 expense give 395.0.
     */
    private double CalculateAmount()
    {
        double amount = 0;

        LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);

        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {

            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);

            TextView text_paymethod_id = (TextView) innerLayout.findViewById(R.id.text_paymethod_id);
            TextView text_pay_method = (TextView) innerLayout.findViewById(R.id.text_pay_method);

            TextView fee_amount = (TextView) innerLayout.findViewById(R.id.fee_amount);

            EditText text_act_unit = (EditText) innerLayout.findViewById(R.id.text_act_unit);
            TextView text_rate = (TextView) innerLayout.findViewById(R.id.text_rate);

            // A non-"0" id marks a server payment-method row, priced as units times its rate.
            if (!text_paymethod_id.getText().toString().equals("0")) {

                double unit = 0;
                double rate = 0;

                unit = Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString());
                rate = Double.parseDouble(text_rate.getText().toString().equals("") ? "0" : text_rate.getText().toString());

                amount = amount + (unit * rate);
            }
            else
            {
                // With no text in text_pay_method the row is a fee from AddRunFee; otherwise it is
                // a user expense whose units field is its amount.
                if(text_pay_method.getText().toString().trim().equals(""))
                {
                    double TotalAmount = 0;
                    TotalAmount = Double.parseDouble(fee_amount.getText().toString().equals("") ? "0" : fee_amount.getText().toString());

                    amount += TotalAmount;
                }
                else {
                    double TotalAmount = 0;
                    TotalAmount = Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString());

                    amount += TotalAmount;
                }

            }
        }

        TextView text_total = (TextView)findViewById(R.id.text_total);
        text_total.setText("Total Amount : $" + String.valueOf(amount));

        return amount;
    }
}
