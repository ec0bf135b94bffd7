/*
 * Shows a driver's personal, address and bank details loaded from the web API, and lets the user
 * save a bank account and routing number as a payment-gateway sub-merchant. onCreateView starts
 * two GET requests at the same time: one fills bbhToken with a configuration value, and the other
 * feeds SetDetails, which fills the views, driverToken, DriverName and the individual JSON object.
 * On Save, funSetJSONParameters checks the two bank fields and builds saveJsonParams from those
 * shared fields. SaveData then POSTs to add_merchant when driverToken is empty, or PUTs to
 * update_merchant otherwise. A successful save sends a notification and reloads the details, and
 * the pendingLoads counter keeps one loading dialog up until every load has finished.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverFinancial extends Fragment {
    /**
     * Root view inflated in onCreateView; every view lookup and every Context used for toasts,
     * requests and intents comes from it, so none of the methods may run before onCreateView.
     */
    View mainview;
    int DriverId, UserId;
    File photoFile = null;
    ProgressDialog mDialog;
    /**
     * Number of GET loads still in flight. GetBBHToken and GetDriverDetail increment it, and
     * finishLoad decrements it.
     */
    int pendingLoads = 0;
    /**
     * driverToken holds MerchantId from the details response; null or empty means no merchant
     * exists yet and sends SaveData down the create path. DriverName is built by SetDetails and
     * used as the funding descriptor.
     */
    String bbhToken, driverToken, DriverName = "";
    /**
     * individual is built only by SetDetails, so it stays null until the first details response is
     * handled. saveJsonParams and funding are rebuilt on every valid save.
     */
    JSONObject saveJsonParams, individual, funding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.activity_driver_financial, container, false);
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        // Not cancelable, so the user cannot dismiss the dialog and act while requests are still
        // pending.
        mDialog.setCancelable(false);

        // Falls back to 0 when the argument is absent; getArguments() must be non-null or this
        // line throws.
        DriverId =getArguments().getInt("DriverId", 0);
        // UserId is stored as a string in the "Login" preferences and parsed here; a non-numeric
        // value throws NumberFormatException, and a missing one becomes 0.
        UserId = Integer.parseInt(mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("UserId", "0"));

        Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveData();
            }
        });

        // Both requests run at the same time; each one increments pendingLoads before showing the
        // shared dialog.
        GetBBHToken();
        GetDriverDetail();

        return mainview;
    }

    /**
     * Sends nothing when validation fails, because funSetJSONParameters has already marked the
     * empty field with an error.
     */
    private void SaveData()
    {
        if(funSetJSONParameters()) {
            // No merchant yet: create one, otherwise update the existing merchant
            if(driverToken == null || driverToken.equals("")) {
                try {
                    AsyncHttpClient asyClient = new AsyncHttpClient();
                    mDialog.show();
                    String merchantUrl = getResources().getString(R.string.pgway_url) + "rest/bt/add_merchant";
                    // The request body is the saveJsonParams text encoded as UTF-8.
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    asyClient.post(mainview.getContext(), merchantUrl, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // Dismissed directly rather than through finishLoad, because save
                            // requests are not counted in pendingLoads.
                            mDialog.dismiss();
                            Toast.makeText(mainview.getContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                            // Reloading the details picks up the new MerchantId into driverToken,
                            // so the next save takes the update path instead of creating a second
                            // merchant.
                            SendNotification();
                            GetDriverDetail();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mDialog.dismiss();
                            // errorResponse is null when the failure body is not JSON, so the
                            // throwable's message is shown instead.
                            Toast.makeText(mainview.getContext(), "Sub-merchant creation failed: " + (errorResponse != null ? errorResponse.toString() : throwable.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    AsyncHttpClient asyClient = new AsyncHttpClient();
                    mDialog.show();
                    String merchantUrl = getResources().getString(R.string.pgway_url) + "rest/bt/update_merchant";
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    // Same payload as the create path, sent with PUT to the update endpoint.
                    asyClient.put(mainview.getContext(), merchantUrl, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(mainview.getContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                            SendNotification();
                            GetDriverDetail();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mDialog.dismiss();
                            Toast.makeText(mainview.getContext(), "Sub-merchant updation failed: " + (errorResponse != null ? errorResponse.toString() : throwable.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Hides the dialog only after the last outstanding load finishes. Example: both loads started
     * gives 2; the first finish leaves 1 and keeps the dialog; the second gives 0 and dismisses
     * it. Clamping at zero keeps an extra call from driving the count negative.
     */
    private void finishLoad()
    {
        if (--pendingLoads <= 0) {
            pendingLoads = 0;
            mDialog.dismiss();
        }
    }

    /**
     * Fetches the configuration entry for the key in the query string and stores its value in
     * bbhToken, which funSetJSONParameters later sends as masterMerchantAccountId.
     */
    public void GetBBHToken()
    {
        String jSonUrl = getResources().getString(R.string.web_api_url) + "ApplicationConfiguration?key=BrainTree_ID";
        AsyncHttpClient asyClient = new AsyncHttpClient();
        // Counted before the request starts, so the dialog stays up even if this response arrives
        // after the other load finishes.
        pendingLoads++;
        mDialog.show();
        try {
            // Bearer token saved at login; an empty string is sent when none is stored.
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            asyClient.addHeader("Authorization", "Bearer "+token);
            asyClient.get(jSonUrl, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Released before any retry below, so a retried call increments the counter
                    // afresh and the count stays balanced.
                    finishLoad();
                    try {
                        // getString throws when the key is missing; bbhToken then keeps its
                        // previous value, which is null on first load.
                        bbhToken = response.getString("ApplicationConfigurationValue");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    finishLoad();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // On status 440 the request is repeated when Common.checkLogin() returns true;
                    // otherwise the login screen opens.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetBBHToken();
                        } else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // Status 401 goes straight to the login screen with no retry.
                    if (statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception ex) {
            Toast.makeText(mainview.getContext(), "Error: "+ ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the driver details with the same bearer-token header, counter handling and 440/401
     * handling as GetBBHToken, and hands a successful response to SetDetails.
     */
    public void GetDriverDetail()
    {
        String jSonUrl = getResources().getString(R.string.web_api_url) + "drivers/personalDetails";
        AsyncHttpClient asyClient = new AsyncHttpClient();
        pendingLoads++;
        mDialog.show();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            asyClient.addHeader("Authorization", "Bearer "+token);
            asyClient.get(jSonUrl, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    finishLoad();
                    SetDetails(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    finishLoad();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetDriverDetail();
                        } else {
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
        }
        catch (Exception ex) {
            Toast.makeText(mainview.getContext(), "Error: "+ ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the response into locals, the views, driverToken, DriverName and the individual
     * payload. A top-level key that is absent leaves its default empty string, and for JSON null
     * optString returns the text "null", which is mapped back to empty. Example: {"Suffix": null}
     * gives Suffix "".
     */
    public void SetDetails(JSONObject jsonObject) {
        String FirstName = "", MiddleName = "", LastName = "", Suffix = "", MaidenName = "", dob = "", email = "", phone = "", phone2 = "", ssn = "", emergancy_contact_name = "", emergancy_contact_number = "", app_date = "", add1 = "", add2 = "", city = "", state = "", zip = "", AccountNumber = "", RoutingNumber = "";
        try {
            //Personal Details
            if (jsonObject.has("FirstName")) { if (jsonObject.optString("FirstName").toString().equals("null")) { FirstName = ""; } else { FirstName = jsonObject.optString("FirstName").toString(); } }
            if (jsonObject.has("MiddleName")) { if (jsonObject.optString("MiddleName").toString().equals("null")) { MiddleName = ""; } else { MiddleName = jsonObject.optString("MiddleName").toString(); } }
            if (jsonObject.has("LastName")) { if (jsonObject.optString("LastName").toString().equals("null")) { LastName = ""; } else { LastName = jsonObject.optString("LastName").toString(); } }
            if (jsonObject.has("Suffix")) { if (jsonObject.optString("Suffix").toString().equals("null")) { Suffix = ""; } else { Suffix = jsonObject.optString("Suffix").toString(); } }
            if (jsonObject.has("MaidenName")) { if (jsonObject.optString("MaidenName").toString().equals("null")) { MaidenName = ""; } else { MaidenName = jsonObject.optString("MaidenName").toString(); } }
            if (jsonObject.has("DOB")) { if (jsonObject.optString("DOB").toString().equals("null")) { dob = ""; } else { dob = jsonObject.optString("DOB").toString(); }
                // Example: "1985-04-12T00:00:00" becomes "1985-04-12 00:00:00" and is shown as
                // "04/12/1985"; if parsing throws, the raw string is kept.
                try { Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dob.replace("T", " ")); String reportDate = new SimpleDateFormat("MM/dd/yyyy").format(date); dob = reportDate; } catch (Exception ex) { }
            }
            if (jsonObject.has("Email")) { if (jsonObject.optString("Email").toString().equals("null")) { email = ""; } else { email = jsonObject.optString("Email").toString(); } }
            if (jsonObject.has("PrimaryPhoneNumber")) { if (jsonObject.optString("PrimaryPhoneNumber").toString().equals("null")) { phone = ""; } else { phone = jsonObject.optString("PrimaryPhoneNumber").toString(); } }
            if (jsonObject.has("SecondaryPhoneNumber")) { if (jsonObject.optString("SecondaryPhoneNumber").toString().equals("null")) { phone2 = ""; } else { phone2 = jsonObject.optString("SecondaryPhoneNumber").toString(); } }
            if (jsonObject.has("SSN")) { if (jsonObject.optString("SSN").toString().equals("null")) { ssn = ""; } else { ssn = jsonObject.optString("SSN").toString(); } }
            if (jsonObject.has("EmergencyContactName")) { if (jsonObject.optString("EmergencyContactName").toString().equals("null")) { emergancy_contact_name = ""; } else { emergancy_contact_name = jsonObject.optString("EmergencyContactName").toString(); } }
            if (jsonObject.has("EmergencyContactNumber")) { if (jsonObject.optString("EmergencyContactNumber").toString().equals("null")) { emergancy_contact_number = ""; } else { emergancy_contact_number = jsonObject.optString("EmergencyContactNumber").toString(); } }
            // Read into app_date but not shown or sent by this method.
            if (jsonObject.has("ApplicationDate")) { if (jsonObject.optString("ApplicationDate").toString().equals("null")) { app_date = ""; } else { app_date = jsonObject.optString("ApplicationDate").toString(); }
                try { Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(app_date.replace("T", " ")); String reportDate = new SimpleDateFormat("MM/dd/yyyy").format(date); app_date = reportDate; } catch (Exception ex) { }
            }

            //Current Address Details
            if (jsonObject.optJSONObject("currentDriverAddress") != null){
                // Unlike the top-level fields, these use getString, so a missing address key
                // throws JSONException and jumps to the catch, skipping every view update and the
                // individual payload below.
                if (jsonObject.getJSONObject("currentDriverAddress").getString("Address1").toString().equals("null")) { add1 = ""; } else { add1 = jsonObject.getJSONObject("currentDriverAddress").getString("Address1").toString(); }
                if (jsonObject.getJSONObject("currentDriverAddress").getString("Address2").toString().equals("null")) { add2 = ""; } else { add2 = jsonObject.getJSONObject("currentDriverAddress").getString("Address2").toString(); }
                if (jsonObject.getJSONObject("currentDriverAddress").getString("City").toString().equals("null")) { city = ""; } else { city = jsonObject.getJSONObject("currentDriverAddress").getString("City").toString(); }
                if (jsonObject.getJSONObject("currentDriverAddress").getString("StateCode").toString().equals("null")) { state = ""; } else { state = jsonObject.getJSONObject("currentDriverAddress").getString("StateCode").toString(); }
                if (jsonObject.getJSONObject("currentDriverAddress").getString("ZipCode").toString().equals("null")) { zip = ""; } else { zip = jsonObject.getJSONObject("currentDriverAddress").getString("ZipCode").toString(); }
            }

            //Driver Financial Details
            if (jsonObject.has("MerchantId")) { if (jsonObject.optString("MerchantId").toString().equals("null")) { driverToken = ""; } else { driverToken = jsonObject.optString("MerchantId").toString(); } }
            if (jsonObject.has("AccountNumber")) { if (jsonObject.optString("AccountNumber").toString().equals("null")) { AccountNumber = ""; } else { AccountNumber = jsonObject.optString("AccountNumber").toString(); } }
            if (jsonObject.has("RoutingNumber")) { if (jsonObject.optString("RoutingNumber").toString().equals("null")) { RoutingNumber = ""; } else { RoutingNumber = jsonObject.optString("RoutingNumber").toString(); } }

            // Example: FirstName "Ann" and LastName "Lee" give "Ann Lee"; an empty first name
            // gives " Lee".
            DriverName = FirstName + " " + LastName;
            //Personal Details
            TextView text_first_name = (TextView) mainview.findViewById(R.id.text_first_name);
            text_first_name.setText(FirstName);
            TextView text_last_name = (TextView) mainview.findViewById(R.id.text_last_name);
            text_last_name.setText(LastName);
            TextView text_dob = (TextView) mainview.findViewById(R.id.text_dob);
            text_dob.setText(dob);
            TextView text_email = (TextView) mainview.findViewById(R.id.text_email);
            text_email.setText(email);
            TextView text_phone = (TextView) mainview.findViewById(R.id.text_phone);
            text_phone.setText(phone);
            TextView text_ssn = (TextView) mainview.findViewById(R.id.text_ssn);
            text_ssn.setText(ssn);

            //Current Address Details
            TextView text_add1 = (TextView) mainview.findViewById(R.id.text_add1);
            text_add1.setText(add1);
            TextView text_add2 = (TextView) mainview.findViewById(R.id.text_add2);
            text_add2.setText(add2);
            TextView text_city = (TextView) mainview.findViewById(R.id.text_city);
            text_city.setText(city);
            TextView text_state = (TextView) mainview.findViewById(R.id.text_state);
            text_state.setText(state);
            TextView text_zip = (TextView) mainview.findViewById(R.id.text_zip);
            text_zip.setText(zip);

            //Driver Financial Details
            TextView text_token = (TextView) mainview.findViewById(R.id.text_token);
            text_token.setText(driverToken);
            // The account and routing numbers are the only editable fields; funSetJSONParameters
            // reads them back on save, so values typed by the user override the loaded ones.
            EditText text_acc_no = (EditText) mainview.findViewById(R.id.text_acc_no);
            text_acc_no.setText(AccountNumber);
            EditText text_route_no = (EditText) mainview.findViewById(R.id.text_route_no);
            text_route_no.setText(RoutingNumber);

            // Rebuilt on every load, so the save payload always reflects the most recent
            // successful response. dateOfBirth carries the converted MM/dd/yyyy form when parsing
            // succeeded.
            individual = new JSONObject();
            individual.put("firstName", FirstName);
            individual.put("lastName", LastName);
            individual.put("email", email);
            individual.put("phone", phone);
            individual.put("dateOfBirth", dob);
            individual.put("ssn", ssn);
            JSONObject address = new JSONObject();
            // The two address lines are joined with a comma. Example: "12 Main St" and "" give "12
            // Main St,".
            address.put("streetAddress", add1 + "," + add2);
            address.put("locality", city);
            address.put("region", state);
            address.put("postalCode", zip);
            individual.put("address", address);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when both bank fields are non-blank after trimming. The account field is
     * checked first, so one click flags at most one field.
     */
    private boolean funSetJSONParameters() {
        boolean blnSave = false;

        EditText text_acc_no = (EditText) mainview.findViewById(R.id.text_acc_no);
        EditText text_route_no = (EditText) mainview.findViewById(R.id.text_route_no);
        if (text_acc_no.getText().toString().trim().equals("")) {
            text_acc_no.setError("Account No is required!");
        } else if (text_route_no.getText().toString().trim().equals("")) {
            text_route_no.setError("Routing No is required!");
        } else {
            blnSave = true;
            try {
                saveJsonParams = new JSONObject();
                // tosAccepted is sent as true on every save; nothing on screen sets it.
                saveJsonParams.put("tosAccepted", true);
                saveJsonParams.put("driverId", DriverId);
                saveJsonParams.put("userId", UserId);
                // An empty driverToken here matches the create path chosen in SaveData.
                saveJsonParams.put("merchantAccountId", driverToken);
                saveJsonParams.put("masterMerchantAccountId", bbhToken);

                funding = new JSONObject();
                funding.put("descriptor", DriverName);
                funding.put("destination", "BANK");
                // JSONObject.NULL serializes as an explicit JSON null, so these keys appear in the
                // body with null values.
                funding.put("email", JSONObject.NULL);
                funding.put("mobilePhone", JSONObject.NULL);
                // Trimmed so leading or trailing spaces typed by the user are not sent.
                funding.put("accountNumber", text_acc_no.getText().toString().trim());
                funding.put("routingNumber", text_route_no.getText().toString().trim());
                saveJsonParams.put("funding", funding);

                // Nests the personal and address data built by SetDetails.
                saveJsonParams.put("individual", individual);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return blnSave;
    }

    /**
     * Fire-and-forget PUT with no body, sent after a successful create or update. Both handlers
     * are empty, so the result is ignored, and it neither touches pendingLoads nor shows the
     * dialog.
     */
    public void SendNotification()
    {
        String jSonUrl = getResources().getString(R.string.web_api_url) + "drivers/saveDriverFinancialInformationNotification";
        AsyncHttpClient asyClient = new AsyncHttpClient();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            asyClient.addHeader("Authorization", "Bearer "+token);
            asyClient.put(jSonUrl, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }
        catch (Exception ex) {
            // Only exceptions thrown while setting up the request reach this toast; failures
            // reported by the server land in the empty onFailure above.
            Toast.makeText(mainview.getContext(), "Error: "+ ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
