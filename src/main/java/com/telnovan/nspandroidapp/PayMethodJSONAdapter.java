/*
 * Feeds a JSON array of a run's pay method objects to a list view. updateData swaps in a new array
 * and notifies the list; getView reuses each row's ViewHolder and writes the method name, units
 * and rate, each read with null handling. The adapter starts empty, so no rows show until
 * updateData is called.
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
 * Rows of a run's pay methods: the RunPaymentMethods items
 * {RunPaymentMethodId, PaymentMethod{PaymentMethodId, PaymentMethodName}, EstimatedUnits,
 * EstimatedRate}.
 */
public class PayMethodJSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;

    public PayMethodJSONAdapter(Context context, LayoutInflater inflater) {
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
     * Shows the pay method's name, the estimated units and the estimated rate. A missing or null
     * value is shown as "".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.pay_method_row_detail, null);
            holder = new ViewHolder();
            holder.text_pay_method = (TextView) convertView.findViewById(R.id.text_pay_method);
            holder.text_est_units = (TextView) convertView.findViewById(R.id.text_est_units);
            holder.text_est_rate = (TextView) convertView.findViewById(R.id.text_est_rate);
            // Storing the holder on the row lets a recycled row skip the three findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        // Each starts as "" so a missing value clears what a recycled row showed before.
        String PayMethod = "", Units = "", Rate = "";

        // The name sits in a nested PaymentMethod object; when that is missing or not an object,
        // the name stays "".
        if (jsonObject.optJSONObject("PaymentMethod") != null) {
            PayMethod = jsonObject.optJSONObject("PaymentMethod").optString("PaymentMethodName");
            if (PayMethod.equals("null"))
                PayMethod = "";
        }

        // optString turns a number into text, e.g. 12 gives "12"; a JSON null becomes "null",
        // which the check rejects.
        if (jsonObject.has("EstimatedUnits") && !jsonObject.optString("EstimatedUnits").equals("null")) {
            Units = jsonObject.optString("EstimatedUnits");
        }

        if (jsonObject.has("EstimatedRate") && !jsonObject.optString("EstimatedRate").equals("null")) {
            // A numeric rate is printed as parsed, e.g. 25.50 in the reply shows as "$25.5",
            // because the trailing zero is lost when the number is read; a rate sent as a string
            // keeps its own text.
            Rate = "$" + jsonObject.optString("EstimatedRate");
        }

        holder.text_pay_method.setText(PayMethod);
        holder.text_est_units.setText(Units);
        holder.text_est_rate.setText(Rate);

        return convertView;
    }

    /**
     * Notify class to update adapter
     */
    public void updateData(JSONArray jsonArray) {
        // Replaces the array by reference and makes the list redraw its rows.
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text_pay_method;
        public TextView text_est_units;
        public TextView text_est_rate;
    }
}
