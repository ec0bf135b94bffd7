/*
 * Creates or edits one driver address through a web API and fills the form from the server when an
 * existing record is opened. onCreate reads DriverId and DriverAddressId from the launching
 * intent. A nonzero address id triggers GetDriverAddressDetail, whose response SetDetails copies
 * into the form. Leaving the zip field looks up city and state. Save runs funSetJSONParameters to
 * validate and build saveJsonParams, then POSTs a new record or PUTs an existing one. On success
 * it opens DriverProfileActivity, or first calls CheckAddComplete when the stored Approved flag is
 * false. Every request sends the bearer token from the "Login" preferences.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so taps on the two date fields reach onClick, which opens the
 * matching picker.
 */
public class DriverAddressEditActivity extends MainActivity implements View.OnClickListener {
    /**
     * The From and To fields, set in AssignDateTimeField; onClick tells them apart by reference,
     * so they must hold the exact view objects from the layout.
     */
    EditText startdate,enddate;
    /**
     * DriverAddressId 0 means a new address: it selects POST over PUT, leaves the id out of the
     * JSON body and skips the initial load.
     */
    int DriverId, DriverAddressId;
    /**
     * Rebuilt by funSetJSONParameters on every save attempt and read by SaveData right after it
     * returns true.
     */
    JSONObject saveJsonParams;
    /**
     * Non-cancelable, so the form is blocked while GetDriverAddressDetail runs; each of that
     * request's callbacks dismisses it.
     */
    ProgressDialog mDialog;
    DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    /**
     * Gives the "MM/yyyy" text that funSetJSONParameters later splits on "/" into month and year.
     */
    private SimpleDateFormat dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_address_edit);

        setMenu();

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // Bundle.getInt returns 0 for a missing key, so an intent without DriverAddressId opens
        // the screen in create mode.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DriverAddressId = getIntent().getExtras().getInt("DriverAddressId");

        // Locale.US keeps the digits ASCII, so March 2021 becomes "03/2021" and splits into "03"
        // and "2021".
        dateFormatter = new SimpleDateFormat("MM/yyyy", Locale.US);
        // Runs after setContentView because it looks up the date fields in the inflated layout.
        AssignDateTimeField();

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SaveData();
            }

        });

        final EditText text_zip = (EditText) findViewById(R.id.text_zip);
        text_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The lookup runs only when focus leaves the field. An empty zip returns early and
                // leaves city and state as they are.
                if (!hasFocus) {
                    if (text_zip.getText().toString().equals("")) {
                        return;
                    } else {
                        FillDetailsonZip(text_zip.getText().toString());
                    }
                }
            }
        });

        // The To field cannot be typed into (TYPE_NULL), so this button is the only way to clear a
        // chosen end date.
        ImageButton btnRemove = (ImageButton) findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EditText text_to = (EditText) findViewById(R.id.text_to);
                text_to.setText("");
            }
        });

        // The load is asynchronous, so the listeners below are attached before the response
        // arrives; SetDetails then overwrites whatever the user has entered meanwhile.
        if (DriverAddressId != 0) {
            GetDriverAddressDetail();
        }

        final CheckBox chk_current = (CheckBox) findViewById(R.id.chk_current);
        final TextView lbl_add2 = (TextView) findViewById(R.id.lbl_add2);
        final TextView lbl_to = (TextView) findViewById(R.id.lbl_to);
        // The label's default color is captured before anything recolors it. The checkbox listener
        // uses it to restore lbl_to.
        final ColorStateList oldColors = lbl_add2.getTextColors();
        // Colors the To label red when the address is not current, matching the validation rule
        // that a To date is required only in that case.
        chk_current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (chk_current.isChecked()) {
                    lbl_to.setTextColor(oldColors.getDefaultColor());
                } else {
                    lbl_to.setTextColor(getResources().getColor(R.color.red));
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_address_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Makes both date fields picker-only and builds one DatePickerDialog for each. onClick shows
     * them later.
     */
    private void AssignDateTimeField() {

        startdate = (EditText) findViewById(R.id.text_from);
        enddate = (EditText) findViewById(R.id.text_to);
        // TYPE_NULL suppresses the soft keyboard, so text reaches these fields only through the
        // pickers or SetDetails.
        startdate.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);


        startdate.setOnClickListener(this);
        enddate.setOnClickListener(this);

        // Both pickers open on the date when the screen was created. They are not moved to the
        // date already in the field.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The chosen day goes into the Calendar, but the formatter drops it, so only month
                // and year reach the field.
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


    private void SaveData() {
        // Nothing is sent if validation fails; the first empty required field then shows an error.
        if (funSetJSONParameters()) {
            // New records are POSTed to driverAddress. Existing ones are PUT to
            // UpdateDriverAddress with the same body plus DriverAddressId.
            if (DriverAddressId == 0) {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();

                    SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = pref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/driverAddress";
                    // The JSON body is sent as UTF-8. UnsupportedCharsetException is the only
                    // exception this try catches.
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                    client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Toast.makeText(getApplicationContext(), "Address Saved Successfully", Toast.LENGTH_SHORT).show();
                            // Approved defaults to false when never stored. Approved users return
                            // straight to the profile's Addresses tab; others go through
                            // CheckAddComplete, which does the navigation itself.
                            Boolean isApproved = getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("Approved", false);
                            if(isApproved) {
                                Intent intent = new Intent(DriverAddressEditActivity.this, DriverProfileActivity.class);
                                intent.putExtra("position", "Addresses");
                                startActivity(intent);
                            }else {
                                CheckAddComplete();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            // The server's "Message" field is shown only when the error body
                            // parsed as JSON; otherwise the toast ends after the dash.
                            Toast.makeText(getApplicationContext(), "Error saving details - " + (response != null ? response.optString("Message").toString() : ""), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }

            }
            else
            {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();


                    SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = pref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverAddress";
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                    // Same handling as the POST branch; only the verb and URL differ.
                    client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Toast.makeText(getApplicationContext(), "Address Saved Successfully", Toast.LENGTH_SHORT).show();
                            Boolean isApproved = getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("Approved", false);
                            if(isApproved) {
                                Intent intent = new Intent(DriverAddressEditActivity.this, DriverProfileActivity.class);
                                intent.putExtra("position", "Addresses");
                                startActivity(intent);
                            }else {
                                CheckAddComplete();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            Toast.makeText(getApplicationContext(), "Error saving details - " + (response != null ? response.optString("Message").toString() : ""), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks the required fields in a fixed order and flags only the first empty one after
     * trimming. If both Address1 and Zip are blank, only Address1 gets an error. Returns true only
     * when all checks pass.
     */
    private boolean funSetJSONParameters() {
        boolean success = false;
        EditText text_add1 = (EditText)findViewById(R.id.text_add1);
        EditText text_add2 = (EditText)findViewById(R.id.text_add2);
        EditText text_zip = (EditText)findViewById(R.id.text_zip);
        EditText text_city = (EditText)findViewById(R.id.text_city);
        EditText text_state = (EditText)findViewById(R.id.text_state);
        CheckBox chk_current = (CheckBox)findViewById(R.id.chk_current);
        EditText text_from = (EditText)findViewById(R.id.text_from);
        EditText text_to = (EditText)findViewById(R.id.text_to);

        if(text_add1.getText().toString().trim().equals("")){
            text_add1.setError("Address is required!");
        }else if(text_zip.getText().toString().trim().equals("")){
            text_zip.setError("Zip is required!");
        }else if(text_city.getText().toString().trim().equals("")){
            text_city.setError("City is required!");
        }else if(text_state.getText().toString().trim().equals("")){
            text_state.setError("State is required!");
        }else if(text_from.getText().toString().trim().equals("")){
            text_from.setError("From date is required!");
        }else if(!chk_current.isChecked() && text_to.getText().toString().trim().equals("")){
            text_to.setError("To date is required!");
        }else{
            try {
                saveJsonParams = new JSONObject();
                saveJsonParams.put("DriverId", DriverId);
                // DriverAddressId is sent only for updates, since 0 marks a new record.
                if(DriverAddressId != 0)
                {
                    saveJsonParams.put("DriverAddressId", DriverAddressId);
                }
                saveJsonParams.put("Address1", text_add1.getText());
                saveJsonParams.put("Address2", text_add2.getText());
                saveJsonParams.put("ZipCode", text_zip.getText());
                saveJsonParams.put("City", text_city.getText());
                saveJsonParams.put("StateCode", text_state.getText());
                saveJsonParams.put("IsCurrentAddress", chk_current.isChecked());
                // split with limit -1 keeps a trailing empty part, so "03/2021" gives "03" and
                // "2021" and "3/" gives "3" and "". Index 1 needs the text to contain a slash,
                // which both the picker and SetDetails produce for non-empty values.
                saveJsonParams.put("ResideFromMonth", text_from.getText().toString().split("/", -1)[0]);
                saveJsonParams.put("ResideFromYear", text_from.getText().toString().split("/", -1)[1]);
                // An empty To date sends no ResideTo keys at all, for example for a current
                // address.
                if(!text_to.getText().toString().equals("")){
                    saveJsonParams.put("ResideToMonth", text_to.getText().toString().split("/", -1)[0]);
                    saveJsonParams.put("ResideToYear", text_to.getText().toString().split("/", -1)[1]);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            success = true;
        }

        return success;
    }

    private void FillDetailsonZip(final String ZipCode) {
        // Uri.encode escapes the zip before it goes into the query string.
        String url = getResources().getString(R.string.web_api_url) + "zipCodes?zipCode=" + Uri.encode(ZipCode);

        AsyncHttpClient client = new AsyncHttpClient();

        try{

            SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    final EditText text_city = (EditText) findViewById(R.id.text_city);
                    final EditText text_state = (EditText) findViewById(R.id.text_state);

                    try {
                        // Only keys present in the response overwrite the fields; a missing key
                        // keeps the user's text.
                        if (response.has("State")) {
                            text_state.setText(response.getString("State"));
                        }
                        if (response.has("City")) {
                            text_city.setText(response.getString("City"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Intent intent;
                    Common chklogin = new Common();
                    // A 440 status calls Common.checkLogin and, when that returns true, repeats
                    // the lookup for the same zip; otherwise the login screen opens. Other
                    // statuses apart from 401 are ignored silently.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            FillDetailsonZip(ZipCode);
                        } else {
                            intent = new Intent(DriverAddressEditActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        intent = new Intent(DriverAddressEditActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the record named by DriverAddressId and passes the JSON to SetDetails. The dialog
     * shows on each call, including retries.
     */
    public void GetDriverAddressDetail() {


        String url = getResources().getString(R.string.web_api_url) + "drivers/driverAddress/" + DriverAddressId;

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try{

            SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    Intent intent;
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            // The retry goes through GetDriverAddressDetail again, so the progress
                            // dialog reappears for the second attempt.
                            GetDriverAddressDetail();
                        } else {
                            intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                // Handles error bodies that are not JSON. It only shows a toast and does no 440 or
                // 401 handling.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies one address JSON into the form. Each field starts as an empty string, and absent keys
     * leave it that way. optString returns the text "null" for a JSON null, which the checks turn
     * into an empty string.
     */
    public void SetDetails(JSONObject jsonObject) {
        String textadd1 = "";
        String textadd2 = "";
        String textcity = "";
        String textstate = "";
        String textzip = "";
        String textfrom = "";
        String textto = "";
        Boolean current = false;

        if (jsonObject.has("Address1")) {
            try {
                if (jsonObject.optString("Address1").toString().equals("null")) {
                    textadd1 = "";
                } else {
                    textadd1 = jsonObject.getString("Address1");
                }
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("Address2")) {
            try {
                if (jsonObject.optString("Address2").toString().equals("null")) {
                    textadd2 = "";
                } else {
                    textadd2 = jsonObject.getString("Address2");
                }
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("City")) {
            try {
                if (jsonObject.optString("City").toString().equals("null")) {
                    textcity = "";
                } else {
                    textcity = jsonObject.getString("City");
                }
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("StateCode")) {
            try {
                if (jsonObject.optString("StateCode").toString().equals("null")) {
                    textstate = "";
                } else {
                    textstate = jsonObject.getString("StateCode");
                }
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("ZipCode")) {
            try {
                if (jsonObject.optString("ZipCode").toString().equals("null")) {
                    textzip = "";
                } else {
                    textzip = jsonObject.getString("ZipCode");
                }
            } catch (Exception e) {
            }
        }
        // The last assignment decides the value: false for a JSON null, otherwise optBoolean,
        // which also gives false for values that are not booleans.
        if (jsonObject.has("IsCurrentAddress")) {
            try {
                if (jsonObject.optString("IsCurrentAddress").toString().equals("null")) {
                    current = false;
                } else if (jsonObject.optBoolean("IsCurrentAddress")) {
                    current = true;
                } else {
                    current = false;
                }
                current = jsonObject.optString("IsCurrentAddress").toString().equals("null") ? false : jsonObject.optBoolean("IsCurrentAddress");
            } catch (Exception e) {
            }
        }
        // Builds "month/year" from two fields. Month 3 and year 2021 give "3/2021"; a null month
        // gives "/2021"; both null give "/", which becomes "". A missing ResideFromYear key makes
        // getString throw, and the catch leaves "3/".
        if (jsonObject.has("ResideFromMonth")) {
            try {
                if (jsonObject.optString("ResideFromMonth").toString().equals("null")) {
                    textfrom = "";
                } else {
                    textfrom = jsonObject.getString("ResideFromMonth");
                }

                textfrom = textfrom + "/";

                textfrom += (jsonObject.optString("ResideFromYear").toString().equals("null")) ? "" : jsonObject.getString("ResideFromYear");
                // Only the lone separator is cleared. A half-filled value such as "3/" stays in
                // the field and is split again on save.
                if (textfrom.equals("/")) {
                    textfrom = "";
                }
            } catch (Exception e) {
            }
        }
        // Same composition as the From date, keyed only on ResideToMonth being present.
        if (jsonObject.has("ResideToMonth")) {
            try {
                if (jsonObject.optString("ResideToMonth").toString().equals("null")) {
                    textto = "";
                } else {
                    textto = jsonObject.getString("ResideToMonth");
                }

                textto = textto + "/";

                textto += (jsonObject.optString("ResideToYear").toString().equals("null")) ? "" : jsonObject.getString("ResideToYear");
                if (textto.equals("/")) {
                    textto = "";
                }
            } catch (Exception e) {
            }
        }

        EditText text_add1 = (EditText)findViewById(R.id.text_add1);
        text_add1.setText(textadd1);

        EditText text_add2 = (EditText)findViewById(R.id.text_add2);
        text_add2.setText(textadd2);

        EditText text_zip = (EditText)findViewById(R.id.text_zip);
        text_zip.setText(textzip);

        EditText text_city = (EditText)findViewById(R.id.text_city);
        text_city.setText(textcity);

        EditText text_state = (EditText)findViewById(R.id.text_state);
        text_state.setText(textstate);

        CheckBox chk_current = (CheckBox)findViewById(R.id.chk_current);
        chk_current.setChecked(current);

        EditText text_from = (EditText)findViewById(R.id.text_from);
        text_from.setText(textfrom);

        EditText text_to = (EditText)findViewById(R.id.text_to);
        text_to.setText(textto);

        // Only turns the label red. The default color comes back when the user checks the box
        // through its listener.
        TextView lbl_to = (TextView)findViewById(R.id.lbl_to);
        if (!chk_current.isChecked()) {
            lbl_to.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Routes taps from AssignDateTimeField's listeners. Other views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == startdate) {
            startDatePickerDialog.show();
        } else if (view == enddate) {
            endDatePickerDialog.show();
        }
    }

    /**
     * Runs after a successful save for users not yet approved. It asks the API for per-tab status,
     * reports whether the Addresses tab is complete, then opens the profile.
     */
    private void CheckAddComplete() {
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverValidateTabs";

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray drivertabs = response.getJSONArray("DriverTabs");
                        JSONObject dtab;
                        String TabName = "";
                        String Status = "";
                        // Stops at the first tab named "Addresses". TabName and Status carry over
                        // between iterations, so a tab without a Status key keeps the previous
                        // tab's status.
                        for(int i=0;i<drivertabs.length();i++){
                            dtab = drivertabs.getJSONObject(i);

                            if(dtab.has("TabName")){
                                TabName = dtab.getString("TabName");
                            }
                            if(dtab.has("Status")){
                                Status = dtab.getString("Status");
                            }
                            if(TabName.equals("Addresses")){
                                break;
                            }
                        }
                        // If no tab is named Addresses, TabName holds the last tab's name and no
                        // toast appears.
                        if(TabName.equals("Addresses") && Status.equals("Complete")) {
                            Toast.makeText(getApplicationContext(), "You have provided address for past 3 years", Toast.LENGTH_LONG).show();
                        }

                        // Navigation happens whatever the status, but only when parsing succeeded;
                        // a JSONException leaves the user on this screen.
                        Intent intent = new Intent(DriverAddressEditActivity.this, DriverProfileActivity.class);
                        intent.putExtra("position", "Addresses");
                        startActivity(intent);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Intent intent;
                    Common chklogin = new Common();
                    // Uses the same session handling as the other requests: a 440 retries after a
                    // successful checkLogin, and a 401 opens the login screen.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CheckAddComplete();
                        } else {
                            intent = new Intent(DriverAddressEditActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        intent = new Intent(DriverAddressEditActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
