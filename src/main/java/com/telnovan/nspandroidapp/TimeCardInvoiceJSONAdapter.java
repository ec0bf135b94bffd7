/*
 * Turns a JSON array of time card records into ListView rows showing run, counterpart, status,
 * approver, approval date and amount. updateData swaps in a new array and notifies the list, which
 * then pulls rows through getCount and getView. getView reuses recycled rows through a ViewHolder
 * kept in each row's tag. The role string given at construction picks the columns: a
 * case-insensitive "driver" shows the client name and TotalDriverAmount, and any other role shows
 * the driver's name and TotalClientAmount. Missing, JSON-null or unparsable fields show as empty
 * text instead of stopping the row.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeCardInvoiceJSONAdapter extends BaseAdapter{
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Compared case-insensitively against "driver" in getView and fixed for the adapter's
	 * lifetime, so every row uses the same column choice.
	 */
	String mRoleType;
	/**
	 * Starts as an empty array so getCount returns 0 until updateData supplies the server's list.
	 */
	JSONArray mJsonArray;

	public TimeCardInvoiceJSONAdapter(Context context, LayoutInflater inflater, String RoleType) {
		mContext = context;
		mInflater = inflater;
		mJsonArray = new JSONArray();
		mRoleType = RoleType;
	}

	// returns the count of the list
	@Override
	public int getCount() {
		return mJsonArray.length();
	}

	// dereference a JSONObject at the position of the list
	@Override
	public Object getItem(int position) {
		return mJsonArray.optJSONObject(position);
	}

	// get row id of the list
	@Override
	public long getItemId(int position) {
		return position;
	}

	// compose list item
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// if view is null, then inflate view from layout and save it into the
		// view holder
		if (convertView == null) {
			// Rows are inflated only when no recycled view is offered; the ViewHolder stored as
			// the tag spares the eight findViewById lookups on each later reuse.
			convertView = mInflater.inflate(R.layout.timecard_invoice_row_detail, null);
			holder = new ViewHolder();

			holder.text_run_no = (TextView) convertView
					.findViewById(R.id.text_run_no);
			holder.text_run_title = (TextView) convertView
					.findViewById(R.id.text_run_title);
			holder.text_driverclient = (TextView) convertView
					.findViewById(R.id.text_driverclient);
			holder.text_driver_client = (TextView) convertView
					.findViewById(R.id.text_driver_client);
			holder.text_status = (TextView) convertView
					.findViewById(R.id.text_status);
			holder.text_approvalby = (TextView) convertView
					.findViewById(R.id.text_approvalby);
			holder.text_approval_date = (TextView) convertView
					.findViewById(R.id.text_approval_date);
			holder.text_inv_amount = (TextView) convertView
					.findViewById(R.id.text_inv_amount);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// get the current item and pull out its data
		JSONObject jsonObject = (JSONObject) getItem(position);
		
		// Every field starts empty and all eight are written to the holder below, so a recycled
		// row never keeps text from the record it showed before.
		String text_run_no = "";
		String text_run_title = "";
		String text_driverclient = "";
		String text_driver_client = "";
		String text_status = "";
		String text_approvalby = "";
		String text_approval_date = "";
		String text_inv_amount = "";
		
		if(mRoleType.equalsIgnoreCase("driver"))
		{
			// The label is assigned before the lookup, so a Client object without ClientName still
			// shows the "Client" label with an empty name.
			if(jsonObject.has("Client")) 
			{
				try 
				{
					text_driverclient = "Client";
					text_driver_client = jsonObject.getJSONObject("Client").getString("ClientName");
				} 
				catch (Exception e) {}
			}
		}
		else
		{
			if(jsonObject.has("Driver")) 
			{
				try 
				{
					text_driverclient = "Driver";
					text_driver_client = jsonObject.getJSONObject("Driver").getString("FirstName") + " " + jsonObject.getJSONObject("Driver").getString("LastName");
				} 
				catch (Exception e) {}
			}
		}
		
		if(jsonObject.has("Run")) 
		{
			try 
			{
				text_run_no = jsonObject.getJSONObject("Run").getString("RunNumber");
				text_run_title = jsonObject.getJSONObject("Run").getString("RunTitle");
			} 
			catch (Exception e) {}
		}
		
		if(jsonObject.has("TimeCardStatus")) 
		{
			try 
			{
				text_status = jsonObject.getJSONObject("TimeCardStatus").getString("TimeCardStatusName");
			} 
			catch (Exception e) {}
		}
		
		if(jsonObject.has("ApprovalBy")) 
		{
			try 
			{
				// For a JSON null ApprovalBy, getString returns the text "null" and getJSONObject
				// would throw; this check leaves the approver empty in that case.
				if(!jsonObject.getString("ApprovalBy").toString().equals("null"))
				{
					text_approvalby = jsonObject.getJSONObject("ApprovalBy").getString("FirstName") + " " + jsonObject.getJSONObject("ApprovalBy").getString("LastName");
				}
			} 
			catch (Exception e) {}
		}
		
		if(jsonObject.has("ApprovalDate")) 
		{
			// optString yields the text "null" for a JSON null value, so that value is mapped to
			// empty text.
			if(jsonObject.optString("ApprovalDate").toString().equals("null"))
			{
				text_approval_date = "";
			}
			else
			{
				text_approval_date = jsonObject.optString("ApprovalDate").toString();
			}
			
			// A value shaped like yyyy-MM-ddTHH:mm:ss has its T replaced by a space to match the
			// parse pattern, then is reformatted as MM/dd/yyyy. parse reads from the start and
			// ignores trailing text such as fractional seconds. If parsing fails, including on
			// empty text, the raw string is shown as it came.
			try {
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_approval_date.replace("T", " "));
				text_approval_date = new SimpleDateFormat("MM/dd/yyyy").format(date);
				
			} catch (Exception e) {}
		}
		
		if(mRoleType.equalsIgnoreCase("driver"))
		{
			// Amounts are shown as the server's text without number formatting; a missing key
			// leaves empty text, and JSON null becomes empty as well.
			if(jsonObject.has("TotalDriverAmount"))
			{
				if(jsonObject.optString("TotalDriverAmount").toString().equals("null"))
				{
					text_inv_amount = "";
				}
				else
				{
					text_inv_amount = jsonObject.optString("TotalDriverAmount").toString();
				}
			}
		}
		else
		{
			if(jsonObject.has("TotalClientAmount"))
			{
				if(jsonObject.optString("TotalClientAmount").toString().equals("null"))
				{
					text_inv_amount = "";
				}
				else
				{
					text_inv_amount = jsonObject.optString("TotalClientAmount").toString();
				}
			}
		}

		// update the view holders text with the value of the item
		holder.text_run_no.setText(text_run_no);
		holder.text_run_title.setText(text_run_title);
		holder.text_driverclient.setText(text_driverclient);
		holder.text_driver_client.setText(text_driver_client);
		holder.text_status.setText(text_status);
		holder.text_approvalby.setText(text_approvalby);
		holder.text_approval_date.setText(text_approval_date);
		holder.text_inv_amount.setText(text_inv_amount);

		return convertView;
	}

	// encapsulates the update of our data and call for the adapter to update
	// any listening views
	public void updateData(JSONArray jsonArray) {
		// update the adapters dataset
		mJsonArray = jsonArray;
		// The array is held by reference; this notification makes the ListView call getCount and
		// getView again for the new data.
		notifyDataSetChanged();
	}

	// view holder for smoothly scrolled list items
	private static class ViewHolder {
		/**
		 * One reference per TextView in timecard_invoice_row_detail, filled once when the row is
		 * inflated.
		 */
		public TextView text_run_no;
		public TextView text_run_title;
		public TextView text_driverclient;
		public TextView text_driver_client;
		public TextView text_status;
		public TextView text_approvalby;
		public TextView text_approval_date;
		public TextView text_inv_amount;
	}
}
