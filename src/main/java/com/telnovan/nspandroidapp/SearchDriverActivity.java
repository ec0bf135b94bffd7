/*
 * Runs a driver search screen. It fetches lookup lists from the web API for driver class, driver
 * type, experience slot, equipment skills and saved searches, and fills spinners and a checkbox
 * list with them. Each fetch runs asynchronously with the bearer token from the "Login"
 * preferences; on status 440 or 401 it either retries or opens the login screen. getSearchJSON is
 * the single place where the form is read: its JSON is either passed to DriverListActivity or
 * posted as a named saved search, and SetDetails with CheckSkills write a stored filter back into
 * the same widgets. The key names written by getSearchJSON and read by SetDetails must stay in
 * step.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lookup arrays and adapters below are filled by asynchronous response callbacks, so each
 * stays null until its matching response has arrived.
 */
public class SearchDriverActivity extends MainActivity {
	
	/**
	 * These arrays back the spinners. Index 0 is a placeholder item with value 0 and text
	 * "--Select--", and the server rows follow from index 1.
	 */
	SpinnerItem[]  driverClass;
	SpinnerItem[]  driverType;
	SpinnerItem[]  expSlot;
	SpinnerItem[]  savedSearch;
	/**
	 * The adapters are kept as fields because SetDetails maps a stored id back to a spinner
	 * position through them. A saved search can only be applied once these have been created by
	 * their loaders.
	 */
	SpinAdapter dcadapter;
	SpinAdapter dtadapter;
	
	SpinAdapter slotadapter;
	
	/**
	 * This is a fixed three-way choice for team driving: -1 means no filter, 1 means yes and 0
	 * means no. getSearchJSON writes -1 as a JSON null.
	 */
	SpinnerItem[] TeamRun;
	SpinAdapter teamdadapter;
	
	/**
	 * The dialog is shown only while the equipment skill list loads. It is not cancelable, so the
	 * screen stays blocked until that request succeeds or fails.
	 */
	ProgressDialog mDialog;

	/**
	 * The flag is read from the launching intent and forwarded unchanged to DriverListActivity by
	 * SearchData.
	 */
	Boolean isApproved;
	
