/*
 * Shows one run as swipeable tabs plus an action bar menu whose items depend on the user's role,
 * the list the run was opened from, the run status and whether the run has started. onCreate
 * parses the run JSON from the intent into fields, trims the tab titles and hands them to the
 * inner pager adapter, which builds one fragment per title from the same argument bundle.
 * onCreateOptionsMenu sets item visibility, partly from asynchronous server checks that finish
 * later, and onOptionsItemSelected opens confirmation dialogs or other screens. Each server
 * request sends the saved bearer token; a 440 reply triggers a login check and a retry, and a 401
 * reply opens the login screen.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Run detail screen. onCreate fills the fields below once, and the menu code, the request methods
 * and the pager adapter then read them, so onCreate's parsing has to finish before the adapter or
 * the menu use them.
 */
public class RunDetailTab extends MainActivity {

    /**
     * Starts as the runtab_array resource and is replaced in onCreate by a filtered copy. The
     * adapter's page count and titles come from this array, so it must not change after the
     * adapter is set.
     */
    private String[] tabTitles;
    ViewPager mViewPager;
    RunDetailPagerAdapter mRunDetailPagerAdapter;
    /**
     * Raw run JSON from the launching intent. It is passed on unchanged to every tab fragment and
     * to the screens started from here.
     */
    String strJsonobj;
    /**
     * Name of the list the run was opened from, such as "Confirmed", "Pending", "Applied" or
     * "Paid". It is compared with equals throughout, so the launching intent must supply it.
     */
    String FromActivity;
    /**
     * Href of the link whose Rel is "self". The delete, reopen, cancel, apply, remove, confirm and
     * driver-cancel requests are built on it. It stays null if the JSON has no such link.
     */
    String Url;
    /**
     * Used to build the check and payment-method URLs. It stays 0 when the JSON has no RunId.
     */
    int RunId;
    /**
     * 0 when RunADId is missing or holds JSON null. Passed to the fragments and to the driver list
     * opened on reopen.
     */
    int RunAdId;
    /**
     * Passed to the time card screen. Nothing in this class sets it to true.
     */
    boolean recurring = false;
    /**
     * Parsed from the RunEnd and RunStart strings, and null when a key is missing or its text
     * fails to parse. With a null RunStart, the Invoice tab, the client edit and reopen items and
     * the driver time card and cancel items all stay hidden, while the client cancel item can
     * still show.
     */
    Date RunEnd,RunStart;
    /**
     * Status name taken from RunStatus.RunStatusName. It starts empty, so every status test in the
     * client menu fails when the key is absent.
     */
    String RunStatus = "";
    /**
     * Modal loading popup. The requests that block the screen show it, and both of their callbacks
     * dismiss it.
     */
    ProgressDialog mDialog;
    /**
     * Read from the Login preferences in onCreate and onCreateOptionsMenu.
     */
    Boolean IsSuspended = false;

