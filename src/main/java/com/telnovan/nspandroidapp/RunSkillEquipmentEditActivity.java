/*
 * Loads a run's endorsement, skill and equipment entries from the web API and turns each one into
 * an editable row with spinners. onCreateView reads the run ids from the fragment arguments and
 * starts three independent GETs; their responses call AddNewEndorseRow, AddNewSkillRow and
 * AddNewEquipRow once per entry. Each row then starts its own GET for its spinner's option list,
 * so spinners fill in asynchronously and may still be empty for a while. Removing a stored row
 * sends a DELETE at once, separately from saving. Every request sends the bearer token stored
 * under "Token" in the "Login" preferences.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for editing a run's endorsements, skills and equipment, each kept as a list of
 * LinearLayout rows in its own container. Each row keeps its server id as text in
 * text_RunEquipmentSkillId, with "0" meaning not yet stored. Saving sends all three lists in
 * one body.
 */
public class RunSkillEquipmentEditActivity extends Fragment {
    /**
     * Root view inflated in onCreateView. Every view lookup, Context and Toast in this class goes
     * through it, so none of the other methods can work before onCreateView has run.
     */
    View mainview;
    /**
     * Row list built by funSetJSONParameters and read by SaveData. It is replaced on each save
     * attempt, so after a failed validation it may hold only part of the form.
     */
    JSONArray saveJsonParams;
    /**
     * Option arrays built by the funSet* lookups, index 0 always being the "--Select--"
     * placeholder with value 0. Each response replaces the field, while the adapter keeps the
     * array it was created with, so a field only reflects the most recent response of its kind.
     */
    SpinnerItem[] endorse;
    SpinnerItem[] skills;
    SpinnerItem[] eqipment;
    SpinnerItem[] expSlot;
    /**
     * Read from argument "url" with "" as default, and only passed on as the "Url" extra after a
     * successful save.
     */
    String Url;
    /**
     * A single progress dialog is shared by the three loading requests and the save request. It is
     * not cancelable, so the screen stays blocked until a callback dismisses it.
     */
    ProgressDialog mDialog;
    /**
     * Both are read from the arguments with default 0. RunId goes into every request URL and every
     * saved row; RunAdId is only passed on after saving.
     */
    int RunId, RunAdId;
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to container itself.
        mainview = inflater.inflate(R.layout.activity_run_skill_equipment_edit, container, false);
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        // The fragment must be created with an arguments Bundle, since getString is called on it
        // directly; missing keys fall back to "" and 0.
        Bundle args = getArguments();
        Url = args.getString("url","");
        RunId = args.getInt("RunId",0);
        RunAdId = args.getInt("RunAdId",0);
        // The add buttons pass null as the JSON object, which makes a blank new row with id "0"
        // and spinners left on the placeholder.
        ImageButton btn_add_endorse = (ImageButton) mainview.findViewById(R.id.btn_add_endorse);
        btn_add_endorse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNewEndorseRow(inflater,null);
            }
        });
        ImageButton btn_add_skill = (ImageButton) mainview.findViewById(R.id.btn_add_skill);
        btn_add_skill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNewSkillRow(inflater,null);
            }
        });
        ImageButton btn_add_equip = (ImageButton) mainview.findViewById(R.id.btn_add_equip);
        btn_add_equip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNewEquipRow(inflater,null);
            }
        });
        // SaveData validates the form first and sends nothing if validation fails.
        Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SaveData();

            }
        });
        ScrollView scrollendorse = (ScrollView) mainview.findViewById(R.id.scrollendorse);
        ScrollView scrollskill = (ScrollView) mainview.findViewById(R.id.scrollskill);
        ScrollView scrollequip = (ScrollView) mainview.findViewById(R.id.scrollequip);
        // On every touch each inner ScrollView asks its parent not to intercept the gesture, so
        // drags scroll the inner list instead of the enclosing layout. Returning false leaves the
        // ScrollView's own touch handling in place.
        scrollendorse.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        scrollskill.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        scrollequip.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });



        // Base path for the three loaders. For RunId 42 it is web_api_url + "runs/42/", so the
        // skill request goes to ".../runs/42/runSkills".
        String url = getResources().getString(R.string.web_api_url) + "runs/"+RunId + "/";

        // The three GETs run at the same time and may answer in any order. Each response only
        // appends rows to its own container, so the order of answers does not change the layout.
        funGetRunSkill(inflater,url + "runSkills");
        funGetRunEquipment(inflater,url + "runEquipments");
        funGetRunEndorsement(inflater,url + "runEndorsements");
        return mainview;

    }



    /**
     * Adds one endorsement row to linearLayoutFormEndorse. With a JSON object, which is a stored
     * entry from funGetRunEndorsement, the row takes its id, preselects its endorsement, and
     * removal goes through a confirm dialog and a DELETE. With null it becomes a blank new row.
     */
    public void AddNewEndorseRow(final LayoutInflater inflater, final JSONObject paymethod) {
        // This runs from network callbacks, and a detached fragment has no Activity to give the
        // display size, so no row is added then.
        if (getActivity() == null) {
            return;
        }
        final LinearLayout linearLayoutForm =
                (LinearLayout) mainview.findViewById(R.id.linearLayoutFormEndorse);
        // The row is inflated with a null parent, so its XML layout params are not applied; they
        // are set explicitly before addView.
        final LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.run_endorse_row_detail, null);
        TextView RunEquipmentSkillId = (TextView) newView.findViewById(R.id.text_RunEquipmentSkillId);
        Spinner pay_method = (Spinner) newView.findViewById(R.id.run_endorse);
        // Display size calculation
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Widths are raw pixels, not dp. The spinner gets the screen width less 150, so a 1080 px
        // wide screen gives 930 px.
        int width = size.x;
        width = width - 150; // margin
        pay_method.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (paymethod != null) {
            // funSetJSONParameters later reads this text as the row's id; if the stored object has
            // no id key, the text from the layout stays.
            if (paymethod.has("RunEquipmentSkillId") ) {
                RunEquipmentSkillId.setText(paymethod.optString("RunEquipmentSkillId"));
            }
            if (paymethod.has("EquipmentSkill") ) {
                // Exceptions are swallowed here. If EquipmentSkill or its id cannot be read,
                // funSetEndorsement is not called and the spinner gets no adapter. Its selected
                // item then stays null, and funSetJSONParameters skips the row.
                try {
                    funSetEndorsement(paymethod.getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"),pay_method);
                } catch (Exception ex) {

                }
            }
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Run");

                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinearLayout scrollViewlinerLayout = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormEndorse);
                            // At least one endorsement row must stay. The count includes unsaved
                            // blank rows, so a stored row can be removed while a blank row
                            // remains.
                            if (scrollViewlinerLayout.getChildCount() == 1) {
                                Toast.makeText(mainview.getContext(),"Atleast one endorsement is mandatory",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // The DELETE is sent at once, separately from Save. The row leaves
                                // the view whatever the request's result; if the stored object had
                                // no id key, only the view row is removed.
                                if (paymethod.has("RunEquipmentSkillId") ) {
                                    FunDelete(paymethod.optString("RunEquipmentSkillId"));
                                }
                                linearLayoutForm.removeView(newView);
                            }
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
        }
        else {
            // A row that is not stored yet is removed at once, with no confirm dialog, no DELETE
            // and no one-row minimum.
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linearLayoutForm.removeView(newView);
                }
            });
            // Id 0 leaves the spinner on the "--Select--" placeholder, and "0" marks the row as
            // new, so no RunEquipmentSkillId is sent for it.
            funSetEndorsement(0,pay_method);
            RunEquipmentSkillId.setText("0");
        }

        // FILL_PARENT is the older name of MATCH_PARENT, so the row spans the container's width.
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }
    /**
     * Same flow as AddNewEndorseRow, but for linearLayoutFormSkill and with a second spinner for
     * the experience slot. Removing a skill row has no minimum-row check. The main spinner reuses
     * the run_endorse id, and funSetJSONParameters depends on that id.
     */
    public void AddNewSkillRow(final LayoutInflater inflater, final JSONObject paymethod) {
        if (getActivity() == null) {
            return;
        }
        final LinearLayout linearLayoutForm =
                (LinearLayout) mainview.findViewById(R.id.linearLayoutFormSkill);
        final LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.run_equipskill_row_detail, null);
        TextView RunEquipmentSkillId = (TextView) newView.findViewById(R.id.text_RunEquipmentSkillId);
        Spinner pay_method = (Spinner) newView.findViewById(R.id.run_endorse);
        Spinner run_year_slot = (Spinner) newView.findViewById(R.id.run_year_slot);
        // Display size calculation
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The width less 95 is split by integer division. On a 1080 px screen, 985 / 3 = 328, so
        // the skill spinner gets 656 px and the slot spinner 328 px.
        width = width - 95; // margin
        pay_method.setLayoutParams(new LinearLayout.LayoutParams(width/3 * 2,LinearLayout.LayoutParams.WRAP_CONTENT));
        run_year_slot.setLayoutParams(new LinearLayout.LayoutParams(width/3,LinearLayout.LayoutParams.WRAP_CONTENT));
        if (paymethod != null) {
            if (paymethod.has("RunEquipmentSkillId") ) {
                RunEquipmentSkillId.setText(paymethod.optString("RunEquipmentSkillId"));
            }
            if (paymethod.has("EquipmentSkill") ) {
                try {
                    // Failures here are swallowed as for endorsements, leaving the skill spinner
                    // without an adapter, so the row is not saved.
                    funSetSkills(paymethod.getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"),pay_method);
                } catch (Exception ex) {

                }
            }
            // Slot preselection is separate from the skill one. A missing or unreadable slot
            // leaves the slot spinner without an adapter; the row is still saved, only without an
            // ExperienceSlot.
            if (paymethod.has("ExperienceSlot") ) {
                try {
                    funSetExpSlot(paymethod.getJSONObject("ExperienceSlot").getInt("ExperienceSlotId"),run_year_slot);
                } catch (Exception ex) {

                }
            }

            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Run");

                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As for endorsements, the DELETE fires at once and the view row is
                            // removed whatever its result.
                            if (paymethod.has("RunEquipmentSkillId") ) {
                                FunDelete(paymethod.optString("RunEquipmentSkillId"));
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
        }
        else {
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linearLayoutForm.removeView(newView);
                }
            });
            // Both spinners get fresh option lists and start on the placeholder.
            funSetSkills(0,pay_method);
            funSetExpSlot(0,run_year_slot);
            RunEquipmentSkillId.setText("0");
        }
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }
    /**
     * Same as AddNewSkillRow, but it fills linearLayoutFormEquip and loads the main spinner's
     * options through funSetEquipment. It inflates the same row layout as skills, so
     * funSetJSONParameters reads both kinds with the same ids.
     */
    public void AddNewEquipRow(final LayoutInflater inflater, final JSONObject paymethod) {
        if (getActivity() == null) {
            return;
        }
        final LinearLayout linearLayoutForm =
                (LinearLayout) mainview.findViewById(R.id.linearLayoutFormEquip);
        final LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.run_equipskill_row_detail, null);
        TextView RunEquipmentSkillId = (TextView) newView.findViewById(R.id.text_RunEquipmentSkillId);
        Spinner pay_method = (Spinner) newView.findViewById(R.id.run_endorse);
        Spinner run_year_slot = (Spinner) newView.findViewById(R.id.run_year_slot);
        // Display size calculation
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        width = width - 95; // margin
        pay_method.setLayoutParams(new LinearLayout.LayoutParams(width/3 * 2,LinearLayout.LayoutParams.WRAP_CONTENT));
        run_year_slot.setLayoutParams(new LinearLayout.LayoutParams(width/3,LinearLayout.LayoutParams.WRAP_CONTENT));
        if (paymethod != null) {
            if (paymethod.has("RunEquipmentSkillId") ) {
                RunEquipmentSkillId.setText(paymethod.optString("RunEquipmentSkillId"));
            }
            if (paymethod.has("EquipmentSkill") ) {
                try {
                    // A stored equipment row whose EquipmentSkill id cannot be read keeps an empty
                    // spinner and is left out at save.
                    funSetEquipment(paymethod.getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"),pay_method);
                } catch (Exception ex) {

                }
            }
            if (paymethod.has("ExperienceSlot") ) {
                try {
                    funSetExpSlot(paymethod.getJSONObject("ExperienceSlot").getInt("ExperienceSlotId"),run_year_slot);
                } catch (Exception ex) {

                }
            }

            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Run");

                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The DELETE uses the same runEquipmentSkills path as endorsements and
                            // skills.
                            if (paymethod.has("RunEquipmentSkillId") ) {
                                FunDelete(paymethod.optString("RunEquipmentSkillId"));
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
        }
        else {
            ImageButton btnRemove = (ImageButton) newView.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linearLayoutForm.removeView(newView);
                }
            });
            funSetEquipment(0,pay_method);
            funSetExpSlot(0,run_year_slot);
            RunEquipmentSkillId.setText("0");
        }
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }

    /**
     * Fetches the experience slot list, sets it as the spinner's adapter and, for a non-zero id,
     * selects the entry with that value. Each call makes its own request: each new skill or
     * equipment row triggers one, and so does each stored row that has a slot.
     */
    private void funSetExpSlot(final int expslotId,final Spinner exp_slot)   {
        String url = getResources().getString(R.string.web_api_url) +"experienceSlots";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            // The token is read again on each call, so a repeated call after status 440 uses
            // whatever token is stored at that moment.
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    try {
                        JSONArray payMethods = response.getJSONArray("ExperienceSlots");
                        // The array has one more entry than the response: index 0 is the
                        // placeholder, and response entry i goes to index i + 1. Two slots give an
                        // array of length 3.
                        expSlot = new SpinnerItem[payMethods.length() + 1];
                        expSlot[0] = new SpinnerItem();
                        expSlot[0].setVal(0);
                        expSlot[0].setText("--Select--");
                        for (int i =0;i<payMethods.length();i++) {
                            expSlot[i + 1] = new SpinnerItem();
                            JSONObject pmclass = payMethods.getJSONObject(i);
                            // An entry without the id or the name key keeps whatever SpinnerItem
                            // holds by default for that field.
                            if (pmclass.has("ExperienceSlotId")) {
                                expSlot[i + 1].setVal(pmclass.getInt("ExperienceSlotId"));
                            }
                            if (pmclass.has("ExperienceSlotName")) {
                                expSlot[i + 1].setText(pmclass.getString("ExperienceSlotName"));
                            }
                        }
                        final SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item,expSlot);
                        exp_slot.setAdapter(dcadapter);
                        // With id 0 nothing is selected, so the spinner stays at position 0, the
                        // placeholder. SpinAdapter.getPositionbyVal maps the id to a position.
                        if (expslotId != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(expslotId);
                            exp_slot.setSelection(spinnerPosition);
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject response) {
                    Common chklogin = new Common();
                    // On status 440 the same lookup is repeated with the same arguments when
                    // Common.checkLogin() returns true; otherwise LoginActivity is started. Status
                    // 401 starts LoginActivity directly, and any other failure is ignored.
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            funSetExpSlot(expslotId,exp_slot);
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
        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same lookup as funSetExpSlot, against "equipments". The options come from the response's
     * "EquipmentSkills" array, with EquipmentSkillId as the value and EquipmentSkillName as the
     * text.
     */
    private void funSetEquipment(final int equipmentSkillId,final Spinner spin_equip)   {
        String url = getResources().getString(R.string.web_api_url) +"equipments";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,  new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    try {
                        JSONArray payMethods = response.getJSONArray("EquipmentSkills");
                        // Replaced by each response, like the other option arrays.
                        eqipment = new SpinnerItem[payMethods.length() + 1];
                        eqipment[0] = new SpinnerItem();
                        eqipment[0].setVal(0);
                        eqipment[0].setText("--Select--");
                        for (int i =0;i<payMethods.length();i++) {
                            eqipment[i + 1] = new SpinnerItem();
                            JSONObject pmclass = payMethods.getJSONObject(i);
                            if (pmclass.has("EquipmentSkillId")) {
                                eqipment[i + 1].setVal(pmclass.getInt("EquipmentSkillId"));
                            }
                            if (pmclass.has("EquipmentSkillName")) {
                                eqipment[i + 1].setText(pmclass.getString("EquipmentSkillName"));
                            }
                        }
                        final SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item,eqipment);
                        spin_equip.setAdapter(dcadapter);
                        if (equipmentSkillId != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(equipmentSkillId);
                            spin_equip.setSelection(spinnerPosition);
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            funSetEquipment(equipmentSkillId,spin_equip);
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
        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The "endorsements" response has the same shape as skills and equipment: its list is read
     * from the "EquipmentSkills" key.
     */
    private void funSetEndorsement(final int equipmentSkillId,final Spinner spin_endorse)   {
        String url = getResources().getString(R.string.web_api_url) +"endorsements";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    try {
                        JSONArray payMethods = response.getJSONArray("EquipmentSkills");
                        endorse = new SpinnerItem[payMethods.length() + 1];
                        endorse[0] = new SpinnerItem();
                        endorse[0].setVal(0);
                        endorse[0].setText("--Select--");
                        for (int i =0;i<payMethods.length();i++) {
                            endorse[i + 1] = new SpinnerItem();
                            JSONObject pmclass = payMethods.getJSONObject(i);
                            if (pmclass.has("EquipmentSkillId")) {
                                endorse[i + 1].setVal(pmclass.getInt("EquipmentSkillId"));
                            }
                            if (pmclass.has("EquipmentSkillName")) {
                                endorse[i + 1].setText(pmclass.getString("EquipmentSkillName"));
                            }
                        }
                        final SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item,endorse);
                        spin_endorse.setAdapter(dcadapter);
                        if (equipmentSkillId != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(equipmentSkillId);
                            spin_endorse.setSelection(spinnerPosition);
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            funSetEndorsement(equipmentSkillId,spin_endorse);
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
        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same lookup against "skills", using the "EquipmentSkills" key of the response.
     */
    private void funSetSkills(final int equipmentSkillId,final Spinner spin_skill)   {
        String url = getResources().getString(R.string.web_api_url) +"skills";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,  new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    try {
                        JSONArray payMethods = response.getJSONArray("EquipmentSkills");
                        skills = new SpinnerItem[payMethods.length() + 1];
                        skills[0] = new SpinnerItem();
                        skills[0].setVal(0);
                        skills[0].setText("--Select--");
                        for (int i =0;i<payMethods.length();i++) {
                            skills[i + 1] = new SpinnerItem();
                            JSONObject pmclass = payMethods.getJSONObject(i);
                            if (pmclass.has("EquipmentSkillId")) {
                                skills[i + 1].setVal(pmclass.getInt("EquipmentSkillId"));
                            }
                            if (pmclass.has("EquipmentSkillName")) {
                                skills[i + 1].setText(pmclass.getString("EquipmentSkillName"));
                            }
                        }
                        final SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item,skills);

                        spin_skill.setAdapter(dcadapter);
                        if (equipmentSkillId !=  0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(equipmentSkillId);
                            spin_skill.setSelection(spinnerPosition);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject response) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            funSetSkills(equipmentSkillId,spin_skill);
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
        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Deletes one stored entry by id. For RunId 42 and id "17" the URL is
     * ".../runs/42/runEquipmentSkills/17", the same path for endorsements, skills and equipment.
     * Only a toast reports the result: there is no progress dialog and no 440 or 401 handling, and
     * the row has already left the view.
     */
    private void FunDelete( String runPaymentMethodId) {
        AsyncHttpClient client = new AsyncHttpClient();
        String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);

        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/runEquipmentSkills/" + runPaymentMethodId;
        client.delete(mainview.getContext(),url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(mainview.getContext(), "Record deleted Successfully", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // When the server's error body was parsed as JSON, it is appended to the message.
                Toast.makeText(mainview.getContext(), "Error deleting record." + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
            }


        });
    }
    /**
     * Builds the save payload from the endorsement rows, then the skill and equipment rows. It
     * returns false at the first row whose spinner still shows the "--Select--"
     * entry (value 0) and marks that spinner in red, so SaveData sends nothing. saveJsonParams may
     * then hold the rows checked before that one; it is rebuilt from scratch on every call. It
     * also returns false when the container has no rows at all.
     */
    private boolean funSetJSONParameters()  {
        // First pass: endorsement rows, checked in on-screen order.
        LinearLayout scrollViewlinerLayout = (LinearLayout)mainview.findViewById(R.id.linearLayoutFormEndorse);
        saveJsonParams = new JSONArray();
        for (int i=0;i < scrollViewlinerLayout.getChildCount();i++) {
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);
            Spinner run_endorse = (Spinner)innerLayout.findViewById(R.id.run_endorse);
            SpinnerItem runendorse = (SpinnerItem)run_endorse.getSelectedItem();
            // If a row's spinner has no adapter yet, because its option list has not arrived or
            // failed, it has no selected item. Such a row is skipped rather than rejected.
            if (runendorse == null) {
                continue;
            }
            TextView txtrunequipskillid = (TextView) innerLayout.findViewById(R.id.text_RunEquipmentSkillId);
            if (runendorse.getVal() != 0) {
                try {
                    JSONObject runPayMethod = new JSONObject();
                    // Stored rows send their numeric id. New rows, marked "0", leave the key out.
                    if (! txtrunequipskillid.getText().toString().equals("0") )
                        runPayMethod.put("RunEquipmentSkillId", Integer.parseInt(txtrunequipskillid.getText().toString()));
                    JSONObject run = new JSONObject();
                    // Example for RunId 42, stored id 17 and endorsement 5:
                    // {"RunEquipmentSkillId":17,"Run":{"RunId":42},"EquipmentSkill":{"EquipmentSkillId":5}}.
                    run.put("RunId", RunId);
                    runPayMethod.put("Run", run);
                    if  (runendorse.getVal() != 0) {
                        JSONObject eqipskill = new JSONObject();
                        eqipskill.put("EquipmentSkillId", runendorse.getVal() );
                        runPayMethod.put("EquipmentSkill", eqipskill);
                    }
                    saveJsonParams.put(runPayMethod);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            else  {
                // The placeholder's displayed view is cast to TextView and marked. Changing its
                // text and colour only alters what is shown; the selected item stays the
                // placeholder.
                TextView errorText = (TextView)run_endorse.getSelectedView();
                errorText.setError("anything here, just to add the icon");
                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                errorText.setText("Select Endorsement");
                return false;

            }

        }
        // This is reached only when no endorsement row was rejected. It fails when every row was
        // skipped or the container is empty, so at least one selected endorsement is needed to
        // save.
        if (saveJsonParams.length() == 0) {
            Toast.makeText(mainview.getContext(), "Endorsement is mandatory", Toast.LENGTH_LONG).show();
            return false;
        }
        // Skill and equipment rows follow in the same body, each with its experience slot. A row
        // still on "--Select--" is not sent.
        for (int formId : new int[]{R.id.linearLayoutFormSkill, R.id.linearLayoutFormEquip}) {
            LinearLayout form = (LinearLayout) mainview.findViewById(formId);
            // Unlike endorsements, a skill or equipment row without a selection is dropped without
            // an error, so these two lists may be empty.
            for (int i = 0; i < form.getChildCount(); i++) {
                LinearLayout innerLayout = (LinearLayout) form.getChildAt(i);
                SpinnerItem equipskill = (SpinnerItem) ((Spinner) innerLayout.findViewById(R.id.run_endorse)).getSelectedItem();
                SpinnerItem expslot = (SpinnerItem) ((Spinner) innerLayout.findViewById(R.id.run_year_slot)).getSelectedItem();
                TextView txtrunequipskillid = (TextView) innerLayout.findViewById(R.id.text_RunEquipmentSkillId);
                if (equipskill != null && equipskill.getVal() != 0) {
                    try {
                        JSONObject runEquipSkill = new JSONObject();
                        // Same id rule as for endorsements. Example for a new skill row with skill
                        // 3 and slot 2, RunId 42:
                        // {"Run":{"RunId":42},"EquipmentSkill":{"EquipmentSkillId":3},"ExperienceSlot":{"ExperienceSlotId":2}}.
                        if (! txtrunequipskillid.getText().toString().equals("0") )
                            runEquipSkill.put("RunEquipmentSkillId", Integer.parseInt(txtrunequipskillid.getText().toString()));
                        runEquipSkill.put("Run", new JSONObject().put("RunId", RunId));
                        runEquipSkill.put("EquipmentSkill", new JSONObject().put("EquipmentSkillId", equipskill.getVal()));
                        if (expslot != null && expslot.getVal() != 0)
                            runEquipSkill.put("ExperienceSlot", new JSONObject().put("ExperienceSlotId", expslot.getVal()));
                        saveJsonParams.put(runEquipSkill);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // saveJsonParams holds endorsements first, then skills, then equipment, each in on-screen
        // order. The rows carry no field saying which list they came from.
        return true;
    }


    /**
     * Does nothing unless funSetJSONParameters passes. It PUTs the row list as a single
     * body, {"RunEquipmentSkills": [...]}, to runs/{RunId}/runEquipmentSkills.
     */
    private void SaveData()   {
        if (funSetJSONParameters()) {
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                // The dialog is shown only after validation has passed; onSuccess and onFailure
                // both dismiss it.
                mDialog.show();
                String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/runEquipmentSkills";
                JSONObject savedata = new JSONObject();
                savedata.put("RunEquipmentSkills", saveJsonParams);
                // The JSON text is sent as UTF-8 with content type application/json;
                // StringEntity's UnsupportedCharsetException is caught below.
                StringEntity entity = new StringEntity(savedata.toString(), "UTF-8");
                client.put(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(mainview.getContext(), "Run Details Updated Successfully", Toast.LENGTH_SHORT).show();

                        // Opens the tab activity on position "Freight" with the same RunId,
                        // RunAdId and Url this fragment received, so it reopens on the same run.
                        Intent intent = new Intent(mainview.getContext(), RunDetailEditTabActivity.class);
                        intent.putExtra("position", "Freight");
                        intent.putExtra("RunId", RunId);
                        intent.putExtra("Url", Url);
                        intent.putExtra("RunAdId", RunAdId);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        mDialog.dismiss();
                        // The server's parsed error body, if any, is appended to the message.
                        Toast.makeText(mainview.getContext(), "Error saving details." + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (UnsupportedCharsetException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads the run's skill entries and adds one row per entry through AddNewSkillRow. It shows
     * mDialog, and both callbacks dismiss it.
     */
    private void funGetRunSkill(final LayoutInflater inflater,String url)   {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,  new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    try {
                        JSONObject paymethod;
                        // All three loaders read their list from the "RunEquipmentSkills" key. If
                        // the key is missing, the exception is swallowed and the container stays
                        // empty.
                        JSONArray paymeth = response.getJSONArray("RunEquipmentSkills");
                        for (int i =0;i<paymeth.length();i++) {
                            paymethod = paymeth.getJSONObject(i);
                            AddNewSkillRow(inflater,paymethod);
                        }

                    } catch (JSONException ex) {

                    }
                    mDialog.dismiss();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject response) {
                    // Any failure shows a toast with the status code. Status 440 repeats the load
                    // with the same URL when Common.checkLogin() returns true, otherwise it opens
                    // LoginActivity; 401 opens LoginActivity directly.
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            funGetRunSkill(inflater,url);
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
        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same as funGetRunSkill, but for the run's equipment entries, adding rows through
     * AddNewEquipRow.
     */
    private void funGetRunEquipment(final LayoutInflater inflater,String url)   {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,  new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    try {
                        JSONObject paymethod;
                        JSONArray paymeth = response.getJSONArray("RunEquipmentSkills");
                        for (int i =0;i<paymeth.length();i++) {
                            paymethod = paymeth.getJSONObject(i);
                            AddNewEquipRow(inflater,paymethod);
                        }

                    } catch (JSONException ex) {

                    }
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            // The repeated call shows mDialog again and reads the token afresh.
                            funGetRunEquipment(inflater,url);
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
        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same as funGetRunSkill, but for the run's endorsements, adding rows through AddNewEndorseRow
     * so each stored endorsement gets the confirmed-delete behaviour.
     */
    private void funGetRunEndorsement(final LayoutInflater inflater,String url)   {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            String token = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url,  new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    try {
                        JSONObject paymethod;
                        JSONArray paymeth = response.getJSONArray("RunEquipmentSkills");
                        for (int i =0;i<paymeth.length();i++) {
                            paymethod = paymeth.getJSONObject(i);
                            // Rows are added in the order of the response array, and that order is
                            // kept in the saved body.
                            AddNewEndorseRow(inflater,paymethod);
                        }

                    } catch (JSONException ex) {

                    }
                    mDialog.dismiss();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {

                        if (chklogin.checkLogin()) {
                            funGetRunEndorsement(inflater,url);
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
        } catch (Exception ex) {
            Toast.makeText(mainview.getContext(),"Error: " + ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

}
