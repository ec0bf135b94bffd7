/*
 * Loads one run's freight settings from a web API into a form, and sends the edited form back with
 * a PUT to the same address. onCreateView reads the url and RunId arguments, wires the four fee
 * checkboxes that show or hide their amount rows, and starts GetRunDetail. Its success handler
 * calls SetDetails, which fills the form and then starts two more requests; these fill the
 * loading-type and delivery-schedule spinners and select the saved ids. The save button runs
 * funSetJSONParameters to build saveJsonParams from the current widgets, then SaveData sends it
 * and opens the run detail tab screen. Every request carries the bearer token from the Login
 * preferences, and on status 440 or 401 it either repeats itself or opens the login screen.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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

public class RunFreightEditActivity extends Fragment {
    RunDriverJSONAdapter mJSONAdapter;
    ListView mainListView ;
    View mainview;
    ProgressDialog mDialog;

    /**
     * Address of this run's record, taken from the url argument. GetRunDetail reads from it,
     * SaveData writes to it with PUT, and it is passed on to the next screen.
     */
    String Url;
    /**
     * Delivery schedule options as last received. Index 0 is a placeholder with value 0, and the
     * server entries start at index 1.
     */
    SpinnerItem[] delschedule;
    /**
     * Loading type options, built the same way as delschedule and rebuilt on every successful
     * funSetLoading response.
     */
    SpinnerItem[] loadingType;
    /**
     * Request body for the save. funSetJSONParameters rebuilds it from scratch on every save, so
     * optional keys left out this time do not carry over from an earlier save.
     */
    JSONObject saveJsonParams;
    /**
     * Run id from the RunId argument, or 0 if the argument is absent. It is replaced by the id in
     * a successful save response and passed to the next screen.
     */
    int RunId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainview= inflater.inflate(R.layout.activity_run_freight_edit, container, false);
        Bundle args = getArguments();
        // getArguments() must return a Bundle here, otherwise this line fails. A missing url gives
        // an empty string, which GetRunDetail still requests.
        Url = args.getString("url","");
        RunId = args.getInt("RunId",0);

        // The dialog must exist before GetRunDetail runs at the end of this method, since that
        // call shows it at once. It is not cancelable, so the form stays covered until the first
        // response arrives.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        final LinearLayout lyt_lumpfee = (LinearLayout) mainview.findViewById(R.id.lyt_lumpfee);
        // Fee amount rows start hidden. SetDetails shows them later if the loaded run has the
        // matching flag set.
        lyt_lumpfee.setVisibility(View.GONE) ;

        final CheckBox chk_lumpfee = (CheckBox) mainview.findViewById(R.id.chk_lumpfee);
        // All four fee checkboxes follow the same pattern. Checking shows the amount row;
        // unchecking hides it and clears its text, so the hidden amount goes out as an empty
        // string on save rather than a stale value.
        chk_lumpfee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_lumpfee.isChecked()){
                    lyt_lumpfee.setVisibility(View.VISIBLE) ;
                }else {
                    EditText text_lumpfee = (EditText) mainview.findViewById(R.id.text_lumpfee);
                    text_lumpfee.setText("");
                    lyt_lumpfee.setVisibility(View.GONE) ;
                }
            }
        });

        final LinearLayout lyt_detentfee = (LinearLayout) mainview.findViewById(R.id.lyt_detentfee);
        lyt_detentfee.setVisibility(View.GONE) ;

        final CheckBox chk_detentfee = (CheckBox) mainview.findViewById(R.id.chk_detentfee);
        chk_detentfee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_detentfee.isChecked()){
                    lyt_detentfee.setVisibility(View.VISIBLE) ;
                }else {
                    EditText text_detentfee = (EditText) mainview.findViewById(R.id.text_detentfee);
                    text_detentfee.setText("");
                    lyt_detentfee.setVisibility(View.GONE) ;
                }
            }
        });

        final LinearLayout lyt_fueladv = (LinearLayout) mainview.findViewById(R.id.lyt_fueladv);
        lyt_fueladv.setVisibility(View.GONE) ;

        final CheckBox chk_fueladv = (CheckBox) mainview.findViewById(R.id.chk_fueladv);
        chk_fueladv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_fueladv.isChecked()){
                    lyt_fueladv.setVisibility(View.VISIBLE) ;
                }else {
                    EditText text_fueladv = (EditText) mainview.findViewById(R.id.text_fueladv);
                    text_fueladv.setText("");
                    lyt_fueladv.setVisibility(View.GONE) ;
                }
            }
        });

        final LinearLayout lyt_tonu = (LinearLayout) mainview.findViewById(R.id.lyt_tonu);
        lyt_tonu.setVisibility(View.GONE) ;

        final CheckBox chk_tonu = (CheckBox) mainview.findViewById(R.id.chk_tonu);
        chk_tonu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chk_tonu.isChecked()){
                    lyt_tonu.setVisibility(View.VISIBLE) ;
                }else {
                    EditText text_tonu = (EditText) mainview.findViewById(R.id.text_tonu);
                    text_tonu.setText("");
                    lyt_tonu.setVisibility(View.GONE) ;
                }
            }
        });

        Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        // Each tap builds a fresh body from the widgets as they are at that moment and sends a new
        // PUT.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveData();
            }
        });
        // Loading starts only after every listener is wired and the dialog is built. SetDetails
        // then runs on success and fills the views found above.
        GetRunDetail(Url);

        return mainview;
    }

    /**
     * Fetches the delivery schedule types, builds a spinner list with a placeholder in front, and
     * selects delId when it is non-zero. The request is asynchronous, so the spinner has no
     * adapter until onSuccess runs. A save made before then finds no selected item, and
     * funSetJSONParameters then leaves the schedule out of the body.
     */
    private void funSetDelivery(final int delId) {
        String url = getResources().getString(R.string.web_api_url) + "deliveryScheduleTypes";
        final AsyncHttpClient client = new AsyncHttpClient();

            try {

                SharedPreferences cookies_pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = cookies_pref.getString("Token","");
                // The token is read fresh from the Login preferences on each call, so a retry
                // after a 440 sends whatever token is stored by then.
                client.addHeader("Authorization", "Bearer " + token);
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try
                        {
                            JSONArray frequencies = response.getJSONArray("DeliveryScheduleTypes");
                            // One extra slot holds the placeholder. With three types from the
                            // server the array has four items, and server item i lands at index
                            // i+1.
                            delschedule = new SpinnerItem[frequencies.length()+1];
                            delschedule[0] = new SpinnerItem();
                            delschedule[0].setVal(0);
                            delschedule[0].setText("--Select--");
                            for(int i=0;i<frequencies.length();i++)
                            {
                                delschedule[i+1] = new SpinnerItem();
                                JSONObject freq = frequencies.getJSONObject(i);
                                // A missing id or name leaves that field of the SpinnerItem unset
                                // rather than failing the whole list.
                                if(freq.has("DeliveryScheduleTypeId")) {
                                    delschedule[i+1].setVal(freq.getInt("DeliveryScheduleTypeId"));
                                }
                                if(freq.has("DeliveryScheduleTypeName")) {
                                    delschedule[i+1].setText(freq.getString("DeliveryScheduleTypeName"));
                                }
                            }

                            SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(),android.R.layout.simple_spinner_item, delschedule);
                            Spinner spin_freq = (Spinner) mainview.findViewById(R.id.spin_delivery);
                            spin_freq.setAdapter(dcadapter);
                            // 0 means no saved schedule, so the spinner keeps its default first
                            // item, the placeholder.
                            if(delId!=0) {
                                int spinnerPosition = dcadapter.getPositionbyVal(delId);
                                spin_freq.setSelection(spinnerPosition);
                            }
                        }
                        catch(JSONException ex)
                        {
                            // On a parse error the spinner keeps whatever adapter it already had,
                            // or none.
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Common chklogin = new Common();
                        // For status 440 this asks Common.checkLogin. On true, the same request is
                        // sent again with the same delId; on false, the login screen opens.
                        // Statuses other than 440 and 401 do nothing here, so the spinner stays
                        // empty.
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {
                                funSetDelivery(delId);
                            } else {
                                Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                startActivity(intent);
                            }
                        }
                        // 401 goes straight to the login screen, without a retry.
                        if (statusCode == 401) {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                // Only failures while setting up the request land here. Errors from the request
                // itself arrive in onFailure instead.
                Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Same flow as funSetDelivery, but for loading types: placeholder at index 0, server entries
     * from index 1, and loadtypId selected when non-zero.
     */
    private void funSetLoading(final int loadtypId) {
        String url = getResources().getString(R.string.web_api_url) + "loadingTypes";
        final AsyncHttpClient client = new AsyncHttpClient();

            try {
                SharedPreferences cookies_pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = cookies_pref.getString("Token","");
                client.addHeader("Authorization", "Bearer " + token);
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try
                        {
                            JSONArray frequencies = response.getJSONArray("LoadingTypes");
                            loadingType = new SpinnerItem[frequencies.length()+1];
                            loadingType[0] = new SpinnerItem();
                            loadingType[0].setVal(0);
                            loadingType[0].setText("--Select--");

                            for(int i=0;i<frequencies.length();i++)
                            {
                                loadingType[i+1] = new SpinnerItem();
                                JSONObject freq = frequencies.getJSONObject(i);
                                if(freq.has("LoadingTypeId")) {
                                    loadingType[i+1].setVal(freq.getInt("LoadingTypeId"));
                                }
                                if(freq.has("LoadingTypeName")) {
                                    loadingType[i+1].setText(freq.getString("LoadingTypeName"));
                                }
                            }

                            SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(),android.R.layout.simple_spinner_item, loadingType);
                            Spinner spin_freq = (Spinner) mainview.findViewById(R.id.spin_loading_type);
                            spin_freq.setAdapter(dcadapter);
                            if(loadtypId!=0) {
                                int spinnerPosition = dcadapter.getPositionbyVal(loadtypId);
                                spin_freq.setSelection(spinnerPosition);
                            }
                        }
                        catch(JSONException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Common chklogin = new Common();
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {
                                // The retry keeps the same loadtypId, so the saved selection is
                                // still applied after a fresh login.
                                funSetLoading(loadtypId);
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
            } catch (Exception e) {
                Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Reads every form widget and rebuilds saveJsonParams. Amount fields are sent even when their
     * checkbox is off; in that case they are empty only if the user unchecked the box, because the
     * onCreateView listeners clear the text. The method returns true on every path, including
     * after a JSONException is caught.
     */
    private boolean funSetJSONParameters() {
        Spinner spin_delivery = (Spinner) mainview.findViewById(R.id.spin_delivery);
        // getSelectedItem returns null when the spinner has no adapter yet, which happens if
        // funSetDelivery has not finished. That null is checked below.
        SpinnerItem spindelivery = (SpinnerItem) spin_delivery.getSelectedItem();

        Spinner spin_loading_type = (Spinner) mainview.findViewById(R.id.spin_loading_type);
        SpinnerItem loadingtype = (SpinnerItem) spin_loading_type.getSelectedItem();

        CheckBox chk_lumpfee = (CheckBox) mainview.findViewById(R.id.chk_lumpfee);
        CheckBox chk_detentfee = (CheckBox) mainview.findViewById(R.id.chk_detentfee);
        CheckBox chk_fueladv = (CheckBox) mainview.findViewById(R.id.chk_fueladv);
        CheckBox chk_tonu = (CheckBox) mainview.findViewById(R.id.chk_tonu);

        CheckBox chk_driver_asist = (CheckBox) mainview.findViewById(R.id.chk_driver_asist);
        CheckBox chk_dock = (CheckBox) mainview.findViewById(R.id.chk_dock);
        CheckBox chk_ticket = (CheckBox) mainview.findViewById(R.id.chk_ticket);
        CheckBox chk_bol = (CheckBox) mainview.findViewById(R.id.chk_bol);
        CheckBox chk_seal = (CheckBox) mainview.findViewById(R.id.chk_seal);

        EditText text_freight_wt = (EditText) mainview.findViewById(R.id.text_freight_wt);
        EditText text_freight = (EditText) mainview.findViewById(R.id.text_freight);
        EditText text_lumpfee = (EditText) mainview.findViewById(R.id.text_lumpfee);
        EditText text_detentfee = (EditText) mainview.findViewById(R.id.text_detentfee);
        EditText text_fueladv = (EditText) mainview.findViewById(R.id.text_fueladv);
        EditText text_tonu = (EditText) mainview.findViewById(R.id.text_tonu);

        try {

            saveJsonParams = new JSONObject();
            saveJsonParams.put("TotalFreightWeight", text_freight_wt.getText());
            saveJsonParams.put("FreightDetails", text_freight.getText());
            saveJsonParams.put("DriverAssist", chk_driver_asist.isChecked());
            saveJsonParams.put("PayLumperFee", chk_lumpfee.isChecked());
            saveJsonParams.put("LumperFee", text_lumpfee.getText());
            saveJsonParams.put("FacilityWithDock", chk_dock.isChecked());
            saveJsonParams.put("PayDetentionFee", chk_detentfee.isChecked());
            saveJsonParams.put("DetentionFee", text_detentfee.getText());
            saveJsonParams.put("TONUForOO", chk_tonu.isChecked());
            saveJsonParams.put("TONUPenaltyAmount", text_tonu.getText());
            saveJsonParams.put("OONeedScaleTickets", chk_ticket.isChecked());
            saveJsonParams.put("OfferFuelAdvance", chk_fueladv.isChecked());
            saveJsonParams.put("FuelAdvanceAmount", text_fueladv.getText().toString());
            saveJsonParams.put("NeedBillOfLlading", chk_bol.isChecked());
            saveJsonParams.put("SealOnTrailer", chk_seal.isChecked());

            // The nested object is added only for a real choice. The placeholder (value 0) or no
            // selection at all leaves the LoadingType key out of the body entirely, rather than
            // sending an id of 0.
            if (loadingtype != null && loadingtype.getVal()!=0) {
                JSONObject LoadingType = new JSONObject();
                LoadingType.put("LoadingTypeId", loadingtype.getVal());
                saveJsonParams.put("LoadingType", LoadingType);
            }
            // Same rule for the schedule. For example, choosing a type with id 2 adds
            // {"DeliveryScheduleTypeId":2} under DeliveryScheduleType, while the placeholder adds
            // nothing.
            if (spindelivery != null && spindelivery.getVal()!=0) {
                JSONObject DeliveryScheduleType = new JSONObject();
                DeliveryScheduleType.put("DeliveryScheduleTypeId", spindelivery.getVal());
                saveJsonParams.put("DeliveryScheduleType", DeliveryScheduleType);
            }
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Builds the body, then PUTs it as JSON to Url with the stored bearer token. Success shows a
     * toast and moves on to the run detail tab screen; failure shows a toast and keeps the form
     * open.
     */
    private void SaveData() {
        if(funSetJSONParameters()) {
            try {
                final AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences cookies_pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = cookies_pref.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                // StringEntity can throw UnsupportedCharsetException, which is caught below; in
                // that case no request is sent.
                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                // Url is the same address the form was loaded from, so the save targets the record
                // that was shown.
                client.put(mainview.getContext(), Url, entity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Toast.makeText(mainview.getContext(), "Run Updated Successfully", Toast.LENGTH_SHORT).show();
                        //move to next form
                        try {
                            // If the response has no RunId, the exception is logged and the id
                            // from the fragment arguments is kept for the next screen.
                            RunId = response.getInt("RunId");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // The next screen gets the General tab name, the run id and the same Url.
                        Intent intent = new Intent(mainview.getContext(), RunDetailEditTabActivity.class);
                        intent.putExtra("position", "General");
                        intent.putExtra("RunId", RunId);
                        intent.putExtra("Url", Url);
                        startActivity(intent);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        // String.valueOf gives the text null when no JSON body came back, so the
                        // message still shows.
                        Toast.makeText(mainview.getContext(), "Error saving details." + String.valueOf(response), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Shows the dialog and loads the run record from url. Each outcome dismisses the dialog first.
     * Success hands the whole response to SetDetails; failure shows the status and message, then
     * applies the same 440 and 401 handling as the spinner loaders.
     */
    public void GetRunDetail(String url) {
        AsyncHttpClient client;
        client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences cookies_pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = cookies_pref.getString("Token","");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // The status code is shown even for 440 and 401, before any retry or redirect
                    // below.
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            // The retry reuses the same url and shows the dialog again.
                            GetRunDetail(url);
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
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the run record into the form. Each field starts at a default (empty string, false or
     * 0) and is replaced only when its key is present and not JSON null. On Android's org.json,
     * optString returns the text null for a JSON null, and that text is what every check here
     * compares against. After the plain views are set, it starts the two spinner loads with the
     * saved ids, then sets each fee row's visibility from its checkbox.
     */
    public void SetDetails(JSONObject jsonObject) {
        String TotalFreightWeight = "";
        int LoadingType = 0;
        int DeliveryScheduleType = 0;
        String FreightDetails = "";
        Boolean DriverAssist = false;
        Boolean PayLumperFee = false;
        String LumperFee = "";
        Boolean FacilityWithDock = false;
        Boolean PayDetentionFee = false;
        String DetentionFee = "";
        Boolean TONUForOO = false;
        String TONUPenaltyAmount = "";
        Boolean OONeedScaleTickets = false;
        Boolean OfferFuelAdvance = false;
        String FuelAdvanceAmount = "";
        Boolean NeedBillOfLlading = false;
        Boolean SealOnTrailer = false;

        if (jsonObject.has("TotalFreightWeight")) {
            // A string value that is literally null is also treated as empty, since it reads the
            // same as a JSON null.
            if (jsonObject.optString("TotalFreightWeight").toString().equals("null")) {
                TotalFreightWeight = "";
            } else {
                TotalFreightWeight = jsonObject.optString("TotalFreightWeight").toString();
            }
        }
        // There is no has() check here. A missing key makes optString return an empty string,
        // which passes this test; getJSONObject then throws inside the try, and LoadingType stays
        // 0. A nested object such as {"LoadingTypeId":3} gives 3.
        if (!jsonObject.optString("LoadingType").toString().equals("null")) {
            try {
                // A null id inside the object reads as the text null and maps to 0, the
                // placeholder value.
                if (jsonObject.getJSONObject("LoadingType").getString("LoadingTypeId").toString().equals("null")) {
                    LoadingType = 0;
                } else {
                    LoadingType = jsonObject.getJSONObject("LoadingType").getInt("LoadingTypeId");
                }
            }
            catch (Exception ex)
            {}
        }
        // Same rules as LoadingType. A missing key, a JSON null, a non-object value or a null id
        // all leave DeliveryScheduleType at 0, which later means no selection.
        if (!jsonObject.optString("DeliveryScheduleType").toString().equals("null")) {
            try {
                if (jsonObject.getJSONObject("DeliveryScheduleType").getString("DeliveryScheduleTypeId").toString().equals("null")) {
                    DeliveryScheduleType = 0;
                } else {
                    DeliveryScheduleType = jsonObject.getJSONObject("DeliveryScheduleType").getInt("DeliveryScheduleTypeId");
                }
            } catch (Exception ex) {
            }
        }
        if (jsonObject.has("FreightDetails")) {
            if (jsonObject.optString("FreightDetails").toString().equals("null")) {
                FreightDetails = "";
            } else {
                FreightDetails = jsonObject.optString("FreightDetails").toString();
            }
        }

        if (jsonObject.has("DriverAssist")) {
            // optBoolean gives true only for a boolean true or a string equal to true ignoring
            // case. Anything else, such as 1, becomes false.
            DriverAssist = jsonObject.optString("DriverAssist").toString().equals("null") ? false : jsonObject.optBoolean("DriverAssist");
        }

        if (jsonObject.has("PayLumperFee")) {
            PayLumperFee = jsonObject.optString("PayLumperFee").toString().equals("null") ? false : jsonObject.optBoolean("PayLumperFee");
        }

        if (jsonObject.has("LumperFee")) {
            if (jsonObject.optString("LumperFee").toString().equals("null")) {
                LumperFee = "";
            } else {
                LumperFee = jsonObject.optString("LumperFee").toString();
            }
        }

        if (jsonObject.has("FacilityWithDock")) {
            FacilityWithDock = jsonObject.optString("FacilityWithDock").toString().equals("null") ? false : jsonObject.optBoolean("FacilityWithDock");
        }

        if (jsonObject.has("PayDetentionFee")) {
            PayDetentionFee = jsonObject.optString("PayDetentionFee").toString().equals("null") ? false : jsonObject.optBoolean("PayDetentionFee");
        }

        if (jsonObject.has("DetentionFee")) {
            if (jsonObject.optString("DetentionFee").toString().equals("null")) {
                DetentionFee = "";
            } else {
                DetentionFee = jsonObject.optString("DetentionFee").toString();
            }
        }

        if (jsonObject.has("TONUForOO")) {
            TONUForOO = jsonObject.optString("TONUForOO").toString().equals("null") ? false : jsonObject.optBoolean("TONUForOO");
        }

        if (jsonObject.has("TONUPenaltyAmount")) {
            if (jsonObject.optString("TONUPenaltyAmount").toString().equals("null")) {
                TONUPenaltyAmount = "";
            } else {
                TONUPenaltyAmount = jsonObject.optString("TONUPenaltyAmount").toString();
            }
        }

        if (jsonObject.has("OONeedScaleTickets")) {
            OONeedScaleTickets = jsonObject.optString("OONeedScaleTickets").toString().equals("null") ? false : jsonObject.optBoolean("OONeedScaleTickets");
        }

        if (jsonObject.has("OfferFuelAdvance")) {
            OfferFuelAdvance = jsonObject.optString("OfferFuelAdvance").toString().equals("null") ? false : jsonObject.optBoolean("OfferFuelAdvance");
        }

        if (jsonObject.has("FuelAdvanceAmount")) {
            if (jsonObject.optString("FuelAdvanceAmount").toString().equals("null")) {
                FuelAdvanceAmount = "";
            } else {
                FuelAdvanceAmount = jsonObject.optString("FuelAdvanceAmount").toString();
            }
        }

        if (jsonObject.has("NeedBillOfLlading")) {
            NeedBillOfLlading = jsonObject.optString("NeedBillOfLlading").toString().equals("null") ? false : jsonObject.optBoolean("NeedBillOfLlading");
        }

        if (jsonObject.has("SealOnTrailer")) {
            SealOnTrailer = jsonObject.optString("SealOnTrailer").toString().equals("null") ? false : jsonObject.optBoolean("SealOnTrailer");
        }

        CheckBox chk_lumpfee = (CheckBox) mainview.findViewById(R.id.chk_lumpfee);
        // setChecked does not fire the OnClickListeners set in onCreateView, so the amount rows
        // are neither shown nor cleared here. Their visibility is set explicitly at the end of
        // this method.
        chk_lumpfee.setChecked(PayLumperFee);

        CheckBox chk_detentfee = (CheckBox) mainview.findViewById(R.id.chk_detentfee);
        chk_detentfee.setChecked(PayDetentionFee);

        CheckBox chk_fueladv = (CheckBox) mainview.findViewById(R.id.chk_fueladv);
        chk_fueladv.setChecked(OfferFuelAdvance);

        CheckBox chk_tonu = (CheckBox) mainview.findViewById(R.id.chk_tonu);
        chk_tonu.setChecked(TONUForOO);

        CheckBox chk_driver_asist = (CheckBox) mainview.findViewById(R.id.chk_driver_asist);
        chk_driver_asist.setChecked(DriverAssist);

        CheckBox chk_dock = (CheckBox) mainview.findViewById(R.id.chk_dock);
        chk_dock.setChecked(FacilityWithDock);

        CheckBox chk_ticket = (CheckBox) mainview.findViewById(R.id.chk_ticket);
        chk_ticket.setChecked(OONeedScaleTickets);

        CheckBox chk_bol = (CheckBox) mainview.findViewById(R.id.chk_bol);
        chk_bol.setChecked(NeedBillOfLlading);

        CheckBox chk_seal = (CheckBox) mainview.findViewById(R.id.chk_seal);
        chk_seal.setChecked(SealOnTrailer);

        EditText text_freight_wt = (EditText) mainview.findViewById(R.id.text_freight_wt);
        text_freight_wt.setText(TotalFreightWeight);

        EditText text_freight = (EditText) mainview.findViewById(R.id.text_freight);
        text_freight.setText(FreightDetails);

        EditText text_lumpfee = (EditText) mainview.findViewById(R.id.text_lumpfee);
        // Amounts are filled even when their checkbox is off. The row stays hidden, but the text
        // is kept and sent back on save unless the user toggles the box.
        text_lumpfee.setText(LumperFee);

        EditText text_detentfee = (EditText) mainview.findViewById(R.id.text_detentfee);
        text_detentfee.setText(DetentionFee);

        EditText text_fueladv = (EditText) mainview.findViewById(R.id.text_fueladv);
        text_fueladv.setText(FuelAdvanceAmount);

        EditText text_tonu = (EditText) mainview.findViewById(R.id.text_tonu);
        text_tonu.setText(TONUPenaltyAmount);

        // Both loads run asynchronously after the form is filled. Each spinner shows its saved
        // selection only when its response arrives, and an id of 0 leaves the placeholder
        // selected.
        funSetLoading(LoadingType);
        funSetDelivery(DeliveryScheduleType);

        // Visibility mirrors the loaded flags. For example, PayLumperFee true makes the lumper fee
        // row visible, and false hides it.
        LinearLayout lyt_lumpfee = (LinearLayout) mainview.findViewById(R.id.lyt_lumpfee);
        if (chk_lumpfee.isChecked()) {
            lyt_lumpfee.setVisibility(View.VISIBLE);
        } else {
            lyt_lumpfee.setVisibility(View.GONE);
        }

        LinearLayout lyt_detentfee = (LinearLayout) mainview.findViewById(R.id.lyt_detentfee);
        if (chk_detentfee.isChecked()) {
            lyt_detentfee.setVisibility(View.VISIBLE);
        } else {
            lyt_detentfee.setVisibility(View.GONE);
        }

        LinearLayout lyt_fueladv = (LinearLayout) mainview.findViewById(R.id.lyt_fueladv);
        if (chk_fueladv.isChecked()) {
            lyt_fueladv.setVisibility(View.VISIBLE);
        } else {
            lyt_fueladv.setVisibility(View.GONE);
        }

        LinearLayout lyt_tonu = (LinearLayout) mainview.findViewById(R.id.lyt_tonu);
        if (chk_tonu.isChecked()) {
            lyt_tonu.setVisibility(View.VISIBLE);
        } else {
            lyt_tonu.setVisibility(View.GONE);
        }

    }
}
