/*
 * Shows a driver's addresses in a list, one row per JSON object in a JSONArray, and fills each
 * row's text fields from that object's keys. Each row's edit button opens
 * DriverAddressEditActivity with the row's address id. Each row's delete button asks for
 * confirmation in a dialog, then sends an HTTP DELETE with a bearer token. After a successful
 * delete it shows a toast and starts DriverProfileActivity on its Addresses position; after a
 * failed delete it only shows a toast. updateData swaps in a new array and redraws, so the list
 * stays empty until it is called.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DriverAddressAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    /**
     * getView sets this from the DriverId of each row it binds, and EditAddress reads it, so it
     * holds the value from the row bound most recently.
     */
    int DriverId;
    public DriverAddressAdapter(Context context, LayoutInflater inflater)
    {
        mContext = context;
        mInflater = inflater;
        // Starts as an empty array, so getCount returns 0 until updateData supplies data.
        mJsonArray = new JSONArray();
    }
    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for an index that holds no JSONObject, and getView casts this
        // result directly.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once updateData replaces the
        // array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row view is inflated and its child views are cached in a ViewHolder tag. Recycled
        // views reuse that tag, so findViewById runs once per row view rather than once per bind.
        if (convertView == null) {
            // Passing no parent means the root layout params of the row layout are not applied.
            convertView = mInflater.inflate(R.layout.driver_address_row_detail, null);
            holder = new ViewHolder();
            holder.text_add1 = (TextView) convertView.findViewById(R.id.text_add1);
            holder.text_add2 = (TextView) convertView.findViewById(R.id.text_add2);
            holder.text_city = (TextView) convertView.findViewById(R.id.text_city);
            holder.text_state = (TextView) convertView.findViewById(R.id.text_state);
            holder.text_zip = (TextView) convertView.findViewById(R.id.text_zip);
            holder.text_current = (TextView) convertView.findViewById(R.id.text_current);
            holder.text_from = (TextView) convertView.findViewById(R.id.text_from);
            holder.text_to = (TextView) convertView.findViewById(R.id.text_to);
            holder.btn_edit = (ImageButton) convertView.findViewById(R.id.btn_edit);
            holder.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject)getItem(position);
        // Stays 0 when the key is missing or is not an int, and edit and delete then use address
        // id 0.
        int driveraddid=0;

        String text_add1 = "";
        String text_add2 = "";
        String text_city = "";
        String text_state = "";
        String text_zip = "";
        String text_current = "";
        String text_from = "";
        String text_to = "";


        if (jsonObject.has("DriverAddressId")) {
            try {
                driveraddid = jsonObject.getInt("DriverAddressId");
            } catch (Exception e) {
            }
        }

        if (jsonObject.has("DriverId")) {
            try {
                DriverId = jsonObject.getInt("DriverId");
            } catch (Exception e) {
            }
        }

        if (jsonObject.has("Address1")) {
            try {
                // optString turns a JSON null into the text "null", so this check shows JSON null
                // (or the literal string "null") as blank. The same pattern repeats for each text
                // field below.
                if(jsonObject.optString("Address1").toString().equals("null")){
                    text_add1 = "";
                }
                else {
                    text_add1 = jsonObject.getString("Address1");
                }
            } catch (Exception e) {
            }
        }

        if (jsonObject.has("Address2")) {
            try {
                if(jsonObject.optString("Address2").toString().equals("null")){
                    text_add2 = "";
                }
                else {
                    text_add2 = jsonObject.getString("Address2");
                }
            } catch (Exception e) {
            }
        }

        if (jsonObject.has("City")) {
            try {
                if(jsonObject.optString("City").toString().equals("null")){
                    text_city = "";
                }
                else {
                    text_city = jsonObject.getString("City");
                }
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("StateCode")) {
            try {
                if(jsonObject.optString("StateCode").toString().equals("null")){
                    text_state = "";
                }
                else {
                    text_state = jsonObject.getString("StateCode");
                }
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("ZipCode")) {
            try {
                if(jsonObject.optString("ZipCode").toString().equals("null")){
                    text_zip = "";
                }
                else {
                    text_zip = jsonObject.getString("ZipCode");
                }
            } catch (Exception e) {
            }
        }
        // A null or false value shows "No" and true shows "Yes"; if the key is missing, the field
        // stays blank.
        if (jsonObject.has("IsCurrentAddress")) {
            try {
                if(jsonObject.optString("IsCurrentAddress").toString().equals("null")){
                    text_current = "No";
                }
                else {
                    if(jsonObject.optBoolean("IsCurrentAddress")){
                        text_current = "Yes";
                    }
                    else {
                        text_current = "No";
                    }
                }
            } catch (Exception e) {
            }
        }
        // Builds month/year text. For example, month 4 with a null year gives "4/", and month null
        // with year null gives "/", which is cleared to "". The year is read only when the month
        // key is present.
        if (jsonObject.has("ResideFromMonth")) {
            try {
                if(jsonObject.optString("ResideFromMonth").toString().equals("null")){
                    text_from = "";
                }
                else {
                    text_from = jsonObject.getString("ResideFromMonth");
                }

                text_from = text_from + "/";

                // A missing year key makes optString return "", so nothing is appended; getString
                // runs only for a non-null year.
                text_from = text_from + (jsonObject.optString("ResideFromYear").toString().equals("null") ? "" : jsonObject.getString("ResideFromYear"));
                if(text_from.equals("/")){
                    text_from = "";
                }
            } catch (Exception e) {
            }
        }

        // Builds the to-date the same way as the from-date above.
        if (jsonObject.has("ResideToMonth")) {
            try {
                if(jsonObject.optString("ResideToMonth").toString().equals("null")){
                    text_to = "";
                }
                else {
                    text_to = jsonObject.getString("ResideToMonth");
                }

                text_to = text_to + "/";

                text_to = text_to + (jsonObject.optString("ResideToYear").toString().equals("null") ? "" : jsonObject.getString("ResideToYear"));
                if(text_to.equals("/")){
                    text_to = "";
                }
            } catch (Exception e) {
            }
        }

        holder.text_add1.setText(text_add1);
        holder.text_add2.setText(text_add2);
        holder.text_city.setText(text_city);
        holder.text_state.setText(text_state);
        holder.text_zip.setText(text_zip);
        holder.text_current.setText(text_current);
        holder.text_from.setText(text_from);
        holder.text_to.setText(text_to);

        // Copying the id into a final local lets the anonymous listeners capture this row's id.
        // The listeners are reassigned on every bind, so a recycled view gets the id of its
        // current row.
        final int driveraddressid = driveraddid;
        holder.btn_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditAddress(v,driveraddressid);
            }
        });

        holder.btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // A fresh dialog is built on each click using the adapter's context.
                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Driver Profile");

                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View va) {
                        // Passes the outer delete-button view v, not va. DeleteAddress reads
                        // resources from it, and FunDelete takes its context for the token and the
                        // toasts. The dialog is dismissed right after the asynchronous request
                        // starts.
                        DeleteAddress(v, driveraddressid);
                        dialog.dismiss();
                    }
                });
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View va) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        return convertView;
    }

    /**
     * Stores the given array reference rather than a copy; notifyDataSetChanged makes the list
     * call getView again for the visible rows.
     */
    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text_add1;
        public TextView text_add2;
        public TextView text_city;
        public TextView text_state;
        public TextView text_zip;
        public TextView text_current;
        public TextView text_from;
        public TextView text_to;
        public ImageButton btn_edit;
        public ImageButton btn_delete;
    }

    private void DeleteAddress(View v, int driveraddressid){
        // No separator is added between the parts. With id 12, the URL is the web_api_url string
        // followed by "drivers/driverAddress/12", so the base string supplies the trailing slash.
        String url = v.getResources().getString(R.string.web_api_url)+"drivers/driverAddress/"+driveraddressid;
        FunDelete(v,url);
    }

    private void EditAddress(View v, int driveraddressid){
        Intent i = new  Intent(mContext, DriverAddressEditActivity.class);
        // The driver id comes from the DriverId field, which getView sets while binding rows.
        i.putExtra("DriverId", DriverId);
        i.putExtra("DriverAddressId", driveraddressid);
        mContext.startActivity(i);
    }

    private void FunDelete(final View v, String Url){
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is read from the "Login" preferences; if it is absent, the header becomes
        // "Bearer " with nothing after it.
        String token = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
        client.addHeader("Authorization", "Bearer "+token);

        // Only the JSONObject callback overloads are overridden here, so these two methods run
        // only when the response body parses as a JSON object.
        client.delete(Url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Toast.makeText(v.getContext(), "Record deleted successfully",
                        Toast.LENGTH_SHORT).show();

                // Restarts the profile screen on its Addresses position instead of removing the
                // row from mJsonArray, so the list only changes if that screen reloads it.
                Intent myIntent = new Intent(mContext, DriverProfileActivity.class);
                myIntent.putExtra("position", "Addresses");
                mContext.startActivity(myIntent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

                // errorResponse is null when the failure carries no JSON object body, and then
                // only the fixed text is shown.
                Toast.makeText(v.getContext(), "Error deleting record." + (errorResponse != null ? errorResponse.toString() : ""),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
