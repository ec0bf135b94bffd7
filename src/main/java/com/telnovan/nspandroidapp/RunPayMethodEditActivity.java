/*
 * Lets a user view, add, remove and save the payment methods attached to one run, inside a
 * Fragment whose arguments carry the run ids and a URL. onCreateView reads the arguments, wires
 * the add and save buttons and calls GetPaymentMethod. Its response creates one form row per
 * stored entry through AddNewRow, or a single blank row when none arrive. Each row fills its own
 * spinner through funSetPayMethod, which fetches the full payment method list. Saving runs
 * funSetJSONParameters to validate every row into saveJsonParams and then PUTs that array, while
 * removing a stored row sends a DELETE at once through FunDelete.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here adds the token stored under "Token" in the "Login" shared preferences as a
 * Bearer Authorization header. The default is an empty string when no token has been stored.
 */
public class RunPayMethodEditActivity extends Fragment {
        /**
         * One progress dialog is shared by the initial load and by saving. It is created
         * non-cancelable, so the user waits until a response handler dismisses it.
         */
        ProgressDialog mDialog;
        /**
         * Rebuilt on every funSetPayMethod success, so it holds the list from whichever response
         * arrived last. It is not read anywhere else in this class.
         */
        SpinnerItem[] payMethod;
        /**
         * Both come from the fragment arguments and default to 0 when absent. RunId goes into
         * every request URL and into each saved row; RunAdId is only passed on after a successful
         * save.
         */
        int RunId,RunAdId;
        /**
         * Filled by funSetJSONParameters and then read by SaveData. A new array is created on each
         * validation, so rows from an earlier attempt never carry over.
         */
        JSONArray saveJsonParams;
        /**
         * Root view inflated in onCreateView. Every later lookup and every Context used for
         * dialogs, toasts and intents comes from it, so the other methods need onCreateView to
         * have run first.
         */
        View mainview;
        /**
         * Kept only so it can be handed back as the "Url" extra when returning to
         * RunDetailEditTabActivity after a save.
         */
        String Url;
        /**
         * Builds the form and starts loading the run's payment methods. The view is returned
         * before the load finishes, and rows are added when the response arrives. getArguments()
         * is used without a null check, so the fragment must be created with a Bundle.
         */
        @Nullable
        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater,@Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
                mainview  = inflater.inflate(R.layout.activity_run_pay_method_edit, container, false);
                mDialog = new ProgressDialog(mainview.getContext());
                mDialog.setMessage("Loading");
                // Non-cancelable, so the dialog stays until a success or failure callback
                // dismisses it.
                mDialog.setCancelable(false);
                Bundle extras = this.getArguments();
                Url= extras.getString("url",  "");
                RunId = extras.getInt("RunId", 0);
                RunAdId =extras.getInt("RunAdId", 0);
                ImageButton btnAdd = (ImageButton) mainview.findViewById(R.id.btn_add);
                btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // A null JSON object makes AddNewRow build a blank row with id
                                // "0", which marks it as new.
                                AddNewRow(inflater,null);
                        }
                });
                Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                SaveData();
                        }
                });
                // The same collection URL, runs/{RunId}/runPaymentMethods, is used for this GET
                // and for the PUT in SaveData. For example, RunId 12 gives web_api_url followed by
                // "runs/12/runPaymentMethods".
                String url = getResources().getString(R.string.web_api_url)+"runs/"+ RunId +"/runPaymentMethods";
                // The inflater is passed along so the asynchronous callback can inflate rows after
                // this method has returned.
                GetPaymentMethod(inflater,url);
                return mainview;
        }

        //get paymentmethod details
        private void funSetPayMethod(final int paymentMethodId, final Spinner pay_method, final EditText estunit){
                String url = getResources().getString(R.string.web_api_url) + "paymentMethods";
                AsyncHttpClient client = new AsyncHttpClient();
                try {
                        SharedPreferences appSharedPrefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                        String token = appSharedPrefs.getString("Token", "");
                        client.addHeader("Authorization", "Bearer " + token);
                        client.get(url, new JsonHttpResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        try
                                        {
                                                JSONArray payMethods = response.getJSONArray("PaymentMethods");
                                                // One slot larger than the response so that index 0
                                                // can hold the "--Select--" placeholder. For
                                                // example, 3 methods give an array of 4, and method
                                                // i lands at i+1.
                                                payMethod= new SpinnerItem[payMethods.length()+1];
                                                payMethod[0] = new SpinnerItem();
                                                // Value 0 marks "nothing chosen";
                                                // funSetJSONParameters rejects a row whose selection
                                                // has this value.
                                                payMethod[0].setVal(0);
                                                payMethod[0].setText("--Select--");
                                                for (int i = 0; i < payMethods.length(); i++) {
                                                        payMethod[i+1] = new SpinnerItem();
                                                        JSONObject pmclass = payMethods.getJSONObject(i);
                                                        // A missing key leaves that item's value or text at
                                                        // whatever a new SpinnerItem holds.
                                                        if (pmclass.has("PaymentMethodId")) {
                                                                payMethod[i+1].setVal(pmclass.getInt("PaymentMethodId"));
                                                        }
                                                        if (pmclass.has("PaymentMethodName")) {
                                                                payMethod[i+1].setText(pmclass.getString("PaymentMethodName"));
                                                        }
                                                }
                                                final SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(),android.R.layout.simple_spinner_item, payMethod);

                                                pay_method.setAdapter(dcadapter);
                                                // Id 0 means a new row, which keeps the adapter's
                                                // default first position, the placeholder.
                                                if (paymentMethodId != 0){
                                                        // Maps the stored payment method id to its adapter
                                                        // position. For example, if id 7 is the second entry
                                                        // in the response, it sits at position 2 because of
                                                        // the placeholder.
                                                        int spinnerPosition = dcadapter.getPositionbyVal(paymentMethodId);
                                                        pay_method.setSelection(spinnerPosition);
                                                }
                                                // The listener is attached after setSelection, and
                                                // Spinner reports the initial selection through this
                                                // listener once layout happens. So a stored "flat
                                                // rate" row is also forced to 1 unit and locked when
                                                // it loads.
                                                pay_method.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                                                SpinnerItem paymeth = dcadapter.getItem(position);
                                                                // Matched by display text without regard to case. A
                                                                // "Flat Rate" method fixes the units to 1 and
                                                                // disables editing; any other choice re-enables the
                                                                // field but keeps its current text.
                                                                if (paymeth.getText().toString().equalsIgnoreCase("flat rate")){
                                                                        estunit.setText("1");
                                                                        estunit.setEnabled(false);
                                                                }else{
                                                                        estunit.setEnabled(true);
                                                                }
                                                        }
                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> adapter) {
                                                        }
                                                });

                                        } catch (JSONException e)   {
                                                e.printStackTrace();
                                        }
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        Common chklogin = new Common();
                                        // On 440 the request is repeated with the same arguments
                                        // when checkLogin() returns true; otherwise the login
                                        // screen is opened.
                                        if (statusCode == 440){
                                                if (chklogin.checkLogin()){
                                                        funSetPayMethod(paymentMethodId,pay_method,estunit);
                                                }else{
                                                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                                        startActivity(intent);
                                                }
                                        }
                                        // A 401 opens the login screen directly, without the
                                        // checkLogin attempt used for 440.
                                        if (statusCode == 401) {
                                                Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                                startActivity(intent);
                                        }
                                }
                        });
                }catch(Exception e){
                        // Catches only errors thrown while setting up the request. Failures inside
                        // the asynchronous callbacks are not routed here.
                        Toast.makeText(mainview.getContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
        }

        //Bind Data to Add new row and assign event to delete row
        public void AddNewRow(final LayoutInflater inflater, final JSONObject paymethod){
                final LinearLayout linearLayoutForm = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
                // Inflated with a null parent, so the layout params are set explicitly before the
                // row is added at the end of this method.
                final LinearLayout newView = (LinearLayout)inflater.inflate(R.layout.paymethoddetail, null);
                TextView paymethodid = (TextView) newView.findViewById(R.id.text_paymethod_id);
                final Spinner pay_method = (Spinner) newView.findViewById(R.id.pay_method);
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                // The spinner gets a third of the display width after 95 px are taken off. For
                // example, a 1080 px wide display gives (1080 - 95) / 3 = 328 px using integer
                // division.
                width = width - 95;

                pay_method.setLayoutParams(new TableRow.LayoutParams(width/3,TableRow.LayoutParams.MATCH_PARENT));


                final EditText unit = (EditText) newView.findViewById(R.id.text_unit);
                final EditText Rate = (EditText) newView.findViewById(R.id.text_rate);
                // The hidden text_paymethod_id view carries the server id, and
                // funSetJSONParameters reads it back to tell existing rows ("0" means new) from
                // stored ones.
                if (paymethod != null){
                        //Bind datas to view for edit
                        if (paymethod.has("RunPaymentMethodId")){
                                paymethodid.setText(paymethod.optString("RunPaymentMethodId"));
                        }

                        if (paymethod.has("PaymentMethod")){
                                try{
                                        // If the nested PaymentMethod object or its id is missing,
                                        // the exception is swallowed and the spinner never gets an
                                        // adapter. funSetJSONParameters then stops at this row
                                        // because its selected item is null.
                                        funSetPayMethod(paymethod.getJSONObject("PaymentMethod").getInt("PaymentMethodId"),pay_method,unit);
                                }catch (Exception e){

                                }
                        }
                        if (paymethod.has("EstimatedUnits")){
                                // optString copies the values as text. Because the spinner
                                // listener fires later, a "flat rate" selection may overwrite the
                                // units with "1" after this line.
                                unit.setText(paymethod.optString("EstimatedUnits"));
                        }
                        if (paymethod.has("EstimatedRate")){
                                Rate.setText(paymethod.optString("EstimatedRate"));
                        }
                        ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
                        //remove row from  form
                        btnRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        final Dialog dialog = new Dialog(mainview.getContext());
                                        dialog.setContentView(R.layout.delete_confirm_dialog);
                                        dialog.setTitle("Run");
                                        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                                        okButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                        // The DELETE is sent when the user confirms,
                                                        // separately from Save, and the row is removed from
                                                        // the form at once without waiting for the server's
                                                        // answer.
                                                        if (paymethod.has("RunPaymentMethodId")){
                                                                FunDelete(paymethod.optString("RunPaymentMethodId"));
                                                        }
                                                        linearLayoutForm.removeView(newView);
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
                }else{
                        ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
                        btnRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        linearLayoutForm.removeView(newView);
                                }
                        });
                        // Id 0 leaves the spinner on the "--Select--" placeholder until the user
                        // picks a method.
                        funSetPayMethod(0,pay_method,unit);
                        // "0" marks the row as new, so funSetJSONParameters leaves
                        // RunPaymentMethodId out of its JSON.
                        paymethodid.setText("0");
                }
                newView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayoutForm.addView(newView);
        }

        //Get Data for fill form view
        private void GetPaymentMethod(final LayoutInflater inflater, final String url) {
                AsyncHttpClient client = new AsyncHttpClient();
                mDialog.show();
                try {
                        SharedPreferences appSharedPrefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                        String token = appSharedPrefs.getString("Token", "");
                        client.addHeader("Authorization", "Bearer " + token);
                        client.get(url, new JsonHttpResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        try
                                        {
                                                // A missing array or a malformed entry throws
                                                // JSONException, which is ignored. Rows added before
                                                // the failure stay in the form.
                                                JSONArray paymeth = response.getJSONArray("RunPaymentMethods");
                                                for (int i = 0; i < paymeth.length(); i++) {
                                                        JSONObject paymethod = paymeth.getJSONObject(i);
                                                        AddNewRow(inflater,paymethod);

                                                }
                                        } catch (JSONException e)   {

                                        }
                                        LinearLayout scrollViewlinerLayout = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
                                        // Ensures the form always has at least one row. This
                                        // happens when the run has no payment methods or when
                                        // parsing failed before any row was added.
                                        if (scrollViewlinerLayout.getChildCount() == 0){
                                                AddNewRow(inflater,null);
                                        }
                                        mDialog.dismiss();
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        mDialog.dismiss();
                                        Toast.makeText(mainview.getContext(),"Error: "+statusCode,Toast.LENGTH_LONG).show();
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        mDialog.dismiss();
                                        Toast.makeText(mainview.getContext(),"Error: "+statusCode + " "+throwable.getMessage(),Toast.LENGTH_LONG).show();
                                        Common chklogin = new Common();
                                        // Same re-login rule as in funSetPayMethod. A 440 followed
                                        // by a true checkLogin() reloads the whole list, and the
                                        // progress dialog is shown again for it.
                                        if (statusCode == 440){
                                                if (chklogin.checkLogin()){
                                                        GetPaymentMethod(inflater, url);
                                                }else{
                                                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                                        startActivity(intent);
                                                }
                                        }
                                        if (statusCode == 401) {
                                                Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                                startActivity(intent);
                                        }
                                }
                        });
                }catch(Exception e){
                        Toast.makeText(mainview.getContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
        }

        //Create Json Object from form
        private boolean funSetJSONParameters() {
                LinearLayout scrollViewlinerLayout = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
                saveJsonParams = new JSONArray();
                for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
                        LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
                        Spinner pay_method = (Spinner) innerLayout.findViewById(R.id.pay_method);
                        // Null while the spinner has no adapter yet, for example when the payment
                        // method list for that row has not arrived or failed to load.
                        SpinnerItem paymethod = (SpinnerItem) pay_method.getSelectedItem();
                        TextView txtrunpayid = (TextView) innerLayout.findViewById(R.id.text_paymethod_id);
                        EditText txtunit = (EditText) innerLayout.findViewById(R.id.text_unit);
                        EditText txtRate = (EditText) innerLayout.findViewById(R.id.text_rate);
                        if (paymethod == null){
                                return false;
                        }
                        // Value 0 is the "--Select--" placeholder. The error is shown on the
                        // spinner's selected view, which is cast to TextView.
                        if (paymethod.getVal()== 0){
                                TextView errorText = (TextView)pay_method.getSelectedView();
                                errorText.setError("anything here, just to add the icon");
                                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                                errorText.setText("Select paymethod");//changes the selected item text to this
                                return false;
                        }
                        // Checks run in a fixed order: units present, numeric, non-zero; then rate
                        // present, numeric, non-zero; then the flat rate limit. Only the first
                        // failure is marked.
                        if(txtunit.getText().toString().trim().equals("")){
                                txtunit.setError("Est. Unit is required");
                                return false;
                        }
                        try {
                                Double.parseDouble(txtunit.getText().toString());
                        } catch (NumberFormatException e) {
                                txtunit.setError("Est. Unit should be a number");
                                return false;
                        }
                        // Compares the parsed value with exactly 0. For example, "0", "0.0" and
                        // "00" are all rejected here.
                        if(Double.parseDouble(txtunit.getText().toString())==0){
                                txtunit.setError("Est. Unit should be greater than 0");
                                return false;
                        }
                        if(txtRate.getText().toString().trim().equals("")){
                                txtRate.setError("Est. Rate is required");
                                return false;
                        }
                        try {
                                Double.parseDouble(txtRate.getText().toString());
                        } catch (NumberFormatException e) {
                                txtRate.setError("Est. Rate should be a number");
                                return false;
                        }
                        if(Double.parseDouble(txtRate.getText().toString())==0){
                                txtRate.setError("Est. Rate should be greater than 0");
                                return false;
                        }
                        // A flat rate row may not have more than one unit. For example, units "2"
                        // are rejected, while "1" passes.
                        if(paymethod.getText().equalsIgnoreCase("flat rate")){
                                if (Double.parseDouble(txtunit.getText().toString())>1){
                                        txtunit.setError("Est. Unit should be equal to 1");
                                        return false;
                                }
                        }

                        try {
                                JSONObject runPayMethod = new JSONObject();
                                // A stored row sends its id so the server can match it. For
                                // example, text "15" adds RunPaymentMethodId 15, and "0" leaves
                                // the key out.
                                if (!txtrunpayid.getText().toString().equals("0")){
                                        runPayMethod.put("RunPaymentMethodId", Integer.parseInt(txtrunpayid.getText().toString()));
                                }
                                // Each entry nests the run and the payment method as objects
                                // holding only their ids, next to the numeric estimates. For
                                // example:
                                // {"Run":{"RunId":12},"PaymentMethod":{"PaymentMethodId":7},"EstimatedUnits":1.0,"EstimatedRate":50.0}.
                                JSONObject run = new JSONObject();
                                run.put("RunId",RunId);
                                runPayMethod.put("Run", run);
                                JSONObject PaymentMethod = new JSONObject();
                                PaymentMethod.put("PaymentMethodId", paymethod.getVal());
                                runPayMethod.put("PaymentMethod", PaymentMethod);
                                runPayMethod.put("EstimatedUnits", Double.parseDouble(txtunit.getText().toString()));
                                runPayMethod.put("EstimatedRate", Double.parseDouble(txtRate.getText().toString()));
                                saveJsonParams.put(runPayMethod);
                        } catch (JSONException ex) {
                                ex.printStackTrace();
                        }
                }
                return true;
        }

        //Save data
        private void SaveData() {
                if (funSetJSONParameters()) {
                        try {
                                // The dialog is shown only after validation passes, so a
                                // validation failure never leaves it open.
                                mDialog.show();
                                AsyncHttpClient client = new AsyncHttpClient();
                                SharedPreferences appSharedPrefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                                String token = appSharedPrefs.getString("Token", "");
                                client.addHeader("Authorization", "Bearer " + token);
                                String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/runPaymentMethods";
                                JSONObject savedata = new JSONObject();
                                savedata.put("RunPaymentMethods", saveJsonParams);
                                // The StringEntity constructor declares
                                // UnsupportedCharsetException, which is why that catch exists.
                                StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");
                                client.put(mainview.getContext(), url, entity , "application/json", new JsonHttpResponseHandler(){
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                mDialog.dismiss();
                                                Toast.makeText(mainview.getContext(),"Run Paymethod Updated Successfully", Toast.LENGTH_SHORT).show();
                                                Intent intent = new Intent(mainview.getContext(), RunDetailEditTabActivity.class);
                                                // The position extra is the string
                                                // "Skill/Equipment/Endorsement", passed alongside
                                                // the ids and the URL read from the fragment
                                                // arguments.
                                                intent.putExtra("position", "Skill/Equipment/Endorsement");
                                                intent.putExtra("RunId",RunId);
                                                intent.putExtra("RunAdId",RunAdId);
                                                intent.putExtra("Url",Url);
                                                startActivity(intent);
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                // A failure whose body is not JSON is handed to the
                                                // JSON overload with a null body. That way both
                                                // paths dismiss the dialog and show the same
                                                // message, just without the server details.
                                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                mDialog.dismiss();
                                                Toast.makeText(mainview.getContext(),"Error saving details."+ (errorResponse != null ? errorResponse.toString() : ""), Toast.LENGTH_SHORT).show();
                                        }
                                });
                        }catch (UnsupportedCharsetException e1) {
                                e1.printStackTrace();
                        } catch (JSONException e1) {
                                e1.printStackTrace();
                        }
                }
        }
        //Event to delete existing record
        private void FunDelete(String runPaymentMethodId) {
                AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences appSharedPrefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = appSharedPrefs.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/runPaymentMethods/"+runPaymentMethodId;
                // The request URL is shown as a short toast before the DELETE is sent.
                Toast.makeText(mainview.getContext(), url.toString(), Toast.LENGTH_SHORT).show();
                client.delete(mainview.getContext(), url, new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                Toast.makeText(mainview.getContext(),"Record deleted successfully", Toast.LENGTH_SHORT).show();

                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The server's JSON error body, when present, is appended to the
                                // message. The row stays removed from the form even if this
                                // request fails.
                                Toast.makeText(mainview.getContext(),"Error deleting record."+ (errorResponse != null ? errorResponse.toString() : ""), Toast.LENGTH_SHORT).show();
                        }
                });
        }


}
