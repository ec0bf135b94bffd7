/*
 * Shows the general details of one run ad inside a fragment. onCreateView reads the run id and the
 * estimated pay, cost and commission from a JSON string argument and fills the estimate rows. It
 * then starts two authenticated GET requests: one to the "Url" argument, whose response SetDetails
 * writes into labelled text views, and one to the run's endorsements endpoint, whose array entries
 * AddNewEndorseRow inflates as rows. Both requests share the mainview field and one
 * ProgressDialog, and read the bearer token from the "Login" preferences. A 440 reply may resend a
 * request after checkLogin, and a 401 reply opens LoginActivity.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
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

public class RunAdViewGeneralActivity extends Fragment {
    /**
     * Url is the run-detail endpoint handed in by the caller; From is read from the same arguments
     * Bundle.
     */
    String Url,From;
    /**
     * The estimates are kept as text and start at "0", so a missing key, a JSON null or a failed
     * parse of the argument JSON all show as "$0".
     */
    String est_pay = "0",est_cost = "0",bbh_comm = "0";
    /**
     * RunAdId is put into the endorsements URL and stays 0 when the argument JSON has no RunADId
     * key or cannot be parsed.
     */
    int	RunAdId;
    /**
     * One dialog is shared by both requests; each request shows it and each of its callback paths
     * dismisses it.
     */
    ProgressDialog mDialog;
    /**
     * Root view inflated in onCreateView; the request methods and their callbacks find every
     * widget through it, so it must be set before either request starts.
     */
    View mainview;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.activity_run_ad_view_general, container, false);

        //Get arguments passed to this fragment
        Bundle args = getArguments();
        // The fragment expects an arguments Bundle carrying Url, From and jsonObject; a missing
        // key yields an empty string rather than null.
        Url = args.getString("Url","");
        From = args.getString("From", "");
        String strJsonobj = args.getString("jsonObject", "");

        //get todays date and current time
        Date todayDate =  new Date();

        // The same "Login" file holds the role and the token.
        SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        // RoleType only decides whether the cost row is shown; a missing role gives "" and leaves
        // that row visible.
        String roleType = sp1.getString("RoleType", "");

        try {
            // An empty or malformed jsonObject argument throws here and is only logged, leaving
            // RunAdId at 0 and the estimate fields at "0".
            JSONObject json = new JSONObject(strJsonobj);
            if(json.has("RunADId"))
            {
                // getInt throws JSONException when the value cannot be read as an int, which jumps
                // to the catch below and skips the estimate fields as well.
                RunAdId = json.getInt("RunADId");
            }
            if (json.has("EstimatedPayPerDriver")) {
                // optString turns a JSON null into the text "null", so that text is compared and
                // replaced with "0"; for example null gives est_pay "0" while 125.5 gives "125.5".
                est_pay = json.optString("EstimatedPayPerDriver").toString().equals("null")?"0":json.optString("EstimatedPayPerDriver");
            }
            if (json.has("EstimatedCostPerDriver")) {
                est_cost = json.optString("EstimatedCostPerDriver").toString().equals("null")?"0":json.optString("EstimatedCostPerDriver");
            }
            if (json.has("BBHCommission")) {
                bbh_comm = json.optString("BBHCommission").toString().equals("null")?"0":json.optString("BBHCommission");
            }

            // Parse the pick-up date
            if(json.has("PickUpDate")) {
                String StartDate = json.optString("PickUpDate");

                try {
                    // The server separates date and time with "T"; swapping it for a space lets
                    // this pattern parse, and any parse failure is swallowed by the empty catch.
                    SimpleDateFormat iSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date sDate = iSDF.parse(StartDate.replace("T", " "));
                } catch (Exception ex) {
                }

            }



        }catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        // The dialog must exist before GetRunDetail and funGetRunEndorsement run, since both call
        // show on it; it is not cancelable, so the user cannot close it while loading.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // The request is asynchronous: this call returns at once and SetDetails fills the views
        // later from the response callback.
        GetRunDetail(Url);

        TextView view = (TextView)mainview.findViewById(R.id.lbl_est_pay);

        TextView text_est_pay = (TextView)mainview.findViewById(R.id.text_est_pay);
        TextView text_est_cost = (TextView)mainview.findViewById(R.id.text_est_cost);


        TableRow row = (TableRow)mainview.findViewById(R.id.tr_est_pay);
        TableRow tr_est_cost = (TableRow)mainview.findViewById(R.id.tr_est_cost);
        // These two labels come from the argument JSON, not from the GetRunDetail response, so
        // they are shown before the request completes.
        text_est_pay.setText("$" + est_pay);
        text_est_cost.setText("$" + est_cost);

        // Users whose role is "driver", in any letter case, do not see the estimated cost row.
        if(roleType.equalsIgnoreCase("driver")){
            tr_est_cost.setVisibility(View.GONE);
        }

        ScrollView scrollendorse = (ScrollView) mainview.findViewById(R.id.scrollendorse);
        // Asking the parent not to intercept lets this inner ScrollView scroll inside an outer
        // scrolling container; returning false leaves the event for the ScrollView itself to
        // handle.
        scrollendorse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Lets get Run Endorsement
        String purl = this.getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/";
        // Builds web_api_url + "runsAD/" + id + "/runADEndorsements"; for RunAdId 42 the path ends
        // in "runsAD/42/runADEndorsements".
        purl = purl + "runADEndorsements";
        // This second request runs alongside GetRunDetail, and whichever callback comes first
        // dismisses the shared dialog.
        funGetRunEndorsement(inflater,purl);


        return mainview;
    }



