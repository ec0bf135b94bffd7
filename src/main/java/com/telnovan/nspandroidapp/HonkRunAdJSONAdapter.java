/*
 * Turns a JSON array of runs into list rows and tracks which rows the user has checked. The
 * activity passes each page in through updateData, which also starts a new selection list, and
 * later reads the checked ids through getSelectedIds. getView fills recycled rows and keeps each
 * checkbox in step with that list.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HonkRunAdJSONAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    /**
     * Starts empty, so the list shows no rows until updateData runs.
     */
    JSONArray mJsonArray;
    Context mContext;
    /**
     * Checked run ids as Integer objects, in the order they were checked, and shared directly with
     * the activity.
     */
    ArrayList<Integer> SelectedIds = new ArrayList<Integer>();
    String roleType;
    public HonkRunAdJSONAdapter(Context context, LayoutInflater layoutInflater,String roleType) {
        mContext = context;
        mInflater = layoutInflater;
        mJsonArray = new JSONArray();
        this.roleType = roleType;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for an index that is out of range or not an object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(convertView == null)
        {
            // Inflated without a parent, so the row root's layout params are not resolved against
            // the list.
            convertView = mInflater.inflate(R.layout.honk_run_ad_row_detail, null);
            holder = new ViewHolder();
            holder.RunAdId = (TextView) convertView.findViewById(R.id.text_run_id);
            holder.RunAdNo = (TextView) convertView.findViewById(R.id.text_run_no);
            holder.RunTitle = (TextView) convertView.findViewById(R.id.text_run_title);
            holder.StartDate = (TextView) convertView.findViewById(R.id.text_start_date);
            holder.PickupCity = (TextView) convertView.findViewById(R.id.text_loc);
            holder.chk_run = (CheckBox) convertView.findViewById(R.id.chk_run);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        // Each field defaults to empty text, so a missing key blanks its TextView instead of
        // keeping text from a recycled row.
        String RunTitle = "";
        String RunNo = "";
        String RunId = "";
        String StartDate = "";
        String PickupCity = "";

        if(jsonObject.has("RunTitle")) {
            RunTitle = jsonObject.optString("RunTitle");
        }
        if(jsonObject.has("RunADId")) {
            RunId = jsonObject.optString("RunADId");
        }
        if(jsonObject.has("RunADNumber")) {
            RunNo = jsonObject.optString("RunADNumber");
        }
        if(jsonObject.has("PickUpDate")) {
            StartDate = jsonObject.optString("PickUpDate");

            try {
                // The "T" separator is swapped for a space so the text fits the pattern. The row
                // then shows month/day/year only, and on a parse failure the raw PickUpDate text
                // is kept.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StartDate.replace("T"," "));
                StartDate = new SimpleDateFormat("MM/dd/yyyy").format(date);
            }
            catch(Exception e)
            {}
        }
        if(jsonObject.has("PickUpAddress")) {
            try {
                // Shown as "City, StateCode". If PickUpAddress is not an object or lacks either
                // key, the label stays empty.
                PickupCity = jsonObject.getJSONObject("PickUpAddress").getString("City") + ", " + jsonObject.getJSONObject("PickUpAddress").getString("StateCode");
            }
            catch(Exception e)
            {}
        }

        holder.RunAdId.setText(RunId);
        holder.RunAdNo.setText(RunNo);
        holder.RunTitle.setText(RunTitle);
        holder.StartDate.setText(StartDate);
        holder.PickupCity.setText(PickupCity);

        // The RunADId value is boxed once, so add, contains and remove all use the same Integer
        // key.
        final Integer RunID = Integer.parseInt(RunId);

        // A recycled view still has its old listener attached, so it is detached before the
        // checkbox is set from SelectedIds. A checked row that scrolls out and is rebound keeps
        // its selection.
        holder.chk_run.setOnCheckedChangeListener(null);
        holder.chk_run.setChecked(SelectedIds.contains(RunID));
        holder.chk_run.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    SelectedIds.add(RunID);
                else
                    SelectedIds.remove(RunID);
            }
        });

        return convertView;
    }

    public ArrayList<Integer> getSelectedIds()
    {
        // Returns the live list rather than a copy, so later checks show up in it.
        return SelectedIds;
    }
    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        // Creates a new list instead of clearing the old one, so a list already handed out by
        // getSelectedIds keeps its contents.
        SelectedIds = new ArrayList<Integer>();
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView RunAdId;
        public TextView RunAdNo;
        public TextView RunTitle;
        public TextView StartDate;
        public TextView PickupCity;
        public CheckBox chk_run;
    }
}
