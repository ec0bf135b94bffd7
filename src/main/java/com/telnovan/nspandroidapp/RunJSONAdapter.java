/*
 * Feeds a ListView with one row per JSON run object, turning nested driver type, client, driver
 * class and address objects and timestamp strings into display text. The adapter starts with an
 * empty array and shows no rows until updateData replaces the array and asks the list to redraw.
 * getView inflates run_row_detail only when no view is handed in for reuse, keeps its TextViews in
 * a ViewHolder stored in the view tag, then fills them from the object at that position. The role
 * string given at construction picks which estimate field is read and how the pay line is
 * labelled.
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

public class RunJSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    /**
     * Compared without regard to case against "driver" and "client" in getView; for any other
     * value this adapter sets neither the pay label nor the amount.
     */
    String roleType;

    public RunJSONAdapter(Context context, LayoutInflater inflater,String rt) {
        mContext = context;
        mInflater = inflater;
        // Starting with an empty array keeps getCount at 0 until updateData supplies data.
        mJsonArray = new JSONArray();
        roleType = rt;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null instead of throwing when the entry at this position is not an
        // object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow a run when updateData changes the
        // array's order.
        return position;
    }

    /**
     * Caches the row's TextViews so a reused row skips every findViewById lookup.
     */
    private static class ViewHolder {
        public TextView RunTitle;
        public TextView OOIO;
        public TextView Company;
        public TextView DriverClass;
        public TextView StartDate;
        public TextView EndDate;
        public TextView PickupCity;
        public TextView DropCity;
        public TextView est_pay;
        public TextView lbl_est_pay;
        public TextView conf_by;
        public TextView run_ad_no;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        final ViewHolder holder;

        if(convertView == null) {
            // Inflated without a parent, so this view is new and needs its holder built and
            // attached.
            vi = mInflater.inflate(R.layout.run_row_detail, null);
            holder = new ViewHolder();
            holder.RunTitle = (TextView) vi.findViewById(R.id.text_run_title);
            holder.OOIO = (TextView) vi.findViewById(R.id.text_ooio);
            holder.Company = (TextView) vi.findViewById(R.id.text_company);
            holder.DriverClass = (TextView) vi.findViewById(R.id.text_driver_class);
            holder.StartDate = (TextView) vi.findViewById(R.id.text_start_date);
            holder.EndDate = (TextView) vi.findViewById(R.id.text_end_date);
            holder.PickupCity = (TextView) vi.findViewById(R.id.text_pickup_loc);
            holder.DropCity = (TextView) vi.findViewById(R.id.text_drop_loc);
            holder.est_pay  = (TextView) vi.findViewById(R.id.text_est_pay);
            holder.lbl_est_pay  = (TextView) vi.findViewById(R.id.lbl_est_pay);
            holder.conf_by  = (TextView) vi.findViewById(R.id.text_conf_by);
            holder.run_ad_no = (TextView) vi.findViewById(R.id.text_run_ad_no);

            // The tag is how the else branch gets the holder back when the ListView passes this
            // view in again.
            vi.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)vi.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        // Each column defaults to empty, so a missing key or a failed lookup leaves a blank cell.
        String col_RunTitle = "";
        String col_OOIO = "";
        String col_Company = "";
        String col_DriverClass = "";
        String col_StartDate = "";
        String col_Pickup = "";
        String col_Drop = "";
        String col_EndDate = "";
        String col_EstPay = "";
        String col_BBHComm = "";
        String col_ConfBy = "";
        String col_RunAdNo = "";
        String col_RunNo = "";

        if(jsonObject.has("RunNumber")) {
            // A value that reads as the text "null" is treated as absent and shown as empty.
            if(jsonObject.optString("RunNumber").toString().equals("null")){
                col_RunNo = "";
            } else{
                col_RunNo = jsonObject.optString("RunNumber").toString();
            }
        }
        if(jsonObject.has("RunADNumber")) {
            if(jsonObject.optString("RunADNumber").toString().equals("null")){
                col_RunAdNo = "";
            } else{
                col_RunAdNo = jsonObject.optString("RunADNumber").toString();
            }

        }

        if(jsonObject.has("RunTitle")) {
            col_RunTitle = jsonObject.optString("RunTitle");
        }

        if(jsonObject.has("DriverType")) {
            // getJSONObject and getString throw when the nested object or its name field is
            // missing or of the wrong type; the empty catch keeps the column blank.
            try {
                col_OOIO = jsonObject.getJSONObject("DriverType").getString("DriverTypeName");
            } catch(Exception ex){}
        }

        if(jsonObject.has("Client")) {
            try {
                col_Company = jsonObject.getJSONObject("Client").getString("ClientName");
            } catch(Exception ex){}
        }

        if(jsonObject.has("DriverClass")) {
            try {
                col_DriverClass = jsonObject.getJSONObject("DriverClass").getString("DriverClassName");
            } catch(Exception ex){}
        }

        if(jsonObject.has("RunStart")) {
            // The raw string is stored first, so if parsing fails the cell shows it unchanged.
            // Replacing T turns a yyyy-MM-ddTHH:mm:ss value into the space-separated form the
            // pattern expects, and the result is rewritten as MM/dd/yyyy HH:mm:ss.
            col_StartDate = jsonObject.optString("RunStart");
            try {
                java.text.SimpleDateFormat ft = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.Date dt = ft.parse(col_StartDate.replace("T", " "));
                ft = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                col_StartDate = ft.format(dt);
            } catch(Exception ex){}
        }

        // Unlike RunStart, an end time that is JSON null is skipped here, so the cell stays blank.
        if(jsonObject.has("RunEnd") && !jsonObject.isNull("RunEnd")) {
            col_EndDate = jsonObject.optString("RunEnd");
            try {
                java.text.SimpleDateFormat ft = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.Date dt = ft.parse(col_EndDate.replace("T", " "));
                ft = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                col_EndDate = ft.format(dt);
            } catch(Exception ex){}
        }

        if(jsonObject.has("PickUpAddress")) {
            try {
                // Shown as "City, ZipCode"; if either field is missing, the whole location stays
                // blank instead of half filled.
                col_Pickup = jsonObject.getJSONObject("PickUpAddress").getString("City") + ", " + jsonObject.getJSONObject("PickUpAddress").getString("ZipCode");
            } catch(Exception ex){}
        }

        if(jsonObject.has("DropOffAddress")){
            try {
                col_Drop = jsonObject.getJSONObject("DropOffAddress").getString("City") + ", " + jsonObject.getJSONObject("DropOffAddress").getString("ZipCode");
            } catch (Exception ex){}
        }

        // Drivers read EstimatedCostDriver and every other role reads EstimatedCost. A "null"
        // estimate becomes "0", while a missing key leaves it empty.
        if(roleType.equalsIgnoreCase("driver")) {
            if (jsonObject.has("EstimatedCostDriver")) {
                if (jsonObject.optString("EstimatedCostDriver").toString().equals("null")) {
                    col_EstPay = "0";
                } else {
                    col_EstPay = jsonObject.optString("EstimatedCostDriver");
                }
            }
        }
        else {
            if (jsonObject.has("EstimatedCost")) {
                if (jsonObject.optString("EstimatedCost").toString().equals("null")) {
                    col_EstPay = "0";
                } else {
                    col_EstPay = jsonObject.optString("EstimatedCost");
                }
            }
        }

        // Used only in the client total below.
        if(jsonObject.has("BBHCommission")) {
            if(jsonObject.optString("BBHCommission").toString().equals("null")){
                col_BBHComm = "0";
            } else{
                col_BBHComm = jsonObject.optString("BBHCommission");
            }
        }

        if(jsonObject.has("ConfirmationByDate")) {
            if (jsonObject.optString("ConfirmationByDate").toString().equals("null")) {
                col_ConfBy = "";
            } else {
                col_ConfBy = jsonObject.optString("ConfirmationByDate").toString();
            }
            // A "null" date has already become empty text, which fails to parse and so stays
            // blank. This output pattern drops the seconds.
            try {
                java.text.SimpleDateFormat ft = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.Date dt = ft.parse(col_ConfBy.replace("T", " "));
                ft = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm");
                col_ConfBy = ft.format(dt);
            } catch (Exception ex) {}
        }

        holder.RunTitle.setText(col_RunTitle);
        holder.OOIO.setText(col_OOIO);
        holder.Company.setText(col_Company);
        holder.DriverClass.setText(col_DriverClass);
        holder.StartDate.setText(col_StartDate);
        holder.EndDate.setText(col_EndDate);
        holder.PickupCity.setText(col_Pickup);
        holder.DropCity.setText(col_Drop);
        holder.conf_by.setText(col_ConfBy);
        // Shown as "ad number / run number"; when both are missing the cell reads " / ".
        holder.run_ad_no.setText(col_RunAdNo + " / " + col_RunNo);

        if(roleType.equalsIgnoreCase("driver")) {
            holder.lbl_est_pay.setText("Est. Pay :");
            holder.est_pay.setText("$" + col_EstPay);
        }

        if(roleType.equalsIgnoreCase("client")) {
            holder.lbl_est_pay.setText("Est. Cost :");
            // Clients see the estimated cost including the commission
            col_EstPay = String.valueOf((col_EstPay.isEmpty() ? 0 : Double.parseDouble(col_EstPay)) + (col_BBHComm.isEmpty() ? 0 : Double.parseDouble(col_BBHComm)));
            // The sum is a double, so the text always has a decimal part: EstimatedCost "150" plus
            // BBHCommission "25" is shown as "$175.0", and an empty part counts as 0.
            holder.est_pay.setText("$" + col_EstPay);
        }

        return vi;
    }

    public void updateData(JSONArray jsonArray) {
        // The caller's array is held as it is, not copied; notifyDataSetChanged makes the list
        // query getCount and getView again.
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }
}
