/*
 * Lets the user create a new run: loads the choice lists from the web API, fills the city and
 * state from a zip code, works out a confirmation deadline, checks the form and posts it as JSON.
 * onCreate wires the widgets and starts five list requests whose replies arrive later and fill the
 * SpinnerItem array fields, so the check step has to cope with spinners that have no selection
 * yet. Save runs funSetJSONParameters, which both checks the form and fills the shared
 * saveJsonParams field; SaveData then posts that field and opens RunDetailEditTabActivity for the
 * returned RunId. Every request sends the "Token" value from the "Login" preferences as a bearer
 * header, and list failures with status 440 or 401 lead to a retry or to LoginActivity.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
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
 * Implements OnClickListener itself so the five read-only date and time fields can share one
 * onClick that picks which picker dialog to show.
 */
public class RunAddActivity extends MainActivity implements OnClickListener {

	/**
	 * US-locale "MM/dd/yyyy" formatter used by all three date dialogs; funSetJSONParameters and
	 * CalculateConfirmDate split dates on "/" expecting exactly this month/day/year order.
	 */
	private SimpleDateFormat dateFormatter;
	/**
	 * Date and time fields kept as members so onClick can tell them apart by identity and the
	 * picker callbacks can write into them.
	 */
	EditText durdate, startdate, enddate, starttime, endtime;
	/**
	 * Built once in AssignDateTimeField and only shown from onClick, so AssignDateTimeField must
	 * run before any field can be clicked.
	 */
	DatePickerDialog startDatePickerDialog, durDatePickerDialog, endDatePickerDialog;
	TimePickerDialog startTimePickerDialog,endTimePickerDialog;
	/**
	 * Each array has a "--Select--" entry with value 0 at index 0, then one entry per server item.
	 * An array stays null until its request succeeds; LocType and Country each back two spinners.
	 */
	SpinnerItem[] driverClass,driverType,LocType,Country,frequency;
	/**
	 * Filled by funSetJSONParameters only when checks pass, then read by SaveData; a stale object
	 * from an earlier successful check is replaced on each new build.
	 */
	JSONObject saveJsonParams;
	/**
	 * Set from the save response and used for both the intent extra and the detail URL.
	 */
	int RunId;
	
