/*
 * Supplies a ListView with driver employment history rows from a JSONArray, one
 * driver_work_history row per object. Each row shows the employer name and the start and end dates
 * as month/year. updateData replaces the whole array and notifies the view; getCount and getItem
 * read from that array, and getView reuses row views through ViewHolder tags.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple JSON Adapter.
 */
public class DriverWorkHistoryAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    Activity mActivity;
    /**
     * Overwritten with the DriverId of each row as it is bound, so it holds the value of the row
     * bound last.
     */
    int DriverId;
    TextView text_loading;

    public DriverWorkHistoryAdapter(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
        // Starts empty so the count is 0 until updateData supplies data.
        mJsonArray = new JSONArray();
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for an index that does not hold an object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and their TextViews cached in the tag; recycled views skip the
        // lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_work_history, null);
            holder = new ViewHolder();
            holder.text_empname = (TextView) convertView.findViewById(R.id.text_empname);
            holder.text_sdate = (TextView) convertView.findViewById(R.id.text_sdate);
            holder.text_edate = (TextView) convertView.findViewById(R.id.text_edate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        // Defaults to empty strings, so absent keys show blank text.
        String Empname = "", Sdate = "", Edate = "";

        if (jsonObject.has("DriverEmploymentHistoryId")) {
	        try {
	        	jsonObject.getInt("DriverEmploymentHistoryId");
	        } catch (Exception e) { }
        }
        
        if (jsonObject.has("DriverId")) {
	        try {
	        	DriverId = jsonObject.getInt("DriverId");
	        } catch (Exception e) { }
        }
        
        if (jsonObject.has("EmployerName")) {
            try {
            	if(jsonObject.getString("EmployerName").toString().equals("null"))
            		Empname = "";
            	else
                	Empname = jsonObject.getString("EmployerName");
            } catch (Exception e) { }
        }
        
        if (jsonObject.has("EmploymentStartMonth")) {
            try {
            	if(jsonObject.optString("EmploymentStartMonth").toString().equals("null"))
            		Sdate = "";
            	else
            		Sdate = jsonObject.getString("EmploymentStartMonth");
            	
            	// The slash is always added, so a month of 4 with a null year gives "4/", and 4
            	// with 2019 gives "4/2019".
            	Sdate = Sdate + "/";
            	
            	Sdate = Sdate + ((jsonObject.optString("EmploymentStartYear").toString().equals("null"))?"":jsonObject.getString("EmploymentStartYear"));
            
            	// When both month and year are null, only "/" remains, and it is blanked.
            	if(Sdate.equals("/"))
            		Sdate = "";
            } catch (Exception e) { }
        }
        
        if (jsonObject.has("EmploymentEndMonth")) {
            try {
            	if(jsonObject.optString("EmploymentEndMonth").toString().equals("null"))
            		Edate = "";
            	else
            		Edate = jsonObject.getString("EmploymentEndMonth");
            	
            	Edate = Edate + "/";
            	
            	Edate = Edate + ((jsonObject.optString("EmploymentEndYear").toString().equals("null"))?"":jsonObject.getString("EmploymentEndYear"));
            // Same blanking as the start date when neither end part is present.
            if(Edate.equals("/"))
            	Edate = "";
            } catch (Exception e) { }


        }

        // All three fields are set on every bind, so a recycled row never keeps text from an
        // earlier position.
        holder.text_empname.setText(Empname);
        holder.text_sdate.setText(Sdate);
        holder.text_edate.setText(Edate);

        return convertView;
    }

    /**
     * Notify class to update adapter
     */
    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text_empname;
        public TextView text_sdate;
        public TextView text_edate;
    }

}
