/*
 * Shows the drivers tied to the distribution lists chosen on the previous screen, each as a row
 * whose checkbox starts from its IsReleased flag, and sends the checked driver ids to release or
 * honk the run. onCreate reads From, Url, RunAdId and the Ids text from the intent extras, then
 * posts that text to load the drivers, and AddDriverRow builds one row per driver in
 * linearLayoutForm. ReleaseRun and HonkRun both collect the checked rows through GetDriverIDs and
 * send them as a JSON array with a PUT. Release can be triggered from its button and from the
 * action_release menu item. Failures get a toast, a retry on 440 when Common.checkLogin() returns
 * true, and the login screen on 401 or a failed 440 check.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRunAdDriverListActivity extends MainActivity {
	/**
	 * Read from the intent, but ReleaseRun and HonkRun overwrite it with their endpoint before
	 * using it, so the intent value is never sent.
	 */
	String Url;
	String FromActivity;
	int RunAdId;
	/**
	 * Checked distribution list ids as text, such as "[3, 7]", sent unchanged as the body when
	 * loading drivers.
	 */
	String Ids;
	/**
	 * Checked driver ids from the most recent ReleaseRun or HonkRun call.
	 */
	int[] DriverIds;
	ProgressDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_run_ad_driver_list);
		setMenu();
		FromActivity = getIntent().getExtras().getString("From");
		Url = getIntent().getExtras().getString("Url");
		RunAdId = getIntent().getExtras().getInt("RunAdId");
		Ids = getIntent().getExtras().getString("Ids");
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		// Rows appear only when the POST response arrives, so the buttons below can be pressed
		// while the list is still empty; GetDriverIDs then returns an empty array.
		GetDriverList();

		Button btnRelease = (Button) findViewById(R.id.btnRelease);
		btnRelease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReleaseRun();
			}
		});
		Button btnHonk = (Button) findViewById(R.id.btnHonk);
		btnHonk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HonkRun();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_release_run_driver_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_release) {
			ReleaseRun();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Inflates one driver_list row and fills its id, full name and checkbox from the JSON. Any key
	 * that is missing, or that fails to read, leaves that view as the layout defines it.
	 */
	public void AddDriverRow(JSONObject driver){
		LinearLayout linearLayoutForm = (LinearLayout)findViewById(R.id.linearLayoutForm);
		LinearLayout newView = (LinearLayout) View.inflate(this,R.layout.driver_list,null);
		TextView txt_driver_id=(TextView)newView.findViewById(R.id.txt_driver_id);
		TextView txt_driver_Name=(TextView)newView.findViewById(R.id.txt_driver_Name);
		CheckBox chk_driver=(CheckBox) newView.findViewById(R.id.chk_driver);

		if (driver.has("DriverId")) {
			try {
				txt_driver_id.setText(driver.getString("DriverId"));
			} catch (Exception ex) {
			}
		}

		if (driver.has("FirstName")) {
			try {
				// Joins FirstName, MiddleName and LastName with single spaces. If MiddleName or
				// LastName is missing, getString throws and the name stays unset rather than
				// partly filled.
				txt_driver_Name.setText(driver.getString("FirstName") + " " + driver.getString("MiddleName")+ " " + driver.getString("LastName"));
			} catch (Exception ex) {
			}
		}

		if (driver.has("IsReleased")) {
			try {
				// A JSON null comes back from optString as the text "null" and leaves the box
				// unchecked. Any other value goes through optBoolean, so true or the string "true"
				// in any case checks the box, and anything else clears it.
				chk_driver.setChecked(driver.optString("IsReleased").toString().equals("null") ? false : driver.optBoolean("IsReleased"));
			} catch (Exception ex) {

			}
		}




		newView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayoutForm.addView(newView);
	}
	/**
	 * Posts the Ids text as an application/json body to
	 * runsAD/{RunAdId}/runDriverDistributionADReleaseList and adds one row per element of
	 * DriverDistributionReleaseLists. It takes no arguments because the URL is rebuilt from
	 * RunAdId on every call, including the 440 retry.
	 */
	public void GetDriverList(){
		AsyncHttpClient client=new AsyncHttpClient();
		mDialog.show();
		try {

			SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
			String token = settings.getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);

			// Ids is already a String, so the body is exactly the text passed in by the
			// distribution list screen.
			StringEntity entity = new StringEntity(Ids.toString());
			String url = getResources().getString(R.string.web_api_url) + "runsAD/"+RunAdId+"/runDriverDistributionADReleaseList";

			client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {

						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							mDialog.dismiss();

							try {
								// A missing array or an element that is not an object throws
								// JSONException, which is swallowed; rows added before that
								// element remain.
								JSONArray DistList = response
										.getJSONArray("DriverDistributionReleaseLists");

								for (int i = 0; i < DistList.length(); i++) {
									JSONObject distitem = DistList.getJSONObject(i);
									AddDriverRow(distitem);
								}

							} catch (JSONException e) {
							}
						}

						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject content) {
							mDialog.dismiss();
							Toast.makeText(
									getApplicationContext(),
									"Error: " + statusCode + " "
											+ throwable.getMessage(),
									Toast.LENGTH_LONG).show();
							Common chklogin = new Common();
							// On 440 the load is repeated when Common.checkLogin() returns true,
							// otherwise the login screen opens; on 401 the login screen opens
							// without a retry.
							if (statusCode == 440) {

								if (chklogin.checkLogin()) {

									GetDriverList();

								} else {
									Intent intent = new Intent(PostRunAdDriverListActivity.this,
											LoginActivity.class);
									startActivity(intent);

								}
							}
							if (statusCode == 401) {

								Intent intent = new Intent(PostRunAdDriverListActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						}

						// Error bodies that are not JSON reuse the handler above, with content
						// passed as null.
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}

					});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error: "+e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Reads every child of linearLayoutForm in order, and each child must contain chk_driver and
	 * txt_driver_id. The id text of a checked row must parse as an int. Because AddDriverRow
	 * checks drivers already marked as released, they are included unless the user clears them.
	 */
	private int[] GetDriverIDs(){

		ArrayList<Integer> idarray = new ArrayList<Integer>();

		LinearLayout scrollViewlinerLayout = (LinearLayout)findViewById(R.id.linearLayoutForm);
		for(int i=0;i<scrollViewlinerLayout.getChildCount();i++)
		{
			LinearLayout innerLayout=(LinearLayout)scrollViewlinerLayout.getChildAt(i);
			CheckBox chk_driver=(CheckBox)innerLayout.findViewById(R.id.chk_driver);
			TextView txt_driver_id=(TextView)innerLayout.findViewById(R.id.txt_driver_id);

			if (chk_driver.isChecked() )
			{
				idarray.add(Integer.parseInt(txt_driver_id.getText().toString()));
			}


		}
		int[] Ids = new int[idarray.size()];

		for (int j=0; j<idarray.size(); j++) {
			Ids[j] = idarray.get(j);
		}

		return Ids;
	}
	/**
	 * Sends the checked driver ids, such as "[12, 15]", with a PUT to
	 * runsAD/{RunAdId}/runADPostDrivers. When no row is checked, no request is made and a toast
	 * asks for drivers.
	 */
	private void ReleaseRun(){
		DriverIds =GetDriverIDs();
		if (DriverIds.length > 0){
			AsyncHttpClient client=new AsyncHttpClient();

			try {
				SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
				String token = settings.getString("Token", "");
				client.addHeader("Authorization", "Bearer " + token);

				StringEntity entity = new StringEntity(Arrays.toString(DriverIds));
				Url = getResources().getString(R.string.web_api_url) + "runsAD/"+RunAdId+"/runADPostDrivers";
				client.put(getBaseContext(), Url, entity, "application/json",new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

								Toast.makeText(
										getApplicationContext(),"Run posted successfully",
										Toast.LENGTH_LONG).show();

							}

							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject content) {
								Toast.makeText(
										getApplicationContext(),
										"Error: " + statusCode + " "
												+ throwable.getMessage(),
										Toast.LENGTH_LONG).show();
								Common chklogin = new Common();
								// The retry reruns ReleaseRun, which reads the checkboxes again,
								// so the retried request uses the selection at the time of the
								// retry.
								if (statusCode == 440) {

									if (chklogin.checkLogin()) {

										ReleaseRun();

									} else {
										Intent intent = new Intent(PostRunAdDriverListActivity.this,
												LoginActivity.class);
										startActivity(intent);

									}
								}
								if (statusCode == 401) {

									Intent intent = new Intent(PostRunAdDriverListActivity.this,
											LoginActivity.class);
									startActivity(intent);
								}
							}

						});

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Error: "+e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			Toast.makeText(getApplicationContext(), "Select Drivers",
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Same flow as ReleaseRun, but sent to runsAD/{RunAdId}/runADHonkDrivers, with its own success
	 * message.
	 */
	private void HonkRun(){
		DriverIds =GetDriverIDs();
		if (DriverIds.length > 0){
			AsyncHttpClient client=new AsyncHttpClient();

			try {
				SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
				String token = settings.getString("Token", "");
				client.addHeader("Authorization", "Bearer " + token);

				StringEntity entity = new StringEntity(Arrays.toString(DriverIds));
				Url = getResources().getString(R.string.web_api_url) + "runsAD/"+RunAdId+"/runADHonkDrivers";
				client.put(getBaseContext(), Url, entity, "application/json",new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

								Toast.makeText(
										getApplicationContext(),"Run honked successfully",
										Toast.LENGTH_LONG).show();

							}

							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject content) {
								Toast.makeText(
										getApplicationContext(),
										"Error: " + statusCode + " "
												+ throwable.getMessage(),
										Toast.LENGTH_LONG).show();
								Common chklogin = new Common();
								// The retry here also rereads the checked rows; a failed login
								// check or a 401 opens the login screen instead.
								if (statusCode == 440) {

									if (chklogin.checkLogin()) {

										HonkRun();

									} else {
										Intent intent = new Intent(PostRunAdDriverListActivity.this,
												LoginActivity.class);
										startActivity(intent);

									}
								}
								if (statusCode == 401) {

									Intent intent = new Intent(PostRunAdDriverListActivity.this,
											LoginActivity.class);
									startActivity(intent);
								}
							}

						});

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Error: "+e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			Toast.makeText(getApplicationContext(), "Select Drivers",
					Toast.LENGTH_LONG).show();
		}
	}
}
