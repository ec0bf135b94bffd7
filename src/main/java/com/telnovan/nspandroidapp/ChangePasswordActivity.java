/*
 * Lets the signed-in user change their password through the web API, or set it after a forced
 * reset, and then signs them out. A Save tap runs SavePassword, which calls funSetJSONParameters
 * to validate the three fields and build the body. It then PUTs the body to the user's
 * changePassword endpoint with the stored bearer token. On success, if the screen was opened with
 * the "Reset" extra, a second PUT clears the server's IsPasswordReset flag. All "Login"
 * preferences are then wiped and LoginActivity replaces this screen. The shared progress dialog is
 * shown for each request and dismissed by the callbacks, onFinish and onDestroy.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends MainActivity {
    Button btnSave;
    JSONObject saveJsonParams;
    ProgressDialog mDialog;
    /**
     * True only when the launching intent carries "Reset" set to true; that case also changes the
     * heading to "Reset Password".
     */
    Boolean reset = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        setMenu();
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SavePassword();
            }
        });

        // Both checks are needed because getExtras() returns null for an intent with no extras.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("Reset")) {
            reset = getIntent().getExtras().getBoolean("Reset");
            TextView txt_title = (TextView) findViewById(R.id.txt_title);
            txt_title.setText("Reset Password");

        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog still shown by a pending request from outliving the
        // activity's window.
        mDialog.dismiss();
        super.onDestroy();
    }

    //to disable menu items
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, after onCreateOptionsMenu has inflated it, so the
        // inflated items are removed before display.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is sent when validation fails. The URL embeds the stored UserId, and with none
     * stored the path becomes "users//changePassword".
     */
    private void SavePassword() {
        if (funSetJSONParameters()){
            AsyncHttpClient client = null;
            try {
                mDialog.show();

                client = new AsyncHttpClient();
                SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = sp1.getString("Token", "");
                String UserId = sp1.getString("UserId", "");

                client.addHeader("Authorization", "Bearer " + token);

                String api_url = getResources().getString(R.string.web_api_url) + "users/"+ UserId +"/changePassword";

                StringEntity stringEntity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                // PUT whose JSON body, from funSetJSONParameters, carries both passwords
                // Base64-encoded.
                client.put(getBaseContext(), api_url,stringEntity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        Toast.makeText(getApplicationContext(),"Password Changed Successfully",Toast.LENGTH_SHORT).show();
                        // The reset request uses its own client and shows the same dialog again.
                        // That dialog is dismissed when this handler finishes or the screen is destroyed.
                        if (reset) {
                            try {
                                JSONObject savereset = new JSONObject();
                                try {
                                    savereset.put("IsPasswordReset", false);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                AsyncHttpClient client = null;
                                client = new AsyncHttpClient();
                                mDialog.show();

                                // The token must be read before the preferences are cleared below.
                                // This request is built synchronously within onSuccess, so it
                                // still carries the current token.
                                SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
                                String token = sp.getString("Token", "");
                                client.addHeader("Authorization", "Bearer " + token);

                                // The body carries only the flag; the user is named in neither the
                                // URL nor the body.
                                String api = getResources().getString(R.string.web_api_url) + "users/UpdateUser";

                                StringEntity stringEntity = new StringEntity(savereset.toString(), "UTF-8");

                                client.put(getBaseContext(), api, stringEntity, "application/json", new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        mDialog.dismiss();

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        mDialog.dismiss();
                                    }
                                });
                            } catch (UnsupportedCharsetException e1) {
                                e1.printStackTrace();
                            }

                        }
                        // Runs on every success, reset or not, after the optional reset request
                        // has been started. commit writes synchronously, so the session is already
                        // empty when LoginActivity starts.
                        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
                        sp.edit().clear().commit(); //clear all saved session values

                        Intent intent5 = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                        startActivity(intent5);
                        // Finishing removes this screen, so Back does not return to it after
                        // sign-out.
                        finish();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        mDialog.dismiss();
                        // Only a 404 with an error body reads its "Message". If that key is missing,
                        // the exception is logged and no toast appears. Other statuses show the
                        // generic text.
                        if (statusCode == 404 && errorResponse != null) {
                            try {
                                Toast.makeText(getApplicationContext(),"Error saving details. "+ errorResponse.get("Message").toString(),Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),"Error saving details. ",Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFinish() {
                        // Called after onSuccess or onFailure; dismissing a dialog that is already
                        // hidden has no effect.
                        mDialog.dismiss();
                    }
                });
            } catch (UnsupportedCharsetException  e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Checks the fields in order and flags only the first failure: old password empty, new
     * password empty, new password rejected by Common.isValidPassword, confirmation empty, then
     * trimmed new password and confirmation differing. Empty checks use trimmed text, so spaces
     * alone count as empty. A mismatch is reported on the new-password field. On success it fills
     * saveJsonParams with the stored UserId and UserName plus both passwords, and returns true.
     */
    private boolean funSetJSONParameters(){
        Boolean breturn = false;

        EditText txt_old_pass = (EditText) findViewById(R.id.txt_old_pass);
        EditText txt_new_pass = (EditText) findViewById(R.id.txt_new_pass);
        EditText txt_conf_pass = (EditText) findViewById(R.id.txt_conf_pass);

        if (txt_old_pass.getText().toString().trim().equals("")) {
            txt_old_pass.setError("Old Password is required");
        }else if (txt_new_pass.getText().toString().trim().equals("")) {
            txt_new_pass.setError("New Password is required");
        }else if (Common.isValidPassword(txt_new_pass.getText().toString()) == false ) {
            txt_new_pass.setError("Password should be minimum 8 characters");
        } else if (txt_conf_pass.getText().toString().trim().equals("")) {
            txt_conf_pass.setError("Confirm Password is required");
        } else if (txt_new_pass.getText().toString().trim().equals(txt_conf_pass.getText().toString().trim())==false ) {
            txt_new_pass.setError("New Password and Confirm Password does not match");
        }
        else
        {
            try {
                SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
                String UserId = sp1.getString("UserId", "");
                String UserName = sp1.getString("UserName", "");
                saveJsonParams = new JSONObject();
                saveJsonParams.put("UserId", UserId);
                saveJsonParams.put("UserName", UserName);
                // Passwords are Base64-encoded from the platform default charset. Base64.DEFAULT
                // ends its output with a newline that trim removes, so "abc" encodes to "YWJj\n"
                // and is sent as "YWJj". For inputs over 57 bytes, the line break DEFAULT inserts
                // after 76 output characters stays inside the value.
                saveJsonParams.put("Password", android.util.Base64.encodeToString(txt_old_pass.getText().toString().getBytes(), android.util.Base64.DEFAULT).trim());
                saveJsonParams.put("NewPassword", android.util.Base64.encodeToString(txt_new_pass.getText().toString().getBytes(), android.util.Base64.DEFAULT).trim());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            breturn = true;
        }
        return breturn;
    }

}
