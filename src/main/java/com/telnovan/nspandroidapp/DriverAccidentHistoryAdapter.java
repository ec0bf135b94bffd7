/*
 * Binds a JSON array of accident records to list rows, showing each record's description, date,
 * and fatality and injury flags as Yes or No. updateData swaps in a new array and refreshes the
 * list. getView reads the record at the row's position and fills a recycled row through a
 * ViewHolder. The edit and delete buttons in the row layout are hidden on every bind.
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

public class DriverAccidentHistoryAdapter extends BaseAdapter {
    int DriverId;
    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    Activity mActivity;
    TextView text_loading;
    /**
     * Starts with an empty array, so the list shows no rows until updateData is called.
     */
    public DriverAccidentHistoryAdapter(Context context, LayoutInflater inflater) {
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
        // The row id is the position, not the record's DriverAccidentHistoryId.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
        // rows reuse the holder instead of calling findViewById again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_accident_row_detail, null);

            holder = new ViewHolder();
            holder.text_acc = (TextView) convertView
                    .findViewById(R.id.text_acc);
            holder.text_acc_date = (TextView) convertView
                    .findViewById(R.id.text_acc_date);
            holder.text_fatal = (TextView) convertView.findViewById(R.id.text_fatal);
            holder.text_inj = (TextView) convertView.findViewById(R.id.text_inj);
            holder.btn_edit = (ImageButton) convertView.findViewById(R.id.btn_edit);
            holder.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        String text_acc = "";
        String text_acc_date = "";
        String text_fatal = "";
        String text_inj = "";
        int DriverAccidentHistoryId = 0;
        if(jsonObject.has("DriverAccidentHistoryId")) {
            try {
                DriverAccidentHistoryId = jsonObject.getInt("DriverAccidentHistoryId");
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("DriverId")) {
            try {
                // Overwritten on each bind, so the field holds the DriverId of the last row drawn.
                DriverId = jsonObject.getInt("DriverId");
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("NatureofAccidents")) {
            try {
                // A JSON null comes back from optString as "null" and is shown as empty text.
                if (jsonObject.optString("NatureofAccidents").toString().equals("null")) {
                    text_acc = "";
                }
                else {
                    text_acc = jsonObject.optString("NatureofAccidents").toString();
                }
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("AccidentDate")) {
            try {
                if (jsonObject.optString("AccidentDate").toString().equals("null")) {
                    text_acc_date = "";
                }
                else {
                    text_acc_date = jsonObject.optString("AccidentDate").toString();
                }

                // Server dates such as "2021-03-07T00:00:00" become "03/07/2021"; if parsing
                // fails, the raw string is shown, or empty text for a null.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_acc_date.replace("T", " "));
                text_acc_date = new SimpleDateFormat("MM/dd/yyyy").format(date);
            } catch (Exception ex) {
            }
        }
        // A missing key leaves the cell empty, while a JSON null or a false value shows "No".
        if(jsonObject.has("Fatalities")) {
            try {
                if (jsonObject.optString("Fatalities").toString().equals("null")) {
                    text_fatal = "No";
                }
                else {
                    Boolean Fatalities = jsonObject.optBoolean("Fatalities");
                    if (Fatalities) {
                        text_fatal = "Yes";
                    } else {
                        text_fatal = "No";
                    }
                }
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("Injuries")) {
            try {
                if (jsonObject.optString("Injuries").toString().equals("null")) {
                    text_inj = "No";
                }
                else {
                    Boolean Injuries = jsonObject.optBoolean("Injuries");
                    if (Injuries) {
                        text_inj = "Yes";
                    } else {
                        text_inj = "No";
                    }
                }
            } catch (Exception ex) {
            }
        }
        holder.text_acc.setText(text_acc);
        holder.text_acc_date.setText(text_acc_date);
        holder.text_fatal.setText(text_fatal);
        holder.text_inj.setText(text_inj);
        // Both buttons are hidden on every bind, so recycled rows never show them either.
        holder.btn_edit.setVisibility(View.GONE);
        holder.btn_delete.setVisibility(View.GONE);
        return convertView;
    }

    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        // Replaces rather than merges the array, then tells the list to redraw every row.
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so getView can fill recycled rows without new lookups.
     */
    private static class ViewHolder {
        public TextView text_acc;
        public TextView text_acc_date;
        public TextView text_fatal;
        public TextView text_inj;
        public ImageButton btn_edit;
        public ImageButton btn_delete;
    }
}