    /**
     * Reads the intent extras, parses the run, filters the tab titles and then wires the pager, in
     * that order. The adapter reads tabTitles, so the filtered array must be assigned before
     * setAdapter runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_detail_tab);
        setMenu();

        //loading popup
        mDialog = new ProgressDialog(RunDetailTab.this);
        mDialog.setMessage("Loading");
        // Not cancelable, so back cannot close the popup while a request is in flight; only the
        // request callbacks dismiss it.
        mDialog.setCancelable(false);

        //tabs/fields
        tabTitles = this.getResources().getStringArray(R.array.runtab_array);

        // getExtras() must be non-null and hold "jsonObject". A missing or invalid string makes
        // the JSONObject constructor throw. The outer catch swallows that, and every parsed field
        // keeps its default.
        strJsonobj = this.getIntent().getExtras().getString("jsonObject");
        FromActivity = this.getIntent().getExtras().getString("From");
        // All parsing steps run in order inside one try, so an exception at any step skips every
        // later one. For example, a RunStatus value that is not an object leaves RunEnd, RunAdId,
        // RunStart and Url unset, while RunId is already read.
        try {
            JSONObject json = new JSONObject(strJsonobj);

            if (json.has("RunId")) {
                RunId = json.getInt("RunId");
            }
            // getJSONObject and getString throw if RunStatus is not an object or lacks
            // RunStatusName. That ends the parse here, as described above.
            if (json.has("RunStatus")) {
                RunStatus = json.getJSONObject("RunStatus").getString("RunStatusName");
            }
            if (json.has("RunEnd")) {
                String EndDate = json.optString("RunEnd");
                try {
                    // Replaces the ISO-style "T" separator with a space to match the pattern.
                    // parse(String) ignores trailing text such as fractional seconds, and it reads
                    // the value in the device's default time zone. A JSON null arrives as the text
                    // "null", which fails to parse, and any failure leaves RunEnd null without
                    // stopping the outer parse.
                    RunEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(EndDate.replace("T", " "));
                } catch (Exception e) {
                }
            }
            if (json.has("RunADId")) {
                // optString yields the text "null" for a JSON null, and that maps to 0; otherwise
                // optInt reads the number. So {"RunADId": 17} gives 17 and {"RunADId": null} gives
                // 0.
                RunAdId = json.optString("RunADId").toString().equals("null") ? 0 : json.optInt("RunADId");
            }
            if (json.has("RunStart")) {
                String StartDate = json.optString("RunStart");
                try {
                    // Same conversion as RunEnd. RunStart drives every started/not-started
                    // decision in the tab filter and the menu, so a parse failure here hides
                    // several items.
                    RunStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StartDate.replace("T", " "));
                } catch (Exception e) {
                }
            }
            // Links is required: getJSONArray throws when it is absent, and Url stays null. If
            // several entries have Rel "self", the last one wins, because the loop does not stop
            // at the first match.
            JSONArray links = json.getJSONArray("Links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                if (link.has("Rel")) {
                    if (link.getString("Rel").equals("self")) {
                        Url = link.getString("Href");
                    }
                }
            }
        } catch (Exception ex) {
        }

        // RoleType decides both the tab list here and the menu layout. A role other than driver
        // loses no tab by role, only by the Invoice rule below.
        SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
        String roleType = sp1.getString("RoleType", "");
        IsSuspended = sp1.getBoolean("IsSuspended", false);

        // Copies the titles into a mutable list so entries can be removed by value. remove(Object)
        // does nothing when the title is not present.
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, tabTitles);
        if(roleType.equalsIgnoreCase("driver")) {
            list.remove("Drivers");
        }
        // The Invoice tab survives only when the run came from Confirmed, InProgress or Paid and
        // its start is not after now. Example: a driver opening a Confirmed run that starts in an
        // hour loses both Drivers and Invoice, and the same run opened after its start keeps
        // Invoice.
        if(FromActivity.equals("Confirmed") || FromActivity.equals("InProgress") || FromActivity.equals("Paid"))
        {
            if(RunStart == null || RunStart.compareTo(new Date())> 0) {
                list.remove("Invoice");
            }
        }
        else
        {
            list.remove("Invoice");
        }
        // Replaces the resource array with the filtered list, so pager positions line up with
        // positions in list.
        tabTitles = list.toArray(new String[list.size()]) ;

        // Uses the support fragment manager, which keeps created tab fragments for the adapter.
        mRunDetailPagerAdapter = new RunDetailPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);

        ViewPager.LayoutParams params = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        // Marks the strip as a decor view, so the ViewPager lays it out beside the pages instead
        // of asking the adapter for it.
        params.isDecor = true;
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.dark_grey));
        mViewPager.setAdapter(mRunDetailPagerAdapter);
        // Opens the tab named by the "position" extra. indexOf returns -1 if that title was
        // filtered out or is absent, and ViewPager clamps a negative index to the first tab.
        mViewPager.setCurrentItem(list.indexOf(getIntent().getExtras().getString("position")));

    }

    /**
     * Rebuilds the menu from scratch and sets visibility by role. Some items are only settled
     * later: SetTimeCard, DisplayConfirmButton and DisplayRemoveButton change visibility in
     * asynchronous callbacks after this method returns, so those items first appear in their
     * initial state. For a role other than driver or client, only clone is hidden and the rest
     * keep the visibility the menu resource gives them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears first so each call inflates the items once instead of adding them again.
        menu.clear();

        SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
        String roleType = sp1.getString("RoleType", "");
        IsSuspended = sp1.getBoolean("IsSuspended", false);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_run_detail_tab, menu);
        MenuItem itm__clone = menu.findItem(R.id.action_clone);
        // Clone is hidden for every role here.
        itm__clone.setVisible(false);
        // Driver branch: every client action is hidden, and driver items appear only for the
        // matching source list.
        if (roleType.equalsIgnoreCase("driver")) {
            MenuItem itm__edit = menu.findItem(R.id.action_edit);
            itm__edit.setVisible(false);
            MenuItem itm__delete = menu.findItem(R.id.action_delete);
            itm__delete.setVisible(false);
            MenuItem itm__reopen = menu.findItem(R.id.action_reopen);
            itm__reopen.setVisible(false);
            MenuItem itm__cancel = menu.findItem(R.id.action_cancel);
            itm__cancel.setVisible(false);
            MenuItem itm__release = menu.findItem(R.id.action_release);
            itm__release.setVisible(false);
            // The time card item starts hidden. It goes to SetTimeCard only for Confirmed or
            // InProgress runs whose start is not after now, and that request shows it only if no
            // time cards exist yet.
            if(FromActivity.equals("Confirmed") || FromActivity.equals("InProgress"))
            {
                MenuItem itm__timecard = menu.findItem(R.id.action_timecard);
                itm__timecard.setVisible(false);
                if(RunStart != null && RunStart.compareTo(new Date())<= 0) {
                    SetTimeCard(itm__timecard);
                }
            }
            else {
                MenuItem itm__timecard = menu.findItem(R.id.action_timecard);
                itm__timecard.setVisible(false);
            }
            MenuItem itm__apply = menu.findItem(R.id.action_apply);
            itm__apply.setVisible(false);
            MenuItem itm__confirm = menu.findItem(R.id.action_confirm);
            itm__confirm.setVisible(false);
            MenuItem itm__decline = menu.findItem(R.id.action_decline);
            itm__decline.setVisible(false);
            // Confirm and decline start hidden. For a Pending run, matched ignoring case,
            // DisplayConfirmButton decides from the server whether to show them.
            if(FromActivity.equalsIgnoreCase("Pending")) {
                DisplayConfirmButton(itm__confirm, itm__decline);
            }

            MenuItem itm__cancel_driver = menu.findItem(R.id.action_cancel_driver);
            itm__cancel_driver.setVisible(false);
            // A driver may cancel only a Confirmed run whose start is still in the future. A null
            // start keeps the item hidden.
            if(FromActivity.equalsIgnoreCase("Confirmed") && RunStart != null && RunStart.compareTo(new Date())>0) {
                itm__cancel_driver.setVisible(true);
            }

            MenuItem itm__remove = menu.findItem(R.id.action_remove);
            itm__remove.setVisible(false);
            // For Applied runs the remove item is shown at once, and DisplayRemoveButton hides it
            // again if the server answers YES.
            if(FromActivity.equalsIgnoreCase("Applied")) {
                itm__remove.setVisible(true);
                DisplayRemoveButton(itm__remove);
            }

        }
        else if (roleType.equalsIgnoreCase("client")) {
            MenuItem itm__apply = menu.findItem(R.id.action_apply);
            itm__apply.setVisible(false);
            MenuItem itm__remove = menu.findItem(R.id.action_remove);
            itm__remove.setVisible(false);
            MenuItem itm__confirm = menu.findItem(R.id.action_confirm);
            itm__confirm.setVisible(false);
            MenuItem itm__decline = menu.findItem(R.id.action_decline);
            itm__decline.setVisible(false);
            MenuItem itm__cancel_driver = menu.findItem(R.id.action_cancel_driver);
            itm__cancel_driver.setVisible(false);

            // Delete is offered for new, open or accepted runs, or for any run opened from the
            // cancelled list whatever its status.
            if (RunStatus.equalsIgnoreCase("new") || RunStatus.equalsIgnoreCase("open") ||
                    RunStatus.equalsIgnoreCase("accepted") || FromActivity.equalsIgnoreCase("cancelled")) {
                MenuItem itm__delete = menu.findItem(R.id.action_delete);
                itm__delete.setVisible(true);
            } else {
                MenuItem itm__delete = menu.findItem(R.id.action_delete);
                itm__delete.setVisible(false);
            }

            // Edit needs an open, accepted or filled run whose start is still ahead, while a new
            // run is editable regardless of start time. Example: an open run that started an hour
            // ago hides edit, and a new run in the same situation shows it.
            if (RunStatus.equalsIgnoreCase("open") || RunStatus.equalsIgnoreCase("accepted") || RunStatus.equalsIgnoreCase("filled")) {
                MenuItem itm__edit = menu.findItem(R.id.action_edit);
                itm__edit.setVisible(true);
                if(RunStart == null || RunStart.compareTo(new Date())<= 0) {
                    itm__edit.setVisible(false);
                }
            } else {
                MenuItem itm__edit = menu.findItem(R.id.action_edit);
                itm__edit.setVisible(false);
                if (RunStatus.equalsIgnoreCase("new")) {
                    itm__edit = menu.findItem(R.id.action_edit);
                    itm__edit.setVisible(true);
                }
            }

            if (RunStatus.equalsIgnoreCase("new") || RunStatus.equalsIgnoreCase("open") ||
                    RunStatus.equalsIgnoreCase("accepted")) {
                if(RunStart != null && RunStart.compareTo(new Date())> 0) {
                    MenuItem itm__release = menu.findItem(R.id.action_release);
                    itm__release.setVisible(false);
                }
                else {
                    MenuItem itm__release = menu.findItem(R.id.action_release);
                    itm__release.setVisible(false);
                }
            } else {
                MenuItem itm__release = menu.findItem(R.id.action_release);
                itm__release.setVisible(false);
            }

            MenuItem itm__timecard = menu.findItem(R.id.action_timecard);
            itm__timecard.setVisible(false);

            MenuItem itm__reopen = menu.findItem(R.id.action_reopen);
            itm__reopen.setVisible(false);
            // Reopen, which changes the driver, is offered only for a run from the Confirmed list
            // whose start is still ahead. A null start hides it.
            if (FromActivity.equals("Confirmed")) {
                if(RunStart != null && RunStart.compareTo(new Date())> 0) {
                    itm__reopen.setVisible(true);
                }
                else
                {
                    itm__reopen.setVisible(false);
                }
            } else {
                itm__reopen.setVisible(false);
            }

            MenuItem itm__cancel = menu.findItem(R.id.action_cancel);
            // Cancel is hidden for Cancelled, InProgress and Paid runs, and for Confirmed runs
            // whose start is strictly before now. A Confirmed run starting at this exact moment,
            // or one with no parsed start, still shows cancel.
            if (!FromActivity.equals("Cancelled") && !FromActivity.equals("InProgress") && !FromActivity.equals("Paid")) {
                if(FromActivity.equals("Confirmed") && RunStart != null && RunStart.compareTo(new Date())<0) {
                    itm__cancel.setVisible(false);
                }
                else {
                    itm__cancel.setVisible(true);
                }

            } else {
                itm__cancel.setVisible(false);
            }
        }

        // Returning true lets the menu be shown.
        return true;
    }

    /**
     * Dispatches on the item id. Delete, clone, cancel, apply, remove, decline and driver cancel
     * go through a dialog built from a shared layout, whose OK handler does the work. Edit, time
     * card, reopen, release and confirm act at once, though reopen may raise its own dialog later.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Final copy, so the remove dialog's listener can hide the chosen menu item once it sends
        // the request.
        final MenuItem removeitm = item;
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            // Edit and clone open the same editor with the same extras; clone adds "Clone" set to
            // true.
            Intent detailIntent = new Intent(RunDetailTab.this, RunDetailEditTabActivity.class);
            detailIntent.putExtra("Url", Url);
            detailIntent.putExtra("position", "General");
            detailIntent.putExtra("RunId", RunId);
            detailIntent.putExtra("jsonObject", strJsonobj);
            detailIntent.putExtra("From", FromActivity);
            startActivity(detailIntent);
            return true;
        }

        if (id == R.id.action_clone) {
            // Each dialog is a fresh Dialog on this activity. OK runs the action and then
            // dismisses, and Cancel only dismisses.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.delete_confirm_dialog);

            // Set dialog title
            dialog.setTitle("Run");

            TextView txtMsg = (TextView) dialog.findViewById(R.id.text_msg);
            txtMsg.setText("Are you sure you want to clone this Run?");

            Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
            // if OK button is clicked, open the clone and close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent detailIntent = new Intent(RunDetailTab.this, RunDetailEditTabActivity.class);
                    detailIntent.putExtra("Url", Url);
                    detailIntent.putExtra("position", "General");
                    detailIntent.putExtra("RunId", RunId);
                    detailIntent.putExtra("jsonObject", strJsonobj);
                    detailIntent.putExtra("From", FromActivity);
                    detailIntent.putExtra("Clone", true);
                    startActivity(detailIntent);
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            // if cancel button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        }

        if (id == R.id.action_delete) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.delete_confirm_dialog);

            // Set dialog title
            dialog.setTitle("Run");

            TextView txtMsg = (TextView) dialog.findViewById(R.id.text_msg);
            txtMsg.setText("Are you sure you want to delete the Run?");

            Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
            // if OK button is clicked, delete the run and close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteRun();
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            // if cancel button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        }

        if (id == R.id.action_timecard) {
            Intent detailIntent = new Intent(RunDetailTab.this, RunTimeCardAddActivity.class);
            detailIntent.putExtra("Url", Url);
            // position is passed as an int here, unlike the "General" string passed to the other
            // screens.
            detailIntent.putExtra("position", 0);
            detailIntent.putExtra("RunId", RunId);
            detailIntent.putExtra("recurring", recurring);
            detailIntent.putExtra("jsonObject", strJsonobj);
            detailIntent.putExtra("From", FromActivity);
            startActivity(detailIntent);
            return true;
        }

        if (id == R.id.action_reopen) {
            // Reopen first asks the server whether the drivers may change. CheckReopen then
            // decides which dialog path follows.
            CheckReopen();
            return true;
        }

        if (id == R.id.action_release) {
            // Release first checks on the server that the run has payment methods, and only then
            // opens the distribution list.
            ValidateRun();
            return true;
        }

        if (id == R.id.action_cancel) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.delete_confirm_dialog);

            // Set dialog title
            dialog.setTitle("Run");

            TextView txtMsg = (TextView) dialog.findViewById(R.id.text_msg);
            txtMsg.setText("Are you sure you want to cancel the Run?");

            Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
            // if OK button is clicked, cancel the run and close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CancelRun();
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            // if cancel button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        }

        if (id == R.id.action_apply) {
            final Dialog dialog = new Dialog(this);
            // Reuses the reject_time_card layout, relabelled so its reason field collects the
            // driver's comment.
            dialog.setContentView(R.layout.reject_time_card);

            // Set dialog title
            dialog.setTitle("Accept Run");

            TextView txtlabel = (TextView) dialog.findViewById(R.id.lbl_reason);
            txtlabel.setText("Comment");

            Button okButton = (Button) dialog.findViewById(R.id.btn_reject);
            okButton.setText("Apply");
            // if button is clicked, apply with the comment and close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText text_reason = (EditText) dialog.findViewById(R.id.text_reason);
                    // The comment text, which may be empty, is sent as DriverComment.
                    AcceptRun(text_reason.getText().toString());
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            // if cancel button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        if (id == R.id.action_remove) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.delete_confirm_dialog);

            // Set dialog title
            dialog.setTitle("Run");

            TextView txtMsg = (TextView) dialog.findViewById(R.id.text_msg);
            txtMsg.setText("Do you want to remove yourself from consideration of this Run?");

            Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
            // if OK button is clicked, close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemoveRun();
                    // Hides the item as soon as the request is sent, before the result arrives, so
                    // a failed request still leaves it hidden in this menu.
                    removeitm.setVisible(false);
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            // if cancel button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        if (id == R.id.action_confirm) {
            // Confirm sends its request straight away, with no confirmation dialog.
            ConfirmRun();
        }

        if (id == R.id.action_decline) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.delete_confirm_dialog);

            // Set dialog title
            dialog.setTitle("Run");

            TextView txtMsg = (TextView) dialog.findViewById(R.id.text_msg);
            txtMsg.setText("Do you want to Decline Acceptance on this Run?");

            Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
            // if OK button is clicked, decline the run and close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decline and driver cancel call the same endpoint; the argument only picks
                    // the success message.
                    DriverCancelRun("decline");
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            // if cancel button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        }

        if (id == R.id.action_cancel_driver) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.delete_confirm_dialog);

            // Set dialog title
            dialog.setTitle("Run");

            TextView txtMsg = (TextView) dialog.findViewById(R.id.text_msg);
            txtMsg.setText("Are you sure you want to cancel the Run?");

            Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
            // if OK button is clicked, cancel the run and close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DriverCancelRun("cancel");
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            // if cancel button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server whether this run's driver may change. The Message field picks the path,
     * ignoring case: "no" shows a refusal toast, "yes" asks for confirmation and then reopens
     * directly, and any other value, including a missing field, asks for confirmation and then
     * opens the driver list.
     */
    private void CheckReopen()
    {
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/checkRunReOpen";

        // pass auth header
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            // The token is read from preferences on every call, so a retry after checkLogin sends
            // whatever token the preferences then hold.
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if(response.optString("Message").equalsIgnoreCase("no"))
                    {
                        Toast.makeText(getApplicationContext(), "Cannot change confirmed drivers for this Run", Toast.LENGTH_LONG).show();
                    }
                    else if(response.optString("Message").equalsIgnoreCase("yes"))
                    {
                        ConfirmReopen(false);
                    }
                    else
                    {
                        ConfirmReopen(true);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // A 440 reply leads to Common.checkLogin: when it returns true the same
                    // request is sent again, otherwise the login screen opens. A 401 reply always
                    // opens the login screen, and other codes only show the toast. The other
                    // request methods below follow the same pattern.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CheckReopen();
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirmation step for a driver change. When showDriver is true, OK opens
     * ReopenRunDriverListActivity with the run ids and JSON so a driver can be picked; when it is
     * false, OK sends the reopen request at once.
     */
    private void ConfirmReopen(final boolean showDriver){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.delete_confirm_dialog);

        // Set dialog title
        dialog.setTitle("Run");

        TextView txtMsg = (TextView) dialog.findViewById(R.id.text_msg);
        txtMsg.setText("Are you sure you want to change driver for this Run?");

        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
        // if OK button is clicked, change the driver and close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showDriver)
                {
                    Intent detailIntent = new Intent(RunDetailTab.this, ReopenRunDriverListActivity.class);
                    detailIntent.putExtra("From", FromActivity);
                    detailIntent.putExtra("jsonObject", strJsonobj.toString());
                    detailIntent.putExtra("position", "General");
                    detailIntent.putExtra("RunAdId", RunAdId);
                    detailIntent.putExtra("RunId", RunId);
                    startActivity(detailIntent);
                }else {
                    ReopenRun();
                }
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        // if cancel button is clicked, close the custom dialog
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fetches the run's time cards and shows the given item only when the TimeCards array is
     * empty. The item arrives hidden, so a response without the array, which throws JSONException,
     * or any failed request leaves it hidden.
     */
    private void SetTimeCard(final MenuItem item)
    {
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/timeCards";

        // pass auth header
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try
                    {
                        JSONArray arr = response.getJSONArray("TimeCards");
                        // One or more existing time cards hide the item; zero shows it.
                        if(arr.length() > 0)
                        {
                            item.setVisible(false);
                        }
                        else
                        {
                            item.setVisible(true);
                        }
                    }
                    catch (JSONException ex)
                    {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                }
            });
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends DELETE to the run's self link. On success it opens RunActivity for the same source
     * list with Approved set to true, and this screen is not finished.
     */
    private void DeleteRun()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.delete(Url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Intent detailIntent = new Intent(RunDetailTab.this, RunActivity.class);
                    detailIntent.putExtra("Type", FromActivity);
                    detailIntent.putExtra("Approved", true);
                    startActivity(detailIntent);
                    Toast.makeText(getApplicationContext(), "Run deleted successfully", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DeleteRun();
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a PUT with no body to the self link plus /reOpen. Any success reply only shows a
     * toast, and the menu is not rebuilt here.
     */
    private void ReopenRun()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.put(Url + "/reOpen", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Driver changed successfully", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            ReopenRun();
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a PUT with no body to the self link plus /cancelRun. Success only shows a toast, and
     * this screen and its menu stay as they were.
     */
    private void CancelRun()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.put(Url + "/cancelRun", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Run cancelled successfully", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CancelRun();
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies for the run with a comment. It shows the loading popup, PUTs {"DriverComment":
     * comment} as UTF-8 JSON to /respondRunReleaseWithComment, and dismisses the popup in both
     * callbacks. Success requires Message to equal "Success" exactly; any other message is shown
     * as a toast, and the screen stays.
     */
    public void AcceptRun(final String Comment)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            JSONObject appcomment = new JSONObject();
            appcomment.put("DriverComment", Comment);
            StringEntity entity = new StringEntity(appcomment.toString(), "UTF-8");

            // This overload takes a context, an entity and an explicit content type, so the body
            // goes out as application/json.
            client.put(getBaseContext(), Url + "/respondRunReleaseWithComment", entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    if(response.optString("Message").equals("Success")) {
                        Toast.makeText(getApplicationContext(), "Run applied successfully", Toast.LENGTH_LONG).show();
                        // Relaunches this screen on the General tab with the same JSON, then
                        // finishes this instance. Fields parsed in onCreate are unchanged, but the
                        // menu's server checks run again.
                        Intent detailIntent = new Intent(RunDetailTab.this, RunDetailTab.class);
                        detailIntent.putExtra("From", FromActivity);
                        detailIntent.putExtra("jsonObject", strJsonobj);
                        detailIntent.putExtra("position", "General");
                        startActivity(detailIntent);
                        //close this activity
                        finish();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            AcceptRun(Comment);
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Withdraws the driver's application with a PUT to /unApplyRunRelease. The caller has already
     * hidden the menu item, and success only shows a toast.
     */
    public void RemoveRun()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.put(Url + "/unApplyRunRelease", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Removed from Run  successfully", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            RemoveRun();
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirms the driver on the run with a PUT to /confirmRunDriver. It uses the same "Success"
     * test and the same relaunch as AcceptRun.
     */
    public void ConfirmRun()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.put(Url + "/confirmRunDriver", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    if(response.optString("Message").equals("Success")) {
                        Toast.makeText(getApplicationContext(), "Run confirmed successfully", Toast.LENGTH_LONG).show();
                        Intent detailIntent = new Intent(RunDetailTab.this, RunDetailTab.class);
                        detailIntent.putExtra("From", FromActivity);
                        detailIntent.putExtra("jsonObject", strJsonobj);
                        detailIntent.putExtra("position", "General");
                        startActivity(detailIntent);
                        //close this activity
                        finish();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            ConfirmRun();
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends a PUT to /cancelRunDriver for both decline and cancel. type only chooses the success
     * toast, and a retry after 440 keeps the same type.
     */
    private void DriverCancelRun(final String type) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.put(Url + "/cancelRunDriver", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    if(type.equals("decline")) {
                        Toast.makeText(getApplicationContext(), "Run declined successfully", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Run cancelled successfully", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DriverCancelRun(type);
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the item unless the checkRunAccepted response contains a RunReleaseId, whatever its
     * value. A 404 also shows it, and other failures leave visibility unchanged.
     */
    private void DisplayAcceptButton(final MenuItem item)
    {
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/checkRunAccepted";

        // pass auth header
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if(response.has("RunReleaseId"))
                    {
                        item.setVisible(false);
                    }
                    else
                    {
                        item.setVisible(true);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode ==404)
                    {
                        item.setVisible(true);
                    }
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DisplayAcceptButton(item);
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A Message of exactly "YES" hides the item; the test is case-sensitive, so "yes" shows it, as
     * does any other value. A 404 shows it, and other failures leave it as onCreateOptionsMenu set
     * it, which is visible.
     */
    private void DisplayRemoveButton(final MenuItem item)
    {
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/checkRunDriverAccepted";

        // pass auth header
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String data = response.optString("Message");
                    if (data.equals("YES")) {
                        item.setVisible(false);
                    } else {
                        item.setVisible(true);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode ==404)
                    {
                        item.setVisible(true);
                    }
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DisplayRemoveButton(item);
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both items arrive hidden. IsConfirmed false or null shows them, and IsCancelledByDriver true
     * then hides them again, because it is checked second. Example: {"IsConfirmed": false,
     * "IsCancelledByDriver": true} ends hidden, {"IsConfirmed": true} stays hidden, and a reply
     * lacking IsConfirmed stays hidden unless the request fails with 404.
     */
    private void DisplayConfirmButton(final MenuItem item, final MenuItem decline)
    {
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/checkRunConfirmed";

        // pass auth header
        AsyncHttpClient client = new AsyncHttpClient();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Boolean confirm = false;
                    if (response.has("IsConfirmed")){
                        // optString gives the text "null" for a JSON null, which counts as false,
                        // meaning not confirmed, so the items show.
                        confirm = response.optString("IsConfirmed").toString().equals("null") ? false : response.optBoolean("IsConfirmed");
                        if(!confirm)
                        {
                            item.setVisible(true);
                            decline.setVisible(true);
                        }
                    }
                    if (response.has("IsCancelledByDriver")){
                        // Same null handling. Only a true value hides both items, overriding the
                        // result of the IsConfirmed check.
                        Boolean cancelbydriver = response.optString("IsCancelledByDriver").toString().equals("null") ? false : response.optBoolean("IsCancelledByDriver");
                        if(cancelbydriver)
                        {
                            item.setVisible(false);
                            decline.setVisible(false);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    if(statusCode ==404)
                    {
                        item.setVisible(true);
                        decline.setVisible(true);
                    }
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DisplayConfirmButton(item, decline);
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requires at least one payment method before release. An empty RunPaymentMethods array shows
     * a toast; otherwise ReleaseRunDistListActivity opens with the run's URL, id and source list.
     * A reply without the array throws JSONException, which is dropped after the popup has been
     * dismissed.
     */
    private void ValidateRun()
    {
        String url = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/runPaymentMethods";

        // pass auth header
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
            String token = getSharedPreferences("Login", MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try
                    {
                        JSONArray payarr = response.getJSONArray("RunPaymentMethods");

                        if(payarr.length() == 0)
                        {
                            Toast.makeText(getApplicationContext(), "Please enter atleast one payment method", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent detailIntent = new Intent(RunDetailTab.this, ReleaseRunDistListActivity.class);
                            detailIntent.putExtra("Url", Url);
                            detailIntent.putExtra("RunId", RunId);
                            detailIntent.putExtra("From", FromActivity);
                            startActivity(detailIntent);
                        }
                    }
                    catch (JSONException ex)
                    {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            ValidateRun();
                        } else {
                            Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailTab.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps each remaining tab title to a fragment. FragmentPagerAdapter keeps the fragments it
     * creates in the fragment manager and calls getItem only for positions it has not built yet.
     */
    public class RunDetailPagerAdapter extends FragmentPagerAdapter {
        public RunDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Counts the filtered titles, so removed tabs never get a page.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * Each known title gets a new fragment carrying one shared bundle of the run URL, RunId,
         * RunAdId, raw JSON and source list. Titles are matched exactly against the resource
         * strings.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment runPayMethodFragment;

            Bundle args = new Bundle();
            args.putString("url", Url);
            args.putInt("RunId", RunId);
            args.putInt("RunAdId", RunAdId);
            args.putString("jsonObject", strJsonobj);
            args.putString("From", FromActivity);

            // A switch on a String compares with equals, so a title differing even in case falls
            // to the default branch.
            switch (tabTitles[position]) {
                case "General":
                    runPayMethodFragment = new RunDetailActivity();
                    runPayMethodFragment.setArguments(args);
                    break;
                case "Pay Method":
                    runPayMethodFragment = new RunPayMethodActivity();
                    runPayMethodFragment.setArguments(args);
                    break;
                case "Skill/Equipment/Endorsement":
                    Fragment runSEFragment = new RunSkillEquipmentActivity();
                    runSEFragment.setArguments(args);
                    runPayMethodFragment = runSEFragment;
                    break;
                case "Freight":
                    Fragment runFreightFragment = new RunFreightActivity();
                    runFreightFragment.setArguments(args);
                    runPayMethodFragment = runFreightFragment;
                    break;
                case "Drivers":
                    Fragment runDriverFragment = new RunDriverListActivity();
                    runDriverFragment.setArguments(args);
                    runPayMethodFragment = runDriverFragment;
                    break;
                case "Invoice":
                    Fragment runTimeCardFragment = new RunTimeCardActivity();
                    runTimeCardFragment.setArguments(args);
                    runPayMethodFragment = runTimeCardFragment;
                    break;
                // Unknown titles get a RunDetailActivity fragment with no arguments set.
                default:
                    runPayMethodFragment = new RunDetailActivity();
                    break;
            }
            return runPayMethodFragment;
        }
    }
}
