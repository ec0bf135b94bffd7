/*
 * Supplies list rows for a driver's traffic citations from a JSON array, each row showing
 * location, date, charge and penalty with edit and delete buttons. updateData swaps in a new array
 * and refreshes the list, and getView reads each JSONObject, blanking missing or JSON-null fields
 * and reformatting the date. Edit opens DriverCitationEditActivity with the row's citation id and
 * the shared DriverId field, which getView overwrites on every bound row that carries one. Delete
 * asks for confirmation in a dialog, then sends an authenticated HTTP DELETE and, on success,
 * starts DriverProfileActivity at its citations position.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DriverCitationAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Backing data; it starts empty, so getCount returns 0 until updateData supplies an array.
     */
    JSONArray mJsonArray;
    /**
     * Shared by all rows: getView sets it from each bound item's DriverId and EditCitation reads
     * it, so it holds the value from the most recently bound row that had one.
     */
    int DriverId;

    public DriverCitationAdapter(Context context, LayoutInflater inflater) {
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
        // The position doubles as the id, so ids are not stable across updateData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a new row is inflated and its views cached in a ViewHolder; a recycled row reuses
        // the holder from its tag, so every field below must be set again to clear the previous
        // row's values.
        if (convertView == null) {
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

        // Stays 0 when the item has no integer citation id, and edit and delete then use id 0.
        int drivercitid = 0;

        String text_loc = "", text_date = "", text_charge = "", text_penalty = "";

        if (jsonObject.has("DriverTrafficConvictionId")) {
            try{
                drivercitid = jsonObject.getInt("DriverTrafficConvictionId");
            }
            catch (Exception e)
            {}
        }
        if (jsonObject.has("DriverId")) {
            try {
                DriverId = jsonObject.getInt("DriverId");
            }
            catch (Exception e)
            {}
        }
        if (jsonObject.has("Location")) {
            try {
                // optString turns a JSON null into the text "null", so that text is mapped to an
                // empty string.
                if(jsonObject.optString("Location").toString().equals("null"))
                    text_loc = "";
                else
                    text_loc = jsonObject.optString("Location").toString();
            }
            catch (Exception e) {}
        }
        if (jsonObject.has("ConvictionDate")) {
            try {
                if(jsonObject.optString("ConvictionDate").toString().equals("null"))
                    text_date = "";
                else
                    text_date = jsonObject.optString("ConvictionDate").toString();

                // A server value of the form yyyy-MM-ddTHH:mm:ss has its T replaced by a space, is
                // parsed, and is shown as MM/dd/yyyy; if parsing throws, text_date keeps the raw
                // server text.
                Date pdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_date.replace("T", " "));
                text_date =  new SimpleDateFormat("MM/dd/yyyy").format(pdate);
            }
            catch (Exception e)
            {}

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
            catch (Exception e){}
        }

        holder.text_loc.setText(text_loc);
        holder.text_date.setText(text_date);
        holder.text_charge.setText(text_charge);
        holder.text_penalty.setText(text_penalty);

        // Copied into a final local so the listeners created below capture this row's id; both
        // listeners are replaced each time the view is rebound.
        final int drivercitationid = drivercitid;
        holder.btn_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditCitation(v, drivercitationid);
            }
        });

        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            // Delete citation record
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Driver Profile");

                Button btn_OK = (Button) dialog.findViewById(R.id.btn_OK);
                // if OK button is clicked, delete the record and close the custom dialog
                btn_OK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete request is asynchronous, so the dialog closes at once, before
                        // the server answers.
                        DeleteCitation(v, drivercitationid);
                        dialog.dismiss();
                    }
                });

                Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                // if Cancel button is clicked, close the custom dialog
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });

        return convertView;
    }

    /**
     * Replaces the array rather than merging into it; notifyDataSetChanged makes the list call
     * getCount and getView again.
     */
    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private void DeleteCitation(View v, int drivercitationid)
    {
        // The URL is the web_api_url string resource followed by drivers/driverCitation/ and the
        // id, so id 42 gives the base URL plus drivers/driverCitation/42.
        String url = v.getResources().getString(R.string.web_api_url) + "drivers/driverCitation/" + drivercitationid;
        FunDelete(v, url);
    }

    private void EditCitation(View v, int drivercitationid)
    {
        // The edit screen reads both extras with getInt and treats a citation id of 0 as a new
        // record.
        Intent intent = new Intent(mContext, DriverCitationEditActivity.class);
        intent.putExtra("DriverId", DriverId);
        intent.putExtra("DriverTrafficConvictionId", drivercitationid);
        mContext.startActivity(intent);
    }

    private static class ViewHolder {
        public TextView text_loc;
        public TextView text_date;
        public TextView text_charge;
        public TextView text_penalty;
        public ImageButton btn_edit;
        public ImageButton btn_delete;
    }


    private void FunDelete(final View v, String Url) {

        AsyncHttpClient client = new AsyncHttpClient();
        // The Token stored in the Login shared preferences is sent as a bearer Authorization
        // header.
        String token = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);

                    client.delete(Url, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            Toast.makeText(v.getContext(), "Record deleted successfully", Toast.LENGTH_SHORT).show();
                            // On success the profile screen is started anew at its
                            // "Accidents/Citations" position instead of removing the row from this
                            // adapter.
                            Intent intent = new Intent(mContext, DriverProfileActivity.class);
                            intent.putExtra("position", "Accidents/Citations");
                            mContext.startActivity(intent);
                        }


                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            // Appends the JSON error body when the server sent one.
                            Toast.makeText(v.getContext(), "Error deleting record." + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

}
