/*
 * Shows one run ad, passed in as JSON text through the launching intent, as swipeable tab pages
 * plus an options menu whose items depend on the stored role and on the "From" extra. onCreate
 * parses the ad id and expiration date into fields that the menu, the pager adapter and every
 * server call then read. Drivers get apply and remove items whose visibility is settled by
 * asynchronous server checks, while other roles get edit, release, cancel, delete, clone and
 * create-run actions. Applying runs a chain of server calls and dialogs that ends in a PUT
 * carrying the driver's comment and a restart of this screen. Every request sends the stored token
 * as a bearer header; a 440 status either repeats the request after Common.checkLogin() or opens
 * the login screen, and a 401 opens the login screen.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.content.Context;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Builds on MainActivity and calls the inherited setMenu() during creation. The launching intent
 * must carry a "jsonObject" extra holding the ad as JSON text and a "From" extra naming the
 * caller. Both are read in onCreate and then compared or passed along by the menu, the pager
 * adapter and most server calls. The fields below are set only in onCreate, so changes made on the
 * server show only when the screen is rebuilt, as AcceptRun does by starting a new instance.
 */
public class RunAdViewActivity extends MainActivity {
    /**
     * Ad id taken from the JSON "RunADId" key. It stays 0 when the key is missing or the JSON
     * fails to parse, and that 0 then goes into every request path and is passed to the fragments
     * and launched screens.
     */
    int RunAdId = 0;
    /**
     * Url is web_api_url + "runAD/" + RunAdId, the base for the delete and cancel requests and a
     * value handed to the release screen and the fragments; it stays null if parsing fails before
     * it is built. strJsonobj is the raw ad JSON, forwarded unchanged to the edit, clone,
     * create-run and restarted screens. FromActivity is the "From" extra; the values "Applied" and
     * "CancelledAd" change the tabs and the menu.
     */
    String Url, strJsonobj, FromActivity;
    /**
     * Expiration day at local midnight, or null when the JSON has no "RunExpirationDate" or it
     * can't be parsed; a null value never counts as expired in the menu checks.
     */
    Date ExpDate;
    RunAdPagerAdapter mRunAdPagerAdapter;
    ViewPager mViewPager;
    /**
     * Tab titles, read by the pager adapter on each call. onCreate first fills it with the whole
     * resource array and then replaces it with the filtered list before the adapter is attached,
     * so getCount and getPageTitle see only the kept titles.
     */
    private String[] tabTitles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_ad_view);
        setMenu();
        tabTitles = getResources().getStringArray(R.array.runadtab_array);
        // The adapter is built before the titles are filtered. This works because it reads the
        // tabTitles field at call time rather than copying it, and nothing calls it until
        // setAdapter below.
        mRunAdPagerAdapter = new RunAdPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Role comes from the "Login" preferences. An empty default matches neither "driver" nor
        // "client", so such a user takes the non-driver paths here and in the menu.
        SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roletype = userpreferences.getString("RoleType", "");
        List<String> tab1 = new ArrayList<String>();
        // A mutable copy is needed because titles are removed from it below; the array is rebuilt
        // from this list afterwards.
        Collections.addAll(tab1,tabTitles);
        // Both extras are required: getExtras() and the "From" value are dereferenced directly in
        // this method and again in onCreateOptionsMenu.
        strJsonobj = getIntent().getExtras().getString("jsonObject");
        FromActivity = getIntent().getExtras().getString("From");
        // Tab filtering by role and caller: drivers lose "Responded Driver List" and "Run List",
        // and any other role keeps "Run List" only when opened from "Applied". For example, if the
        // array holds the three titles the adapter switches on, a driver sees just General, a
        // client from "Applied" sees all three, and a client from anywhere else sees General and
        // Responded Driver List. Removing a title that is not present changes nothing.
        if (roletype.equalsIgnoreCase("driver")) {
                tab1.remove("Responded Driver List");
            tab1.remove("Run List");
        }else if(!FromActivity.equals("Applied")){
            tab1.remove("Run List");
        }
        try {
            // If the text is not valid JSON, the exception is swallowed by the outer catch,
            // leaving RunAdId at 0, ExpDate null and Url null while the screen still builds its
            // tabs.
            JSONObject jsonobj = new JSONObject(strJsonobj);
            if (jsonobj.has("RunADId")) {
                RunAdId = jsonobj.getInt("RunADId");
            }
            if (jsonobj.has("RunExpirationDate")) {
                String StartDate = jsonobj.optString("RunExpirationDate");
                try {
                    // Only the day is kept: parse reads from the start of the text and ignores
                    // whatever follows the matched pattern, so a date followed by a time such as
                    // "T00:00:00" becomes that day at local midnight. A parse failure is swallowed
                    // and leaves ExpDate null.
                    ExpDate = new SimpleDateFormat("yyyy-MM-dd").parse(StartDate.replace("T", " "));
                } catch (Exception e) {
                }
            }
            // Delete and cancel requests are built on this address; CreateRun builds its own
            // "runAD/" path, while the driver and apply checks use "runsAD/" paths.
            Url = getResources().getString(R.string.web_api_url) + "runAD/" + RunAdId;
        } catch (Exception e) {

        }
        // Writing the filtered list back replaces the full array that the adapter would otherwise
        // count.
        tabTitles = tab1.toArray(new String[tab1.size()]);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        // isDecor makes ViewPager treat the tab strip as a fixed header laid out beside the pages
        // instead of as one of the pages.
        layoutParams.isDecor = true;

        pagerTabStrip.setDrawFullUnderline(true);

        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.dark_grey));
        // Attached only after tabTitles holds the filtered titles, so the first getCount already
        // reflects the role and the caller.
        mViewPager.setAdapter(mRunAdPagerAdapter);
        mViewPager.setCurrentItem(0);
        // A client opened from "Applied" starts on the second of the kept tabs instead of the
        // first.
        if (roletype.equalsIgnoreCase("client") && FromActivity.equals("Applied")) {
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_run_ad_view, menu);
        SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roletype = userpreferences.getString("RoleType", "");
        MenuItem edit = menu.findItem(R.id.action_edit);
        MenuItem release = menu.findItem(R.id.action_release);
        MenuItem delete = menu.findItem(R.id.action_delete);
        MenuItem cancel = menu.findItem(R.id.action_cancel);
        MenuItem apply = menu.findItem(R.id.action_apply);
        MenuItem remove=menu.findItem(R.id.action_remove);
        MenuItem createrun=menu.findItem(R.id.action_createrun);
        MenuItem clonerunad = menu.findItem(R.id.action_clonerunad);
        // Hiding all eight items first means that for drivers only apply and remove can reappear,
        // and only through the server replies.
        if (roletype.equalsIgnoreCase("driver")) {
            release.setVisible(false);
            edit.setVisible(false);
            delete.setVisible(false);
            cancel.setVisible(false);
            apply.setVisible(false);
            createrun.setVisible(false);
            clonerunad.setVisible(false);
            remove.setVisible(false);
            // Starts the checkRunADAccepted request and returns before it answers, so the driver's
            // menu is first shown with both items hidden.
            DisplayAcceptButton(apply, remove);
            // The check started by DisplayAcceptButton sets apply visible or hidden when it
            // answers, but keeps it hidden once the run has expired.
            try {
                // Compare against today's date without the time part
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Formatting now and parsing it back drops the time, giving today at midnight. For
                // example, a run whose expiration day was yesterday compares below zero and apply
                // is hidden; one expiring today compares equal and is left to the server reply.
                Date today = sdf.parse(sdf.format(new Date()));
                if (ExpDate != null && ExpDate.compareTo(today) < 0) {
                    apply.setVisible(false);
                }
            } catch (ParseException e) {
            }
        }
        else {
            // Non-driver branch: release, edit, delete, cancel and clone start visible, and apply,
            // remove and create-run start hidden; the checks below then adjust this set.
            release.setVisible(true);
            edit.setVisible(true);
            delete.setVisible(true);
            cancel.setVisible(true);
            clonerunad.setVisible(true);
            apply.setVisible(false);
            remove.setVisible(false);
            createrun.setVisible(false);
            // Opened from a cancelled ad, delete and clone are the only items left visible.
            if (FromActivity.equals("CancelledAd"))
            {
                release.setVisible(false);
                edit.setVisible(false);
                delete.setVisible(true);
                cancel.setVisible(false);
            }
            // Create-run is offered only when the ad was opened from the "Applied" list, and
            // CreateRun still validates with the server before moving on.
            if (FromActivity.equals("Applied"))
            {
                createrun.setVisible(true);
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date today = sdf.parse(sdf.format(new Date()));
                // Expired ads can't be edited or released, while delete, cancel and clone keep
                // their state. For example, a client from "Applied" with an ad that expired
                // yesterday sees delete, cancel, clone and create-run.
                if (ExpDate != null && ExpDate.compareTo(today) < 0)
                {
                    edit.setVisible(false);
                    release.setVisible(false);
                }
            } catch (ParseException e) {
            }
        }
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem removeitm) {
        int id = removeitm.getItemId();

        if (id == R.id.action_release) {
            // Release hands the prebuilt Url, together with the id and the caller, to the
            // distribution-list screen.
            Intent detailIntent = new Intent(this, PostRunAdDistListActivity.class);
            detailIntent.putExtra("Url", Url);
            detailIntent.putExtra("RunAdId", RunAdId);
            detailIntent.putExtra("From", FromActivity);
            startActivity(detailIntent);
        }
        else if (id == R.id.action_edit) {
            // Edit reopens the ad in RunAdActivity with its JSON; the clone action below uses the
            // same screen and extras plus Clone=true.
            Intent detailIntent = new Intent(this, RunAdActivity.class);
            detailIntent.putExtra("RunAdId", RunAdId);
            detailIntent.putExtra("jsonObject", strJsonobj);
            detailIntent.putExtra("From", FromActivity);
            startActivity(detailIntent);
        }
        else if (id == R.id.action_createrun) {
            // CreateRun asks the server to validate the ad first and opens the driver list only on
            // a "Success" message.
            CreateRun();
        }
        else {
            if (id == R.id.action_apply) {
                // Apply starts a chain: endorsement check, comment popup, check for other applied
                // runs, an optional confirmation, then the PUT in AcceptRun. Each step is started
                // from the previous step's reply or button.
                CheckApplyEndorsement();
            }
            if (id == R.id.action_remove) {

                // The remove, cancel, delete and clone confirmations all reuse
                // delete_confirm_dialog, setting only its title and message and wiring btn_OK and
                // btn_cancel; Cancel just dismisses.
                final Dialog dialog = new Dialog(RunAdViewActivity.this);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Run");
                TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                text_msg.setText("Do you want to remove yourself from consideration of this Run?");
                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        RemoveRun();
                        // The remove item is hidden when the request is sent rather than when it
                        // succeeds, and stays so until the menu is rebuilt.
                        removeitm.setVisible(false);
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
            if (id == R.id.action_cancel) {

                final Dialog dialog = new Dialog(RunAdViewActivity.this);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Run");
                TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                text_msg.setText("Are you sure you want to cancel the Run AD?");
                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Cancelling leaves the menu unchanged; the outcome shows only as a toast
                        // from CancelRun.
                        CancelRun();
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
            if (id == R.id.action_delete) {
                final Dialog dialog = new Dialog(RunAdViewActivity.this);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Run");
                TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                text_msg.setText("Are you sure you want to delete the Run AD?");
                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DeleteRun();
                        // As with remove, the delete item is hidden when the request is sent, not
                        // when it succeeds.
                        removeitm.setVisible(false);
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
            if (id == R.id.action_clonerunad) {
                final Dialog dialog = new Dialog(RunAdViewActivity.this);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Run Ad");
                TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                text_msg.setText("Are you sure you want to clone this Run?");
                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is dismissed before the edit screen is started in clone mode;
                        // this screen stays in the back stack underneath.
                        dialog.dismiss();
                        Intent detailIntent = new Intent(RunAdViewActivity.this, RunAdActivity.class);
                        detailIntent.putExtra("RunAdId", RunAdId);
                        detailIntent.putExtra("jsonObject", strJsonobj);
                        detailIntent.putExtra("From", FromActivity);
                        detailIntent.putExtra("Clone", true);
                        startActivity(detailIntent);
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
            else {
                return super.onOptionsItemSelected(removeitm);
            }
        }
        // Returning true marks the release, edit, create-run and clone picks as handled.
        return true;
    }
    /**
     * Two-step check for drivers. If the server's "Message" is "YES", apply is hidden and remove
     * is shown, and then DisplayRemoveButton may hide remove again. Any other message shows apply,
     * unless the run has expired, and hides remove. Other failures leave both items hidden.
     */
    private void DisplayAcceptButton(final MenuItem item,final MenuItem removeitem) {
        // Each request in this class builds its own AsyncHttpClient and adds the stored "Token" as
        // a bearer header, so no client or header is shared between calls.
        String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/checkRunADAccepted";
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response.optString("Message").equals("YES")) {
                        item.setVisible(false);
                        removeitem.setVisible(true);
                        DisplayRemoveButton(removeitem);
                    }
                    else {
                        boolean expired = false;
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            // Uses the same midnight comparison as the menu; expired stays false
                            // when ExpDate is null or today's date can't be parsed.
                            expired = ExpDate != null && ExpDate.compareTo(sdf.parse(sdf.format(new Date()))) < 0;
                        } catch (ParseException e) {
                        }
                        item.setVisible(!expired);
                        removeitem.setVisible(false);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Common chklogin = new Common();
                    // On 440 the check is repeated with the same two menu items if
                    // Common.checkLogin() returns true; otherwise the login screen opens. A 401
                    // always opens the login screen.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DisplayAcceptButton(item, removeitem);
                        }
                        else {
                            Intent loginscreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginscreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginscreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginscreen);
                    }
                }
            });
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Collects the driver's comment in the email_popup layout, relabelled so its reject button
     * reads "Apply". The text is read when Apply is pressed, and the dialog is dismissed right
     * after CheckAcceptRun starts, whose reply may open another dialog.
     */
    public void AcceptRunPopup() {
        final Dialog dialog = new Dialog(RunAdViewActivity.this);
        dialog.setContentView(R.layout.email_popup);
        dialog.setTitle("Run");
        TextView lbl_reason = (TextView) dialog.findViewById(R.id.lbl_reason);
        lbl_reason.setText("Comment");
        Button btn_reject = (Button) dialog.findViewById(R.id.btn_reject);
        btn_reject.setText("Apply");
        btn_reject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText text_reason = (EditText) dialog.findViewById(R.id.text_reason);
                CheckAcceptRun(text_reason.getText().toString());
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
    /**
     * First step of applying: GET checkEndorsementRunADApplied. A "Success" message opens the
     * comment popup; any other message is shown as a toast and the chain stops there.
     */
    public void CheckApplyEndorsement() {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/checkEndorsementRunADApplied";
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response.optString("Message").equals("Success")) {
                        AcceptRunPopup();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Every failure toasts the status and the throwable's message first, including
                    // a 440 that is then retried, so a retry is also preceded by an error toast.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CheckApplyEndorsement();
                        }
                        else {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Second check, made once the comment has been typed: GET checkOtherRunADApplied. "Success"
     * goes straight to AcceptRun; any other message is put to the driver in DisplayDialog, where
     * OK still applies. The comment is held by the callback and passed on unchanged, including on
     * a 440 retry.
     */
    public void CheckAcceptRun(final String Comment) {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/checkOtherRunADApplied";
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response.optString("Message").equals("Success")) {
                        AcceptRun(Comment);
                    }
                    else {
                        DisplayDialog(Comment, response.optString("Message"));
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CheckAcceptRun(Comment);
                        }
                        else {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows a server message with OK and Cancel; OK submits the application with the held comment,
     * and Cancel drops it without sending any request.
     */
    public void DisplayDialog(final  String Comment, String msg) {
        final Dialog dialog = new Dialog(RunAdViewActivity.this);
        dialog.setContentView(R.layout.delete_confirm_dialog);
        dialog.setTitle("Run");
        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
        text_msg.setText(msg);
        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AcceptRun(Comment);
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
    /**
     * Final step: PUT respondRunADReleaseWithComment with the comment as JSON. On a "Success"
     * message the screen starts a new instance of itself with the same "From" and "jsonObject" and
     * finishes this one; any other message is only toasted.
     */
    public void AcceptRun(final String Comment) {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            JSONObject appcomment = new JSONObject();
            appcomment.put("DriverComment", Comment);
            // For example, the comment "ok" is sent as {"DriverComment":"ok"}, encoded as UTF-8
            // and labelled application/json by the put call below. A JSONException from put falls
            // to the surrounding catch and becomes a toast.
            StringEntity entity = new StringEntity(appcomment.toString(), "UTF-8");
            String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/respondRunADReleaseWithComment";
            client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response.optString("Message").equals("Success")) {
                        Toast.makeText(getApplicationContext(), "Run applied successfully", Toast.LENGTH_LONG).show();
                        // Starting a fresh instance rebuilds the tabs and the menu, which are
                        // otherwise set up only in onCreate and onCreateOptionsMenu, so the driver
                        // checks run again against the server.
                        Intent detailIntent = new Intent(RunAdViewActivity.this, RunAdViewActivity.class);
                        detailIntent.putExtra("From", FromActivity);
                        detailIntent.putExtra("jsonObject", strJsonobj);
                        detailIntent.putExtra("position", "General");
                        startActivity(detailIntent);
                        finish();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            AcceptRun(Comment);
                        }
                        else {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Second driver check, reached only after checkRunADAccepted answered "YES": GET
     * checkRunADDriverAccepted hides remove on "YES" and shows it on any other message. A failure
     * with any status but 440 leaves remove visible, as DisplayAcceptButton set it.
     */
    private void DisplayRemoveButton(final MenuItem item) {
        String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/checkRunADDriverAccepted";
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response.optString("Message").equals("YES")) {
                        item.setVisible(false);
                    }
                    else {
                        item.setVisible(true);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DisplayRemoveButton(item);
                        }
                        else {
                            Intent loginscreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginscreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginscreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginscreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Withdraws the driver from the run with a PUT that has no body, sent to unApplyRunADRelease
     * on its own "runsAD/" path rather than the Url field.
     */
    public void RemoveRun() {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            String url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId;
            client.put(url + "/unApplyRunADRelease", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The toast is shown for any successful reply, whatever its Message holds.
                    Toast.makeText(getApplicationContext(), "Removed from Run " + " successfully", Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            RemoveRun();
                        }
                        else {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends DELETE to the Url field, web_api_url + "runAD/" + id. Success only toasts: the screen
     * stays open, and the delete item was already hidden by the dialog.
     */
    private void DeleteRun() {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            client.delete(Url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    Toast.makeText(getApplicationContext(), "Run deleted successfully", Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            DeleteRun();
                        }
                        else {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Cancels the ad with a PUT that has no body, sent to Url + "/cancelRunAD"; success only
     * toasts, and the menu and tabs keep their current state.
     */
    private void CancelRun() {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            client.put(Url + "/cancelRunAD", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Run cancelled successfully", Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CancelRun();
                        }
                        else
                        {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    public void GetRunDetail(final String url, final MenuItem release) {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetRunDetail(url, release);
                        }
                        else {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks GET runAD/{id}/validateRunAD whether a run can be created; "Success" opens
     * CreateRunDriverListActivity with the id, JSON and caller, and any other message is toasted.
     * This screen stays open underneath.
     */
    private void CreateRun() {
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences userpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = userpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            String url = getResources().getString(R.string.web_api_url) + "runAD/" + RunAdId+"/validateRunAD";
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response.optString("Message").equals("Success")) {
                        Intent detailIntent = new Intent(RunAdViewActivity.this, CreateRunDriverListActivity.class);
                        detailIntent.putExtra("RunAdId", RunAdId);
                        detailIntent.putExtra("jsonObject", strJsonobj);
                        detailIntent.putExtra("From", FromActivity);
                        startActivity(detailIntent);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            CreateRun();
                        }
                        else {
                            Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                            startActivity(loginScreen);
                        }
                    }
                    if (statusCode == 401) {
                        Intent loginScreen = new Intent(RunAdViewActivity.this, LoginActivity.class);
                        startActivity(loginScreen);
                    }
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inner class, so it reads tabTitles, RunAdId, Url, FromActivity and strJsonobj from the
     * activity when called, not when built.
     */
    public class RunAdPagerAdapter extends FragmentPagerAdapter {
        public RunAdPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // Count follows the filtered titles, for example 2 for a client not opened from
            // "Applied" when the array holds the three known titles.
            return tabTitles.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
        /**
         * Builds the page for a position from its title, so titles removed in onCreate shift the
         * positions without breaking the mapping. Each known page gets a fresh Bundle with the
         * same four values. FragmentPagerAdapter calls this only when the FragmentManager doesn't
         * already hold a fragment for that position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = new Bundle();
            args.putInt("RunAdId", RunAdId);
            args.putString("Url", Url);
            args.putString("From", FromActivity);
            args.putString("jsonObject", strJsonobj);
            // The match is on exact title strings, so a title in the array spelled differently
            // from these cases falls to the default.
            switch (tabTitles[position]) {
                case "General":
                    RunAdViewGeneralActivity general = new RunAdViewGeneralActivity();
                    general.setArguments(args);
                    return general;

                case "Responded Driver List":
                    RunAdDriverListActivity driverlist = new RunAdDriverListActivity();
                    driverlist.setArguments(args);
                    return driverlist;
                case "Run List":
                    RunAdRunListActivity runlist = new RunAdRunListActivity();
                    runlist.setArguments(args);
                    return runlist;
                // Any other title gets a RunDetailActivity with no arguments set.
                default:
                    fragment = new RunDetailActivity();
                    return fragment;
            }
        }


    }
}
