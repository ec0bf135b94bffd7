/*
 * Collects a keyword and a location for a driver search and passes them to DriverListActivity,
 * along with the Approved flag received from the caller. The advanced button instead opens
 * SearchDriverActivity with the same flag.
 */
package com.telnovan.nspandroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardDriverSearchActivity extends MainActivity {
	Boolean isApproved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard_driver_search);
		setMenu();

		// getBoolean yields false when Approved is absent; the value is passed unchanged to both
		// screens this activity opens.
		isApproved = getIntent().getExtras().getBoolean("Approved");

		// / Btn Search
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SearchData();
			}

		});

		// / Btn Advanced Search
		Button btnAdvSearch = (Button) findViewById(R.id.btnAdvSearch);
		btnAdvSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(
						DashboardDriverSearchActivity.this, SearchDriverActivity.class);
				intent.putExtra("Approved", isApproved);
				startActivity(intent);

			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dashboard_driver_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the search JSON: Keyword and Location are added only when their fields are not
	 * exactly empty, and FromSearch is always 1, so two blank fields give {"FromSearch":1}. The
	 * object is passed as a string extra named Search.
	 */
	private void SearchData() {
		JSONObject searchString = new JSONObject();

		try {
			EditText text_location = (EditText) findViewById(R.id.text_location);

			EditText text_keyword = (EditText) findViewById(R.id.text_keyword);
			if (!text_keyword.getText().toString().equals("")) {
				searchString.put("Keyword", text_keyword.getText().toString());
			}

			if (!text_location.getText().toString().equals("")) {
				searchString.put("Location", text_location.getText().toString());
			}

			searchString.put("FromSearch", 1);

		} catch (JSONException e) {

		}

		Intent intent = new Intent(this, DriverListActivity.class);
		intent.putExtra("Search", searchString.toString());
		intent.putExtra("Approved", isApproved);
		startActivity(intent);
	}

}
