/*
 * Feeds a JSON array of endorsement objects to a list view, one text row each. updateData swaps in
 * a new array and notifies the list; getView reuses the row's ViewHolder and fills its single text
 * view with the name.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of a driver's endorsements on the quick view: the "Endorsements" items
 * {EquipmentSkillId, EquipmentSkillName}.
 */
public class DriverEndorsementAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;

    public DriverEndorsementAdapter(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shows the endorsement's name; a missing or null name is shown as "".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_endorsement_row_detail, null);
            holder = new ViewHolder();
            holder.text_endorse_name = (TextView) convertView.findViewById(R.id.text_endorse_name);
            // Storing the holder on the row lets a recycled row skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        String Name = "";
        // has() keeps a missing key at ""; the "null" check is needed because optString turns a
        // JSON null into that text.
        if (jsonObject.has("EquipmentSkillName") && !jsonObject.optString("EquipmentSkillName").equals("null")) {
            Name = jsonObject.optString("EquipmentSkillName");
        }

        holder.text_endorse_name.setText(Name);

        return convertView;
    }

    /**
     * Notify class to update adapter
     */
    public void updateData(JSONArray jsonArray) {
        // Replaces the whole array by reference and makes the list redraw its rows.
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text_endorse_name;
    }
}
