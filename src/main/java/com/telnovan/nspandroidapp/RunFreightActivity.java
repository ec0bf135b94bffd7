/*
 * A fragment that shows the freight requirements of one run. onCreateView reads the url argument
 * and calls GetRunDetail, which fetches the run as JSON with the stored bearer token. On success
 * it hands the object to SetDetails. SetDetails reads optional fields into strings and booleans,
 * turning JSON null into "" or false. It then fills the checkboxes and text views and shows each
 * fee section only when its checkbox is checked. Failures show a toast; status 440 retries or
 * opens LoginActivity, and 401 opens LoginActivity.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class RunFreightActivity extends Fragment {

    ListView mainListView;
    View mainview;
    RunDriverJSONAdapter mJSONAdapter;
    ProgressDialog mDialog;
    String Url;
    int RunId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mainview = inflater.inflate(R.layout.activity_run_freight, container, false);
        Bundle bundle = this.getArguments();
        Url = bundle.getString("url", "");
        RunId = bundle.getInt("RunId",0);
        // The dialog must be built before GetRunDetail, which calls show() on it right away.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        GetRunDetail(Url);
        return mainview;
    }

    /**
     * Public and reentrant: the 440 handler calls it again with the same url, and each call
     * creates a new client and shows the dialog again.
     */
    public void GetRunDetail(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try {
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = settings.getString("Token", "");
            // The token comes from the "Login" preferences; if none is stored, the header is just
            // "Bearer ".
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    // The whole response object goes to SetDetails; no field is checked here.
                    SetDetails(response);

                }

                // Only this JSONObject failure overload is overridden here, unlike in the driver
                // list, so failures delivered to the String-body overload get neither the toast
                // nor the login handling.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if(statusCode == 440)
                    {
                        // The retry happens only when Common.checkLogin() returns true; otherwise
                        // the user is sent to log in.
                        if(chklogin.checkLogin()) {
                            GetRunDetail(url);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401)
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

            });
        } catch (Exception e) {
            // Dismissing here keeps the non-cancelable dialog from staying on screen when the
            // request cannot even be started.
            mDialog.dismiss();
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Fills the freight view from one run object; every field is optional, and an absent key keeps
     * the default declared below.
     */
    public void SetDetails(JSONObject jsonObject)
    {
        // These defaults ("" for texts, false for flags) remain whenever a key is missing, so the
        // views are always set to something.
        String TotalFreightWeight = "",LoadingType = "",DeliveryScheduleType = "",FreightDetails = "",LumperFee = "",DetentionFee="",TONUPenaltyAmount="",FuelAdvanceAmount="";
        Boolean DriverAssist = false,PayLumperFee = false,FacilityWithDock = false,PayDetentionFee = false,TONUForOO = false,OONeedScaleTickets = false,OfferFuelAdvance = false,NeedBillOfLlading = false,SealOnTrailer = false;


        if(jsonObject.has("TotalFreightWeight")) {
            // optString renders a JSON null as the text "null", which is mapped to an empty
            // string. For example, {"TotalFreightWeight":null} shows "", and
            // {"TotalFreightWeight":4500} shows "4500".
            if (jsonObject.optString("TotalFreightWeight").toString().equals("null")) {
                TotalFreightWeight = "";
            } else {
                TotalFreightWeight = jsonObject.optString("TotalFreightWeight").toString();
            }
        }
        if(jsonObject.has("LoadingType")) {
            // LoadingType is a nested object. If it is JSON null or lacks LoadingTypeName,
            // getJSONObject or getString throws, the empty catch swallows it, and the value stays
            // "".
            try {
                if (jsonObject.getJSONObject("LoadingType").getString("LoadingTypeName").toString().equals("null")) {
                    LoadingType = "";
                } else {
                    LoadingType = jsonObject.getJSONObject("LoadingType").getString("LoadingTypeName");
                }
            } catch (Exception e) {

            }
        }
        if(jsonObject.has("DeliveryScheduleType")) {
            // Same nested-object rule as LoadingType, using DeliveryScheduleTypeName.
            try {
                if (jsonObject.getJSONObject("DeliveryScheduleType").getString("DeliveryScheduleTypeName").toString().equals("null")) {
                    DeliveryScheduleType = "";
                } else {
                    DeliveryScheduleType = jsonObject.getJSONObject("DeliveryScheduleType").getString("DeliveryScheduleTypeName");
                }
            } catch (Exception e) {

            }
        }
        if(jsonObject.has("FreightDetails")) {
            if (jsonObject.optString("FreightDetails").toString().equals("null")) {
                FreightDetails = "";
            } else {
                FreightDetails = jsonObject.optString("FreightDetails").toString();
            }
        }
        if(jsonObject.has("DriverAssist")) {
            // Flags follow one rule: a JSON null gives false, and anything else goes through
            // optBoolean, which also returns false for values it cannot read as a boolean.
            DriverAssist = jsonObject.optString("DriverAssist").toString().equals("null") ? false : jsonObject.optBoolean("DriverAssist");
        }
        if(jsonObject.has("PayLumperFee")) {
            PayLumperFee = jsonObject.optString("PayLumperFee").toString().equals("null") ? false : jsonObject.optBoolean("PayLumperFee");
        }
        if(jsonObject.has("LumperFee")) {
            if (jsonObject.optString("LumperFee").toString().equals("null")) {
                LumperFee = "";
            } else {
                LumperFee = jsonObject.optString("LumperFee").toString();
            }
        }
        if(jsonObject.has("FacilityWithDock")) {
            FacilityWithDock = jsonObject.optString("FacilityWithDock").toString().equals("null") ? false : jsonObject.optBoolean("FacilityWithDock");
        }
        if(jsonObject.has("PayDetentionFee")) {
            PayDetentionFee = jsonObject.optString("PayDetentionFee").toString().equals("null") ? false : jsonObject.optBoolean("PayDetentionFee");
        }
        if(jsonObject.has("DetentionFee")) {
            if (jsonObject.optString("DetentionFee").toString().equals("null")) {
                DetentionFee = "";
            } else {
                DetentionFee = jsonObject.optString("DetentionFee").toString();
            }
        }
        if(jsonObject.has("TONUForOO")) {
            TONUForOO = jsonObject.optString("TONUForOO").toString().equals("null") ? false : jsonObject.optBoolean("TONUForOO");
        }
        if(jsonObject.has("TONUPenaltyAmount")) {
            if (jsonObject.optString("TONUPenaltyAmount").toString().equals("null")) {
                TONUPenaltyAmount = "";
            } else {
                TONUPenaltyAmount = jsonObject.optString("TONUPenaltyAmount").toString();
            }
        }
        if(jsonObject.has("OONeedScaleTickets")) {
            OONeedScaleTickets = jsonObject.optString("OONeedScaleTickets").toString().equals("null") ? false : jsonObject.optBoolean("OONeedScaleTickets");
        }
        if(jsonObject.has("OfferFuelAdvance")) {
            OfferFuelAdvance = jsonObject.optString("OfferFuelAdvance").toString().equals("null") ? false : jsonObject.optBoolean("OfferFuelAdvance");
        }
        if(jsonObject.has("FuelAdvanceAmount")) {
            if (jsonObject.optString("FuelAdvanceAmount").toString().equals("null")) {
                FuelAdvanceAmount = "";
            } else {
                FuelAdvanceAmount = jsonObject.optString("FuelAdvanceAmount").toString();
            }
        }
        if(jsonObject.has("NeedBillOfLlading")) {
            NeedBillOfLlading = jsonObject.optString("NeedBillOfLlading").toString().equals("null") ? false : jsonObject.optBoolean("NeedBillOfLlading");
        }
        if(jsonObject.has("SealOnTrailer")) {
            SealOnTrailer = jsonObject.optString("SealOnTrailer").toString().equals("null") ? false : jsonObject.optBoolean("SealOnTrailer");
        }

        // Each flag sets a checkbox; the fee, fuel-advance and TONU checkboxes also drive the
        // section visibility below.
        CheckBox chk_lumpfee = (CheckBox)mainview.findViewById(R.id.chk_lumpfee);
        chk_lumpfee.setChecked(PayLumperFee);
        CheckBox chk_detentfee = (CheckBox)mainview.findViewById(R.id.chk_detentfee);
        chk_detentfee.setChecked(PayDetentionFee);
        CheckBox chk_fueladv = (CheckBox)mainview.findViewById(R.id.chk_fueladv);
        chk_fueladv.setChecked(OfferFuelAdvance);
        CheckBox chk_tonu = (CheckBox)mainview.findViewById(R.id.chk_tonu);
        chk_tonu.setChecked(TONUForOO);
        CheckBox chk_driver_asist = (CheckBox)mainview.findViewById(R.id.chk_driver_asist);
        chk_driver_asist.setChecked(DriverAssist);
        CheckBox chk_dock = (CheckBox)mainview.findViewById(R.id.chk_dock);
        chk_dock.setChecked(FacilityWithDock);
        CheckBox chk_ticket = (CheckBox)mainview.findViewById(R.id.chk_ticket);
        chk_ticket.setChecked(OONeedScaleTickets);
        CheckBox  chk_bol = (CheckBox)mainview.findViewById(R.id.chk_bol);
        chk_bol.setChecked(NeedBillOfLlading);
        CheckBox chk_seal = (CheckBox)mainview.findViewById(R.id.chk_seal);
        chk_seal.setChecked(SealOnTrailer);

        // Amounts and names are shown as received, with no number formatting or unit added.
        TextView text_freight_wt = (TextView)mainview.findViewById(R.id.text_freight_wt);
        text_freight_wt.setText(TotalFreightWeight);
        TextView text_da_fcfs = (TextView)mainview.findViewById(R.id.text_da_fcfs);
        text_da_fcfs.setText(DeliveryScheduleType);
        TextView text_pa_fload = (TextView)mainview.findViewById(R.id.text_pa_fload);
        text_pa_fload.setText(LoadingType);
        TextView text_freight = (TextView)mainview.findViewById(R.id.text_freight);
        text_freight.setText(FreightDetails);
        TextView text_lumpfee= (TextView)mainview.findViewById(R.id.text_lumpfee);
        text_lumpfee.setText(LumperFee);
        TextView text_detentfee = (TextView)mainview.findViewById(R.id.text_detentfee);
        text_detentfee.setText(DetentionFee);
        TextView text_fueladv = (TextView)mainview.findViewById(R.id.text_fueladv);
        text_fueladv.setText(FuelAdvanceAmount);
        TextView text_tonu = (TextView)mainview.findViewById(R.id.text_tonu);
        text_tonu.setText(TONUPenaltyAmount);

        // Visibility comes from the checkbox state just set. So with PayLumperFee false and
        // LumperFee "50", the lumper section is hidden and the "50" is never seen.
        LinearLayout lyt_lumpfee = (LinearLayout)mainview.findViewById(R.id.lyt_lumpfee);
        if(chk_lumpfee.isChecked())
        {
            lyt_lumpfee.setVisibility(View.VISIBLE);
        }
        else
        {
            lyt_lumpfee.setVisibility(View.GONE);
        }
        LinearLayout lyt_detentfee = (LinearLayout)mainview.findViewById(R.id.lyt_detentfee);
        if(chk_detentfee.isChecked())
        {
            lyt_detentfee.setVisibility(View.VISIBLE);
        }
        else
        {
            lyt_detentfee.setVisibility(View.GONE);
        }
        LinearLayout lyt_fueladv = (LinearLayout)mainview.findViewById(R.id.lyt_fueladv);
        if(chk_fueladv.isChecked())
        {
            lyt_fueladv.setVisibility(View.VISIBLE);
        }
        else
        {
            lyt_fueladv.setVisibility(View.GONE);
        }
        // The TONU section follows TONUForOO the same way, hiding TONUPenaltyAmount when the flag
        // is false or null.
        LinearLayout lyt_tonu = (LinearLayout)mainview.findViewById(R.id.lyt_tonu);
        if(chk_tonu.isChecked())
        {
            lyt_tonu.setVisibility(View.VISIBLE);
        }
        else
        {
            lyt_tonu.setVisibility(View.GONE);
        }

    }
}
