/*
 * Loads one run as JSON from the URL in the fragment arguments and shows it in an editable form.
 * It sends the edits back as a PUT to that URL, or, when the Clone argument is true, as a POST to
 * a cloneRuns endpoint. onCreateView starts two GETs: the run itself, whose handler SetDetails
 * fills the views and then starts five lookup GETs that build the spinners, and a config GET that
 * sets the stop limit. Saving runs funSetJSONParameters, which validates the form and leaves the
 * body in saveJsonParams for SaveData or CloneRun. Each GET routes 440 and 401 failures to a retry
 * or the login screen.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the run form. Its fields carry state between onCreateView, the asynchronous
 * response handlers and the save path, because the handlers run after the methods that started
 * them have returned.
 */
public class RunDetailEditActivity extends Fragment  {

    /**
     * Run endpoint from the "url" argument, or an empty string when that argument is missing.
     * GetRunDetail reads from it, SaveData PUTs to it, and SaveData passes it on to the next
     * screen.
     */
    String Url;
    /**
     * Ids from the arguments, 0 when missing. CloneRun builds its endpoint from RunId. Both save
     * paths overwrite RunId with the RunId in the server response before handing both ids to the
     * next screen.
     */
    int RunId,RunAdId;
    /**
     * Root view inflated in onCreateView. Every view lookup, Context and Toast in this class goes
     * through it, including those made inside response handlers that run later.
     */
    View mainview;
    /**
     * Lookup lists for the spinners, each rebuilt by its funSet method when its GET succeeds.
     * Index 0 is a "--Select--" placeholder with value 0, so server entries start at index 1.
     */
    SpinnerItem Country[];
    SpinnerItem LocType[];
    SpinnerItem driverType[];
    SpinnerItem frequency[];
    SpinnerItem driverClass[];
    /**
     * Non-cancelable "Loading" dialog shared by GetRunDetail, FindEstCost, SaveData and CloneRun.
     * Each shows it before its request and dismisses it in its own success handler. When two
     * requests are in flight they share the one dialog, so the first to finish hides it.
     */
    ProgressDialog mDialog;
    /**
     * The five date and time fields, bound in AssignDateTimeField. The picker dialogs and
     * SetDetails write them as MM/dd/yyyy and HH:mm, which CalculateConfirmDate and
     * funSetJSONParameters split on "/" and ":".
     */
    EditText durdate;
    EditText startdate;
    EditText starttime;
    EditText enddate;
    EditText endtime;
    /**
     * Request body built by funSetJSONParameters once validation passes, and read by SaveData or
     * CloneRun right after. Each passing call replaces it with a new object.
     */
    JSONObject saveJsonParams;
    /**
     * Upper bound on the stop count checked in funSetJSONParameters. It starts at 30, and
     * FindEstCost replaces it with the server's configured value once its GET succeeds.
     */
    int MaxNoStops=30;
    /**
     * From the "Clone" argument. True routes the save button to CloneRun and makes SetDetails
     * leave the date and time fields blank; false routes the button to SaveData.
     */
    Boolean Clone=false;


    /**
     * Picker for the duration field. It is created in AssignDateTimeField and moved to the loaded
     * date by SetDetails.
     */
    DatePickerDialog durDatePickerDialog;

    /**
     * Start and end pickers, built in AssignDateTimeField with the current date and time and later
     * moved to the run's values by SetDetails. Setting a start date or start time also recomputes
     * the confirm-by field.
     */
    DatePickerDialog startDatePickerDialog;
    TimePickerDialog startTimePickerDialog;
    DatePickerDialog endDatePickerDialog;
    TimePickerDialog endTimePickerDialog;

    /**
     * Formats dates picked in the three date dialogs as MM/dd/yyyy in the US locale. SetDetails
     * produces the same form, and the save path splits it on "/".
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Builds the form, reads the arguments and starts the loading requests. The arguments Bundle
     * must be present; missing keys fall back to "", 0 or false. The listeners set here react to
     * user clicks and focus changes only, so SetDetails syncs the views it sets itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the view returned from
        // this method.
        mainview= inflater.inflate(R.layout.activity_run_detail_edit, container, false);

        // Created before any request so that the first GET can show it.
        mDialog= new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        Bundle args = getArguments();
        this.Url= args.getString("url", "");
        this.RunId= args.getInt("RunId", 0);
        this.RunAdId= args.getInt("RunAdId", 0);
        this.Clone= args.getBoolean("Clone", false);

        // Must run before the requests below. It binds the date fields and builds the picker
        // dialogs that SetDetails, CalculateConfirmDate and the Clone branch use.
        AssignDateTimeField();

        // Asynchronous: it returns at once, and SetDetails fills the form when the response
        // arrives.
        GetRunDetail(this.Url);
        // Assigned after AssignDateTimeField has created the dialogs that use it. This works
        // because those dialogs only format a date when the user picks one, which happens after
        // onCreateView returns.
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        // Fetches config values with both query values set to "0"; only the stop limit is read
        // from the answer.
        FindEstCost("0","0");

        Button btnSave= (Button) mainview.findViewById(R.id.btnSave);
        // Both paths validate through funSetJSONParameters first. Clone chooses a POST to
        // cloneRuns over a PUT to Url.
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(Clone){  CloneRun();}
                else {  SaveData();}
            }
        });

        // Clicking toggles the driver count label and radios. SetDetails calls ShowTeamRun itself,
        // because setChecked fires no click listener.
        final CheckBox chk_team_run= (CheckBox) mainview.findViewById(R.id.chk_team_run);
        chk_team_run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowTeamRun();
            }
        });
        // Hidden at start. The driver type spinner's listener shows it for one specific driver
        // type name.
        final LinearLayout lyt_trailer= (LinearLayout) mainview.findViewById(R.id.lyt_trailer);
        lyt_trailer.setVisibility(lyt_trailer.GONE);

        // Hidden at start and shown while the recurring box is checked. SetDetails repeats this
        // check after loading, because setChecked does not call this click listener.
        final LinearLayout lyt_rec = (LinearLayout) mainview.findViewById(R.id.lyt_rec);
        lyt_rec.setVisibility(lyt_rec.GONE);

        final CheckBox chk_rec= (CheckBox) mainview.findViewById(R.id.chk_rec);
        chk_rec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(chk_rec.isChecked()) lyt_rec.setVisibility(lyt_rec.VISIBLE);
                else lyt_rec.setVisibility(lyt_rec.GONE);
            }
        });

        final EditText text_pick_zip = (EditText) mainview.findViewById(R.id.text_pick_zip);
        final EditText text_drop_zip= (EditText) mainview.findViewById(R.id.text_drop_zip);
        // When the zip field loses focus with text in it, FillDetailsonZip looks the zip up and
        // fills the city and state for that side. An empty field is skipped, and the lookup runs
        // on every focus loss, even when the zip has not changed.
        text_pick_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!text_pick_zip.getText().toString().equals(""))
                        FillDetailsonZip("pick", text_pick_zip.getText().toString());
                }
            }
        });

        // Same lookup for the drop-off side; the "drop" tag routes the answer to the drop-off
        // fields.
        text_drop_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!text_drop_zip.getText().toString().equals(""))
                        FillDetailsonZip("drop", text_drop_zip.getText().toString());
                }
            }
        });

        final EditText text_conf_within= (EditText) mainview.findViewById(R.id.text_conf_within);
        // Leaving the hours field recomputes confirm-by from the start date and time; typing alone
        // does not.
        text_conf_within.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){ CalculateConfirmDate();}
            }
        });

        final EditText text_conf_by= (EditText) mainview.findViewById(R.id.text_conf_by);
        // With no input type no keyboard appears, so only CalculateConfirmDate and SetDetails fill
        // this field.
        text_conf_by.setInputType(InputType.TYPE_NULL);

        EditText text_pick_contact_phone= (EditText) mainview.findViewById(R.id.text_pick_contact_phone);
        // Formats numbers as they are typed. Text set by SetDetails also passes through the
        // watcher, because the watcher reacts to every text change.
        text_pick_contact_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        EditText text_drop_contact_phone= (EditText) mainview.findViewById(R.id.text_drop_contact_phone);
        text_drop_contact_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        RadioButton radio_oneway= (RadioButton) mainview.findViewById(R.id.radio_oneway);
        RadioButton radio_roundtrip= (RadioButton) mainview.findViewById(R.id.radio_roundtrip);


        // Either radio recolors the drop-off labels; setColor reads only the one-way radio's
        // state.
        radio_oneway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor();
            }
        });
        radio_roundtrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor();
            }
        });
        return  mainview ;
    }

    /**
     * Shows the driver count label and both radios only while team run is checked. Hidden radios
     * keep their checked state, and funSetJSONParameters reads radio_2 whether it is shown or not.
     */
    private void ShowTeamRun(){
        final CheckBox chk_team_run= (CheckBox) mainview.findViewById(R.id.chk_team_run);
        final TextView lbl_no_drivers = (TextView) mainview.findViewById(R.id.lbl_no_drivers);
        RadioButton radio_1= (RadioButton) mainview.findViewById(R.id.radio_1);
        RadioButton radio_2= (RadioButton) mainview.findViewById(R.id.radio_2);
        if(chk_team_run.isChecked()){
            lbl_no_drivers.setVisibility(lbl_no_drivers.VISIBLE);
            radio_1.setVisibility(radio_1.VISIBLE);
            radio_2.setVisibility(radio_2.VISIBLE);
        }
        else {
            lbl_no_drivers.setVisibility(lbl_no_drivers.GONE);
            radio_1.setVisibility(radio_1.GONE);
            radio_2.setVisibility(radio_2.GONE);
        }
    }

