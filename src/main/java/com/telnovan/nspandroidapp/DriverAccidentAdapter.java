/*
 * Backs a ListView with a JSONArray of accident-history records, one row per element; the array
 * starts empty until updateData swaps in new data and triggers a refresh. getView reads each
 * record defensively: JSON nulls become blank text or "No", and the date is reformatted to
 * MM/dd/yyyy. It also wires that row's edit and delete buttons to the row's accident id. Edit
 * opens DriverAccidentEditActivity with the id and the DriverId field. Delete asks for
 * confirmation, sends an authenticated DELETE to drivers/driverAccidentHistory/{id}, and on
 * success starts DriverProfileActivity at "Accidents/Citations".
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DriverAccidentAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Holds the array given to updateData directly, so the caller's array is the adapter's data.
     */
    JSONArray mJsonArray;

    /**
     * One field shared by all rows and overwritten by every row getView binds; EditAccident reads
     * it at click time, so it sends the value from the most recently bound row.
     */
    int DriverId;


    public DriverAccidentAdapter(Context context, LayoutInflater inflater) {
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
        // optJSONObject gives null when the element at that position is not a JSON object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child views are looked up once per inflated row and kept in the tag; recycled rows reuse
        // them. Listeners are set again on every bind, so a recycled row acts on its new record.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_accident_row_detail, null);

            holder = new ViewHolder();
            holder.text_acc = (TextView)convertView.findViewById(R.id.text_acc);
            holder.text_acc_date = (TextView)convertView.findViewById(R.id.text_acc_date);
            holder.text_fatal = (TextView)convertView.findViewById(R.id.text_fatal);
            holder.text_inj = (TextView)convertView.findViewById(R.id.text_inj);
            holder.btn_edit = (ImageButton)convertView.findViewById(R.id.btn_edit);
            holder.btn_delete = (ImageButton)convertView.findViewById(R.id.btn_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);
        // Stays 0 when the id is missing or not an integer; delete and edit then use 0.
        int driveraccid=0;
        String text_acc="";
        String text_acc_date="";
        String text_fatal="";
        String text_inj="";

        if (jsonObject.has("DriverAccidentHistoryId")) {
            try {
                driveraccid=jsonObject.getInt("DriverAccidentHistoryId");
            } catch (Exception ex) {
            }
        }

        if (jsonObject.has("DriverId")) {
            try {
                DriverId=jsonObject.getInt("DriverId");
            } catch (Exception ex) {
            }
        }

        if (jsonObject.has("NatureofAccidents")) {
            try {
             // For a JSON null, optString returns the text "null", which is compared here so that
             // the literal word is not shown.
             if (jsonObject.optString("NatureofAccidents").toString().equals("null"))
             {
                 text_acc="";
             } else {
                 text_acc=jsonObject.optString("NatureofAccidents").toString();
             }
            } catch (Exception ex) {
            }
        }

        if (jsonObject.has("AccidentDate")) {
            try {
                if (jsonObject.optString("AccidentDate").toString().equals("null"))
                {
                    text_acc_date="";
                } else {
                    text_acc_date=jsonObject.optString("AccidentDate").toString();
                }
                // A value shaped yyyy-MM-ddTHH:mm:ss has its "T" swapped for a space and is
                // re-rendered as MM/dd/yyyy. If parsing throws (including the blank string from a
                // null), the catch keeps the unformatted text already assigned.
                Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_acc_date.replace("T", " "));
                text_acc_date = new SimpleDateFormat("MM/dd/yyyy").format(dt);

            } catch (Exception ex) {
            }
        }

        if (jsonObject.has("Fatalities")) {
            try {
                // Null and false both show "No"; only a true value shows "Yes". optBoolean also
                // accepts the string "true".
                if (jsonObject.optString("Fatalities").toString().equals("null"))
                {
                    text_fatal="No";
                } else if (jsonObject.optBoolean("Fatalities")) {
                    text_fatal = "Yes";
                } else {
                    text_fatal = "No";
                }
            } catch (Exception ex) {
            }
        }

        if (jsonObject.has("Injuries")) {
            try {
                // Same null, true and false handling as Fatalities.
                if (jsonObject.optString("Injuries").toString().equals("null"))
                {
                    text_inj="No";
                } else if (jsonObject.optBoolean("Injuries")) {
                    text_inj = "Yes";
                } else {
                    text_inj = "No";
                }
            } catch (Exception ex) {
            }
        }

        // A final copy is needed so the anonymous click listeners can capture this row's id.
        final int driveraccidentid=driveraccid;

        holder.text_acc.setText(text_acc);
        holder.text_acc_date.setText(text_acc_date);
        holder.text_fatal.setText(text_fatal);
        holder.text_inj.setText(text_inj);

        holder.btn_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditAccident(v, driveraccidentid);
            }
        });


        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh confirmation dialog is built on each click, so no dialog state carries
                // over between rows.
                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Driver Profile");
                Button btnOk = (Button) dialog.findViewById(R.id.btn_OK);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The delete request starts before the dialog closes, and its result
                        // arrives later through FunDelete's callbacks.
                        DeleteAccident(v, driveraccidentid);
                        dialog.dismiss();
                    }
                });
                Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        public TextView text_acc, text_acc_date, text_fatal, text_inj;
        public ImageButton btn_edit,btn_delete;
    }

    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        // Makes the ListView ask getView again for every visible row with the new array.
        notifyDataSetChanged();
    }

    private void DeleteAccident(View v, int driveraccidentid)
    {
        // For id 12 this yields the base URL followed by "drivers/driverAccidentHistory/12".
        String url= v.getResources().getString(R.string.web_api_url)+"drivers/driverAccidentHistory/"+driveraccidentid;
        FunDelete(v,url);
    }

    private void EditAccident(View v, int driveraccidentid)
    {
        Intent intent=new Intent(mContext,DriverAccidentEditActivity.class);
        intent.putExtra("DriverId", DriverId);
        intent.putExtra("DriverAccidentHistoryId", driveraccidentid);
        mContext.startActivity(intent);
    }

    private void FunDelete(final View v,String Url)
    {
        AsyncHttpClient client = new AsyncHttpClient();

            // Reads the token from the "Login" preferences through the clicked view's context; an
            // absent token sends just "Bearer ".
            SharedPreferences sharedPreferences = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.delete(Url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Toast.makeText(v.getContext(), "Record deleted successfully", Toast.LENGTH_SHORT).show();


                    // On success a new DriverProfileActivity is started on the adapter's context
                    // with the "Accidents/Citations" position, rather than this list being updated
                    // in place.
                    Intent intent=new Intent(mContext,DriverProfileActivity.class);
                    intent.putExtra("position","Accidents/Citations");
                    mContext.startActivity(intent);



                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Any JSON error body is appended to the message; a null response adds
                    // nothing.
                    Toast.makeText(v.getContext(),"Error deleting record."+(response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                }

            });

    }

}
