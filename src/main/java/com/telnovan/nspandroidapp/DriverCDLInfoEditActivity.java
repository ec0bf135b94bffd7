/*
 * Lets a driver create or edit one commercial driver's license record: state, license number,
 * driver class, expiration date and a current flag. onCreate reads DriverId and DriverLicenseId
 * from the intent. A nonzero DriverLicenseId fetches the stored record, and SetDetails fills the
 * form and then loads the state and driver-class spinners with the stored values preselected; zero
 * loads both spinners with the placeholder chosen. Saving validates the form into
 * saveJsonParamsCDL, then POSTs a new record or PUTs an update. On success
 * CheckDocumentUploadComplete either returns to the profile screen or, for a suspended driver
 * whose Document and CDL Info tabs are complete, offers to submit the profile for review.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

public class DriverCDLInfoEditActivity extends MainActivity
{
    /**
     * Driver whose license is being edited; it is sent as DriverId in every save body.
     */
    int DriverId;
    /**
     * Zero means a new record, saved by POST; any other value names the record that is loaded on
     * open and later updated by PUT.
     */
    int DriverLicenseId;
    /**
     * Rebuilt on each successful driver-class load; index 0 is always the "--Select--" placeholder
     * with value 0, and the API entries follow from index 1.
     */
    SpinnerItem[] driverClass;
    /**
     * Rebuilt on each successful state load; index 0 is the "--Select--" placeholder with value
     * "0".
     */
    StateSpinnerItem[] states;
    /**
     * Read-only field whose text is set only by the date picker or by SetDetails, always in
     * MM/dd/yyyy form.
     */
    EditText expdate;
    /**
     * Uses the same MM/dd/yyyy pattern that SetDetails writes and that the expiry check in
     * funSetJSONParameters parses back.
     */
    private SimpleDateFormat dateFormatter;
    DatePickerDialog expDatePickerDialog;
    /**
     * Request body built by funSetJSONParameters and sent by SaveData; it is replaced on every
     * validation that passes.
     */
    JSONObject saveJsonParamsCDL;
    /**
     * Non-cancelable progress dialog shared by the load and save requests; each of their callbacks
     * dismisses it.
     */
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_cdlinfo_edit);
        setMenu();

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        expdate = (EditText) findViewById(R.id.text_expdate);
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be entered through
        // the picker.
        expdate.setInputType(InputType.TYPE_NULL);
        expdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is assigned further down in onCreate, but a click can only arrive
                // after onCreate returns, so it is set by then.
                expDatePickerDialog.show();
            }
        });

        // The picker opens on today's date until the user picks another.
        Calendar newCalendar = Calendar.getInstance();
        expDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The picker's month is zero-based, as Calendar.set expects, so it passes through
                // unchanged; month index 0 is printed as "01" by the formatter.
                newDate.set(year, monthOfYear, dayOfMonth);
                expdate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // getExtras() must not be null here. Bundle.getInt returns 0 for a missing key, so a
        // missing DriverLicenseId opens the screen in new-record mode.
        DriverId = getIntent().getExtras().getInt("DriverId");

        DriverLicenseId = getIntent().getExtras().getInt("DriverLicenseId");

        // For an existing record the spinners are not loaded here; SetDetails loads them after the
        // record arrives so the stored values can be preselected.
        if (DriverLicenseId != 0) {
            GetDriverLicenseDetail();
        }
        else
        {
            // New record: "0" and 0 tell the loaders to leave the placeholder selected.
            funSetState("0");
            funSetDriverClass(0);
        }
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SaveData();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_cdlinfo_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed without doing anything.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Fetches the state list and fills the state spinner, with the placeholder first. When
     * statecode is not "0", it then selects the matching state. A 440 failure repeats the same
     * request with the same code if the login check passes.
     */
    private void funSetState(final String statecode)
    {
        String url = getResources().getString(R.string.web_api_url)+"states";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences shLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = shLogin.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try
                    {
                        JSONArray stat = response.getJSONArray("States");
                        // One extra slot holds the placeholder, so 50 states give 51 items, and
                        // API entry i lands at index i+1.
                        states = new StateSpinnerItem[stat.length()+1];

                        //ADDING NOT SELECTED ITEM
                        states[0] = new StateSpinnerItem();
                        states[0].setVal("0");
                        states[0].setText("--Select--");
                        for (int i=0;i<stat.length();i++)
                        {
                            states[i+1] = new StateSpinnerItem();
                            JSONObject dclass = stat.getJSONObject(i);
                            // An entry without Abbreviation or FullName keeps whatever value
                            // StateSpinnerItem starts with for that property.
                            if (dclass.has("Abbreviation")) {
                                states[i+1].setVal(dclass.getString("Abbreviation"));
                            }
                            if (dclass.has("FullName")) {
                                states[i+1].setText(dclass.getString("FullName"));
                            }
                        }
                        StateSpinAdapter dcadapter = new StateSpinAdapter(DriverCDLInfoEditActivity.this, android.R.layout.simple_spinner_item, states);
                        Spinner state = (Spinner) findViewById(R.id.state);
                        state.setAdapter(dcadapter);
                        // "0" means keep the placeholder; any other code, including an empty one
                        // from SetDetails, is looked up through the adapter's value search.
                        if(!statecode.equals("0"))
                        {
                            int spinnerPosition = dcadapter.getPositionbyVal(statecode);
                            state.setSelection(spinnerPosition);
                        }
                    } catch (JSONException ex) {
                        // A malformed response only logs the trace; no adapter is set, so the
                        // spinner keeps its previous list or stays empty, and saving then reports
                        // that the lists are not loaded.
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // 440: when Common().checkLogin() returns true the request is repeated;
                    // otherwise the login screen opens.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            funSetState(statecode);
                        } else {
                            Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                            DriverCDLInfoEditActivity.this.startActivity(intent);
                        }
                    }
                    if (statusCode == 401)
                    {
                        Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                        DriverCDLInfoEditActivity.this.startActivity(intent);
                    }
                    // Any other status is shown as a toast with the code and the throwable's
                    // message.
                    if (statusCode != 440 && statusCode != 401)
                    {
                        Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Catches only failures while building and starting the request; the callbacks run
            // later and are outside this try.
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same flow as funSetState for driver classes, keyed by an integer id where 0 means keep the
     * placeholder.
     */
    private void funSetDriverClass(final int driverclassId)
    {
        String url = getResources().getString(R.string.web_api_url)+"driverClasses";
        AsyncHttpClient client = new AsyncHttpClient();
        try {

            SharedPreferences shLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = shLogin.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try
                    {
                        JSONArray driverClasses = response.getJSONArray("DriverClasses");
                        // One extra slot for the placeholder; API entry i goes to index i+1.
                        driverClass = new SpinnerItem[driverClasses.length()+1];

                        //ADDING NOT SELECTED ITEM
                        driverClass[0] = new SpinnerItem();
                        driverClass[0].setVal(0);
                        driverClass[0].setText("--Select--");
                        for (int i=0;i<driverClasses.length();i++)
                        {
                            driverClass[i+1] = new SpinnerItem();
                            JSONObject dclass = driverClasses.getJSONObject(i);
                            // Missing DriverClassId or DriverClassName leaves that SpinnerItem
                            // property at its starting value.
                            if (dclass.has("DriverClassId")) {
                                driverClass[i+1].setVal(dclass.getInt("DriverClassId"));
                            }
                            if (dclass.has("DriverClassName")) {
                                driverClass[i+1].setText(dclass.getString("DriverClassName"));
                            }
                        }
                        SpinAdapter dcadapter = new SpinAdapter(DriverCDLInfoEditActivity.this, android.R.layout.simple_spinner_item, driverClass);
                        Spinner cdldriver_class = (Spinner) findViewById(R.id.driver_class);
                        cdldriver_class.setAdapter(dcadapter);
                        if(driverclassId != 0)
                        {
                            // The position comes from the adapter's lookup of the id among the
                            // loaded items.
                            int spinnerPosition = dcadapter.getPositionbyVal(driverclassId);
                            cdldriver_class.setSelection(spinnerPosition);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // 440 repeats the load with the same id when the login check passes; otherwise
                    // the login screen opens.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            funSetDriverClass(driverclassId);
                        } else {
                            Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                            DriverCDLInfoEditActivity.this.startActivity(intent);
                        }
                    }
                    if (statusCode == 401)
                    {
                        Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                        DriverCDLInfoEditActivity.this.startActivity(intent);
                    }
                    if (statusCode != 440 && statusCode != 401)
                    {
                        Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Checks the form in a fixed order: state, license number, driver class, expiration date. The
     * first check that fails marks its field and returns false, so only one error shows per
     * attempt. When every check passes, it rebuilds saveJsonParamsCDL and returns true.
     */
    private boolean funSetJSONParameters() {
        Spinner cdldriver_class =(Spinner)findViewById(R.id.driver_class);
        SpinnerItem cdldriverclass = (SpinnerItem) cdldriver_class.getSelectedItem();

        Spinner states =(Spinner)findViewById(R.id.state);
        StateSpinnerItem state = (StateSpinnerItem) states.getSelectedItem();
        // getSelectedItem is null while a spinner has no adapter, which means its list request has
        // not finished or has failed.
        if (cdldriverclass == null || state == null)
        {
            Toast.makeText(getApplicationContext(), "State or Driver Class list is not loaded.", Toast.LENGTH_LONG).show();
            return false;
        }

        EditText text_licno = (EditText)findViewById(R.id.text_licno);
        EditText text_expdate = (EditText)findViewById(R.id.text_expdate);
        CheckBox chk_current = (CheckBox)findViewById(R.id.chk_current);

        if(state.getVal().equals("0"))
        {
            // The cast relies on the selected row view being a TextView; only the displayed row
            // text changes, and the selected item keeps value "0".
            TextView errorText = (TextView)states.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("State is required!");//changes the selected item text to this
        }
        else if(text_licno.getText().toString().trim().equals(""))
        {
            text_licno.setError("License Number is required!");
        }
        else if(cdldriverclass.getVal() == 0)
        {
            TextView errorText = (TextView)cdldriver_class.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select Driver Class");//changes the selected item text to this
        }
        else if (text_expdate.getText().toString().trim().equals(""))
        {
            text_expdate.setError("Expiration Date is required!");
        }
        else
        {
            // The future-date check applies only to a license marked current.
            if(chk_current.isChecked())
            {
                // Date(String) reads the MM/dd/yyyy text as local midnight and compares it with
                // the current moment. Today's date therefore gives a negative result and is
                // rejected; only tomorrow or later passes.
                Date dateexp = new Date(text_expdate.getText().toString());
                Date datetoday = new Date();
                int dtcomp = dateexp.compareTo(datetoday);
                if(dtcomp <= 0)
                {
                    text_expdate.setError("Expiry date should be future date!");
                    return false;
                }
            }
            try
            {
                saveJsonParamsCDL = new JSONObject();
                saveJsonParamsCDL.put("DriverId", DriverId);
                // Always true here, because a class value of 0 was rejected by the checks above.
                if(cdldriverclass.getVal()!=0)
                {
                    JSONObject cdl_driverclass = new JSONObject();
                    cdl_driverclass.put("DriverClassId", cdldriverclass.getVal());
                    saveJsonParamsCDL.put("DriverClass", cdl_driverclass);
                }
                saveJsonParamsCDL.put("DriverLicenseId", DriverLicenseId);
                saveJsonParamsCDL.put("State", state.getVal());
                saveJsonParamsCDL.put("LicenseNumber", text_licno.getText());
                saveJsonParamsCDL.put("ExpirationDate", text_expdate.getText());
                saveJsonParamsCDL.put("IsCurrent",chk_current.isChecked());
            }
            catch (JSONException e)
            {
                // A JSONException is only logged, and the method still returns true, so the body
                // holds whatever was put before the failure.
                e.printStackTrace();
            }
            return true;
        }
        // Reached from every branch that marked a validation error.
        return false;
    }
    /**
     * Sends saveJsonParamsCDL only when validation passes. A new record (DriverLicenseId 0) is
     * POSTed to drivers/driverCDLInfo, and an existing one is PUT to drivers/UpdateDriverCDLInfo.
     * Both successes continue in CheckDocumentUploadComplete.
     */
    private void SaveData()
    {
        if (funSetJSONParameters()) {
            if (DriverLicenseId == 0) {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    // The dialog is shown before the request starts and dismissed in each
                    // callback, so it stays up for the whole save.
                    mDialog.show();
                    SharedPreferences shLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = shLogin.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/driverCDLInfo";
                    StringEntity entity = new StringEntity(saveJsonParamsCDL.toString(), "UTF-8");
                    client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "CDL Info Saved Successfully", Toast.LENGTH_SHORT).show();
                            // Navigation after the save depends on the suspension flags checked
                            // there.
                            CheckDocumentUploadComplete();
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            // A POST failure shows the whole JSON error body; the PUT branch below
                            // shows only its Message field.
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Failures with a non-JSON body are routed to the JSON overload with
                            // null, so the dialog is dismissed and a toast shows in both cases.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });

                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
            else {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    mDialog.show();
                    SharedPreferences shLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = shLogin.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverCDLInfo";
                    StringEntity entity = new StringEntity(saveJsonParamsCDL.toString(), "UTF-8");
                    client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "CDL Info Saved Successfully", Toast.LENGTH_SHORT).show();
                            CheckDocumentUploadComplete();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            // optString returns an empty string when the body has no Message
                            // field.
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.optString("Message") : ""), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    /**
     * Loads the record for DriverLicenseId under the progress dialog and hands the JSON to
     * SetDetails. A 440 response retries after the login check, and a 401 opens the login screen.
     */
    public void GetDriverLicenseDetail()
    {
        String url = getResources().getString(R.string.web_api_url)+"drivers/driverCDLInfo/" + DriverLicenseId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
                SharedPreferences shLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = shLogin.getString("Token", "");
                client.addHeader("Authorization", "Bearer "+ token);
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        SetDetails(response);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        mDialog.dismiss();
                        // This toast appears for every failure, 440 and 401 included, before the
                        // login handling below.
                        Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                        Common chklogin = new Common();
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {
                                // The retry shows the progress dialog again, and that dialog is
                                // again dismissed by the new request's callbacks.
                                GetDriverLicenseDetail();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                DriverCDLInfoEditActivity.this.startActivity(intent);
                            }
                        }
                        if (statusCode == 401)
                        {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            DriverCDLInfoEditActivity.this.startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
    }
    /**
     * Copies the record's fields into the form. Each field sits in its own try with an empty
     * catch, so one bad field is skipped and the others still load. It also starts the state and
     * class list loads, because for existing records the spinners are first filled here.
     */
    public void SetDetails(JSONObject jsonObject)
    {
        EditText text_licno = (EditText)findViewById(R.id.text_licno);
        EditText text_expdate = (EditText)findViewById(R.id.text_expdate);
        CheckBox chk_current = (CheckBox)findViewById(R.id.chk_current);
        // Stays "0", which leaves the placeholder selected, when the record has no State.
        String state = "0";
        if (jsonObject.has("State"))
        {
            try
            {
                // optString gives the text "null" for a JSON null, and this turns it into an empty
                // code.
                state = jsonObject.optString("State").toString().equals("null")?"":jsonObject.optString("State").toString();
            }
            catch(Exception e){}
        }
        funSetState(state);
        if (jsonObject.has("LicenseNumber"))
        {
            try
            {
                // A JSON null license number shows as an empty field rather than the word null.
                String licno = jsonObject.optString("LicenseNumber").toString().equals("null")?"":jsonObject.optString("LicenseNumber").toString();
                text_licno.setText(licno);
            }
            catch(Exception e){}
        }
        if (jsonObject.has("ExpirationDate"))
        {
            try
            {
                String expdate = jsonObject.optString("ExpirationDate").toString().equals("null")?"":jsonObject.optString("ExpirationDate").toString();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The server value is expected as yyyy-MM-ddTHH:mm:ss. Replacing T with a space
                // fits the parse pattern, and any trailing text such as fractional seconds is
                // ignored by parse. If parsing fails, the date field keeps its current text.
                Date date = df.parse(expdate.replace("T", " "));
                SimpleDateFormat expdt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                // Converted to MM/dd/yyyy so the value matches picker output and the expiry
                // check's parsing.
                expdate = expdt.format(date);
                text_expdate.setText(expdate);
            }
            catch(Exception e){}
        }
        // 0 selects the placeholder when the record has no usable class.
        int driverclassId = 0;
        if (jsonObject.has("driverClass"))
        {
            try
            {
                // Reads the lowercase driverClass key. A JSON null id reads as the text "null" and
                // maps to 0; otherwise the numeric id is used.
                driverclassId = jsonObject.getJSONObject("driverClass").getString("DriverClassId").equals("null")?0:jsonObject.getJSONObject("driverClass").getInt("DriverClassId");
            }
            catch(Exception e){}
        }
        funSetDriverClass(driverclassId);
        if (jsonObject.has("IsCurrent"))
        {
            try
            {
                // A JSON null leaves the box unchecked; otherwise the boolean value is applied.
                chk_current.setChecked(jsonObject.optString("IsCurrent").toString().equals("null")?false:jsonObject.optBoolean("IsCurrent"));
            }
            catch(Exception e){}
        }

    }
    /**
     * Runs after a successful save. It reads three flags from the Login preferences and asks the
     * server for tab status only when the driver is suspended, suspended by job, and not yet
     * submitted for review. In every other case it opens the profile screen at the CDL Info
     * position.
     */
    private void CheckDocumentUploadComplete()
    {
        SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
        Boolean IsSuspended = sp1.getBoolean("IsSuspended", false);
        Boolean IsSuspendedByJob = sp1.getBoolean("IsSuspendedByJob", false);
        Boolean IsSubmittedForReview = sp1.getBoolean("IsSubmittedForReview", false);

        // With all three defaults false, a missing flag sends the user straight to the profile
        // screen.
        if(IsSuspendedByJob && IsSuspended && !IsSubmittedForReview)
        {
            String url = getResources().getString(R.string.web_api_url)+"drivers/driverValidateTabs";
            AsyncHttpClient client = new AsyncHttpClient();
            try
            {
                String token = sp1.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try
                        {
                            JSONArray drivertabs = response.getJSONArray("DriverTabs");
                            String TabName = "";
                            String Status = "";
                            String Document = "";
                            String CDL = "";

                            // TabName and Status carry over from the previous entry when an entry
                            // lacks either key, so a status can be credited to the prior tab name.
                            for (int i = 0; i < drivertabs.length(); i++) {
                                JSONObject dtab = drivertabs.getJSONObject(i);
                                if (dtab.has("TabName")) {
                                    TabName = dtab.getString("TabName");
                                }
                                if (dtab.has("Status")) {
                                    Status = dtab.getString("Status");
                                }
                                if (TabName.equals("Document")) {
                                    Document = Status;
                                }
                                if (TabName.equals("CDL Info")) {
                                    CDL = Status;
                                }
                            }
                            // Both tabs must read exactly "Complete". If either does not, nothing
                            // further happens, and the user stays on this screen.
                            if(Document.equals("Complete") && CDL.equals("Complete"))
                            {
                                ApprovalMessage();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Common chklogin = new Common();
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {
                                CheckDocumentUploadComplete();
                            } else {
                                Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                                DriverCDLInfoEditActivity.this.startActivity(intent);
                            }
                        }
                        if (statusCode == 401)
                        {
                            Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                            DriverCDLInfoEditActivity.this.startActivity(intent);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Intent intent = new Intent(DriverCDLInfoEditActivity.this, DriverProfileActivity.class);
            intent.putExtra("position", "CDL Info");
            startActivity(intent);
        }
    }
    /**
     * Shows the completion dialog. Both buttons close it and open the profile screen at CDL Info.
     * Yes first starts SubmitForReview, whose result toast arrives after navigation has begun.
     */
    private void ApprovalMessage()
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.unapproved_msg_dialog);
        dialog.setTitle("Profile");
        TextView text = (TextView) dialog.findViewById(R.id.text_msg);
        text.setText("Congratulations! You have completed this portion of your profile. Would you like to submit to Acme for Review? \n If not, you can manually submit your profile later.");
        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
        okButton.setText("Yes");
        // if button is clicked, close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only started here; its outcome is reported by toast from its own
                // callbacks.
                SubmitForReview();
                dialog.dismiss();
                Intent intent = new Intent(DriverCDLInfoEditActivity.this, DriverProfileActivity.class);
                intent.putExtra("position", "CDL Info");
                startActivity(intent);
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setText("No");
        // if button is clicked, close the custom dialog
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(DriverCDLInfoEditActivity.this, DriverProfileActivity.class);
                intent.putExtra("position", "CDL Info");
                startActivity(intent);
            }
        });
        dialog.show();
    }
    /**
     * Sends a PUT with no body to mark the profile as submitted for review, with the same token
     * header as the other requests. It shows the server's Message on success. A 440 response
     * retries after the login check, and a 401 opens the login screen.
     */
    public void SubmitForReview()
    {
        String url = getResources().getString(R.string.web_api_url)+"drivers/submittedForReview";
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences shLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = shLogin.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+ token);
            client.put(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // optString returns an empty string when the response has no Message, giving
                    // an empty toast.
                    Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // The toast shows for every failure status before the 440 and 401 handling
                    // runs.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            SubmitForReview();
                        } else {
                            Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                            DriverCDLInfoEditActivity.this.startActivity(intent);
                        }
                    }
                    if (statusCode == 401)
                    {
                        Intent intent = new Intent(DriverCDLInfoEditActivity.this, LoginActivity.class);
                        DriverCDLInfoEditActivity.this.startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
