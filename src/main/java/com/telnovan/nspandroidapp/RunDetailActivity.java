/*
 * Shows the details of one run in a fragment and lets the user act on it through authenticated
 * calls to a web API. onCreateView reads the arguments bundle (a detail URL, a From list type and
 * a JSON string of the run) and the stored role type, and fills the estimated pay or cost from
 * that JSON. It then starts GetRunDetail, whose JSON object response SetDetails copies field by
 * field into the layout's text views. AcceptRun, ConfirmRun and CancelRun send PUT requests to
 * sub-paths of the same URL; after an accept or confirm succeeds, a second GET to checkRunAccepted
 * or checkRunConfirmed decides whether btnAccept stays visible. Each request sends the token from
 * the Login preferences, retries itself on status 440 when Common's checkLogin returns true
 * (otherwise opening LoginActivity), and opens LoginActivity on 401.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields carry state from onCreateView into the asynchronous response handlers, so
 * those handlers rely on onCreateView having run first.
 */
public class RunDetailActivity extends Fragment {

    /**
     * Root of the inflated layout; SetDetails and the button checks look their views up through
     * it, and its context is used for preferences, toasts and intents.
     */
    View mainview;
    /**
     * Progress dialog built in onCreateView and shown by GetRunDetail, AcceptRun, ConfirmRun and
     * CancelRun; each of their success and failure paths dismisses it.
     */
    ProgressDialog mDialog;
    /**
     * Url is the run's detail endpoint and the base for the PUT sub-paths. est_pay and bbh_comm
     * hold raw text from the JSON argument and stay null when their keys are absent. From is the
     * list type used to show or hide the contact layouts.
     */
    String Url,est_pay,bbh_comm,From;
    /**
     * Stays 0 unless the JSON argument has RunId; it is spliced into the checkRunAccepted and
     * checkRunConfirmed URLs.
     */
    int RunId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mainview = inflater.inflate(R.layout.activity_run_detail, container, false);

        // The fragment must be created with an arguments bundle, because getString is called on it
        // directly; missing keys fall back to empty strings.
        Bundle bundle = this.getArguments();
        Url = bundle.getString("url", "");
        From = bundle.getString("From","");
        String strJsonobj = bundle.getString("jsonObject", "");
        Date CurDate = new Date();

        // RoleType from the private Login preferences selects the driver or client branch below;
        // the comparison ignores case, and an empty or other value matches neither branch, leaving
        // the estimate label as the layout sets it.
        SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roleType = pref.getString("RoleType", "");

