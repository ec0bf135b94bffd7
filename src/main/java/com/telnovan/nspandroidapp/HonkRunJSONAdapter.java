/*
 * Feeds a ListView with rows built from a JSON array of runs, each showing id, number, title,
 * start date, pickup city and a checkbox. getView reuses row views through a ViewHolder kept in
 * the view's tag, reads each field only when the object has it, and reformats the start date.
 * Checked run ids are kept in SelectedIds. getSelectedIds exposes that list and updateData
 * replaces it together with the data, so selections survive scrolling but not a reload.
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

public class HonkRunJSONAdapter extends BaseAdapter {
    JSONArray mJsonArray;
    Context mContext;
    LayoutInflater mInflater;
    String roleType;
    /**
     * Holds the RunId of every checked row, independent of which recycled view currently shows it;
     * getView reads it to restore each checkbox.
     */
    ArrayList<Integer> SelectedIds = new ArrayList<Integer>();

    public HonkRunJSONAdapter(Context context,LayoutInflater inflater, String roleType) {
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();
        this.roleType = roleType;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null instead of throwing when the position holds no JSON object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the list position, not the run's RunId.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag


        // Only a newly inflated row pays for the findViewById lookups; recycled rows take the
        // cached holder from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.honk_run_row_detail, null);

            viewHolder = new ViewHolder();
            //set controls
            viewHolder.RunId = (TextView) convertView.findViewById(R.id.text_run_id);
            viewHolder.RunNo = (TextView) convertView.findViewById(R.id.text_run_no);
            viewHolder.RunTitle = (TextView) convertView.findViewById(R.id.text_run_title);
            viewHolder.StartDate = (TextView) convertView.findViewById(R.id.text_start_date);
            viewHolder.PickupCity = (TextView) convertView.findViewById(R.id.text_loc);
            viewHolder.chk_run = (CheckBox) convertView.findViewById(R.id.chk_run);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Get the current json object
        JSONObject jsonObject = (JSONObject) getItem(position);


        String RunTitle = "",RunNo = "",RunId = "";
        String StartDate = "";
        String PickupCity = "";
        // Keys missing from the object leave the field as an empty string, which also clears any
        // text left on a recycled row.
        if (jsonObject.has("RunTitle"))
        {
            RunTitle = jsonObject.optString("RunTitle");
        }
        if(jsonObject.has("RunId"))
        {
            RunId = jsonObject.optString("RunId");
        }
        if (jsonObject.has("RunNumber"))
        {
            RunNo = jsonObject.optString("RunNumber");
        }
        if(jsonObject.has("RunStart"))
        {
            StartDate = jsonObject.optString("RunStart");
            try
            {
                SimpleDateFormat inputFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date date = null;

                // Replacing T with a space lets an ISO-style value with a T separator match the
                // space-separated pattern, and it is then shown as MM/dd/yyyy. If parsing throws,
                // the empty catch leaves StartDate holding the raw RunStart text.
                date = (Date) inputFormat.parse(StartDate.replace(
                        "T", " "));

                SimpleDateFormat outputFormat = new SimpleDateFormat(
                        "MM/dd/yyyy");
                StartDate = outputFormat.format(date);
            }
            catch(Exception e){}
        }
        if (jsonObject.has("PickUpAddress")) {

            try {
                // A missing City or StateCode throws before the assignment completes, so
                // PickupCity stays empty rather than showing half a value; otherwise it reads
                // "City, StateCode".
                PickupCity = jsonObject
                        .getJSONObject("PickUpAddress").getString(
                                "City")
                        + ", "
                        + jsonObject
                        .getJSONObject("PickUpAddress").getString(
                                "StateCode");
            } catch (Exception E) {}
        }




        viewHolder.RunId.setText(RunId);
        viewHolder.RunNo.setText(RunNo);
        viewHolder.RunTitle.setText(RunTitle);
        viewHolder.StartDate.setText(StartDate);
        viewHolder.PickupCity.setText(PickupCity);
        // Declared final so the anonymous listener can capture it; each bind installs a new
        // listener carrying the current run's id.
        final Integer RunID = Integer.parseInt(RunId);

        // A reused row's previous listener is detached first, so restoring this run's checked
        // state does not change SelectedIds.
        viewHolder.chk_run.setOnCheckedChangeListener(null);
        viewHolder.chk_run.setChecked(SelectedIds.contains(RunID));
        viewHolder.chk_run.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked) {
                    SelectedIds.add(RunID);
                }
                else
                {
                    // RunID is an Integer, so this calls remove(Object) and drops the matching id
                    // rather than the element at that index.
                    SelectedIds.remove(RunID);
                }
            }
        });

        return convertView;
    }


    public ArrayList<Integer> getSelectedIds() {
        // Returns the live list itself, not a copy; a reference taken before updateData no longer
        // reflects the adapter's selections afterwards.
        return SelectedIds;
    }

    private static class ViewHolder {
        public TextView RunId;
        public TextView RunNo;
        public TextView RunTitle;
        public TextView StartDate;
        public TextView PickupCity;
        public CheckBox chk_run;
    }

    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        // A fresh list clears all selections whenever the data set is replaced, so ids from the
        // previous array are not carried over.
        SelectedIds = new ArrayList<Integer>();
        notifyDataSetChanged();
    }

}
