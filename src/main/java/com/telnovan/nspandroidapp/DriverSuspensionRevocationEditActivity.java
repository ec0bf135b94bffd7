/*
 * Lets a driver add or edit one suspension or revocation period, stored as a start month and year,
 * an end month and year, and a reason. onCreate reads DriverId and DriverLicenseGapId from the
 * launching intent. A nonzero gap id triggers a GET, and SetDetails copies its result into the
 * three fields. The date fields are filled only by date picker dialogs, in the MM/yyyy text that
 * funSetJSONParameters later splits on the slash. SaveData validates and builds saveJsonParams,
 * then either POSTs a new record (gap id 0) or PUTs an update, and opens DriverProfileActivity on
 * success.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverSuspensionRevocationEditActivity extends MainActivity {

	/**
	 * One non-cancelable "Loading" dialog shared by the detail fetch and both save requests; every
	 * response callback dismisses it.
	 */
	ProgressDialog mDialog;
	/**
	 * Rebuilt by funSetJSONParameters on each successful validation and read by SaveData
	 * immediately afterwards.
	 */
	JSONObject saveJsonParams;
	/**
	 * A DriverLicenseGapId of 0 means a new record. It decides POST versus PUT and whether the id
	 * goes into the request body.
	 */
	int DriverId, DriverLicenseGapId;
	EditText startdate;
	EditText enddate;
	/**
	 * Keeps only month and year, so the day picked in the dialog is dropped.
	 */
	private SimpleDateFormat dateFormatter;
    /**
     * Both dialogs are created once in AssignDateTimeField and shown when their date field is
     * clicked.
     */
    DatePickerDialog startDatePickerDialog;
    DatePickerDialog endDatePickerDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_suspension_revocation_edit);
		
		setMenu();

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveData();
			}
		});
		
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);        

        // Must be assigned before any date is picked, because both picker listeners format with
        // it.
        dateFormatter = new SimpleDateFormat("MM/yyyy", Locale.US);

        AssignDateTimeField();

        // getExtras() must be non-null here. A missing key reads as 0, which makes the screen
        // behave as a new record.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DriverLicenseGapId = getIntent().getExtras().getInt("DriverLicenseGapId");
        // Only an existing record is fetched; a new record starts with empty fields.
        if(DriverLicenseGapId != 0)
        	GetDriverLicenseGapDetail();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_driver_suspension_revocation_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed but does nothing.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the two date fields to their picker dialogs.
	 */
	private void AssignDateTimeField() {
    	startdate = (EditText) findViewById(R.id.text_sdate);
    	enddate = (EditText) findViewById(R.id.text_edate);
        // dates are picked through the dialogs only, not typed
        startdate.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);
        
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

    	// Both dialogs open on today's date.
    	Calendar newCalendar = Calendar.getInstance();
    	startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

    	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	        Calendar newDate = Calendar.getInstance();
    	        // monthOfYear is 0-based but the formatter prints the calendar month, so picking
    	        // index 2 of 2020 writes "03/2020".
    	        newDate.set(year, monthOfYear, dayOfMonth);
    	        startdate.setText(dateFormatter.format(newDate.getTime()));
    	    }

    	},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
    	
    	endDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

    	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	        Calendar newDate = Calendar.getInstance();
    	        newDate.set(year, monthOfYear, dayOfMonth);
    	        enddate.setText(dateFormatter.format(newDate.getTime()));
    	    }

    	},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
    }

	/**
	 * Does nothing unless funSetJSONParameters passes validation. The two branches differ only in
	 * endpoint and HTTP verb.
	 */
	private void SaveData()
	{
		if(funSetJSONParameters())
		{
			if (DriverLicenseGapId == 0) {				
				try {
					// Shown before the request starts; each callback below dismisses it.
					mDialog.show();

					AsyncHttpClient client = new AsyncHttpClient();
					SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
					// A missing token gives an empty string, so the header becomes just "Bearer ".
					String token = sp.getString("Token", "");

					client.addHeader("Authorization", "Bearer " + token);
					String URL = getResources().getString(R.string.web_api_url) + "drivers/driverSuspensionsOrRevocation";
					// The body is the JSON built by funSetJSONParameters, encoded as UTF-8; the
					// catch below covers the charset exception.
					StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
					client.post(getBaseContext(), URL, entity, "application/json", new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
							mDialog.dismiss();
							Toast.makeText(getApplicationContext(), "Details Saved Successfully", Toast.LENGTH_SHORT).show();
							// On success the app returns to the driver profile, with "CDL Info"
							// passed as the position extra.
							Intent i = new Intent(DriverSuspensionRevocationEditActivity.this, DriverProfileActivity.class);
							i.putExtra("position", "CDL Info");
							startActivity(i);
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
								mDialog.dismiss();
								Toast.makeText(getApplicationContext(), "Error saving details. " +
												(jsonObject != null ? jsonObject.toString() : throwable.getMessage()), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							// A non-JSON failure body is forwarded with a null JSON object, so the
							// toast falls back to the throwable's message.
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}
					});
				} catch (UnsupportedCharsetException e 
						) { e.printStackTrace(); 
				}
			} else {							
				try {
					mDialog.show();

					AsyncHttpClient client = new AsyncHttpClient();
					SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
					String token = sp.getString("Token", "");

					client.addHeader("Authorization", "Bearer " + token);
					String URL = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverSuspensionsOrRevocation";
					StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
					// PUT to the update endpoint; in this branch the body also carries
					// DriverLicenseGapId.
					client.put(getBaseContext(), URL, entity, "application/json", new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
							mDialog.dismiss();
							Toast.makeText(getApplicationContext(), "Details Saved Successfully", Toast.LENGTH_SHORT).show();
							Intent i = new Intent(DriverSuspensionRevocationEditActivity.this, DriverProfileActivity.class);
							i.putExtra("position", "CDL Info");
							startActivity(i);
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
								mDialog.dismiss();
								Toast.makeText(getApplicationContext(), "Error saving details. " +
												(jsonObject != null ? jsonObject.toString() : throwable.getMessage()), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}
					});
				} catch (UnsupportedCharsetException e 
						) { e.printStackTrace(); 
				}
			}		
		}
	}
	
	/**
	 * Checks start date, end date and reason in that order and flags only the first empty one with
	 * setError, returning false. When all three are filled, it fills saveJsonParams and returns
	 * true.
	 */
	private boolean funSetJSONParameters()
	{
		boolean res = false;
		
		// These local lookups shadow the fields of the same name but find the same views.
		EditText startdate = (EditText) findViewById(R.id.text_sdate);
		EditText enddate = (EditText) findViewById(R.id.text_edate);
		EditText reason = (EditText) findViewById(R.id.text_reason);

		if(startdate.getText().toString().trim().equals(""))
			startdate.setError( "Start Date is required!" );
		else if(enddate.getText().toString().trim().equals(""))
			enddate.setError( "End Date is required!" );
		else if(reason.getText().toString().trim().equals(""))
			reason.setError( "Reason  is required!" );
		else
		{
			try {
				
				saveJsonParams = new JSONObject();
				saveJsonParams.put("DriverId", this.DriverId);
				if (DriverLicenseGapId != 0)					
					saveJsonParams.put("DriverLicenseGapId", DriverLicenseGapId);

				saveJsonParams.put("GapReason", reason.getText());
				// split("/", -1) turns "03/2020" into ["03", "2020"]; index 0 is the month and
				// index 1 is the year, for both dates.
				saveJsonParams.put("LicenseGapStartMonth", startdate.getText().toString().split("/", -1)[0]);
				saveJsonParams.put("LicenseGapStartYear", startdate.getText().toString().split("/", -1)[1]);
				saveJsonParams.put("LicenseGapEndMonth", enddate.getText().toString().split("/", -1)[0]);
				saveJsonParams.put("LicenseGapEndYear", enddate.getText().toString().split("/", -1)[1]);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			res = true;
		}
		return res;
	}
	
    /**
     * Loads one gap record by DriverLicenseGapId and hands it to SetDetails on success.
     */
    public void GetDriverLicenseGapDetail() {
    	
    	String driverurl = getResources().getString(R.string.web_api_url) + "drivers/driverSuspensionsOrRevocation/" + DriverLicenseGapId ;

		AsyncHttpClient client = new AsyncHttpClient();
    	mDialog.show();
		try{
         	SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
		    client.get(driverurl, new JsonHttpResponseHandler() {
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
	            	mDialog.dismiss();
	            	SetDetails(jsonObject);            	
	            }
	            @Override
	            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
	            	mDialog.dismiss();
	            	Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

					Common chklogin = new Common();
					// For status 440, checkLogin decides the next step: false sends the user to
					// LoginActivity, and true repeats this whole fetch, which shows the dialog
					// again.
					if(statusCode == 440) {
						boolean sucess = chklogin.checkLogin();
						if(sucess == false){
						Intent i = new Intent(getApplicationContext(),LoginActivity.class);
						startActivity(i);
						}
						else
							GetDriverLicenseGapDetail();
					}
					// Status 401 goes straight to the login screen.
					if(statusCode == 401) {
						Intent i = new Intent(getApplicationContext(),LoginActivity.class);
						startActivity(i);
					}


	            }

	            @Override
	            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	            	onFailure(statusCode, headers, throwable, (JSONObject) null);
	            }
	        });
		} catch (Exception e) {
	    	// Reports only exceptions thrown while setting up the request; response errors are
	    	// handled in onFailure.
	    	Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Copies a fetched record into the form. optString returns the text "null" for a JSON null,
	 * and each such part is mapped to an empty string.
	 */
	public void SetDetails(JSONObject jsonObject)
	{
    	EditText reason = (EditText) findViewById(R.id.text_reason);
    	EditText startdate = (EditText) findViewById(R.id.text_sdate);
    	EditText enddate = (EditText) findViewById(R.id.text_edate);
		
    	if (jsonObject.has("GapReason")) {
    		try { 
    			reason.setText(((jsonObject.optString("GapReason").toString().equals("null"))?"":jsonObject.optString("GapReason").toString()));
    		} catch (Exception e) { }
    	}

    	if (jsonObject.has("LicenseGapStartMonth")) {
    		try { 
    			// Rebuilds the picker's MM/yyyy text, so month 3 and year 2020 give "3/2020"; a
    			// null year gives "3/".
    			startdate.setText(((jsonObject.optString("LicenseGapStartMonth").toString().equals("null"))?"":jsonObject.optString("LicenseGapStartMonth").toString()) + "/" + ((jsonObject.optString("LicenseGapStartYear").toString().equals("null"))?"":jsonObject.optString("LicenseGapStartYear").toString()));
    		} catch (Exception e) { }
    	}
    	
    	if (jsonObject.has("LicenseGapStartMonth")) {
    		try { 
    			enddate.setText(((jsonObject.optString("LicenseGapEndMonth").toString().equals("null"))?"":jsonObject.optString("LicenseGapEndMonth").toString()) + "/" + ((jsonObject.optString("LicenseGapEndYear").toString().equals("null"))?"":jsonObject.optString("LicenseGapEndYear").toString()));
    		} catch (Exception e) { }
    	}
    	
    }

}