	/**
	 * Order matters: the layout must be set before any findViewById, and the picker dialogs must
	 * exist before their fields can be clicked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_add);
		setMenu();
		
	    // US locale keeps the month digits and separators fixed whatever the device locale.
	    dateFormatter = new SimpleDateFormat("MM/dd/yyyy",Locale.US);

		// Makes the date and time fields read-only and creates their picker dialogs, all preset to
		// the current date and time.
		AssignDateTimeField();
		// Starts the asynchronous list requests; the spinners stay empty until each reply arrives.
		AssignDropdownFields();
		
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveData();
			}
		});
		
        // Zip fields are final so the focus listeners below can read them.
        final EditText text_pick_zip = (EditText) findViewById(R.id.text_pick_zip);
        final EditText text_drop_zip = (EditText) findViewById(R.id.text_drop_zip);
        
        // Looks up the city and state only when the pickup zip field loses focus with a non-empty
        // value, so typing each digit sends no request.
        text_pick_zip.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus == false && !text_pick_zip.getText().toString().equals("")){
		        	FillDetailsonZip("pick", text_pick_zip.getText().toString());	
		        }
			}
		});
        
        // Same lookup for the drop-off zip; the "drop" tag sends the result to the drop-off city
        // and state fields.
        text_drop_zip.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus == false && !text_drop_zip.getText().toString().equals("")){
		        	FillDetailsonZip("drop", text_drop_zip.getText().toString());	
		        }
			}
		});
        
        // Changing the "confirm within" hours refreshes the confirm-by field as soon as focus
        // leaves it.
        EditText text_conf_within = (EditText) findViewById(R.id.text_conf_within);
        text_conf_within.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus == false){
		        	CalculateConfirmDate();	
		        }
			}
		});
        
        EditText text_conf_by = (EditText) findViewById(R.id.text_conf_by);
        // TYPE_NULL stops the soft keyboard, leaving CalculateConfirmDate as the only thing that
        // writes this field.
        text_conf_by.setInputType(InputType.TYPE_NULL);

        // Trailer section starts hidden; only the driver type listener set up in funSetDriverType
        // shows it.
        final LinearLayout lyt_trailer = (LinearLayout) findViewById(R.id.lyt_trailer);
        lyt_trailer.setVisibility(View.GONE);
        
        // Recurring section is hidden until the recurring box is checked and hidden again when it
        // is cleared.
        final LinearLayout lyt_rec = (LinearLayout) findViewById(R.id.lyt_rec);
        lyt_rec.setVisibility(View.GONE);
        final CheckBox chk_rec = (CheckBox) findViewById(R.id.chk_rec);
        chk_rec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chk_rec.isChecked())
					lyt_rec.setVisibility(View.VISIBLE);
				else
					lyt_rec.setVisibility(View.GONE);
				
			}
		});

		// Both trip radios share one handler, because setColor reads the one-way state itself
		// rather than the clicked view.
		RadioButton radio_oneway = (RadioButton)findViewById(R.id.radio_oneway);
        RadioButton radio_roundtrip = (RadioButton)findViewById(R.id.radio_roundtrip);
        radio_oneway.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setColor();
			}
		});
        radio_roundtrip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setColor();
			}
		});
        // setChecked does not fire the click listener, so setColor is called directly to give the
        // drop-off labels their starting colour.
        radio_oneway.setChecked(true);
		setColor();
		
		// Formats phone digits as they are typed; funSetJSONParameters later checks the formatted
		// text with Common.isValidMobile.
		EditText text_pick_contact_phone = (EditText) findViewById(R.id.text_pick_contact_phone);		
		text_pick_contact_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());		

		EditText text_drop_contact_phone = (EditText) findViewById(R.id.text_drop_contact_phone);
		text_drop_contact_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}

	/**
	 * Clears every item before the superclass prepares the menu, so items inflated in
	 * onCreateOptionsMenu are removed before each display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_run_add, menu);
		return true;
	}

	/**
	 * Every selection goes to the superclass; the item id is read but not used here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Posts the form only when funSetJSONParameters returns true, since that call is also what
	 * fills saveJsonParams.
	 */
	private void SaveData(){		
		
		if (funSetJSONParameters()){
			try {
				
				AsyncHttpClient client = new AsyncHttpClient();
				
				// A missing token gives an empty string, so the header becomes "Bearer " with
				// nothing after it.
				SharedPreferences Login  = getSharedPreferences("Login", Context.MODE_PRIVATE);
				String token = Login.getString("Token", "");
	
				client.addHeader("Authorization", "Bearer " + token);
				
				// The base API URL comes from a string resource; "runs" is the create endpoint.
				String Url =  getResources().getString(R.string.web_api_url)+"runs";
				// The JSON text is sent as a UTF-8 body, and the content type is given separately
				// in the post call.
				StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
				// The handler runs after the request finishes, so the activity stays usable while
				// the save is in flight.
				client.post(this.getBaseContext(), Url, entity, "application/json", new JsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Toast.makeText(getApplicationContext(), "Run Saved Successfully", Toast.LENGTH_SHORT).show();
						 try {
							// If the reply has no RunId, the exception is printed and RunId keeps
							// its earlier value (0 on first save), which the URL and intent below
							// then use.
							RunId = response.getInt("RunId");
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
						 
					 	// Builds the detail URL as base + "runs/" + id; for example RunId 42 gives
					 	// "<base>runs/42".
					 	String Url =  getResources().getString(R.string.web_api_url) + "runs/" + RunId;
	
						// Opens the edit tabs for the new run, passing the id, its URL and the tab
						// label "Pay Method" as extras.
						Intent intent = new Intent(RunAddActivity.this, RunDetailEditTabActivity.class);
						intent.putExtra("RunId", RunId);
						intent.putExtra("Url", Url);
						intent.putExtra("position","Pay Method");
						startActivity(intent);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
						Toast.makeText(getApplicationContext(), "Error saving details. "+(response != null ? response.toString() : String.valueOf(throwable)), Toast.LENGTH_SHORT).show();	
					}
				});
				
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Ties each date and time field to a picker dialog; the fields take no typing and get their
	 * text only from the picker callbacks.
	 */
	private void AssignDateTimeField(){
        
		durdate = (EditText) findViewById(R.id.text_duration);
		startdate = (EditText) findViewById(R.id.text_start_date);
		starttime = (EditText) findViewById(R.id.text_start_time);
		enddate = (EditText) findViewById(R.id.text_end_date);
        endtime = (EditText) findViewById(R.id.text_end_time);
        
        // TYPE_NULL hides the keyboard, so a tap reaches onClick and opens the picker instead.
        durdate.setInputType(InputType.TYPE_NULL);
        startdate.setInputType(InputType.TYPE_NULL);
        starttime.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);
        endtime.setInputType(InputType.TYPE_NULL);

        durdate.setOnClickListener(this);
        startdate.setOnClickListener(this);
        starttime.setOnClickListener(this);
        enddate.setOnClickListener(this);
        endtime.setOnClickListener(this);
        
    
        // One Calendar snapshot sets the starting value of all five dialogs to the current date
        // and time.
        Calendar newCalendar = Calendar.getInstance();
        durDatePickerDialog = new DatePickerDialog(this, new OnDateSetListener() {
            @Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker gives a zero-based month, which Calendar.set also expects, so no
                // adjustment is needed before formatting to "MM/dd/yyyy".
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                durdate.setText(dateFormatter.format(newDate.getTime()));
            }

        },  newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // The start date feeds the confirmation deadline, so picking it also recalculates the
        // confirm-by field.
        startDatePickerDialog = new DatePickerDialog(this, new OnDateSetListener() {
            @Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
                
                CalculateConfirmDate();
            }

        },  newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // The end date is only read when saving; it has no effect on the confirmation deadline.
        endDatePickerDialog = new DatePickerDialog(this, new OnDateSetListener() {
            @Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                enddate.setText(dateFormatter.format(newDate.getTime()));
            }

        },  newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        
        // 24-hour picker (last argument true); the callback pads both parts to two digits, so hour
        // 9 minute 5 becomes "09:05".
        startTimePickerDialog = new TimePickerDialog(this,  new TimePickerDialog.OnTimeSetListener() {
        	
            @Override
            public void onTimeSet(TimePicker timePicker,int selectedHour, int selectedMinute) 
            {

            	String hr = String.valueOf(selectedHour);
            	if (selectedHour < 10)
            		hr = "0"+String.valueOf(selectedHour);
        		String min = String.valueOf(selectedMinute);
            	// Padding keeps the "HH:mm" shape that CalculateConfirmDate parses and that
            	// funSetJSONParameters copies into RunStart.
            	if (selectedMinute < 10)
            		min = "0"+String.valueOf(selectedMinute);
            	
            	starttime.setText( hr + ":" + min);
                // A new start time moves the deadline, so the confirm-by field is recalculated
                // here too.
                CalculateConfirmDate();
            }            
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);


        // Same padding as the start time, but the end time does not affect the confirmation
        // deadline.
        endTimePickerDialog = new TimePickerDialog(this,  new TimePickerDialog.OnTimeSetListener() {
        	
            @Override
            public void onTimeSet(TimePicker timePicker,int selectedHour, int selectedMinute) 
            {
            	String hr = String.valueOf(selectedHour);
            	if (selectedHour < 10)
            		hr = "0"+String.valueOf(selectedHour);
        		String min = String.valueOf(selectedMinute);
            	if (selectedMinute < 10)
            		min = "0"+String.valueOf(selectedMinute);
            	
            	endtime.setText( hr + ":" + min);
            }            
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);
	}
	
	/**
	 * Five separate requests start together with no set completion order; each fills its own
	 * spinners when its reply arrives.
	 */
	private void AssignDropdownFields(){
		funSetFrequency();
		funSetDriverClass();
		funSetDriverType();
		funSetLocationType();
		funSetCountry();
	}
	
	/**
	 * Compares view references, not ids, against the stored fields to choose which picker to open;
	 * other views do nothing.
	 */
	@Override
	public void onClick(View view) {
		
		if(view == durdate) {
			durDatePickerDialog.show();
	    } else if (view == startdate){
	    	startDatePickerDialog.show();
		} else if (view == starttime) {
			startTimePickerDialog.show();
      } else if (view == enddate){
    	  endDatePickerDialog.show();
      } else if (view == endtime) {
    	  endTimePickerDialog.show();
      }
	}
	
	
	/**
	 * Loads driver classes into the driver_class spinner behind a "--Select--" entry whose value 0
	 * later counts as nothing chosen.
	 */
	private void funSetDriverClass()
	{
		String url = getResources().getString(R.string.web_api_url) + "driverClasses";
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences Login  = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = Login.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
    		
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                 	try{
                		// A reply without a "DriverClasses" array throws JSONException, so the
                		// spinner gets no adapter and the array field is not replaced.
                		JSONArray driverClasses = response.getJSONArray("DriverClasses");                		
                		// One extra slot for the placeholder: three server entries give an array
                		// of length 4 with the server items at indices 1 to 3.
                		driverClass = new SpinnerItem[driverClasses.length() + 1];
                		
                		driverClass[0] = new SpinnerItem();
                		driverClass[0].setVal(0); driverClass[0].setText("--Select--");
                		
                		for (int i = 0; i < driverClasses.length(); i++){
                			driverClass[i+1] = new SpinnerItem();
                			JSONObject dclass = driverClasses.getJSONObject(i);
                			// A missing id or name key leaves that part of the item unset rather
                			// than failing the whole list.
                			if (dclass.has("DriverClassId"))                				
                				driverClass[i+1].setVal(dclass.getInt("DriverClassId"));
                			if (dclass.has("DriverClassName"))
                				driverClass[i+1].setText(dclass.getString("DriverClassName"));                			
                		}
                		SpinAdapter dcadapter = new SpinAdapter(RunAddActivity.this, android.R.layout.simple_spinner_item, driverClass);
                        final Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
                        driver_class.setAdapter(dcadapter);
                		
                	} catch (JSONException ex){
                		ex.printStackTrace();
                	}
                }

                // Status 440 re-requests the list when Common.checkLogin returns true and opens
                // LoginActivity otherwise; status 401 always opens LoginActivity; other failures
                // are not reported.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	// Builds a Common only to call checkLogin; the result picks between repeating
                	// this request and going to the login screen.
                	Common chklogin = new Common();
                	if (statusCode==440){
						if (chklogin.checkLogin())
							funSetDriverClass();
						else {
							Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
					if(statusCode==401){   
						Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
						startActivity(intent);
					}
                }
            });
        }
        catch (Exception ex)
        {
            // Catches exceptions thrown while setting up the request; failures reported later
            // arrive in onFailure instead.
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Loads driver types and also adds the listener that shows the trailer section for one type.
	 */
	private void funSetDriverType()
	{
		String url = getResources().getString(R.string.web_api_url) + "driverTypesForRun";
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences Login  = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = Login.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
    		
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                 	try{
                		// Expects the array under "DriverTypes"; the placeholder entry at index 0
                		// again has value 0.
                		JSONArray driverTypes = response.getJSONArray("DriverTypes");                		
                		driverType = new SpinnerItem[driverTypes.length() + 1];
                		
                		driverType[0] = new SpinnerItem();
                		driverType[0].setVal(0); driverType[0].setText("--Select--");
                		
                		for (int i = 0; i < driverTypes.length(); i++){
                			driverType[i+1] = new SpinnerItem();
                			JSONObject dclass = driverTypes.getJSONObject(i);
                			if (dclass.has("DriverTypeId"))
                				driverType[i+1].setVal(dclass.getInt("DriverTypeId"));
                			if (dclass.has("DriverTypeName"))
                				driverType[i+1].setText(dclass.getString("DriverTypeName"));                			
                		}
                		// The adapter is final so the selection listener can map a position back
                		// to its SpinnerItem.
                		final SpinAdapter dtadapter = new SpinAdapter(RunAddActivity.this, android.R.layout.simple_spinner_item, driverType);
                        final Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
                        driver_type.setAdapter(dtadapter);
                        // The listener is added only after the adapter is set, so the trailer
                        // section reacts to the first selection the spinner reports and to later
                        // ones.
                        driver_type.setOnItemSelectedListener(new OnItemSelectedListener(){
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view,
									int position, long id) {

								SpinnerItem dtype = dtadapter.getItem(position);
								LinearLayout lyt_trailer = (LinearLayout) findViewById(R.id.lyt_trailer);
								
								// Exact, case-sensitive match on the displayed name; any other
								// type, including the placeholder, hides the trailer section.
								if (dtype.getText().toString().equals("Owner Operator W/ Authority")){
									lyt_trailer.setVisibility(View.VISIBLE);
								} else {
									lyt_trailer.setVisibility(View.GONE);
								}
								
							}
							@Override
							public void onNothingSelected(AdapterView<?> adapter) {
								
							}}
                    	);

                	} catch (JSONException ex){
                		
                	}
                }

                // Same 440 retry and 401 login handling as the driver class request.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	Common chklogin = new Common();
                	if (statusCode==440){
						if (chklogin.checkLogin())
							funSetDriverType();
						else {
							Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
					if(statusCode==401){
						Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
						startActivity(intent);
					}
                }
            });
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

	}
	
	/**
	 * Loads location types once and shares one adapter between the pickup and drop-off type
	 * spinners.
	 */
	private void funSetLocationType()
	{
		String url = getResources().getString(R.string.web_api_url) + "locationTypes";
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences Login  = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = Login.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
    		
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                 	try{
                		// Expects the array under "LocationTypes"; ids come from "LocationTypeId"
                		// and names from "LocationTypeName".
                		JSONArray LocTypes = response.getJSONArray("LocationTypes");                		
                		LocType = new SpinnerItem[LocTypes.length() + 1];
                		
                		LocType[0] = new SpinnerItem();
                		LocType[0].setVal(0); LocType[0].setText("--Select--");
                		
                		for (int i = 0; i < LocTypes.length(); i++){
                			LocType[i+1] = new SpinnerItem();
                			JSONObject dclass = LocTypes.getJSONObject(i);
                			if (dclass.has("LocationTypeId"))
                				LocType[i+1].setVal(dclass.getInt("LocationTypeId"));
                			if (dclass.has("LocationTypeName"))
                				LocType[i+1].setText(dclass.getString("LocationTypeName"));                			
                		}
                		// Sharing one adapter means both spinners list the same entries while each
                		// keeps its own selection.
                		SpinAdapter locadapter = new SpinAdapter(RunAddActivity.this, android.R.layout.simple_spinner_item, LocType);
                        Spinner pick_type = (Spinner) findViewById(R.id.pick_loc_type);
                        pick_type.setAdapter(locadapter);
        
                        Spinner drop_type = (Spinner) findViewById(R.id.drop_loc_type);
                        drop_type.setAdapter(locadapter);
                        
                	} catch (JSONException ex){
                		ex.printStackTrace();
                	}
                }

                // Same 440 retry and 401 login handling as the other list requests.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	Common chklogin = new Common();
                	if (statusCode==440){
						if (chklogin.checkLogin())
							funSetLocationType();
						else {
							Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
					if(statusCode==401){
						Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
						startActivity(intent);
					}
                }
            });
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

	}
		
	/**
	 * Loads countries into both the pickup and drop-off country spinners through one shared
	 * adapter.
	 */
	private void funSetCountry()
	{
		String url = getResources().getString(R.string.web_api_url) + "countries";
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences Login  = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = Login.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
    		
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                 	try{
                		// Expects the array under "Countries", keyed by "CountryId" and
                		// "CountryName".
                		JSONArray Countries = response.getJSONArray("Countries");                		
                		Country = new SpinnerItem[Countries.length() + 1];
                		
                		Country[0] = new SpinnerItem();
                		Country[0].setVal(0); Country[0].setText("--Select--");
                		
                		for (int i = 0; i < Countries.length(); i++){
                			Country[i+1] = new SpinnerItem();
                			JSONObject dclass = Countries.getJSONObject(i);
                			if (dclass.has("CountryId"))
                				Country[i+1].setVal(dclass.getInt("CountryId"));
                			if (dclass.has("CountryName"))
                				Country[i+1].setText(dclass.getString("CountryName"));                			
                		}
                		// Both country spinners start on the placeholder, which is left out of the
                		// payload when it is still selected at save time.
                		SpinAdapter ctryadapter = new SpinAdapter(RunAddActivity.this, android.R.layout.simple_spinner_item, Country);
                        Spinner pick_type = (Spinner) findViewById(R.id.pick_country);
                        pick_type.setAdapter(ctryadapter);
        
                        Spinner drop_type = (Spinner) findViewById(R.id.drop_country);
                        drop_type.setAdapter(ctryadapter);
                        
                	} catch (JSONException ex){
                		ex.printStackTrace();
                	}
                }

                // Same 440 retry and 401 login handling as the other list requests.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	Common chklogin = new Common();
                	if (statusCode==440){
						if (chklogin.checkLogin())
							funSetCountry();
						else {
							Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
					if(statusCode==401){
						Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
						startActivity(intent);
					}
                }
            });
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

	}
	
	/**
	 * Checks the form and, only when every check passes, rebuilds saveJsonParams. Returns true
	 * only after the build step runs. Each failure marks just the first failing field, so the user
	 * fixes one problem per save.
	 */
	private boolean funSetJSONParameters(){
		
		boolean valid = true;
		SpinnerItem driverclass,drivertype,pickloctype,pickcountry,droploctype,dropcountry,frequency;
		
        // getSelectedItem returns null while a spinner has no adapter, which is why these are
        // null-checked before any getVal call.
        Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
        driverclass = (SpinnerItem) driver_class.getSelectedItem();

        Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
        drivertype = (SpinnerItem) driver_type.getSelectedItem();
    
        Spinner pick_loc_type = (Spinner) findViewById(R.id.pick_loc_type);
        pickloctype = (SpinnerItem) pick_loc_type.getSelectedItem();

        Spinner pick_country = (Spinner) findViewById(R.id.pick_country);
        pickcountry = (SpinnerItem) pick_country.getSelectedItem();
        
        Spinner drop_loc_type = (Spinner) findViewById(R.id.drop_loc_type);
        droploctype = (SpinnerItem) drop_loc_type.getSelectedItem();

        Spinner drop_country = (Spinner) findViewById(R.id.drop_country);
        dropcountry = (SpinnerItem) drop_country.getSelectedItem();

        Spinner spin_freq = (Spinner) findViewById(R.id.spin_freq);
        frequency = (SpinnerItem) spin_freq.getSelectedItem();

        
        CheckBox chk_team_run = (CheckBox) findViewById(R.id.chk_team_run);
        CheckBox chk_rec = (CheckBox) findViewById(R.id.chk_rec);
        CheckBox chk_trailer = (CheckBox) findViewById(R.id.chk_trailer); 
        CheckBox chk_criminal = (CheckBox) findViewById(R.id.chk_criminal_check); 

        EditText text_run_title = (EditText) findViewById(R.id.text_run_title);
        EditText text_no_stops = (EditText) findViewById(R.id.text_no_stops);
        EditText text_equip_type = (EditText) findViewById(R.id.text_equip_type);
        EditText text_start_date = (EditText) findViewById(R.id.text_start_date);
        EditText text_duration = (EditText) findViewById(R.id.text_duration);
        EditText text_start_time = (EditText) findViewById(R.id.text_start_time);
        EditText text_end_date = (EditText) findViewById(R.id.text_end_date);
        EditText text_end_time = (EditText) findViewById(R.id.text_end_time);
        EditText text_load_desc = (EditText) findViewById(R.id.text_load_desc);
        EditText text_pick_contact_name = (EditText) findViewById(R.id.text_pick_contact_name);
        EditText text_pick_contact_phone = (EditText) findViewById(R.id.text_pick_contact_phone);
        EditText text_pick_add1 = (EditText) findViewById(R.id.text_pick_add1);
        EditText text_pick_zip = (EditText) findViewById(R.id.text_pick_zip);
        EditText text_pick_city = (EditText) findViewById(R.id.text_pick_city);
        EditText text_pick_state = (EditText) findViewById(R.id.text_pick_state);
        EditText text_drop_contact_name = (EditText) findViewById(R.id.text_drop_contact_name);
        EditText text_drop_contact_phone = (EditText) findViewById(R.id.text_drop_contact_phone);
        EditText text_drop_add1 = (EditText) findViewById(R.id.text_drop_add1);
        EditText text_drop_zip = (EditText) findViewById(R.id.text_drop_zip);
        EditText text_drop_city = (EditText) findViewById(R.id.text_drop_city);
        EditText text_drop_state = (EditText) findViewById(R.id.text_drop_state);
        EditText text_special_inst = (EditText) findViewById(R.id.text_special_inst);
        EditText text_hiring_criteria = (EditText) findViewById(R.id.text_hiring_criteria);
        EditText text_conf_within = (EditText) findViewById(R.id.text_conf_within);
        EditText text_conf_by = (EditText) findViewById(R.id.text_conf_by);
              
        RadioButton radio_roundtrip = (RadioButton)findViewById(R.id.radio_roundtrip); 
        RadioButton radio_oneway = (RadioButton)findViewById(R.id.radio_oneway); 

        

		// The title, start date and end date are checked first, before any date is parsed, so an
		// empty date never reaches split.
		if (text_run_title.getText().toString().trim().equals("")){
			valid = false; text_run_title.setError("Run title is required!");
		} else if (text_start_date.getText().toString().trim().equals("")){
			valid = false; text_start_date.setError("Run start date is required!");
		} else if (text_end_date.getText().toString().trim().equals("")){
			valid = false; text_end_date.setError("Run end date is required!");
		} else {
			// Splits "MM/dd/yyyy" into [month, day, year]; the pickers always give this shape
			// because the fields cannot be typed in.
			String[] sdate = text_start_date.getText().toString().split("/");
			String[] stime,etime;
	        // An empty time counts as midnight for RunStart, so "00:00" gives hour "00" and minute
	        // "00".
	        if (text_start_time.getText().toString().equals(""))
	        	stime = "00:00".toString().split(":");
	        else
	        	stime = text_start_time.getText().toString().split(":");

	        
			String[] edate = text_end_date.getText().toString().split("/");
	        if (text_end_time.getText().toString().equals(""))
	        	etime = "00:00".toString().split(":");
	        else
	        	etime = text_end_time.getText().toString().split(":");

	        // Reorders to year-month-day with a literal T and ":00" seconds; month "03", day "09",
	        // year Y at "14:30" gives "Y-03-09T14:30:00".
	        String  RunStart = sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T" + stime[0] + ":" + stime[1] + ":00";
	        String  RunEnd = edate[2] + "-" + edate[0] + "-" + edate[1] + "T" + etime[0] + ":" + etime[1] + ":00";
	        
			// Joins the displayed date and time for java.util.Date string parsing; with an empty
			// time the string ends in a single space.
			String RunStartDate = text_start_date.getText().toString() + " " + text_start_time.getText().toString();
			String RunEndDate = text_end_date.getText().toString() + " " + text_end_time.getText().toString();
			
				// The start must be strictly later than the current moment; a start equal to now
				// is also refused.
				if (new Date(RunStartDate).compareTo(new Date()) <= 0){
					valid = false; text_start_date.setError("Run start date should be future date!");
				} else if (new Date(RunStartDate).compareTo(new Date(RunEndDate)) > 0){	
					valid = false; text_start_date.setError("Run end date should be greater start date!");
				} else if (drivertype == null || driverclass == null || pickloctype == null || pickcountry == null
						|| droploctype == null || dropcountry == null || frequency == null){
					valid = false;
					Toast.makeText(getApplicationContext(), "Lists are still loading, please try again", Toast.LENGTH_SHORT).show();
				} else if (drivertype.getVal() == 0){
					valid = false;
    				// Marks the spinner's shown row in red with an error icon; this changes only
    				// that row view, not the item in the adapter.
    				TextView errorText = (TextView)driver_type.getSelectedView();
    				errorText.setError("anything here, just to add the icon");
    				errorText.setTextColor(Color.RED);
    				errorText.setText("Select driver type");
				} else {
					
					// A recurring run also needs a frequency and a span of at most 30 days; these
					// failures return at once.
					if (chk_rec.isChecked()){
						if (frequency.getVal() == 0){
		    				TextView errorText = (TextView)spin_freq.getSelectedView();
		    				errorText.setError("anything here, just to add the icon");
		    				errorText.setTextColor(Color.RED);
		    				errorText.setText("Select frequency");
		    				return false;
						}
											
						// Whole days by integer division: an end 31 days after the start gives 31
						// and is refused, while 30 days and 23 hours gives 30 and passes.
						long diff = new Date(RunEndDate).getTime() - new Date(RunStartDate).getTime();
						if (diff / (24 * 60 * 60 * 1000) >30){
							text_end_date.setError("Run duration cannot be more than 30 days");
		    				return false;
						}
					}
					// The driver class and pickup fields are checked in order; only the first one
					// missing gets an error.
					if (driverclass.getVal() == 0){
	    				valid = false;
	    				TextView errorText = (TextView)driver_class.getSelectedView();
	    				errorText.setError("anything here, just to add the icon");
	    				errorText.setTextColor(Color.RED);
	    				errorText.setText("Select driver class");
					} else if (text_load_desc.getText().toString().equals("")){
						valid = false; text_load_desc.setError("Load Description is required!");
					} else if (pickloctype.getVal() == 0){
	    				valid = false;
	    				TextView errorText = (TextView)pick_loc_type.getSelectedView();
	    				errorText.setError("anything here, just to add the icon");
	    				errorText.setTextColor(Color.RED);
	    				errorText.setText("Select pickup location type");
					} else if (text_pick_contact_name.getText().toString().equals("")){
						valid = false; text_pick_contact_name.setError("Pick Contact Name is required!");
					} else if (text_pick_add1.getText().toString().equals("")){
						valid = false; text_pick_add1.setError("Pick Address is required!");
					} else if (text_pick_city.getText().toString().equals("")){
						valid = false; text_pick_city.setError("Pick City is required!");
					} else if (text_pick_state.getText().toString().equals("")){
						valid = false; text_pick_state.setError("Pick State is required!");
					} else if (text_pick_zip.getText().toString().equals("")){
						valid = false; text_pick_zip.setError("Pick Zip is required!");
					} else {
		        	
						// The drop-off location type and address are required only for a one-way
						// run; with round trip checked they may stay empty.
						if (!radio_roundtrip.isChecked()){
							if (droploctype.getVal() == 0){
			    				valid = false;
			    				TextView errorText = (TextView)drop_loc_type.getSelectedView();
			    				errorText.setError("anything here, just to add the icon");
			    				errorText.setTextColor(Color.RED);
			    				errorText.setText("Select drop location type");
								return false;
							} else if (text_drop_contact_name.getText().toString().equals("")){
								valid = false; text_drop_contact_name.setError("Drop Contact Name is required!");
								return false;
							} else if (text_drop_add1.getText().toString().equals("")){
								valid = false; text_drop_add1.setError("Drop Address is required!");
								return false;
							} else if (text_drop_city.getText().toString().equals("")){
								valid = false; text_drop_city.setError("Drop City is required!");
								return false;
							} else if (text_drop_state.getText().toString().equals("")){
								valid = false; text_drop_state.setError("Drop State is required!");
								return false;
							} else if (text_drop_zip.getText().toString().equals("")){
								valid = false; text_drop_zip.setError("Drop Zip is required!");
								return false;
							}
						}
						
						// Phone numbers are optional; only a non-empty number must pass
						// Common.isValidMobile, the pickup phone before the drop-off phone.
						if (!text_pick_contact_phone.getText().toString().equals("") && !Common.isValidMobile(text_pick_contact_phone.getText().toString())){
							valid = false; text_pick_contact_phone.setError("Phone # is not valid!");
						} else if (!text_drop_contact_phone.getText().toString().equals("") && !Common.isValidMobile(text_drop_contact_phone.getText().toString())){
							valid = false; text_drop_contact_phone.setError("Phone # is not valid!");
						} else {


				        // Turns the confirm-by text from "MM/dd/yyyy HH:mm" into
				        // "yyyy-MM-ddTHH:mm"; an empty or unparsable field leaves confbydate as an
				        // empty string.
				        String confbydate = "";
				        
				    	try{
				            Date date = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(text_conf_by.getText().toString());
				    		confbydate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date).replace(" ", "T");
				    	} catch (Exception ignore){
				    		
				    	}
				        
				        try {
							// A new object each time, so fields from an earlier build never carry
							// over.
							saveJsonParams = new JSONObject();				        
				        saveJsonParams.put("RunTitle", text_run_title.getText());
						saveJsonParams.put("LoadDescription", text_load_desc.getText());
						saveJsonParams.put("PickUpContactName", text_pick_contact_name.getText());
						saveJsonParams.put("PickUpContactPhone", text_pick_contact_phone.getText());
						saveJsonParams.put("DropOffContactName", text_drop_contact_name.getText());
						saveJsonParams.put("DropOffContactPhone", text_drop_contact_phone.getText());
						saveJsonParams.put("RunStart", RunStart);
						saveJsonParams.put("RunEnd", RunEnd);
						saveJsonParams.put("RunStops", text_no_stops.getText().toString());
						saveJsonParams.put("IsTrailerProvided", chk_trailer.isChecked());
						saveJsonParams.put("IsRecurring", chk_rec.isChecked());
						saveJsonParams.put("IsTeamRun", chk_team_run.isChecked());
						saveJsonParams.put("EquipmentType", text_equip_type.getText().toString());
						saveJsonParams.put("SpecialInstructions", text_special_inst.getText().toString());
						saveJsonParams.put("HiringCriteria", text_hiring_criteria.getText().toString());
						saveJsonParams.put("RunDuration", text_duration.getText().toString());
						saveJsonParams.put("CriminalBackgroundCheckRequired", chk_criminal.isChecked());
						saveJsonParams.put("IsRoundTrip", radio_roundtrip.isChecked());
				        saveJsonParams.put("ConfirmationWithin", text_conf_within.getText().toString());
				        saveJsonParams.put("ConfirmationByDate", confbydate);
					    	
						// Each lookup is sent as a nested object holding only its id, and only
						// when something other than the placeholder is chosen.
						if (driverclass.getVal() != 0){
							JSONObject driverClass = new JSONObject();
							driverClass.put("DriverClassId",driverclass.getVal());
							saveJsonParams.put("DriverClass", driverClass);
						}
						if (drivertype.getVal() != 0){
							JSONObject driverType = new JSONObject();
							driverType.put("DriverTypeId",drivertype.getVal());
							saveJsonParams.put("DriverType", driverType);
						}
						if (pickloctype.getVal() != 0){
							JSONObject PickUpLocationType = new JSONObject();
							PickUpLocationType.put("LocationTypeId",pickloctype.getVal());
							saveJsonParams.put("PickUpLocationType", PickUpLocationType);
						}
						if (droploctype.getVal() != 0){
							JSONObject DropOffLocationType = new JSONObject();
							DropOffLocationType.put("LocationTypeId",droploctype.getVal());
							saveJsonParams.put("DropOffLocationType", DropOffLocationType);
						}

						// The pickup address is always included; its country is nested only when
						// one is chosen.
						JSONObject PickUpAddress = new JSONObject();
						PickUpAddress.put("Address1",text_pick_add1.getText());
						PickUpAddress.put("City",text_pick_city.getText());
						PickUpAddress.put("ZipCode",text_pick_zip.getText());
						PickUpAddress.put("StateCode",text_pick_state.getText());
						
						if (pickcountry.getVal() != 0){		
												
							JSONObject pickCountry = new JSONObject();
							pickCountry.put("CountryId",pickcountry.getVal());
							
							PickUpAddress.put("Country", pickCountry);
						}
						
						saveJsonParams.put("PickUpAddress",PickUpAddress);

						// The drop-off address is always included, even for a round trip where its
						// fields may be empty.
						JSONObject DropOffAddress = new JSONObject();
						DropOffAddress.put("Address1",text_drop_add1.getText());
						DropOffAddress.put("City",text_drop_city.getText());
						DropOffAddress.put("ZipCode",text_drop_zip.getText());
						DropOffAddress.put("StateCode",text_drop_state.getText());

						if (dropcountry.getVal() != 0){
							JSONObject dropCountry = new JSONObject();
							dropCountry.put("CountryId",dropcountry.getVal());
							DropOffAddress.put("Country",dropCountry);
						}
							
						saveJsonParams.put("DropOffAddress",DropOffAddress);	
						
						// RunFrequency is nested only when chosen, so a non-recurring run with no
						// frequency leaves the key out.
						if (frequency.getVal() != 0){
							JSONObject RunFrequency = new JSONObject();
							RunFrequency.put("RunFrequencyId",frequency.getVal());	
							saveJsonParams.put("RunFrequency", RunFrequency);
						}
										
				        } catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached only when every check above has passed.
						valid = true;
					}
				}
			}
		}

		return valid;	
	}
	
	/**
	 * Loads run frequencies into spin_freq; value 0 on the placeholder is what the recurring check
	 * refuses.
	 */
	private void funSetFrequency()
	{
		String url = getResources().getString(R.string.web_api_url) + "runFrequencies";
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences Login  = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = Login.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
    		
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                 	try{
                		// Expects the array under "RunFrequencies", keyed by "RunFrequencyId" and
                		// "RunFrequencyName".
                		JSONArray frequencies = response.getJSONArray("RunFrequencies");                		
                		frequency = new SpinnerItem[frequencies.length() + 1];
                		
                		frequency[0] = new SpinnerItem();
                		frequency[0].setVal(0); frequency[0].setText("--Select--");
                		
                		for (int i = 0; i < frequencies.length(); i++){
                			frequency[i+1] = new SpinnerItem();
                			JSONObject dclass = frequencies.getJSONObject(i);
                			if (dclass.has("RunFrequencyId"))                				
                				frequency[i+1].setVal(dclass.getInt("RunFrequencyId"));
                			if (dclass.has("RunFrequencyName"))
                				frequency[i+1].setText(dclass.getString("RunFrequencyName"));                			
                		}
                		SpinAdapter dcadapter = new SpinAdapter(RunAddActivity.this, android.R.layout.simple_spinner_item, frequency);
                        final Spinner spin_freq = (Spinner) findViewById(R.id.spin_freq);
                        spin_freq.setAdapter(dcadapter);
                		
                	} catch (JSONException ex){
                		ex.printStackTrace();
                	}
                }

                // Same 440 retry and 401 login handling as the other list requests.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	Common chklogin = new Common();
                	if (statusCode==440){
						if (chklogin.checkLogin())
							funSetFrequency();
						else {
							Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
					if(statusCode==401){
						Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
						startActivity(intent);
					}
                }
            });
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Looks up a zip code and writes the returned state and city into the pickup fields when type
	 * is "pick" (any case) and into the drop-off fields for any other type.
	 */
	private void FillDetailsonZip(final String type, final String ZipCode){
		// The zip code is added to the query string as typed.
		String url = getResources().getString(R.string.web_api_url) + "zipCodes?zipCode=" + ZipCode;
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            SharedPreferences Login  = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = Login.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
    		
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                	// type and ZipCode are final so the handler can read them and a 440 retry can
                	// repeat the same lookup.
                	if (type.equalsIgnoreCase("pick")){
                		EditText text_pick_city = (EditText) findViewById(R.id.text_pick_city);
                		EditText text_pick_state = (EditText) findViewById(R.id.text_pick_state);
                		try {
                			// Only keys present in the reply overwrite a field; a reply with just
                			// "City" leaves the typed state as it is.
                			if (response.has("State"))
    							text_pick_state.setText(response.getString("State"));
                			if (response.has("City"))
    							text_pick_city.setText(response.getString("City"));
    						
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
                	} else {
                		EditText text_drop_city = (EditText) findViewById(R.id.text_drop_city);
                		EditText text_drop_state = (EditText) findViewById(R.id.text_drop_state);
                		try {
                			if (response.has("State"))
    							text_drop_state.setText(response.getString("State"));
    						if (response.has("City"))
    							text_drop_city.setText(response.getString("City"));
    						
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
                		
                	}
                }

                // On 440 the same zip lookup is repeated when checkLogin returns true; 401 opens
                // LoginActivity; other failures leave the fields as they are.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                	Common chklogin = new Common();
                	if (statusCode==440){
						if (chklogin.checkLogin())
							FillDetailsonZip(type,ZipCode);
						else {
							Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}			
					if(statusCode==401){     
						Intent intent = new Intent(RunAddActivity.this, LoginActivity.class);
						startActivity(intent);
					}
                }
            });
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
		
	}
	
	/**
	 * Colours the drop-off labels red when one-way is checked, matching the fields that
	 * funSetJSONParameters then requires, and restores the normal colour for round trip.
	 */
	private void setColor(){
		RadioButton radio_oneway = (RadioButton)findViewById(R.id.radio_oneway); 
		
		TextView lbl_drop_contact_name = (TextView) findViewById(R.id.lbl_drop_contact_name);
		TextView lbl_drop_contact_phone = (TextView) findViewById(R.id.lbl_drop_contact_phone);
		TextView lbl_drop_add1 = (TextView) findViewById(R.id.lbl_drop_add1);
		TextView lbl_drop_zip = (TextView) findViewById(R.id.lbl_drop_zip);
		TextView lbl_drop_city = (TextView) findViewById(R.id.lbl_drop_city);
		TextView lbl_drop_state = (TextView) findViewById(R.id.lbl_drop_state);
		TextView lbl_drop_loc_type = (TextView) findViewById(R.id.lbl_drop_loc_type);
	       
        // The drop-off phone label is never recoloured, so its current colour serves as the
        // original to restore the other labels to.
        ColorStateList oldColors =  lbl_drop_contact_phone.getTextColors();
        if (radio_oneway.isChecked()){
        	lbl_drop_contact_name.setTextColor(getResources().getColor(R.color.red));
        	lbl_drop_add1.setTextColor(getResources().getColor(R.color.red));
        	lbl_drop_zip.setTextColor(getResources().getColor(R.color.red));
        	lbl_drop_city.setTextColor(getResources().getColor(R.color.red));
        	lbl_drop_state.setTextColor(getResources().getColor(R.color.red));
        	lbl_drop_loc_type.setTextColor(getResources().getColor(R.color.red));
        } else {
        	lbl_drop_contact_name.setTextColor(oldColors.getDefaultColor());
        	lbl_drop_add1.setTextColor(oldColors.getDefaultColor());
        	lbl_drop_zip.setTextColor(oldColors.getDefaultColor());
        	lbl_drop_city.setTextColor(oldColors.getDefaultColor());
        	lbl_drop_state.setTextColor(oldColors.getDefaultColor());
        	lbl_drop_loc_type.setTextColor(oldColors.getDefaultColor());
        }
        
	}
	
    // Confirmation deadline is the run start minus the "confirm within" hours
    private void CalculateConfirmDate(){
    	
		// Rebuilds the confirm-by value from the current start date, start time and hour count
		// every time it runs, so calling it twice gives the same result.
		EditText text_conf_within = (EditText) findViewById(R.id.text_conf_within);
		EditText text_conf_by = (EditText) findViewById(R.id.text_conf_by);
    	
		// With no start date there is nothing to count back from, and the confirm-by field keeps
		// its current text.
		if (startdate.getText().toString().equals(""))
			return;

		String[] sdate = startdate.getText().toString().split("/");
        String[] stime;
        // An empty start time counts as midnight, as in funSetJSONParameters.
        if (starttime.getText().toString().equals(""))
        	stime = "00:00".toString().split(":");
        else
        	stime = starttime.getText().toString().split(":");

        Calendar newDate = Calendar.getInstance();
        // Calendar months start at zero, so the month from the text is reduced by one; "03" sets
        // index 2. Seconds and milliseconds stay at the current time but are not shown in the
        // output.
        newDate.set(Integer.parseInt(sdate[2]), Integer.parseInt(sdate[0])-1, Integer.parseInt(sdate[1]), Integer.parseInt(stime[0]), Integer.parseInt(stime[1]) );
        
        // An empty field means zero hours, so the confirm-by time equals the run start.
        int confwithin = 0;
        if (!text_conf_within.getText().toString().equals("")){
        	// Negated so the add below counts back; text that is not an integer throws
        	// NumberFormatException here.
        	confwithin = -Integer.parseInt(text_conf_within.getText().toString());
        }
        // Adding negative hours rolls across days: a start at 01:00 with 3 hours gives 22:00 on
        // the previous day.
        newDate.add(Calendar.HOUR_OF_DAY, confwithin);
        // Writes "MM/dd/yyyy HH:mm", the exact pattern funSetJSONParameters parses when building
        // ConfirmationByDate.
        SimpleDateFormat datetimeFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm",Locale.US);
		text_conf_by.setText(datetimeFormatter.format(newDate.getTime()));

    }
	
}
