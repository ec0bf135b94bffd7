/*
 * Feeds a JSON array of document objects to a list view. updateData swaps in a new array and
 * notifies the list, which then calls getCount and getView; getView reuses each row's ViewHolder
 * and writes three values, read with null handling, into its text views. The adapter starts with
 * an empty array, so the list shows no rows until updateData is first called.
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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows of a driver's qualification file on the quick view: the "DriverQualifications" items, one
 * per document in the file, {documentType{DocumentTypeName}, DocumentName, ExpiryDate}.
 */
public class DriverDQFileContentAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;

    public DriverDQFileContentAdapter(Context context, LayoutInflater inflater) {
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
        // optJSONObject gives null for a position whose element is not a JSON object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shows the document type, the document name and the expiry date as MM/dd/yyyy. A missing or
     * null value is shown as "", and a date that does not parse is shown as it is.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_dqfile_row_detail, null);
            holder = new ViewHolder();
            holder.text_doc_type = (TextView) convertView.findViewById(R.id.text_doc_type);
            holder.text_doc_name = (TextView) convertView.findViewById(R.id.text_doc_name);
            holder.text_expiry_date = (TextView) convertView.findViewById(R.id.text_expiry_date);
            // The holder is stored on the row so a recycled row skips the three findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        // Each value starts as "" so a missing field clears whatever a recycled row showed before.
        String DocType = "", DocName = "", Expiry = "";

        if (jsonObject.optJSONObject("documentType") != null) {
            DocType = jsonObject.optJSONObject("documentType").optString("DocumentTypeName");
            // optString turns a JSON null into the text "null", so that text is mapped back to "".
            if (DocType.equals("null"))
                DocType = "";
        }

        if (jsonObject.has("DocumentName") && !jsonObject.optString("DocumentName").equals("null")) {
            DocName = jsonObject.optString("DocumentName");
        }

        if (jsonObject.has("ExpiryDate") && !jsonObject.optString("ExpiryDate").equals("null")) {
            Expiry = jsonObject.optString("ExpiryDate");
            try {
                // parse reads only the leading yyyy-MM-dd and ignores whatever follows, so a
                // "yyyy-MM-ddTHH:mm:ss" value keeps its day and drops its time; both formats use
                // the device's default locale.
                Date mdate = new SimpleDateFormat("yyyy-MM-dd").parse(Expiry.replace("T", " "));
                Expiry = new SimpleDateFormat("MM/dd/yyyy").format(mdate);
            } catch (Exception e) { }
        }

        holder.text_doc_type.setText(DocType);
        holder.text_doc_name.setText(DocName);
        holder.text_expiry_date.setText(Expiry);

        return convertView;
    }

    /**
     * Notify class to update adapter
     */
    public void updateData(JSONArray jsonArray) {
        // The caller's array itself is kept, not a copy, and notifyDataSetChanged makes the list
        // ask for its rows again.
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text_doc_type;
        public TextView text_doc_name;
        public TextView text_expiry_date;
    }
}
