/*
 * Shows the distribution lists fetched from the web API as checkable rows, and lets the user post
 * the run, post it to the checked lists, or pass the checked list ids on to the driver screen.
 * onCreate reads From, Url and RunAdId from the intent extras, starts loading the lists, and wires
 * three buttons to PostRun, PostAllRun and SubmitData. The rows inside linearLayoutForm are the
 * shared state: GetDistributionList appends them through AddDistributionRow, and
 * GetDistributionListIDs reads their checkboxes back. Each request sends the Token saved in the
 * Login preferences as a bearer header. On status 440 a request is retried when
 * Common.checkLogin() returns true and otherwise opens LoginActivity, and 401 opens LoginActivity
 * directly.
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

public class PostRunAdDistListActivity extends MainActivity {
	/**
	 * Read from the intent, but PostRun and PostAllRun overwrite it with their own endpoint, so
	 * SubmitData forwards whatever it holds at that moment.
	 */
	String Url;
	ProgressDialog mDialog;
	String FromActivity;
	int RunAdId;
	/**
	 * Checked distribution list ids from the most recent SubmitData or PostAllRun call.
	 */
	int[] Ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_run_ad_dist_list);
		setMenu();
		FromActivity = getIntent().getExtras().getString("From");
		Url = getIntent().getExtras().getString("Url");
		RunAdId = getIntent().getExtras().getInt("RunAdId");
		// Non-cancelable dialog shown while the lists load; GetDistributionList dismisses it in
		// both the success and failure callbacks.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		String url = getResources().getString(R.string.web_api_url) + "distributionLists";
		// Rows are only ever appended, never cleared, so each load adds rows below any already
		// present.
		GetDistributionList(url);
		Button btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PostRun();
			}
		});
		Button btnPostAll = (Button) findViewById(R.id.btnPostAll);
		btnPostAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PostAllRun();
			}
		});
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SubmitData();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_release_run_dist_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates one distribution_list row, fills its id and name text from the JSON keys when
	 * present, and appends it to linearLayoutForm. A missing key or a failed getString leaves that
	 * text as the layout defines it. The row's checkbox is not set here, so its starting state
	 * comes from the layout. GetDistributionListIDs later parses txt_dist_id back to an int, so
	 * that text is the only link between a row and its list.
	 */
	public void AddDistributionRow(JSONObject distributionitem){
		LinearLayout linearLayoutForm = (LinearLayout)findViewById(R.id.linearLayoutForm);
		LinearLayout newView = (LinearLayout) View.inflate(this,R.layout.distribution_list,null);
		TextView txt_dist_id=(TextView)newView.findViewById(R.id.txt_dist_id);
		TextView txt_dist_Name=(TextView)newView.findViewById(R.id.txt_dist_Name);

		if (distributionitem.has("DistributionListId")) {
			try {
				txt_dist_id.setText(distributionitem.getString("DistributionListId"));
			} catch (Exception ex) {
			}
		}
		if (distributionitem.has("DistributionListName")) {
			try {
				txt_dist_Name.setText(distributionitem.getString("DistributionListName"));
			} catch (Exception ex) {
			}
		}

		newView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		linearLayoutForm.addView(newView);
	}
	/**
	 * Loads the lists with a GET and adds one row per element of the response's DistributionLists
	 * array, in array order. The url is final so that the 440 retry inside the callback can call
	 * this method again with the same address.
	 */
	public void GetDistributionList(final String url){
		AsyncHttpClient client=new AsyncHttpClient();
		mDialog.show();
		try {

			SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
			String token = settings.getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);

			client.get(url, new JsonHttpResponseHandler() {

						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							mDialog.dismiss();

							try {
								// A response without the DistributionLists array, or with an
								// element that is not an object, throws JSONException, which is
								// swallowed; rows added before the failing element stay on screen.
								JSONArray DistList = response
										.getJSONArray("DistributionLists");

								for (int i = 0; i < DistList.length(); i++) {
									JSONObject distitem = DistList.getJSONObject(i);
									AddDistributionRow(distitem);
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
							// The error toast above is shown first in every case; on 440 the same
							// GET is repeated only when Common.checkLogin() returns true,
							// otherwise the login screen opens.
							if (statusCode == 440) {

								if (chklogin.checkLogin()) {

									GetDistributionList(url);

								} else {
									Intent intent = new Intent(PostRunAdDistListActivity.this,
											LoginActivity.class);
									startActivity(intent);

								}
							}
							// 401 goes straight to the login screen with no retry.
							if (statusCode == 401) {

								Intent intent = new Intent(PostRunAdDistListActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						}

						// Error bodies that are not JSON take the same path as JSON ones, with
						// content passed as null.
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
	 * For example, if the rows with ids 3 and 7 are checked, Ids becomes {3, 7} and the "Ids"
	 * extra is the text "[3, 7]". The driver screen sends that text as its JSON request body. When
	 * nothing is checked, no screen opens and a toast asks for a selection.
	 */
	private void SubmitData(){
		Ids =GetDistributionListIDs();

		if (Ids.length > 0){
			Intent detailIntent = new Intent(this, PostRunAdDriverListActivity.class);
			detailIntent.putExtra("Url", Url);
			detailIntent.putExtra("RunAdId", RunAdId);
			detailIntent.putExtra("From", FromActivity);
			detailIntent.putExtra("Ids", Arrays.toString(Ids));
			startActivity(detailIntent);

		}
		else
		{
			Toast.makeText(getApplicationContext(), "Select Distribution List",
					Toast.LENGTH_LONG).show();
		}


	}
	/**
	 * Sends PUT runsAD/{RunAdId}/runADPost with no body, so the result does not depend on which
	 * rows are checked. The 440 retry calls this method again, which rebuilds the URL and the
	 * token header.
	 */
	private void PostRun(){
		AsyncHttpClient client=new AsyncHttpClient();

		try {
			SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
			String token = settings.getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);

			Url = getResources().getString(R.string.web_api_url) + "runsAD/"+RunAdId+"/runADPost";
			client.put(Url, new JsonHttpResponseHandler() {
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
							if (statusCode == 440) {

								if (chklogin.checkLogin()) {

									PostRun();

								} else {
									Intent intent = new Intent(PostRunAdDistListActivity.this,
											LoginActivity.class);
									startActivity(intent);

								}
							}
							if (statusCode == 401) {

								Intent intent = new Intent(PostRunAdDistListActivity.this,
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

	/**
	 * Sends the checked ids as the body of a PUT to runsAD/{RunAdId}/runADPostAll; for ids 3 and 7
	 * the body is "[3, 7]". Nothing is sent when no row is checked.
	 */
	private void PostAllRun(){


		Ids = GetDistributionListIDs();
		if (Ids.length > 0){
			AsyncHttpClient client=new AsyncHttpClient();

			try {
				SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
				String token = settings.getString("Token", "");
				client.addHeader("Authorization", "Bearer " + token);

				// Arrays.toString writes the ids in square brackets, separated by a comma and a
				// space, which is valid JSON array text to match the application/json content
				// type.
				StringEntity entity = new StringEntity(Arrays.toString(Ids));
				Url = getResources().getString(R.string.web_api_url) + "runsAD/"+RunAdId+"/runADPostAll";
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
								if (statusCode == 440) {

									if (chklogin.checkLogin()) {

										PostAllRun();

									} else {
										Intent intent = new Intent(PostRunAdDistListActivity.this,
												LoginActivity.class);
										startActivity(intent);

									}
								}
								if (statusCode == 401) {

									Intent intent = new Intent(PostRunAdDistListActivity.this,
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
			Toast.makeText(getApplicationContext(), "Select Distribution List",
					Toast.LENGTH_LONG).show();
		}




	}
	/**
	 * Walks every child of linearLayoutForm in order, so ids come out in row order. Each child
	 * must be a LinearLayout holding chk_dist_list and txt_dist_id, as AddDistributionRow builds
	 * it. The id text of a checked row must parse as an int, or Integer.parseInt throws
	 * NumberFormatException. Returns an empty array when nothing is checked, which is the case the
	 * callers test for.
	 */
	private int[] GetDistributionListIDs(){

		ArrayList<Integer> idarray = new ArrayList<Integer>();

		LinearLayout scrollViewlinerLayout = (LinearLayout)findViewById(R.id.linearLayoutForm);
		for(int i=0;i<scrollViewlinerLayout.getChildCount();i++)
		{
			LinearLayout innerLayout=(LinearLayout)scrollViewlinerLayout.getChildAt(i);
			CheckBox chk_dist_list=(CheckBox)innerLayout.findViewById(R.id.chk_dist_list);
			TextView txt_dist_id=(TextView)innerLayout.findViewById(R.id.txt_dist_id);

			if (chk_dist_list.isChecked() )
			{
				idarray.add(Integer.parseInt(txt_dist_id.getText().toString()));
			}


		}
		// Copied into a primitive array because callers format it with Arrays.toString(int[]).
		int[] Ids = new int[idarray.size()];

		for (int j=0; j<idarray.size(); j++) {
			Ids[j] = idarray.get(j);
		}

		return Ids;
	}
}
