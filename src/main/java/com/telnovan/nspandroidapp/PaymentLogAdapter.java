/*
 * Feeds a ListView from a JSONArray of payment objects and lets each row request reprocessing.
 * updateData swaps the whole array and notifies the list, and getCount and getItem read from
 * whatever array is current. getView recycles rows through a ViewHolder and copies each field into
 * its text view: absent or JSON-null fields become empty, and the two date fields are reformatted
 * to MM/dd/yyyy. The row's reprocess view sends that row's Id in a PUT request. The response
 * handling mirrors the activity's, opening the login screen on 401 and on a 440 whose checkLogin
 * fails.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentLogAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Starts empty, so getCount is 0 until the first updateData. The array is only ever replaced
     * as a whole.
     */
    JSONArray mJsonArray;

    public PaymentLogAdapter(Context context, LayoutInflater inflater) {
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
        // optJSONObject returns null for an index out of range or for an element that is not an
        // object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across updateData calls.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its holder is stored in the tag
        // so later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.payment_log_row_detail, null);
            holder = new ViewHolder();
            holder.InvoiceNumber = (TextView) convertView.findViewById(R.id.text_invoice_no);
            holder.RunTitle = (TextView) convertView.findViewById(R.id.text_run_title);
            holder.RunNumber = (TextView) convertView.findViewById(R.id.text_run_no);
            holder.Driver = (TextView) convertView.findViewById(R.id.text_driver);
            holder.InvoiceAmount = (TextView) convertView.findViewById(R.id.text_invoice_amt);
            holder.TransactionDate = (TextView) convertView.findViewById(R.id.text_trans_date);
            holder.TransactionStatus = (TextView) convertView.findViewById(R.id.text_trans_status);
            holder.IsSuccess = (TextView) convertView.findViewById(R.id.text_is_success);
            holder.TransactionSettledDate = (TextView) convertView.findViewById(R.id.text_trans_settle_date);
            holder.ErrorMessage = (TextView) convertView.findViewById(R.id.text_error);
            holder.text_reprocess = (TextView) convertView.findViewById(R.id.text_reprocess);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = (JSONObject) getItem(position);

        // Defaults shown when a key is absent: empty text, and Id 0.
        int Id =0;
        String InvoiceNumber = "";
        String RunTitle = "";
        String RunNumber = "";
        String Driver = "";
        String InvoiceAmount = "";
        String TransactionDate = "";
        String TransactionStatus = "";
        String IsSuccess = "";
        String TransactionSettledDate = "";
        String ErrorMessage = "";

        // A JSONException from any getter jumps to the catch, so the fields after it keep their
        // defaults.
        try {
            if (jsonObject.has("InvoiceNumber")){
                // optString turns a JSON null into the text "null", so this comparison blanks null
                // values. It also blanks a literal "null" string.
                if(jsonObject.optString("InvoiceNumber").toString().equals("null")){ InvoiceNumber= "";}
                else InvoiceNumber = jsonObject.getString("InvoiceNumber");}

            if (jsonObject.has("RunTitle")){
                if(jsonObject.optString("RunTitle").toString().equals("null")){ RunTitle= "";}
                else RunTitle = jsonObject.getString("RunTitle");}


            if (jsonObject.has("RunNumber")){
                if(jsonObject.optString("RunNumber").toString().equals("null")){ RunNumber= "";}
                else RunNumber = jsonObject.getString("RunNumber");}

            if (jsonObject.has("Driver")){
                if(jsonObject.optString("Driver").toString().equals("null")){ Driver= "";}
                else Driver = jsonObject.getString("Driver");}

            if (jsonObject.has("InvoiceAmount")){
                if(jsonObject.optString("InvoiceAmount").toString().equals("null")){ InvoiceAmount= "";}
                else InvoiceAmount = jsonObject.getString("InvoiceAmount");}

            if (jsonObject.has("TransactionDate")){
                if(jsonObject.optString("TransactionDate").toString().equals("null")){ TransactionDate= "";}
                else TransactionDate = jsonObject.getString("TransactionDate");
                try {
                    // The "T" separator is replaced with a space so the pattern matches.
                    // DateFormat.parse ignores any text after the seconds, such as fractions. If
                    // parsing fails, for example on the empty string or a value without a time,
                    // the raw text is kept.
                    Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((TransactionDate.replace("T", " ")));
                    TransactionDate = new SimpleDateFormat("MM/dd/yyyy").format(d);
                }catch(Exception e){
                }
            }


            if (jsonObject.has("TransactionStatus")){
                if(jsonObject.optString("TransactionStatus").toString().equals("null")){ TransactionStatus= "";}
                else TransactionStatus = jsonObject.getString("TransactionStatus");}

            if (jsonObject.has("IsSuccess")){
                if(jsonObject.optString("IsSuccess").toString().equals("null")){ IsSuccess= "";}
                else IsSuccess = jsonObject.getString("IsSuccess");}

            if (jsonObject.has("TransactionSettledDate")){
                if(jsonObject.optString("TransactionSettledDate").toString().equals("null")){ TransactionSettledDate= "";}
                else TransactionSettledDate = jsonObject.getString("TransactionSettledDate");
                try {
                    Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((TransactionSettledDate.replace("T", " ")));
                    TransactionSettledDate = new SimpleDateFormat("MM/dd/yyyy").format(d);
                }catch(Exception e){
                }
            }

            if (jsonObject.has("ErrorMessage")){
                if(jsonObject.optString("ErrorMessage").toString().equals("null")){ ErrorMessage= "";}
                else ErrorMessage = jsonObject.getString("ErrorMessage");}

            // Id is read last, so a failure in getInt cannot blank the text fields that were
            // already read.
            if (jsonObject.has("Id")){
                if(jsonObject.optString("Id").toString().equals("null")){ Id= 0;}
                else Id = jsonObject.getInt("Id");}

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every view is set on each bind, which overwrites values left behind by the row this view
        // last showed.
        holder.InvoiceNumber.setText(InvoiceNumber);
        holder.RunTitle.setText(RunTitle);
        holder.RunNumber.setText(RunNumber);
        holder.Driver.setText(Driver);
        holder.InvoiceAmount.setText(InvoiceAmount);
        holder.TransactionDate.setText(TransactionDate);
        holder.TransactionStatus.setText(TransactionStatus);
        holder.IsSuccess.setText(IsSuccess);
        holder.TransactionSettledDate.setText(TransactionSettledDate);
        holder.ErrorMessage.setText(ErrorMessage);

        // The Id is copied into a final local for the listener. The listener is replaced on each
        // bind, so a recycled row sends its current Id.
        final int LogId = Id;

        holder.text_reprocess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReprocessPayment(v,LogId);
            }
        });
        return convertView;
    }

    /**
     * Keeps the given array itself as the data source and redraws the list.
     */
    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * PUTs a one-element JSON array of the log Id to web_api_url +
     * "payments/UpdatePaymentLogReprocess" with the bearer token. For example, LogId 42 gives the
     * body "[42]" through Arrays.toString.
     */
    private void ReprocessPayment(final View v,final int LogId) {
        final int[] Ids = new int[]{LogId};
        AsyncHttpClient client = new AsyncHttpClient();
        String url = v.getContext().getResources().getString(R.string.web_api_url)+"payments/UpdatePaymentLogReprocess";
        try {
            String Token = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            StringEntity entity = new StringEntity(Arrays.toString(Ids));
            // Shows the same body text that is about to be sent.
            Toast.makeText(v.getContext(), Arrays.toString(Ids), Toast.LENGTH_SHORT).show();

            client.put(v.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // On success it only shows a toast; the list is not reloaded.
                Toast.makeText(v.getContext(),"Payment Reprocessed successfully", Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(v.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                final Common chklogin = new Common();
                // On 440, if checkLogin returns true, the same Id is sent again; otherwise the
                // login screen opens, started through the adapter's context.
                if (statusCode == 440) {
                    if (chklogin.checkLogin())
                        ReprocessPayment(v, LogId);
                    else {
                        Intent a = new Intent(v.getContext(), LoginActivity.class);
                        mContext.startActivity(a);
                    }
                }

                if (statusCode == 401) {
                    Intent a = new Intent(v.getContext(), LoginActivity.class);
                    mContext.startActivity(a);
                }
                }
            });
        } catch (Exception e) {
            Toast.makeText(v.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * One holder per row view, keeping references to that row's text views.
     */
    private static class ViewHolder {
        public TextView InvoiceNumber;
        public TextView RunTitle;
        public TextView RunNumber;
        public TextView Driver;
        public TextView InvoiceAmount;
        public TextView TransactionDate;
        public TextView TransactionStatus;
        public TextView IsSuccess;
        public TextView TransactionSettledDate;
        public TextView ErrorMessage;
        public TextView text_reprocess;
    }

}
