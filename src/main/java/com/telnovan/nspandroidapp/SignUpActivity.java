/*
 * Runs the sign-up screen: it checks the form fields in order, posts them as JSON to the web API's
 * users/SignUpUser endpoint, and on success logs in with the same email and password using Basic
 * auth. The login response and its Token header are written to the "Login" preferences. The
 * dashboard-configuration request then reads that token back as a Bearer credential and picks the
 * driver or client home screen to open. Separately, tapping the terms text downloads a PDF on a
 * worker thread, reports progress in text_loading through runOnUiThread, and hands the file to a
 * PDF viewer. mDialog is shared by every request step, and saveJsonParams is filled by validation
 * before SaveData sends it.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends ActionBarActivity {

    /**
     * Built by funSetJSONParameters only when every check passes, then serialized by SaveData as
     * the request body; it stays null until the first valid submission.
     */
    JSONObject saveJsonParams;
    /**
     * One non-cancelable dialog shared by all network calls: each request shows it and each
     * callback dismisses it, so a sign-up, login and config chain shows and hides it once per
     * step.
     */
    ProgressDialog mDialog;
    /**
     * Looked up only in the terms click handler, just before OpenTerms runs, so setText and
     * setTextError depend on that click having happened first.
     */
    TextView text_loading;

    /**
     * Progress counters written by the download thread; totalsize comes from Content-Length and is
     * -1 when the server does not send a length.
     */
    int downloadedSize =0;
    int totalsize;
    float per = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.nsp_logo);
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#093C71")));
        ab.setTitle(Html.fromHtml("<i>" + getResources().getString(
                R.string.app_name) + "</i>"));

        // Built once here and reused by every request below.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        final TextView txt_term = (TextView) findViewById(R.id.txt_term);
        final Button btnRegister = (Button) findViewById(R.id.btnRegister);
        final CheckBox chk_terms = (CheckBox) findViewById(R.id.chk_terms);
        // This listener only recolours the button; the real gate is the isChecked test made again
        // at click time in the register listener.
        chk_terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chk_terms.isChecked()) {
                    btnRegister.setBackgroundColor(getResources().getColor(R.color.btn_blue));
                } else {
                    btnRegister.setBackgroundColor(getResources().getColor(R.color.fade_grey));
                }
            }
        });

        txt_term.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // text_loading must be bound before OpenTerms starts the worker, because the
                // worker's first step is setText(""), which writes to this view on the UI thread.
                text_loading = (TextView) findViewById(R.id.text_loading);
                OpenTerms();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the box unchecked the tap is ignored and no message is shown.
                if (chk_terms.isChecked()) {
                    SaveData();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void OpenTerms(){
        OpenPDF();
    }

    //Save Data and login to web api
    private void SaveData(){
        // funSetJSONParameters both validates and fills saveJsonParams; when it returns false it
        // has already set an error on the first failing field, so no request is made.
        if(funSetJSONParameters()) {
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                mDialog.show();
                String url = getResources().getString(R.string.web_api_url);
                // The base URL resource is joined by plain concatenation, here and in the login
                // and configuration calls, so it has to end with a slash.
                url += "users/SignUpUser";

                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                // The JSON body is sent with content type application/json.
                client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The response body is not used; login reuses the email and password still
                        // in the form fields.
                        mDialog.dismiss();
                        EditText txtEmail = (EditText)findViewById(R.id.txtEmail);
                        EditText txtPassword = (EditText)findViewById(R.id.txtPassword);

                        checkLogin(txtEmail.getText().toString(), txtPassword.getText().toString());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        mDialog.dismiss();
                        // response is null when the error body is not JSON, and optString gives ""
                        // when Message is absent; in both cases the toast shows only the fixed
                        // text.
                        String message = response != null ? response.optString("Message").toString() : "";
                        Toast.makeText(getApplicationContext(), "Error saving details. " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }
        }
    }

    //Set JSON object to save registration data
    private boolean funSetJSONParameters(){
        boolean valid = false;

        EditText txtFirstName = (EditText)findViewById(R.id.txtFirstName);
        EditText txtLastName = (EditText)findViewById(R.id.txtLastName);
        EditText txtEmail = (EditText)findViewById(R.id.txtEmail);
        EditText txtZipCode = (EditText)findViewById(R.id.txtZipCode);
        EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
        EditText txtConfirmPassword = (EditText)findViewById(R.id.txtConfirmPassword);
        RadioButton radio_motor = (RadioButton)findViewById(R.id.radio_motor);
        RadioButton radio_driver = (RadioButton)findViewById(R.id.radio_driver);

        // Checks run top to bottom and stop at the first failure, so one field shows an error per
        // tap; the missing-role error is attached to the first name field.
        if(!radio_motor.isChecked() && !radio_driver.isChecked()){
            txtFirstName.setError("Please select Motor Carrier or Driver!");
        }else if(txtFirstName.getText().toString().trim().equals("")){
            txtFirstName.setError("First Name is required!");
        }else if(txtLastName.getText().toString().trim().equals("")){
            txtLastName.setError("Last Name is required!");
        }else if(txtEmail.getText().toString().trim().equals("")){
            txtEmail.setError("Email is required!");
        }else if(!Common.isValidMail(txtEmail.getText().toString())){
            txtEmail.setError("Email is not valid!");
        }else if(txtZipCode.getText().toString().trim().equals("")){
            txtZipCode.setError("Zip Code is required!");
        }else if(txtPassword.getText().toString().trim().equals("")){
            txtPassword.setError("Password is required!");
        }else if(!Common.isValidPassword(txtPassword.getText().toString())){
            txtPassword.setError("Password should be minimum 8 characters");
        }else if(txtConfirmPassword.getText().toString().trim().equals("")){
            txtConfirmPassword.setError("Confirm Password is required!");
        }else if(!txtPassword.getText().toString().trim().equals(txtConfirmPassword.getText().toString().trim())){
            txtPassword.setError("Password and Confirm Password does not match");
        }else{
            try {
                saveJsonParams = new JSONObject();
                // The field Editables are stored directly; org.json writes such values using their
                // toString text, so the untrimmed input is sent.
                saveJsonParams.put("FirstName", txtFirstName.getText());
                saveJsonParams.put("LastName", txtLastName.getText());
                saveJsonParams.put("EmailId", txtEmail.getText());
                // The password is sent Base64-encoded from its default-charset bytes;
                // Base64.DEFAULT adds a trailing newline, which trim removes, e.g. "password1"
                // becomes "cGFzc3dvcmQx".
                saveJsonParams.put("Password", Base64.encodeToString(txtPassword.getText().toString().getBytes(),Base64.DEFAULT).trim());
                // The first check guarantees one radio is checked, so motor carrier sends RoleId 3
                // and driver sends 5.
                if(radio_motor.isChecked())
                    saveJsonParams.put("RoleId", 3);
                else
                    saveJsonParams.put("RoleId", 5);

                saveJsonParams.put("ZipCode", txtZipCode.getText());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            valid = true;
        }
        return valid;
    }

    /**
     * Signs in with the given credentials; a response carrying UserId is stored as the session and
     * then routed by role, otherwise the user sees "Wrong Credentials".
     */
    private void checkLogin(final String UserName, final String Password) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        String url = getResources().getString(R.string.web_api_url);

        // The Basic credential is Base64 of "user:password" with the trailing newline trimmed so
        // the header stays one line; e.g. "ab:cd" gives "YWI6Y2Q=".
        String auth= Base64.encodeToString((UserName + ":" + Password).getBytes(), Base64.DEFAULT).trim();
        client.addHeader("Authorization", "Basic " + auth);


        // No body parameters are sent; the credentials travel only in the Authorization header.
        client.post(url + "login", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    mDialog.dismiss();

                    // A successful status without UserId in the body is treated as bad
                    // credentials.
                    if(response.has("UserId")) {
                        String token = "";
                        // The token comes from a response header named exactly "Token"
                        // (case-sensitive); if several match, the last one wins, and if none match
                        // an empty string is stored.
                        for (Header header : headers) {
                            if (header.getName().equals("Token")) {
                                token = header.getValue();
                            }
                        }

                        String UserId = response.getString("UserId");
                        String roleType = "";
                        String Name = "";
                        int EntId = 0;
                        // Role parsing is best-effort: an exception inside keeps whatever defaults
                        // were set so far (empty role, empty name, EntId 0), and login continues.
                        if(response.has("Role")){
                            try{
                                if(response.getJSONObject("Role").has("RoleType")){
                                    JSONObject joRoleType = response.getJSONObject("Role").getJSONObject("RoleType");
                                    if(joRoleType.has("RoleTypeName")){
                                        roleType = joRoleType.getString("RoleTypeName");
                                    }
                                }

                                if(response.has("FirstName")){
                                    // getString("LastName") throws when that key is missing, which
                                    // the inner catch absorbs, leaving Name empty.
                                    Name = response.getString("FirstName") + " " + response.getString("LastName");
                                }

                                // EntId becomes DriverId for a driver role and ClientId for a
                                // client role (case-insensitive), and stays 0 otherwise.
                                if(roleType.equalsIgnoreCase("driver")){
                                    if(response.has("DriverId")) {
                                        EntId = response.getInt("DriverId");
                                    }
                                }

                                if(roleType.equalsIgnoreCase("client")){
                                    if(response.has("ClientId")) {
                                        EntId = response.getInt("ClientId");
                                    }
                                }
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }

                        }

                        // The "Login" preferences act as the session store; commit writes
                        // synchronously, so the token is present when the config request below
                        // reads it.
                        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor Ed = sp.edit();
                        Ed.putString("UserId", UserId);
                        Ed.putString("UserName", UserName);
                        Ed.putString("Password", Password);
                        Ed.putString("Token", token);
                        Ed.putString("RoleType", roleType);
                        Ed.putString("Name", Name);
                        Ed.putInt("EntId", EntId);
                        // A fresh sign-up always starts unapproved with an empty driver type.
                        Ed.putBoolean("Approved", false);
                        Ed.putString("DriverType", "");
                        Ed.commit();

                        // Any role other than "driver", including an empty one, takes the client
                        // route.
                        if(roleType.equalsIgnoreCase("driver")){
                            CheckShowDriverImage();
                        }else{
                            CheckShowClientImage();
                        }

                        // The service is started right after the routing request is issued,
                        // without waiting for its answer.
                        startService(new Intent(SignUpActivity.this, MessageReceivingService.class));


                    } else {
                        Toast.makeText(getApplicationContext(), "Wrong Credentials", Toast.LENGTH_SHORT).show();
                    }

                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                mDialog.dismiss();

                // A 401 shows "Wrong Credentials" and then a second toast with the status code;
                // other failures show only the code.
                if(statusCode == 401){
                    Toast.makeText(getApplicationContext(), "Wrong Credentials", Toast.LENGTH_SHORT).show();
                }

                Toast.makeText(getApplicationContext(), String.valueOf(statusCode), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON error bodies are forwarded to the JSON failure handler with a null
                // response, so both kinds of failure show the same toasts.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //Go to Driver UserHome Screen after the Login
    public void CheckShowDriverImage(){
        //Hit the API
        String url = getResources().getString(R.string.web_api_url);
        // The driver flow asks for the ShowDashboardImage setting; the client flow uses a separate
        // key.
        url += "ApplicationConfiguration?key=ShowDashboardImage";

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try {
            SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");

            // Uses the token that checkLogin just committed; if no Token header came back, "Bearer
            // " is sent with an empty value.
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    try {
                        // A JSON null (read back as the text "null") counts as true; anything else
                        // goes through parseBoolean, so "True" gives true and "yes" gives false. A
                        // missing key throws and is caught below, leaving the user on this screen.
                        Boolean showImage = response.getString("ApplicationConfigurationValue").toString().equals("null") ? true : Boolean.parseBoolean(response.getString("ApplicationConfigurationValue"));
                        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor Ed = sp.edit();
                        Ed.putBoolean("ShowImage", showImage);
                        Ed.commit();
                        // true opens DriverDashboardActivity and false opens RunActivity, both
                        // with Type "Dashboard" and Approved false; finish() removes sign-up from
                        // the back stack.
                        if (showImage) {
                            Intent intent = new Intent(SignUpActivity.this, DriverDashboardActivity.class);
                            intent.putExtra("Type", "Dashboard");
                            intent.putExtra("Approved", false);
                            startActivity(intent);
                            finish();

                        } else {
                            Intent intent = new Intent(SignUpActivity.this, RunActivity.class);
                            intent.putExtra("Type", "Dashboard");
                            intent.putExtra("Approved", false);
                            startActivity(intent);
                            finish();

                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // When the config request fails, showImage defaults to true, so the driver
                    // goes to DriverDashboardActivity.
                    Boolean showImage = true;
                    SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor Ed = sp.edit();
                    Ed.putBoolean("ShowImage", showImage);
                    Ed.commit();
                    if (showImage) {
                        Intent intent = new Intent(SignUpActivity.this, DriverDashboardActivity.class);
                        intent.putExtra("Type", "Dashboard");
                        intent.putExtra("Approved", false);
                        startActivity(intent);
                        finish();

                    } else {
                        Intent intent = new Intent(SignUpActivity.this, RunActivity.class);
                        intent.putExtra("Type", "Dashboard");
                        intent.putExtra("Approved", false);
                        startActivity(intent);
                        finish();

                    }
                }
            });
        } catch ( Exception e )
        {
            // Only errors raised while setting up the request land here; errors inside the
            // callbacks are handled there.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage() , Toast.LENGTH_LONG ).show();
        }
    }

    //Go to Client UserHome Screen after the Login
    public void CheckShowClientImage(){
        //Hit the API
        String url = getResources().getString(R.string.web_api_url);
        // Same flow as CheckShowDriverImage, but with the client-specific configuration key.
        url += "ApplicationConfiguration?key=ShowDashboardImageforClientLogin";

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try {
            SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    try {
                        // Same rule as the driver flow: a JSON null means true, otherwise only
                        // "true" (any case) means true.
                        Boolean showImage = response.getString("ApplicationConfigurationValue").toString().equals("null") ? true : Boolean.parseBoolean(response.getString("ApplicationConfigurationValue"));
                        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor Ed = sp.edit();
                        Ed.putBoolean("ShowImage", showImage);
                        Ed.commit();
                        // true opens ClientDashboardActivity and false opens DriverListActivity;
                        // unlike the driver flow, no Type extra is passed.
                        if (showImage) {
                            Intent intent = new Intent(SignUpActivity.this, ClientDashboardActivity.class);
                            intent.putExtra("Approved", false);
                            startActivity(intent);
                            finish();

                        } else {
                            Intent intent = new Intent(SignUpActivity.this, DriverListActivity.class);
                            intent.putExtra("Approved", false);
                            startActivity(intent);
                            finish();

                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // On failure the client also defaults to the dashboard screen.
                    Boolean showImage = true;
                    SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor Ed = sp.edit();
                    Ed.putBoolean("ShowImage", showImage);
                    Ed.commit();
                    if (showImage) {
                        Intent intent = new Intent(SignUpActivity.this, ClientDashboardActivity.class);
                        intent.putExtra("Approved", false);
                        startActivity(intent);
                        finish();

                    } else {
                        Intent intent = new Intent(SignUpActivity.this, DriverListActivity.class);
                        intent.putExtra("Approved", false);
                        startActivity(intent);
                        finish();

                    }
                }
            });
        } catch ( Exception e )
        {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The download runs on a new thread because Android forbids network I/O on the main thread;
     * every view update goes back through setText and setTextError.
     */
    void OpenPDF() {
        new Thread(new Runnable() {
            public void run() {
                setText("");
                File pdf = downloadAndOpenPDF();
                // null means the download failed and an error message is already showing, so no
                // viewer is launched.
                if (pdf == null) {
                    return;
                }
                Uri path = Uri.fromFile(pdf);
                try {
                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                    objIntent.setDataAndType(path, "application/pdf");
                    objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(objIntent);
                } catch (ActivityNotFoundException e) {
                    // Shown when no installed app handles application/pdf; the downloaded file
                    // stays on disk.
                    setTextError("No Application available to view PDF.", Color.RED);
                }
            }
        }).start();
    }

    /**
     * Only downloads, despite the name: it returns the saved file, or null after any failure with
     * an error placed in text_loading.
     */
    private File downloadAndOpenPDF() {
        File file = null;

        // The document URL is built from the pgway_url resource plus a fixed path, so that
        // resource also needs a trailing slash.
        String dwnload_file_path = getString(R.string.pgway_url)+"Images/BBH_Terms_and_Conditions.pdf";

        try {
            URL url = new URL(dwnload_file_path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            String PATH = Environment.getExternalStorageDirectory().toString();
            File folder = new File(PATH, "BBH");
            // mkdir returns false when the folder already exists, and that result is not checked;
            // the same file name is reused, and FileOutputStream truncates it on each download.
            folder.mkdir();
            file = new File(folder, "BBH_Terms_and_Conditions.pdf");
                
            try {
                // A failure here is only logged; opening the FileOutputStream below also creates
                // the file.
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                fos = new FileOutputStream(file);
                is = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, which the progress math
                // below handles by checking totalsize > 0.
                totalsize = connection.getContentLength();
                downloadedSize = 0;

                setText("Starting download...");

                byte[] buffer = new byte[1024 * 1024]; // 1 mb buffer
                int bufferLength = 0; // used to store a temporary size of the buffer
                // read returns -1 at end of stream, and the loop stops on any result that is not
                // positive.
                while ((bufferLength = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    // E.g. 512000 of 1024000 bytes gives 50%; with an unknown length the
                    // percentage stays at 0.
                    per = totalsize > 0 ? ((float)downloadedSize/totalsize) * 100 : 0;
                    // Integer division reports whole KB: 1536000 bytes shows 1500 KB. With an
                    // unknown total it shows the bytes received so far.
                    setText("Total PDF File size  : " + (totalsize > 0 ? totalsize : downloadedSize) / 1024 + " KB\n\nDownloading PDF "+ (int)per +"% complete");
                }
                //close the output stream when complete //
                fos.close();

                setText("Terms Download Complete.");

            } catch (MalformedURLException e) {
                setTextError("Some error occured try again.", Color.RED);
                // Returning null makes OpenPDF skip the viewer; any partly written file is left in
                // place.
                file = null;
            } catch (IOException e) {
                setTextError("Some error occured try again.", Color.RED);
                file = null;
            } finally {
                closeQuietly(fos);
                closeQuietly(is);
                // Runs on both success and failure, so the streams and the connection are released
                // either way.
                connection.disconnect();
            }

        } catch (MalformedURLException e) {
            setTextError("Some error occured try again.", Color.RED);
            file = null;
        } catch (IOException e) {
            setTextError("Some error occured try again.", Color.RED);
            file = null;
        } catch (Exception e) {
            // Catches any other exception, such as one thrown while building the path or opening
            // the connection.
            setTextError("Failed to download file. Please check your internet connection.", Color.RED);
            file = null;
        }
        return file;
    }

    /**
     * Null-safe close that only logs IOException, so cleanup in finally does not replace the
     * download's own result or error.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread so the worker thread can call it; the colour stays on text_loading
     * for later setText calls, because setText does not reset it.
     */
    void setTextError(final String message, final int color){
        runOnUiThread(new Runnable() {
         public void run() {
                text_loading.setTextColor(color);
                text_loading.setText(message);
            }
        });
    }

    /**
     * Can be called from any thread; the text keeps whatever colour the view currently has.
     */
    void setText(final String txt){
        runOnUiThread(new Runnable() {
         public void run() {
                text_loading.setText(txt);
            }
        });
    }


}
