/*
 * Shows three lists for one run (endorsements, skills and equipment) by starting three
 * authenticated GET requests from onCreateView and turning each JSON item into an inflated row.
 * The run id from the fragment arguments builds the three endpoint paths. Each loader reads the
 * stored bearer token, shows the shared progress dialog, and on success passes the items one by
 * one to its row builder, which appends to a LinearLayout inside mainview. A 440 failure retries
 * the same loader after a login check, and a 401 opens LoginActivity.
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
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the endorsements, skills and equipment of one run. Each loader appends one inflated row per JSON item
 * to its own LinearLayout, and no code here removes rows, so repeated loads add rows below the
 * existing ones.
 */
public class RunSkillEquipmentActivity extends Fragment {

    /**
     * Root view inflated in onCreateView; the HTTP callbacks and the row builders find their
     * containers through it, so it must be set before any loader runs.
     */
    View mainview;
    /**
     * One dialog shared by all three loaders: each shows it and each dismisses it, so it
     * disappears as soon as the first response, success or failure, arrives.
     */
    ProgressDialog mDialog;
    String Url;
    /**
     * Run id from the arguments; when the argument is absent it is 0 and the requests go to
     * runs/0/.
     */
    int RunId;


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        mainview = inflater.inflate(R.layout.activity_run_skill_equipment, container, false);

        Bundle args = getArguments();
        Url = args.getString("url", "");
        RunId = args.getInt("RunId", 0);

        // Built once here and reused by every loader call, retries included.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        ScrollView scrollendorse = (ScrollView) mainview.findViewById(R.id.scrollendorse);
        ScrollView scrollskill = (ScrollView) mainview.findViewById(R.id.scrollskill);
        ScrollView scrollequip = (ScrollView) mainview.findViewById(R.id.scrollequip);

