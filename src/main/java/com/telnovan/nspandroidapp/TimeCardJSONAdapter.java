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

/**
 * Adapter for the time card list showing driver, status, approver and approval date on each row.
 */
public class TimeCardJSONAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater mInflater;
	JSONArray mJsonArray;

	public TimeCardJSONAdapter(Context context, LayoutInflater inflater) {
		mContext = context;
		mInflater = inflater;
		// Empty until updateData, so the list starts with no rows.
		mJsonArray = new JSONArray();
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
			convertView = mInflater.inflate(R.layout.timecard_row_detail, null);
			holder = new ViewHolder();

			holder.text_name = (TextView) convertView
					.findViewById(R.id.text_name);
			holder.text_status = (TextView) convertView
					.findViewById(R.id.text_status);
			holder.text_appby = (TextView) convertView
					.findViewById(R.id.text_appby);
			holder.text_appdate = (TextView) convertView
					.findViewById(R.id.text_appdate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// get the current item and pull out its data
		JSONObject jsonObject = (JSONObject) getItem(position);
		
		// Reset for each row so recycled views don't keep text from the row they showed before.
		String text_name = "";
		String text_status = "";
		String text_appby = "";
		String text_appdate = "";

		if(jsonObject.has("Driver")) 
		{
			try 
			{
				// A missing FirstName or LastName leaves the whole name empty.
				text_name = jsonObject.getJSONObject("Driver").getString("FirstName") + " " + jsonObject.getJSONObject("Driver").getString("LastName");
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
				// A JSON null ApprovalBy makes getJSONObject throw, which leaves the approver
				// blank.
				text_appby = jsonObject.getJSONObject("ApprovalBy").getString("FirstName") + " " + jsonObject.getJSONObject("ApprovalBy").getString("LastName");
			} 
			catch (Exception e) {}
		}
		
		if(jsonObject.has("ApprovalDate")) 
		{
			jsonObject.optString("ApprovalDate");
			// optString turns a JSON null into "null", which is shown as blank.
			if(jsonObject.optString("ApprovalDate").toString().equals("null"))
			{
				text_appdate = "";
			}
			else
			{
				text_appdate = jsonObject.optString("ApprovalDate").toString();
			}
			
			try 
			{
				// Same conversion as the invoice list: "yyyy-MM-ddTHH:mm:ss" becomes MM/dd/yyyy;
				// on failure the unconverted text, or "", stays.
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_appdate.replace("T", " "));
				text_appdate = new SimpleDateFormat("MM/dd/yyyy").format(date);
			} 
			catch (Exception e) {}
		}

		// update the view holders text with the value of the item
		holder.text_name.setText(text_name);
		holder.text_status.setText(text_status);
		holder.text_appby.setText(text_appby);
		holder.text_appdate.setText(text_appdate);

		return convertView;
	}

	// encapsulates the update of our data and call for the adapter to update
	// any listening views
	public void updateData(JSONArray jsonArray) {
		// update the adapters dataset
		mJsonArray = jsonArray;
		// jsonArray must not be null, since getCount reads its length.
		notifyDataSetChanged();
	}

	// view holder for smoothly scrolled list items
	private static class ViewHolder {
		public TextView text_name;
		public TextView text_status;
		public TextView text_appby;
		public TextView text_appdate;
	}
}
