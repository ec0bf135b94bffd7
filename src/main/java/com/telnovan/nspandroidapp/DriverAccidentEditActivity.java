/*
 * Lets a user create or edit one driver accident record through a form with a date field backed by
 * a picker, a description, and fatality and injury checkboxes. onCreate reads DriverId and
 * DriverAccidentHistoryId from the launching intent. A nonzero history id makes it fetch that
 * record with an authorized GET and fill the form through SetDetails. The Save button runs
 * funSetJSONParameters to validate the form into saveJsonParams, then SaveData POSTs it as a new
 * record when the id is 0 or PUTs it as an update otherwise. Each request sends the bearer token
 * stored in the "Login" preferences and shows the shared mDialog until a callback dismisses it.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DriverAccidentEditActivity extends MainActivity {
    /**
     * Date field that the keyboard cannot edit, so it is filled only by startDatePickerDialog or
     * SetDetails.
     */
    EditText startdate;
    DatePickerDialog startDatePickerDialog;
    /**
     * US-locale "MM/dd/yyyy" formatter used by the picker callback; funSetJSONParameters splits
     * the field text on "/" and depends on this month/day/year order.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Shared non-cancelable progress dialog, shown before each request and dismissed in each
     * callback of that request.
     */
    ProgressDialog mDialog;
    int DriverId;
    /**
     * Zero means a new record; any other value switches onCreate, SaveData and
     * funSetJSONParameters into load-and-update mode.
     */
    int DriverAccidentHistoryId;
    /**
     * Request body built by funSetJSONParameters; SaveData reads it only after that method has
     * returned true.
     */
    JSONObject saveJsonParams;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_accident_edit);
        setMenu();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        // getInt yields 0 when a key is absent, so launching without DriverAccidentHistoryId opens
        // an empty form for a new record.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DriverAccidentHistoryId = getIntent().getExtras().getInt("DriverAccidentHistoryId");
        // Created before AssignDateTimeField runs because the picker callback formats its result
        // with it.
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveData();
            }
        });
        // Runs before GetDriverAccidentHistoryDetail so the date field and picker already exist
        // when SetDetails writes fetched values.
        AssignDateTimeField();
        if ( DriverAccidentHistoryId != 0) {
            GetDriverAccidentHistoryDetail();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_accident_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private void AssignDateTimeField() {
        startdate = (EditText) findViewById(R.id.text_date);
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be entered through
        // the picker.
        startdate.setInputType(InputType.TYPE_NULL);
        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog.show();
            }
        });
        // The picker opens on today's date.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar's month, so it passes straight through;
                // picking 7 March 2021 gives month 2 and the text "03/07/2021".
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    private void SaveData() {
        // Nothing is sent unless validation passed and saveJsonParams was rebuilt from the current
        // form contents.
        if (funSetJSONParameters()) {

            // Id 0 creates the record with a POST to driverAccidentHistory; any other id updates
            // it with a PUT to UpdateDriverAccidentHistory, with the id carried in the body.
            if (DriverAccidentHistoryId == 0) {
                try {
                    mDialog.show();
                    AsyncHttpClient client = new AsyncHttpClient();
                    SharedPreferences pref = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
                    // A missing token gives an empty string, so the header becomes "Bearer " with
                    // nothing after it.
                    String token = pref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/driverAccidentHistory";
                    // StringEntity declares UnsupportedCharsetException, which is why these
                    // blocks catch it.
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    // JsonHttpResponseHandler calls the String onFailure when the error body is
                    // not JSON and the JSONObject one when it is; both dismiss the dialog and show
                    // the body in a toast.
                    client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Accident History Saved Successfully", Toast.LENGTH_SHORT).show();
                            // On success the driver profile screen opens with
                            // "Accidents/Citations" as its position extra.
                            Intent intent = new Intent(DriverAccidentEditActivity.this, DriverProfileActivity.class);
                            intent.putExtra("position", "Accidents/Citations");
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Error saving details. " + String.valueOf(responseString), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Error saving details. " + String.valueOf(response), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    mDialog.show();
                    AsyncHttpClient client = new AsyncHttpClient();
                    SharedPreferences pref = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = pref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverAccidentHistory";
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    // Uses the same handlers as the create branch; only the HTTP method and the
                    // endpoint differ.
                    client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Accident History Saved Successfully", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(DriverAccidentEditActivity.this, DriverProfileActivity.class);
                            intent.putExtra("position", "Accidents/Citations");
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Error saving details. " + String.valueOf(response), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Error saving details. " + String.valueOf(responseString), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    private boolean funSetJSONParameters() {
        boolean result = false;
        EditText text_acc = (EditText)findViewById(R.id.text_acc);
        EditText text_date = (EditText)findViewById(R.id.text_date);
        CheckBox chk_fatal = (CheckBox)findViewById(R.id.chk_fatal);
        CheckBox chk_inj = (CheckBox)findViewById(R.id.chk_inj);

        // An empty or whitespace-only date puts an error on the field and leaves the result false.
        if (text_date.getText().toString().trim().equals(""))
        {
            text_date.setError("Date is required!");
        }//check for future dates
        else
        {
            // Date(String) parses "MM/dd/yyyy" as local midnight, so today's date compares before
            // the current instant and passes; only later days give a positive result.
            int dtcomp = (new java.util.Date (text_date.getText().toString())).compareTo(new java.util.Date ());
            if (dtcomp > 0)
            {
                text_date.setError("Accident date cannot be future date!");
            }
            else
            {
                try {
                    saveJsonParams = new JSONObject();
                    saveJsonParams.put("DriverId", DriverId);
                    // The id is sent only for updates, so a create body identifies the driver
                    // alone.
                    if (DriverAccidentHistoryId != 0) {
                        saveJsonParams.put("DriverAccidentHistoryId", DriverAccidentHistoryId);
                    }
                    saveJsonParams.put("NatureofAccidents", text_acc.getText());
                    // Reorders the picker text into the server form: "03/07/2021" splits into
                    // ["03","07","2021"] and becomes "2021-03-07T00:00:00".
                    String[] sdate = text_date.getText().toString().split("/");
                    String Accdate = sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T00:00:00";
                    saveJsonParams.put("AccidentDate", Accdate);
                    saveJsonParams.put("Fatalities", chk_fatal.isChecked());
                    saveJsonParams.put("Injuries", chk_inj.isChecked());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // True here means the date was present and not in the future.
                result = true;
            }
        }
        return result;
    }
    public void GetDriverAccidentHistoryDetail()
    {
        // The record id is appended as the last path segment.
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverAccidentHistory/" + DriverAccidentHistoryId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences pref = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON error bodies are routed to the JSON overload with a null response,
                    // so both kinds of failure share one handler.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // For status 440 the fetch is repeated when Common.checkLogin returns true;
                    // otherwise the login screen opens.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetDriverAccidentHistoryDetail();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // Status 401 goes straight to the login screen without a retry.
                    if (statusCode == 401) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }

                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or sending the request; failed responses
            // arrive through the callbacks instead.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fills the form from a fetched record, where missing keys and JSON nulls keep the defaults of
     * empty text and unchecked boxes.
     */
    public void SetDetails(JSONObject jsonObject) {

        String stracc = "";
        String acc_date = "";
        Boolean fatal = false;
        Boolean Inj = false;

        if(jsonObject.has("NatureofAccidents")) {
            try {
                // Android's optString renders a JSON null as the string "null", which this check
                // maps back to empty text.
                if (jsonObject.optString("NatureofAccidents").toString().equals("null")) {
                    stracc = "";
                }
                else {
                    stracc = jsonObject.optString("NatureofAccidents").toString();
                }
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("AccidentDate")) {
            try {
                if (jsonObject.optString("AccidentDate").toString().equals("null")) {
                    acc_date = "";
                }
                else {
                    acc_date = jsonObject.optString("AccidentDate").toString();
                }

                // Replacing "T" turns "2021-03-07T00:00:00" into "2021-03-07 00:00:00", which
                // reformats to "03/07/2021", the same form the picker writes and
                // funSetJSONParameters splits; if parsing fails the catch leaves acc_date as the
                // raw string, or empty for a null.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(acc_date.replace("T", " "));
                acc_date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("Fatalities")) {
            try {
                if (jsonObject.optString("Fatalities").toString().equals("null")) {
                    fatal = false;
                }
                else {
                    // optBoolean gives false when the value cannot be read as a boolean.
                    fatal = jsonObject.optBoolean("Fatalities");
                }
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("Injuries")) {
            try {
                if (jsonObject.optString("Injuries").toString().equals("null")) {
                    Inj = false;
                }
                else {
                    Inj = jsonObject.optBoolean("Injuries");
                }
            } catch (Exception ex) {
            }
        }
        // All four widgets are written together at the end, each keeping its default when its key
        // was absent or unreadable.
        EditText text_acc = (EditText)findViewById(R.id.text_acc);
        text_acc.setText(stracc);
        EditText text_date = (EditText)findViewById(R.id.text_date);
        text_date.setText(acc_date);
        CheckBox chk_fatal = (CheckBox)findViewById(R.id.chk_fatal);
        chk_fatal.setChecked(fatal);
        CheckBox chk_inj = (CheckBox)findViewById(R.id.chk_inj);
        chk_inj.setChecked(Inj);
    }
}
