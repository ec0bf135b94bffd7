/*
 * Read-only citation list rows: the same row layout and fields as the editable citation adapter,
 * with the edit and delete buttons hidden and no click actions attached. updateData swaps in a new
 * JSON array and refreshes the list. getView maps missing or JSON-null fields to empty text and
 * reformats the conviction date to MM/dd/yyyy, keeping the raw text when it cannot be parsed.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverCitationHistoryAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Backing data; it starts empty, so getCount returns 0 until updateData supplies an array.
     */
    JSONArray mJsonArray;
    Activity mActivity;
    TextView text_loading;
    int DriverId;

    public DriverCitationHistoryAdapter(Context context, LayoutInflater inflater) {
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
        // optJSONObject returns null for an out-of-range index or an element that is not an
        // object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // Only a new row is inflated and cached in a ViewHolder; recycled rows reuse the
            // holder from their tag.
            convertView = mInflater.inflate(R.layout.driver_citation_row_detail, null);
            holder = new ViewHolder();
            holder.text_loc = (TextView) convertView.findViewById(R.id.text_loc);
            holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
            holder.text_charge = (TextView) convertView.findViewById(R.id.text_charge);
            holder.text_penalty = (TextView) convertView.findViewById(R.id.text_penalty);
            holder.btn_edit = (ImageButton) convertView.findViewById(R.id.btn_edit);
            holder.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        // Reset for every row so a recycled view never keeps the previous row's text.
        String text_loc = "", text_date = "", text_charge = "", text_penalty = "";

        if (jsonObject.has("DriverTrafficConvictionId")) {
            try{
                int DriverTrafficConvictionId = jsonObject.getInt("DriverTrafficConvictionId");
            }
            catch (Exception e)
            {}
        }
        if (jsonObject.has("DriverId")) {
            try {
                // Overwritten by each bound row that carries a DriverId.
                DriverId = jsonObject.getInt("DriverId");
            }
            catch (Exception e)
            {}
        }
        if (jsonObject.has("Location")) {
            try {
                // optString turns a JSON null into the text "null", which is shown as an empty
                // string.
                if(jsonObject.optString("Location").toString().equals("null"))
                    text_loc = "";
                else
                    text_loc = jsonObject.optString("Location").toString();
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("ConvictionDate")) {
            try {
                if(jsonObject.optString("ConvictionDate").toString().equals("null"))
                    text_date = "";
                else
                    text_date = jsonObject.optString("ConvictionDate").toString();

                // The T separator is replaced by a space before parsing with yyyy-MM-dd HH:mm:ss;
                // if parsing throws, the raw server text stays in text_date.
                Date pdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_date.replace("T", " "));
                text_date =  new SimpleDateFormat("MM/dd/yyyy").format(pdate);
            }
            catch (Exception e){
            }

        }
        if (jsonObject.has("Charge")) {
            try {
                if(jsonObject.optString("Charge").toString().equals("null"))
                    text_charge = "";
                else
                    text_charge = jsonObject.optString("Charge").toString();
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("Penalty")) {
            try{
                if(jsonObject.optString("Penalty").toString().equals("null"))
                    text_penalty = "";
                else
                    text_penalty = jsonObject.optString("Penalty").toString();
            }
            catch (Exception e){
            }
        }

        holder.text_loc.setText(text_loc);
        holder.text_date.setText(text_date);
        holder.text_charge.setText(text_charge);
        holder.text_penalty.setText(text_penalty);

        // Hidden on every bind, so no row, new or recycled, shows the edit or delete buttons.
        holder.btn_edit.setVisibility(View.GONE);
        holder.btn_delete.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Replaces the array and makes the list call getCount and getView again.
     */
    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text_loc;
        public TextView text_date;
        public TextView text_charge;
        public TextView text_penalty;
        public ImageButton btn_edit;
        public ImageButton btn_delete;
    }
}
