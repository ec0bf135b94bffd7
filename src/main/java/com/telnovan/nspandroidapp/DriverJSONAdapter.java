/*
 * Binds a JSON array of driver records to list rows and wires each row's two links to further
 * screens or server calls. updateData swaps the array in, and getView reads one record per row,
 * fills a recycled row through a ViewHolder, and picks the link text and honk visibility from two
 * flags: the adapter-wide mApproved given at construction and the record's own ApprovedDate.
 * Clicking the link either opens the driver quick view, shows a dialog whose OK posts a notify
 * request through NotifyDriver, or shows a dialog that leads to CarrierProfileActivity.
 * NotifyDriver reads the bearer token from the "Login" preferences.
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
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverJSONAdapter extends BaseAdapter {
    /**
     * Holds the six row views, looked up once per inflated row and stored as the row's tag, so
     * recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView text_name;
        public TextView text_location;
        public TextView text_se;
        public TextView text_type;
        public TextView text_link;
        public TextView text_honk;
    }

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    /**
     * Adapter-wide approval flag that decides link text, honk visibility and which branch a link
     * click takes; getView unboxes it, so it must not be null.
     */
    Boolean mApproved;

    public DriverJSONAdapter(Context context, LayoutInflater inflater, Boolean isApproved) {
        mContext = context;
        mInflater = inflater;
        // Starts empty, so getCount returns 0 until updateData supplies rows.
        mJsonArray = new JSONArray();
        mApproved = isApproved;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // getView uses this result without a null test, so every array entry is expected to be a
        // JSON object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A row is inflated only when the list has no view to recycle; the holder goes into the
        // tag so later calls reuse the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_row_detail, null);
            // Do some initialization
            holder = new ViewHolder();

            holder.text_name = (TextView) convertView.findViewById(R.id.text_name);
            holder.text_location = (TextView) convertView.findViewById(R.id.text_location);
            holder.text_se = (TextView) convertView.findViewById(R.id.text_se);
            holder.text_type = (TextView) convertView.findViewById(R.id.text_type);
            holder.text_link = (TextView) convertView.findViewById(R.id.text_link);
            holder.text_honk = (TextView) convertView.findViewById(R.id.text_honk);
            convertView.setTag(holder);
        } else {
            // View already defined, use it.
            holder = (ViewHolder) convertView.getTag();
        }

        final JSONObject jsonObject = (JSONObject) getItem(position);

        String Name = "";
        String Loc = "";
        String SE = "";
        String type = "";
        final String DriverName;

        // optString yields an empty string when DriverId is absent; this value also goes into the
        // notify URL and the quick-view intent.
        final String DriverId = jsonObject.optString("DriverId").toString();

        if (jsonObject.has("FirstName")) {
            try {
                // getString throws if LastName is missing, and the catch then leaves Name empty
                // even though FirstName exists.
                Name = jsonObject.getString("FirstName") + " " + jsonObject.getString("LastName");
            } catch (Exception e) { }
        }
        if (jsonObject.has("CurrentAddress")) {
            try {
                // A JSON null City or StateCode comes back from optString as the text "null" and
                // is replaced by an empty string, so City "X" with a null StateCode gives "X, ";
                // the comma is kept in every case.
                Loc = (jsonObject.getJSONObject("CurrentAddress").optString("City").toString().equals("null") ? "" : jsonObject.getJSONObject("CurrentAddress").optString("City"))
                        + ", " + (jsonObject.getJSONObject("CurrentAddress").optString("StateCode").toString().equals("null") ? "" : jsonObject.getJSONObject("CurrentAddress").optString("StateCode"));
            } catch (JSONException e) { }
        }
        if (jsonObject.has("EquipmentSkillSet")) {
            // ExperienceSkillSet is read with optString, so a missing key leaves nothing after the
            // comma.
            SE = jsonObject.optString("EquipmentSkillSet") + ", " + jsonObject.optString("ExperienceSkillSet");
        }
        if (jsonObject.has("DriverType")) {
            try {
                type = jsonObject.getJSONObject("DriverType").optString("DriverTypeName");
            } catch (JSONException e) { }
        }

        // The name view is given the DriverId; the built Name reaches only the honk screen, as the
        // DriverName extra.
        holder.text_name.setText(DriverId);
        holder.text_location.setText(Loc);
        holder.text_se.setText(SE);
        holder.text_type.setText(type);

        // A row counts as approved unless ApprovedDate is JSON null, which optString returns as
        // the text "null"; a missing key gives an empty string and so counts as approved.
        Boolean Approved = !jsonObject.optString("ApprovedDate").toString().equals("null") ? true : false;
        // Honk shows only when both the adapter flag and the row are approved; each branch sets
        // visibility and link text explicitly because a recycled row still carries the previous
        // row's state.
        if (mApproved) {
            holder.text_honk.setVisibility(View.VISIBLE);
            if (!Approved) {
                holder.text_link.setText("In Process");
                holder.text_honk.setVisibility(View.GONE);
            } else {
                holder.text_link.setText("View Info");
                holder.text_honk.setVisibility(View.VISIBLE);
            }
        } else {
            holder.text_honk.setVisibility(View.GONE);
            if (!Approved) {
                holder.text_link.setText("In Process");
            } else {
                holder.text_link.setText("View Info");
            }
        }

        // Listeners are replaced on every bind so a recycled row acts on its current record,
        // captured through the final jsonObject and DriverId.
        holder.text_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mApproved) {
                    Boolean Approved = !jsonObject.optString("ApprovedDate").toString().equals("null") ? true : false;
                    if (Approved) {
                        // open contact info view
                        Intent detailIntent = new Intent(mContext, DriverQuickViewActivity.class);
                        detailIntent.putExtra("From", "DriverList");
                        detailIntent.putExtra("jsonObject", jsonObject.toString());
                        detailIntent.putExtra("DriverId", DriverId.toString());
                        detailIntent.putExtra("EntityId", "0");
                        mContext.startActivity(detailIntent);
                    } else {
                        // Notify driver that profile is incomplete
                        final Dialog dialog = new Dialog(mContext);
                        dialog.setContentView(R.layout.unapproved_msg_dialog);
                        dialog.setTitle("Profile");
                        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                        text_msg.setText("This Driver Profile is in the process of being completed.");

                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                        okButton.setText("OK");
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Builds drivers/<DriverId>/notifyIncompleteProfile on the
                                // configured API base; OK sends it and closes the dialog, and the
                                // cancel button is hidden so OK is the only button shown.
                                String url = mContext.getResources().getString(R.string.web_api_url) + "drivers/" + DriverId + "/notifyIncompleteProfile";
                                NotifyDriver(url);
                                dialog.dismiss();
                            }
                        });
                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                        cancelButton.setVisibility(View.GONE);

                        dialog.show();
                    }
                } else {
                    // Take them to complete carrier profile when not approved
                    final Dialog dialog = new Dialog(mContext);
                    dialog.setContentView(R.layout.unapproved_msg_dialog);
                    dialog.setTitle("Profile");
                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, CarrierProfileActivity.class);
                            mContext.startActivity(intent);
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
            }
        });

        // Copied into a final local so the honk listener below can capture it.
        DriverName = Name;
        holder.text_honk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // optInt gives 0 when DriverId is missing or not numeric, and it is sent as an
                // Integer extra, unlike the String DriverId given to the quick view.
                Integer DriverId = jsonObject.optInt("DriverId");

                Intent intent = new Intent(mContext, HonkRunAdSearchActivity.class);
                intent.putExtra("DriverId", DriverId);
                intent.putExtra("DriverName", DriverName);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Replaces the array reference rather than merging; notifyDataSetChanged then makes the list
     * call getCount and getView again.
     */
    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Posts to url with no body, authorized by the saved bearer token, which is an empty string
     * when none is stored.
     */
    public void NotifyDriver(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sharedpreferences = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            // Success needs no handling. On failure, 440 asks Common.checkLogin and either repeats
            // the same post or opens LoginActivity, 401 opens LoginActivity, and other statuses
            // get no response.
            client.post(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            NotifyDriver(url);
                        } else {
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            mContext.startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // Catches only errors raised while building the request; failures of the request
            // itself arrive in onFailure.
            Toast.makeText(mContext.getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
