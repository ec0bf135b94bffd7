/*
 * Turns a JSON array of run objects into list rows. updateData swaps in a new array and notifies
 * the list, and getCount and getItem read from that array by position. getView fills one row from
 * the object at that position, inflating the row layout once and caching its six text views in a
 * ViewHolder stored as the view's tag, so recycled rows only have their text rebound. A missing or
 * unreadable field leaves its text empty, and start and end times are rewritten into
 * month/day/year form.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunAdRunJSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Starts as an empty array so getCount returns 0 and the list shows nothing until updateData
     * supplies data.
     */
    JSONArray mJsonArray;
    String roleType;

    public RunAdRunJSONAdapter(Context context, LayoutInflater inflater, String roleType){
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();
        this.roleType = roleType;
    }

    public int getCount(){
        return mJsonArray.length();
    }

    public Object getItem(int position){
        // optJSONObject gives null instead of throwing when the index is out of range or the
        // element is not an object.
        return mJsonArray.optJSONObject(position);
    }

    public long getItemId(int position){
        // The row index doubles as the id, so an id refers to a different run after updateData
        // replaces the array.
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent){

        // Only a fresh view needs inflating and view lookups; a recycled view already carries its
        // holder as its tag, which is read back further down.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.run_ad_run_row_detail, null);
            RunAdRunJSONAdapter.ViewHolder holder = new RunAdRunJSONAdapter.ViewHolder();
            holder.StartDate = (TextView) convertView.findViewById(R.id.text_start_date);
            holder.EndDate = (TextView) convertView.findViewById(R.id.text_end_date);
            holder.RunStatus = (TextView) convertView.findViewById(R.id.text_status);
            holder.RunTitle = (TextView) convertView.findViewById(R.id.text_run_title);
            holder.Driver = (TextView) convertView.findViewById(R.id.text_driver);
            holder.run_ad_no = (TextView) convertView.findViewById(R.id.text_run_ad_no);
            convertView.setTag(holder);
        }

        // get current item to be displayed
        JSONObject jsonObject = (JSONObject) getItem(position);

        // values shown in the row
        String RunTitle = "";
        String StartDate = "";
        String EndDate = "";
        String RunStatus = "";
        String Driver = "";
        String RunNo = "";

        // read the values from the current item object
        if(jsonObject.has("RunNumber")) {
            // A JSON null read through optString comes back as the text "null", so that text is
            // compared here and RunNo stays empty in that case.
            if (jsonObject.optString("RunNumber").toString().equals("null")) {

            } else {
                RunNo = jsonObject.optString("RunNumber").toString();
            }
        }

        if(jsonObject.has("RunADNumber")) {
            if (!jsonObject.optString("RunADNumber").toString().equals("null")) {
                String Number = jsonObject.optString("RunADNumber").toString();
            }
        }
        if(jsonObject.has("RunTitle")) {
            RunTitle = jsonObject.optString("RunTitle");
        }
        if(jsonObject.has("RunStatus")) {
            try {
                // RunStatus is read as a nested object holding RunStatusName; if it is null, not
                // an object, or lacks that key, getJSONObject or getString throws and the status
                // text stays empty.
                RunStatus = jsonObject.getJSONObject("RunStatus").getString("RunStatusName");
            }
            catch(Exception e)
            {

            }
        }

        if(jsonObject.has("RunDriverNames")) {
            Driver = jsonObject.optString("RunDriverNames");
        }

        if(jsonObject.has("RunStart")) {
            StartDate = jsonObject.optString("RunStart");
            // A value shaped like yyyy-MM-ddTHH:mm:ss has its T replaced by a space so it matches
            // this pattern, then is printed as MM/dd/yyyy HH:mm:ss; parse(String) ignores text
            // after the seconds, and if parsing fails StartDate keeps the raw string.
            DateFormat readFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
            DateFormat writeFormat = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss");
            Date date = null;
            try {
                date = readFormat.parse(StartDate.replace("T"," "));
                if( date != null ) {
                    StartDate = writeFormat.format( date );
                }
            }
            catch(Exception e)
            {

            }
        }

        // Unlike RunStart, a JSON null RunEnd is skipped, so a run without an end shows an empty
        // end date instead of the text "null".
        if(jsonObject.has("RunEnd") && !jsonObject.isNull("RunEnd")) {
            EndDate = jsonObject.optString("RunEnd");
            DateFormat readFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
            DateFormat writeFormat = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss");
            Date date = null;
            try {
                date = readFormat.parse(EndDate.replace("T"," "));
                if( date != null ) {
                    EndDate = writeFormat.format( date );
                }
            }
            catch(Exception e)
            {

            }
        }

        // The holder is the one attached by setTag when this row view was first inflated, whether
        // in this call or an earlier one.
        RunAdRunJSONAdapter.ViewHolder holder = (RunAdRunJSONAdapter.ViewHolder) convertView.getTag();

        holder.RunTitle.setText(RunTitle);
        holder.Driver.setText(Driver);
        holder.StartDate.setText(StartDate);
        holder.EndDate.setText(EndDate);
        holder.RunStatus.setText(RunStatus);
        holder.run_ad_no.setText(RunNo);

        return convertView;
    }

    /**
     * Caches the row's text views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private static class ViewHolder {
        public TextView RunTitle;
        public TextView StartDate;
        public TextView EndDate;
        public TextView Driver;
        public TextView RunStatus;
        public TextView run_ad_no;
    }

    /**
     * Stores the given array itself, and notifyDataSetChanged makes the ListView call getCount and
     * getView again against it.
     */
    public void updateData(JSONArray jsonArray)
    {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

}
