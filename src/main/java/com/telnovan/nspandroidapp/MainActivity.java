/*
 * Runs a navigation drawer whose entries depend on the role, approval, submission and suspension
 * flags saved in the "Login" shared preferences. setMenu builds two parallel lists, the group
 * labels and one child-label list per group, and hands them to DrawerAdapter. Group and child
 * clicks both pass the clicked label's text to selectItem, which switches on it to open another
 * activity or send a web API request. The approval and review requests are PUT calls carrying the
 * stored token. On status 440 they retry after Common.checkLogin succeeds, and on 401 they open
 * the login screen. The drawer fields are assigned only in setMenu, so it must run before
 * onPostCreate, onConfigurationChanged or the options-menu callbacks touch the toggle or layout.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    /**
     * Copied from the "Approved" preference in onCreate and again in setMenu; selectItem forwards
     * it to the dashboard and list screens as the "Approved" extra.
     */
    Boolean isApproved=false;
    /**
     * Read from the "Submitted" preference only in onCreate; setMenu uses it to label the approval
     * entry "Awaiting Approval" or "Send for Approval".
     */
    Boolean isSubmitted=false;

    /**
     * The drawer's list. Each group row is a top-level entry, and child rows appear only under
     * groups whose child list is non-empty.
     */
    private ExpandableListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both titles are set to the activity title in setMenu; the setTitle override below later
     * replaces mTitle.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Parallel to groupItem: childItem holds exactly one ArrayList<String> per group, in the same
     * order, because the child click handler looks children up by group position.
     */
    ArrayList<String> groupItem;
    ArrayList<Object> childItem ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // The layout must contain drawer_layout and left_drawer, which setMenu looks up by id.
        setContentView(R.layout.activity_main);

        // Styles the action bar with the logo, a fixed background colour and the app name in
        // italics; Html.fromHtml turns the <i> tags into styled text.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.nsp_logo);
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#093C71")));
        ab.setTitle(Html.fromHtml("<i>" + getResources().getString(R.string.app_name) + "</i>"));

        // Makes the overflow (three-dot) menu button show even on devices that have a hardware
        // menu key.
        this.getOverflowMenu();

        // The "Login" preferences store holds the session: role, name, token and status flags.
        // Missing keys fall back to false here.
        SharedPreferences sp1 = this.getSharedPreferences("Login", MODE_PRIVATE);
        isApproved = sp1.getBoolean("Approved", false);
        isSubmitted = sp1.getBoolean("Submitted", false);


    }
    /**
     * Uses reflection to set the private static ViewConfiguration field sHasPermanentMenuKey to
     * false, so the action bar draws its own overflow button. If the field does not exist on a
     * platform version, getDeclaredField throws and the catch only prints the trace, leaving the
     * default menu behaviour.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                // The field is static, so the config instance passed here is ignored by
                // Field.setBoolean; one call changes the value for the whole process.
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds the drawer from the current preferences and wires the listeners and drawer toggle.
     * Each call creates new groupItem and childItem lists, so running it again after a login or
     * status change replaces the whole menu instead of appending to it.
     */
    public void setMenu(){
        SharedPreferences sp1 = this.getSharedPreferences("Login", MODE_PRIVATE);
        // An empty role (the default) matches neither the "driver" nor the "client" branch,
        // leaving a drawer with only the name header.
        String roleType = sp1.getString("RoleType", "");
        String Name = sp1.getString("Name", "");
        isApproved = sp1.getBoolean("Approved", false);
        Boolean IsSuspended = sp1.getBoolean("IsSuspended", false);
        Boolean IsSuspendedByJob= sp1.getBoolean("IsSuspendedByJob", false);
        // These three suspension flags together decide whether a driver gets the "Submit for
        // Review" entry.
        Boolean IsSubmittedForReview= sp1.getBoolean("IsSubmittedForReview", false);



        mTitle = mDrawerTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        groupItem = new ArrayList<>();

        childItem = new ArrayList<>();


        // Index 0 is always the user's name as a header with no children; clicking it passes the
        // name to selectItem, where it normally matches no case.
        groupItem.add(Name);

        childItem.add(new ArrayList<String>());
        // Four menu variants follow: approved driver, unapproved driver, approved client and
        // unapproved client. The role compare ignores case, so "Driver" and "DRIVER" also select
        // the driver menu.
        if (roleType.equalsIgnoreCase("driver"))
        {

            if(isApproved){

                groupItem.add("Driver Lounge");

                // Suspended by job and suspended, and not yet submitted for review: only then is
                // the review entry offered. It sits at index 2 and pushes the later entries down
                // by one.
                if(IsSuspendedByJob && IsSuspended&&!IsSubmittedForReview) {
                    groupItem.add("Submit for Review");
                }

                groupItem.add("My Runs");
                groupItem.add("My Honk");
                groupItem.add("Driver Profile");
                groupItem.add("Invoice");
                groupItem.add("Completed Payments");
                groupItem.add("Incomplete Payments");
                groupItem.add("Notifications");
                groupItem.add("Email Notifications");
                groupItem.add("Change Password");
                groupItem.add("Sign Out");


                // Child lists are added in the same order as the labels above. Index i of
                // childItem must belong to group i, or a child click opens the wrong sub-item.
                ArrayList<String> child = new ArrayList<String>();
                childItem.add(child);// Lounge
                // Repeats the exact condition used for the label so the lists stay aligned. With
                // the review entry present, My Runs is group 3 and childItem(3) is its five-item
                // list. Without it, My Runs is group 2 and childItem(2) holds that list.
                if(IsSuspendedByJob && IsSuspended&&!IsSubmittedForReview) {
                    ArrayList<String> child1 = new ArrayList<String>();
                    childItem.add(child1); //Submit for review
                }

                // My Runs is the only driver group with sub-items. Each of these labels must match
                // a case in selectItem to do anything.
                ArrayList<String> child1 = new ArrayList<String>();
                child1.add("Posted Ad");
                child1.add("Applied Ad");
                child1.add("Unconfirmed");
                child1.add("Confirmed");
                child1.add("In Progress");
                childItem.add(child1); // My Runs
                ArrayList<String> child2 = new ArrayList<String>();
                childItem.add(child2); //My Honks
                ArrayList<String> child3 = new ArrayList<String>();
                childItem.add(child3); //driver profile
                ArrayList<String> child4 = new ArrayList<String>();
                childItem.add(child4); //Invoice
                ArrayList<String> child5 = new ArrayList<String>();
                childItem.add(child5); //Completed Payments
                ArrayList<String> child6 = new ArrayList<String>();
                childItem.add(child6); // Incompleted Payments
                ArrayList<String> child7 = new ArrayList<String>();
                childItem.add(child7); // notification
                ArrayList<String> child8 = new ArrayList<String>();
                childItem.add(child8); // email Notifications
                ArrayList<String> child9 = new ArrayList<String>();
                childItem.add(child9); // change password
                ArrayList<String> child10 = new ArrayList<String>();
                childItem.add(child10); // Sign out

            }
            else {

                groupItem.add("Driver Lounge");
                groupItem.add("Driver Profile");
                // The approval label depends on the stored Submitted flag. Only "Send for
                // Approval" has a case in selectItem, so "Awaiting Approval" does nothing when
                // clicked.
                if(isSubmitted){
                    groupItem.add("Awaiting Approval");
                }
                else {
                    groupItem.add("Send for Approval");
                }




                groupItem.add("Notifications");
                groupItem.add("Email Notifications");
                groupItem.add("Change Password");
                groupItem.add("Sign Out");

                // Seven groups were added after the name above, so seven empty child lists follow,
                // one per label in order.
                ArrayList<String> child = new ArrayList<String>();
                childItem.add(child);// Lounge

                ArrayList<String> child1 = new ArrayList<String>();
                childItem.add(child1); //Driver Profile

                ArrayList<String> child2 = new ArrayList<String>();
                childItem.add(child2); //Approval

                ArrayList<String> child3 = new ArrayList<String>();
                childItem.add(child3); // notification
                ArrayList<String> child4 = new ArrayList<String>();
                childItem.add(child4); // email Notifications
                ArrayList<String> child5 = new ArrayList<String>();
                childItem.add(child5); // change password
                ArrayList<String> child6 = new ArrayList<String>();
                childItem.add(child6); // Sign out
            }
        }
        // This check is independent of the driver branch, but "driver" and "client" cannot both
        // match one role string, so at most one branch adds entries.
        if(roleType.equalsIgnoreCase("client"))
        {

            if(isApproved){
                groupItem.add("Carrier Lobby");
                groupItem.add("Create Run Ad");
                groupItem.add("My Runs");
                groupItem.add("Carrier Profile");
                groupItem.add("Invoice");
                groupItem.add("Payment Log");
                groupItem.add("Completed Payments");
                groupItem.add("Incomplete Payments");
                groupItem.add("Notifications");
                groupItem.add("Email Notifications");
                groupItem.add("Change Password");
                groupItem.add("Sign Out");

                ArrayList<String> child = new ArrayList<String>();
                childItem.add(child); //Carrier Lobby
                ArrayList<String> child1 = new ArrayList<String>();
                childItem.add(child1); //Create Run Ad
                // Clients get a longer My Runs list than drivers, including unposted, cancelled
                // and paid states. Each label is routed by selectItem to RunActivity or
                // RunAdListActivity.
                ArrayList<String> child2 = new ArrayList<String>();
                child2.add("Unposted Ad");
                child2.add("Posted Ad");
                child2.add("Applied Ad");
                child2.add("Unconfirmed");
                child2.add("Confirmed");
                child2.add("In Progress");
                child2.add("Cancelled Run");
                child2.add("Cancelled Ad");
                child2.add("Paid");
                childItem.add(child2); //My Runs
                ArrayList<String> child3 = new ArrayList<String>();
                childItem.add(child3); //Carrier Profile
                ArrayList<String> child4 = new ArrayList<String>();
                childItem.add(child4); //Invoice
                ArrayList<String> child5 = new ArrayList<String>();
                childItem.add(child5); //Payment Log
                ArrayList<String> child6 = new ArrayList<String>();
                childItem.add(child6); //Completed Payments
                ArrayList<String> child7 = new ArrayList<String>();
                childItem.add(child7); // INcompleted Payments
                ArrayList<String> child8 = new ArrayList<String>();
                childItem.add(child8); // notification
                ArrayList<String> child9 = new ArrayList<String>();
                childItem.add(child9); // email Notifications
                ArrayList<String> child10 = new ArrayList<String>();
                childItem.add(child10); // change password
                ArrayList<String> child11 = new ArrayList<String>();
                childItem.add(child11); // Sign out
            }
            else{
                // Unapproved client: same structure as the unapproved driver menu, with the lobby
                // and carrier profile in place of the driver pages.
                groupItem.add("Carrier Lobby");
                groupItem.add("Carrier Profile");
                if(isSubmitted){
                    groupItem.add("Awaiting Approval");
                }
                else {
                    groupItem.add("Send for Approval");
                }
                groupItem.add("Notifications");
                groupItem.add("Email Notifications");
                groupItem.add("Change Password");
                groupItem.add("Sign Out");

                ArrayList<String> child = new ArrayList<String>();
                childItem.add(child); // Lobby

                ArrayList<String> child1 = new ArrayList<String>();
                childItem.add(child1); //Carrier Profile

                ArrayList<String> child2 = new ArrayList<String>();
                childItem.add(child2); //Approval

                ArrayList<String> child3 = new ArrayList<String>();
                childItem.add(child3); // notification
                ArrayList<String> child4 = new ArrayList<String>();
                childItem.add(child4); // email Notifications
                ArrayList<String> child5 = new ArrayList<String>();
                childItem.add(child5); // change password
                ArrayList<String> child6 = new ArrayList<String>();
                childItem.add(child6); // Sign out
            }

        }

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener
        mDrawerList.setBackgroundResource(R.color.light_grey);

        // The adapter receives the two parallel lists directly, and the click listeners read the
        // same groupItem and childItem fields.
        mDrawerList.setAdapter(new DrawerAdapter(MainActivity.this,groupItem,childItem));
        mDrawerList.setOnGroupClickListener(new MainActivity.DrawerItemClickListener());
        // Shows the home/up affordance, which the drawer toggle below replaces with the drawer
        // icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(false);


        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_nav_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        )
        {
            @Override
            public void onDrawerClosed(View view) {
                // Rebuilding the options menu on open and close lets onPrepareOptionsMenu react to
                // the drawer state.
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // Child clicks send the sub-item label, and group clicks send the group label, to
        // selectItem.
        mDrawerList.setOnChildClickListener(new DrawerChildClickListener());
        mDrawerList.setOnGroupClickListener(new DrawerItemClickListener());
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);


    }

    /**
     * Inflates menu_main into the action bar; the items' handling is left to
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Requires setMenu to have run first, because mDrawerLayout and mDrawerList are assigned
        // only there.
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lets the drawer toggle react to the home icon. Any other item falls through, and the method
     * reports every item as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {

        }
        return true;
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View view, int position, long id) {
            selectItem(groupItem.get(position));
            return false;
        }
    }

    private class DrawerChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i2, long l) {

            ArrayList<String> child = (ArrayList<String>) childItem.get(i);

            selectItem(child.get(i2));
            return false;
        }

    }

    /**
     * Reads the role, the ShowImage flag (default true) and the suspension flag afresh from
     * preferences, then dispatches on the exact label text. Most branches start another activity
     * and call finish(), so back navigation does not return to this screen. Notifications and
     * Email Notifications do not finish, so this screen stays underneath them.
     */
    private void selectItem(String ItemName) {

        SharedPreferences sp1 = this.getSharedPreferences("Login", MODE_PRIVATE);

        String roleType = sp1.getString("RoleType", "");
        Boolean showImage = sp1.getBoolean("ShowImage", true);
        Boolean IsSuspended = sp1.getBoolean("IsSuspended", false);

        switch (ItemName) {
            case "Driver Lounge":
                // ShowImage picks the dashboard screen when true and the plain run-ad list when
                // false, for both the driver lounge and the carrier lobby.
                if(showImage){
                    Intent intent = new Intent(this, DriverDashboardActivity.class);
                    intent.putExtra("Type", "Dashboard");
                    intent.putExtra("Approved",isApproved);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Intent intent = new Intent(this, RunAdListActivity.class);
                    intent.putExtra("Type", "Dashboard");
                    intent.putExtra("Approved",isApproved);
                    startActivity(intent);
                    finish();
                }

                break;

            case "Carrier Lobby":
                if (showImage){
                    Intent intentDL = new Intent(this, ClientDashboardActivity.class);
                    intentDL.putExtra("Approved", isApproved);
                    startActivity(intentDL);
                    finish();
                }
                else {
                    Intent intentDL = new Intent(this, DriverListActivity.class);
                    intentDL.putExtra("Approved", isApproved);
                    startActivity(intentDL);
                    finish();
                }

                break;
            // A suspended client sees a one-button message dialog instead of the run-ad editor;
            // the cancel button is hidden so OK is the only way out.
            case "Create Run Ad":
                if (IsSuspended)
                {
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.unapproved_msg_dialog);
                    dialog.setTitle("Run");

                    TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);

                    text_msg.setText("Your profile has been suspended.  Please contact the Support Center at 555.010.0100 for more information.");


                    Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setText("OK");

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setVisibility(View.GONE);

                    dialog.show();
                }
                else {
                Intent intentNr = new Intent(this, RunAdActivity.class);
                startActivity(intentNr);
                finish();}
                break;
            case "Carrier Profile":
                Intent carProf = new Intent(this,CarrierProfileActivity.class);
                startActivity(carProf);
                finish();
                break;
            case "Driver Profile":

                Intent drivProf = new Intent(this, DriverProfileActivity.class);
                drivProf.putExtra("position", "Personal");
                startActivity(drivProf);
                finish();
                break;

            // Both run-ad list and run list screens are shared across labels; the "Type" extra
            // tells them which subset to show, e.g. "Unconfirmed" opens RunActivity with Type
            // "Pending".
            case "Posted Ad":
                Intent intent1 = new Intent(this, RunAdListActivity.class);
                intent1.putExtra("Type", "Posted");
                startActivity(intent1);
                finish();
                break;
            case "Unposted Ad":
                Intent unpost = new Intent(this, RunAdListActivity.class);
                unpost.putExtra("Type", "Unposted");
                startActivity(unpost);
                finish();
                break;
            case "Applied Ad":
                Intent intentapp = new Intent(this, RunAdListActivity.class);
                intentapp.putExtra("Type", "Applied");
                startActivity(intentapp);
                finish();
                break;

                case "Unconfirmed":

                Intent intentreal = new Intent(this, RunActivity.class);
                intentreal.putExtra("Type", "Pending");
                startActivity(intentreal);
                finish();
                break;
            case "Confirmed":
                Intent confirm = new Intent(this, RunActivity.class);
                confirm.putExtra("Type", "Confirmed");
                startActivity(confirm);
                finish();
                break;
            case "In Progress":
                Intent inProg = new Intent(this, RunActivity.class);
                inProg.putExtra("Type", "InProgress");
                startActivity(inProg);
                finish();
                break;
            case "Cancelled Run":
                Intent cancel = new Intent(this, RunActivity.class);
                cancel.putExtra("Type", "Cancelled");
                startActivity(cancel);
                finish();
                break;
            case "Cancelled Ad":
                Intent cancelAd = new Intent(this, RunAdListActivity.class);
                cancelAd.putExtra("Type", "CancelledAd");
                startActivity(cancelAd);
                finish();
                break;
            case "Paid":
                Intent paidRun = new Intent(this, RunActivity.class);
                paidRun.putExtra("Type", "Paid");
                startActivity(paidRun);
                finish();
                break;
            case "My Honk":
                Intent mhonk = new Intent(this, RunAdListActivity.class);
                mhonk.putExtra("Type", "MyHonks");
                startActivity(mhonk);
                finish();
                break;
            case "Invoice":
                Intent tmecard = new Intent(this, TimeCardInvoiceListActivity.class);
                startActivity(tmecard);
                finish();
                break;
            case "Payment Log":
                Intent plog = new Intent(this, PaymentLogActivity.class);
                startActivity(plog);
                finish();
                break;
            // Completed and Incomplete Payments open the same InvoiceActivity, distinguished only
            // by the Status extra "Paid" or "Unpaid".
            case "Completed Payments":
                Intent intent2 = new Intent(this, InvoiceActivity.class);
                intent2.putExtra("Status","Paid");
                startActivity(intent2);
                finish();
                break;
            case "Incomplete Payments":
                Intent intent3 = new Intent(this, InvoiceActivity.class);
                intent3.putExtra("Status", "Unpaid");
                startActivity(intent3);
                finish();
                break;
            case "Change Password":
                Intent intent4 = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent4);
                finish();
                break;
            // Passes fixed integer extras EntityId and EntityTypeId to the review screen.
            case "Review":
                Intent rev = new Intent(this, AddReviewActivity.class);
                rev.putExtra("EntityId", 5);
                rev.putExtra("EntityTypeId", 2);
                startActivity(rev);
                finish();
                break;
            // Drivers go through a validation request whose reply the user must accept before the
            // real send; clients send the approval request directly.
            case "Send for Approval":
                if (roleType.equalsIgnoreCase("driver")){
                    ValidateSendforDriverApproval();
                }
                else
                {
                    SendforClientApproval();
                }
                break;
            case "Notifications":
                Intent notif = new Intent(this,ApiNotificationActivity.class);
                startActivity(notif);
                break;
            case "Email Notifications":
                Intent emailnotif = new Intent(this,EmailNotificationActivity.class);
                startActivity(emailnotif);
                break;
            // Clears the stored session before opening the login screen, so the next screen starts
            // with no token, role or flags.
            case "Sign Out":
                SignOut();
                Intent intent5 = new Intent(this, LoginActivity.class);
                startActivity(intent5);
                finish();
                break;
            // The URL is built from the web_api_url resource and passed in, which lets the failure
            // handler retry with the same address.
            case "Submit for Review":
                String url = getResources().getString(R.string.web_api_url) + "drivers/submittedForReview";
                SubmitForReview(url);
                break;

            default:
                break;
        }

        // Leaves the drawer open for the My Runs header so its sub-items can be picked; any other
        // label closes it after dispatch.
        if (ItemName != "My Runs") {
            // close the drawer
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * Removes every key in the "Login" store, not just the token. commit() writes synchronously,
     * so the store is empty before the login activity starts.
     */
    private void SignOut()
    {
        SharedPreferences sp = this.getSharedPreferences("Login", MODE_PRIVATE);

        sp.edit().clear().commit();

    }

   /**
    * First step of a driver's approval request: a PUT to the validation endpoint. The server's
    * Message is then shown for the user to accept or cancel.
    */
   private void ValidateSendforDriverApproval(){
        String url = this.getResources().getString(R.string.web_api_url) + "drivers/validateSendForApproval";

       AsyncHttpClient client = new AsyncHttpClient();

       try {

           SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
           // A missing token yields "Bearer " with nothing after it; the server's 401 reply then
           // sends the user to login.
           String token = sp.getString("Token", "");

           client.addHeader("Authorization", "Bearer " + token);
           client.put(url, new JsonHttpResponseHandler() {
               @Override
               public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
              /* ----------- To implement pop message ----------- */
               final Dialog dialog = new Dialog(MainActivity.this);
               dialog.setContentView(R.layout.delete_confirm_dialog);
               dialog.setTitle("Driver");
               TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
               // Line breaks in the server message are removed before display. optString returns
               // an empty string when Message is absent.
               text_msg.setText(response.optString("Message").replace("\n", "")) ;
               Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
               okButton.setText("Accept");
               okButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                           // Accept sends the actual approval request; cancel only dismisses, so
                           // no approval is sent.
                           SendforDriverApproval();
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

               @Override
               public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                   // Shows the server's Message when the error body parsed as JSON, otherwise the
                   // bare status code, e.g. "Error: 500".
                   Toast.makeText(MainActivity.this.getApplicationContext(), response != null ? response.optString("Message") : "Error: " + statusCode, Toast.LENGTH_LONG).show();
                   Common chklogin = new Common();

                   // 440 is treated as an expired session: if Common.checkLogin() returns true the
                   // same request is repeated, otherwise the login screen opens. Each retry goes
                   // through this same handler again.
                   if (statusCode == 440) {
                       if (chklogin.checkLogin()) {
                           ValidateSendforDriverApproval();
                       } else {

                           Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                           MainActivity.this.startActivity(intent);
                       }
                   }
                   // 401 always opens the login screen without retrying; this activity is not
                   // finished, so it stays on the back stack.
                   if (statusCode == 401) {

                       Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                       MainActivity.this.startActivity(intent);
                   }
               }

           });

       } catch (Exception e) {
           // Catches only exceptions thrown while setting up the request; errors in the
           // asynchronous reply are handled by onFailure.
           Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
       }

   }

    /**
     * Second step of the driver approval flow, reached only from the Accept button above. It PUTs
     * to the send endpoint and toasts the server's Message.
     */
    private void SendforDriverApproval(){
        String url =this.getResources().getString(R.string.web_api_url) + "drivers/sendForApproval";

        AsyncHttpClient client = new AsyncHttpClient();

        try {

            SharedPreferences sp = this.getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
            client.put(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // getString throws JSONException when Message is missing, in which case no
                        // toast appears and only the stack trace is printed.
                        Toast.makeText(MainActivity.this.getApplicationContext(),response.getString("Message") , Toast.LENGTH_LONG).show();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), response != null ? response.optString("Message") : "Error: " + statusCode, Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();

                    // Same session handling as the validation call: retry this request after a
                    // successful checkLogin on 440, login screen on 401.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            SendforDriverApproval();
                        } else {

                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {

                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        MainActivity.this.startActivity(intent);
                    }

                }

            });

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Client approval is a single PUT with no confirmation step. Unlike the driver calls, its
     * failure handler shows no toast; only the 440 and 401 cases take action.
     */
    private void SendforClientApproval(){
        String url =this.getResources().getString(R.string.web_api_url) + "clients/sendForApproval";

        AsyncHttpClient client = new AsyncHttpClient();

        try {

            SharedPreferences sp = this.getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
            client.put(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        Toast.makeText(MainActivity.this.getApplicationContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // Retries the client request after a successful checkLogin, otherwise returns
                    // to login; other status codes are silently ignored.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            SendforClientApproval();
                        } else {

                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {

                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                }

            });

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Every title set through setTitle gets the "BBH - " prefix, e.g. "Invoice" becomes "BBH -
     * Invoice". The italic title set in onCreate goes straight to the action bar and bypasses
     * this.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle("BBH - " + mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // mDrawerToggle is assigned only in setMenu, so setMenu must already have run by the time
        // this callback reaches syncState.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards rotation and other configuration changes so the toggle can redraw its icon; it
        // has the same dependency on setMenu as onPostCreate.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Sends the driver's submit-for-review request to the given URL with the stored bearer token
     * and toasts the server's Message on success.
     */
    public void SubmitForReview(final String url){

        AsyncHttpClient client = new AsyncHttpClient();

        try {

            SharedPreferences sp = this.getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp.getString("Token","");
            client.addHeader("Authorization", "Bearer " + token);
            client.put(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response ) {
                    // optString avoids a JSONException here; a reply without Message shows an
                    // empty toast.
                    Toast.makeText(MainActivity.this.getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // The failure toast always includes the status code and the throwable's
                    // message, e.g. "Error: 500 " followed by the exception text.
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();
                    // A 440 retries with the same URL kept from the original call, so the retried
                    // request hits the same endpoint.
                    if(statusCode==440){
                        if(chklogin.checkLogin()){
                            SubmitForReview(url);
                        }
                        else {

                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {

                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        MainActivity.this.startActivity(intent);
                    }

                }

            });

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
}