// local methods
    public void GetRunDetail( String url)
    {
        // Final copy so the anonymous handler can resend the same URL on a 440 reply.
        final String purl = url;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String UserToken = sp1.getString("Token", "");
            // The token comes from the same "Login" preferences as RoleType; an empty token still
            // sends the header as "Bearer ".
            client.addHeader("Authorization", "Bearer " + UserToken);

            // JsonHttpResponseHandler parses the body as a JSON object and passes it to onSuccess,
            // which hands it to SetDetails.
            client.get(url,new JsonHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            // set details
                            SetDetails(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mDialog.dismiss();
                            Toast.makeText(mainview.getContext(),"Error: " + statusCode + " " + throwable.getMessage(),Toast.LENGTH_LONG).show();
                            Common chklogin = new Common();
                            // A 440 reply calls checkLogin; when that returns true the same URL is
                            // requested again through this method, which shows the dialog again,
                            // otherwise LoginActivity is opened.
                            if(statusCode==440) // Invalid Login- lets try to log in again
                            {
                                if (chklogin.checkLogin()) {
                                    GetRunDetail(purl);
                                } else {
                                    Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                    startActivity(intent);
                                }
                            }
                            // Checked separately from 440, so a 401 reply opens the login screen
                            // without calling checkLogin.
                            if(statusCode==401) // Invalid Login - go back to login screen
                            {
                                Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A non-JSON error body is sent to the JSON failure handler with a
                            // null object, so both error kinds share the toast and login handling;
                            // the cast selects that overload.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }


                    }
            );

        } catch (Exception ex) {
            // Only exceptions thrown while building the request arrive here; HTTP errors come
            // through the onFailure callbacks instead.
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Every field begins with a default, so a missing key leaves its label empty or at the default
     * wording; after parsing, all values are written to views found through mainview.
     */
    public void SetDetails(JSONObject jsonObject)
    {
        String RunTitle = "",RunNo = "",RunStatus = "",OOIO = "",Company = "", DriverClass = "",JobType = "",LoadDesc = "";
        String StartDate = "",EndDate="";
        String PickupAdd1="",PickupCity = "", PickupState="", PickupZip = "", PickupCountry = "";
        String DropAdd1="",DropCity = "", DropState="", DropZip = "", DropCountry = "";
        String confby=""; // Confirmation By
        String OneWay = "No",FlexibleSch = "Fixed",TeamRun = "No",NoDrivers="",NoDays="",NoStops="";
        String ExpDate = "";

        // Lets start loading run details
        if(jsonObject.has("RunTitle"))
        {
            RunTitle = jsonObject.optString("RunTitle");
        }
        if(jsonObject.has("RunADNumber"))
        {
            RunNo = jsonObject.optString("RunADNumber");
        }

        if(jsonObject.has("RunStatus"))
        {
            // Each nested lookup has its own try, so a missing inner name or a non-object value
            // empties only that one field and the others still load.
            try{RunStatus =jsonObject.getJSONObject("RunStatus").getString("RunStatusName"); }catch(Exception ex1){}
        }
        if(jsonObject.has("DriverType"))
        {
            try{OOIO =jsonObject.getJSONObject("DriverType").getString("DriverTypeName"); }catch(Exception ex1){}
        }
        if(jsonObject.has("Client"))
        {
            try{Company =jsonObject.getJSONObject("Client").getString("ClientName"); }catch(Exception ex1){}
        }
        if(jsonObject.has("DriverClass"))
        {
            try{DriverClass =jsonObject.getJSONObject("DriverClass").getString("DriverClassName"); }catch(Exception ex1){}
        }
        if(jsonObject.has("JobType"))
        {
            try{JobType =jsonObject.getJSONObject("JobType").getString("JobTypeName"); }catch(Exception ex1){}
        }
        if(jsonObject.has("RunDescription"))
        {
            LoadDesc = jsonObject.optString("RunDescription");
        }

        if(jsonObject.has("PickUpDate"))
        {
            StartDate = jsonObject.optString("PickUpDate");
            try {
                SimpleDateFormat iSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // for 24 hrs

                // Converts the server form "yyyy-MM-ddTHH:mm:ss" to "MM/dd/yyyy"; parse reads from
                // the start and ignores trailing text such as fractional seconds, and on failure
                // the raw server string is shown.
                Date sDate = iSDF.parse(StartDate.replace("T", " "));
                SimpleDateFormat oSDF = new SimpleDateFormat("MM/dd/yyyy");
                StartDate = oSDF.format(sDate);
            } catch (Exception ex) {
            }
        }

        if(jsonObject.has("RunExpirationDate"))
        {
            ExpDate = jsonObject.optString("RunExpirationDate");
            try {
                SimpleDateFormat iSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // for 24 hrs

                // Same conversion as the pick-up date; an unparsable value is left as the server
                // sent it.
                Date sDate = iSDF.parse(ExpDate.replace("T", " "));
                SimpleDateFormat oSDF = new SimpleDateFormat("MM/dd/yyyy");
                ExpDate = oSDF.format(sDate);
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("DropOffDate"))
        {
            EndDate = jsonObject.optString("DropOffDate");
            try {
                SimpleDateFormat iSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // for 24 hrs

                Date sDate = iSDF.parse(EndDate.replace("T", " "));
                SimpleDateFormat oSDF = new SimpleDateFormat("MM/dd/yyyy");
                EndDate = oSDF.format(sDate);
            } catch (Exception ex) {
            }
        }
        if(jsonObject.has("PickUpAddress"))
        {
            try{
                // getString throws on a missing key, so a missing City leaves City, ZipCode and
                // StateCode empty while Address1 is already set; Country is read only when
                // present.
                PickupAdd1 =jsonObject.getJSONObject("PickUpAddress").getString("Address1");
                String PickupAdd2 =jsonObject.getJSONObject("PickUpAddress").optString("Address2");
                PickupCity =jsonObject.getJSONObject("PickUpAddress").getString("City");
                PickupZip =jsonObject.getJSONObject("PickUpAddress").getString("ZipCode");
                PickupState =jsonObject.getJSONObject("PickUpAddress").getString("StateCode");
                if(jsonObject.getJSONObject("PickUpAddress").has("Country"))
                {
                    PickupCountry =jsonObject.getJSONObject("PickUpAddress").getJSONObject("Country").getString("CountryName");
                }
            }catch(Exception ex1){}
        }
        if(jsonObject.has("DropOffAddress"))
        {
            try{
                DropAdd1 =jsonObject.getJSONObject("DropOffAddress").getString("Address1");
                String DropAdd2 =jsonObject.getJSONObject("DropOffAddress").optString("Address2");
                DropCity =jsonObject.getJSONObject("DropOffAddress").getString("City");
                DropZip =jsonObject.getJSONObject("DropOffAddress").getString("ZipCode");
                DropState =jsonObject.getJSONObject("DropOffAddress").getString("StateCode");
                if(jsonObject.getJSONObject("DropOffAddress").has("Country"))
                {
                    DropCountry =jsonObject.getJSONObject("DropOffAddress").getJSONObject("Country").getString("CountryName");
                }
            }catch(Exception ex1){}
        }

        if (jsonObject.has("ConfirmationByDate")) {
            // A JSON null becomes "", after which the parse below fails and the label stays empty.
            if(jsonObject.optString("ConfirmationByDate").toString().equals("null")){
                confby = "";
            }else{
                confby = jsonObject.optString("ConfirmationByDate").toString();
            }
            try {
                SimpleDateFormat iSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // for 24 hrs

                Date sDate = iSDF.parse(confby.replace("T", " "));
                // Unlike the other dates, this one keeps the time, shown as 24-hour hours and
                // minutes after the date.
                SimpleDateFormat oSDF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                confby = oSDF.format(sDate);
            } catch (Exception ex) {
            }
        }
        // Absent key keeps the default "No", a JSON null gives "One Way", and a readable true
        // gives "Round".
        if (jsonObject.has("IsRoundTrip")) {
            if(jsonObject.optString("IsRoundTrip").toString().equals("null")){
                OneWay = "One Way";
            }else{
                // optBoolean also accepts the strings "true" and "false" in any case; any other
                // value reads as false.
                OneWay = jsonObject.optBoolean("IsRoundTrip")==true ? "Round" : "One Way";
            }
        }
        if (jsonObject.has("IsFlexibleSchedule")) {
            if(jsonObject.optString("IsFlexibleSchedule").toString().equals("null")){
                FlexibleSch = "Fixed";
            }else{
                // Absent, null or false all give "Fixed"; only a readable true gives "Flexible".
                FlexibleSch = jsonObject.optBoolean("IsFlexibleSchedule")==true ? "Flexible" : "Fixed";
            }
        }
        if (jsonObject.has("IsTeamRun")) {
            if(jsonObject.optString("IsTeamRun").toString().equals("null")){
                TeamRun = "No";
            }else{
                // TeamRun stays "No" unless the value reads as true, and this text later decides
                // whether the driver count is shown.
                TeamRun = jsonObject.optBoolean("IsTeamRun")==true ? "Yes" : "No";
            }
        }
        if (jsonObject.has("TeamSize")) {
            if(jsonObject.optString("TeamSize").toString().equals("null")){
                NoDrivers = "";
            }else{
                // A number comes back as its text form, so a team size of 2 shows as "2".
                NoDrivers = jsonObject.optString("TeamSize").toString();
            }
        }
        if (jsonObject.has("ExpectedDaysToComplete")) {
            if(jsonObject.optString("ExpectedDaysToComplete").toString().equals("null")){
                NoDays = "";
            }else{
                // Null gives an empty label; any other value is shown as its text form.
                NoDays = jsonObject.optString("ExpectedDaysToComplete").toString();
            }
        }
        if (jsonObject.has("RunStops")) {
            if(jsonObject.optString("RunStops").toString().equals("null")){
                NoStops = "";
            }else{
                // RunStops is shown as text the same way; a JSON null leaves the label empty.
                NoStops = jsonObject.optString("RunStops").toString();
            }
        }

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

        TextView txtJobType = (TextView)mainview.findViewById(R.id.text_job_type);
        txtJobType.setText(JobType);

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

        TextView text_one_way = (TextView)mainview.findViewById(R.id.text_one_way);
        text_one_way.setText(OneWay);

        TextView text_flexible = (TextView)mainview.findViewById(R.id.text_flexible);
        text_flexible.setText(FlexibleSch);

        TextView text_team_run = (TextView)mainview.findViewById(R.id.text_team_run);
        text_team_run.setText(TeamRun);

        TextView text_nodrivers = (TextView)mainview.findViewById(R.id.text_nodrivers);
        text_nodrivers.setText(NoDrivers);

        TextView text_no_days = (TextView)mainview.findViewById(R.id.text_no_days);
        text_no_days.setText(NoDays);

        TextView text_no_stops = (TextView)mainview.findViewById(R.id.text_no_stops);
        text_no_stops.setText(NoStops);

        TextView lbl_nodrivers = (TextView)mainview.findViewById(R.id.lbl_nodrivers);
        // "No" covers an absent key, a JSON null and false, so in all three cases both the label
        // and the driver count are hidden; they stay visible only for a true team run.
        if (TeamRun.equals("No")){
            lbl_nodrivers.setVisibility(View.GONE);
            text_nodrivers.setVisibility(View.GONE);
        }

        TextView txtExpDate = (TextView)mainview.findViewById(R.id.text_exp_date);
        txtExpDate.setText(ExpDate);

    }

    /** Add endorsements to current run ---  starts here*/
    private void funGetRunEndorsement(final LayoutInflater inflater, String purl)
    {
        // Final copy so the handler can resend the same URL on a 440 reply.
        final String url = purl;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String UserToken = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + UserToken);
            client.get(url,new JsonHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            JSONArray paymeth;
                            try {
                                // getJSONArray throws when the key is missing or is not an array;
                                // the catch then skips the rows and the empty-list label, but the
                                // dialog is still dismissed below.
                                paymeth = response.getJSONArray("RunADEquipmentSkills");

                                TextView text_record = (TextView) mainview.findViewById(R.id.text_recordend);

                                // An empty array shows the record label in place of rows; any
                                // entries hide it.
                                if (response.getJSONArray("RunADEquipmentSkills").length() == 0) {
                                    text_record.setVisibility(View.VISIBLE);
                                } else {
                                    text_record.setVisibility(View.GONE);
                                }

                                JSONObject paymethod = null;
                                for (int i = 0; i < paymeth.length(); i++) {
                                    paymethod = paymeth.getJSONObject(i);
                                    // Each array element becomes one row, appended in the order
                                    // the server sent it.
                                    AddNewEndorseRow(inflater, paymethod);
                                }

                            } catch (JSONException e1) {
                            }

                            // Placed after the try so the dialog closes even when parsing fails.
                            mDialog.dismiss();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mDialog.dismiss();
                            Toast.makeText(mainview.getContext(),"Error: " + statusCode + " " + throwable.getMessage(),Toast.LENGTH_LONG).show();
                            Common chklogin = new Common();
                            if(statusCode==440) // Invalid Login- lets try to log in again
                            {
                                if (chklogin.checkLogin()) {
                                    // The retry reuses the same inflater and URL, so a later
                                    // success adds rows exactly as the first attempt would have.
                                    funGetRunEndorsement(inflater,url);
                                } else {
                                    Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                    startActivity(intent);
                                }
                            }
                            if(statusCode==401) // Invalid Login - go back to login screen
                            {
                                Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Routes a non-JSON error body into the JSON failure handler with a
                            // null object, so both error kinds get the same toast and login
                            // handling.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }


                    }
            );

        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    //Add dynamic rows
    public void AddNewEndorseRow(LayoutInflater inflater, JSONObject paymethod) {
        LinearLayout linearLayoutForm = (LinearLayout) mainview.findViewById(R.id.linearLayoutFormEndorse);
        // Inflated with a null root, so the row has no layout params of its own until they are set
        // below.
        LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.run_endorse_row_detail_disp, null);
        TextView RunEquipmentSkillId = (TextView) newView.findViewById(R.id.text_RunEquipmentSkillId);
        TextView pay_method = (TextView) newView.findViewById(R.id.run_endorse);


        if (paymethod.has("RunADEquipmentSkillId")) {
            // The id is only placed in a text view of the row; the key must be present for it to
            // be set.
            RunEquipmentSkillId.setText(paymethod.optString("RunADEquipmentSkillId"));
        }

        if (paymethod.has("EquipmentSkill")) {
            try {
                // A missing EquipmentSkill name leaves the row label with whatever text the row
                // layout gives it.
                pay_method.setText(paymethod.getJSONObject("EquipmentSkill").getString("EquipmentSkillName"));
            } catch (Exception ex1) {
            }
        }

        // The row fills the container width and wraps its height; these params are needed because
        // the row was inflated without a parent.
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Rows are appended to the end of the container and never removed here.
        linearLayoutForm.addView(newView);
    }
    /** Add endorsements to current run ---  Ends here*/
}
