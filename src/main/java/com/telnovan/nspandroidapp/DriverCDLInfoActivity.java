/*
 * Shows a driver's licence section: suspension or revocation rows, CDL licence rows, driver class
 * and type spinners, owner-operator fields and a checklist of job types, and saves the editable
 * part back to the web API. onCreateView starts several asynchronous GET requests, and their
 * callbacks fill the spinners and inflate rows into container layouts found through mainview.
 * SetDetails records the loaded driver type in currDriverType and currDriverId and reloads both
 * spinners so they can preselect the stored ids. Saving runs SaveData, which calls
 * funSetJSONParameters to validate and build saveJsonParams, may ask for confirmation, then calls
 * Save, which chains SaveJobType and may chain ValidateDriver. Each request sends a bearer token
 * read from the "Login" preferences, and most failure handlers retry on 440 when Common.checkLogin
 * passes and otherwise open LoginActivity, which they also open on 401.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state lives in the fields below, shared between onCreateView, the network
 * callbacks and the save path.
 */
public class DriverCDLInfoActivity extends Fragment
{
    /**
     * Root view inflated in onCreateView; every findViewById, Toast and Intent context in this
     * class goes through it, so nothing here works before onCreateView has run.
     */
    View mainview;
    /**
     * Spinner data built from the server lists; index 0 always holds a "--Select--" entry with
     * value 0, which funSetJSONParameters treats as nothing selected.
     */
    SpinnerItem[] driverClass, driverType;
    /**
     * saveJsonParams is rebuilt by funSetJSONParameters on each valid save attempt, may be patched
     * by the re-approval dialog in SaveData, and is serialised by Save as the request body.
     */
    JSONObject saveJsonParams,saveJsonParamsCDL;
    /**
     * One progress dialog shared by several loads; each of them shows it and each dismisses it, so
     * it is hidden by whichever of those requests finishes first.
     */
    ProgressDialog mDialog;
    /**
     * Driver id taken from the fragment arguments (0 when absent); sent in the save body and
     * passed to the edit activities.
     */
    int DriverId;
    ListView mainListView;
    private SimpleDateFormat dateFormatter;
    /**
     * Name of the driver type the server currently holds, filled in by SetDetails; stays empty
     * until that response arrives, and SaveData compares it with the new selection.
     */
    String currDriverType = "";
    /**
     * Id of the driver type the server currently holds, set together with currDriverType; the
     * re-approval path writes it back as DriverType so the approved type stays in place.
     */
    int currDriverId = 0;

    /**
     * Inflates the layout, wires the buttons and scroll views, then starts all the loads; the
     * method returns before any response arrives, and the callbacks fill the view later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainview = inflater.inflate(R.layout.activity_driver_cdlinfo, container, false);
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle.
        DriverId = getArguments().getInt("DriverId", 0);

        // Opens the suspension or revocation editor with gap id 0 rather than the id of an
        // existing row, which EditDriverLicenseGap passes when editing.
        ImageButton btn_add_susp = (ImageButton) mainview.findViewById(R.id.btn_add_susp);
        btn_add_susp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mainview.getContext(),DriverSuspensionRevocationEditActivity.class);
                intent.putExtra("DriverId", DriverId);
                intent.putExtra("DriverLicenseGapId", 0);
                startActivity(intent);
            }
        });

        // Opens the CDL editor with licence id 0, the counterpart of the existing-row id that
        // EditDriverCDL passes.
        ImageButton btn_add_cdl = (ImageButton) mainview.findViewById(R.id.btn_add_cdl);
        btn_add_cdl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mainview.getContext(),DriverCDLInfoEditActivity.class);
                intent.putExtra("DriverId", DriverId);
                intent.putExtra("DriverLicenseId", 0);
                startActivity(intent);
            }
        });


        // First load of both spinners with no preselection, so the form has choices even before
        // the driver details arrive; SetDetails loads them again with the stored ids.
        funSetDriverClass(0);
        funSetDriverType(0);

        Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveData();
            }
        });

        // The inner scroll views sit inside another scrolling container; asking the parent not to
        // intercept touches lets the inner list scroll on its own, and returning false leaves the
        // event for the ScrollView itself to handle.
        ScrollView scrollsusprevoc = (ScrollView)  mainview.findViewById(R.id.scrollsusprevoc);
        scrollsusprevoc.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        ScrollView scrollcdl= (ScrollView)  mainview.findViewById(R.id.scrollcdl);
        scrollcdl.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // The owner-operator fields start hidden; the driver type spinner's listener shows them
        // only for the "Owner Operator W/ Authority" entry.
        LinearLayout lyt_oo = (LinearLayout) mainview.findViewById(R.id.lyt_oo);
        lyt_oo.setVisibility(View.GONE);

        // Shared base for the two list endpoints below; each call appends its own sub-path.
        String url = getResources().getString(R.string.web_api_url) + "drivers";
        funGetSuspRevoc(inflater, url + "/driverSuspensionsOrRevocations");

        // These four requests run at the same time, so their responses may arrive, and fill the
        // view, in any order.
        funGetCDLInfo(inflater, url + "/driverCDLInfos");
        GetDriverDetail();
        GetJobTypeList();

        return mainview;
    }

    /**
     * Fetches the job types available to the driver and adds one checkbox row per entry through
     * AddJobTypeRow; the rows are later read back by GetJobTypeIDs.
     */
    public void GetJobTypeList()
    {
        String url = getResources().getString(R.string.web_api_url) + "drivers/jobTypeList";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    JSONArray jobtyp;
                    try {
                        // If the key is missing or is not an array, the JSONException is swallowed
                        // and no rows are added.
                        jobtyp = response.getJSONArray("JobTypeDriverLists");
                        for(int i=0;i<jobtyp.length();i++) {
                            JSONObject jtitem = jobtyp.getJSONObject(i);
                            AddJobTypeRow(jtitem);
                        }
                    } catch (JSONException e) {
                    }
                }