        // Keep the parent from intercepting touches so the inner list can scroll
        scrollendorse.setOnTouchListener(new View.OnTouchListener() {

            // Returning false leaves the event unconsumed, so the ScrollView still receives it and
            // scrolls; only the parent's interception is switched off.
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        scrollskill.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        scrollequip.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Endpoint paths come from the base API string, e.g. RunId 42 gives
        // <base>runs/42/runSkills, runs/42/runEquipments and runs/42/runEndorsements.
        String urllist = getResources().getString(R.string.web_api_url);
        String url = urllist + "runs/" + RunId + "/";
        String urlendorse = url + "runEndorsements";
        // The three requests are started back to back and run concurrently, so their responses can
        // arrive in any order; each fills only its own container, so the lists never mix.
        funGetRunSkill(inflater, url + "runSkills");
        funGetRunEquipment(inflater, url + "runEquipments");
        funGetRunEndorsement(inflater, urlendorse);

        return mainview;
    }

    /**
     * Fetches skill items from url, adds one row per item to linearLayoutFormSkill and toggles
     * text_recordskill for an empty list; inflater is kept so a retry after a 440 can call this
     * again with the same arguments.
     */
    private void funGetRunSkill(final LayoutInflater inflater, final String url)
    {
        final AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {
            // The token is read again on every call, so a retry after checkLogin sends whatever
            // token is stored at that moment.
            SharedPreferences preferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String strToken = preferences.getString("Token", "");


            // Each call makes a new client, so the Authorization header is set once per request
            // and does not pile up across retries.
            client.addHeader("Authorization", "Bearer " + strToken);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // All three endpoints are read under the same key RunEquipmentSkills; if
                        // it is missing, getJSONArray throws, the catch below swallows it, and
                        // neither the rows nor the empty-list label change.
                        JSONArray paymeth = response.getJSONArray("RunEquipmentSkills");
                        TextView text_record = (TextView) mainview.findViewById(R.id.text_recordskill);
                        // An empty array, e.g. [], makes text_recordskill visible, while any item
                        // hides it.
                        if (response.getJSONArray("RunEquipmentSkills").length() == 0)
                            text_record.setVisibility(View.VISIBLE);
                        else
                            text_record.setVisibility(View.GONE);
                        // If getJSONObject fails partway, the rows already added for earlier items
                        // stay on screen.
                        for (int i = 0; i < paymeth.length(); i++) {
                            JSONObject paymethod = paymeth.getJSONObject(i);
                            AddNewSkillRow(inflater, paymethod);
                        }

                    } catch (JSONException e) {
                    }


                    // Placed after the try/catch so the dialog closes even when parsing fails.
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss();
                    // Every failure shows the status code and the exception message; only 440 and
                    // 401 lead to further action, and other codes end here.
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // 440: session expired, try to log in again before retrying
                    if (statusCode == 440) {

                        // When checkLogin returns true, the same loader starts again with the same
                        // url; any further 440 goes through this check again.
                        if (chklogin.checkLogin() == true) {
                            funGetRunSkill(inflater, url);
                        } else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    // 401 goes straight to the login screen with no retry.
                    if (statusCode == 401) {

                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);

                    }


                }


            });

        }
        catch (Exception ex)
        {
            // Only exceptions thrown while setting up the request land here; the response
            // callbacks run later, outside this try block.
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as funGetRunSkill but for equipment: rows go to linearLayoutFormEquip through
     * AddNewEquipRow, and text_recordequip marks an empty list.
     */
    private void funGetRunEquipment(final LayoutInflater inflater, final String url)
    {
        final AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {
            SharedPreferences preferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String strToken = preferences.getString("Token", "");


            client.addHeader("Authorization", "Bearer " + strToken);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        JSONArray paymeth = response.getJSONArray("RunEquipmentSkills");
                        TextView text_record = (TextView) mainview.findViewById(R.id.text_recordequip);
                        if (response.getJSONArray("RunEquipmentSkills").length() == 0)
                            text_record.setVisibility(View.VISIBLE);
                        else
                            text_record.setVisibility(View.GONE);

                        for (int i = 0; i < paymeth.length(); i++) {
                            JSONObject paymethod = paymeth.getJSONObject(i);
                            AddNewEquipRow(inflater, paymethod);
                        }

                    } catch (JSONException e) {
                    }


                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin() == true) {
                            // A successful login check restarts only this equipment loader, not
                            // the other two.
                            funGetRunEquipment(inflater, url);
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
        catch (Exception ex)
        {
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the endorsements. It fills linearLayoutFormEndorse and toggles text_recordend.
     */
    private void funGetRunEndorsement(final LayoutInflater inflater, final String url)
    {
        final AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {
            SharedPreferences preferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String strToken = preferences.getString("Token", "");


            client.addHeader("Authorization", "Bearer " + strToken);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // The endorsement response is also read under RunEquipmentSkills, so the
                        // same missing-key behaviour applies.
                        JSONArray paymeth = response.getJSONArray("RunEquipmentSkills");
                        TextView text_record = (TextView) mainview.findViewById(R.id.text_recordend);
                        if (response.getJSONArray("RunEquipmentSkills").length() == 0)
                            text_record.setVisibility(View.VISIBLE);
                        else
                            text_record.setVisibility(View.GONE);
                        for (int i = 0; i < paymeth.length(); i++) {
                            JSONObject paymethod = paymeth.getJSONObject(i);
                            AddNewEndorseRow(inflater, paymethod);
                        }

                    } catch (JSONException e) {
                    }


                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin() == true) {
                            funGetRunEndorsement(inflater, url);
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
        catch (Exception ex)
        {
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one endorsement row from an item shaped like {RunEquipmentSkillId,
     * EquipmentSkill:{EquipmentSkillName}} and appends it to linearLayoutFormEndorse; missing keys
     * leave the inflated default text.
     */
    public void AddNewEndorseRow(LayoutInflater inflater, JSONObject paymethod){
        LinearLayout linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormEndorse);
        // Inflated with a null parent, so the row gets no layout params from a container; they are
        // set explicitly before addView.
        LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.run_endorse_row_detail_disp, null);

        TextView RunEquipmentSkillId = (TextView) newView.findViewById(R.id.text_RunEquipmentSkillId);
        TextView pay_method = (TextView) newView.findViewById(R.id.run_endorse);

        // The has check keeps an absent key from overwriting the default text; optString turns a
        // numeric id into text, e.g. 17 becomes "17".
        if(paymethod.has("RunEquipmentSkillId"))
            RunEquipmentSkillId.setText(paymethod.optString("RunEquipmentSkillId"));

        // The name sits in a nested object; if EquipmentSkill is not an object or lacks
        // EquipmentSkillName, the exception is dropped and the label stays as inflated.
        if(paymethod.has("EquipmentSkill")){
            try{
                pay_method.setText(paymethod.getJSONObject("EquipmentSkill").getString("EquipmentSkillName"));
            }catch (Exception ex){
            }
        }

        // Full width and content height make each row span the container and stack vertically.
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }

    /**
     * Builds a skill row from the shared row layout, which, unlike the endorsement row, also fills
     * run_year_slot from ExperienceSlot.ExperienceSlotName; the skill name goes into the view with
     * id run_endorse.
     */
    public void AddNewSkillRow(LayoutInflater inflater, JSONObject paymethod){
        LinearLayout linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormSkill);
        LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.run_equipskill_row_detail_disp, null);

        TextView RunEquipmentSkillId = (TextView) newView.findViewById(R.id.text_RunEquipmentSkillId);
        TextView pay_method = (TextView) newView.findViewById(R.id.run_endorse);
        TextView run_year_slot = (TextView) newView.findViewById(R.id.run_year_slot);

        if(paymethod.has("RunEquipmentSkillId"))
            RunEquipmentSkillId.setText(paymethod.optString("RunEquipmentSkillId"));

        if(paymethod.has("EquipmentSkill")){
            try{
                pay_method.setText(paymethod.getJSONObject("EquipmentSkill").getString("EquipmentSkillName"));
            }catch (Exception ex){
            }
        }

        // ExperienceSlot is handled like EquipmentSkill: a missing or malformed object leaves
        // run_year_slot unchanged.
        if(paymethod.has("ExperienceSlot")){
            try{
                run_year_slot.setText(paymethod.getJSONObject("ExperienceSlot").getString("ExperienceSlotName"));
            }catch (Exception ex){
            }
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }

    /**
     * Same as AddNewSkillRow except that rows are appended to linearLayoutFormEquip.
     */
    public void AddNewEquipRow(LayoutInflater inflater, JSONObject paymethod){
        LinearLayout linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormEquip);
        LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.run_equipskill_row_detail_disp, null);

        TextView RunEquipmentSkillId = (TextView) newView.findViewById(R.id.text_RunEquipmentSkillId);
        TextView pay_method = (TextView) newView.findViewById(R.id.run_endorse);
        TextView run_year_slot = (TextView) newView.findViewById(R.id.run_year_slot);

        if(paymethod.has("RunEquipmentSkillId"))
            RunEquipmentSkillId.setText(paymethod.optString("RunEquipmentSkillId"));

        if(paymethod.has("EquipmentSkill")){
            try{
                pay_method.setText(paymethod.getJSONObject("EquipmentSkill").getString("EquipmentSkillName"));
            }catch (Exception ex){
            }
        }

        if(paymethod.has("ExperienceSlot")){
            try{
                run_year_slot.setText(paymethod.getJSONObject("ExperienceSlot").getString("ExperienceSlotName"));
            }catch (Exception ex){
            }
        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }
}
