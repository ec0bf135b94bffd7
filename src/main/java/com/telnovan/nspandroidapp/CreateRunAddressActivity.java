/*
 * Collects the start and end addresses of a run, prefilling city, zip and state from the draft
 * JSON passed in by the previous screen. onCreate stores the intent extras, and SetAddress parses
 * the draft, sets the round-trip flag and shows or hides the drop-off section. The Next button
 * runs funSetRunJSON, which validates the fields and builds runJSON. Only when it succeeds does
 * funNext forward runJSON with the four received extras to CreateRunPayMethodListActivity and
 * close this screen.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRunAddressActivity extends MainActivity {
	SpinnerItem[] payMethod; 
	int RunAdId;
	String strJsonobj, runJSON, FromActivity,DriverIds;
	JSONArray saveJsonParams;
	ProgressDialog mDialog;
	/**
	 * Set from the draft's IsRoundTrip in SetAddress; when true the drop-off section is hidden and
	 * funSetRunJSON skips the drop-off checks.
	 */
	Boolean roundtrip = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_run_address);		
		setMenu();
				
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		
		// All four extras are expected from the launching screen; they are only stored here and
		// forwarded unchanged by funNext.
		RunAdId = getIntent().getExtras().getInt("RunAdId");	
		strJsonobj = getIntent().getExtras().getString("jsonObject");
		FromActivity = getIntent().getExtras().getString("From");
		DriverIds = getIntent().getExtras().getString("DriverIds");
		
		// Runs after setContentView because it looks up the address fields, and before any click
		// so roundtrip is set by the time validation reads it.
		SetAddress();
		
		Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				funNext();
			}
		});
	}	
	
	private void funNext() {
		// funSetRunJSON fills runJSON as a side effect, so the extra added below holds the
		// addresses just validated.
		if (funSetRunJSON()) {
			Intent detailIntent = new Intent(CreateRunAddressActivity.this, CreateRunPayMethodListActivity.class);			
			detailIntent.putExtra("RunAdId",RunAdId);
			detailIntent.putExtra("jsonObject", strJsonobj);
			detailIntent.putExtra("From", FromActivity);
			detailIntent.putExtra("DriverIds",DriverIds);
			detailIntent.putExtra("RunJson", runJSON);			
			startActivity(detailIntent);
			// Finishing keeps this screen out of the back stack behind the pay-method list.
			finish();
		}
	}
	
	/**
	 * Returns true once every required field is non-empty, checking start fields in the order
	 * address, zip, city, state and marking only the first empty one; a field holding only spaces
	 * passes because the test is equality with the empty string.
	 */
	private boolean funSetRunJSON(){
		boolean result = false;
		EditText text_pick_add1 = (EditText) findViewById(R.id.text_pick_add1);
		EditText text_pick_zip = (EditText) findViewById(R.id.text_pick_zip);
		EditText text_pick_city = (EditText) findViewById(R.id.text_pick_city);
		EditText text_pick_state = (EditText) findViewById(R.id.text_pick_state);
		EditText text_drop_add1 = (EditText) findViewById(R.id.text_drop_add1);
		EditText text_drop_zip = (EditText) findViewById(R.id.text_drop_zip);
		EditText text_drop_city = (EditText) findViewById(R.id.text_drop_city);
		EditText text_drop_state = (EditText) findViewById(R.id.text_drop_state);
		
		if (text_pick_add1.getText().toString().equals("")){
			text_pick_add1.setError("Start Address is required!");  
		}else if (text_pick_zip.getText().toString().equals("")){
			text_pick_zip.setError("Start Zip is required!");  
		}else if (text_pick_city.getText().toString().equals("")){
			text_pick_city.setError("Start City is required!");  
		}else if (text_pick_state.getText().toString().equals("")){
			text_pick_state.setError("Start State is required!");  
		}else{
			// For a round trip the end address line is copied from the start one, and the hidden
			// end zip, city and state are not checked, so they keep whatever SetAddress put in
			// them, possibly empty.
			if (roundtrip){
				text_drop_add1.setText(text_pick_add1.getText().toString());	
			}			
			if (!roundtrip){
				if (text_drop_add1.getText().toString().equals("")){
					text_drop_add1.setError("End Address is required!");
					return result;
				}
				if (text_drop_zip.getText().toString().equals("")){
					text_drop_zip.setError("End Zip is required!");
					return result;
				}
				if (text_drop_city.getText().toString().equals("")){
					text_drop_city.setError("End City is required!");
					return result;
				}
				if (text_drop_state.getText().toString().equals("")){
					text_drop_state.setError("End State is required!");
					return result;
				}
			}
			
			try{
			JSONObject saveJsonParams = new JSONObject();
			
			//Start Address		
			JSONObject PickUpAddress = new JSONObject();
				PickUpAddress.put("Address1", text_pick_add1.getText());
				PickUpAddress.put("City", text_pick_city.getText());
				PickUpAddress.put("ZipCode", text_pick_zip.getText());
				PickUpAddress.put("StateCode", text_pick_state.getText());
			saveJsonParams.put("PickUpAddress",PickUpAddress);
			
			// End Address
    		JSONObject DropOffAddress = new JSONObject();
    		DropOffAddress.put("Address1", text_drop_add1.getText());
    		DropOffAddress.put("City", text_drop_city.getText());
    		DropOffAddress.put("ZipCode", text_drop_zip.getText());
    		DropOffAddress.put("StateCode", text_drop_state.getText());
	   		saveJsonParams.put("DropOffAddress",DropOffAddress);		
			   		
			// The text has the shape
			// {"PickUpAddress":{"Address1":..,"City":..,"ZipCode":..,"StateCode":..},"DropOffAddress":{...}}
			// and holds only these two addresses.
			runJSON = saveJsonParams.toString();
			} catch(JSONException e){ }
			result = true;
		}
		return result;
	}
	
	// Set Draft Address
	private void SetAddress() {
		try {
			// If the draft is not valid JSON the outer catch skips everything below, leaving the
			// fields empty, roundtrip false and lyt_drop at its layout default.
			JSONObject jsonObject = new JSONObject(strJsonobj);
		
			String PickupCity = "",PickupZip= "",PickupState= "",DropCity= "",DropZip= "",DropState= "";
			
			if (jsonObject.has("PickUpAddress")){
				// Each address is read inside one try, so a missing key keeps the values read
				// before it and leaves the rest empty: a PickUpAddress with City and StateCode but
				// no ZipCode fills only the city.
				try {
					PickupCity = jsonObject.getJSONObject("PickUpAddress").getString("City");
					PickupZip = jsonObject.getJSONObject("PickUpAddress").getString("ZipCode");
					PickupState = jsonObject.getJSONObject("PickUpAddress").getString("StateCode");
				} catch (Exception e) { }
			}
			
			if (jsonObject.has("DropOffAddress")){
				try {
					DropCity = jsonObject.getJSONObject("DropOffAddress").getString("City");
					DropZip = jsonObject.getJSONObject("DropOffAddress").getString("ZipCode");
					DropState = jsonObject.getJSONObject("DropOffAddress").getString("StateCode");
				} catch (Exception e) { }
			}
			
			if (jsonObject.has("IsRoundTrip")) {
				// A JSON null reads back from optString as the text "null" and counts as a round
				// trip; otherwise optBoolean accepts true or the string "true", so false, "yes" or
				// a number give a one-way run.
				roundtrip = jsonObject.optString("IsRoundTrip").toString().equals("null") ? true : jsonObject.optBoolean("IsRoundTrip");
			} 
			
			EditText txtPickupCity = (EditText) findViewById(R.id.text_pick_city);
			txtPickupCity.setText(PickupCity);
			
			EditText txtPickupZip = (EditText) findViewById(R.id.text_pick_zip);
			txtPickupZip.setText(PickupZip);
			
			EditText txtPickupState = (EditText) findViewById(R.id.text_pick_state);
			txtPickupState.setText(PickupState);
			
			EditText txtDropCity = (EditText) findViewById(R.id.text_drop_city);
			txtDropCity.setText(DropCity);
			
			EditText txtDropZip = (EditText) findViewById(R.id.text_drop_zip);
			txtDropZip.setText(DropZip);
			
			EditText txtDropState = (EditText) findViewById(R.id.text_drop_state);
			txtDropState.setText(DropState);
			
			LinearLayout lyt_drop = (LinearLayout) findViewById(R.id.lyt_drop);			
			if (roundtrip){
				lyt_drop.setVisibility(View.GONE);
			}else{
				lyt_drop.setVisibility(View.VISIBLE);
			}
			
		} catch (JSONException e) {	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create_run_address, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