        try {

            // A malformed or empty jsonObject string throws JSONException here, which skips every
            // read below, so RunId stays 0 and est_pay and bbh_comm stay null.
            JSONObject jsonObject = new JSONObject(strJsonobj);

            if(jsonObject.has("RunId")) RunId = jsonObject.getInt("RunId");

            // Drivers see EstimatedCostDriver and other roles see EstimatedCost. optString renders
            // a JSON null as the text null, which is mapped to "0" so the later parse and display
            // get a number.
            if(roleType.equalsIgnoreCase("driver")) {
                if (jsonObject.has("EstimatedCostDriver"))
                    est_pay = jsonObject.optString("EstimatedCostDriver").toString().equals("null") ? "0" : jsonObject.optString("EstimatedCostDriver");
            }
            else{
                if(jsonObject.has("EstimatedCost"))
                    est_pay = jsonObject.optString("EstimatedCost").toString().equals("null")?"0":jsonObject.optString("EstimatedCost");
            }
            // Commission is only added to the estimate in the client branch below; a JSON null
            // again becomes "0".
            if(jsonObject.has("BBHCommission"))
                bbh_comm = jsonObject.optString("BBHCommission").toString().equals("null")?"0":jsonObject.optString("BBHCommission");


            if(jsonObject.has("RunStart")){
                String StartDate = jsonObject.optString("RunStart");
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date strDate = format.parse(StartDate.replace("T"," "));

                }
                catch (Exception e){}
            }


        }
        catch(JSONException ex){
            ex.printStackTrace();
        }

        // The dialog has to exist before GetRunDetail runs, because GetRunDetail calls
        // mDialog.show() at once. Making it non-cancelable keeps it on screen until a response
        // handler dismisses it.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // The request is asynchronous, so this method returns the view before SetDetails fills it;
        // the estimate text set below is written first.
        GetRunDetail(Url);

        TextView lbl_est_pay = (TextView)mainview.findViewById(R.id.lbl_est_pay);
        TextView text_est_pay = (TextView)mainview.findViewById(R.id.text_est_pay);

        // For drivers the estimate is shown as stored, prefixed with a dollar sign, and the pickup
        // and drop-off contact layouts depend on From.
        if(roleType.equalsIgnoreCase("driver")){
            lbl_est_pay.setText("Est. Pay :");
            text_est_pay.setText("$"+est_pay);

            final LinearLayout lyt_pick_contact = (LinearLayout)mainview.findViewById(R.id.lyt_pick_contact);
            final LinearLayout lyt_drop_contact = (LinearLayout)mainview.findViewById(R.id.lyt_drop_contact);

            // The contact layouts are shown only when the "From" argument is exactly "Confirmed"
            // or "InProgress" (the list Type passed on). The comparison is case-sensitive.
            if(From.equals("Confirmed") || From.equals("InProgress")){
                lyt_pick_contact.setVisibility(View.VISIBLE);
                lyt_drop_contact.setVisibility(View.VISIBLE);
            }
            else{
                lyt_pick_contact.setVisibility(View.GONE);
                lyt_drop_contact.setVisibility(View.GONE);
            }
        }
        else if(roleType.equalsIgnoreCase("client")){
            // For clients the shown cost is estimate plus commission, added as doubles. For
            // example, est_pay "150" and bbh_comm "15.5" give "$165.5", and "150" with "15" gives
            // "$165.0" because String.valueOf(double) keeps one decimal.
            lbl_est_pay.setText("Est. Cost :");
            // If either value is null or not numeric, the exception is swallowed and text_est_pay
            // keeps its layout text.
            try {
                text_est_pay.setText("$"+String.valueOf(Double.parseDouble(est_pay)+Double.parseDouble(bbh_comm)));
            }
            catch (Exception e){}
        }

        return mainview;
    }

    /**
     * Marks the run accepted with a PUT to the respondRunRelease sub-path of Url; no request body
     * is sent. On success it asks the server again through DisplayAcceptButton so btnAccept
     * reflects the new state.
     */
    public void AcceptRun() {

        // A new client per call, so the Authorization header added below applies only to this
        // request and its callbacks.
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            // The token falls back to an empty string, which still sends a header of just "Bearer
            // ".
            client.addHeader("Authorization", "Bearer " + token);
            client.put(Url +"/respondRunRelease", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Run accepted successfully", Toast.LENGTH_LONG).show();
                    // The button state is not set locally; DisplayAcceptButton hides it only if
                    // the server reports a RunReleaseId.
                    DisplayAcceptButton();
                }

                // Same signature as the library's JSON object failure callback, so it receives
                // failures whose body is handled as a JSON object; the dialog is dismissed first
                // so the toast and any login screen are not blocked.
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();

                    // On 440 the same call is repeated as a fresh request when checkLogin returns
                    // true; otherwise the user is sent to LoginActivity. 440 and 401 are separate
                    // checks, and a status can match at most one of them.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            AcceptRun();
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
     * Confirms the driver for the run with a PUT to the confirmRunDriver sub-path of Url, then
     * lets DisplayConfirmButton decide from the server whether btnAccept is hidden.
     */
    public void ConfirmRun() {

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.put(Url +"/confirmRunDriver", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();
                    // DisplayConfirmButton is started before the toast; its GET runs in the
                    // background, so the toast appears without waiting for it.
                    DisplayConfirmButton();
                    Toast.makeText(mainview.getContext(), "Run confirmed successfully", Toast.LENGTH_LONG).show();
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();

                    // Same session handling as AcceptRun: retry ConfirmRun when checkLogin returns
                    // true, else open LoginActivity; 401 always opens LoginActivity.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            ConfirmRun();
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
     * Loads the full run record with a GET to the given URL and hands a JSON object response to
     * SetDetails. The parameter shadows the Url field, and the 440 retry reuses the parameter.
     */
    public void GetRunDetail(String Url){
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try{
            SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+ token);
            client.get(Url , new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // The dialog is dismissed before SetDetails so it closes even if filling the
                    // views throws.
                    mDialog.dismiss();
                    SetDetails(response);

                }
                // A JSON array response only closes the dialog; nothing is shown from it.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    mDialog.dismiss();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Routes a plain-text failure into the JSON object handler below. The cast is
                    // needed because a bare null would match both the JSONObject and JSONArray
                    // overloads and not compile.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // Array-shaped failures are funnelled the same way, so one handler owns the
                    // dialog, the toast and the login redirects.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(),"Error: "+ statusCode +" " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();

                    // On 440 the request is repeated with the same URL when checkLogin returns
                    // true; a new call shows the dialog again.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetRunDetail(Url);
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
        catch (Exception e){
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies the run record into the layout. Each value starts as an empty string (TeamRun as
     * "No"), is overwritten only when its key is present, and all are written to the views at the
     * end, so a field missing from the response shows as blank rather than keeping older text.
     */
    public void SetDetails(JSONObject jsonObject){

        String RunTitle = "", RunNo = "",RunStatus = "",OOIO = "",Company = "",DriverClass = "",LoadDesc = "",
                StartDate = "",EndDate = "",PickupAdd1 = "",PickupCity = "",PickupZip = "",PickupState = "",
                DropAdd1 = "",DropCity = "",DropZip = "",DropState = "",confby = "",PickupContName = "",PickupContPhone = "",
                DropContName = "",DropContPhone = "",RunAdNo = "",TeamRun = "No",NoDrivers = "";

        // RunAD is a nested object; if it is a JSON null, getJSONObject throws, the exception is
        // ignored, and RunAdNo stays empty.
        if(jsonObject.has("RunAD")) {
            try {
                if (jsonObject.getJSONObject("RunAD").optString("RunADNumber").toString().equals("null"))
                    RunAdNo = "";
                else
                    RunAdNo = jsonObject.getJSONObject("RunAD").optString("RunADNumber").toString();
            } catch (JSONException e) {}
        }
        // RunTitle, RunNumber and LoadDescription are taken as optString returns them, with no
        // null mapping.
        if(jsonObject.has("RunTitle"))
            RunTitle = jsonObject.optString("RunTitle");
        if(jsonObject.has("RunNumber"))
            RunNo = jsonObject.optString("RunNumber");
        // Status, driver type, client and driver class each read a name from a nested object; a
        // missing or non-object value throws inside its own try, so only that field stays empty.
        if(jsonObject.has("RunStatus")){
            try {
                RunStatus = jsonObject.getJSONObject("RunStatus").getString("RunStatusName");
            }
            catch (Exception e){}
        }
        if(jsonObject.has("DriverType")){
            try {
                OOIO = jsonObject.getJSONObject("DriverType").getString("DriverTypeName");
            }
            catch (Exception e){}
        }
        if(jsonObject.has("Client")){
            try {
                Company = jsonObject.getJSONObject("Client").getString("ClientName");
            }
            catch (Exception e){}
        }
        if(jsonObject.has("DriverClass")){
            try {
                DriverClass = jsonObject.getJSONObject("DriverClass").getString("DriverClassName");
            }
            catch (Exception e){}
        }

        if(jsonObject.has("LoadDescription"))
            LoadDesc = jsonObject.optString("LoadDescription");
        // RunStart arrives as date and time joined by T; replacing T with a space lets the
        // yyyy-MM-dd HH:mm:ss pattern parse it. Text after the seconds is not consumed by parse,
        // and the result is redisplayed as MM/dd/yyyy HH:mm:ss. If parsing fails, the raw string
        // is kept.
        if(jsonObject.has("RunStart")){
            StartDate = jsonObject.optString("RunStart");
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date strDate = format.parse(StartDate.replace("T"," "));
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                StartDate = df.format(strDate);
            }
            catch (Exception e){}
        }
        // RunEnd is skipped when it is a JSON null, so EndDate stays empty instead of going
        // through the parser.
        if(jsonObject.has("RunEnd") && !jsonObject.isNull("RunEnd")){
            EndDate = jsonObject.optString("RunEnd");
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date strDate = format.parse(EndDate.replace("T"," "));
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                EndDate = df.format(strDate);
            }
            catch (Exception e){}
        }

        // Contact names and phones map a JSON null, which optString renders as the text null, to
        // an empty string.
        if(jsonObject.has("PickUpContactName")) {
            if (jsonObject.optString("PickUpContactName").toString().equals("null"))
                PickupContName = "";
            else
                PickupContName = jsonObject.optString("PickUpContactName").toString();
        }

        if(jsonObject.has("PickUpContactPhone")) {
            if (jsonObject.optString("PickUpContactPhone").toString().equals("null"))
                PickupContPhone = "";
            else
                PickupContPhone = jsonObject.optString("PickUpContactPhone").toString();
        }

        // The address reads run in order inside one try, so a missing City, ZipCode or StateCode
        // throws and leaves that field and the ones after it empty while the earlier ones keep
        // their values.
        if(jsonObject.has("PickUpAddress")){
            try {
                // getString also turns a JSON null Address1 into the text null, which is mapped to
                // an empty string here.
                if(jsonObject.getJSONObject("PickUpAddress").getString("Address1").toString().equals("null"))
                    PickupAdd1 = "";
                else
                    PickupAdd1 = jsonObject.getJSONObject("PickUpAddress").getString("Address1");
                String add2 = jsonObject.getJSONObject("PickUpAddress").optString("Address2");
                PickupCity = jsonObject.getJSONObject("PickUpAddress").getString("City");
                PickupZip = jsonObject.getJSONObject("PickUpAddress").getString("ZipCode");
                PickupState = jsonObject.getJSONObject("PickUpAddress").getString("StateCode");
                if(jsonObject.getJSONObject("PickUpAddress").has("Country")){
                    String Country = jsonObject.getJSONObject("PickUpAddress").getJSONObject("Country").getString("CountryName");
                }
            }
            catch (Exception e){}
        }

        if(jsonObject.has("DropOffContactName")) {
            if (jsonObject.optString("DropOffContactName").toString().equals("null"))
                DropContName = "";
            else
                DropContName = jsonObject.optString("DropOffContactName").toString();
        }

        if(jsonObject.has("DropOffContactPhone")) {
            if (jsonObject.optString("DropOffContactPhone").toString().equals("null"))
                DropContPhone = "";
            else
                DropContPhone = jsonObject.optString("DropOffContactPhone").toString();
        }

        // Drop-off address follows the same order and failure rule as the pickup address above.
        if(jsonObject.has("DropOffAddress")){
            try {
                if(jsonObject.getJSONObject("DropOffAddress").getString("Address1").toString().equals("null"))
                    DropAdd1 = "";
                else
                    DropAdd1 = jsonObject.getJSONObject("DropOffAddress").getString("Address1");
                String add2 = jsonObject.getJSONObject("DropOffAddress").optString("Address2");
                DropCity = jsonObject.getJSONObject("DropOffAddress").getString("City");
                DropZip = jsonObject.getJSONObject("DropOffAddress").getString("ZipCode");
                DropState = jsonObject.getJSONObject("DropOffAddress").getString("StateCode");
                if(jsonObject.getJSONObject("DropOffAddress").has("Country")){
                    String Country = jsonObject.getJSONObject("DropOffAddress").getJSONObject("Country").getString("CountryName");
                }

            }
            catch (Exception e){}

        }

        // A null ConfirmationByDate becomes empty, the parse then fails and the empty value stays.
        // A valid value is shown as MM/dd/yyyy HH:mm, without the seconds the other dates keep.
        if(jsonObject.has("ConfirmationByDate")){
            if (jsonObject.optString("ConfirmationByDate").toString().equals("null"))
                confby = "";
            else
                confby = jsonObject.optString("ConfirmationByDate").toString();
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date strDate = format.parse(confby.replace("T"," "));
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                confby = df.format(strDate);
            }
            catch (Exception e){}
        }

        // optBoolean is true only for a boolean true or the text true in any case; anything else,
        // including a missing or null value, gives "No".
        if(jsonObject.has("IsTeamRun")){
            if (jsonObject.optString("IsTeamRun").toString().equals("null"))
                TeamRun = "No";
            else if(jsonObject.optBoolean("IsTeamRun")) TeamRun = "Yes";
            else TeamRun = "No";
        }

        // TeamSize is shown as optString renders it, so a number such as 2 becomes "2" and a null
        // becomes empty.
        if(jsonObject.has("TeamSize")){
            if (jsonObject.optString("TeamSize").toString().equals("null"))
                NoDrivers = "";
            else
                NoDrivers = jsonObject.optString("TeamSize").toString();
        }

        // The view IDs come from the activity_run_detail layout inflated into mainview; each
        // lookup assumes that layout contains the ID.
        TextView txt_runad_no = (TextView)mainview.findViewById(R.id.txt_runad_no);
        txt_runad_no.setText(RunAdNo);

        TextView txtRunTitle = (TextView)mainview.findViewById(R.id.text_run_title);
        txtRunTitle.setText(RunTitle);

        TextView txtRunNo = (TextView)mainview.findViewById(R.id.text_run_no);
        txtRunNo.setText(RunNo);

        TextView txtRunStatus = (TextView)mainview.findViewById(R.id.text_run_status);
        txtRunStatus.setText(RunStatus);

        TextView txtOOIO = (TextView)mainview.findViewById(R.id.text_ooio);
        txtOOIO.setText(OOIO);

        TextView txtCompany = (TextView)mainview.findViewById(R.id.text_company);
        txtCompany.setText(Company);

        TextView txtLoadDesc = (TextView)mainview.findViewById(R.id.text_load_desc);
        txtLoadDesc.setText(LoadDesc);

        TextView txtDriverClass = (TextView)mainview.findViewById(R.id.text_driver_class);
        txtDriverClass.setText(DriverClass);

        TextView txtStartDate = (TextView)mainview.findViewById(R.id.text_start_date);
        txtStartDate.setText(StartDate);

        TextView txtEndDate = (TextView)mainview.findViewById(R.id.text_end_date);
        txtEndDate.setText(EndDate);

        TextView txtPickupAdd1 = (TextView)mainview.findViewById(R.id.text_pickup_add1);
        txtPickupAdd1.setText(PickupAdd1);

        TextView txtPickupCity = (TextView)mainview.findViewById(R.id.text_pickup_city);
        txtPickupCity.setText(PickupCity);

        TextView txtPickupZip = (TextView)mainview.findViewById(R.id.text_pickup_zip);
        txtPickupZip.setText(PickupZip);

        TextView txtPickupState = (TextView)mainview.findViewById(R.id.text_pickup_state);
        txtPickupState.setText(PickupState);

        TextView txtDropAdd1 = (TextView)mainview.findViewById(R.id.text_drop_add1);
        txtDropAdd1.setText(DropAdd1);

        TextView txtDropCity = (TextView)mainview.findViewById(R.id.text_drop_city);
        txtDropCity.setText(DropCity);

        TextView txtDropZip = (TextView)mainview.findViewById(R.id.text_drop_zip);
        txtDropZip.setText(DropZip);

        TextView txtDropState = (TextView)mainview.findViewById(R.id.text_drop_state);
        txtDropState.setText(DropState);

        TextView text_conf_by = (TextView)mainview.findViewById(R.id.text_conf_by);
        text_conf_by.setText(confby);

        TextView text_pickup_name = (TextView)mainview.findViewById(R.id.text_pickup_name);
        text_pickup_name.setText(PickupContName);

        TextView text_pickup_phone = (TextView)mainview.findViewById(R.id.text_pickup_phone);
        text_pickup_phone.setText(PickupContPhone);

        TextView text_drop_phone = (TextView)mainview.findViewById(R.id.text_drop_phone);
        text_drop_phone.setText(DropContPhone);

        TextView text_drop_name = (TextView)mainview.findViewById(R.id.text_drop_name);
        text_drop_name.setText(DropContName);

        TextView text_team_run = (TextView)mainview.findViewById(R.id.text_team_run);
        text_team_run.setText(TeamRun);

        TextView text_nodrivers = (TextView)mainview.findViewById(R.id.text_nodrivers);
        text_nodrivers.setText(NoDrivers);

    }

    /**
     * Asks the server whether the run has been accepted and shows btnAccept only when it has not.
     * For example, RunId 42 builds web_api_url followed by runs/42/checkRunAccepted. No progress
     * dialog is used and failures other than 440 or 401 stay silent.
     */
    private void DisplayAcceptButton(){
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/checkRunAccepted";

        AsyncHttpClient client = new AsyncHttpClient();
        try{
            SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+ token);
            client.get(url , new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // called when response HTTP status is "200 OK"

                            final Button btnAccept = (Button)mainview.findViewById(R.id.btnAccept);

                            // The presence of RunReleaseId in the response, whatever its value,
                            // counts as accepted and hides the button.
                            if(response.has("RunReleaseId")) btnAccept.setVisibility(View.GONE);
                            else btnAccept.setVisibility(View.VISIBLE);


                        }
                        // Only session statuses are handled; 440 retries this check when
                        // checkLogin returns true.
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Common chklogin = new Common();

                            if (statusCode == 440) {
                                if (chklogin.checkLogin()) {
                                    DisplayAcceptButton();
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
                    }
            );

        }
        catch(Exception e){
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks whether the run has been confirmed, using the same URL scheme as DisplayAcceptButton
     * with checkRunConfirmed.
     */
    private void DisplayConfirmButton(){
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/checkRunConfirmed";

        AsyncHttpClient client = new AsyncHttpClient();
        try{
            SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+ token);
            client.get(url , new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // called when response HTTP status is "200 OK"

                            final Button btnAccept = (Button)mainview.findViewById(R.id.btnAccept);

                            // Only hides btnAccept when RunDriverId is present; a response without
                            // it leaves the button's visibility unchanged.
                            if(response.has("RunDriverId")) btnAccept.setVisibility(View.GONE);


                        }
                        // Same session handling as the accept check: retry on 440 when checkLogin
                        // returns true, otherwise open LoginActivity; 401 opens LoginActivity.
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Common chklogin = new Common();

                            if (statusCode == 440) {
                                if (chklogin.checkLogin()) {
                                    DisplayConfirmButton();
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
                    }
            );

        }
        catch(Exception e){
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels the driver's run with a PUT to the cancelRunDriver sub-path of Url. Success only
     * dismisses the dialog and toasts; no button check follows.
     */
    private void CancelRun() {

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.put(Url +"/cancelRunDriver", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Run cancelled successfully", Toast.LENGTH_LONG).show();
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();

                    // Same session handling as the other PUT calls: retry CancelRun on 440 when
                    // checkLogin returns true, otherwise open LoginActivity.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CancelRun();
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

}
