/*
 * Lets a driver edit and submit the invoice (time card) for one run, against a web API that is
 * called with a bearer token taken from the "Login" preferences. onCreate reads the run and time
 * card ids from the launching intent, fetches the time card details, and adds one row per detail
 * to linearLayoutForm. Those rows, with hidden TextViews that carry ids, rates and an expense
 * flag, hold all the edit state that CalculateAmount totals and funSetJSONParameters turns into
 * saveJsonParams. Save and Submit both validate first and confirm the total. Then they PUT the
 * rows, and Submit goes on to POST the submit call only after that PUT succeeds. Every request
 * shows the shared mDialog and dismisses it in its callbacks. A 440 or 401 status can lead to a
 * retry or to the login screen.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
 * Each child of linearLayoutForm is one inflated timecarddetail row. A text_paymethod_id of "0"
 * marks an expense or fee row, and a text_timeCardDetailId of "0" marks a row the server has not
 * stored yet.
 */
public class RunTimeCardEditActivity extends MainActivity {
    /**
     * The run whose time card is saved. It comes from the "RunId" extra, or from the "Run" object
     * inside the TimeCard extra. It goes into the save URL and is passed back to RunDetailTab.
     */
    int RunId;
    /**
     * Set only when the screen is not opened from "Invoice". It is handed back unchanged in the
     * "url" extra when leaving for RunDetailTab.
     */
    String Url;
    /**
     * JSON text of the run. onCreate reads RunStart and RunEnd from it, and funSetJSONParameters
     * reads IsTeamRun and TeamSize to limit flat-rate units.
     */
    String strJsonobj;
    DatePickerDialog datePickerDialog;
    DatePickerDialog startDatePickerDialog;
    DatePickerDialog endDatePickerDialog;
    TimePickerDialog startTimePickerDialog;
    TimePickerDialog endTimePickerDialog;
    /**
     * The date pickers write MM/dd/yyyy. funSetJSONParameters depends on that order when it splits
     * on "/" into month, day and year.
     */
    private SimpleDateFormat dateFormatter;
    EditText startdate, starttime, enddate, endtime;
    EditText rundate;
    /**
     * Read once in onCreate to choose whether lyt_date is shown. It starts false and is not
     * reassigned in this class.
     */
    boolean recurring = false;
    /**
     * Used in the URLs that fetch details, delete a detail and submit the time card.
     */
    int TimeCardId;
    SpinnerItem[] payMethod;
    final Context context = this;
    /**
     * The "From" extra. "Invoice" selects which extras carry the ids, and which screen is opened
     * after a save or submit.
     */
    String FromActivity;
    /**
     * One progress dialog shared by every request. Each request shows it before sending and
     * dismisses it in both its success and failure handlers.
     */
    ProgressDialog mDialog;
    /**
     * Rebuilt by funSetJSONParameters each time Save or Submit is pressed. The PUT bodies send it
     * as it stood at that press, not as the rows stand when OK is tapped later.
     */
    JSONArray saveJsonParams;
    /**
     * Raw time card JSON from the "Invoice" path, kept only to hand back to
     * RunTimeCardDetailActivity.
     */
    String TimeCard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made non-cancelable, so a back press cannot dismiss it while a request is in flight.
        // Only the request callbacks close it.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        setContentView(R.layout.activity_run_time_card_edit);
        setMenu();
        // The launching intent must carry a "From" string, because equals is called on it
        // directly.
        FromActivity = getIntent().getExtras().getString("From");
        // On the invoice path, one JSON string carries the time card id and nests the run under
        // "Run".
        if(FromActivity.equals("Invoice"))
        {
            TimeCard = getIntent().getExtras().getString("TimeCard");

            // If parsing fails, any value not yet read keeps its default: TimeCardId and RunId
            // stay 0 and strJsonobj stays null. A null strJsonobj later makes the estimated-date
            // block below fall into its catch.
            try {
                JSONObject json = new JSONObject(TimeCard);

                TimeCardId = json.getInt("TimeCardId");
                strJsonobj = json.getJSONObject("Run").toString();
                RunId = json.getJSONObject("Run").getInt("RunId");
            }catch (Exception ex)
            {

            }


        }
        else {
            // Bundle.getInt returns 0 for a missing key, so a missing id produces URLs such as
            // timeCards/0/timeCardDetails.
            RunId = getIntent().getExtras().getInt("RunId");
            Url = getIntent().getExtras().getString("url");
            strJsonobj = getIntent().getExtras().getString("jsonObject");
            TimeCardId = getIntent().getExtras().getInt("TimeCardId");
        }

