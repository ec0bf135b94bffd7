/*
 * Starts the app by reading saved credentials and checking them against the web API, then sends
 * the user to the right screen. If the "Login" preferences file holds a user name, checkLogin
 * posts it with Basic auth; on success it stores the returned token, role and name, and branches
 * by role. Each branch runs three calls in order: fetch a dashboard-image config flag
 * (CheckShowDriverImage or CheckShowClientImage), then the approval details (GetDriverApproved or
 * GetClientApproved), then open a screen. Every step after login reads the stored Token from the
 * same preferences file, and the field isApproved carries the approval result to the suspension
 * dialog.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EntryActivity extends ActionBarActivity {

    /**
     * Shared loading indicator, shown and dismissed by the login and config requests across
     * several callbacks.
     */
    ProgressDialog mDialog;
    /**
     * Last approval state read from the server; the approval calls write it, and the suspension
     * dialog's Close button later reads it.
     */
    Boolean isApproved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        // Display progress dialog while loading
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // Set Action bar layout
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.nsp_logo);
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#093C71")));

        String temp = getResources().getString(R.string.app_name);
        // Wraps the app name in italic tags so the action bar title is drawn in italics.
        ab.setTitle(Html.fromHtml("<i>" + temp + "</i>"));

        mDialog.show();

        // Get Login Values
        SharedPreferences sp1=getSharedPreferences("Login", Context.MODE_PRIVATE);
        // A missing key yields an empty string, which sends the user to the login screen below.
        String UserName = sp1.getString("UserName", "");
        String Password = sp1.getString("Password", "");

        // Only the user name is tested; an empty saved password is still sent to the server.
        if(!UserName.isEmpty()){
            checkLogin(UserName, Password);
        }else{
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

        mDialog.dismiss();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_entry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private boolean checkSavedLogin() {
        // Check If Already Logged In
        return false;
    }

    /**
     * Posts to the "login" endpoint with HTTP Basic credentials, and on success saves the session
     * values that every later request depends on. A 401 or any other failure returns the user to
     * the login screen.
     */
    private void checkLogin(final String UserName, final String Password) {

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        String url = getResources().getString(R.string.web_api_url);

        // Builds the Basic credential from "user:password"; for example user "u1" and password
        // "p1" give "u1:p1" before encoding. Base64.DEFAULT ends its output with a newline, and
        // trim removes it so the header value stays on one line.
        String auth = Base64.encodeToString((UserName + ":" + Password).getBytes(), Base64.DEFAULT).trim();
        client.addHeader("Authorization", "Basic " + auth);

        client.post( url + "login", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Get UserID From response
                    if(response.has("UserId")){
                        //Get Token
                        String token = "";
                        // Scans the response headers for one named exactly "Token" (the match is
                        // case-sensitive); if several match, the last one wins, and if none match
                        // an empty token is stored.
                        for (Header header : headers) {
                            if (header.getName().equals("Token")) {
                                token = header.getValue();
                            }
                        }

                        String roleType = "";
                        String Name = "";
                        // Role and name are optional; any parse error inside is caught locally, so
                        // whatever was read before the error is kept and login still completes.
                        if(response.has("Role")){
                            try {
                                if(response.getJSONObject("Role").has("RoleType")){
                                    JSONObject joRoleType = response.getJSONObject("Role").getJSONObject("RoleType");
                                    if(joRoleType.has("RoleTypeName")){
                                        roleType = joRoleType.getString("RoleTypeName");
                                    }
                                }
                                if(response.has("FirstName")){
                                    // If FirstName is present but LastName is not, getString
                                    // throws, the inner catch runs, and Name stays empty while
                                    // roleType keeps its value.
                                    Name = response.getString("FirstName") + " " + response.getString("LastName");
                                }
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        SharedPreferences sp=getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor Ed=sp.edit();
                        Ed.putString("UserName",UserName);
                        Ed.putString("Password",Password);
                        Ed.putString("Token", token);
                        Ed.putString("RoleType", roleType);
                        Ed.putString("Name", Name);
                        // commit writes synchronously, so the Token is stored before the config
                        // request below reads it back from the same preferences.
                        Ed.commit();

                        mDialog.dismiss();
                        // Any role other than "driver", matched case-insensitively and including
                        // an empty role, takes the client path.
                        if(roleType.equalsIgnoreCase("driver")){
                            CheckShowDriverImage();
                        }else{
                            CheckShowClientImage();
                        }

                        // Start message receiving service
                        Intent intent = new Intent(EntryActivity.this, MessageReceivingService.class);
                        startService(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), "Wrong Credentials", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(EntryActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                mDialog.dismiss();

                if (statusCode == 401) {
                    Toast.makeText(getApplicationContext(), "Wrong Credentials", Toast.LENGTH_SHORT).show();
                }

                Intent intent = new Intent(EntryActivity.this, LoginActivity.class);
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text or unparseable replies are routed into the JSON failure handler with a null
                // body, so both kinds of failure end the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches the driver's personal details with the stored Bearer token, saves approval,
     * submission, type and suspension flags, then opens the dashboard when showImage is true, or
     * otherwise the suspension message or the ad list.
     */
    public void GetDriverApproved(final Boolean showImage)
    {
        String url = getResources().getString(R.string.web_api_url) + "drivers/personalDetails";
        AsyncHttpClient client = new AsyncHttpClient();

        try {

            String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get( url , new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    String drivertypeName = "";
                    Boolean submitted = false;
                    // optString returns "null" for a JSON null, so a null ApprovedDate means not
                    // approved; a missing key returns an empty string, which counts as approved.
                    isApproved = !response.optString("ApprovedDate").toString().equals("null");
                    // A JSON null suspension flag becomes false; otherwise optBoolean reads it, so
                    // true or the string "true" gives true and anything else gives false.
                    Boolean IsSuspended = response.optString("IsSuspended").toString().equals("null") ? false : response.optBoolean("IsSuspended");
                    Boolean IsSuspendedByJob = response.optString("IsSuspendedByJob").toString().equals("null") ? false : response.optBoolean("IsSuspendedByJob");

                    // A missing driverType also passes this test; getJSONObject then throws, the
                    // catch runs, and the name stays empty.
                    if(!response.optString("driverType").equals("null")){
                        try {
                            // A null DriverTypeName is stored as "Done" rather than as an empty
                            // string.
                            drivertypeName =  response.getJSONObject("driverType").getString("DriverTypeName").toString().equals("null") ? "Done" : response.getJSONObject("driverType").getString("DriverTypeName");
                        } catch (JSONException e) {
                            // Keep the empty driver type name
                        }
                    }

                    if(response.optString("SubmittedForApprovalDate").equals(("null"))){
                        submitted = false;
                    }else{
                        submitted = true;
                    }

                    SharedPreferences sp=getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor Ed=sp.edit();
                    Ed.putBoolean("Approved",isApproved);
                    Ed.putBoolean("Submitted", submitted);
                    Ed.putString("DriverType", drivertypeName);
                    Ed.putBoolean("IsSuspended", IsSuspended);
                    Ed.putBoolean("IsSuspendedByJob", IsSuspendedByJob);
                    Ed.commit();

                    // The suspension check only runs when the dashboard image is turned off; with
                    // the image on, the dashboard opens even for a suspended driver.
                    if(showImage){
                        Intent intent = new Intent(EntryActivity.this, DriverDashboardActivity.class);
                        intent.putExtra("Type","Dashboard");
                        intent.putExtra("Approved", isApproved);
                        startActivity(intent);
                    }else{

                        if(IsSuspended){
                            ShowSuspendedMessage();
                        }else{
                            // Show ads page
                            Intent intent = new Intent(EntryActivity.this, RunAdListActivity.class);
                            intent.putExtra("Type","Dashboard");
                            intent.putExtra("Approved", isApproved);
                            startActivity(intent);
                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Only the JSON failure callback is overridden here, so the user sees a toast
                    // and stays on this screen.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
            });


        }
        catch (Exception e)
        {
            // Catches only errors raised while the request is being built; callback errors happen
            // later, outside this try.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Client version of the approval check: it fetches general details, stores the approval flags,
     * and opens the client dashboard or the driver list depending on showImage.
     */
    public void GetClientApproved(final Boolean showImage)
    {
        String url = getResources().getString(R.string.web_api_url) + "clients/generalDetails";
        AsyncHttpClient client = new AsyncHttpClient();

        try {

            String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get( url , new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    isApproved =  !response.optString("ApprovedDate").toString().equals("null");

                    Boolean submitted = !response.optString("SubmittedForApprovalDate").toString().equals("null");
                    // Uses the same test as isApproved, so FirstApproval and Approved are always
                    // stored with equal values.
                    Boolean firstApproval = !response.optString("ApprovedDate").toString().equals("null");
                    Boolean IsSuspended = response.optString("IsSuspended").toString().equals("null") ? false : response.optBoolean("IsSuspended");

                    SharedPreferences sp=getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor Ed=sp.edit();
                    Ed.putBoolean("Approved",isApproved);
                    Ed.putBoolean("Submitted", submitted);
                    Ed.putBoolean("FirstApproval", firstApproval);
                    Ed.putBoolean("IsSuspended", IsSuspended);
                    Ed.commit();

                    if(showImage){
                        // Show Dashboard
                        Intent intent = new Intent(EntryActivity.this, ClientDashboardActivity.class);
                        intent.putExtra("Approved", isApproved);
                        startActivity(intent);
                    }else{
                        // With the dashboard image off, clients go straight to the driver list.
                        Intent intent = new Intent(EntryActivity.this, DriverListActivity.class);
                        intent.putExtra("Approved", isApproved);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
            });


        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the ShowDashboardImage setting, saves it as ShowImage, and passes it to
     * GetDriverApproved, so the approval request is only sent after this reply arrives.
     */
    public void CheckShowDriverImage() {
        String url = getResources().getString(R.string.web_api_url) + "ApplicationConfiguration?key=ShowDashboardImage";
        AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {

            String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get( url , new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // A null value defaults to showing the image; otherwise parseBoolean
                        // accepts only "true" in any case, so "TRUE" gives true and "yes" gives
                        // false.
                        Boolean showImage = response.getString("ApplicationConfigurationValue").toString().equals("null") ? true : Boolean.parseBoolean(response.getString("ApplicationConfigurationValue"));

                        SharedPreferences sp=getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor Ed=sp.edit();
                        Ed.putBoolean("ShowImage", showImage);
                        Ed.commit();

                        GetDriverApproved(showImage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    // true == show image
                    Boolean showImage = true;

                    SharedPreferences sp=getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor Ed = sp.edit();
                    Ed.putBoolean("ShowImage", showImage);
                    Ed.commit();

                    mDialog.dismiss();
                    GetDriverApproved(showImage);
                }
            });


        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as CheckShowDriverImage, but it reads the client-specific setting key and
     * continues into GetClientApproved.
     */
    public void CheckShowClientImage() {
        String url = getResources().getString(R.string.web_api_url) + "ApplicationConfiguration?key=ShowDashboardImageforClientLogin";
        AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {

            String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get( url , new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        Boolean showImage = response.getString("ApplicationConfigurationValue").toString().equals("null") ? true : Boolean.parseBoolean(response.getString("ApplicationConfigurationValue"));

                        SharedPreferences sp=getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor Ed=sp.edit();
                        Ed.putBoolean("ShowImage", showImage);
                        Ed.commit();

                        GetClientApproved(showImage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    // true == show image
                    Boolean showImage = true;

                    SharedPreferences sp=getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor Ed = sp.edit();
                    Ed.putBoolean("ShowImage", showImage);
                    Ed.commit();

                    mDialog.dismiss();
                    GetClientApproved(showImage);
                }
            });


        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the server's suspension text for the driver and shows it in the suspension dialog,
     * falling back to a fixed message if the request fails.
     */
    private void ShowSuspendedMessage() {
        String url = getResources().getString(R.string.web_api_url) + "drivers/suspendedMessage";
        AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {

            String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    // Removes "<br/>" tags without adding spaces, so "Line one<br/>Line two"
                    // becomes "Line oneLine two"; a missing Message gives an empty dialog text.
                    String msg = response.optString("Message").replace("<br/>","");

                    ShowDialog(msg);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();

                    ShowDialog("Your account has been suspended.");
                }
            });


        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a two-button dialog built from unapproved_msg_dialog; the layout buttons are
     * relabelled here, so the labels in the layout file don't matter.
     */
    private void ShowDialog(String msg){
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.unapproved_msg_dialog);
        dialog.setTitle("Suspension Alert");

        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
        text_msg.setText(msg);

        // set the custom dialog components
        Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
        okButton.setText("Edit Profile");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to driver pages
                Intent intent = new Intent(EntryActivity.this, DriverProfileActivity.class);
                // The "Personal" position tells the profile screen which section to open.
                intent.putExtra("position","Personal");
                startActivity(intent);
                dialog.dismiss();
            }
        });

        final Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setText("Close");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show ads page
                Intent intent = new Intent(EntryActivity.this, RunAdListActivity.class);
                intent.putExtra("Type","Dashboard");
                // Reads the isApproved field written by the most recent approval call, since the
                // dialog only opens after GetDriverApproved has set it.
                intent.putExtra("Approved", isApproved);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
