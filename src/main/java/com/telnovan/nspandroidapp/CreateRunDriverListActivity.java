/*
 * Lets the user choose which of the drivers who responded to a run ad will drive the run, then
 * hands the choice on to the address step. onCreate builds the list adapter, reads TeamSize from
 * the draft JSON as the selection limit and starts GetResponsedDriverDetails, which loads the
 * responses into the adapter. On Next, funNext checks the selection count and
 * CheckRunADDriverExists asks the server about those drivers. A "Success" reply, or the user
 * confirming any other reply in DisplayDialog, opens CreateRunAddressActivity with the ids as
 * text. Both requests send the saved bearer token and handle 440 and 401 replies the same way.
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
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRunDriverListActivity extends MainActivity {
	RunAdDriverJSONAdapter mJSONAdapter;
	ListView mainListView ;
	ProgressDialog mDialog;
	String strJsonobj,FromActivity;
	/**
	 * NoDrivers is the most drivers funNext allows; it stays 0 when the draft has no TeamSize or
	 * cannot be parsed.
	 */
	int RunAdId,NoDrivers;	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_run_driver_list);
	   	setMenu();
	   	
    	mainListView = (ListView) findViewById( R.id.responded_listview );
    	
        RunAdId = getIntent().getExtras().getInt("RunAdId");
        strJsonobj =  getIntent().getExtras().getString("jsonObject");	
        FromActivity = getIntent().getExtras().getString("From");	
           
    	TextView text_loading = (TextView) findViewById(R.id.text_loading);        
        mJSONAdapter = new RunAdDriverJSONAdapter( this, getLayoutInflater(),RunAdId, this, text_loading,"CreateRun");
      	mainListView.setAdapter( mJSONAdapter );   
      	
  		mDialog = new ProgressDialog(this);
  		mDialog.setMessage("Loading");       	
  		mDialog.setCancelable(false);   	
     	
  		// Set Drivers
  		try {
  			JSONObject json = new JSONObject(strJsonobj);
  			if (json.has("TeamSize")) {
  				// A JSON null TeamSize reads back as the text "null" and allows one driver; a
  				// value optInt cannot read as a number, such as "two", gives 0, so every selection
  				// is then rejected as over the maximum.
  				NoDrivers = json.optString("TeamSize").toString().equals("null") ? 1 : json.optInt("TeamSize");	      	
  	      	} 	      	
  		}catch (Exception e) {
  		}       
        // For RunAdId 12 this is the configured API base followed by
        // runsAD/12/runADReleasesResponded.
        String url1 = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/runADReleasesResponded";
         	
  		GetResponsedDriverDetails(url1);
  		
  		Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				funNext();
			}
		});  
     }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_run_driver_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void GetResponsedDriverDetails(final String url) {
    	AsyncHttpClient client = new AsyncHttpClient();
    	
		// The dialog was made non-cancelable, so Back cannot dismiss it; the callbacks below do.
		mDialog.show();
		
    	try {
    		// Read Login details     		
        	SharedPreferences preferences = getSharedPreferences("Login",Context.MODE_PRIVATE);
        	// With no saved token the header is sent as "Bearer " with nothing after it.
        	String token = preferences.getString("Token","");	        
        	client.addHeader("Authorization", "Bearer "+token);
		
        	client.get(url, new JsonHttpResponseHandler(){			
				@Override
    			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {					
					mDialog.dismiss();				
					// called when response HTTP status is "200 OK"
					try {
						// Pass the results into the adapter
						mJSONAdapter.updateData(response.getJSONArray("RunReleases")); 	
						
						TextView text_record = (TextView) findViewById(R.id.text_record);
						// text_record is shown only when RunReleases is an empty array and hidden
						// otherwise; a missing RunReleases key throws before this and leaves both
						// the adapter and the label unchanged.
						if (response.getJSONArray("RunReleases").length() == 0){
							text_record.setVisibility(View.VISIBLE);	
						}else{
							text_record.setVisibility(View.GONE);	
						}
					} catch (JSONException e) {
					}
    			}

    			// When the response returned by REST has Http response code other than '200'
				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
					mDialog.dismiss();	
					Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
					
					Common chklogin = new Common();
					
					// On 440 the same request is sent again when chklogin.checkLogin() returns
					// true, otherwise LoginActivity opens; 401 always opens LoginActivity, and
					// other codes stop at the toast. This screen is not finished in any of these
					// cases.
					if (statusCode == 440) {
					    if (chklogin.checkLogin()){
					    	GetResponsedDriverDetails(url);
						}else{
						    Intent intent = new Intent(CreateRunDriverListActivity.this,LoginActivity.class);
							startActivity(intent);
						}
					}
					if (statusCode == 401) {
						Intent intent = new Intent(CreateRunDriverListActivity.this,LoginActivity.class);
						startActivity(intent);
					}
				}								

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// Non-JSON failure bodies are routed to the JSON overload with a null
					// response, so both kinds of failure share the toast and login handling.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
			});
        } catch (Exception e) {   	
        	Toast.makeText(getApplicationContext(),"Error: " +e.getMessage(), Toast.LENGTH_LONG).show();         	
        }    	
    }
    
	private void funNext() {
		// Copies the adapter's selected ids into an int array so Arrays.toString can format them
		// and the request callbacks can capture them.
		ArrayList<Integer> idarray = mJSONAdapter.getSelectedIds();	 
		 
		int DriverIds[] = new int [idarray.size()];
		for (int i=0; i < idarray.size(); i++) {
			DriverIds[i] = idarray.get(i);
		}
		
		// The count must lie between 1 and NoDrivers: with NoDrivers 2, selecting ids 4, 9 and 15
		// shows "Maximum of 2 Driver(s) allowed." and nothing is sent.
		if (DriverIds.length < 1){
			Toast.makeText(getApplicationContext(),"Select atleast one Driver. " , Toast.LENGTH_LONG).show();
		}else if(DriverIds.length > NoDrivers){
			Toast.makeText(getApplicationContext(),"Maximum of " + String.valueOf(NoDrivers) + " Driver(s) allowed. " , Toast.LENGTH_LONG).show();
		}else{
			CheckRunADDriverExists(DriverIds);						
		}	
	}
		
	public void CheckRunADDriverExists(final int DriverIds[]) {
		AsyncHttpClient client = new AsyncHttpClient();
				
    	try {
    		// Read Login details     		
        	SharedPreferences preferences = getSharedPreferences("Login",Context.MODE_PRIVATE);
        	String token = preferences.getString("Token","");	        
        	client.addHeader("Authorization", "Bearer "+token);
					
    		// Arrays.toString writes the ids with brackets and a comma and space, so ids 4 and 9
    		// give driverIds=[4, 9].
    		String url = getResources().getString(R.string.web_api_url)	+ "runsAD/" + String.valueOf(RunAdId) + "/checkRunADDriverExists?driverIds=" + Arrays.toString(DriverIds);

    		client.get(url, new JsonHttpResponseHandler() {
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    				// called when response HTTP status is "200 OK"
    				if (response.optString("Message").equals("Success")){						
						Intent detailIntent = new Intent(CreateRunDriverListActivity.this,CreateRunAddressActivity.class);
						detailIntent.putExtra("RunAdId",RunAdId);					
						detailIntent.putExtra("jsonObject", strJsonobj);
						detailIntent.putExtra("From", FromActivity);
						// The ids travel as the same bracketed text, which
						// CreateRunAddressActivity stores and passes on unchanged.
						detailIntent.putExtra("DriverIds", Arrays.toString(DriverIds));
						startActivity(detailIntent);
						finish(); 							
					}else{								
						DisplayDialog(DriverIds,response.optString("Message"));
					}					
    			}

    			@Override
    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
    				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
    				Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
					
					Common chklogin = new Common();
					
					// Same login handling as in GetResponsedDriverDetails; a retry resends the
					// same DriverIds.
					if (statusCode == 440) {
					    if (chklogin.checkLogin()){
					    	CheckRunADDriverExists(DriverIds);
						}else{
						    Intent intent = new Intent(CreateRunDriverListActivity.this,LoginActivity.class);
							startActivity(intent);
						}
					}
					if (statusCode == 401) {
						Intent intent = new Intent(CreateRunDriverListActivity.this,LoginActivity.class);
						startActivity(intent);
					}
    			}
    		});

    	} catch (Exception e) {
    		Toast.makeText(getApplicationContext(),"Error: " +e.getMessage(), Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Shows the server message with OK and Cancel; OK opens the address step exactly as a
	 * "Success" reply does, while Cancel only closes the dialog so the selection can be changed.
	 */
	public void DisplayDialog(final int DriverIds[], String msg) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.delete_confirm_dialog);
		dialog.setTitle("Run");

		TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
		text_msg.setText(msg);

		Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				
				Intent detailIntent = new Intent(CreateRunDriverListActivity.this,CreateRunAddressActivity.class);
				detailIntent.putExtra("RunAdId",RunAdId);					
				detailIntent.putExtra("jsonObject", strJsonobj);
				detailIntent.putExtra("From", FromActivity);
				detailIntent.putExtra("DriverIds", Arrays.toString(DriverIds));
				startActivity(detailIntent);
				finish(); 
				
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
