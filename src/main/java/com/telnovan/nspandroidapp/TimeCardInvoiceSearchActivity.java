/*
 * Collects time card search criteria (status, a start and end date, and a client or driver name)
 * and opens a new time card list screen with them as a query string. onCreate wires the date
 * pickers, starts the asynchronous status fetch that fills the spinner, and relabels the name
 * field by role. On Search, getSearchString reads the current widgets and SearchData passes the
 * result on as the Search extra. The role from the "Login" preferences decides both the label and
 * whether the name is sent as clientName or driverName, matching the list adapter's role rule.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeCardInvoiceSearchActivity extends MainActivity {

	/**
	 * US-locale MM/dd/yyyy; chosen dates go into the query string in exactly this form.
	 */
	private SimpleDateFormat dateFormatter;
	
	EditText startdate;
	EditText enddate;
	DatePickerDialog startDatePickerDialog;
	DatePickerDialog endDatePickerDialog;
	/**
	 * Built by funSetStatus; index 0 is the placeholder whose value is 0.
	 */
	SpinnerItem[] status;
	ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timecard_invoice_search);
		
		dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		
		super.setMenu();
		
		// The pickers are ready at once, but the spinner stays empty until the status request
		// succeeds.
		AssignDateTimeField();
		funSetStatus();
		
		TextView lbl_driver_client = (TextView)findViewById(R.id.lbl_driver_client);
		SharedPreferences sharedPreferences = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
		String RoleType = sharedPreferences.getString("RoleType", "");
		if(RoleType.equalsIgnoreCase("driver"))
		{			
			lbl_driver_client.setText("Client");
		}
		else
		{
			lbl_driver_client.setText("Driver");
		}
		
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchData();
			}
		});
		
		ImageButton btnRemove = (ImageButton) findViewById(R.id.btnRemove);
		// Clearing a date field makes getSearchString leave that parameter out of the query.
		btnRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
				text_start_date.setText("");
			}
		});
		
		ImageButton btnRemoveed = (ImageButton) findViewById(R.id.btnRemoveed);
		btnRemoveed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText text_end_date = (EditText)findViewById(R.id.text_end_date);
				text_end_date.setText("");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_invoice_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsume = false;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action taken.
			isConsume = true;
		}
		else
	    {
			isConsume = super.onOptionsItemSelected(item);
	    }

		return isConsume;
	}
	
	private void AssignDateTimeField(){
		
		startdate = (EditText)findViewById(R.id.text_start_date);
		enddate = (EditText)findViewById(R.id.text_end_date);
		
		// TYPE_NULL keeps the soft keyboard away, so dates can only be entered through the
		// pickers.
		startdate.setInputType(InputType.TYPE_NULL);
		enddate.setInputType(InputType.TYPE_NULL);
		
		// These listeners use dialog fields assigned further down; that works because a click can
		// only arrive after this method has returned.
		startdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startDatePickerDialog.show();
			}
		});
		enddate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				endDatePickerDialog.show();
			}
		});
		
		Calendar newCalendar = Calendar.getInstance();
		startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
 
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				// monthOfYear is zero-based like Calendar.MONTH, so it passes straight to set;
				// only the date part is formatted, so the time of day left over from getInstance
				// has no effect.
				newDate.set(year, monthOfYear, dayOfMonth);
				startdate.setText(dateFormatter.format(newDate.getTime()));
			}
 
		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
		
		endDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
 
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				enddate.setText(dateFormatter.format(newDate.getTime()));
			}
 
		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
	}
	
	private String getSearchString() {
		String searchstr = "";
		Spinner invoice_status = (Spinner) this.findViewById(R.id.invoice_status);
		SpinnerItem status = (SpinnerItem) invoice_status.getSelectedItem();
		EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
		EditText text_end_date = (EditText)findViewById(R.id.text_end_date);
		EditText text_driver_client = (EditText)findViewById(R.id.text_driver_client);
		
		// A null selection, as when the status list has not loaded or failed, sends statusId=0,
		// the same value as the --Select-- placeholder. For example, a driver choosing status 2, a
		// start date and the name A&B gets statusId=2&startDate=MM/dd/yyyy&clientName=A%26B.
		searchstr = searchstr + "statusId=" + (status != null ? status.getVal() : 0);
		
		// Dates are appended as the picker wrote them, slashes included, without encoding.
		if(!text_start_date.getText().toString().equals(""))
			searchstr = searchstr + "&startDate=" + text_start_date.getText().toString();
		
		if(!text_end_date.getText().toString().equals(""))
			searchstr = searchstr + "&endDate=" + text_end_date.getText().toString();
		
		SharedPreferences sharedPreferences = this.getSharedPreferences("Login", Context.MODE_PRIVATE);
		String RoleType = sharedPreferences.getString("RoleType", "");
		// free-text names are encoded so they cannot add query parameters
		if(RoleType.equalsIgnoreCase("driver"))
		{	
			if(!text_driver_client.getText().toString().equals(""))
				searchstr = searchstr + "&clientName=" + Uri.encode(text_driver_client.getText().toString());
		}
		else
		{
			if(!text_driver_client.getText().toString().equals(""))
				searchstr = searchstr + "&driverName=" + Uri.encode(text_driver_client.getText().toString());
		}
		
		return searchstr;
	}
	
	private void SearchData(){
		
		// A new list activity is started on each search, and this screen stays on the back stack
		// beneath it.
		String Search = getSearchString();
		
		Intent intent = new Intent(this, TimeCardInvoiceListActivity.class);
		intent.putExtra("Search", Search);
		startActivity(intent);
	}
	
	private void funSetStatus() {
		String url = this.getResources().getString(R.string.web_api_url)
				+ "timeCardStatuses";
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		try {
			SharedPreferences sharedPreferences = this.getSharedPreferences(
					"Login", Context.MODE_PRIVATE);
			String Token = sharedPreferences.getString("Token", "");

			client.addHeader("Authorization", "Bearer " + Token);

			client.get(url, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {

					try {
						JSONArray driverTypes = response
								.getJSONArray("TimeCardStatuses");
						// One extra slot holds the placeholder, so three server statuses make four
						// spinner items, with server entry i landing at index i + 1.
						status = new SpinnerItem[driverTypes.length() + 1];

						status[0] = new SpinnerItem();
						status[0].setVal(0);
						status[0].setText("--Select--");

						for (int i = 0; i < driverTypes.length(); i++) {
							status[i + 1] = new SpinnerItem();
							JSONObject dclass = driverTypes.getJSONObject(i);

							// An absent key leaves that item's value or text at whatever
							// SpinnerItem defaults to.
							if (dclass.has("TimeCardStatusId")) {
								status[i + 1].setVal(dclass
										.getInt("TimeCardStatusId"));
							}

							if (dclass.has("TimeCardStatusName")) {
								status[i + 1].setText(dclass
										.getString("TimeCardStatusName"));
							}
						}

						// If the response lacks TimeCardStatuses, the catch below leaves the
						// spinner without an adapter, and searches then send statusId=0.
						SpinAdapter dtadapter = new SpinAdapter(
								TimeCardInvoiceSearchActivity.this,
								android.R.layout.simple_spinner_item, status);
						Spinner invoice_status = (Spinner)findViewById(R.id.invoice_status);
						invoice_status.setAdapter(dtadapter);
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					
					// Session handling follows the list screen: 440 retries this fetch after a
					// true checkLogin or else opens login, and 401 opens login. Other failures
					// show nothing to the user.
					Common chklogin = new Common();
					if(statusCode == 440)
					{
						if(chklogin.checkLogin())
						{
							funSetStatus();
						}
						else
						{
							Intent intent = new Intent(TimeCardInvoiceSearchActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
					if (statusCode == 401) {
						Intent intent = new Intent(TimeCardInvoiceSearchActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}
			});
		} catch (Exception e) {
			// Only exceptions thrown while the request is being set up reach this catch; network
			// failures go to onFailure instead.
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
}