    /**
     * Shows the dialog and GETs the run with the bearer token; success dismisses the dialog and
     * hands the object to SetDetails. url is final so the failure handler can call this method
     * again with the same value.
     */
    public void GetRunDetail(final String url){
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            // A missing token gives "", and the header is then "Bearer " with nothing after it.
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token","");
            client.addHeader("Authorization", "Bearer "+ token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Dismissed before SetDetails, so the form is visible while the lookup
                    // requests that SetDetails starts are still loading.
                    mDialog.dismiss();
                    SetDetails(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    mDialog.dismiss();
                    // Shown for every failure, before the status checks below.
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();

                    // On 440 the request is reissued with the same url if Common.checkLogin()
                    // returns true; otherwise LoginActivity opens. Each retry shows the dialog
                    // again and gets its own handler.
                    if (statusCode == 440) // Check if session expired
                    {
                        if(chklogin.checkLogin()){ GetRunDetail(url);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // A given status code can match at most one of these two checks.
                    if(statusCode == 401) // Unauthorized access
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Catches only exceptions thrown while setting up the request. Errors inside the
            // handlers happen later, on their own call stack, and are not caught here.
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies the run JSON into the form. Each field starts at a default and keeps it when its key
     * is absent; JSON null also maps to the default, since org.json's optString renders null as
     * the text "null". Nested objects are read with getJSONObject inside try blocks, so a missing
     * or null object leaves the defaults. After setting the views it starts the five lookup GETs
     * and syncs colors and the team run controls.
     */
    public void SetDetails(JSONObject jsonObject){

        // 0 means no stored id; the funSet methods leave the placeholder selected for 0.
        int drivertypeId=0,driverclassId=0,frequencyId=0;
        int PickupCountryId=0,DropCountryId=0;
        int pickLocId=0,dropLocId=0;
        String RunTitle="",RunStops="",PickupContName="",PickupContPhone="",PickupAdd1="",PickupCity="";
        String DropContName="",DropContPhone="",DropAdd1="",DropCity="",PickupState="",DropState="",DropZip="",PickupZip="";
        String LoadDesc="",StartDate="",StartTime="",EndDate="",EndTime="",equip_type="",duration="",special_inst="",hiring_criteria="";
        Boolean trailer=false,recurring=false,teamrun=false,criminal_check=false,roundtrip=false,oneway=false;
        String confiwithin="",confby="";
        String RunAdNo="";
        // Stays "" when the key is absent, and then neither driver count radio is checked.
        String NoDrivers = "";

        if (jsonObject.has("RunAD")) {
            try{
                // getJSONObject throws when RunAD is null or not an object; the catch leaves the
                // run ad number empty.
                RunAdNo= jsonObject.getJSONObject("RunAD").optString("RunADNumber").toString();
                if(RunAdNo.equals("null")) RunAdNo="";
                else RunAdNo= jsonObject.getJSONObject("RunAD").optString("RunADNumber").toString();
            }
            catch (JSONException e){}
        }

        if (jsonObject.has("RunTitle")){
            RunTitle= jsonObject.optString("RunTitle").toString();
            if(RunTitle.equals("null")) RunTitle="";
            else RunTitle= jsonObject.optString("RunTitle").toString();
        }
        if (jsonObject.has("RunNumber")){
            String RunNumber= jsonObject.optString("RunNumber").toString();
            if(RunNumber.equals("null")) RunNumber="";
            else RunNumber= jsonObject.optString("RunNumber").toString();

        }
        if (jsonObject.has("RunStops")){
            RunStops= jsonObject.optString("RunStops").toString();
            if(RunStops.equals("null")) RunStops="";
            else RunStops= jsonObject.optString("RunStops").toString();
        }
        if (jsonObject.has("EquipmentType")){
            equip_type= jsonObject.optString("EquipmentType").toString();
            if(equip_type.equals("null")) equip_type="";
            else equip_type= jsonObject.optString("EquipmentType").toString();
        }
        if (jsonObject.has("RunStatus")){
            try{
                String RunStatus = jsonObject.getJSONObject("RunStatus").getString("RunStatusName");
                if(RunStatus.equals("null")) RunStatus="";
                else RunStatus= jsonObject.getJSONObject("RunStatus").getString("RunStatusName");
            }
            catch (Exception e){}
        }
        // getString on a numeric id returns its text, so the "null" check separates a JSON null
        // (kept as 0) from a real id, which is then read with getInt. Any exception, such as a
        // missing DriverType object, also keeps 0.
        if (jsonObject.has("DriverType")){
            try{
                String drivertype = jsonObject.getJSONObject("DriverType").getString("DriverTypeId").toString();
                if(drivertype.equals("null")) drivertypeId=0;
                else drivertypeId= jsonObject.getJSONObject("DriverType").getInt("DriverTypeId");
            }
            catch (Exception e){}
        }
        if (jsonObject.has("RunFrequency")){
            try{
                String freq = jsonObject.getJSONObject("RunFrequency").getString("RunFrequencyId").toString();
                if(freq.equals("null")) frequencyId=0;
                else frequencyId= jsonObject.getJSONObject("RunFrequency").getInt("RunFrequencyId");
            }
            catch (Exception e){}
        }
        if (jsonObject.has("Client")) {
            try{
                String client = jsonObject.getJSONObject("Client").getString("ClientName").toString();
                if(client.equals("null")) client="";
                else client= jsonObject.getJSONObject("Client").getString("ClientName");
            }
            catch (Exception e){}
        }
        if (jsonObject.has("DriverClass")){
            try{
                String drvclass = jsonObject.getJSONObject("DriverClass").getString("DriverClassId").toString();
                if(drvclass.equals("null")) driverclassId=0;
                else driverclassId= jsonObject.getJSONObject("DriverClass").getInt("DriverClassId");
            }
            catch (Exception e){}
        }

        if (jsonObject.has("LoadDescription")){
            LoadDesc= jsonObject.optString("LoadDescription").toString();
            if(LoadDesc.equals("null")) LoadDesc="";
            else LoadDesc= jsonObject.optString("LoadDescription").toString();
        }
        // The T is swapped for a space to fit the pattern, and parse reads only the leading part,
        // so trailing fractional seconds are ignored. For example, a value ending in T07:05:00
        // gives a date in MM/dd/yyyy and a start time of "07:05". If parsing fails, StartDate
        // keeps the raw text and StartTime stays "".
        if (jsonObject.has("RunStart")){
            StartDate= jsonObject.optString("RunStart").toString();
            if(StartDate.equals("null")) StartDate="";
            else StartDate= jsonObject.optString("RunStart").toString();
            try {
                // The parse and both formats use the default time zone, so the clock time shown is
                // the clock time in the text.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = simpleDateFormat.parse(StartDate.replace("T", " "));
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                StartDate = simpleDateFormat2.format(date);

                SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
                StartTime = simpleTimeFormat.format(date);
            }
            catch (Exception e){}
        }

        // Same conversion as RunStart, producing EndDate and EndTime.
        if (jsonObject.has("RunEnd")){
            EndDate= jsonObject.optString("RunEnd").toString();
            if(EndDate.equals("null")) EndDate="";
            else EndDate= jsonObject.optString("RunEnd").toString();
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = simpleDateFormat.parse(EndDate.replace("T", " "));
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                EndDate = simpleDateFormat2.format(date);

                SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
                EndTime = simpleTimeFormat.format(date);
            }
            catch (Exception e){}
        }
        if (jsonObject.has("PickUpContactName")){
            PickupContName= jsonObject.optString("PickUpContactName").toString();
            if(PickupContName.equals("null")) PickupContName="";
            else PickupContName= jsonObject.optString("PickUpContactName").toString();
        }
        if (jsonObject.has("PickUpContactPhone")){
            PickupContPhone= jsonObject.optString("PickUpContactPhone").toString();
            if(PickupContPhone.equals("null")) PickupContPhone="";
            else PickupContPhone= jsonObject.optString("PickUpContactPhone").toString();
        }

        if (jsonObject.has("PickUpAddress")){
            try{
                // The address parts other than the optional Address2 are read with getString in
                // this order. The first missing key throws, and every later part, including the
                // country id, keeps its default.
                PickupAdd1= jsonObject.getJSONObject("PickUpAddress").getString("Address1").toString();
                if(PickupAdd1.equals("null")) PickupAdd1="";
                else PickupAdd1= jsonObject.getJSONObject("PickUpAddress").getString("Address1").toString();

                String add2= jsonObject.getJSONObject("PickUpAddress").optString("Address2").toString();
                if(add2.equals("null")) add2="";
                else add2= jsonObject.getJSONObject("PickUpAddress").optString("Address2").toString();

                PickupCity= jsonObject.getJSONObject("PickUpAddress").getString("City").toString();
                if(PickupCity.equals("null")) PickupCity="";
                else PickupCity= jsonObject.getJSONObject("PickUpAddress").getString("City").toString();

                PickupZip= jsonObject.getJSONObject("PickUpAddress").getString("ZipCode").toString();
                if(PickupZip.equals("null")) PickupZip="";
                else PickupZip= jsonObject.getJSONObject("PickUpAddress").getString("ZipCode").toString();

                PickupState= jsonObject.getJSONObject("PickUpAddress").getString("StateCode").toString();
                if(PickupState.equals("null")) PickupState="";
                else PickupState= jsonObject.getJSONObject("PickUpAddress").getString("StateCode").toString();

                // The country is optional within the address. Its id is read like the other ids,
                // and a JSON null gives 0.
                if (jsonObject.getJSONObject("PickUpAddress").has("Country")){
                    String country = jsonObject.getJSONObject("PickUpAddress").getJSONObject("Country").getString("CountryId").toString();
                    if(country.equals("null")) PickupCountryId=0;
                    else PickupCountryId= jsonObject.getJSONObject("PickUpAddress").getJSONObject("Country").getInt("CountryId");
                }
            }
            catch (Exception e){}
        }

        if (jsonObject.has("DropOffContactName")){
            DropContName= jsonObject.optString("DropOffContactName").toString();
            if(DropContName.equals("null")) DropContName="";
            else DropContName= jsonObject.optString("DropOffContactName").toString();
        }
        if (jsonObject.has("DropOffContactPhone")){
            DropContPhone= jsonObject.optString("DropOffContactPhone").toString();
            if(DropContPhone.equals("null")) DropContPhone="";
            else DropContPhone= jsonObject.optString("DropOffContactPhone").toString();
        }
        if (jsonObject.has("DropOffAddress")){
            try{
                // Follows the pickup pattern: the first missing required part throws, and that
                // part plus every later one, country included, keeps its default.
                DropAdd1= jsonObject.getJSONObject("DropOffAddress").getString("Address1").toString();
                if(DropAdd1.equals("null")) DropAdd1="";
                else DropAdd1= jsonObject.getJSONObject("DropOffAddress").getString("Address1").toString();


                String add2= jsonObject.getJSONObject("DropOffAddress").optString("Address2").toString();
                if(add2.equals("null")) add2="";
                else add2= jsonObject.getJSONObject("DropOffAddress").optString("Address2").toString();

                DropCity= jsonObject.getJSONObject("DropOffAddress").getString("City").toString();
                if(DropCity.equals("null")) DropCity="";
                else DropCity= jsonObject.getJSONObject("DropOffAddress").getString("City").toString();

                DropZip= jsonObject.getJSONObject("DropOffAddress").getString("ZipCode").toString();
                if(DropZip.equals("null")) DropZip="";
                else DropZip= jsonObject.getJSONObject("DropOffAddress").getString("ZipCode").toString();

                DropState= jsonObject.getJSONObject("DropOffAddress").getString("StateCode").toString();
                if(DropState.equals("null")) DropState="";
                else DropState= jsonObject.getJSONObject("DropOffAddress").getString("StateCode").toString();

                if (jsonObject.getJSONObject("DropOffAddress").has("Country")){
                    String ctry = jsonObject.getJSONObject("DropOffAddress").getJSONObject("Country").getString("CountryId").toString();
                    if(ctry.equals("null")) DropCountryId=0;
                    else DropCountryId= jsonObject.getJSONObject("DropOffAddress").getJSONObject("Country").getInt("CountryId");
                }
            }
            catch (Exception e){}
        }

        // An absent object, a null id or any exception leaves 0, so the spinner shows the
        // placeholder.
        if (jsonObject.has("PickUpLocationType"))
        {
            try{
                String loc = jsonObject.getJSONObject("PickUpLocationType").getString("LocationTypeId").toString();
                if(loc.equals("null")) pickLocId=0;
                else pickLocId= jsonObject.getJSONObject("PickUpLocationType").getInt("LocationTypeId");
            }
            catch (Exception e){}
        }
        if (jsonObject.has("DropOffLocationType"))
        {
            try{
                String loc = jsonObject.getJSONObject("DropOffLocationType").getString("LocationTypeId").toString();
                if(loc.equals("null")) dropLocId=0;
                else dropLocId= jsonObject.getJSONObject("DropOffLocationType").getInt("LocationTypeId");
            }
            catch (Exception e){}
        }

        // Converted like RunStart but kept as a date only. Unparsable text is shown raw, and the
        // duration picker is then not moved.
        if (jsonObject.has("RunDuration")){
            duration= jsonObject.optString("RunDuration").toString();
            if(duration.equals("null")) duration="";
            else duration= jsonObject.optString("RunDuration").toString();

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = simpleDateFormat.parse(duration.replace("T", " "));
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                duration = simpleDateFormat2.format(date);
            }
            catch (Exception e){}
        }

        if (jsonObject.has("SpecialInstructions")){
            special_inst= jsonObject.optString("SpecialInstructions").toString();
            if(special_inst.equals("null")) special_inst="";
            else special_inst= jsonObject.optString("SpecialInstructions").toString();
        }

        if (jsonObject.has("HiringCriteria")){
            hiring_criteria= jsonObject.optString("HiringCriteria").toString();
            if(hiring_criteria.equals("null")) hiring_criteria="";
            else hiring_criteria= jsonObject.optString("HiringCriteria").toString();
        }
        // A JSON null gives false; otherwise optBoolean decides, returning false for values it
        // cannot read as a boolean.
        if (jsonObject.has("IsTrailerProvided")){
            String trlr = jsonObject.optString("IsTrailerProvided").toString();
            if(trlr.equals("null")) trailer=false;
            else trailer= jsonObject.optBoolean("IsTrailerProvided");
        }
        if (jsonObject.has("IsRecurring")){
            String rec = jsonObject.optString("IsRecurring").toString();
            if(rec.equals("null")) recurring=false;
            else recurring= jsonObject.optBoolean("IsRecurring");
        }
        if (jsonObject.has("IsTeamRun")){
            String team = jsonObject.optString("IsTeamRun").toString();
            if(team.equals("null")) teamrun=false;
            else teamrun= jsonObject.optBoolean("IsTeamRun");
        }
        if (jsonObject.has("CriminalBackgroundCheckRequired")){
            String cnlcheck = jsonObject.optString("CriminalBackgroundCheckRequired").toString();
            if(cnlcheck.equals("null")) criminal_check=false;
            else criminal_check= jsonObject.optBoolean("CriminalBackgroundCheckRequired");
        }
        if (jsonObject.has("CriminalBackgroundCheckRequired")){
            String cnlcheck = jsonObject.optString("CriminalBackgroundCheckRequired").toString();
            if(cnlcheck.equals("null")) criminal_check=false;
            else criminal_check= jsonObject.optBoolean("CriminalBackgroundCheckRequired");
        }

        // Unlike the other flags, a JSON null counts as a round trip, and oneway is always the
        // opposite. With no IsRoundTrip key both stay false and neither radio gets checked.
        if (jsonObject.has("IsRoundTrip")){
            String rndtrip = jsonObject.optString("IsRoundTrip").toString();
            if(rndtrip.equals("null")) roundtrip=true;
            else roundtrip= jsonObject.optBoolean("IsRoundTrip");
            if(roundtrip== false) oneway=true;
            else oneway=false;
        }
        // Kept as text; CalculateConfirmDate later parses it as a whole number of hours.
        if (jsonObject.has("ConfirmationWithin")){
            confiwithin= jsonObject.optString("ConfirmationWithin").toString();
            if(confiwithin.equals("null")) confiwithin="";
            else confiwithin= jsonObject.optString("ConfirmationWithin").toString();
        }
        // Reformatted to MM/dd/yyyy HH:mm. CalculateConfirmDate writes the same form and
        // funSetJSONParameters parses it, so an unchanged value goes back to the server intact.
        if (jsonObject.has("ConfirmationByDate")){
            confby= jsonObject.optString("ConfirmationByDate").toString();
            if(confby.equals("null")) confby="";
            else confby= jsonObject.optString("ConfirmationByDate").toString();
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = simpleDateFormat.parse(confby.replace("T", " "));
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                confby = simpleDateFormat2.format(date);
            }
            catch (Exception e){}

        }

        // JSON null becomes "0". Only "1" or "2" later checks a radio, so any other size leaves
        // both unchecked.
        if (jsonObject.has("TeamSize")){
            NoDrivers= jsonObject.optString("TeamSize").toString();
            if(NoDrivers.equals("null")) NoDrivers="0";
            else NoDrivers= jsonObject.optString("TeamSize");
        }
        if (jsonObject.has("ExpectedDaysToComplete")){
            String expdays= jsonObject.optString("ExpectedDaysToComplete").toString();
            if(expdays.equals("null")) expdays="";
            else expdays= jsonObject.optString("ExpectedDaysToComplete").toString();
        }

        // From here on the parsed values are copied into views; the reading section above never
        // touches the UI.
        TextView txt_runad_no= (TextView) mainview.findViewById(R.id.txt_runad_no);
        txt_runad_no.setText(RunAdNo);

        EditText txtRunTitle= (EditText) mainview.findViewById(R.id.text_run_title);
        txtRunTitle.setText(RunTitle);

        EditText txtLoadDesc= (EditText) mainview.findViewById(R.id.text_load_desc);
        txtLoadDesc.setText(LoadDesc);


        // A clone starts without dates, so validation forces new start and end dates before
        // CloneRun can post. The pickers stay on the current date and time.
        if(Clone){
            startdate.setText( "");
            starttime.setText( "");
            enddate.setText( "");
            endtime.setText( "");
        }
        else{
            EditText txtStartDate= (EditText) mainview.findViewById(R.id.text_start_date);
            txtStartDate.setText(StartDate);

            String[] sdate = StartDate.split("/");
            // Splits MM/dd/yyyy. The month minus 1 matches the picker's zero-based months, so "04"
            // becomes 3. A raw or empty date fails to parse or index, and the catch leaves the
            // picker on today.
            try{ startDatePickerDialog.updateDate(Integer.parseInt(sdate[2]), Integer.parseInt(sdate[0])-1, Integer.parseInt(sdate[1])); }
            catch (Exception e){}

            EditText txtEndDate= (EditText) mainview.findViewById(R.id.text_end_date);
            txtEndDate.setText(EndDate);

            String[] edate = EndDate.split("/");
            // Same update for the end date picker, with the same fallback to today.
            try{ endDatePickerDialog.updateDate(Integer.parseInt(edate[2]), Integer.parseInt(edate[0])-1, Integer.parseInt(edate[1])); }
            catch (Exception e){}



            EditText txtStartTime= (EditText) mainview.findViewById(R.id.text_start_time);
            txtStartTime.setText(StartTime);

            // Splitting "HH:mm" gives hour and minute. An empty StartTime yields one empty part,
            // parseInt throws, and the picker keeps the current time.
            String[] stime = StartTime.split(":");
            try{ startTimePickerDialog.updateTime(Integer.parseInt(stime[0]),Integer.parseInt(stime[1])); }
            catch (Exception e){}

            EditText txtEndTime= (EditText) mainview.findViewById(R.id.text_end_time);
            txtEndTime.setText(EndTime);
            String[] etime = EndTime.split(":");
            try{ endTimePickerDialog.updateTime(Integer.parseInt(etime[0]),Integer.parseInt(etime[1])); }
            catch (Exception e){}

        }



        // Address and contact fields are filled for clones as well; only the dates are cleared.
        EditText txtPickupAdd1= (EditText) mainview.findViewById(R.id.text_pick_add1);
        txtPickupAdd1.setText(PickupAdd1);

        EditText txtPickupCity= (EditText) mainview.findViewById(R.id.text_pick_city);
        txtPickupCity.setText(PickupCity);

        EditText txtPickupZip= (EditText) mainview.findViewById(R.id.text_pick_zip);
        txtPickupZip.setText(PickupZip);

        EditText txtPickupState= (EditText) mainview.findViewById(R.id.text_pick_state);
        txtPickupState.setText(PickupState);

        EditText txtDropAdd1= (EditText) mainview.findViewById(R.id.text_drop_add1);
        txtDropAdd1.setText(DropAdd1);

        EditText txtDropCity= (EditText) mainview.findViewById(R.id.text_drop_city);
        txtDropCity.setText(DropCity);

        EditText txtDropZip= (EditText) mainview.findViewById(R.id.text_drop_zip);
        txtDropZip.setText(DropZip);

        EditText txtDropState= (EditText) mainview.findViewById(R.id.text_drop_state);
        txtDropState.setText(DropState);

        // The stop count is shown as the text received; funSetJSONParameters parses it as a number
        // only when saving.
        EditText text_no_stops= (EditText) mainview.findViewById(R.id.text_no_stops);
        text_no_stops.setText(RunStops);

        EditText text_equip_type= (EditText) mainview.findViewById(R.id.text_equip_type);
        text_equip_type.setText(equip_type);

        EditText text_duration= (EditText) mainview.findViewById(R.id.text_duration);
        text_duration.setText(duration);
        // Skipped when empty, so the duration picker keeps the current date.
        if(!duration.toString().equals("")){
            String[] ddate = duration.split("/");
            try{ durDatePickerDialog.updateDate(Integer.parseInt(ddate[2]), Integer.parseInt(ddate[0])-1, Integer.parseInt(ddate[1])); }
            catch (Exception e){}
        }

        EditText text_pick_contact_name= (EditText) mainview.findViewById(R.id.text_pick_contact_name);
        text_pick_contact_name.setText(PickupContName);

        EditText text_pick_contact_phone= (EditText) mainview.findViewById(R.id.text_pick_contact_phone);
        text_pick_contact_phone.setText(PickupContPhone);

        EditText text_drop_contact_name= (EditText) mainview.findViewById(R.id.text_drop_contact_name);
        text_drop_contact_name.setText(DropContName);

        EditText text_drop_contact_phone= (EditText) mainview.findViewById(R.id.text_drop_contact_phone);
        text_drop_contact_phone.setText(DropContPhone);

        EditText text_special_inst= (EditText) mainview.findViewById(R.id.text_special_inst);
        text_special_inst.setText(special_inst);

        EditText text_hiring_criteria= (EditText) mainview.findViewById(R.id.text_hiring_criteria);
        text_hiring_criteria.setText(hiring_criteria);

        CheckBox chk_trailer= (CheckBox) mainview.findViewById(R.id.chk_trailer);
        chk_trailer.setChecked(trailer);

        CheckBox chk_rec= (CheckBox) mainview.findViewById(R.id.chk_rec);
        chk_rec.setChecked(recurring);

        CheckBox chk_team_run= (CheckBox) mainview.findViewById(R.id.chk_team_run);
        chk_team_run.setChecked(teamrun);

        RadioButton radio_1 = (RadioButton) mainview.findViewById(R.id.radio_1);
        RadioButton radio_2 = (RadioButton) mainview.findViewById(R.id.radio_2);
        // There is no else branch: when TeamSize is neither value, both radios keep their layout
        // default.
        if (NoDrivers.equals("1")) radio_1.setChecked(true);
        if (NoDrivers.equals("2")) radio_2.setChecked(true);

        CheckBox chk_criminal_check= (CheckBox) mainview.findViewById(R.id.chk_criminal_check);
        chk_criminal_check.setChecked(criminal_check);

        // setChecked above fires no click listener, so the recurring section's visibility is set
        // here to match.
        LinearLayout lyt_rec = (LinearLayout) mainview.findViewById(R.id.lyt_rec);
        if(chk_rec.isChecked()) lyt_rec.setVisibility(lyt_rec.VISIBLE);
        else lyt_rec.setVisibility(lyt_rec.GONE);

        EditText text_conf_within= (EditText) mainview.findViewById(R.id.text_conf_within);
        text_conf_within.setText(confiwithin);

        EditText text_conf_by= (EditText) mainview.findViewById(R.id.text_conf_by);
        text_conf_by.setText(confby);

        RadioButton radio_roundtrip= (RadioButton) mainview.findViewById(R.id.radio_roundtrip);
        RadioButton radio_oneway= (RadioButton) mainview.findViewById(R.id.radio_oneway);
        // Both radios are set explicitly. setColor below applies the matching label colors,
        // because setChecked does not call the radios' click listeners.
        radio_roundtrip.setChecked(roundtrip);
        radio_oneway.setChecked(oneway);

        // Five independent GETs. Each spinner stays empty until its list arrives, and until then
        // funSetJSONParameters refuses to save.
        funSetFrequency(frequencyId);
        funSetDriverClass(driverclassId);
        funSetDriverType(drivertypeId);
        funSetLocationType(pickLocId,dropLocId);
        funSetCountry(PickupCountryId, DropCountryId);

        setColor();

        // Needed for the same reason as the color update: the team run box was set without a
        // click.
        ShowTeamRun();
    }


    /**
     * Binds the five date and time fields, blocks keyboard input on them, opens a picker on click,
     * and creates the pickers preset to the current date and time. The start date and start time
     * pickers also refresh confirm-by.
     */
    private void AssignDateTimeField(){
        durdate = (EditText)mainview.findViewById(R.id.text_duration);
        startdate = (EditText)mainview.findViewById(R.id.text_start_date);
        starttime= (EditText) mainview.findViewById(R.id.text_start_time);
        enddate = (EditText) mainview.findViewById(R.id.text_end_date);
        endtime= (EditText) mainview.findViewById(R.id.text_end_time);

        // TYPE_NULL shows no soft keyboard, so the values come from the pickers in the fixed
        // formats that other methods split.
        durdate.setInputType(InputType.TYPE_NULL);
        startdate.setInputType(InputType.TYPE_NULL);
        starttime.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);
        endtime.setInputType(InputType.TYPE_NULL);

        // The listeners refer to dialogs created further down. This works because a listener only
        // runs on a later click, by which time the dialog exists.
        durdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                durDatePickerDialog.show();
            }
        });
        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog.show();
            }
        });
        starttime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimePickerDialog.show();
            }
        });
        enddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDatePickerDialog.show();
            }
        });
        endtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endTimePickerDialog.show();
            }
        });



        // One snapshot of the current time seeds all five pickers.
        Calendar newCalendar = Calendar.getInstance();
        durDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date part of newDate is formatted, so the time of day that getInstance
                // gives it has no effect.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                durdate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        startDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);

                startdate.setText(dateFormatter.format(newDate.getTime()));
                // Picking a start date moves confirm-by; end date and duration picks do not.
                CalculateConfirmDate();
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        endDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                enddate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        startTimePickerDialog = new TimePickerDialog(mainview.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Zero-pads both parts, so hour 7 and minute 5 become "07:05", the HH:mm form that
                // SetDetails writes and the save path splits.
                String hr,mn;
                if(selectedHour<10) hr="0"+String.valueOf(selectedHour);
                else hr=String.valueOf(selectedHour);

                if(selectedMinute<10) mn="0"+String.valueOf(selectedMinute);
                else mn=String.valueOf(selectedMinute);

                starttime.setText( hr + ":" + mn);
                CalculateConfirmDate();
            }
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);

        endTimePickerDialog = new TimePickerDialog(mainview.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The end time is formatted the same way but does not touch confirm-by.
                String hr,mn;
                if(selectedHour<10) hr="0"+String.valueOf(selectedHour);
                else hr=String.valueOf(selectedHour);

                if(selectedMinute<10) mn="0"+String.valueOf(selectedMinute);
                else mn=String.valueOf(selectedMinute);

                endtime.setText( hr + ":" + mn);
            }
        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);
    }

    /**
     * GETs driverClasses, builds driverClass with the placeholder first, attaches a new
     * SpinAdapter, and selects driverclassId when it is not 0. A JSONException is printed and
     * stops the method before the adapter is attached. A 440 retries with the same id after
     * Common.checkLogin(), or else opens login; a 401 opens login.
     */
    private void funSetDriverClass(final int driverclassId){
        String url= getResources().getString(R.string.web_api_url) + "driverClasses";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+ token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray driverClasses = response.getJSONArray("DriverClasses");

                        // One extra slot for the placeholder: 3 classes give 4 items, with server
                        // entry i stored at index i+1.
                        driverClass = new SpinnerItem[driverClasses.length() + 1];
                        driverClass[0] = new SpinnerItem();
                        driverClass[0].setVal(0);
                        driverClass[0].setText("--Select--");
                        // Build spinner items from json, after the placeholder at index 0
                        for(int i=0; i < driverClasses.length(); i++) {
                            driverClass[i+1] = new SpinnerItem();
                            JSONObject dclass = driverClasses.getJSONObject(i);
                            // An entry missing a key leaves that item's value or label at
                            // SpinnerItem's default.
                            if(dclass.has("DriverClassId")) driverClass[i+1].setVal(dclass.getInt("DriverClassId"));
                            if(dclass.has("DriverClassName")) driverClass[i+1].setText(dclass.getString("DriverClassName"));
                        }
                        final SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, driverClass);
                        Spinner driver_class = (Spinner)mainview. findViewById(R.id.driver_class);
                        driver_class.setAdapter(dcadapter);
                        // The position comes from the adapter's lookup by value. An id of 0 keeps
                        // position 0, the placeholder.
                        if(driverclassId!=0){
                            int spinnerPosition = dcadapter.getPositionbyVal(driverclassId);
                            driver_class.setSelection(spinnerPosition);
                        }

                    }catch(JSONException ex) { ex.printStackTrace(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    Common chklogin = new Common();

                    if (statusCode == 440)
                    {
                        // The retry carries the same id, so the stored class is still selected if
                        // the second attempt succeeds.
                        if(chklogin.checkLogin()){ funSetDriverClass(driverclassId);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same flow as funSetDriverClass, for runFrequencies into spin_freq. A frequency is only
     * required at save time when the recurring box is checked.
     */
    private void funSetFrequency(final int frequencyId){
        String url= getResources().getString(R.string.web_api_url) + "runFrequencies";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token","");
            client.addHeader("Authorization", "Bearer "+ token);

            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray frequencies = response.getJSONArray("RunFrequencies");

                        frequency = new SpinnerItem[frequencies.length() + 1];
                        frequency[0] = new SpinnerItem();
                        frequency[0].setVal(0);
                        frequency[0].setText("--Select--");
                        // Build spinner items from json, after the placeholder at index 0
                        for(int i=0; i < frequencies.length(); i++) {
                            frequency[i + 1] = new SpinnerItem();
                            JSONObject freq = frequencies.getJSONObject(i);
                            if(freq.has("RunFrequencyId")) frequency[i+1].setVal(freq.getInt("RunFrequencyId"));
                            if(freq.has("RunFrequencyName")) frequency[i+1].setText(freq.getString("RunFrequencyName"));
                        }
                        final SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, frequency);
                        Spinner spin_freq = (Spinner) mainview. findViewById(R.id.spin_freq);
                        spin_freq.setAdapter(dcadapter);
                        if(frequencyId!=0){
                            int spinnerPosition = dcadapter.getPositionbyVal(frequencyId);
                            spin_freq.setSelection(spinnerPosition);
                        }

                    }catch(JSONException ex) { ex.printStackTrace(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    Common chklogin = new Common();

                    if (statusCode == 440)
                    {
                        if(chklogin.checkLogin()){ funSetFrequency(frequencyId);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same flow, for driverTypesForRun, but the spinner is disabled after filling and gets a
     * listener that shows the trailer section for one driver type name. Here a JSONException is
     * swallowed without being printed.
     */
    private  void funSetDriverType(final int drivertypeid){
        String url = getResources().getString(R.string.web_api_url) + "driverTypesForRun";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token","");
            client.addHeader("Authorization", "Bearer "+ token);

            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray driverTypes = response.getJSONArray("DriverTypes");
                        driverType = new SpinnerItem[driverTypes.length() + 1];
                        driverType[0] = new SpinnerItem();
                        driverType[0].setVal(0);
                        driverType[0].setText("--Select--");
                        // Build spinner items from json, after the placeholder at index 0
                        for(int i=0; i < driverTypes.length(); i++) {
                            driverType[i + 1] = new SpinnerItem();
                            JSONObject dclass = driverTypes.getJSONObject(i);
                            if(dclass.has("DriverTypeId")) driverType[i+1].setVal(dclass.getInt("DriverTypeId"));
                            if(dclass.has("DriverTypeName")) driverType[i+1].setText(dclass.getString("DriverTypeName"));
                        }
                        final SpinAdapter dtadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, driverType);
                        Spinner driver_type = (Spinner) mainview.findViewById(R.id.driver_type);
                        driver_type.setAdapter(dtadapter);
                        // Disabled so that the run's stored type is shown but cannot be picked
                        // anew from this form. funSetJSONParameters still rejects the placeholder.
                        driver_type.setEnabled(false);
                        if(drivertypeid!=0){
                            int spinnerPosition = dtadapter .getPositionbyVal(drivertypeid);
                            driver_type.setSelection(spinnerPosition);
                        }

                        // The label match is exact and case-sensitive; every other type, the
                        // placeholder included, hides the trailer section.
                        driver_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                SpinnerItem dtype = (SpinnerItem) dtadapter.getItem(position);
                                final LinearLayout lyt_trailer= (LinearLayout) mainview.findViewById(R.id.lyt_trailer);
                                if(dtype.getText().toString().equals("Owner Operator W/ Authority")){
                                    lyt_trailer.setVisibility(lyt_trailer.VISIBLE);
                                }
                                else{ lyt_trailer.setVisibility(lyt_trailer.GONE);}
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapter) {
                            }
                        });

                    }catch(JSONException ex) { }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    Common chklogin = new Common();

                    if (statusCode == 440)
                    {
                        if(chklogin.checkLogin()){ funSetDriverType(drivertypeid);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same flow, for locationTypes, but one adapter serves both the pickup and drop-off spinners,
     * and each spinner gets its own stored id selected.
     */
    private  void funSetLocationType(final int picklocid,final int droplocid){
        String url = getResources().getString(R.string.web_api_url) + "locationTypes";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token","");
            client.addHeader("Authorization", "Bearer "+ token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray LocTypes = response.getJSONArray("LocationTypes");
                        LocType = new SpinnerItem[LocTypes.length() + 1];
                        LocType[0] = new SpinnerItem();
                        LocType[0].setVal(0);
                        LocType[0].setText("--Select--");
                        // Build spinner items from json, after the placeholder at index 0
                        for(int i=0; i < LocTypes.length(); i++) {
                            LocType[i + 1] = new SpinnerItem();
                            JSONObject dclass = LocTypes.getJSONObject(i);
                            if(dclass.has("LocationTypeId")) LocType[i+1].setVal(dclass.getInt("LocationTypeId"));
                            if(dclass.has("LocationTypeName")) LocType[i+1].setText(dclass.getString("LocationTypeName"));
                        }
                        // Each Spinner keeps its own selected position, so sharing the adapter
                        // does not tie the two selections together.
                        final SpinAdapter locadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, LocType);
                        Spinner pick_type = (Spinner) mainview.findViewById(R.id.pick_loc_type);
                        pick_type.setAdapter(locadapter);
                        Spinner drop_type = (Spinner) mainview.findViewById(R.id.drop_loc_type);
                        drop_type.setAdapter(locadapter);

                        if(picklocid!=0){
                            int spinnerPosition = locadapter.getPositionbyVal(picklocid);
                            pick_type.setSelection(spinnerPosition);
                        }
                        if(droplocid!=0){
                            int spinnerPosition = locadapter.getPositionbyVal(droplocid);
                            drop_type.setSelection(spinnerPosition);
                        }
                    }catch(JSONException ex) { ex.printStackTrace(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    Common chklogin = new Common();

                    if (statusCode == 440)
                    {
                        if(chklogin.checkLogin()){ funSetLocationType(picklocid,droplocid);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same shared-adapter flow for countries, for the pickup and drop-off country spinners; ids of
     * 0 leave the placeholder.
     */
    private  void funSetCountry(final int pickctryid,final int dropctryid){
        String url = getResources().getString(R.string.web_api_url) + "countries";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+ token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray Countries = response.getJSONArray("Countries");
                        Country = new SpinnerItem[Countries.length() + 1];
                        Country[0] = new SpinnerItem();
                        Country[0].setVal(0);
                        Country[0].setText("--Select--");
                        // Build spinner items from json, after the placeholder at index 0
                        for(int i=0; i < Countries.length(); i++) {
                            Country[i + 1] = new SpinnerItem();
                            JSONObject dclass = Countries.getJSONObject(i);
                            if(dclass.has("CountryId")) Country[i+1].setVal(dclass.getInt("CountryId"));
                            if(dclass.has("CountryName")) Country[i+1].setText(dclass.getString("CountryName"));
                        }
                        final SpinAdapter ctryadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, Country);
                        Spinner pick_type = (Spinner) mainview.findViewById(R.id.pick_country);
                        pick_type.setAdapter(ctryadapter);
                        Spinner drop_type = (Spinner) mainview.findViewById(R.id.drop_country);
                        drop_type.setAdapter(ctryadapter);

                        if(pickctryid!=0){
                            int spinnerPosition = ctryadapter.getPositionbyVal(pickctryid);
                            pick_type.setSelection(spinnerPosition);
                        }
                        if(dropctryid!=0){
                            int spinnerPosition = ctryadapter.getPositionbyVal(dropctryid);
                            drop_type.setSelection(spinnerPosition);
                        }
                    }catch(JSONException ex) { ex.printStackTrace(); }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    Common chklogin = new Common();

                    if (statusCode == 440)
                    {
                        if(chklogin.checkLogin()){ funSetCountry(pickctryid,dropctryid);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Validates the form in a fixed order and stops at the first problem, marking that field and
     * returning false. When every check passes it builds saveJsonParams from the views and returns
     * true. Spinner placeholders (value 0) are left out of the body; dates are sent as
     * yyyy-MM-ddTHH:mm:ss and confirm-by as yyyy-MM-ddTHH:mm.
     */
    private boolean funSetJSONParameters(){
        boolean ret=false;

        // getSelectedItem returns null while a spinner has no adapter, which means its lookup GET
        // has not succeeded yet; that case is checked further down.
        Spinner driver_class = (Spinner)mainview. findViewById(R.id.driver_class);
        SpinnerItem driverclass = (SpinnerItem) driver_class.getSelectedItem();

        Spinner driver_type = (Spinner)mainview. findViewById(R.id.driver_type);
        SpinnerItem drivertype = (SpinnerItem) driver_type.getSelectedItem();

        Spinner pick_loc_type = (Spinner)mainview. findViewById(R.id.pick_loc_type);
        SpinnerItem pickloctype = (SpinnerItem) pick_loc_type.getSelectedItem();

        Spinner pick_country = (Spinner)mainview. findViewById(R.id.pick_country);
        SpinnerItem pickcountry = (SpinnerItem) pick_country.getSelectedItem();

        Spinner drop_loc_type = (Spinner)mainview. findViewById(R.id.drop_loc_type);
        SpinnerItem droploctype = (SpinnerItem) drop_loc_type.getSelectedItem();

        Spinner drop_country = (Spinner)mainview. findViewById(R.id.drop_country);
        SpinnerItem dropcountry = (SpinnerItem) drop_country.getSelectedItem();

        Spinner spin_freq = (Spinner)mainview. findViewById(R.id.spin_freq);
        // This local hides the frequency array field; the field itself is not touched here.
        SpinnerItem frequency = (SpinnerItem) spin_freq.getSelectedItem();

        final CheckBox chk_rec= (CheckBox) mainview.findViewById(R.id.chk_rec);
        final CheckBox chk_trailer= (CheckBox) mainview.findViewById(R.id.chk_trailer);
        final CheckBox chk_criminal= (CheckBox) mainview.findViewById(R.id.chk_criminal_check);
        final CheckBox chk_team_run= (CheckBox) mainview.findViewById(R.id.chk_team_run);

        EditText text_run_title= (EditText) mainview.findViewById(R.id.text_run_title);
        EditText text_no_stops= (EditText) mainview.findViewById(R.id.text_no_stops);
        EditText text_equip_type= (EditText) mainview.findViewById(R.id.text_equip_type);
        EditText text_start_date= (EditText) mainview.findViewById(R.id.text_start_date);
        EditText text_duration= (EditText) mainview.findViewById(R.id.text_duration);
        EditText text_start_time= (EditText) mainview.findViewById(R.id.text_start_time);
        EditText text_end_date= (EditText) mainview.findViewById(R.id.text_end_date);
        EditText text_end_time= (EditText) mainview.findViewById(R.id.text_end_time);
        EditText text_load_desc= (EditText) mainview.findViewById(R.id.text_load_desc);
        EditText text_pick_contact_name= (EditText) mainview.findViewById(R.id.text_pick_contact_name);
        EditText text_pick_contact_phone= (EditText) mainview.findViewById(R.id.text_pick_contact_phone);
        EditText text_pick_add1= (EditText) mainview.findViewById(R.id.text_pick_add1);
        EditText text_pick_zip= (EditText) mainview.findViewById(R.id.text_pick_zip);
        EditText text_pick_city= (EditText) mainview.findViewById(R.id.text_pick_city);
        EditText text_pick_state= (EditText) mainview.findViewById(R.id.text_pick_state);
        EditText text_drop_contact_name= (EditText) mainview.findViewById(R.id.text_drop_contact_name);
        EditText text_drop_contact_phone= (EditText) mainview.findViewById(R.id.text_drop_contact_phone);
        EditText text_drop_add1= (EditText) mainview.findViewById(R.id.text_drop_add1);
        EditText text_drop_zip= (EditText) mainview.findViewById(R.id.text_drop_zip);
        EditText text_drop_city= (EditText) mainview.findViewById(R.id.text_drop_city);
        EditText text_drop_state= (EditText) mainview.findViewById(R.id.text_drop_state);
        EditText text_special_inst= (EditText) mainview.findViewById(R.id.text_special_inst);
        EditText text_hiring_criteria= (EditText) mainview.findViewById(R.id.text_hiring_criteria);
        EditText text_conf_within= (EditText) mainview.findViewById(R.id.text_conf_within);
        EditText text_conf_by= (EditText) mainview.findViewById(R.id.text_conf_by);

        RadioButton radio_roundtrip= (RadioButton) mainview.findViewById(R.id.radio_roundtrip);
        RadioButton radio_oneway= (RadioButton) mainview.findViewById(R.id.radio_oneway);

        RadioButton radio_1 = (RadioButton) mainview.findViewById(R.id.radio_1);
        RadioButton radio_2 = (RadioButton) mainview.findViewById(R.id.radio_2);

        // The title is trimmed only for the emptiness check; it is sent as typed.
        String RunTitle=text_run_title.getText().toString();

        String RunStops=text_no_stops.getText().toString();


        // Each check returns at once, so the user sees one error at a time, in this order.
        if(RunTitle.trim().equals("")){
            text_run_title.setError("Run title is required");
            ret=false;
            return ret;
        }
        if(text_start_date.getText().toString().trim().equals("")){
            text_start_date.setError("Run start date is required");
            return ret;
        }
        if(text_end_date.getText().toString().trim().equals("")){
            text_end_date.setError("Run end date is required");
            return ret;
        }

        // Splits MM/dd/yyyy into month, day and year parts.
        String[] sdate = text_start_date.getText().toString().split("/");

        String[] stime;
        // An empty time counts as midnight in the body.
        if(text_start_time.getText().toString().equals("")) stime="00:00".toString().split(":");
        else stime = text_start_time.getText().toString().split(":");

        String[] edate = text_end_date.getText().toString().split("/");

        String[] etime;
        if (text_end_time.getText().toString().equals("")) etime="00:00".toString().split(":");
        else etime = text_end_time.getText().toString().split(":");



        // Reorders the parts into ISO-style text: a date in MM/dd/yyyy with time 08:30 gives
        // yyyy-MM-ddT08:30:00, with seconds always 00.
        String RunStart=sdate[2]+"-" +sdate[0]+"-" +sdate[1]+"T"+stime[0]+":"+stime[1]+":"+"00";
        String RunEnd=edate[2]+"-" +edate[0]+"-" +edate[1]+"T"+etime[0]+":"+etime[1]+":"+"00";


        // Check for future start date
        String RunStartDateForValidation = text_start_date.getText().toString() + " "+ text_start_time.getText().toString();
        String RunEndDateForValidation = text_end_date.getText().toString() + " "+ text_end_time.getText().toString();

        // The legacy Date(String) constructor parses "MM/dd/yyyy HH:mm" in the local time zone. A
        // start equal to or before the current moment is rejected.
        if(new Date(RunStartDateForValidation).compareTo(new Date())<= 0)
        {
            text_start_date.setError("Run start date should be future date!");
            ret=false;
            return ret;
        }

        // Only an end strictly before the start fails, so equal start and end pass. The error is
        // shown on the start date field.
        if(new Date(RunStartDateForValidation).compareTo(new Date(RunEndDateForValidation))> 0)
        {
            text_start_date.setError("Run end date should be greater start date!");
            ret=false;
            return ret;
        }

        // Any spinner whose list has not loaded has no selection. Frequency is only needed for
        // recurring runs. This returns false without marking a field.
        if(driverclass==null || drivertype==null || pickloctype==null || pickcountry==null
                || droploctype==null || dropcountry==null || (chk_rec.isChecked() && frequency==null)){
            Toast.makeText(mainview.getContext(), "Lists are still loading, please try again", Toast.LENGTH_SHORT).show();
            return ret;
        }
        // The selected row's TextView gets the error icon, red text and a prompt in place of the
        // placeholder label. Only the displayed row changes.
        if(drivertype.getVal()==0){
            TextView errorText = (TextView) driver_type.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select driver type");
            ret=false;
            return ret;
        }
        if(chk_rec.isChecked()){
            if(frequency.getVal()==0){
                TextView errorText = (TextView) spin_freq.getSelectedView();
                errorText.setError("anything here, just to add the icon");
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText("Select frequency");
                ret=false;
                return ret;
            }
            // Recurring runs are limited to 30 days. toDays truncates, so 30 days and 23 hours
            // counts as 30 and passes, while 31 days fails.
            long diffInMillisec = (new Date(RunEndDateForValidation).getTime()) - (new Date(RunStartDateForValidation).getTime());
            long days = TimeUnit.MILLISECONDS.toDays(diffInMillisec);
            if(days>30){
                text_end_date.setError("Run duration cannot be more than 30 days");
                ret=false;
                return ret;
            }

        }

        if(driverclass.getVal()==0){
            TextView errorText = (TextView)driver_class.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select driver class");
            ret=false;
            return ret;
        }
        // A team run needs one of the two driver counts chosen.
        if(chk_team_run.isChecked()){
            if(!radio_1.isChecked() && !radio_2.isChecked()){
                radio_1.setError("Number of Drivers required");
                ret=false;
                return ret;
            }
        }

        if(!RunStops.trim().equals("")){
            // Compared as a number: with the default limit, "30" passes and "31" fails. An empty
            // stop count skips the check and is sent as "".
            if(Double.parseDouble(RunStops)>MaxNoStops){
                text_no_stops.setError("Number of Stops should be less than " + String.valueOf(MaxNoStops));
                ret=false;
                return ret;
            }
        }

        // Load description and the four pickup address parts are required for every run.
        if(text_load_desc.getText().toString().equals("")){
            text_load_desc.setError("Load Description is required!");
            ret=false;
            return ret;
        }
        if(text_pick_add1.getText().toString().equals("")){
            text_pick_add1.setError("Pick Address is required!");
            ret=false;
            return ret;
        }
        if(text_pick_zip.getText().toString().equals("")){
            text_pick_zip.setError("Pick Zip is required!");
            ret=false;
            return ret;
        }
        if(text_pick_city.getText().toString().equals("")){
            text_pick_city.setError("Pick City is required!");
            ret=false;
            return ret;
        }
        if(text_pick_state.getText().toString().equals("")){
            text_pick_state.setError("Pick State is required!");
            ret=false;
            return ret;
        }
        // Drop-off address parts are required unless round trip is checked, so a run with neither
        // radio checked needs them too. These are the labels setColor turns red for one way.
        if(!radio_roundtrip.isChecked()){
            if(text_drop_add1.getText().toString().equals("")){
                text_drop_add1.setError("Drop Address is required!");
               return ret;
            }
            if(text_drop_zip.getText().toString().equals("")){
                text_drop_zip.setError("Drop Zip is required!");
                return ret;
            }
            if(text_drop_city.getText().toString().equals("")){
                text_drop_city.setError("Drop City is required!");
               return ret;
            }
            if(text_drop_state.getText().toString().equals("")){
                text_drop_state.setError("Drop State is required!");
               return ret;
            }
        }

        // Phone numbers are optional, but a non-empty one must pass Common.isValidMobile.
        if(!text_pick_contact_phone.getText().toString().equals("") && !Common.isValidMobile(text_pick_contact_phone.getText().toString())){
            text_pick_contact_phone.setError("Phone # is not valid!");
            ret=false;
            return ret;
        }
        if(!text_drop_contact_phone.getText().toString().equals("") && !Common.isValidMobile(text_drop_contact_phone.getText().toString())){
            text_drop_contact_phone.setError("Phone # is not valid!");
            ret=false;
            return ret;
        }
        try {
            String confbydate="";

            // Converts the displayed MM/dd/yyyy HH:mm to yyyy-MM-ddTHH:mm. If the field is empty
            // or cannot be parsed, confirm-by is sent as "".
            try{
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                Date date = simpleDateFormat.parse(text_conf_by.getText().toString());
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                confbydate = simpleDateFormat2.format(date).replace(" ", "T");
            }
            catch (Exception e){}

            saveJsonParams = new JSONObject();
            // Editable values are stored as objects and written out as their text when SaveData or
            // CloneRun serialises the body.
            saveJsonParams.put("RunTitle", text_run_title.getText());
            saveJsonParams.put("LoadDescription", text_load_desc.getText());

            saveJsonParams.put("PickUpContactName", text_pick_contact_name.getText());
            saveJsonParams.put("PickUpContactPhone", text_pick_contact_phone.getText());
            saveJsonParams.put("DropOffContactName", text_drop_contact_name.getText());
            saveJsonParams.put("DropOffContactPhone", text_drop_contact_phone.getText());

            saveJsonParams.put("RunStart", RunStart);
            saveJsonParams.put("RunEnd", RunEnd);
            saveJsonParams.put("RunStops", text_no_stops.getText().toString());
            saveJsonParams.put("IsTrailerProvided", chk_trailer.isChecked());
            saveJsonParams.put("IsTeamRun", chk_team_run.isChecked());

            // Sent even for runs that are not team runs: 2 only when the second radio is checked,
            // otherwise 1.
            if(radio_2.isChecked()) saveJsonParams.put("TeamSize", 2);
            else saveJsonParams.put("TeamSize", 1);

            saveJsonParams.put("EquipmentType", text_equip_type.getText().toString());
            saveJsonParams.put("SpecialInstructions", text_special_inst.getText().toString());

            saveJsonParams.put("HiringCriteria", text_hiring_criteria.getText().toString());
            saveJsonParams.put("RunDuration", text_duration.getText().toString());

            saveJsonParams.put("CriminalBackgroundCheckRequired", chk_criminal.isChecked());
            // Only the round-trip radio is sent; one way is implied by false.
            saveJsonParams.put("IsRoundTrip", radio_roundtrip.isChecked());
            saveJsonParams.put("ConfirmationWithin", text_conf_within.getText().toString());
            saveJsonParams.put("ConfirmationByDate", confbydate);

            // Ids of 0 belong to the placeholder and are left out. Driver class and driver type
            // cannot be 0 here, because both were checked above.
            if(driverclass.getVal() !=0){
                JSONObject driverClass = new JSONObject();
                driverClass.put("DriverClassId", driverclass.getVal());
                saveJsonParams.put("DriverClass",driverClass );
            }
            if(drivertype.getVal() !=0){
                JSONObject driverType = new JSONObject();
                driverType.put("DriverTypeId", drivertype.getVal());
                saveJsonParams.put("DriverType",driverType );
            }
            if(pickloctype.getVal() !=0){
                JSONObject PickUpLocationType = new JSONObject();
                PickUpLocationType.put("LocationTypeId", pickloctype.getVal());
                saveJsonParams.put("PickUpLocationType",PickUpLocationType );
            }
            if(droploctype.getVal() !=0){
                JSONObject DropOffLocationType = new JSONObject();
                DropOffLocationType.put("LocationTypeId", droploctype.getVal());
                saveJsonParams.put("DropOffLocationType",DropOffLocationType );
            }
            // Both address objects are always sent, even an empty drop-off address on a round
            // trip. The country is nested only when one is chosen.
            JSONObject PickUpAddress = new JSONObject();
            PickUpAddress.put("Address1", text_pick_add1.getText());
            PickUpAddress.put("City", text_pick_city.getText());
            PickUpAddress.put("ZipCode", text_pick_zip.getText());
            PickUpAddress.put("StateCode", text_pick_state.getText());
            if(pickcountry.getVal() !=0){
                JSONObject pickCountry = new JSONObject();
                pickCountry.put("CountryId", pickcountry.getVal());
                PickUpAddress.put("Country",pickCountry );
            }
            saveJsonParams.put("PickUpAddress", PickUpAddress);

            JSONObject DropOffAddress = new JSONObject();
            DropOffAddress.put("Address1", text_drop_add1.getText());
            DropOffAddress.put("City", text_drop_city.getText());
            DropOffAddress.put("ZipCode", text_drop_zip.getText());
            DropOffAddress.put("StateCode", text_drop_state.getText());
            if(dropcountry.getVal() !=0){
                JSONObject dropCountry = new JSONObject();
                dropCountry.put("CountryId", dropcountry.getVal());
                DropOffAddress.put("Country",dropCountry );
            }
            saveJsonParams.put("DropOffAddress", DropOffAddress);
        }
        catch(JSONException e )
        { e.printStackTrace(); }

        ret=true;
        return ret;
    }

    /**
     * Runs only when funSetJSONParameters passes. It sends the body as a PUT to Url and, on
     * success, opens RunDetailEditTabActivity on its "Pay Method" tab with the run ids and Url.
     * Failures only show a toast; unlike the GETs, it has no 440 or 401 handling.
     */
    private void SaveData(){
        if(funSetJSONParameters()){
            try {
                mDialog.show();
                AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token= settings.getString("Token","");
                client.addHeader("Authorization", "Bearer "+ token);
                // The body is encoded as UTF-8 and sent with an application/json content type in
                // the put call below.
                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                client.put(mainview.getContext(), this.Url, entity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(mainview.getContext(), "Run Updated Successfully", Toast.LENGTH_SHORT).show();


                        try {
                            // If the response has no RunId, the current RunId is kept and
                            // navigation still happens.
                            RunId= response.getInt("RunId");
                        } catch (JSONException ex) { ex.printStackTrace(); }

                        Intent intent = new Intent(mainview.getContext(), RunDetailEditTabActivity.class);
                        intent.putExtra("position","Pay Method");
                        intent.putExtra("RunId",RunId);
                        intent.putExtra("RunAdId",RunAdId);
                        intent.putExtra("Url",Url);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                        mDialog.dismiss();
                        Toast.makeText(mainview.getContext(), "Error saving details." +  (error != null ? error.toString() : String.valueOf(throwable)), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch (UnsupportedCharsetException e1) { e1.printStackTrace(); }
        }

    }


    /**
     * Looks a zip code up and copies the answer's State and City into the pickup fields when type
     * is "pick" in any letter case, or into the drop-off fields otherwise. Keys missing from the
     * answer leave the existing text. Failures follow the same 440 and 401 handling as the other
     * GETs, retrying with the same arguments.
     */
    private void FillDetailsonZip(final String type, final String ZipCode){
        String url= getResources().getString(R.string.web_api_url) + "zipCodes" + "?zipCode="+ ZipCode;
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token","");
            client.addHeader("Authorization", "Bearer "+ token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if(type.equalsIgnoreCase("pick")) {
                        EditText text_pick_city = (EditText) mainview.findViewById(R.id.text_pick_city);
                        EditText text_pick_state = (EditText) mainview.findViewById(R.id.text_pick_state);
                        try {
                            if (response.has("State")) text_pick_state.setText(response.getString("State"));
                            if (response.has("City")) text_pick_city.setText(response.getString("City"));

                        } catch (JSONException e) { e.printStackTrace(); }
                    }
                    else{
                        EditText text_drop_city= (EditText) mainview.findViewById(R.id.text_drop_city);
                        EditText text_drop_state= (EditText) mainview.findViewById(R.id.text_drop_state);
                        try {
                            if (response.has("State")) text_drop_state.setText(response.getString("State"));
                            if (response.has("City")) text_drop_city.setText(response.getString("City"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    Common chklogin = new Common();

                    if (statusCode == 440)
                    {
                        // The retry keeps both type and zip, so the answer still lands on the side
                        // that asked.
                        if(chklogin.checkLogin()){ FillDetailsonZip(type, ZipCode);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When one way is checked, the four drop-off address labels turn red; these are the fields
     * funSetJSONParameters requires in that case. Otherwise the labels take the default color of
     * the drop-off phone label.
     */
    private void setColor(){
        RadioButton radio_oneway= (RadioButton) mainview.findViewById(R.id.radio_oneway);

        TextView lbl_drop_contact_name= (TextView) mainview.findViewById(R.id.lbl_drop_contact_name);
        TextView lbl_drop_contact_phone= (TextView) mainview.findViewById(R.id.lbl_drop_contact_phone);
        TextView lbl_drop_add1= (TextView) mainview.findViewById(R.id.lbl_drop_add1);
        TextView lbl_drop_zip= (TextView) mainview.findViewById(R.id.lbl_drop_zip);
        TextView lbl_drop_city= (TextView) mainview.findViewById(R.id.lbl_drop_city);
        TextView lbl_drop_state= (TextView) mainview.findViewById(R.id.lbl_drop_state);
        TextView lbl_drop_loc_type= (TextView) mainview.findViewById(R.id.lbl_drop_loc_type);
        // setColor never recolors the phone label, so it still carries the layout's original label
        // color.
        ColorStateList oldColors = lbl_drop_contact_phone.getTextColors();
        if(radio_oneway.isChecked()){

            lbl_drop_add1.setTextColor(getResources().getColor(R.color.red));
            lbl_drop_zip.setTextColor(getResources().getColor(R.color.red));
            lbl_drop_city.setTextColor(getResources().getColor(R.color.red));
            lbl_drop_state.setTextColor(getResources().getColor(R.color.red));

        }
        else{
            lbl_drop_add1.setTextColor(oldColors.getDefaultColor());
            lbl_drop_zip.setTextColor(oldColors.getDefaultColor());
            lbl_drop_city.setTextColor(oldColors.getDefaultColor());
            lbl_drop_state.setTextColor(oldColors.getDefaultColor());
        }
    }

    /**
     * Sets confirm-by to the start date and time minus the hours in the confirmation field. An
     * empty start time counts as 00:00 and an empty hours field as 0.
     */
    private void CalculateConfirmDate(){
        EditText text_conf_within= (EditText) mainview.findViewById(R.id.text_conf_within);
        EditText text_conf_by= (EditText) mainview.findViewById(R.id.text_conf_by);

        // Nothing to calculate from until a start date is chosen
        if(startdate.getText().toString().equals("")) return;

        String[] sdate = startdate.getText().toString().split("/");

        String[] stime;
        if(starttime.getText().toString().equals("")) stime="00:00".toString().split(":");
        else stime = starttime.getText().toString().split(":");

        Calendar newDate = Calendar.getInstance();
        // The month is reduced by 1 for Calendar's zero-based months. Seconds and milliseconds
        // come from the current time but are dropped by the output format.
        newDate.set(Integer.parseInt(sdate[2]), Integer.parseInt(sdate[0]) - 1, Integer.parseInt(sdate[1]), Integer.parseInt(stime[0]), Integer.parseInt(stime[1]));


        int confwithin=0;
        // Negated so that add subtracts. Calendar.add carries across days: a 02:00 start with 5
        // hours gives 21:00 on the previous day.
        if(!text_conf_within.getText().toString().equals("")) confwithin=(-1)*Integer.parseInt(text_conf_within.getText().toString());
        newDate.add(Calendar.HOUR_OF_DAY, confwithin);

        SimpleDateFormat datetimeFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        text_conf_by.setText(datetimeFormatter.format(newDate.getTime()));
    }

    /**
     * Validates like SaveData, then POSTs the same body to cloneRuns/RunId. On success it reads
     * the new RunId, builds that run's runs/ URL and opens RunDetailEditTabActivity with it; a
     * response without RunId ends in the catch and nothing opens. Failures only show a toast.
     */
    private void CloneRun(){
        if(funSetJSONParameters()){
            try {
                mDialog.show();
                AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token= settings.getString("Token","");
                client.addHeader("Authorization", "Bearer "+ token);

                // Uses the RunId of the loaded run, so the server copies that run with the edited
                // values.
                String url = getResources().getString(R.string.web_api_url) + "cloneRuns/" + RunId;
                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                client.post(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(mainview.getContext(), "Run Cloned Successfully", Toast.LENGTH_SHORT).show();


                        try {
                            RunId= response.getInt("RunId");
                            // Points the next screen at the newly created run instead of the run
                            // loaded here.
                            String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId;

                            Intent intent = new Intent(mainview.getContext(), RunDetailEditTabActivity.class);
                            intent.putExtra("position","Pay Method");
                            intent.putExtra("RunId",RunId);
                            intent.putExtra("RunAdId",RunAdId);
                            intent.putExtra("Url",url);
                            startActivity(intent);

                        } catch (JSONException ex) { ex.printStackTrace(); }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                        mDialog.dismiss();
                        Toast.makeText(mainview.getContext(), "Error saving details." +  (error != null ? error.toString() : String.valueOf(throwable)), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch (UnsupportedCharsetException e1) { e1.printStackTrace(); }
        }

    }

    /**
     * GETs the run ad config values, sending EstPay as estimatedPayPerDriver and NoStops as
     * numberOfDays, and stores the stop limit from the answer. Failures show a toast and then
     * follow the 440 and 401 handling shared by the other GETs.
     */
    private void FindEstCost(final String EstPay, final String NoStops){
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            mDialog.show();
            SharedPreferences settings = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token= settings.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+ token);

            String url= getResources().getString(R.string.web_api_url) + "runAD/getRunADConfigValues?estimatedPayPerDriver=" + EstPay + "&numberOfDays=" + NoStops;
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                    mDialog.dismiss();
                    // Only this value is used from the response; it becomes the limit checked when
                    // saving.
                    MaxNoStops= response.optInt("Maximum_No_Of_Stops_During_Run");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();

                    if (statusCode == 440) // Check if session expired
                    {
                        // The retry reuses the same query values and shows the dialog again.
                        if(chklogin.checkLogin()){ FindEstCost(EstPay,NoStops);}
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401) // Unauthorized access
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
