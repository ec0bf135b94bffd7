/*
 * Screen for creating or editing one citation for a driver. onCreate reads DriverId and
 * DriverTrafficConvictionId from the intent; a nonzero citation id triggers a GET whose JSON fills
 * the form through SetDetails. Save calls funSetJSONParameters, which validates the fields and
 * builds saveJsonParams; SaveData then POSTs it when the id is 0 and PUTs it to the update
 * endpoint otherwise. The date field is filled from a date picker or from SetDetails, both writing
 * MM/dd/yyyy text, which the validation parses back. Both save paths return to
 * DriverProfileActivity at the citations position on success.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class DriverCitationEditActivity extends MainActivity {
    /**
     * Non-cancelable progress dialog shown for each request and dismissed in its success and
     * failure callbacks.
     */
    ProgressDialog mDialog;
    EditText startdate;
    DatePickerDialog startDatePickerDialog;
    /**
     * Locale.US MM/dd/yyyy formatter used by the picker callback; SetDetails writes the same
     * pattern, so the validation sees one format.
     */
    private SimpleDateFormat dateFormatter;
    int DriverId;
    int DriverTrafficConvictionId;
    /**
     * Rebuilt by funSetJSONParameters and read by SaveData only after that method returned true.
     */
    JSONObject saveJsonParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_citation_edit);
        setMenu();
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SaveData();
            }
        });

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // getExtras must not be null here; a missing key makes getInt return 0, which the rest of
        // the class treats as a new record.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DriverTrafficConvictionId = getIntent().getExtras().getInt("DriverTrafficConvictionId");

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Set up before any loading so the date field opens the picker from the start.
        AssignDateTimeField();

        //< Get Driver Traffic Detail >
        if (DriverTrafficConvictionId != 0) {
            // Only an existing record is loaded; a new one starts with an empty form.
            GetDriverCitationDetail();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_citation_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; other items fall through to MainActivity's
        // handling.
        if (id == R.id.action_settings)
            return true;
        return super.onOptionsItemSelected(item);
    }

    private void AssignDateTimeField() {
        //< Citation date >
        startdate = (EditText) findViewById(R.id.text_date);
        // TYPE_NULL suppresses the soft keyboard, so the date is normally entered through the
        // picker.
        startdate.setInputType(InputType.TYPE_NULL);
        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog.show();
            }
        });

        // The picker starts at the current date each time the activity is created, not at a loaded
        // citation date.
        final Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.set, so a picked monthOfYear of 2 is
                // formatted as month 03.
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    private void SaveData() {
        // Nothing is sent unless validation passed and saveJsonParams was rebuilt.
        if (funSetJSONParameters()) {
            // Id 0 means a new record, which is POSTed; any other id is PUT as an update.
            if (DriverTrafficConvictionId == 0) {
                String url;
                try {
                    mDialog.show();
                    AsyncHttpClient client = new AsyncHttpClient();
                    String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);

                    url = getResources().getString(R.string.web_api_url) + "drivers/driverCitation";

                    // The request body is the JSON text of saveJsonParams encoded as UTF-8.
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                    client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Citation details Saved Successfully", Toast.LENGTH_SHORT).show();
                            // After a save the profile screen is started fresh; this activity is
                            // not finished, so it stays on the back stack.
                            Intent intent = new Intent(DriverCitationEditActivity.this, DriverProfileActivity.class);
                            intent.putExtra("position", "Accidents/Citations");
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A non-JSON error body is routed to the JSON overload with null, so
                            // both failure kinds dismiss the dialog and show the same toast.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            } else  //update
            {
                String url;
                try {
                    mDialog.show();
                    AsyncHttpClient client = new AsyncHttpClient();
                    String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);

                    // Updates go to a different path from creates, and the record id travels in
                    // the body instead of the URL.
                    url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverCitation";

                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                    client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Citation details Saved Successfully", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(DriverCitationEditActivity.this, DriverProfileActivity.class);
                            intent.putExtra("position", "Accidents/Citations");
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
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

    private boolean  funSetJSONParameters() {
        // Stays false unless every check passes; each call flags only the first failing field.
        boolean valid = false;

        EditText text_loc = (EditText) findViewById(R.id.text_loc);
        EditText text_date = (EditText) findViewById(R.id.text_date);
        EditText text_charge = (EditText) findViewById(R.id.text_charge);
        EditText text_penalty = (EditText) findViewById(R.id.text_penalty);

        //<validation>
        if (text_loc.getText().toString().trim().equals("")) {
            text_loc.setError("Location is required!");
        }
        else if (text_charge.getText().toString().trim().equals("")) {
            text_charge.setError("Charge is required!");
        }
        else if (text_date.getText().toString().trim().equals("")) {
            text_date.setError("Date is required!");
        }
        else
        {
            int dtcomp;
            // Date(String) reads MM/dd/yyyy text as midnight local time on that day.
            Date citdate = new Date(text_date.getText().toString());
            Date today = new Date();
            // Compared with the current instant, so today's date (midnight) counts as past, while
            // any later day gives a positive result and is rejected.
            dtcomp = citdate.compareTo(today);

            if (dtcomp > 0)
                text_date.setError("Citation date cannot be future date!");
            else
            {
                try {
                    saveJsonParams = new JSONObject();
                    saveJsonParams.put("DriverId", DriverId);
                    // The citation id is added only for an existing record, because the update
                    // request carries no id in its URL.
                    if (DriverTrafficConvictionId != 0) saveJsonParams.put("DriverTrafficConvictionId", DriverTrafficConvictionId);
                    // The Editable values are written as their text when the object is serialised;
                    // the date goes out as MM/dd/yyyy text, not in the server's own timestamp
                    // form.
                    saveJsonParams.put("Location", text_loc.getText());
                    saveJsonParams.put("ConvictionDate", text_date.getText());
                    saveJsonParams.put("Charge", text_charge.getText());
                    saveJsonParams.put("Penalty", text_penalty.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                valid = true;
            }
        }

        return valid;
    }

    //< Get Driver Citation detail >
    public void GetDriverCitationDetail()  {
        // Same path the list adapter uses for DELETE, here read with GET.
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverCitation/" + DriverTrafficConvictionId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Routes non-JSON failures to the JSON overload with a null body so both kinds
                    // are handled in one place.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // For status 440 the load is retried when Common.checkLogin returns true;
                    // otherwise the login screen is opened.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetDriverCitationDetail();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // Status 401 always opens the login screen; the load is not retried.
                    if (statusCode == 401) {
                        //Token expired
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // Catches only exceptions raised while setting up the request; request failures arrive
            // through the callbacks.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    public void SetDetails(JSONObject jsonObject) {
        // Each field defaults to empty and stays empty when its key is missing or holds JSON null.
        String loc = "", strdate = "", charge = "", penalty = "";

        if (jsonObject.has("Location")) {
            try {
                if (jsonObject.optString("Location").toString().equals("null"))
                    loc = "";
                else
                    loc = jsonObject.optString("Location").toString();
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("ConvictionDate")) {
            try {
                if(jsonObject.optString("ConvictionDate").toString().equals("null"))
                    strdate = "";
                else
                    strdate = jsonObject.optString("ConvictionDate").toString();
                // Same conversion as the list rows: a yyyy-MM-ddTHH:mm:ss value becomes
                // MM/dd/yyyy, and on a parse failure strdate keeps the raw server text.
                Date startdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strdate.replace("T", " "));
                strdate =  new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(startdt);
            } catch (Exception e)
            {}
        }
        if (jsonObject.has("Charge")) {
            try {
                if (jsonObject.optString("Charge").toString().equals("null"))
                    charge = "";
                else
                    charge = jsonObject.optString("Charge").toString();
            } catch (Exception e)
            {}
        }
        if (jsonObject.has("Penalty")) {
            try {
                if (jsonObject.optString("Penalty").toString().equals("null"))
                    penalty = "";
                else
                    penalty = jsonObject.optString("Penalty").toString();
            } catch (Exception e)
            {}
        }

        // Fields are looked up by id on each call rather than cached.
        EditText text_loc = (EditText) findViewById(R.id.text_loc);
        text_loc.setText(loc);

        EditText text_date = (EditText) findViewById(R.id.text_date);
        text_date.setText(strdate);

        EditText text_charge = (EditText) findViewById(R.id.text_charge);
        text_charge.setText(charge);

        EditText text_penalty = (EditText) findViewById(R.id.text_penalty);
        text_penalty.setText(penalty);
    }
}
