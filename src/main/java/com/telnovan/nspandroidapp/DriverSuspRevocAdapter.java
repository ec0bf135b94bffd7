/*
 * Supplies list rows for a driver's suspension or revocation records, held in a JSONArray that
 * updateData replaces. Each row has an edit button that opens
 * DriverSuspensionRevocationEditActivity and a delete button that asks for confirmation and sends
 * a DELETE request. A successful delete reopens DriverProfileActivity on its "CDL Info" tab. Row
 * views are recycled through a ViewHolder kept in each view's tag.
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

public class DriverSuspRevocAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * The array starts empty, so getCount returns 0 until updateData supplies data.
     */
    JSONArray mJsonArray;

    /**
     * Passed as the "DriverId" extra when the edit screen is opened.
     */
    int DriverId;

    public DriverSuspRevocAdapter(Context context, LayoutInflater inflater) {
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
        // optJSONObject returns null for an index outside the array or for an entry that is not an
        // object, instead of throwing.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final ViewHolder holder;

        // A null view means no recycled row is available, so the layout is inflated and its
        // children are looked up once and cached in the tag; recycled rows reuse that holder.
        if (view == null) {
            view = mInflater.inflate(R.layout.driver_susp_revoc_row_detail, null);
            holder = new ViewHolder();
            holder.text_sdate = (TextView) view.findViewById(R.id.text_sdate);
            holder.text_edate = (TextView) view.findViewById(R.id.text_edate);
            holder.text_reason = (TextView) view.findViewById(R.id.text_reason);
            holder.btn_edit = (ImageButton) view.findViewById(R.id.btn_edit);
            holder.btn_delete = (ImageButton) view.findViewById(R.id.btn_delete);
            view.setTag(holder);

        } else {
            holder = (ViewHolder)view.getTag();
        }

        JSONObject item = (JSONObject) getItem(position);

        int driverlgid = 0;
        String text_sdate = "";
        String text_edate = "";
        String text_reason = "";

        holder.text_sdate.setText(text_sdate);
        holder.text_edate.setText(text_edate);
        holder.text_reason.setText(text_reason);

        // The id is copied into a final local so that the click listeners below can capture it.
        final int driverlicensegapid = driverlgid;

        // The listeners are set on every bind because a recycled row must act on the id of its new
        // position.
        holder.btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDriverLicenseGap(v,driverlicensegapid);
            }
        });

        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Driver Profile");
                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                // The delete runs only after OK; cancel just closes the dialog.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteDriverLicenseGap(v,driverlicensegapid);
                        dialog.dismiss();
                    }
                });

                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        return view;
    }

    /**
     * The array is replaced rather than merged, and notifyDataSetChanged makes the list call
     * getCount and getView again.
     */
    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private void DeleteDriverLicenseGap(View v,int driverlicensegapid){
        // The id is appended to the path; for example, id 7 gives
        // .../drivers/driverSuspensionsOrRevocation/7.
        String url = v.getResources().getString(R.string.web_api_url) + "drivers/driverSuspensionsOrRevocation/"+driverlicensegapid;
        FunDelete(v,url);
    }

    private void EditDriverLicenseGap(View v,int driverlicensegapid){
        Intent intent = new Intent(mContext, DriverSuspensionRevocationEditActivity.class);
        intent.putExtra("DriverId", DriverId);
        intent.putExtra("DriverLicenseGapId", driverlicensegapid);
        mContext.startActivity(intent);
    }

    /**
     * Sends a DELETE carrying the token from the "Login" preferences as a Bearer header, and
     * reports the outcome with a toast.
     */
    private void FunDelete(final View v,String Url) {

        AsyncHttpClient client = new AsyncHttpClient();
        String token = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");

        client.addHeader("Authorization", "Bearer " + token);
        client.delete(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(v.getContext(), "Record deleted successfully", Toast.LENGTH_SHORT).show();
                // The new DriverProfileActivity receives "CDL Info" as its position extra, which
                // its onCreate uses to select that tab.
                Intent intent = new Intent(mContext, DriverProfileActivity.class);
                intent.putExtra("position", "CDL Info");
                mContext.startActivity(intent);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(v.getContext(), "Error deleting record." + String.valueOf(response), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holds a row's child views so that findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {
        public TextView text_sdate;
        public TextView text_edate;
        public TextView text_reason;
        public ImageButton btn_edit;
        public ImageButton btn_delete;

    }
}
