/*
 * Shows the list of time cards for invoicing, fetched from the web API's timeCardList endpoint
 * with a query string from the search screen or a default of statusId=-1. onCreate builds the
 * adapter with the stored role, wires item clicks and starts GetTimeCard, whose asynchronous
 * callbacks fill the adapter or handle errors. Session data comes from the "Login" shared
 * preferences: RoleType for the adapter and Token for the bearer header. A tapped row's JSON is
 * handed to the run time card detail screen as text.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeCardInvoiceListActivity extends MainActivity {

	ListView mainListView;
	ProgressDialog mDialog;
	TimeCardInvoiceJSONAdapter mJSONAdapter;
	String Search;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_card_invoice_list);
		
		super.setMenu();
		
		// Both the no-extras path and the missing-key path fall back to statusId=-1; the search
		// screen supplies strings such as statusId=2&clientName=A%26B.
		if(this.getIntent().getExtras() != null)
		{
			if(this.getIntent().getExtras().containsKey("Search"))
			{
				Search = this.getIntent().getExtras().getString("Search");
			}
			else
			{
				Search = "statusId=-1";
			}
		}
		else
		{
			Search = "statusId=-1";
		}
		

		mainListView = (ListView) findViewById(R.id.main_listview);
		
		SharedPreferences sharedPreferences = mainListView.getContext()
				.getSharedPreferences("Login", Context.MODE_PRIVATE);
		String RoleType = sharedPreferences.getString("RoleType", "");

		// RoleType defaults to empty text, which the adapter treats as a non-driver role.
		mJSONAdapter = new TimeCardInvoiceJSONAdapter(this, getLayoutInflater(), RoleType);

		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The whole record travels as JSON text under TimeCard, with From set to Invoice
				// for the detail screen.
				JSONObject jsonObject = (JSONObject) mJSONAdapter
						.getItem(position);

				Intent detailIntent = new Intent(mainListView
						.getContext(), RunTimeCardDetailActivity.class);
				detailIntent.putExtra("From", "Invoice");
				detailIntent.putExtra("TimeCard", jsonObject.toString());
				startActivity(detailIntent);
			}
		});

		mainListView.setAdapter(mJSONAdapter);

		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);

		// Search is appended unchanged after the question mark, so it must already be a complete
		// query string.
		String url = getResources().getString(R.string.web_api_url)
				+ "timeCardList?"+Search;

		GetTimeCard(url);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		
		// Forces the list height to MATCH_PARENT at runtime, whatever height the layout declared.
		ViewGroup.LayoutParams params = mainListView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mainListView.setLayoutParams(params);
		mainListView.requestLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_time_card_invoice_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsume = false;
		
		// The search screen does not return a result; it starts a new instance of this activity
		// carrying its own Search extra.
		if (item.getItemId() == R.id.action_search) {
			Intent detailIntent = new Intent(mainListView
					.getContext(), TimeCardInvoiceSearchActivity.class);
			startActivity(detailIntent);
			isConsume = true;
		}
		else
	    {
			isConsume = super.onOptionsItemSelected(item);
	    }
		return isConsume;
	}

	private void GetTimeCard(final String url) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The name values come encoded; the client's own decode and re-encode would undo "%26".
		client.setURLEncodingEnabled(false);
		// The dialog cannot be cancelled by the user; each success and failure callback below
		// dismisses it, but the outer catch does not.
		mDialog.show();

		try {
			SharedPreferences sharedPreferences = this.getSharedPreferences(
					"Login", Context.MODE_PRIVATE);
			String Token = sharedPreferences.getString("Token", "");

			client.addHeader("Authorization", "Bearer " + Token);

			client.get(url, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					mDialog.dismiss();
					try {
						// A missing TimeCards array throws JSONException, which leaves the
						// previous list and the record label unchanged.
						mJSONAdapter.updateData(response
								.getJSONArray("TimeCards"));
						
						TextView text_record = (TextView)findViewById(R.id.text_record);
						// text_record is made visible only when the server returns an empty array
						// and is hidden otherwise.
						if(response
								.getJSONArray("TimeCards").length() == 0)
						{
							text_record.setVisibility(View.VISIBLE);
						}
						else
						{
							text_record.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					mDialog.dismiss();
					Toast.makeText(
							mainListView
									.getContext(),
							"Error: " + statusCode + " " + throwable.getMessage(),
							Toast.LENGTH_LONG).show();
					
					// The error toast comes first. For status 440, a true result from
					// Common.checkLogin makes the same URL be fetched again with a new client and
					// a new dialog show; otherwise the login screen opens. Status 401 opens the
					// login screen.
					Common chklogin = new Common();
					if(statusCode == 440)
					{
						if(chklogin.checkLogin())
						{
							GetTimeCard(url);
						}
						else
						{
							Intent intent = new Intent(mainListView
									.getContext(), LoginActivity.class);
							startActivity(intent);
						}
					}
					
					if (statusCode == 401) {
						Intent intent = new Intent(mainListView
								.getContext(), LoginActivity.class);
						startActivity(intent);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					// The string and array failure variants forward here with a null body, so
					// dismissal, toast and login handling are shared by all three.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
			});
		} catch (Exception e) {
			Toast.makeText(mainListView.getContext(), "Error: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
}