	/**
	 * getSearchJSON sets this to the text of the last filter it found filled in, or to empty when
	 * none is set. SaveSearch uses it only to decide whether there is anything to save.
	 */
	String searchparam = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_driver);

		setMenu();
		
		// The dialog is created once here and reused. GetEquipmentSkills shows it and dismisses it
		// in both of its callbacks.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		
		// Bundle - Send Approved or Not
		isApproved = getIntent().getExtras().getBoolean("Approved");

		
		//Get Driver Classes
		funSetDriverClass();
		
		//Get Driver Type
		funSetDriverType();
		
		//Team Runs
		funSetTeamRun();
		
		//Equipment Skills
		GetEquipmentSkills();
		
		//Get Experience Slots
		funSetExpSlot();
		
		//Saved Searches
		funSavedSearch();
		
		// The loaders above only start requests, and their responses arrive later in any order.
		// The buttons can therefore be pressed before every spinner is filled.
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {                    
		    public void onClick(View v) {
		    	SearchData();
		    }
		});
		
		// Saving first reads the form through getSearchJSON. It opens the name dialog only when at
		// least one filter set a search parameter.
		Button btnSaveSearch = (Button) findViewById(R.id.btnSaveSearch);
		btnSaveSearch.setOnClickListener(new View.OnClickListener() {                    
		    public void onClick(View v) {
		    	SaveSearch();
		    }
		});
		
		// Scroll in Child Linear Layout
	    final ScrollView scrollequip = (ScrollView) findViewById(R.id.scrollView1);
	    
	    // The skill list sits in a ScrollView nested inside the page. Asking the parent not to
	    // intercept lets the inner list scroll on a drag instead of the outer page taking the
	    // gesture.
	    scrollequip.setOnTouchListener(new View.OnTouchListener() 
	    {
	        public boolean onTouch(View v, MotionEvent event) 
	        {       
	            v.getParent().requestDisallowInterceptTouchEvent(true); 
	            // Returning false leaves the event unconsumed, so the ScrollView still performs
	            // its own scrolling.
	            return false;
	        }
	    });
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search_driver, menu);
		// Returning true makes the inflated menu_search_driver items show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action. Every other item is handled by
		// MainActivity.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads driver classes into the driver_class spinner. The request is asynchronous, so this
	 * method returns before the spinner is filled; the adapter built on success is kept in
	 * dcadapter.
	 */
	private void funSetDriverClass()
	{
		//Get Driver Classes
		String url = getResources().getString(R.string.web_api_url)+"driverClasses";
		AsyncHttpClient client = new AsyncHttpClient();		
				
		try
		{
			//Get Token from Preference
			SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE); 
			// A missing token gives an empty string, so the header becomes just "Bearer ". A
			// rejection from the server then arrives in onFailure.
			String token = pref.getString("Token", "");
			
			client.addHeader("Authorization", "Bearer "+token);	
			client.get(url, new JsonHttpResponseHandler() {
	    		@Override
	    		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
	    				JSONObject response) {     
	    			
				    		try {
				    		
					                JSONArray driverClasses = response.getJSONArray("DriverClasses");
					                // The array has one extra slot for the placeholder. For
					                // example, a response with 4 classes gives an array of 5, with
					                // the classes at indexes 1 to 4.
					                driverClass = new SpinnerItem[driverClasses.length()+1];
					                //Default Text
					                driverClass[0] = new SpinnerItem();
					                // Value 0 marks "no choice". getSearchJSON writes null for it,
					                // and SetDetails selects it again when the stored id is null.
					                driverClass[0].setVal(0);
					                driverClass[0].setText("--Select--");
					                for (int i = 0; i < driverClasses.length(); i++) {
					                	
					                	driverClass[i+1] = new SpinnerItem();
					                
					                    JSONObject dclass = driverClasses.getJSONObject(i);
					                    // A row missing the id or name key still gets an item,
					                    // holding SpinnerItem's own default for that field, so
					                    // positions stay aligned with the response order.
					                    if(dclass.has("DriverClassId"))
					                    {
					                    	driverClass[i+1].setVal(dclass.getInt("DriverClassId"));
					                    
					                    }
					                    if(dclass.has("DriverClassName"))
					                    {
					                    	driverClass[i+1].setText(dclass.getString("DriverClassName"));
					                    
					                    }
					                    
					                }
					                
					                dcadapter = new SpinAdapter(SearchDriverActivity.this, android.R.layout.simple_spinner_item, driverClass);
					                final Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
					                driver_class.setAdapter(dcadapter);
					                
				            }catch (JSONException ex) {
								
								// A parse error stops before the adapter is built, so the spinner
								// stays empty and dcadapter stays unset.
								ex.printStackTrace();
							}		
	    		}
	    		@Override
	    		public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
	    				JSONObject response) { 
	    			// The failure handling is the same in every loader. Status 440 re-sends the
	    			// same request if checkLogin returns true and otherwise opens the login
	    			// screen; 401 opens the login screen, and any other status is ignored here.
	    			Common chklogin = new Common();
	    			
	    			//Status 440: retry if login can be restored
	    			if (statusCode==440)
	    			{
	    				if(chklogin.checkLogin()) 
	    				{
	    					// Re-entering the loader builds a new client and reads the token from
	    					// preferences again, rather than reusing this client's header.
	    					funSetDriverClass();   
	    				} 
	    				else
	    				{
	    					Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
	    					startActivity(intent);
	    				}
	    			}
	    			
	    			//Not Logged in = 401
	    			if (statusCode==401)
	    			{
						Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
						startActivity(intent);
	    			}	
	    		}
	    		
	    	});
	
		}
		catch(Exception e)
		{
			// Only exceptions thrown while setting up the request land here. Errors during the
			// request go to onFailure instead.
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
		}

				
	}
	
	/**
	 * Follows the same flow as funSetDriverClass, using the driverTypes endpoint and the
	 * driver_type spinner, and keeps the adapter in dtadapter.
	 */
	private void funSetDriverType()
	{
		//Get Driver Type
		String url = getResources().getString(R.string.web_api_url)+"driverTypes";
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		try
		{
			//Get Token from Preference
			SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE); 
			String token = pref.getString("Token", "");
			
			client.addHeader("Authorization", "Bearer "+token);	
			
			client.get(url, new JsonHttpResponseHandler() {
	    		@Override
	    		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
	    				JSONObject response) {     
	    			
				    		try {
				    		
					                // A parse error in this handler is caught with no output,
					                // which leaves the driver_type spinner without an adapter.
					                JSONArray driverTypes = response.getJSONArray("DriverTypes");
					                driverType = new SpinnerItem[driverTypes.length()+1];
					                //Default Text
					                driverType[0] = new SpinnerItem();
					                driverType[0].setVal(0);
					                driverType[0].setText("--Select--");
					               
					                for (int i = 0; i < driverTypes.length(); i++) {
					                	
					                	driverType[i+1] = new SpinnerItem();
					                	
					                    JSONObject dclass = driverTypes.getJSONObject(i);
					                    if(dclass.has("DriverTypeId"))
					                    {
					                    	driverType[i+1].setVal(dclass.getInt("DriverTypeId"));
					                    
					                    }
					                    if(dclass.has("DriverTypeName"))
					                    {
					                    	driverType[i+1].setText(dclass.getString("DriverTypeName"));
					                    }
					                    
					                }

					                dtadapter = new SpinAdapter(SearchDriverActivity.this, android.R.layout.simple_spinner_item, driverType);
					                final Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
					                driver_type.setAdapter(dtadapter);
					                
					               
				            }catch (JSONException e) {
							}
		
	    		}
	    		@Override
	    		public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
	    				JSONObject response) { 
	    			Common chklogin = new Common();
	    			
	    			//Status 440: retry if login can be restored
	    			if (statusCode==440)
	    			{
	    				if(chklogin.checkLogin()) 
	    				{
	    					funSetDriverType();   
	    				} 
	    				else
	    				{
	    					Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
	    					startActivity(intent);
	    				}
	    			}
	    			
	    			//Not Logged in = 401
	    			if (statusCode==401)
	    			{
						Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
						startActivity(intent);
	    			}	
	    		}
	    		
	    	});
	
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Builds the team-driving choices locally with no request, so this spinner is ready as soon as
	 * onCreate returns. "All" at index 0 is the default selection and carries -1, so that 0 can
	 * mean "No".
	 */
	private void funSetTeamRun() {
		
		TeamRun = new SpinnerItem[3];
        //Default Text
		TeamRun[0] = new SpinnerItem();
        TeamRun[0].setVal(-1);
        TeamRun[0].setText("All");
        
        TeamRun[1] = new SpinnerItem();
        TeamRun[1].setVal(1);
        TeamRun[1].setText("Yes");
        
        TeamRun[2] = new SpinnerItem();
        TeamRun[2].setVal(0);
        TeamRun[2].setText("No");
        
        teamdadapter = new SpinAdapter(SearchDriverActivity.this, android.R.layout.simple_spinner_item, TeamRun);
		final Spinner team_driver = (Spinner) findViewById(R.id.team_driver);
		team_driver.setAdapter(teamdadapter);
		
		
		
	}
	
	/**
	 * Uses the same request pattern as the other loaders, for experience slots. The adapter goes
	 * to slotadapter and is set on the exp_slot spinner.
	 */
	private void funSetExpSlot()
	{
		//Get Experience Slots
		String url = getResources().getString(R.string.web_api_url)+"experienceSlots";
		AsyncHttpClient client = new AsyncHttpClient();		
				
		try
		{
			//Get Token from Preference
			SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE); 
			String token = pref.getString("Token", "");
			
			client.addHeader("Authorization", "Bearer "+token);	
			client.get(url, new JsonHttpResponseHandler() {
	    		@Override
	    		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
	    				JSONObject response) {     
	    			
				    		try {
				    		
					                // payMethods holds the ExperienceSlots array. Each entry
					                // supplies ExperienceSlotId as the value and
					                // ExperienceSlotName as the text.
					                JSONArray payMethods = response.getJSONArray("ExperienceSlots");
					                expSlot = new SpinnerItem[payMethods.length()+1];
					                //Default Text
					                expSlot[0] = new SpinnerItem();
					                expSlot[0].setVal(0);
					                expSlot[0].setText("--Select--");
					                for (int i = 0; i < payMethods.length(); i++) {
					                	
					                	expSlot[i+1] = new SpinnerItem();
					                
					                    JSONObject pmclass = payMethods.getJSONObject(i);
					                    if(pmclass.has("ExperienceSlotId"))
					                    {
					                    	expSlot[i+1].setVal(pmclass.getInt("ExperienceSlotId"));
					                    
					                    }
					                    if(pmclass.has("ExperienceSlotName"))
					                    {
					                    	expSlot[i+1].setText(pmclass.getString("ExperienceSlotName"));
					                    
					                    }
					                    
					                }
					                slotadapter = new SpinAdapter(SearchDriverActivity.this, android.R.layout.simple_spinner_item, expSlot);
					                final Spinner exp_slot = (Spinner) findViewById(R.id.exp_slot);
					                exp_slot.setAdapter(slotadapter);
					                
				            }catch (JSONException ex) {
								
								ex.printStackTrace();
							}		
	    		}
	    		@Override
	    		public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
	    				JSONObject response) { 
	    			Common chklogin = new Common();
	    			
	    			//Status 440: retry if login can be restored
	    			if (statusCode==440)
	    			{
	    				if(chklogin.checkLogin()) 
	    				{
	    					funSetExpSlot();   
	    				} 
	    				else
	    				{
	    					Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
	    					startActivity(intent);
	    				}
	    			}
	    			
	    			//Not Logged in = 401
	    			if (statusCode==401)
	    			{
						Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
						startActivity(intent);
	    			}	
	    		}
	    		
	    	});
	
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
		}

				
	}
	
	/**
	 * Loads equipment skills and appends one checkbox row per skill to linearLayoutForm. It is the
	 * only loader that shows the progress dialog. On failure it also shows a toast with the status
	 * code and error message before the shared 440 and 401 handling.
	 */
	public void GetEquipmentSkills() {
		// get equipment skills list
		String url = getResources().getString(R.string.web_api_url)+"equipmentSkills";
		AsyncHttpClient client = new AsyncHttpClient();
		// The dialog is shown before the request starts and dismissed first in each callback. A
		// 440 retry therefore shows it again for the new request.
		mDialog.show();
		try
		{
			//Get Token from Preference
			SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE); 
			String token = pref.getString("Token", "");
			
			client.addHeader("Authorization", "Bearer "+token);
			
			client.get(url, new JsonHttpResponseHandler() {
	    		@Override
	    		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
	    				JSONObject response) {

	    				mDialog.dismiss();
	    			
		    			try {
					          
		    				JSONArray carrOper = response.getJSONArray("EquipmentSkills");
			                
							// Rows are appended, not replaced. Running this again on the same form
							// lists each skill a second time.
							for (int i = 0; i < carrOper.length(); i++) {

								JSONObject coitem = carrOper.getJSONObject(i);
									                
								AddEquipSkillsRow(coitem);
							}

						
		    			} catch (JSONException e) {
		
		    			}

	    		}

	    		@Override
	    		public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
	    				JSONObject response) { 
	    			mDialog.dismiss();
	    			// The toast appears for every failure, including 440 and 401, before any retry
	    			// or redirect.
	    			Toast.makeText(getApplicationContext(), "Error: " + statusCode
	                        + " " + throwable.getMessage(), Toast.LENGTH_LONG)
	                . show();
	    			
	    			Common chklogin = new Common();
	    			
	    			//Status 440: retry if login can be restored
	    			if (statusCode==440)
	    			{
	    				if(chklogin.checkLogin()) 
	    				{
	    					GetEquipmentSkills();
	    				} 
	    				else
	    				{
	    					Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
	    					startActivity(intent);
	    				}
	    			}
	    			
	    			//Not Logged in = 401
	    			if (statusCode==401)
	    			{
						Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
						startActivity(intent);
	    			}
	    			
	    		}
	    	});
	
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Inflates one distribution_list row and fills its id and name text views from the skill
	 * object. The id text is what GetEquipSkillsIDs and CheckSkills read back later, so it is the
	 * only link between a checkbox and its skill.
	 */
	public void AddEquipSkillsRow(JSONObject coitem) {
		LinearLayout linearLayoutForm = (LinearLayout)findViewById(R.id.linearLayoutForm);

		// The row is inflated without a parent, so its layout params are set explicitly before it
		// is added.
		LinearLayout newView = (LinearLayout)View.inflate(SearchDriverActivity.this, R.layout.distribution_list, null);
	
		CheckBox box = (CheckBox) newView.findViewById(R.id.chk_dist_list);
		TextView txt_dist_id = (TextView) newView.findViewById(R.id.txt_dist_id);
		TextView txt_dist_Name = (TextView) newView.findViewById(R.id.txt_dist_Name);
		
		if(coitem.has("EquipmentSkillId"))
		{
			 try
			 {
				 // getString turns a numeric id into text; for example, 12 becomes "12". A missing
				 // key leaves the view with its layout text.
				 txt_dist_id.setText(coitem.getString("EquipmentSkillId"));
			 }
			 catch(Exception e)
			 {
			 }
			
		}
		if(coitem.has("EquipmentSkillName"))
		{
			 try
			 {
				 txt_dist_Name.setText(coitem.getString("EquipmentSkillName"));
			 }
			 catch(Exception e)
			 {
			 }
		}
		
		// The row is full width and as tall as its content, so rows stack down the vertical form.
		newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayoutForm.addView(newView);
	}
	
	/**
	 * Collects the ids of checked skill rows in row order. Every child of linearLayoutForm is cast
	 * to LinearLayout and expected to contain the row views, so only rows added by
	 * AddEquipSkillsRow may be placed there.
	 */
	private int[] GetEquipSkillsIDs()
	{
		
		ArrayList<Integer> idarray = new  ArrayList<Integer>();
		
		LinearLayout scrollViewlinerLayout = (LinearLayout)findViewById(R.id.linearLayoutForm);
		
		

		for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
		    LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
		    CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
		    TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);

		    if(chk_driver.isChecked()) {
		    	// The id is read back from the row's text, so that text must be a plain integer
		    	// string.
		    	idarray.add(Integer.parseInt(txt_driver_id.getText().toString()));
		    }
		}
		
		// The list is copied into a primitive array. When no box is checked the result is an empty
		// array, not null.
		int[] Ids = new int[idarray.size()];
		
		for(int i=0; i < idarray.size() ;i++)
		{
			Ids[i] = idarray.get(i);
		}
		
		return Ids;
	}

	/**
	 * Runs the search by passing the filter JSON, as a string extra, to DriverListActivity
	 * together with the Approved flag received at start.
	 */
	private void SearchData()
	{
		JSONObject searchString = getSearchJSON();
		try {
			// FromSearch is added only for this launch. Saved searches are built by a separate
			// getSearchJSON call and do not carry it.
			searchString.put("FromSearch", 1);
		} catch (JSONException e) {

		}
		Intent intent = new Intent(SearchDriverActivity.this, DriverListActivity.class);
		intent.putExtra("Search", searchString.toString());
		intent.putExtra("Approved", isApproved);
		startActivity(intent);
	}
	
	/**
	 * Reads every filter widget into a JSON object. On a normal pass each key is written, either
	 * with a value or with JSONObject.NULL. SetDetails depends on this because it calls getString
	 * on each key, and a missing key throws. The method also resets searchparam and then sets it
	 * to the text of the last non-empty filter, in the order below.
	 */
	private JSONObject getSearchJSON()
	{
		Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
		// getSelectedItem gives null when a spinner has no adapter yet. The null checks below
		// allow for that on driver class, driver type and experience slot.
		SpinnerItem driverclass = (SpinnerItem) driver_class.getSelectedItem(); 
		
		Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
		SpinnerItem drivertype = (SpinnerItem) driver_type.getSelectedItem(); 
		
		Spinner team_driver = (Spinner) findViewById(R.id.team_driver);
		SpinnerItem teamdriver = (SpinnerItem) team_driver.getSelectedItem(); 
		
		Spinner exp_slot = (Spinner) findViewById(R.id.exp_slot);
		SpinnerItem expslot = (SpinnerItem) exp_slot.getSelectedItem(); 
		
		
		EditText text_city = (EditText) findViewById(R.id.text_city);
		EditText text_state = (EditText) findViewById(R.id.text_state);
		EditText text_age = (EditText) findViewById(R.id.text_age);
		EditText text_last_name = (EditText) findViewById(R.id.text_last_name);
		EditText text_first_name = (EditText) findViewById(R.id.text_first_name);
		EditText text_acc = (EditText) findViewById(R.id.text_acc);
		
		EditText text_convit = (EditText) findViewById(R.id.text_convit);

		EditText text_zip = (EditText) findViewById(R.id.text_zip);
		EditText text_radius = (EditText) findViewById(R.id.text_radius);

		
		JSONObject saveJsonParams = null;
		try {
			saveJsonParams = new JSONObject();
			// searchparam is cleared on every call so that an earlier read cannot leave it
			// non-empty.
			searchparam = "";
			
			// Value 0 is the placeholder, so only a real choice is written as an id.
			if(driverclass != null && driverclass.getVal() !=0)
			{
				saveJsonParams.put("DriverClassId", driverclass.getVal());	
				// Each filled field overwrites searchparam. For example, with a class chosen and
				// the city "Dallas" typed, it ends as "Dallas".
				searchparam = driverclass.getText();
			}
			else
			{
				saveJsonParams.put("DriverClassId", JSONObject.NULL);
			}
			if(drivertype != null && drivertype.getVal() !=0)
			{
				saveJsonParams.put("DriverTypeId", drivertype.getVal());	
				searchparam = drivertype.getText();
			}
			else
			{
				saveJsonParams.put("DriverTypeId", JSONObject.NULL);
			}
		    
			// Emptiness is tested on the raw text, while the stored value is trimmed.
			if(!text_last_name.getText().toString().equals(""))
			{
				searchparam = text_last_name.getText().toString();
				saveJsonParams.put("LastName", text_last_name.getText().toString().trim());
				
			}
			else
			{
				saveJsonParams.put("LastName", JSONObject.NULL);
			}
			
			if(!text_first_name.getText().toString().equals(""))
			{
				searchparam = text_first_name.getText().toString();
				saveJsonParams.put("FirstName", text_first_name.getText().toString().trim());
			}
			else
			{
				saveJsonParams.put("FirstName", JSONObject.NULL);
			}
			
			if(!text_city.getText().toString().equals(""))
			{
				searchparam = text_city.getText().toString();
				saveJsonParams.put("City", text_city.getText().toString().trim());
			}
			else
			{
				saveJsonParams.put("City", JSONObject.NULL);
			}
			
			if(!text_zip.getText().toString().equals(""))
			{
				searchparam = text_zip.getText().toString();
				saveJsonParams.put("ZipCode", text_zip.getText().toString().trim());
			}
			else
			{
				saveJsonParams.put("ZipCode", JSONObject.NULL);
			}
			
			if(!text_state.getText().toString().equals(""))
			{
				searchparam = text_state.getText().toString();
				saveJsonParams.put("StateCode", text_state.getText().toString().trim());
			}
			else
			{
				saveJsonParams.put("StateCode", JSONObject.NULL);
			}
			
			// Team driving never sets searchparam. Choosing only Yes or No therefore does not
			// count as a filter when saving.
			if(teamdriver.getVal() ==-1)
			{
				saveJsonParams.put("IsTeamDriver", JSONObject.NULL);
			}
			else
			{
				saveJsonParams.put("IsTeamDriver", teamdriver.getVal());

			}
			
			if(!text_age.getText().toString().equals(""))
			{
				searchparam = text_age.getText().toString();
				// Age, accidents and convictions are stored as numbers parsed from the trimmed
				// text.
				saveJsonParams.put("AgeMin", Integer.parseInt(text_age.getText().toString().trim()));
			}
			else
			{
				saveJsonParams.put("AgeMin", JSONObject.NULL);
			}
			
			if(!text_acc.getText().toString().equals(""))
			{
				searchparam = text_acc.getText().toString();
				saveJsonParams.put("Accidents", Integer.parseInt(text_acc.getText().toString().trim()));
			}
			else
			{
				saveJsonParams.put("Accidents", JSONObject.NULL);
			}
			
			if(!text_convit.getText().toString().equals(""))
			{
				searchparam = text_convit.getText().toString();
				saveJsonParams.put("Convictions", Integer.parseInt(text_convit.getText().toString().trim()));
			}
			else
			{
				saveJsonParams.put("Convictions", JSONObject.NULL);
			}
			
			if(expslot != null && expslot.getVal() !=0)
			{
				searchparam = expslot.getText().toString();
				saveJsonParams.put("ExperienceSlot", expslot.getVal());	
				
			}
			else
			{
				saveJsonParams.put("ExperienceSlot", JSONObject.NULL);
			}
			
			
			// The checked skill ids come from the rows in the order the rows appear.
			int[] equipids = GetEquipSkillsIDs();
			
			if(equipids.length > 0)
			{
				searchparam = Arrays.toString(equipids);

				String equipskill = Arrays.toString(equipids);
				// Spaces and brackets are stripped so the value is a bare comma list. For example,
				// [3, 7, 12] becomes "3,7,12", the format CheckSkills splits on.
				equipskill = equipskill.replace(" ", "");
				equipskill = equipskill.replace("[", "");
				equipskill = equipskill.replace("]", "");
				saveJsonParams.put("EquipmentSkill", equipskill);	
			}
			else
			{
				saveJsonParams.put("EquipmentSkill", JSONObject.NULL);
			}
			
			if(!text_radius.getText().toString().equals(""))
			{
				searchparam = text_radius.getText().toString();
				// Radius is parsed without trimming, unlike the other number fields.
				saveJsonParams.put("Radius", Integer.parseInt(text_radius.getText().toString()));
			}
			else
			{
				saveJsonParams.put("Radius", JSONObject.NULL);
			}
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a JSONException is thrown, the partly filled object is still returned.
		return saveJsonParams;
	}
	
	private void SaveSearch()
	{
		// The returned JSON is discarded here; the call only refreshes searchparam. SaveSearchData
		// rebuilds the JSON once a name is confirmed.
		getSearchJSON();
		
		if(searchparam != "")
		{
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.save_search);
			dialog.setTitle("Save Search");
	
			Button saveButton = (Button) dialog.findViewById(R.id.btn_save);
			// if a name is entered, save the search and close the custom dialog
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					EditText text_name = (EditText) dialog.findViewById(R.id.text_name);
					
					// A blank or whitespace-only name keeps the dialog open with an error on the
					// field. Otherwise the untrimmed text is saved.
					if(text_name.getText().toString().trim().equals(""))
					{
						text_name.setError("Search Name is required!");
					}
					else
					{
						SaveSearchData(text_name.getText().toString());
						dialog.dismiss();
					}
					}
				});
	
			Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
			// if button is clicked, close the custom dialog
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
				});
	
			dialog.show();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Select search values to save", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Wraps the current filter in a save request with SearchName, EntityTypeId 2 and SearchJson.
	 * The 2 matches the searchesByType/2 request in funSavedSearch, so saved searches appear in
	 * that list.
	 */
	private void SaveSearchData(String name)
	{
		try {
			JSONObject saveSearch = new JSONObject();
			saveSearch.put("SearchName", name);
			saveSearch.put("EntityTypeId", 2);
			// SearchJson is nested as a string, not as an object, which is why GetSearchDetails
			// parses it again with new JSONObject.
			saveSearch.put("SearchJson", getSearchJSON().toString());
			
			SaveSearchDetails(saveSearch);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Posts the save request as a UTF-8 JSON body with the bearer token. On failure it only shows
	 * a toast with the server's JSON response, or "null" when there was no response body.
	 */
	private void SaveSearchDetails(JSONObject saveSearch)
	{
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			
			SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE); 
			String token = pref.getString("Token", "");
			client.addHeader("Authorization", "Bearer "+token);
			
			//Save Search
			String url = getResources().getString(R.string.web_api_url)+"searches";
			StringEntity entity = new StringEntity(saveSearch.toString(), "UTF-8");
							
				client.post(getBaseContext(), url, entity, "application/json",new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Toast.makeText(getApplicationContext(), "Search Saved Successfully", Toast.LENGTH_SHORT).show();;
						// Reloading builds a new adapter for the saved search spinner, so the new
						// entry appears in it.
						funSavedSearch();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
						
						
						Toast.makeText(getApplicationContext(), "Error saving details. "+String.valueOf(response), Toast.LENGTH_SHORT).show();;
						
						
					}
				});
			
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Loads saved searches of type 2 into search_list and wires selection, so choosing one fetches
	 * it and applies it through GetSearchDetails. The adapter is local and rebuilt on each call,
	 * which is how SaveSearchDetails refreshes the list.
	 */
	private void funSavedSearch()
	{
		//Saved Search
		String url = getResources().getString(R.string.web_api_url)+"searchesByType/"+2;
		AsyncHttpClient client = new AsyncHttpClient();		
				
		try
		{
			//Get Token from Preference
			SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE); 
			String token = pref.getString("Token", "");
			
			client.addHeader("Authorization", "Bearer "+token);	
			client.get(url, new JsonHttpResponseHandler() {
	    		@Override
	    		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
	    				JSONObject response) {     
	    			
				    		try {
				    		
					                JSONArray driverTypes = response.getJSONArray("Searches");
					                savedSearch = new SpinnerItem[driverTypes.length()+1];
					                //Default Text
					                savedSearch[0] = new SpinnerItem();
					                savedSearch[0].setVal(0);
					                savedSearch[0].setText("--Select--");
					               
					                for (int i = 0; i < driverTypes.length(); i++) {
					                	
					                	savedSearch[i+1] = new SpinnerItem();
					                	
					                    JSONObject dclass = driverTypes.getJSONObject(i);
					                    if(dclass.has("SearchId"))
					                    {
					                    	savedSearch[i+1].setVal(dclass.getInt("SearchId"));
					                    
					                    }
					                    if(dclass.has("SearchName"))
					                    {
					                    	savedSearch[i+1].setText(dclass.getString("SearchName"));
					                    }
					                    
					                }
					                
					                // The adapter is final so the selection listener below can
					                // read items from it.
					                final SpinAdapter  searchadapter = new SpinAdapter(SearchDriverActivity.this, android.R.layout.simple_spinner_item, savedSearch);
					                final Spinner search_list = (Spinner) findViewById(R.id.search_list);
					                search_list.setAdapter(searchadapter);
					                
					                search_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					                    @Override
					                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					                    	SpinnerItem searchitem = searchadapter.getItem(position);
					                    	// Android reports the initial selection of position 0
					                    	// when an adapter is set. The placeholder's value 0
					                    	// makes that call do nothing, and the same holds when
					                    	// "--Select--" is picked later.
					                    	if(searchitem.getVal() !=0)
					                    	{
					                    		GetSearchDetails(searchitem.getVal());
					                    	}
					                    }

					                    @Override
					                    public void onNothingSelected(AdapterView<?> adapter) { 
					                    }
					                });
					                
				            }catch (JSONException e) {
							}
	    		}
	    		@Override
	    		public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
	    				JSONObject response) { 
	    			
	    			Common chklogin = new Common();
	    			
	    			//Status 440: retry if login can be restored
	    			if (statusCode==440)
	    			{
	    				if(chklogin.checkLogin()) 
	    				{
	    					funSavedSearch();   
	    				} 
	    				else
	    				{
	    					Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
	    					startActivity(intent);
	    				}
	    			}
	    			
	    			//Not Logged in = 401
	    			if (statusCode==401)
	    			{
						Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
						startActivity(intent);
	    			}	
	    		}
	    		
	    	});
	
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Fetches one saved search by id and applies its SearchJson to the form. The id is kept so
	 * that a 440 retry repeats the same request.
	 */
	private void GetSearchDetails(int searchid)
	{
		//Saved Search Details
		String url = getResources().getString(R.string.web_api_url)+"searches/"+searchid;
		AsyncHttpClient client = new AsyncHttpClient();		
				
		try
		{
			//Get Token from Preference
			SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE); 
			String token = pref.getString("Token", "");
			
			client.addHeader("Authorization", "Bearer "+token);	
			client.get(url, new JsonHttpResponseHandler() {
	    		@Override
	    		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
	    				JSONObject response) {     
	    			
				    		try {
				    		
					                // SearchJson arrives as a string and is parsed back into the
					                // object getSearchJSON produced when it was saved.
					                JSONObject objsearch =  new JSONObject(response.getString("SearchJson"));
					                SetDetails(objsearch);
					                
				            }catch (JSONException e) {
							
								e.printStackTrace();
							}
	    		}
	    		@Override
	    		public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
	    				JSONObject response) { 
	    			Common chklogin = new Common();
	    			
	    			//Status 440: retry if login can be restored
	    			if (statusCode==440)
	    			{
	    				if(chklogin.checkLogin()) 
	    				{
	    					GetSearchDetails(searchid);   
	    				} 
	    				else
	    				{
	    					Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
	    					startActivity(intent);
	    				}
	    			}
	    			
	    			//Not Logged in = 401
	    			if (statusCode==401)
	    			{
						Intent intent = new Intent(SearchDriverActivity.this,LoginActivity.class);		
						startActivity(intent);
	    			}	
	    		}
	    		
	    	});
	
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Writes a stored filter back into the form. Text fields are cleared first, and spinners are
	 * positioned by id through the stored adapters. A stored null reads back through getString as
	 * the text "null", which is what each branch tests for.
	 */
	private void SetDetails(JSONObject objsearch)
	{
		Spinner driver_class = (Spinner) findViewById(R.id.driver_class);
		Spinner driver_type = (Spinner) findViewById(R.id.driver_type);
		Spinner team_driver = (Spinner) findViewById(R.id.team_driver);
		Spinner exp_slot = (Spinner) findViewById(R.id.exp_slot);
		
		EditText text_city = (EditText) findViewById(R.id.text_city);
		EditText text_state = (EditText) findViewById(R.id.text_state);
		EditText text_age = (EditText) findViewById(R.id.text_age);
		EditText text_last_name = (EditText) findViewById(R.id.text_last_name);
		EditText text_first_name = (EditText) findViewById(R.id.text_first_name);
		EditText text_acc = (EditText) findViewById(R.id.text_acc);
		
		EditText text_convit = (EditText) findViewById(R.id.text_convit);

		EditText text_zip = (EditText) findViewById(R.id.text_zip);
		EditText text_radius = (EditText) findViewById(R.id.text_radius);
		
		// The fields are cleared up front. If a key is missing and getString throws, the fields
		// not yet reached are left empty instead of keeping the previous search.
		text_city.setText("");
		text_state.setText("");
		text_age.setText("");
		text_last_name.setText("");
		text_first_name.setText("");
		text_acc.setText("");
		text_convit.setText("");
		text_zip.setText("");
		text_radius.setText("");
		
		try {
			if(!objsearch.getString("DriverClassId").equals("null"))
			{
				// getPositionbyVal turns a stored id into the spinner index of the item carrying
				// that value. For example, id 5 gives the index of the item whose value is 5.
				driver_class.setSelection(dcadapter.getPositionbyVal(objsearch.getInt("DriverClassId")));
			}
			else
			{
				// Value 0 selects the "--Select--" placeholder at index 0.
				driver_class.setSelection(dcadapter.getPositionbyVal(0));
			}
			
			if(!objsearch.getString("DriverTypeId").equals("null"))
			{
				driver_type.setSelection(dtadapter.getPositionbyVal(objsearch.getInt("DriverTypeId")));
			}
			else
			{
				driver_type.setSelection(dtadapter.getPositionbyVal(0));
			}
			
			
			if(!objsearch.getString("LastName").equals("null"))
			{
				text_last_name.setText(objsearch.getString("LastName"));
				
			}
			else
			{
				text_last_name.setText("");
			}
			
			if(!objsearch.getString("FirstName").equals("null"))
			{
				text_first_name.setText(objsearch.getString("FirstName"));
			}
			else
			{
				text_first_name.setText("");
			}
			
			if(!objsearch.getString("City").equals("null"))
			{
				text_city.setText(objsearch.getString("City"));
			}
			else
			{
				text_city.setText("");
			}
			
			if(!objsearch.getString("ZipCode").equals("null"))
			{
				text_zip.setText(objsearch.getString("ZipCode"));
			}
			else
			{
				text_zip.setText("");
			}
			
			if(!objsearch.getString("StateCode").equals("null"))
			{
				text_state.setText(objsearch.getString("StateCode"));
			}
			else
			{
				text_state.setText("");
			}
			
			if(objsearch.getString("IsTeamDriver").equals("null"))
			{
				// -1 selects the "All" entry built by funSetTeamRun.
				team_driver.setSelection(teamdadapter.getPositionbyVal(-1));
			}
			else
			{
				// IsTeamDriver was stored as the number 1 or 0. Its text is parsed and mapped to
				// the Yes or No entry.
				team_driver.setSelection(teamdadapter.getPositionbyVal(Integer.parseInt(objsearch.getString("IsTeamDriver"))));
			}
			
			if(!objsearch.getString("AgeMin").equals("null"))
			{
				text_age.setText(objsearch.getString("AgeMin"));
			}
			else
			{
				text_age.setText("");
			}
			
			if(!objsearch.getString("Accidents").equals("null"))
			{
				text_acc.setText(objsearch.getString("Accidents"));
			}
			else
			{
				text_acc.setText("");
			}
			
			if(!objsearch.getString("Convictions").equals("null"))
			{
				text_convit.setText(objsearch.getString("Convictions"));
			}
			else
			{
				text_convit.setText("");
			}
			
			if(!objsearch.getString("ExperienceSlot").equals("null"))
			{
				exp_slot.setSelection(slotadapter.getPositionbyVal(objsearch.getInt("ExperienceSlot")));
			}
			else
			{
				exp_slot.setSelection(slotadapter.getPositionbyVal(0));
			}
			
			
			// A stored list such as "3,7,12" checks exactly those rows, and a stored null unchecks
			// all of them.
			if(!objsearch.getString("EquipmentSkill").equals("null"))
			{
				CheckSkills(objsearch.getString("EquipmentSkill"));
			}
			else
			{
				ClearAllSkills();
			}
			
			if(!objsearch.getString("Radius").equals("null"))
			{
				text_radius.setText(objsearch.getString("Radius"));
			}
			else
			{
				text_radius.setText("");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unchecks every skill, then checks each row whose trimmed id text equals one of the
	 * comma-separated ids. Ids with no matching row are ignored, and an id listed twice just
	 * checks the same box again.
	 */
	private void CheckSkills(String Ids)
	{
		// check the skill rows whose ids are in the comma separated list
		String [] strid = Ids.split(",");

		
		ClearAllSkills();

		// Splitting "" yields one empty string, and this guard keeps it from being compared with
		// the rows.
		if (!Ids.equals("")) {
			LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);
			
			for(int j=0; j<strid.length; j++)
			{
			
				// Every row is scanned for each id. For example, with "3,7" and rows 3, 5 and 7,
				// six comparisons check rows 3 and 7.
				for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
				    LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
				    CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
				    TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);
	
				    if(txt_driver_id.getText().toString().trim().equals(strid[j])) 
				    {
				    	chk_driver.setChecked(true);
				    }
				}
			}
		}
	}
	
	/**
	 * Unchecks every row in linearLayoutForm. Like GetEquipSkillsIDs, it expects each child to be
	 * a row holding a chk_dist_list checkbox.
	 */
	private void ClearAllSkills() {
		LinearLayout scrollViewlinerLayout = (LinearLayout) findViewById(R.id.linearLayoutForm);
		for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
		    LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
		    CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
		    
		    chk_driver.setChecked(false);
		}
	}
	
		
}