        LinearLayout lyt_date = (LinearLayout) findViewById(R.id.lyt_date);
        if (recurring) {
            lyt_date.setVisibility(View.VISIBLE);

        } else {
            lyt_date.setVisibility(View.GONE);
        }
        // Add appends a blank, removable expense row. Passing null selects that branch in
        // AddNewRow.
        TextView btnAdd= (TextView) findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AddNewRow(RunTimeCardEditActivity.this,null);

            }
        });

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns false after it has put an error on a field or shown a toast, so no
                // dialog opens when validation fails.
                if(funSetJSONParameters())
                {
                    // CalculateAmount also rewrites text_total on each call. Only a strictly
                    // positive sum reaches the confirm dialog.
                    if(CalculateAmount()>0) {
                        // String.valueOf(double) prints 150 as "150.0". A total of ten million or
                        // more prints in exponent form, such as "1.0E7".
                        String Amount = String.valueOf(CalculateAmount());
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is $" + Amount);
                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // SaveData sends the saveJsonParams built by the validation call
                                // above.
                                SaveData();
                                dialog.dismiss();

                            }
                        });

                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                        cancelButton.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        });

                        dialog.show();
                    }
                    else
                    {
                        // A zero or negative total gets an information dialog with no save.
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is should be greater than 0");
                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        });

                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                        // Cancel is hidden, so OK is the only button that closes this dialog.
                        cancelButton.setVisibility(View.GONE);
                        cancelButton.setOnClickListener(new View.OnClickListener() {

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
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same validation and total check as Save. Only the OK action differs.
                if(funSetJSONParameters())
                {
                    if(CalculateAmount()>0) {

                        String Amount = String.valueOf(CalculateAmount());
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is $" + Amount);

                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // Submit first stores the edited rows. SubmitTimeCard runs only
                                // from the save's success callback. A failed save closes the
                                // progress dialog and shows an error message, with no submit.
                                SaveDatabeforeSubmit();
                                dialog.dismiss();


                            }
                        });

                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                        cancelButton.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        });

                        dialog.show();
                    }
                    else
                    {
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.confirm_dialog);
                        dialog.setTitle("Invoice");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("Total Invoice Amount is should be greater than 0");
                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        });

                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                        cancelButton.setVisibility(View.GONE);
                        cancelButton.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        });

                        dialog.show();
                    }

                }

            }
        });

        // Built after the ids are known. On the invoice path, a failed parse leaves TimeCardId at
        // 0 here.
        String url = getResources().getString(
                R.string.web_api_url)
                + "timeCards/"+TimeCardId+"/timeCardDetails";
        // The request is asynchronous. Rows, dates and the Submit button's visibility are set
        // later in its success handler.
        GetTimecardDetails(RunTimeCardEditActivity.this, url);

        rundate = (EditText) findViewById(R.id.text_date);
        // TYPE_NULL keeps the soft keyboard from opening for this field.
        rundate.setInputType(InputType.TYPE_NULL);

        ScrollView scrollView1 =(ScrollView)findViewById(R.id.scrollView1);
        scrollView1.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Stops the parent from taking the touch stream away from the scroll view.
                // Returning false lets the ScrollView still handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Creates the picker dialogs that the four date and time fields open on click. It must run
        // before any of those fields can be tapped.
        AssignDateTimeField();


        TextView text_est_start_date= (TextView) findViewById(R.id.text_est_start_date);
        TextView text_est_end_date = (TextView) findViewById(R.id.text_est_end_date);



        try {
            // When strJsonobj is null or not valid JSON, this throws and the outer catch leaves
            // both estimate labels blank.
            JSONObject json = new JSONObject(strJsonobj);
            String EndDate = "";
            String StartDate = "";
            if(json.has("RunEnd"))
            {
                 // An inner try, so an unparsable RunEnd leaves only the end label blank and
                 // RunStart is still tried. Replacing "T" turns "yyyy-MM-ddTHH:mm:ss" into the
                 // pattern below; parse reads a leading match and ignores any trailing fraction.
                 EndDate = json.optString("RunEnd");
                try {
                    Date RunEnd =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(EndDate.replace("T", " "));

                    text_est_end_date.setText(new SimpleDateFormat("MM/dd/yyyy HH:mm").format(RunEnd));
                }catch (Exception ex)
                {

                }
            }
            // This parse has no inner try. A failure jumps to the outer catch, and since the end
            // date was already handled, only the start label stays blank.
            if(json.has("RunStart")) {
                StartDate = json.optString("RunStart");
                Date RunStart =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StartDate.replace("T", " "));
                text_est_start_date.setText(new SimpleDateFormat("MM/dd/yyyy HH:mm").format(RunStart));
            }
        }catch (Exception ex)
        {

        }

    }

    /**
     * Inflates menu_run_pay_method_add into the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_run_pay_method_add, menu);
        return true;
    }

    /**
     * Every item is handed to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds one row and appends it. A null paymethod gives a blank expense row that is removed
     * only on screen. A detail whose PaymentMethod is JSON null gives a fee or expense row. Any
     * other detail gives a payment-method row where units are entered against a rate. A detail
     * lacking the PaymentMethod key is appended with the layout's own text in every field.
     */
    public void AddNewRow(Activity activity, final JSONObject paymethod) {
        final LinearLayout linearLayoutForm = (LinearLayout)findViewById(R.id.linearLayoutForm);

        final LinearLayout newView = (LinearLayout) activity
                .getLayoutInflater()
                .inflate(R.layout.timecarddetail, null);

        final TextView paymethodid = (TextView) newView.findViewById(R.id.text_paymethod_id);
        final TextView text_timeCardDetailId = (TextView)newView.findViewById(R.id.text_timeCardDetailId);
        final TextView pay_method = (TextView)newView.findViewById(R.id.pay_method);
        final TextView run_fee = (TextView)newView.findViewById(R.id.run_fee);
        final TextView fee_amount = (TextView)newView.findViewById(R.id.fee_amount);
        EditText text_pay_method = (EditText)newView.findViewById(R.id.text_pay_method);
        // Recalculating when focus leaves the field keeps text_total in step with edits to expense
        // descriptions and amounts.
        text_pay_method.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    CalculateAmount();
                }
            }

        });
        final EditText text_act_unit = (EditText) newView.findViewById(R.id.text_act_unit);
        text_act_unit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    CalculateAmount();
                }
            }

        });
        final TextView unit = (TextView) newView.findViewById(R.id.text_unit);

        TextView text_is_exp = (TextView) newView.findViewById(R.id.text_is_exp);
        TextView text_rate = (TextView) newView.findViewById(R.id.text_rate);
        ImageButton btnRemove = (ImageButton)newView.findViewById(R.id.btnRemove);
        // The unit label is hidden for every row kind.
        unit.setVisibility(View.GONE);
        if(paymethod!= null) {
            if(paymethod.has("PaymentMethod")) {
                try {

                    // getString returns the text "null" for a JSON null, which is why the
                    // PaymentMethod check below compares with that string.
                    text_timeCardDetailId.setText(paymethod.getString("TimeCardDetailId"));
                    text_is_exp.setText(paymethod.getString("IsExpense"));

                    // text_rate is the multiplier CalculateAmount applies to units on
                    // payment-method rows.
                    text_rate.setText(paymethod.getString("EstimatedRate"));
                    if(paymethod.getString("PaymentMethod").equals("null")) {

                        pay_method.setVisibility(View.GONE);
                        unit.setVisibility(View.GONE);
                        text_pay_method.setVisibility(View.GONE);
                        run_fee.setVisibility(View.GONE);
                        fee_amount.setVisibility(View.GONE);
                        text_act_unit.setVisibility(View.GONE);
                        // Detention and lumper fees are shown read-only and cannot be removed
                        if (paymethod.getString("TimeCardDetailDescription").equals("Detention Fee") || paymethod.getString("TimeCardDetailDescription").equals("Lumper Fee")) {
                            run_fee.setVisibility(View.VISIBLE);
                            fee_amount.setVisibility(View.VISIBLE);
                            run_fee.setText(paymethod.getString("TimeCardDetailDescription"));
                            fee_amount.setText(paymethod.getString("TotalAmount"));
                            // paymethodid "0" routes this row to the expense branch of
                            // CalculateAmount and funSetJSONParameters. Those methods use
                            // fee_amount and run_fee while text_pay_method stays hidden with blank
                            // text.
                            paymethodid.setText("0");
                            // INVISIBLE rather than GONE keeps the row's layout the same width as
                            // removable rows.
                            btnRemove.setVisibility(View.INVISIBLE);
                        } else {
                            text_pay_method.setVisibility(View.VISIBLE);

                            text_act_unit.setVisibility(View.VISIBLE);
                            paymethodid.setText("0");
                            // For editable expenses, the description goes in text_pay_method and
                            // the dollar amount goes in the units field text_act_unit. Both totals
                            // and saving read the amount from there.
                            text_pay_method.setText(paymethod.getString("TimeCardDetailDescription"));
                            text_act_unit.setText(paymethod.getString("TotalAmount"));
                            btnRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final Dialog dialog = new Dialog(context);
                                    dialog.setContentView(R.layout.delete_confirm_dialog);
                                    dialog.setTitle("Invoice");
                                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // The row leaves the form first, then DeleteExpense
                                            // removes the stored detail using the id from the
                                            // loaded JSON.
                                            linearLayoutForm.removeView(newView);
                                            try {
                                                DeleteExpense(paymethod.getString("TimeCardDetailId"));
                                            } catch (JSONException e) {
                                            }

                                            dialog.dismiss();

                                        }
                                    });

                                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

                                    cancelButton.setOnClickListener(new View.OnClickListener() {

                                        public void onClick(View v) {
                                            dialog.dismiss();

                                        }
                                    });

                                    dialog.show();

                                }
                            });
                        }
                    }
                    else {
                        // The payment method's id is nonzero for these rows. That sends them
                        // through the units-times-rate branch of CalculateAmount and the
                        // PaymentMethod branch of funSetJSONParameters.
                        pay_method.setText(paymethod.getJSONObject("PaymentMethod").getString("PaymentMethodName"));
                        paymethodid.setText(paymethod.getJSONObject("PaymentMethod").getString("PaymentMethodId"));
                        text_act_unit.setText(paymethod.getString("TimeCardUnits"));
                        if (pay_method.getText().toString().trim().equalsIgnoreCase("flat rate"))
                        {
                        }

                        // Payment-method rows cannot be removed from this screen.
                        btnRemove.setVisibility(View.INVISIBLE);
                    }


                } catch (JSONException e) {
                }
            }
        }
        else
        {
            // A new row has no stored detail. Its id "0" makes funSetJSONParameters omit
            // TimeCardDetailId, and its paymethod id "0" makes it an expense valued from
            // text_act_unit.
            pay_method.setVisibility(View.GONE);
            unit.setVisibility(View.GONE);
            text_pay_method.setVisibility(View.VISIBLE);

            paymethodid.setText("0");
            text_timeCardDetailId.setText("0");
            text_is_exp.setText("true");
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row was never saved, so dropping the view is enough and no server call
                    // is made.
                    linearLayoutForm.removeView(newView);


                }
            });
        }
        // Full width and wrap-content height, set before the row is added to the form.
        newView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
        // Recomputing after each add keeps text_total current while the loaded rows arrive one by
        // one.
        CalculateAmount();
    }

    /**
     * GETs the time card details. The first element's nested TimeCard fills the start and end
     * fields and can hide Submit, then each element becomes a row through AddNewRow. The token is
     * "" when no "Token" preference exists, which gives a header of "Bearer ".
     */
    private void GetTimecardDetails(final Activity activity, final String url) {

        AsyncHttpClient client = new AsyncHttpClient();
        {
            // Shown before the request is sent. It is dismissed in both callbacks, including after
            // the success handler's catch.
            mDialog.show();
            try {
                SharedPreferences prefs = activity.getSharedPreferences(
                        "Login", Context.MODE_PRIVATE);


                String token = prefs.getString("Token", "");


                client.addHeader("Authorization", "Bearer "
                        + token);

                client.get(url, new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            JSONArray paymeth = response.getJSONArray("TimeCardDetails");
                            String StartDate = "";
                            String EndDate = "";
                            String StartTime = "";
                            String EndTime = "";

                            // An empty TimeCardDetails array makes this throw. The catch then
                            // skips filling the fields and rows, and the dialog is still dismissed
                            // below.
                            JSONObject timecard = paymeth.getJSONObject(0);

                            // A JSON null date reads back as "null" and leaves StartDate empty, so
                            // the date and time fields stay blank.
                            if (!timecard.getJSONObject(
                                    "TimeCard").getString("StartDate").toString().equals("null"))
                                StartDate = timecard.getJSONObject(
                                        "TimeCard").getString("StartDate");
                            try {

                                if (StartDate != "") {
                                    Date date =
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StartDate.replace("T", " "));
                                    // Splits one server timestamp into the two field formats that
                                    // funSetJSONParameters later splits again. For example, a time
                                    // part of 07:30:00 fills the time field with "07:30".
                                    StartDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
                                    StartTime = new SimpleDateFormat("HH:mm", Locale.US).format(date);
                                }

                            } catch (Exception ex) {

                            }
                            if (!timecard.getJSONObject(
                                    "TimeCard").getString("EndDate").toString().equals("null"))
                                EndDate = timecard.getJSONObject(
                                        "TimeCard").getString("EndDate");
                            try {

                                if (EndDate != "") {
                                    Date date =
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(EndDate.replace("T", " "));
                                    EndDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
                                    EndTime = new SimpleDateFormat("HH:mm", Locale.US).format(date);
                                }

                            } catch (Exception ex) {

                            }

                            final EditText text_start_date = (EditText) findViewById(R.id.text_start_date);
                            EditText text_start_time = (EditText) findViewById(R.id.text_start_time);
                            EditText text_end_date = (EditText) findViewById(R.id.text_end_date);
                            EditText text_end_time = (EditText) findViewById(R.id.text_end_time);

                            text_start_date.setText(StartDate);
                            text_start_time.setText(StartTime);
                            text_end_date.setText(EndDate);
                            text_end_time.setText(EndTime);
                            // A JSON null status skips this check. A status named "Submitted"
                            // hides Submit, and SaveData reads that hidden state to decide whether
                            // to leave the screen after saving.
                            if(!timecard.getJSONObject(
                                    "TimeCard").optString("TimeCardStatus").toString().equals("null"))
                            {
                                String status= timecard.getJSONObject(
                                        "TimeCard").getJSONObject("TimeCardStatus").getString("TimeCardStatusName");
                                if(status.equals("Submitted")) {
                                    Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
                                    btnSubmit.setVisibility(View.GONE);
                                }
                            }
                            // Rows are added in the server's order, each through the same builder
                            // the Add button uses.
                            for (int i = 0; i < paymeth.length(); i++) {
                                JSONObject paymethod = paymeth.getJSONObject(i);

                                AddNewRow(activity, paymethod);

                            }
                        } catch (JSONException e) {
                        }

                        mDialog.dismiss();

                    }

                    // Shows the status code and message. Status 440 retries when checkLogin
                    // returns true and otherwise opens LoginActivity. Status 401 always opens
                    // LoginActivity.
                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(
                                activity,
                                "Error: " + statusCode + " "
                                        + throwable.getMessage(),
                                Toast.LENGTH_LONG).show();
                        Common chklogin = new Common();
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {

                                // The retry sends a new request to the same URL, and its failures
                                // come back through this same handler.
                                GetTimecardDetails(activity, url);
                            } else {
                                Intent intent = new Intent(activity,
                                        LoginActivity.class);
                                startActivity(intent);
                            }

                        }
                        if (statusCode == 401) {

                            Intent intent = new Intent(
                                    activity,
                                    LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                // Catches exceptions raised while setting up the request. Failures of the request
                // itself arrive in onFailure.
                Toast.makeText(activity,
                        "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();

            }
        }
    }
    /**
     * Validates the form and rebuilds saveJsonParams. The four date and time fields are checked in
     * order, and the first empty one gets an error and stops. Start must not be after end. Then
     * each row becomes one JSON object sharing a single TimeCard with StartDate and EndDate. A
     * JSONException while building a row prints its trace, and that row is left out of the array.
     */
    private boolean funSetJSONParameters() {

        // Starting from a new array means repeated presses of Save or Submit never accumulate
        // rows.
        saveJsonParams = new JSONArray();
        LinearLayout scrollViewlinerLayout = (LinearLayout)findViewById(R.id.linearLayoutForm);
        JSONObject timeCard = new JSONObject();
        EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
        EditText text_start_time = (EditText)findViewById(R.id.text_start_time);
        EditText text_end_date = (EditText)findViewById(R.id.text_end_date);
        EditText text_end_time = (EditText)findViewById(R.id.text_end_time);


        if(text_start_date.getText().toString().trim().equals("")) {
            text_start_date.setError( "Start date is required" );


            return false;
        }
        else if(text_start_time.getText().toString().trim().equals("")) {
            text_start_time.setError( "Start time is required" );


            return false;
        }
        else if(text_end_date.getText().toString().trim().equals("")) {
            text_end_date.setError( "End date is required" );


            return false;
        }
        else if(text_end_time.getText().toString().trim().equals("")) {
            text_end_time.setError( "End time is required" );
            return false;
        }
        else {


            String stime[];
            // With the picker formats, "MM/dd/yyyy" splits into month, day and year. A start time
            // of "07:30" becomes "T07:30:00" in RunStart.
            String[] sdate = text_start_date.getText().toString().split("/");
            if(text_start_time.getText().toString().equals(""))
                stime = "00:00".toString().split(":");
            else
                stime = text_start_time.getText().toString().split(":");

            String etime[];
            String edate[] = text_end_date.getText().toString().split("/");
            if(text_end_time.getText().toString().equals(""))
                etime = "00:00".toString().split(":");
            else
            {
                text_end_time.getText().toString().split(":");
                etime = text_end_time.getText().toString().split(":");
            }

            // Convert MM/dd/yyyy and HH:mm into yyyy-MM-ddTHH:mm:00
            String RunStart = sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T" + stime[0] + ":" + stime[1] + ":00";
            String RunEnd = edate[2] + "-" + edate[0] + "-" + edate[1] + "T" + etime[0] + ":" + etime[1] + ":00";

            // Both strings are "MM/dd/yyyy HH:mm" in local time. Start equal to end passes, and
            // only a start later than end is rejected.
            String RunStartDate = text_start_date.getText().toString() + " " + text_start_time.getText().toString();
            String RunEndDate = text_end_date.getText().toString() + " " + text_end_time.getText().toString();
            if(new Date(RunStartDate).compareTo(new Date(RunEndDate))>0)
            {
                // The error is attached to the start date field, whatever the end values are.
                text_start_date.setError( "End date should be greater start date!" );
                return false;
            }

            try {

                // This one timeCard object is attached to every row below, so all rows carry the
                // same start and end.
                timeCard.put("StartDate", RunStart);
                timeCard.put("EndDate", RunEnd);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            // Every child of linearLayoutForm is expected to be a row inflated by AddNewRow.
            for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
                LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);

                TextView text_paymethod_id = (TextView) innerLayout.findViewById(R.id.text_paymethod_id);

                TextView text_pay_method = (TextView) innerLayout.findViewById(R.id.text_pay_method);
                TextView run_fee = (TextView)innerLayout.findViewById(R.id.run_fee);
                TextView fee_amount = (TextView)innerLayout.findViewById(R.id.fee_amount);

                EditText text_act_unit = (EditText) innerLayout.findViewById(R.id.text_act_unit);
                TextView text_timeCardDetailId = (TextView) innerLayout.findViewById(R.id.text_timeCardDetailId);
                TextView text_is_exp = (TextView) innerLayout.findViewById(R.id.text_is_exp);
                TextView pay_method = (TextView)innerLayout.findViewById(R.id.pay_method);
                Log.e("Paymethod:",String.valueOf(pay_method.getText().toString().trim()));
                try {

                    JSONObject runPayMethod = new JSONObject();
                    // Rows with id "0" go without TimeCardDetailId, which is how new expense rows
                    // are told apart from stored ones.
                    if (!text_timeCardDetailId.getText().toString().equals("0")) {
                        runPayMethod.put("TimeCardDetailId", text_timeCardDetailId.getText().toString());
                    }
                    // Payment-method rows send PaymentMethodId and TimeCardUnits. Every other row
                    // sends TotalAmount and a description instead.
                    if (!text_paymethod_id.getText().toString().equals("0")) {
                        JSONObject PaymentMethod = new JSONObject();
                        PaymentMethod.put("PaymentMethodId", text_paymethod_id.getText().toString());
                        runPayMethod.put("PaymentMethod",PaymentMethod);
                        Log.e("Paymethod:",String.valueOf(text_pay_method.getText().toString().trim()));
                        if(pay_method.getText().toString().trim().equalsIgnoreCase("Flat Rate"))
                        {
                            boolean istrim  = false;
                            JSONObject json = new JSONObject(strJsonobj);
                            // IsTeamRun as JSON null counts as false, so a team run only lowers
                            // the limit when the flag is true.
                            istrim = Boolean.valueOf(json.optString("IsTeamRun").toString().equals("null")?false:json.optBoolean("IsTeamRun"));
                            double flatamt =1;
                            // On team runs with more than one driver the flat rate is split in half
                            if(istrim) {

                                // TeamSize that is null or 0 counts as 1. For example, TeamSize 2
                                // sets the limit to 0.5, so entering 0.75 fails with "Flat Rate
                                // should be less than or equal to 0.5.". TeamSize 1, or a non-team
                                // run, keeps the limit at 1.
                                int TeamSize = json.optString("TeamSize").toString().equals("null") ? 1 : json.optInt("TeamSize");
                                if(TeamSize==0)
                                    TeamSize=1;
                                if (TeamSize == 1)
                                    flatamt = 1;
                                else
                                    flatamt = 0.5;
                            }
                            Log.e("FlatAmt:",String.valueOf(flatamt));
                            // An empty units field counts as 0 here and in the checks below.
                            if(Double.parseDouble(text_act_unit.getText().toString().equals("")?"0":text_act_unit.getText().toString())>flatamt)
                            {


                                text_act_unit.setError("Flat Rate should be less than or equal to " + flatamt + ".");

                                return false;

                            }
                        }

                        // Only negative units are rejected here; 0 is accepted and sent.
                        if(Double.parseDouble(text_act_unit.getText().toString().equals("")?"0":text_act_unit.getText().toString())<0)
                        {

                            text_act_unit.setError("Units should be greater than 0");
                            return false;
                        }
                        runPayMethod.put("TimeCardUnits",Double.parseDouble(text_act_unit.getText().toString().equals("")?"0":text_act_unit.getText().toString()));


                    } else {
                        double TotalAmount;
                        String desc;
                        // A blank text_pay_method marks a fixed fee row (detention or lumper), so
                        // its amount and label come from fee_amount and run_fee. Otherwise this is
                        // an editable expense.
                        if(text_pay_method.getText().toString().trim().equals("")) {
                            TotalAmount = Double.parseDouble(fee_amount.getText().toString().equals("") ? "0" : fee_amount.getText().toString());
                            desc = run_fee.getText().toString();
                        }
                        else
                        {
                            TotalAmount = Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString());
                            desc = text_pay_method.getText().toString();
                        }
                        // A zero amount or an empty description stops the whole save with a toast.
                        // Negative amounts are not rejected here.
                        if (TotalAmount == 0 || desc.equals("")) {
                            Toast.makeText(getApplicationContext(), "Enter valid Expense Details", Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        runPayMethod.put("TotalAmount", TotalAmount);
                        runPayMethod.put("TimeCardDetailDescription", desc);
                    }
                    // Boolean.valueOf yields true only for "true", ignoring case. Any other text,
                    // such as "false", sends false.
                    runPayMethod.put("IsExpense", Boolean.valueOf(text_is_exp.getText().toString()));
                    runPayMethod.put("TimeCard", timeCard);


                    // Rows are appended in on-screen order, which is the order the PUT body lists
                    // them.
                    saveJsonParams.put(runPayMethod);
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        }
        return true;
    }
    /**
     * PUTs {"TimeCardDetails": saveJsonParams} to runs/{RunId}/timeCards. Callers must run
     * funSetJSONParameters first so the array reflects the form.
     */
    private void SaveData()
    {
        try {
            mDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            SharedPreferences prefs = getSharedPreferences(
                    "Login", Context.MODE_PRIVATE);


            String token = prefs.getString("Token", "");
            client.addHeader("Authorization", "Bearer "
                    + token);
            String url = getResources().getString(
                    R.string.web_api_url)
                    + "runs/"+RunId+"/timeCards";

            JSONObject savedata = new JSONObject();
            savedata.put("TimeCardDetails",saveJsonParams);

            // The body is encoded as UTF-8, and the content type is passed separately to put.
            StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");
            client.put(getBaseContext(),url,  entity, "application/json",new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Invoice Saved Successfully", Toast.LENGTH_SHORT).show();
                    Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
                    // The screen closes after saving only when Submit is hidden, which
                    // GetTimecardDetails does for an already submitted time card. Otherwise the
                    // user stays to keep editing or to submit.
                    if(btnSubmit.getVisibility()==View.GONE) {
                        // The screen to return to mirrors how this one was opened. The run and
                        // time card data received from the caller is passed back.
                        if(FromActivity.equals("Invoice"))
                        {
                            Intent detailIntent = new Intent(RunTimeCardEditActivity.this, RunTimeCardDetailActivity.class);
                            detailIntent.putExtra("From", "Invoice");
                            detailIntent.putExtra("TimeCard", TimeCard);
                            startActivity(detailIntent);
                            finish();
                        }
                        else {
                            Intent intent = new Intent(
                                    RunTimeCardEditActivity.this,
                                    RunDetailTab.class);
                            intent.putExtra("position", "Invoice");
                            intent.putExtra("RunId", RunId);
                            intent.putExtra("url", Url);
                            intent.putExtra("jsonObject", strJsonobj);
                            intent.putExtra("From", FromActivity);
                            startActivity(intent);
                            finish();
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss();
                    // response can be null, and string concatenation then appends the text "null".
                    Toast.makeText(getApplicationContext(), "Error saving details."+ response, Toast.LENGTH_SHORT).show();

                }
            });
        } catch (UnsupportedCharsetException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {

            e1.printStackTrace();
        }

    }

    /**
     * Sends the same URL and body as SaveData. The only difference is that success chains into
     * SubmitTimeCard instead of showing a toast and navigating.
     */
    private void SaveDatabeforeSubmit()
    {
        try {
            mDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            SharedPreferences prefs = getSharedPreferences(
                    "Login", Context.MODE_PRIVATE);


            String token = prefs.getString("Token", "");
            client.addHeader("Authorization", "Bearer "
                    + token);
            String url = getResources().getString(
                    R.string.web_api_url)
                    + "runs/"+RunId+"/timeCards";

            JSONObject savedata = new JSONObject();
            savedata.put("TimeCardDetails",saveJsonParams);

            StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");
            client.put(getBaseContext(),url,  entity, "application/json",new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Dismissed here because SubmitTimeCard shows the same dialog again for its
                    // own request.
                    mDialog.dismiss();

                    SubmitTimeCard();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error saving details."+ response, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (UnsupportedCharsetException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {

            e1.printStackTrace();
        }

    }
    /**
     * POSTs to timeCards/{TimeCardId}/submitTimeCard with no body. An HTTP success still counts
     * only when the response Message is "Success". Any other message is shown through
     * ShowSubmitErrorDialog.
     */
    private void SubmitTimeCard() {

        AsyncHttpClient client = new AsyncHttpClient();
        {
            mDialog.show();
            try {
                String url = getResources().getString(
                        R.string.web_api_url)
                        + "timeCards/"+TimeCardId+ "/submitTimeCard";
                SharedPreferences prefs = getSharedPreferences(
                        "Login", Context.MODE_PRIVATE);


                String token = prefs.getString("Token", "");

                client.addHeader("Authorization", "Bearer "
                        + token);

                client.post(url, new JsonHttpResponseHandler() {

                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                        mDialog.dismiss();

                        // optString returns "" for a missing Message, which leads to the error
                        // dialog with empty text.
                        if(response.optString("Message").equals("Success")) {
                            Toast.makeText(getApplicationContext(), "Invoice has been Submitted", Toast.LENGTH_LONG).show();
                            // Same return targets and extras as SaveData's success path.
                            if(FromActivity.equals("Invoice"))
                            {
                                Intent detailIntent = new Intent(RunTimeCardEditActivity.this, RunTimeCardDetailActivity.class);
                                detailIntent.putExtra("From", "Invoice");
                                detailIntent.putExtra("TimeCard", TimeCard);
                                startActivity(detailIntent);
                                finish();
                            }
                            else {
                                Intent intent = new Intent(
                                        RunTimeCardEditActivity.this,
                                        RunDetailTab.class);
                                intent.putExtra("position", "Invoice");
                                intent.putExtra("RunId", RunId);
                                intent.putExtra("url", Url);
                                intent.putExtra("jsonObject", strJsonobj);
                                intent.putExtra("From", FromActivity);
                                startActivity(intent);
                                finish();
                            }
                        }
                        else
                        {

                            ShowSubmitErrorDialog(response.optString("Message"));
                        }

                    }

                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(
                                getApplicationContext(),
                                "Error: " + statusCode + " "
                                        + throwable.getMessage(),
                                Toast.LENGTH_LONG).show();
                        Common chklogin = new Common();
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {

                                // Retries the submit only. The details were already stored by the
                                // preceding PUT.
                                SubmitTimeCard();
                            } else {
                                Intent intent = new Intent(
                                        RunTimeCardEditActivity.this,
                                        LoginActivity.class);
                                startActivity(intent);
                            }

                        }
                        if (statusCode == 401) {

                            Intent intent = new Intent(
                                    RunTimeCardEditActivity.this,
                                    LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                Toast.makeText(this,
                        "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();

            }
        }
    }
    /**
     * Confirms and then calls SubmitTimeCard directly, without running funSetJSONParameters or the
     * PUT. The dialog's message text is left as the layout defines it.
     */
    private void ShowDialog()
    {   final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirm_dialog);
        dialog.setTitle("Invoice");
        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SubmitTimeCard();
                dialog.dismiss();

            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }
    /**
     * DELETEs one stored detail at timeCards/{TimeCardId}/timeCardDetails/{id}. AddNewRow calls it
     * only for editable expense rows loaded from the server, after removing the row's view.
     */
    private void DeleteExpense(final String TimeCardDetailId) {

        AsyncHttpClient client = new AsyncHttpClient();
        {
            mDialog.show();
            try {
                String url = getResources().getString(
                        R.string.web_api_url)
                        + "timeCards/"+TimeCardId+"/timeCardDetails/"+ TimeCardDetailId;
                SharedPreferences prefs = getSharedPreferences(
                        "Login", Context.MODE_PRIVATE);


                String token = prefs.getString("Token", "");

                client.addHeader("Authorization", "Bearer "
                        + token);

                client.delete(url, new JsonHttpResponseHandler() {

                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                        Toast.makeText(
                                getApplicationContext(),
                                "Record deleted sucessfully",
                                Toast.LENGTH_LONG).show();


                        // The dialog closes after the toast. text_total is not recomputed here.
                        mDialog.dismiss();


                    }

                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(
                                getApplicationContext(),
                                "Error: " + statusCode + " "
                                        + throwable.getMessage(),
                                Toast.LENGTH_LONG).show();
                        Common chklogin = new Common();
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {

                                // The retry deletes the same detail id again through a new
                                // request.
                                DeleteExpense(TimeCardDetailId);
                            } else {
                                Intent intent = new Intent(
                                        RunTimeCardEditActivity.this,
                                        LoginActivity.class);
                                startActivity(intent);
                            }

                        }
                        if (statusCode == 401) {

                            Intent intent = new Intent(
                                    RunTimeCardEditActivity.this,
                                    LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                Toast.makeText(this,
                        "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();

            }
        }

    }
    /**
     * Makes the four date and time fields open pickers instead of the keyboard, and creates those
     * pickers. Each picker starts at the current date or time, not at the value loaded into its
     * field.
     */
    private void AssignDateTimeField() {


        startdate = (EditText)findViewById(R.id.text_start_date);
        starttime = (EditText)findViewById(R.id.text_start_time);
        enddate = (EditText)findViewById(R.id.text_end_date);
        endtime = (EditText)findViewById(R.id.text_end_time);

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

        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The picker's month is zero-based, as Calendar.set expects, so no adjustment is
                // needed before formatting.
                newDate.set(year, monthOfYear, dayOfMonth);
                // Written through dateFormatter, so the text is always MM/dd/yyyy, the order
                // funSetJSONParameters splits.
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

        startTimePickerDialog = new TimePickerDialog(RunTimeCardEditActivity.this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String hr = "";
                // Zero-pads to two digits. For example, hour 7 and minute 5 become "07:05". The
                // picker runs in 24-hour mode, so hours range from 0 to 23.
                if (selectedHour < 10) {
                    hr = "0" + String.valueOf(selectedHour);
                } else {
                    hr = String.valueOf(selectedHour);
                }
                String s = "";
                if (selectedMinute < 10) {
                    s = "0" + String.valueOf(selectedMinute);
                } else {
                    s = String.valueOf(selectedMinute);
                }
                starttime.setText(hr + ":" + s);
            }
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);

        // Same padding and 24-hour mode as the start picker, writing to the end time field.
        endTimePickerDialog = new TimePickerDialog(RunTimeCardEditActivity.this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                String hr = "";
                if (selectedHour < 10) {
                    hr = "0" + String.valueOf(selectedHour);
                } else {
                    hr = String.valueOf(selectedHour);
                }
                String s = "";
                if (selectedMinute < 10) {
                    s = "0" + String.valueOf(selectedMinute);
                } else {
                    s = String.valueOf(selectedMinute);
                }
                endtime.setText(hr + ":" + s);
            }
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);

    }
    /**
     * Sums the rows, writes the total to text_total and returns it. For example, a payment row
     * with 2.5 units at rate 40 adds 100, and an expense of 25 adds 25, giving "Total Amount :
     * $125.0". Empty fields count as 0.
     */
    private double CalculateAmount()
    {
        LinearLayout scrollViewlinerLayout = (LinearLayout)findViewById(R.id.linearLayoutForm);
        double amount = 0;

        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {


            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
            TextView text_paymethod_id = (TextView) innerLayout.findViewById(R.id.text_paymethod_id);
            TextView text_pay_method = (TextView) innerLayout.findViewById(R.id.text_pay_method);
            TextView fee_amount = (TextView)innerLayout.findViewById(R.id.fee_amount);
            EditText text_act_unit = (EditText) innerLayout.findViewById(R.id.text_act_unit);
            TextView text_rate = (TextView) innerLayout.findViewById(R.id.text_rate);


            // Payment method rows are units times rate; expense and fee rows (id "0") are plain amounts
            if(!text_paymethod_id.getText().toString().equals("0")) {
                double unit = Double.parseDouble(text_act_unit.getText().toString().equals("")?"0":text_act_unit.getText().toString());
                double rate = Double.parseDouble(text_rate.getText().toString().equals("")?"0":text_rate.getText().toString());
                amount +=unit*rate;
            }else {
                // A blank text_pay_method marks a fixed fee row, valued from fee_amount. Editable
                // expense rows keep their amount in text_act_unit.
                if(text_pay_method.getText().toString().trim().equals("")) {


                    amount += Double.parseDouble(fee_amount.getText().toString().equals("") ? "0" : fee_amount.getText().toString());
                }
                else
                    amount += Double.parseDouble(text_act_unit.getText().toString().equals("") ? "0" : text_act_unit.getText().toString());
            }
        }
        // Updated on every call, whether from a focus change, a row being added or the Save and
        // Submit handlers.
        TextView text_total = (TextView)findViewById(R.id.text_total);
        text_total.setText("Total Amount : $"+String.valueOf(amount));
        return amount;
    }

    /**
     * Shows the server's rejection message. OK opens DriverProfileActivity with position
     * "Financial" and leaves this activity on the back stack. Cancel only closes the dialog.
     */
    private void ShowSubmitErrorDialog(String msg)
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.unapproved_msg_dialog);
        dialog.setTitle("Profile");
        TextView text_msg = (TextView)dialog.findViewById(R.id.text_msg);
        text_msg.setText(msg);
        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RunTimeCardEditActivity.this, DriverProfileActivity.class);
                intent.putExtra("position", "Financial");
                startActivity(intent);

                dialog.dismiss();

            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }


}
