/*
 * Supplies list rows for invoices held in a JSONArray, which starts empty and is replaced as a
 * whole through updateData, which then asks the list to redraw. For each position, getView reuses
 * a recycled row when one is offered, reading its TextViews from a ViewHolder tag instead of
 * searching the layout again. It then copies invoice, run, client, driver and cost fields from the
 * JSONObject into those views. The role string given at construction decides whether the estimate
 * comes from the run's driver estimate or the invoice's own estimate, and which pay or cost
 * captions the two labels get.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceJSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    /**
     * Compared against "driver" and "client" without regard to case; for any other value the
     * estimate is read from the invoice and both caption labels keep whatever text the row already
     * shows.
     */
    String roleType;


    public InvoiceJSONAdapter(Context context,LayoutInflater Inflater,String roleType){

        mContext = context;
        mInflater = Inflater;
        // An empty array makes getCount return 0 until the first updateData call.
        mJsonArray = new JSONArray();
        this.roleType = roleType;


    }




    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject yields null for an index outside the array or for an element that is not
        // an object, rather than throwing.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change meaning whenever updateData swaps in a new array.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //check to set if null
        ViewHolder holder;
        if(convertView == null)
        {
            convertView = mInflater.inflate(R.layout.invoice_row_detail,null);

            holder = new ViewHolder();


            holder.InvoiceNo = (TextView) convertView.findViewById(R.id.text_invoiceno);
            holder.RunNo = (TextView) convertView.findViewById(R.id.text_runno);
            holder.RunTitle = (TextView) convertView.findViewById(R.id.text_run_title);
            holder.Company = (TextView) convertView.findViewById(R.id.text_company);
            holder.Driver = (TextView) convertView.findViewById(R.id.text_driver);
            holder.Est_Cost = (TextView) convertView.findViewById(R.id.text_est_cost);
            holder.Act_Cost = (TextView) convertView.findViewById(R.id.text_act_cost);
            holder.lbl_est_pay = (TextView) convertView.findViewById(R.id.lbl_est_pay);
            holder.lbl_act_pay = (TextView) convertView.findViewById(R.id.lbl_act_pay);

            // The holder travels with the row, so when this view comes back as convertView the
            // lookups above are skipped.
            convertView.setTag(holder);

        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }


        JSONObject jsonObject = (JSONObject) getItem(position);

        String InvoiceNo = "";
        String RunNo = "";
        String RunTitle = "";
        String Company = "";
        String Driver = "";
        String Est_Cost = "";
        String Act_Cost = "";

        // Missing nested keys are read with optString and stay empty. getJSONObject still throws
        // on an unexpected value, and the catch then leaves every field not yet assigned empty.
        try {

            if(jsonObject.has("InvoiceNumber")) {

                InvoiceNo = jsonObject.optString("InvoiceNumber");
            }

            // Checking with optJSONObject rather than has also rejects a Run that is JSON null or
            // not an object, so the getJSONObject calls below cannot throw.
            if(jsonObject.optJSONObject("Run") != null){

                RunNo = jsonObject.getJSONObject("Run").optString("RunNumber");
                RunTitle = jsonObject.getJSONObject("Run").optString("RunTitle");
            }

            // Only has is checked here, so a Client of JSON null reaches getJSONObject and throws;
            // driver, estimate and invoice amount then stay empty even when present.
            if(jsonObject.has("Client")){

                Company = jsonObject.getJSONObject("Client").optString("ClientName");
            }

            if(jsonObject.has("Driver")){

                // Each missing name part becomes an empty string, so a driver with only LastName
                // shows the last name after a leading space.
                Driver = jsonObject.getJSONObject("Driver").optString("FirstName") + " "
                        + jsonObject.getJSONObject("Driver").optString("LastName");
            }

            // Drivers see the driver estimate nested under Run, and everyone else sees the
            // top-level EstimatedCost. If Run is absent, the driver estimate stays empty.
            if (roleType.equalsIgnoreCase("driver")){

                if(jsonObject.optJSONObject("Run") != null
                        && jsonObject.getJSONObject("Run").has("EstimatedCostDriver")) {

                    Est_Cost = jsonObject.getJSONObject("Run").optString("EstimatedCostDriver");
                }
            }else{

                if(jsonObject.has("EstimatedCost")) {

                    Est_Cost = jsonObject.optString("EstimatedCost");

                }

            }

            if(jsonObject.has("InvoiceAmount")) {

                // optString turns a numeric amount into its plain text, for example 12.5 becomes
                // "12.5", with no currency formatting.
                Act_Cost = jsonObject.optString("InvoiceAmount");
            }

        } catch (JSONException e) {

        }

        // Every field is set on every call, including empty ones, so a recycled row never keeps
        // text from the invoice it showed before.
        holder.InvoiceNo.setText(InvoiceNo);
        holder.RunNo.setText(RunNo);
        holder.RunTitle.setText(RunTitle);
        holder.Company.setText(Company);
        holder.Driver.setText(Driver);
        holder.Est_Cost.setText(Est_Cost);
        holder.Act_Cost.setText(Act_Cost);

        // Captions are set only for the driver and client roles.
        if (roleType.equalsIgnoreCase("driver")){

            holder.lbl_est_pay.setText("Est. Pay :");
        }

        if (roleType.equalsIgnoreCase("client")){

            holder.lbl_est_pay.setText("Est. Cost :");
        }


        if (roleType.equalsIgnoreCase("driver")){

            holder.lbl_act_pay.setText("Actual Pay :");
        }

        if (roleType.equalsIgnoreCase("client")){

            holder.lbl_act_pay.setText("Actual Cost :");
        }

        return convertView;

    }


    private static class ViewHolder {
        public TextView InvoiceNo;
        public TextView RunNo;
        public TextView Company;
        public TextView RunTitle;
        public TextView Driver;
        public TextView Est_Cost;
        public TextView Act_Cost;
        public TextView lbl_est_pay;
        public TextView lbl_act_pay;

    }

    /**
     * The given array is kept by reference, so later changes to it show up on the next redraw.
     */
    public void updateData(JSONArray jsonArray) {

        mJsonArray = jsonArray;

        notifyDataSetChanged();
    }
}
