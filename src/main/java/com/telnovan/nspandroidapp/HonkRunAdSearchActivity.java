/*
 * Collects run-ad search criteria for one driver and hands them to HonkRunAdActivity as a query
 * fragment. onCreate reads DriverId and DriverName from the launching intent and shows the name.
 * It also wires the start-date field to a date picker, the clear button to emptying that field,
 * and the search button to SearchData. SearchData calls getSearchString, which reads the five
 * input fields at click time. It forwards the result with the driver extras so the next screen
 * keeps the same driver.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HonkRunAdSearchActivity extends MainActivity {
	EditText startdate;
    private SimpleDateFormat dateFormatter;
    DatePickerDialog startDatePickerDialog;
    ProgressDialog mDialog;
    Integer DriverId;
    String DriverName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_honk_run_ad_search);
		setMenu();
		
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);

		// Bundle.getInt yields 0 when the DriverId key is absent; both values are passed on
		// unchanged by SearchData.
		DriverId = getIntent().getExtras().getInt("DriverId");
		DriverName = getIntent().getExtras().getString("DriverName");
		
		TextView text_drivername = (TextView)findViewById(R.id.text_drivername);
		text_drivername.setText("Driver : "+DriverName);
		
		dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        startdate = (EditText) findViewById(R.id.text_start_date);
        // TYPE_NULL keeps the soft keyboard from opening, so the field is filled through the
        // picker and emptied through btnRemove.
        startdate.setInputType(InputType.TYPE_NULL);
        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// startDatePickerDialog is assigned further down in onCreate; a click can only
            	// arrive after onCreate returns, so the field is set by then.
            	startDatePickerDialog.show();
            }
        });

        // The picker starts on the current day's year, month and day.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it passes straight through,
                // and the MM pattern prints month 0 as 01. The time of day stays at the current
                // time but is not part of the output.
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        
        Button btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchData();
			}
		});
        
        ImageButton btnRemove = (ImageButton)findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
				text_start_date.setText("");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_honk_run_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void SearchData()
	{
		String searchString = getSearchString();
		Intent RunAdIntent = new Intent(this, HonkRunAdActivity.class);
		RunAdIntent.putExtra("Search", searchString);
		RunAdIntent.putExtra("DriverId", DriverId);
		RunAdIntent.putExtra("DriverName", DriverName);
		startActivity(RunAdIntent);
	}
	
	private String getSearchString()
	{
		// Each non-empty field adds "&Name=value", so the result is either empty or starts with
		// "&" and can be appended to an existing query. For example, run number 12 and city San
		// Jose give "&RunAdNumber=12&City=San%20Jose".
		String searchString = "";
		
		EditText text_run_no = (EditText)findViewById(R.id.text_run_no);
		EditText text_run_title = (EditText)findViewById(R.id.text_run_title);
		EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
		EditText text_city = (EditText)findViewById(R.id.text_city);
		EditText text_state = (EditText)findViewById(R.id.text_state);
		
		if(!text_run_no.getText().toString().equals(""))
		{
			// Values are trimmed before encoding, and Uri.encode escapes characters such as &, =
			// and spaces so a typed value cannot add or split parameters.
			searchString += "&RunAdNumber="+Uri.encode(text_run_no.getText().toString().trim());
		}
		if(!text_run_title.getText().toString().equals(""))
		{
			searchString += "&RunTitle="+Uri.encode(text_run_title.getText().toString().trim());
		}
		if(!text_start_date.getText().toString().equals(""))
		{
			// The date text is set by the picker in MM/dd/yyyy form and is appended as is, without
			// Uri.encode.
			searchString += "&RunStart="+text_start_date.getText().toString().trim();
		}
		if(!text_city.getText().toString().equals(""))
		{
			searchString += "&City="+Uri.encode(text_city.getText().toString().trim());
		}
		if(!text_state.getText().toString().equals(""))
		{
			searchString += "&StateCode="+Uri.encode(text_state.getText().toString().trim());
		}
		
		return searchString;
	}
}