                // On 440 a passing checkLogin repeats this same request, and a failing one opens
                // the login screen; a 401 always opens the login screen.
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            GetJobTypeList();
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                // Failures whose body is not JSON are routed to the JSON overload with a null
                // body, so both kinds get the same toast and login handling.
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });

        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates one job type row, copying the id into a text view that GetJobTypeIDs parses later
     * and the name into a visible label, and appends it to linearLayoutForm; a missing key leaves
     * that part of the row at its layout default.
     */
    public void AddJobTypeRow(JSONObject jobitem) {
        LinearLayout linearLayoutForm = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
        LinearLayout newView = (LinearLayout)View.inflate(mainview.getContext(),R.layout.distribution_list, null);
        CheckBox chk_dist_list = (CheckBox) newView.findViewById(R.id.chk_dist_list);
        TextView txt_dist_id = (TextView) newView.findViewById(R.id.txt_dist_id);
        TextView txt_dist_Name = (TextView) newView.findViewById(R.id.txt_dist_Name);

        if (jobitem.has("JobTypeId")) {
            try {
                txt_dist_id.setText(jobitem.getString("JobTypeId"));
            }
            catch (Exception e) {
            }
        }
        if (jobitem.has("JobTypeName")) {
            try {
                txt_dist_Name.setText(jobitem.getString("JobTypeName"));
            }
            catch (Exception e) {
            }
        }

        if (jobitem.has("IsAssigned")) {
            try {
                    // optString gives "null" for a JSON null, which leaves the box unchecked;
                    // otherwise optBoolean decides, so {"IsAssigned": true} checks the box.
                    chk_dist_list.setChecked(jobitem.optString("IsAssigned").toString().equals("null") ? false : jobitem.optBoolean("IsAssigned"));
            }
            catch (Exception e) {
            }
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }

    /**
     * Loads the driver's saved profile and hands the whole JSON object to SetDetails, which fills
     * the form and reloads the spinners.
     */
    public void GetDriverDetail()
    {
        String url = getResources().getString(R.string.web_api_url) + "drivers/personalDetails";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);
                }

                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            GetDriverDetail();
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });

        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the driver class list into the driver_class spinner, placing a placeholder first and
     * selecting driverclassId when it is not 0; it is called once from onCreateView and again from
     * SetDetails.
     */
    private void funSetDriverClass(final int driverclassId)  {
        String url = getResources().getString(R.string.web_api_url) + "driverClasses";
        AsyncHttpClient client = new AsyncHttpClient();

        try
        {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONArray driverClasses;
                    try {
                        driverClasses = response.getJSONArray("DriverClasses");
                        // The array is one longer than the server list; for example, 3 classes
                        // give 4 entries, with the placeholder at index 0 and the classes at 1 to
                        // 3.
                        driverClass = new SpinnerItem[driverClasses.length() + 1];
                        driverClass[0] = new SpinnerItem();
                        driverClass[0].setVal(0);
                        driverClass[0].setText("--Select--");


                        for (int i = 0; i < driverClasses.length(); i++) {
                            driverClass[i + 1] = new SpinnerItem();
                            JSONObject dclass = driverClasses.getJSONObject(i);
                            // A class without an id or name keeps the SpinnerItem defaults for
                            // that part.
                            if (dclass.has("DriverClassId"))
                                driverClass[i + 1].setVal(dclass.getInt("DriverClassId"));
                            if (dclass.has("DriverClassName"))
                                driverClass[i + 1].setText(dclass.getString("DriverClassName"));
                        }

                        // A new adapter is set on every call, so a later response replaces the
                        // choices and the selection left by an earlier one.
                        SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, driverClass);
                        Spinner driver_class = (Spinner) mainview.findViewById(R.id.driver_class);
                        driver_class.setAdapter(dcadapter);

                        // With id 0 the spinner keeps position 0, the placeholder; otherwise the
                        // adapter is asked for the position of the entry whose value matches the
                        // stored id.
                        if (driverclassId != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(driverclassId);
                            driver_class.setSelection(spinnerPosition);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                // Unlike the other loads this one never showed the progress dialog, so failure
                // only deals with the login states and shows no toast.
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            funSetDriverClass(driverclassId);
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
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
     * Loads the driver type list into the driver_type spinner in the same way as
     * funSetDriverClass, and also attaches the listener that shows or hides the owner-operator
     * fields.
     */
    private void funSetDriverType(final int drivertypeid)  {
        String url = getResources().getString(R.string.web_api_url) + "driverTypes";
        AsyncHttpClient client = new AsyncHttpClient();

        try
        {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONArray driverTypes;
                    try {
                        driverTypes = response.getJSONArray("DriverTypes");
                        // Length is the server count plus one; index 0 is the "--Select--" entry
                        // with value 0.
                        driverType = new SpinnerItem[driverTypes.length() + 1];
                        driverType[0] = new SpinnerItem();
                        driverType[0].setVal(0);
                        driverType[0].setText("--Select--");

                        for (int i = 0; i < driverTypes.length(); i++) {
                            driverType[i + 1] = new SpinnerItem();
                            JSONObject dclass = driverTypes.getJSONObject(i);
                            if (dclass.has("DriverTypeId"))
                                driverType[i + 1].setVal(dclass.getInt("DriverTypeId"));
                            if (dclass.has("DriverTypeName"))
                                driverType[i + 1].setText(dclass.getString("DriverTypeName"));
                        }

                        final SpinAdapter dtadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, driverType);
                        Spinner driver_type = (Spinner) mainview.findViewById(R.id.driver_type);
                        driver_type.setAdapter(dtadapter);

                        if (drivertypeid != 0) {
                            int spinnerPosition = dtadapter.getPositionbyVal(drivertypeid);
                            driver_type.setSelection(spinnerPosition);
                        }
                        // Visibility of lyt_oo follows the display text of the selected entry, not
                        // its id, so the comparison depends on the exact server name "Owner
                        // Operator W/ Authority".
                        driver_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                SpinnerItem dtype = (SpinnerItem) dtadapter.getItem(position);
                                LinearLayout lyt_oo = (LinearLayout) mainview.findViewById(R.id.lyt_oo);
                                if (dtype.getText().toString().equals("Owner Operator W/ Authority"))
                                    lyt_oo.setVisibility(View.VISIBLE);
                                else
                                    lyt_oo.setVisibility(View.GONE);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapter) {

                            }
                        });

                    } catch (JSONException ex) {
                    }

                }

                // On 440 the reload is repeated with the same preselection id when checkLogin
                // passes; otherwise the login screen opens, as it does on 401.
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            funSetDriverType(drivertypeid);
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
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
     * Entry point of the Save button: nothing is sent unless funSetJSONParameters accepts the form
     * and builds saveJsonParams.
     */
    private void SaveData()
    {
        if(funSetJSONParameters()) {
            Spinner driver_type = (Spinner) mainview.findViewById(R.id.driver_type);
            // Safe to cast and use here because funSetJSONParameters has already returned false if
            // this selection was null.
            final SpinnerItem drivertype = (SpinnerItem) driver_type.getSelectedItem();

            Boolean Approved  = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("Approved",false);
            // Confirmation is needed only when an approved driver switches into "Owner Operator W/
            // Authority" from any other type; every other combination saves at once.
            if(!currDriverType.equals("Owner Operator W/ Authority") && drivertype.getText().equals("Owner Operator W/ Authority") && Approved)
            {
                // The confirmation reuses the delete dialog layout with its buttons relabelled Yes
                // and No; choosing No closes it and sends nothing.
                final Dialog dialog = new Dialog(mainview.getContext());
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Are you sure?");
                TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                text_msg.setText("Changing Driver type will initiate the re-approval process. Are you sure you want to change Driver Type?");
                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setText("Yes");
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Builds a local timestamp in the form yyyy-MM-ddTHH:mm:ss by
                            // formatting with a space and replacing it with T.
                            SimpleDateFormat dateformate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                            String currDate = dateformate.format(new Date()).replace(" ","T");
                            // Rewrites the body so the approved type stays as DriverType while the
                            // new choice travels separately. For example, with currDriverId 2 and
                            // selected id 5 the body holds DriverType {"DriverTypeId": 2},
                            // UnApprovedDriverTypeId 5 and the submission timestamp.
                            saveJsonParams.remove("DriverType");

                            JSONObject driverType = new JSONObject();
                            driverType.put("DriverTypeId", currDriverId);
                            saveJsonParams.put("DriverType", driverType);
                            saveJsonParams.put("UnApprovedDriverTypeId", drivertype.getVal());
                            saveJsonParams.put("SubmittedForReApprovalDate",currDate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Save runs even if putting a field threw, so the body then holds whatever
                        // was written before the exception.
                        Save();
                        dialog.dismiss();
                    }
                });
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setText("No");
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else
                Save();
        }
    }

    /**
     * PUTs saveJsonParams to the driver update endpoint; on success it starts SaveJobType, records
     * the selected type name in preferences and moves on to the profile screen, or to
     * ValidateDriver for an unapproved owner-operator.
     */
    private void Save()
    {
        try
        {
            AsyncHttpClient client = new AsyncHttpClient();
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriver";
            // The body is the JSON text encoded as UTF-8; an unsupported charset error is only
            // printed, and then no request is sent.
            StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

            client.put(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The job type update is started here but not waited for; the toast and
                    // navigation below go ahead whatever its result.
                    SaveJobType();
                    Toast.makeText(mainview.getContext(), "Details Saved Successfully", Toast.LENGTH_SHORT).show();
                    Spinner driver_type = (Spinner) mainview.findViewById(R.id.driver_type);
                    final SpinnerItem drivertype = (SpinnerItem) driver_type.getSelectedItem();

                    SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor Ed = sp.edit();
                    // Stores the type name, not its id, under "DriverType" in the shared login
                    // preferences.
                    Ed.putString("DriverType", drivertype.getText());
                    Ed.commit();

                    Boolean Approved = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("Approved",false);
                    // Approved drivers go straight to the Skills/Equipment/Endorsements tab;
                    // unapproved owner-operators first go through ValidateDriver, which sends them
                    // to the same tab.
                    if(Approved) {
                        Intent intent = new Intent(mainview.getContext(), DriverProfileActivity.class);
                        intent.putExtra("position", "Skills/Equipment/Endorsements");
                        startActivity(intent);
                    }
                    else {
                        if (drivertype.getText().equals("Owner Operator W/ Authority")) {
                            ValidateDriver();
                        } else {
                            Intent intent = new Intent(mainview.getContext(), DriverProfileActivity.class);
                            intent.putExtra("position", "Skills/Equipment/Endorsements");
                            startActivity(intent);
                        }
                    }
                }
                // Failure shows the JSON body, which prints as "null" when the server sent none,
                // and leaves the user on this screen.
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    Toast.makeText(mainview.getContext(), "Error saving details. " + response, Toast.LENGTH_SHORT).show();
                }
            });
        } catch(UnsupportedCharsetException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Sends the ids of the checked job type rows as the body of a PUT. For example, rows with ids
     * 1, 2 and 3 where 1 and 3 are checked give the body "[1, 3]", which is also valid JSON array
     * text.
     */
    private void SaveJobType() {
        int[] Ids = GetJobTypeIDs();
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            String url = getResources().getString(R.string.web_api_url) + "drivers/updateJobTypes";
            StringEntity entity = new StringEntity(Arrays.toString(Ids));

            client.put(mainview.getContext(),url,entity,"application/json",new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }

                // On 440 the whole job type update is sent again when checkLogin passes;
                // otherwise, as on 401, the login screen opens.
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            SaveJobType();
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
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
     * Walks the rows added by AddJobTypeRow in display order and collects the ids of the checked
     * ones into a plain int array; with no rows or nothing checked it returns an empty array.
     */
    private int[] GetJobTypeIDs()
    {
        ArrayList<Integer> idarray=new ArrayList<Integer>();
        LinearLayout scrollViewlinerLayout = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
        for(int i=0;i<scrollViewlinerLayout.getChildCount();i++)
        {
            // Each child is cast to LinearLayout and searched for the row's checkbox and id text,
            // so anything else added to linearLayoutForm would need the same structure.
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
            CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
            TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);

            if(chk_driver.isChecked())
                idarray.add(Integer.parseInt(txt_driver_id.getText().toString()));
        }
        // Copies the boxed list into an int[] so Arrays.toString can produce the bracketed body.
        int[] Ids = new int[idarray.size()];
        for(int d=0;d<idarray.size();d++)
        {
            Ids[d]=idarray.get(d);
        }
        return Ids;
    }
    /**
     * Validates the form and, only when every check passes, builds a fresh saveJsonParams and
     * returns true; at most one error is marked per call.
     */
    private boolean funSetJSONParameters(){
        boolean res=false;

        Spinner driver_class = (Spinner) mainview.findViewById(R.id.driver_class);
        SpinnerItem driverclass = (SpinnerItem) driver_class.getSelectedItem();
        Spinner driver_type = (Spinner) mainview.findViewById(R.id.driver_type);
        SpinnerItem drivertype = (SpinnerItem) driver_type.getSelectedItem();
        // Either spinner can still be empty if its list request has not returned or failed, so
        // saving is refused until both lists are loaded.
        if (driverclass == null || drivertype == null)
        {
            Toast.makeText(mainview.getContext(), "Driver Class or Driver Type list is not loaded.", Toast.LENGTH_LONG).show();
            return false;
        }
        final CheckBox chk_team_run = (CheckBox) mainview.findViewById(R.id.chk_team_run);
        final EditText text_dotno = (EditText) mainview.findViewById(R.id.text_dotno);
        final EditText text_motor_no = (EditText) mainview.findViewById(R.id.text_motor_no);

        // Checks run in a fixed order: driver class, then driver type, then the DOT number for
        // owner-operators; the first failing check marks its field and the rest are skipped.
        if(driverclass.getVal()==0)
        {
            // The spinner's selected view is used as a TextView so it can show the error icon and
            // red text; the text stays changed until the spinner redraws that entry.
            TextView errorText = (TextView)driver_class.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select Driver Class");
        }
        else if(drivertype.getVal()==0)
        {
            TextView errorText = (TextView)driver_type.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select Driver Type");
        }
        else if(drivertype.getText().equals("Owner Operator W/ Authority") && text_dotno.getText().toString().trim().equals(""))
        {
            text_dotno.setError("Dot # is required!");
        }
        else {
            try {
                // A new object each time, so fields set by an earlier attempt, such as the
                // re-approval keys, do not carry over.
                saveJsonParams = new JSONObject();
                saveJsonParams.put("DriverId", DriverId);

                if (driverclass.getVal() != 0) {
                    JSONObject driverClass = new JSONObject();
                    driverClass.put("DriverClassId", driverclass.getVal());
                    saveJsonParams.put("DriverClass", driverClass);
                }

                if (drivertype.getVal() != 0) {
                    JSONObject driverType = new JSONObject();
                    driverType.put("DriverTypeId", drivertype.getVal());
                    saveJsonParams.put("DriverType", driverType);
                }

                // The field values are put in as Editable objects; JSONObject turns them into
                // their text when the body is serialised.
                saveJsonParams.put("DotNumber", text_dotno.getText());
                saveJsonParams.put("MotorCarrierNumber", text_motor_no.getText());
                saveJsonParams.put("IsTeamDriver", chk_team_run.isChecked());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            res=true;
        }
        return  res;
    }

    /**
     * Inflates one suspension or revocation row showing start and end as month/year plus the
     * reason, with edit and delete buttons bound to the row's gap id; a null record adds an empty
     * row with no button actions.
     */
    public void AddNewSuspRow(LayoutInflater inflater,JSONObject susp) {
        LinearLayout linearLayoutForm = (LinearLayout) mainview.findViewById(R.id.linearLayoutsusprevoc);
        LinearLayout newView = (LinearLayout)inflater.inflate(R.layout.driver_susp_revoc_row_detail, null);

        TextView text_sdate = (TextView) newView.findViewById(R.id.text_sdate);
        TextView text_edate = (TextView) newView.findViewById(R.id.text_edate);
        TextView text_reason = (TextView) newView.findViewById(R.id.text_reason);
        ImageButton btn_edit = (ImageButton) newView.findViewById(R.id.btn_edit);
        ImageButton btn_delete = (ImageButton) newView.findViewById(R.id.btn_delete);
        int driverlgapid=0;

        if(susp!=null) {
            if (susp.has("DriverLicenseGapId")) {
                try {
                    // A JSON null id or one that is not a number gives 0; otherwise optInt reads
                    // the id.
                    driverlgapid = susp.optString("DriverLicenseGapId").toString().equals("null") ? 0 : susp.optInt("DriverLicenseGapId");
                } catch (Exception e) {
                }
            }

            if (susp.has("GapReason")) {
                try {
                    text_reason.setText(susp.optString("GapReason").toString().equals("null") ? "" : susp.optString("GapReason").toString());
                } catch (Exception e) {
                }
            }

            if (susp.has("LicenseGapStartMonth")) {
                try {
                    // Month and year are joined with a slash, and each JSON null part becomes
                    // empty; for example, a start month of 4 with a null year shows "4/".
                    text_sdate.setText((susp.optString("LicenseGapStartMonth").toString().equals("null") ? "" : susp.optString("LicenseGapStartMonth").toString()) + "/" + (susp.optString("LicenseGapStartYear").toString().equals("null") ? "" : susp.optString("LicenseGapStartYear").toString()));
                } catch (Exception e) {
                }
            }

            if (susp.has("LicenseGapStartMonth")) {
                try {
                    text_edate.setText((susp.optString("LicenseGapEndMonth").toString().equals("null") ? "" : susp.optString("LicenseGapEndMonth").toString()) + "/" + (susp.optString("LicenseGapEndYear").toString().equals("null") ? "" : susp.optString("LicenseGapEndYear").toString()));
                } catch (Exception e) {
                }
            }

            // Final copy so the click listeners below can capture the id.
            final int driverlicensegapid = driverlgapid;
            btn_edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditDriverLicenseGap(driverlicensegapid);
                }
            });

            // Deleting needs a confirmation dialog; only its OK button calls
            // DeleteDriverLicenseGap, and the dialog closes either way.
            btn_delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Driver Profile");

                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DeleteDriverLicenseGap(v, driverlicensegapid);
                            dialog.dismiss();
                        }
                    });

                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }

    /**
     * Builds the delete URL for a single suspension or revocation by appending its id, then hands
     * it to FunDelete.
     */
    private void DeleteDriverLicenseGap(View v,int driverlicensegapid) {
        String url = v.getResources().getString(R.string.web_api_url) + "drivers/driverSuspensionsOrRevocation/" + driverlicensegapid ;
        FunDelete(v,url);
    }

    /**
     * Sends an authorised DELETE; success reopens DriverProfileActivity on the "CDL Info" tab so
     * the lists are loaded again, and failure only shows a toast that includes the body.
     */
    private void FunDelete(final View v,String Url) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is read through the clicked view's context rather than mainview, but from the
        // same "Login" preferences.
        SharedPreferences sp = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String token = sp.getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);

        client.delete(Url, new JsonHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(v.getContext(),"Record deleted successfully",Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(mainview.getContext(),DriverProfileActivity.class);
                intent.putExtra("position", "CDL Info");
                startActivity(intent);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(v.getContext(),"Error deleting record." + response,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the driver's suspensions and revocations and adds one row per entry through
     * AddNewSuspRow, hiding the progress dialog once the rows are in place.
     */
    private void funGetSuspRevoc(final LayoutInflater inflater, final String url)  {
        final AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try
        {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONArray paymeth;
                    try {
                        // A missing or non-array "DriverLicenseGaps" key is swallowed, leaving the
                        // section empty; the dialog is still dismissed afterwards.
                        paymeth = response.getJSONArray("DriverLicenseGaps");
                        for(int i=0;i<paymeth.length();i++) {
                            JSONObject paymethod = paymeth.getJSONObject(i);
                            AddNewSuspRow(inflater,paymethod);
                        }
                    } catch (JSONException e) {
                    }
                    mDialog.dismiss();
                }

                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // The retry reuses the same inflater and URL, so a successful retry adds its
                    // rows to the same container.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            funGetSuspRevoc(inflater, url);
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Loads the driver's CDL licences and adds one read-only row per entry through AddNewCDL,
     * mirroring funGetSuspRevoc.
     */
    private void funGetCDLInfo(final LayoutInflater inflater, final String url)  {
        final AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try
        {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONArray paymeth;
                    try {
                        // A missing or non-array "DriverLicenses" key leaves the list empty, and
                        // the dialog is dismissed either way.
                        paymeth = response.getJSONArray("DriverLicenses");
                        for(int i=0;i<paymeth.length();i++) {
                            JSONObject paymethod = paymeth.getJSONObject(i);
                            AddNewCDL(inflater,paymethod);
                        }
                    } catch (JSONException e) {
                    }
                    mDialog.dismiss();
                }

                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            funGetCDLInfo(inflater,url);
                        else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies the profile response into the form: records the current type name and id for
     * SaveData, sets the team, DOT and motor carrier fields, and reloads both spinners so they
     * preselect the stored class and type.
     */
    public void SetDetails(JSONObject jsonObject)
    {
        int drivertypeId=0,driverclassId=0;
        boolean teamrun=false;
        String Dotno="",MotorNo="";

        // optString gives "null" only for a JSON null; a missing key gives "" and passes this
        // check, but getJSONObject then throws and the ids stay 0.
        if (!jsonObject.optString("driverType").equals("null")) {
            try
            {
                // A null DriverTypeId gives 0, and a null DriverTypeName leaves currDriverType
                // empty, which SaveData then treats as not being an owner-operator.
                drivertypeId = jsonObject.getJSONObject("driverType").getString("DriverTypeId").toString().equals("null") ? 0 : jsonObject.getJSONObject("driverType").getInt("DriverTypeId");
                currDriverType = jsonObject.getJSONObject("driverType").getString("DriverTypeName").toString().equals("null") ? "" : jsonObject.getJSONObject("driverType").getString("DriverTypeName");
                currDriverId = drivertypeId;
            }
            catch (Exception e)
            {
            }
        }

        if (!jsonObject.optString("driverClass").equals("null")) {
            try {
                driverclassId = jsonObject.getJSONObject("driverClass").getString("DriverClassId").toString().equals("null") ? 0 : jsonObject.getJSONObject("driverClass").getInt("DriverClassId");
            } catch (Exception e) {
            }
        }

        if (jsonObject.has("IsTeamDriver")) {
            // A JSON null or missing IsTeamDriver leaves the box unchecked.
            teamrun = jsonObject.optString("IsTeamDriver").toString().equals("null") ? false : jsonObject.optBoolean("IsTeamDriver");
        }

        if (jsonObject.has("DotNumber")) {
            try {
                // A JSON null DOT or motor carrier number becomes an empty field instead of the
                // text "null".
                Dotno = jsonObject.getString("DotNumber").toString().equals("null") ? "" : jsonObject.getString("DotNumber");
            } catch (Exception e) {
            }
        }

        if (jsonObject.has("MotorCarrierNumber")) {
            try {
                MotorNo = jsonObject.getString("MotorCarrierNumber").toString().equals("null") ? "" : jsonObject.getString("MotorCarrierNumber");
            } catch (Exception e) {
            }
        }

        CheckBox chk_team_run = (CheckBox) mainview.findViewById(R.id.chk_team_run);
        EditText text_dotno = (EditText) mainview.findViewById(R.id.text_dotno);
        EditText text_motor_no = (EditText) mainview.findViewById(R.id.text_motor_no);

        // Both spinner lists are requested again here, because only the reload can preselect the
        // ids read above; an id of 0 leaves the placeholder selected.
        funSetDriverClass(driverclassId);
        funSetDriverType(drivertypeId);

        chk_team_run.setChecked(teamrun);
        text_dotno.setText(Dotno);
        text_motor_no.setText(MotorNo);
    }


    /**
     * Opens the suspension or revocation editor for an existing record, using the id read from its
     * row.
     */
    private void EditDriverLicenseGap(int driverlicensegapid)
    {
        Intent intent = new Intent(mainview.getContext(), DriverSuspensionRevocationEditActivity.class);
        intent.putExtra("DriverId", DriverId);
        intent.putExtra("DriverLicenseGapId", driverlicensegapid);
        startActivity(intent);
    }

    /**
     * Opens the CDL editor for an existing licence; it is reached only through a row's edit
     * button.
     */
    private void EditDriverCDL(int driverLicenseId)
    {
        Intent intent = new Intent(mainview.getContext(), DriverCDLInfoEditActivity.class);
        intent.putExtra("DriverId", DriverId);
        intent.putExtra("DriverLicenseId", driverLicenseId);
        startActivity(intent);
    }

    /**
     * Inflates one CDL row with state, licence number, class name, expiry date and whether the
     * licence is current, and appends it to linearLayoutcdl.
     */
    public void AddNewCDL(LayoutInflater inflater,JSONObject cdl) {
        LinearLayout linearLayoutForm = (LinearLayout) mainview.findViewById(R.id.linearLayoutcdl);
        LinearLayout newView = (LinearLayout)inflater.inflate(R.layout.driver_cdlinfo_row_detail, null);

        TextView text_state = (TextView) newView.findViewById(R.id.text_state);
        TextView text_licno = (TextView) newView.findViewById(R.id.text_licno);
        TextView text_driver_class = (TextView) newView.findViewById(R.id.text_driver_class);
        TextView text_expdate = (TextView) newView.findViewById(R.id.text_expdate);
        TextView text_current = (TextView) newView.findViewById(R.id.text_current);
        ImageButton btn_edit = (ImageButton) newView.findViewById(R.id.btn_edit);
        ImageButton btn_delete = (ImageButton) newView.findViewById(R.id.btn_delete);
        int driverLicenseId = 0;

        if(cdl!=null) {
            if (cdl.has("DriverLicenseId")) {
                try {
                    // A JSON null id gives 0, the same value the add button passes for a new
                    // licence.
                    driverLicenseId = cdl.optString("DriverLicenseId").toString().equals("null") ? 0 : cdl.optInt("DriverLicenseId");
                } catch (Exception e) {
                }
            }

            if (cdl.has("State")) {
                try {
                    text_state.setText(cdl.optString("State").toString().equals("null") ? "" : cdl.optString("State").toString());
                } catch (Exception e) {
                }
            }

            if (cdl.has("LicenseNumber")) {
                try {
                    text_licno.setText(cdl.optString("LicenseNumber").toString().equals("null") ? "" : cdl.optString("LicenseNumber").toString());
                } catch (Exception e) {
                }
            }
            if (cdl.has("ExpirationDate")) {
                try {
                    // The server value is expected as yyyy-MM-ddTHH:mm:ss; replacing T with a
                    // space lets it parse, and it is shown as MM/dd/yyyy. A null or date-only
                    // value fails to parse, and the field keeps its layout default.
                    String s = cdl.optString("ExpirationDate").toString().equals("null") ? "" : cdl.optString("ExpirationDate").toString();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = format.parse(s.replace("T", " "));
                    String expdate = new SimpleDateFormat("MM/dd/yyyy").format(date);
                    text_expdate.setText(expdate);
                } catch (Exception e) {
                }
            }

            if (cdl.has("driverClass")) {
                try {
                    // The class name comes from the nested driverClass object; a missing object or
                    // name leaves the field at its layout default.
                    text_driver_class.setText(cdl.getJSONObject("driverClass").getString("DriverClassName").equals("null") ? "" : cdl.getJSONObject("driverClass").getString("DriverClassName"));
                } catch (Exception e) {
                }
            }
            if (cdl.has("IsCurrent")) {
                try {
                    // JSON null and false both show "No"; only a true value shows "Yes".
                    text_current.setText(cdl.optString("IsCurrent").toString().equals("null") ? "No" : cdl.optBoolean("IsCurrent") ? "Yes" : "No");

                } catch (Exception e) {
                }
            }

            // Final copy so the click listeners can capture the licence id.
            final int DriverLicenseId = driverLicenseId;
            btn_edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditDriverCDL(DriverLicenseId);
                }
            });

            btn_delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Driver Profile");

                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DeleteDriverCDL(v, DriverLicenseId);
                            dialog.dismiss();
                        }
                    });

                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }
        // Both buttons are hidden for every CDL row whatever was wired above, so licences can only
        // be viewed here; only the add button opens the editor from this screen.
        btn_edit.setVisibility(View.GONE);
        btn_delete.setVisibility(View.GONE);
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }

    /**
     * Builds the delete URL for a single CDL licence by appending its id, then hands it to
     * FunDelete.
     */
    private void DeleteDriverCDL(View v,int DriverLicenseId) {
        String url = v.getResources().getString(R.string.web_api_url) + "drivers/driverCDLInfo/" + DriverLicenseId ;
        FunDelete(v,url);
    }

    /**
     * Asks the server to check the profile and send it for approval with an empty PUT; either
     * result ends on the Skills/Equipment/Endorsements tab of DriverProfileActivity.
     */
    private void ValidateDriver() {
        String url = getResources().getString(R.string.web_api_url) + "drivers/validateSendForApproval";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.put(url,new JsonHttpResponseHandler() {

                // On success a message dialog opens, and its OK button starts the navigation; the
                // cancel button is hidden, so OK is the only button shown.
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Message");
                    TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                    text_msg.setText("Congratulations! As an Owner Operator with Authority, You have completed the minimum necessary to submit your profile for Northwind Haulage approval. We do recommend that you complete additional information such as Skills, Endorsements & Equipment in order to improve your marketability on our site!");

                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setText("OK");
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(mainview.getContext(), DriverProfileActivity.class);
                            intent.putExtra("position", "Skills/Equipment/Endorsements");
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });

                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setVisibility(View.GONE);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }

                // Failure skips the message and opens the same profile tab directly, with no toast
                // and no login handling.
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
                    Intent intent = new Intent(mainview.getContext(),DriverProfileActivity.class);
                    intent.putExtra("position", "Skills/Equipment/Endorsements");
                    startActivity(intent);
                }
            });

        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



}
