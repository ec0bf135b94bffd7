/*
 * A screen that lists run ads of one kind, chosen by the "Type" extra. The kind picks the API
 * endpoint and the title. onCreate sets up the adapter, click handling and the first page request.
 * GetRunList fetches a page with the saved bearer token, hands the "Items" array to
 * RunAdJSONAdapter and passes the "Links" array to CreatePagerButtons. That method wires the
 * previous/next buttons to call GetRunList again with the linked URL. Tapping a row opens
 * RunAdViewActivity with the ad's JSON, but on the dashboard an unapproved user is first sent
 * toward the profile screen.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunAdListActivity extends MainActivity {

	ListView mainListView ;
	RunAdJSONAdapter mJSONAdapter ;
	ProgressDialog mDialog;
	String Type,Search,NextUrl;
	Boolean isApproved;
	int TotalPage;
	boolean loading = true;
	private int previousTotal = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_ad_list);
		setMenu();
		// The intent must carry extras with a "Type" string; later switch and equals calls on Type
		// need it to be non-null.
		Type = getIntent().getExtras().getString("Type");
		isApproved = getIntent().getExtras().getBoolean("Approved");

		// Search is appended verbatim to every request URL, so it defaults to "" to leave the URL
		// unchanged.
		if(getIntent().getExtras().containsKey("Search")){
			 Search  = getIntent().getExtras().getString("Search");
		}else{
			Search="";
		}

		mainListView = (ListView) findViewById(R.id.main_listview);
		// RoleType comes from the same "Login" preferences that hold the token and decides whether
		// rows show pay or cost.
		SharedPreferences Pref = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
		String roleType = Pref.getString("RoleType", "");
		mJSONAdapter = new RunAdJSONAdapter(this,getLayoutInflater(),roleType);
		mainListView.setAdapter(mJSONAdapter);

		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				// On the dashboard, only approved users reach the ad detail; others get a dialog
				// whose OK button opens the personal section of the driver profile.
				if(Type.equals("Dashboard"))
				{
					if(isApproved){
						JSONObject jsonObject = (JSONObject) mJSONAdapter.getItem(position);
						Intent detailIntent = new Intent(mainListView.getContext(),RunAdViewActivity.class);
						detailIntent.putExtra("From", Type);
						// The ad is passed as a JSON string because a JSONObject cannot go into an
						// intent extra directly.
						detailIntent.putExtra("jsonObject", jsonObject.toString());
						detailIntent.putExtra("position", "General");
						startActivity(detailIntent);
					}else{
						final Dialog dialog = new Dialog(mainListView.getContext());
						dialog.setContentView(R.layout.unapproved_msg_dialog);
						dialog.setTitle("Run List");

						Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mainListView.getContext(),DriverProfileActivity.class);
								intent.putExtra("position","Personal");
								startActivity(intent);
								dialog.dismiss();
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

				}else{
					JSONObject jsonObject = (JSONObject) mJSONAdapter.getItem(position);
					Intent detailIntent = new Intent(mainListView.getContext(),RunAdViewActivity.class);
					detailIntent.putExtra("From", Type);
					detailIntent.putExtra("jsonObject", jsonObject.toString());
					detailIntent.putExtra("position", "General");
					startActivity(detailIntent);
				}
			}
		});
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);

		// Types not listed in the switch, such as "Run" or "AppliedAd", keep the dashboard
		// endpoint.
		String urltyp = "runsADDashboard";
		
		switch(Type){
		case "Dashboard":
			urltyp = "runsADDashboard";
			break;
		case "Unposted":
			urltyp = "runsADUnPosted";
			break;
		case "Posted":
			urltyp = "runsADPosted";
			break;
		case "Applied":
			urltyp = "runsADApplied";
			break;
		case "CancelledAd":
			urltyp = "runsADCancelled";
			break;
		case "MyHonks":
			urltyp = "runsADMyHonks";
			break;	
		}
		TextView text_title = (TextView)findViewById(R.id.text_title);
		// The checks run in order, so later ones overwrite the generic title, e.g. "MyHonks" first
		// gets "MyHonks Ad List" and then " My Honks List"; "Run" keeps the layout's own title.
		if(!Type.equals("Dashboard") && !Type.equals("Run"))
		{
			text_title.setText(Type.trim() + " Ad List");
		}
		if(Type.equals("MyHonks"))
		{
			text_title.setText(" My Honks List");
		}
		if(Type.equals("Dashboard"))
		{
			text_title.setText("Driver Lounge");
		}
		if(Type.equals("AppliedAd"))
		{
			text_title.setText("Applied Ad List");
		}
		if(Type.equals("CancelledAd"))
		{
			text_title.setText("Cancelled Ad List");
		}
		
		// The first request always asks for page 1 with five items; later pages come from the
		// server's pager links.
		String url = getResources().getString(R.string.web_api_url)+ urltyp + "?pageNumber=1&pageSize=5"+ Search;
		
		Log.e("URL :",url);
		GetRunList(url);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		
		ViewGroup.LayoutParams params = mainListView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mainListView.setLayoutParams(params); 
		mainListView.requestLayout();
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first leaves only the items from menu_run in the menu.
		menu.clear(); 
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_run, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		int id = item.getItemId();
		// The search screen receives the list type and approval flag so it can come back to the
		// matching list; other items are handled by MainActivity.
		if (id == R.id.action_search) {
			if(Type.equals("Dashboard"))
			{
				Intent detailIntent = new Intent(mainListView.getContext(),DashboardSearchActivity.class);
				detailIntent.putExtra("From", Type);
				detailIntent.putExtra("Approved", isApproved);
				startActivity(detailIntent);
			}else{
				Intent detailIntent = new Intent(mainListView.getContext(),SearchRunActivity.class);
				detailIntent.putExtra("From", Type);
				detailIntent.putExtra("Approved", isApproved);
				startActivity(detailIntent);
			}
		}else{
			rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}
	
	/**
	 * Called for the first page, for pager buttons and for a retry after a 440 status, so each
	 * call shows the progress dialog again and every callback dismisses it.
	 */
	public void GetRunList(final String url)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		// The search screens encode the Search values themselves; the client would decode them again.
		client.setURLEncodingEnabled(false);

		mDialog.show();
		
		try
		{
		SharedPreferences saveLoginPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
		String token = saveLoginPref.getString("Token", "");

		// The token is read on every call, so a token saved by a re-login is used on the retry;
		// with none saved the header is just "Bearer ".
		client.addHeader("Authorization", "Bearer " + token);

		
		client.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				mDialog.dismiss();
				try {
					// Each page replaces the adapter's data, so paging shows one page at a time
					// rather than a growing list.
					mJSONAdapter.updateData(response.getJSONArray("Items"));					
					JSONArray Links = response.getJSONArray("Links"); // Get Pager Url details
					CreatePagerButtons(Links); // Create Buttons
					// The "no records" text is shown only when the page's Items array is empty.
					TextView text_record = (TextView) findViewById(R.id.text_record);
					// if no record found display text
					if(response.getJSONArray("Items").length() == 0)
					{
						text_record.setVisibility(View.VISIBLE);
					}else{
						text_record.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				mDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"Error: " + statusCode + " " + throwable.getMessage(),
						Toast.LENGTH_LONG).show();
				Common chklogin = new Common();
				// On 440 the same URL is requested again when Common.checkLogin returns true;
				// otherwise the login screen is opened.
				if(statusCode == 440)
				{
					if(chklogin.checkLogin())
					{
						GetRunList(url);
					}else{
						Intent intent = new Intent(RunAdListActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}
				if(statusCode == 401)
				{
					Intent intent = new Intent(RunAdListActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// Array or plain-text successes only close the dialog; the list and pager stay
				// unchanged.
				mDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				mDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONArray errorResponse) {
				// Both other failure forms pass a null body to the JSONObject handler so status
				// handling lives in one place.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
		});
		
		}catch(Exception ex)
		{
			Toast.makeText(getApplicationContext(),
					"Error: " + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Only links whose Rel is "previousPage" or "nextPage" matter; each wires its button to fetch
	 * that Href with Search appended. With an empty Links array the loop body never runs, so the
	 * buttons keep their earlier visibility and listeners.
	 */
	private void CreatePagerButtons(final JSONArray Links) {
		
		boolean Previous = false;
		boolean Next = false;
		for (int i = 0; i < Links.length(); i++) {
			
			final Button btn_previous = (Button) findViewById(R.id.btn_previous);
			final Button btn_next = (Button) findViewById(R.id.btn_next);

			JSONObject link;
			try {
				link = Links.getJSONObject(i);
				if (link.has("Rel")
						&& (link.getString("Rel").equals("previousPage") || link
								.getString("Rel").equals(
										"nextPage"))) {
					
					if(link.getString("Rel").equals("previousPage")){
					
						Previous = true;
						btn_previous.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									GetRunList(link.getString("Href")+Search);
								} catch (JSONException e) {}
							}
						});
					}
					else{
					
						Next = true;
						// NextUrl keeps the next page address, with Search already appended.
						NextUrl = link.getString("Href")+Search;
						btn_next.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									GetRunList(link.getString("Href")+Search);
								} catch (JSONException e) {}
							}
						});
					}
				}
			} catch (JSONException e) {}	
			
			// Visibility is set after each link using flags that only turn on, so after the last
			// link a button is visible exactly when some link had its Rel.
			if (Previous) {
				btn_previous.setVisibility(View.VISIBLE);
			} else {
				btn_previous.setVisibility(View.GONE);
			}

			if (Next) {
				btn_next.setVisibility(View.VISIBLE);
			} else {
				btn_next.setVisibility(View.GONE);
				// NextUrl is cleared while no next link has been seen; once Next is true it is not
				// cleared again.
				NextUrl = "";
			}
		}

	}
	
}
