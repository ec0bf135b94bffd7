/*
 * Edits one owner-operator equipment record for a driver, loading and saving it through the web
 * API with a bearer token read from the "Login" preferences. onCreate starts an equipment-type
 * request to fill the spinner; when a nonzero DriverEquipmentId arrives in the intent it also
 * loads the record and its document list. GetDriverEquipment hands the record to SetDetails, which
 * requests the type list again so the stored type can be selected. SaveData checks the form
 * through funSetJSONParameters, which fills saveJsonParams, then sends it with PUT for an existing
 * record or POST for a new one.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverOOEEditActivity extends MainActivity {

	/**
	 * DriverEquipmentId of 0 means a new record: it decides whether details and documents are
	 * loaded and whether SaveData sends PUT or POST.
	 */
	int DriverEquipmentId, DriverId;
	ListView mainListView;
	DriverDocumentAdapter mJSONAdapter;
	/**
	 * Spinner items rebuilt on each type response, with a "--Select--" placeholder of value 0 at
	 * index 0 and the server's types after it.
	 */
	SpinnerItem[] equiptype;
	/**
	 * Built by funSetJSONParameters and read by SaveData right after, so it holds only the last
	 * validated form.
	 */
	JSONObject saveJsonParams;
	/**
	 * Not cancelable, so the user cannot dismiss it while a load is in progress; the load
	 * callbacks dismiss it.
	 */
	ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_ooe_edit);
		setMenu();
		
		// Called with 0 so the spinner gets the type list without selecting anything; an edit load
		// later calls it again with the stored type.
		funSetEquipmentTypes(0);
		
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		
		// Bundle.getInt returns 0 for a missing key, so an intent without these extras opens the
		// screen for a new record.
		DriverId = getIntent().getExtras().getInt("DriverId");
		DriverEquipmentId = getIntent().getExtras().getInt("DriverEquipmentId");
		LinearLayout lyt_document = (LinearLayout) findViewById(R.id.lyt_document);
		
		// get the driver id and set the details
		if(DriverEquipmentId != 0){
			
			this.GetDriverEquipment();
			// The document section is made visible only for an existing record.
			lyt_document.setVisibility(View.VISIBLE);
			// The response callback runs after onCreate returns, so mJSONAdapter below is already
			// assigned when updateData is called on it.
			GetDriverEquipmentDocumentList();
		}
		
		mainListView = (ListView) findViewById(R.id.document_listview);
		// The adapter gets the "OOE" label and both ids, and is filled later from the document
		// list response.
		mJSONAdapter = new DriverDocumentAdapter(this, getLayoutInflater(), "OOE", DriverEquipmentId, DriverId);
		mainListView.setAdapter(mJSONAdapter);
		
		// set button inclick events
		ImageButton btn_add_address = (ImageButton) findViewById(R.id.btn_add_document);
		// Opens the document screen with the same two ids, so a document is added against this
		// driver and equipment record.
		btn_add_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DriverOOEEditActivity.this, DriverOOEDocumentActivity.class);
				intent.putExtra("DriverEquipmentId", DriverEquipmentId);
				intent.putExtra("DriverId", DriverId);
				startActivity(intent);
			}
		});
		
		// save data click
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveData();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_driver_ooe_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The settings item is consumed but has no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the spinner items from the "EquipmentTypes" array and selects equipmentTypeId when it
	 * is nonzero.
	 */
	private void funSetEquipmentTypes(final int equipmentTypeId){
		String url = getResources().getString(R.string.web_api_url) + "equipmentTypes";
        AsyncHttpClient client = new AsyncHttpClient();

        try {
            
            SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            // A missing token gives an empty string, so the header is sent as "Bearer " followed
            // by nothing.
            String Token = loginPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            
            // Make the Http JsonObject request to get the equipment types
            client.get(url, new JsonHttpResponseHandler() {
            	
    			@Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				// Pull out the true data which is the "EquipmentTypes" array
    				try {
    					JSONArray driverClasses = response.getJSONArray("EquipmentTypes");

    					// One slot more than the server list, for the placeholder; with 3 types
    					// the array has 4 items and the types sit at indexes 1 to 3.
    					equiptype = new SpinnerItem[driverClasses.length()+1];
    					equiptype[0] = new SpinnerItem();
    					equiptype[0].setVal(0);
    					equiptype[0].setText("--Select--");
    					
                        for(int i=0; i<driverClasses.length();i++){
                        	
                        	equiptype[i+1] = new SpinnerItem();
                        	
                        	JSONObject dclass = driverClasses.getJSONObject(i);
                        	
                        	// A type missing "EquipmentTypeId" or "EquipmentTypeName" keeps
                        	// whatever the new SpinnerItem held for that field.
                        	if (dclass.has("EquipmentTypeId")) {
    							equiptype[i+1].setVal(dclass.getInt("EquipmentTypeId"));
    	                    }
                        	if (dclass.has("EquipmentTypeName")) {
    							equiptype[i+1].setText(dclass.getString("EquipmentTypeName"));
    	                    }
                        }
                        
                        SpinAdapter dcadapter = new SpinAdapter(
	        					DriverOOEEditActivity.this, android.R.layout.simple_spinner_item,
	        					equiptype);
	        		 
	        		 // attaching data adapter to spinner
	        		Spinner equip_type = (Spinner) findViewById(R.id.equip_type);
	        		// The first call (id 0) sets the adapter only if the spinner has none; a call
	        		// with a stored type always replaces it so the selection below matches the new
	        		// items. A call with 0 after an adapter exists leaves the spinner unchanged.
	        		if (equipmentTypeId != 0 || equip_type.getAdapter() == null) {
	        			equip_type.setAdapter(dcadapter);
	        		}
	        		
	        		if(equipmentTypeId != 0){
	        			// The position is looked up by the type's value, not its index, since the
	        			// server order decides the indexes.
	        			int spinnerPosition = dcadapter.getPositionbyVal(equipmentTypeId);
	        			equip_type.setSelection(spinnerPosition);
	        		}

    				} catch (JSONException ex) { ex.printStackTrace(); }
    			}
    			
				@Override
    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
    				Common chklogin = new Common();
    				// 440 is handled as a session problem: if Common.checkLogin() succeeds the
    				// same request is sent again with the same type id, otherwise the login screen
    				// opens. Other non-401 codes are ignored here.
    				if (statusCode == 440 ){
    					if (chklogin.checkLogin()) {
        					funSetEquipmentTypes(equipmentTypeId);
    					} else {
    						Intent intent = new Intent(DriverOOEEditActivity.this, LoginActivity.class);
    		                startActivity(intent);
    					}
    				}
    				// 401 sends the user to the login screen without retrying.
    				if (statusCode == 401 ){
    					Intent intent = new Intent(DriverOOEEditActivity.this, LoginActivity.class);
		                startActivity(intent);
    				}
    			}

                
                
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
	
	// ================= SAVE EQUIPMENT DETAILS ======================
	// ************************************	
	private void SaveData(){
    	//check for all the mandatory fields, if valid set all details to JSON object
		if(funSetJSONParameters()){
			// A nonzero id updates the existing record with PUT; otherwise the else branch creates
			// one with POST to a different endpoint.
			if(DriverEquipmentId != 0){
				
				try{
				AsyncHttpClient client = new AsyncHttpClient();
				SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
		        String Token = loginPreferences.getString("Token", "");
	            client.addHeader("Authorization", "Bearer " + Token);
		        String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverOwnerOperatorEquipment";
		        // The StringEntity constructor can throw UnsupportedCharsetException. In that
		        // case no request is sent and nothing is shown to the user.
		        StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
				client.put(getBaseContext(), url, entity, "application/json",
			    new JsonHttpResponseHandler() {
			        
			        
	    			@Override
	                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    				Toast.makeText(getApplicationContext(), "Equipment details Saved Successfully", Toast.LENGTH_SHORT).show();
	    				// After a save the driver profile opens with "position" set, the same
	    				// extra used after an insert below.
	    				Intent intent = new Intent(DriverOOEEditActivity.this, DriverProfileActivity.class);
						intent.putExtra("position", "Owner Operator Equipment");
						startActivity(intent);
	    			}
	    			
					@Override
	    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
	    				// String.valueOf turns a null error body into "null", so the toast still
	    				// shows.
	    				Toast.makeText(getApplicationContext(), "Error saving details. " + String.valueOf(response), Toast.LENGTH_SHORT).show();
	    			}	                
			    });
				}catch(UnsupportedCharsetException e){
					e.printStackTrace();
				}
			}
			// Insert equipment details (HTTP Post)
			else{
				try{
					AsyncHttpClient client = new AsyncHttpClient();
					SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
			        String Token = loginPreferences.getString("Token", "");
		            client.addHeader("Authorization", "Bearer " + Token);
					String url = getResources().getString(R.string.web_api_url) + "drivers/driverOwnerOperatorEquipment";
			        StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
			        client.post(getBaseContext(), url, entity, "application/json",
			            new JsonHttpResponseHandler() {
			     
	    			@Override
	                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    				
	    				Toast.makeText(getApplicationContext(), "Equipment Details Saved Successfully", Toast.LENGTH_SHORT).show();
	    				Intent intent = new Intent(DriverOOEEditActivity.this, DriverProfileActivity.class);
						intent.putExtra("position", "Owner Operator Equipment");
						startActivity(intent);
	    				
	    			}
	    			
					@Override
	    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
	    				Toast.makeText(getApplicationContext(), "Error saving details. " + String.valueOf(response), Toast.LENGTH_SHORT).show();
	    			}
	                   
	                
			    });
				}catch(UnsupportedCharsetException e){
					e.printStackTrace();
				}
			}
    	}
	}




	//================= GET JSON OBJECT WITH ALL VALID VALUES ========================
	// ************************************
	// Assigns all mandatory fields
	private boolean funSetJSONParameters() {
		// Checks run in order and stop at the first failure: no selected item, the placeholder
		// (value 0) selected, then an empty or blank description.
		boolean result = false;

		Spinner equip_type = (Spinner) findViewById(R.id.equip_type);
		// This local shadows the equiptype field and holds only the selected item.
		SpinnerItem equiptype = (SpinnerItem) equip_type.getSelectedItem();
		
		EditText text_description = (EditText) findViewById(R.id.text_description);

		if (equiptype == null) {
			Toast.makeText(getApplicationContext(), "Select Type", Toast.LENGTH_SHORT).show();
		} else if (equiptype.getVal() == 0) {
			// The placeholder row is marked in place: setError adds the error icon and the red
			// "Select Type" text replaces the shown label only, not the item.
			TextView errorText = (TextView) equip_type.getSelectedView();
			errorText.setError("anything here, just to add the icon");
			errorText.setTextColor(Color.RED);// just to highlight that this is an error
			errorText.setText("Select Type");//changes the selected item text to this
		} else if (text_description.getText().toString().trim().equals("")) {
			text_description.setError("Description is required!");
		} else {
			try {
				saveJsonParams = new JSONObject();
				
				saveJsonParams.put("DriverId", DriverId);
				// DriverEquipmentId is sent only for an update, so a POST body carries just
				// DriverId, description and type.
				if(DriverEquipmentId != 0){
					saveJsonParams.put("DriverEquipmentId", DriverEquipmentId);
				}
				saveJsonParams.put("EquipmentDescription", text_description.getText());
				
				if(equiptype.getVal() != 0){
					// The type is sent as a nested object {"EquipmentTypeId": n} under
					// "equipmentType", the same shape SetDetails reads back.
					JSONObject eqiptyp = new JSONObject();
					eqiptyp.put("EquipmentTypeId", equiptype.getVal());
					saveJsonParams.put("equipmentType", eqiptyp);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = true;
		}

		return result;
	}	



	//================= GET  DRIVER EQUIPMENT DETAILS ======================
	// ************************************
	public void GetDriverEquipment() {
		// The record id is added to the path, so this is only called when DriverEquipmentId is
		// nonzero.
		String url = getResources().getString(R.string.web_api_url) + "drivers/driverOwnerOperatorEquipment/" + DriverEquipmentId ;
		AsyncHttpClient client = new AsyncHttpClient();
		
		mDialog.show();
		
		try{
			SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
			String Token = loginPreferences.getString("Token", "");
			client.addHeader("Authorization", "Bearer " + Token);
			
				// Make the Http JsonObject request to get the equipment details
			client.get(url, new JsonHttpResponseHandler() {
					
				@Override
		        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					
					mDialog.dismiss();
					//At this point try to set the details on the form.....
					SetDetails(response);
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
					mDialog.dismiss();
					// Every failure shows its status code and message before the 440 and 401
					// handling below.
					Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
					
					Common chklogin = new Common();
					if (statusCode == 440 ){
						if (chklogin.checkLogin()) {
							// On a 440 with a good login check the load is retried, showing the
							// dialog again.
							GetDriverEquipment();
						} else {
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			                startActivity(intent);
						}
					}
					if (statusCode == 401 ){
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		                startActivity(intent);
					}
				}
		
			    
			});
	       } catch (Exception e) {
	           Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
	       }

		
	}
	
	//================= Set Details ======================
	// ************************************
	// Set equipment details on controls
	public void SetDetails(JSONObject jsonObject) {
		
		// These defaults stay if a field is missing or unreadable: an empty description and type
		// 0, which selects no type.
		String desc = "";
		int type = 0;
		if (jsonObject.has("EquipmentDescription")) {
			try{
				desc = jsonObject.getString("EquipmentDescription");
			}catch(Exception e){
				
			}
			
		}
		if (jsonObject.has("equipmentType")) {
			try{
				// The type id is read from the nested "equipmentType" object that
				// funSetJSONParameters also writes.
				type = jsonObject.getJSONObject("equipmentType").getInt("EquipmentTypeId");
			}catch(Exception e){
				
			}
			
		}
		
		
		// Set equipment type
		funSetEquipmentTypes(type);
		
		// assign description
		EditText text_description = (EditText) findViewById(R.id.text_description);
		// The description is set at once, while the type selection waits for the type request to
		// finish.
		text_description.setText(desc);
		
	}
	
	//================= GET  DRIVER DOCUMENT LIST ==============================
	// ************************************
	public void GetDriverEquipmentDocumentList() {
		 
		AsyncHttpClient client = new AsyncHttpClient();
		mDialog.show();
		try{
			SharedPreferences loginPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
			String Token = loginPreferences.getString("Token", "");
			client.addHeader("Authorization", "Bearer " + Token);
		
			// Documents are fetched by equipment id, so this runs only in edit mode from onCreate.
			String url = getResources().getString(R.string.web_api_url) + "drivers/driverEquipmentDocuments/" + DriverEquipmentId; 
			client.get(url, new JsonHttpResponseHandler() {
				// When the JSON response has already been parsed
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	
					mDialog.dismiss();
					try {
						// update the document list
						mJSONAdapter.updateData(response.getJSONArray("Documents"));
					}
					catch (JSONException ex) { 
					}
					 
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
					
					mDialog.dismiss();
					Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
					Common chklogin = new Common();
					if (statusCode == 440 ){
						if (chklogin.checkLogin()) {
							// The same 440 and 401 handling as the other loads; a retry here
							// reloads the document list.
							GetDriverEquipmentDocumentList();
						} else {
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			                startActivity(intent);
						}
					}
					if (statusCode == 401 ){
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		                startActivity(intent);
					}
				}
				});
			} 
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
	}


}
