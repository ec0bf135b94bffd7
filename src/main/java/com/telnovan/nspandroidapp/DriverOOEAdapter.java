/*
 * Shows owner-operator equipment records from a JSON array as list rows, each with a type name, a
 * description, and edit and delete buttons. updateData swaps in a new array and refreshes the
 * list, and getView reads each row's fields and wires its buttons. Edit opens the edit screen with
 * a driver id and an equipment id. Delete asks for confirmation, then sends an authorized HTTP
 * DELETE, and on success opens the driver profile screen.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class DriverOOEAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    /**
     * Each getView call on a row that has a DriverId key overwrites this, so EditOOE sends the
     * value from the most recently bound row.
     */
    int DriverId;



    public DriverOOEAdapter(Context context,LayoutInflater Inflater) {
        mContext=context;
        mInflater=Inflater;
        // Starts empty, so getCount returns 0 until updateData supplies data.
        mJsonArray = new JSONArray();
    }
    /**
     * Caches a row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {

        public TextView text_type;
        public TextView text_desc;
        public ImageButton btn_edit;
        public ImageButton btn_delete;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for an index out of range or an entry that is not an object,
        // and getView uses the result without a check.
        return(mJsonArray.optJSONObject(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DriverOOEAdapter.ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its holder
        // stored; otherwise the stored holder is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_ooe_row_detail, null);
            holder = new DriverOOEAdapter.ViewHolder();
            holder.text_type = (TextView) convertView.findViewById(R.id.text_type);
            holder.text_desc = (TextView) convertView.findViewById(R.id.text_desc);

            holder.btn_edit= (ImageButton) convertView.findViewById(R.id.btn_edit);
            holder.btn_delete= (ImageButton) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (DriverOOEAdapter.ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject=(JSONObject)getItem(position);

        //variables
        String text_type="";
        String text_desc="";
        // Missing or unparsable fields keep these defaults (empty text, id 0), because each parse
        // error is caught and ignored.
        int DriverEquipmentId=0;

        if (jsonObject.has("DriverEquipmentId")) {
            try {
                DriverEquipmentId = jsonObject.getInt("DriverEquipmentId");
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("DriverId")) {
            try {
                DriverId = jsonObject.getInt("DriverId");
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("EquipmentDescription")) {
            try {
                text_desc = jsonObject.getString("EquipmentDescription");
            } catch (Exception e) {
            }
        }
        // The type name sits in a nested object, so a missing inner key also leaves the type text
        // empty.
        if (jsonObject.has("equipmentType")) {
            try {
                JSONObject jsonObject_driverRace = jsonObject.getJSONObject("equipmentType");
                text_type = jsonObject_driverRace.getString("EquipmentTypeName");
            } catch (Exception e) {
            }
        }
        holder.text_type.setText(text_type);
        holder.text_desc.setText(text_desc);


        // Copied to a final local so the anonymous listeners can capture it; listeners are
        // replaced on every bind, so a recycled row acts on its current record's id.
        final int driverEquipmentId=DriverEquipmentId;
        holder.btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditOOE(v, driverEquipmentId);
            }
        });

        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new confirmation dialog is built on each delete click.
                final Dialog dialog = new Dialog(mContext);

                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Driver Profile");

                Button OK=(Button)dialog.findViewById(R.id.btn_OK);
                OK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // DeleteOOE only starts the asynchronous request, so the dialog closes
                        // before any response arrives.
                        DeleteOOE(v,driverEquipmentId);
                        dialog.dismiss();
                    }
                });

                Button Cancel=(Button)dialog.findViewById(R.id.btn_cancel);
                Cancel.setOnClickListener(new View.OnClickListener() {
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
     * Keeps the caller's array by reference, and notifyDataSetChanged makes the list run getView
     * again for the visible rows.
     */
    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private void DeleteOOE(View v,int driverequipid){
        // For example, equipment id 42 gives web_api_url followed by
        // "drivers/driverOwnerOperatorEquipment/42".
        String Url = v.getResources().getString(R.string.web_api_url) + "drivers/driverOwnerOperatorEquipment/"+driverequipid;
        FunDelete(v,Url);
    }

    private void EditOOE(View v, int driverequipid){

        Intent intent = new Intent(mContext, DriverOOEEditActivity.class);
        intent.putExtra("DriverId", DriverId);
        intent.putExtra("DriverEquipmentId", driverequipid);
        mContext.startActivity(intent);
    }

    private void FunDelete(final View v, String Url) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The token comes from the "Login" preferences; if it is absent the empty default still
        // sends the header "Bearer ".
        SharedPreferences pref = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String Token = pref.getString("Token", "");

        client.addHeader("Authorization", "Bearer " + Token);

        client.delete(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(v.getContext(), "Record deleted successfully", Toast.LENGTH_SHORT).show();



                // The list is not updated in place; instead DriverProfileActivity is opened with a
                // position extra naming the equipment section.
                Intent intent = new Intent(mContext, DriverProfileActivity.class);
                intent.putExtra("position", "Owner Operator Equipment");
                mContext.startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable e, JSONObject errorResponse) {
                // String.valueOf turns a null error body into the text "null" instead of throwing.
                Toast.makeText(v.getContext(), "Error deleting record." + String.valueOf(errorResponse),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
