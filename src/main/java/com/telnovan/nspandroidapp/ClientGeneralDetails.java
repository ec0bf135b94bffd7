/*
 * Loads, edits and saves a client's general profile through a web API, sending the "Token" from
 * the "Login" shared preferences as a bearer header on each request. When the view is created it
 * starts parallel GET requests for the description and communication method lists, the carrier
 * operation checkboxes, the logo image and the client details. The details response fills the
 * form, rebuilds the description spinner with the saved selection, and then fetches the user's
 * communication method to rebuild that spinner too. Saving validates the form, builds two JSON
 * bodies held in fields and PUTs them; only a successful client update leads on to the carrier
 * operation update, an optional logo upload and the approval prompt. One progress dialog is shared
 * by the requests that show it, and most failure handlers retry on status 440 when
 * Common.checkLogin() returns true, and otherwise, or on 401, open LoginActivity.
 */
package com.telnovan.nspandroidapp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;
import static android.content.Context.MODE_PRIVATE;

/**
 * Keeps the inflated root view in mainview, which every helper uses both to find widgets and as
 * the Context for requests, toasts and intents, so the helpers depend on onCreateView having run
 * first.
 */
public class ClientGeneralDetails extends Fragment {

    /**
     * Shared by the carrier list, client details, user details, save and upload requests; any one
     * of them finishing dismisses it. The zip, description, communication list, logo and approval
     * requests never show it.
     */
    ProgressDialog mDialog;
    View mainview;
    /**
     * Items behind the description spinner: index 0 is the "--Select--" placeholder with value 0,
     * followed by one entry per server description. Replaced on every successful funSetDescription
     * call.
     */
    SpinnerItem[] description;
    /**
     * Items behind the communication method spinner: index 0 is a fixed "Opt Out Critical Only"
     * entry with value 0, followed by the server's methods in response order.
     */
    SpinnerItem[] commMethod;
    /**
     * Request code for the gallery pick; onActivityResult checks the returning result against this
     * same value.
     */
    private static int RESULT_LOAD_IMG = 1;
    /**
     * File path read from the picked image's MediaStore DATA column, used only to decode the
     * preview bitmap.
     */
    String imgDecodableString;
    /**
     * Request bodies built by funSetJSONParameters and read by SaveData straight after; they are
     * reassigned only when validation passes.
     */
    JSONObject saveJsonParams, saveCommMethod;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult compares the
     * returned code against this field.
     */
    private int STORAGE_PERMISSION_CODE =23;
    /**
     * Wires the listeners and starts the initial requests. funSetDescription(0) and
     * funSetCommunicationMethod(3) give the spinners their first content, and both are called
     * again with saved values from the chain that GetClientDetail starts.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager attaches the returned view
        // itself. Every method below looks up widgets through this field.
        mainview = inflater.inflate(R.layout.activity_client_general_details, container, false);



        // Non-cancelable, so back presses and outside taps cannot hide it while a request it
        // covers is running.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        final Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                SaveData();
            }
        });

        ImageView buttonLoadPicture = (ImageView) mainview.findViewById(R.id.buttonLoadPicture);
        buttonLoadPicture.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // The gallery path lookup needs read access to external storage. Without it the
                // permission is requested instead, and onRequestPermissionsResult opens the
                // gallery once access is granted.
                if(isReadStorageAllowed()){
                    loadImagefromGallery();
                }else{
                    requestStoragePermission();
                }
            }
        });
        // Starts with no selection, because 0 matches the "--Select--" placeholder; SetDetails
        // calls this again with the client's saved description id.
        funSetDescription(0);
        // 3 is the same fallback GetCommunicationMethod uses when the user's method id is JSON
        // null; the user's actual value is applied when that request returns.
        funSetCommunicationMethod(3);
        // Each carrier operation becomes a checkbox row appended to linearLayoutForm, which
        // GetCOperationIDs scans on save.
        GetCarrierOperationsList();
        // Loads the stored logo into imgView without waiting on any other request.
        ViewDocument();
        ScrollView scrollView1 = (ScrollView) mainview.findViewById(R.id.scrollView1);
        scrollView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the ScrollView's parent not to intercept this gesture, so an enclosing
                // scrollable container does not take the touch from the form. Returning false
                // still lets the ScrollView handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Both zip fields trigger a city and state lookup when they lose focus with text in them;
        // an empty zip makes no request.
        final EditText text_bill_zip = (EditText) mainview.findViewById(R.id.text_bill_zip);
        final EditText text_loc_zip = (EditText) mainview.findViewById(R.id.text_loc_zip);
        text_bill_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // For example, typing 12345 in the billing zip and moving to another field calls
                // FillDetailsonZip("bill", "12345"), which overwrites the billing city and state
                // when the response carries them.
                if(!hasFocus && !text_bill_zip.getText().toString().equals("")){
                    FillDetailsonZip("bill", text_bill_zip.getText().toString());
                }
            }
        });
        text_loc_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && !text_loc_zip.getText().toString().equals("")){
                    FillDetailsonZip("loc", text_loc_zip.getText().toString());
                }
            }
        });
        // On success this fills the form through SetDetails and then chains
        // GetCommunicationMethod.
        GetClientDetail();

        final EditText text_phone = (EditText) mainview.findViewById(R.id.text_phone);
        // Formats digits as a phone number while the user types; funSetJSONParameters later checks
        // the formatted text with Common.isValidMobile.
        text_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        final EditText text_fax = (EditText) mainview.findViewById(R.id.text_fax);
        text_fax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        return mainview;
    }
    /**
     * Does nothing when validation fails. Otherwise it sends two PUT requests back to back without
     * waiting between them, one for the client record and one for the user's communication method.
     * Only the client update's success drives the next steps; the user update's outcome is
     * received but not acted on.
     */
    private void SaveData(){
        // Validation also fills saveJsonParams and saveCommMethod, the two bodies serialised
        // below, so it has to run before either request is built.
        if(funSetJSONParameters()){
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                // Shown before the client PUT and dismissed in both of its outcome handlers.
                mDialog.show();
                // The token is read from preferences at each request, so a value stored between
                // requests is used by the next one. A missing token sends "Bearer " with nothing
                // after it.
                SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
                String token = sp1.getString("Token", "");

                client.addHeader("Authorization", "Bearer " + token);

                // Each endpoint path is appended directly to the web_api_url string resource, so
                // that resource has to end with a path separator.
                String url = getResources().getString(R.string.web_api_url) + "clients/UpdateClient";
                // Serialised explicitly as UTF-8 so that non-ASCII names and addresses keep their
                // characters; the constructor's UnsupportedCharsetException is caught below.
                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                client.put(
                        mainview.getContext(),
                        url,
                        entity,
                        "application/json",
                        new JsonHttpResponseHandler() {
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {
                                mDialog.dismiss();
                                // Carrier operations are updated only after the client update
                                // succeeds, and that request runs alongside the upload or approval
                                // prompt below.
                                SaveCarrierOperations();
                                TextView  text_filename = (TextView) mainview.findViewById(R.id.text_filename);
                                // text_filename holds a path only after an image was picked in
                                // onActivityResult. When it is set, the approval prompt waits
                                // until FileUpload succeeds.
                                if(!text_filename.getText().toString().equals("")){
                                    Toast.makeText(mainview.getContext(), "Uploading File", Toast.LENGTH_SHORT).show();
                                    FileUpload();
                                }else{
                                    Toast.makeText(mainview.getContext(), "Client details Saved Successfully", Toast.LENGTH_SHORT).show();
                                    ApprovalMessage();
                                }

                            }

                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, JSONObject response) {
                                // called when response HTTP status is "4XX" (eg. 401,
                                // 403, 404)
                                mDialog.dismiss();
                                // The response body is appended when there is one. A non-JSON
                                // failure arrives through the overload below with a null object,
                                // so only the prefix is shown.
                                Toast.makeText(mainview.getContext(), "Error saving details. " + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();

                            }

                            // Routes text failure responses to the JSON handler with a null body,
                            // so both kinds end in the same dismiss and toast.
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }
                        });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
                String token = sp1.getString("Token", "");

                client.addHeader("Authorization", "Bearer " + token);

                String url = getResources().getString(R.string.web_api_url) + "users/UpdateUser";
                // saveCommMethod is an empty JSON object when no spinner item was selected, and
                // then it is sent empty.
                StringEntity entity = new StringEntity(saveCommMethod.toString(), "UTF-8");
                client.put(
                        mainview.getContext(),
                        url,
                        entity,
                        "application/json",
                        new JsonHttpResponseHandler() {
                            // Both outcomes of the user update are ignored, so a failure here
                            // shows no message.
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {

                            }

                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, JSONObject response) {
                                // called when response HTTP status is "4XX" (eg. 401,
                                // 403, 404)

                            }
                        });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }

        }
    }
    private void SaveCarrierOperations(){
        // Collected before the request, so the body reflects the checkbox states at the moment the
        // client update succeeded.
        int[] Ids = GetCOperationIDs();

        final AsyncHttpClient client = new AsyncHttpClient();
        try {

            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            String url = getResources().getString(R.string.web_api_url) + "clients/updateCarrierOperations";
            // Arrays.toString yields a JSON array literal of the ids. For example, ids 4 and 9
            // give the body "[4, 9]", and no checked rows give "[]".
            StringEntity entity = new StringEntity(Arrays.toString(Ids));
            client.put(
                    mainview.getContext(),
                    url,
                    entity,
                    "application/json",
                    new JsonHttpResponseHandler() {
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {

                        }
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject response) {
                            // Every failure first shows the status and message; after that, the
                            // two session cases are handled.
                            Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                            Common chklogin = new Common();
                            // On 440 the whole request is retried when Common.checkLogin() returns
                            // true, and the retry collects the checkbox ids again.
                            if (statusCode == 440) {
                                if (chklogin.checkLogin()) {
                                    SaveCarrierOperations();
                                } else {
                                    Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                                    startActivity(intent);
                                }
                            }
                            // 401 goes straight to the login screen without a retry.
                            if (statusCode == 401) {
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
     * Walks every row that AddCarrierOperationRow added and reads the id text from the rows whose
     * checkbox is ticked; the result keeps the on-screen row order.
     */
    private int[] GetCOperationIDs(){

        ArrayList<Integer> idarray = new ArrayList<Integer>();
        LinearLayout scrollViewlinerLayout = (LinearLayout) mainview.findViewById(R.id.linearLayoutForm);
        for (int i = 0; i < scrollViewlinerLayout.getChildCount(); i++) {
            // Each child of linearLayoutForm is cast to LinearLayout, matching the
            // distribution_list rows that AddCarrierOperationRow appends.
            LinearLayout innerLayout = (LinearLayout) scrollViewlinerLayout.getChildAt(i);

            CheckBox chk_driver = (CheckBox) innerLayout.findViewById(R.id.chk_dist_list);
            TextView txt_driver_id = (TextView) innerLayout.findViewById(R.id.txt_dist_id);

            if(chk_driver.isChecked()){
                // The id text was set from CarrierOperationId, and parseInt needs it to be a plain
                // integer string.
                idarray.add(Integer.parseInt(txt_driver_id.getText().toString()));
            }
        }
        // Copies the boxed list into a primitive int array for Arrays.toString.
        int Ids[] = new int[idarray.size()];
        for (int i = 0; i < idarray.size(); i++)
            Ids[i] = idarray.get(i);

        return Ids;
    }
    /**
     * Validates the required fields in a fixed order and stops at the first problem, so only one
     * field shows an error per save attempt. Returns true only when every check passed, after
     * building saveJsonParams and saveCommMethod from the form.
     */
    private boolean funSetJSONParameters(){
        boolean go = true;

        Spinner description = (Spinner)mainview.findViewById(R.id.description);
        SpinnerItem desc = (SpinnerItem) description.getSelectedItem();
        Spinner commMethod = (Spinner)mainview.findViewById(R.id.commMethod);
        SpinnerItem comMet = (SpinnerItem) commMethod.getSelectedItem();

        EditText text_carr_name = (EditText) mainview.findViewById(R.id.text_carr_name);
        EditText text_email = (EditText) mainview.findViewById(R.id.text_email);
        EditText text_phone = (EditText) mainview.findViewById(R.id.text_phone);
        EditText text_motor_no = (EditText) mainview.findViewById(R.id.text_motor_no);
        EditText text_dot_no = (EditText) mainview.findViewById(R.id.text_dot_no);
        EditText text_fax = (EditText) mainview.findViewById(R.id.text_fax);
        EditText text_website = (EditText) mainview.findViewById(R.id.text_website);
        EditText text_driver_no = (EditText) mainview.findViewById(R.id.text_driver_no);
        EditText text_truck_no = (EditText) mainview.findViewById(R.id.text_truck_no);
        EditText text_bill_add1 = (EditText) mainview.findViewById(R.id.text_bill_add1);
        EditText text_bill_add2 = (EditText) mainview.findViewById(R.id.text_bill_add2);
        EditText text_bill_zip = (EditText) mainview.findViewById(R.id.text_bill_zip);
        EditText text_bill_city = (EditText) mainview.findViewById(R.id.text_bill_city);
        EditText text_bill_state = (EditText) mainview.findViewById(R.id.text_bill_state);
        EditText text_loc_add1 = (EditText) mainview.findViewById(R.id.text_loc_add1);
        EditText text_loc_add2 = (EditText) mainview.findViewById(R.id.text_loc_add2);
        EditText text_loc_zip = (EditText) mainview.findViewById(R.id.text_loc_zip);
        EditText text_loc_city = (EditText) mainview.findViewById(R.id.text_loc_city);
        EditText text_loc_state = (EditText) mainview.findViewById(R.id.text_loc_state);
        EditText text_first_name = (EditText) mainview.findViewById(R.id.text_first_name);
        EditText text_middle_name = (EditText) mainview.findViewById(R.id.text_middle_name);
        EditText text_last_name = (EditText) mainview.findViewById(R.id.text_last_name);
        EditText text_suffix = (EditText) mainview.findViewById(R.id.text_suffix);
        EditText text_contact_email = (EditText) mainview.findViewById(R.id.text_contact_email);

        EditText text = (EditText) mainview.findViewById(R.id.text_discount);

        // The checks form one else-if chain: carrier name, email presence and format, phone
        // presence and format, motor carrier number, then billing address, zip, city and state.
        // The location address, DOT number, fax, website and counts are not checked.
        if (text_carr_name.getText().toString().trim().equals("")) {
            go = false;
            text_carr_name.setError("Carrier Name is required!");
        }else if (text_email.getText().toString().trim().equals("")) {
            go = false;
            text_email.setError("Email is required!");
        }else if (!Common.isValidMail(text_email.getText().toString())) {
            go = false;
            text_email.setError("Email is not valid!");
        }else if (text_phone.getText().toString().trim().equals("")) {
            go = false;
            text_phone.setError("Phone is required!");
        }else if (!Common.isValidMobile(text_phone.getText().toString())) {
            go = false;
            text_phone.setError("Phone # is not valid!");
        }else if (text_motor_no.getText().toString().trim().equals("")) {
            go = false;
            text_motor_no.setError("Motor Carrier/URS/DOT # is required!");
        }else if (text_bill_add1.getText().toString().trim().equals("")) {
            go = false;
            text_bill_add1.setError("Address is required!");
        }else if (text_bill_zip.getText().toString().trim().equals("")) {
            go = false;
            text_bill_zip.setError("ZipCode is required!");
        }else if (text_bill_city.getText().toString().trim().equals("")) {
            go = false;
            text_bill_city.setError("City is required!");
        }else if (text_bill_state.getText().toString().trim().equals("")) {
            go = false;
            text_bill_state.setError("State is required!");
        }else if (!text_contact_email.getText().toString().trim().equals("")) {
            if (!Common.isValidMail(text_contact_email.getText().toString())) {
                go = false;
                text_contact_email.setError("Email is not valid!");
            }
        }
        if(go){
            try {
                saveJsonParams = new JSONObject();
                saveJsonParams.put("ClientName",text_carr_name.getText());

                // The placeholder item carries value 0, so leaving "--Select--" chosen leaves
                // ClientDescription out of the body instead of sending id 0.
                if(desc != null && desc.getVal()!=0){
                    JSONObject descr = new JSONObject();
                    descr.put("ClientDescriptionId",desc.getVal());
                    saveJsonParams.put("ClientDescription", descr);
                }

                saveJsonParams.put("Email",text_email.getText());
                saveJsonParams.put("WorkPhone",text_phone.getText());
                saveJsonParams.put("MotorCarrierNumber",text_motor_no.getText());
                saveJsonParams.put("DotNumber",text_dot_no.getText());
                // Fax, the driver and truck counts and the contact fields are added as plain
                // strings exactly as typed, including empty strings.
                saveJsonParams.put("Fax",text_fax.getText().toString());
                saveJsonParams.put("WebsiteURL",text_website.getText());
                saveJsonParams.put("NumberOfDrivers",text_driver_no.getText().toString());
                saveJsonParams.put("NumberOfTrucks",text_truck_no.getText().toString());

                saveJsonParams.put("ContactPersonFirstName", text_first_name.getText().toString());
                saveJsonParams.put("ContactPersonMiddleName", text_middle_name.getText().toString());
                saveJsonParams.put("ContactPersonLastName", text_last_name.getText().toString());
                saveJsonParams.put("ContactPersonSuffix", text_suffix.getText().toString());
                saveJsonParams.put("ContactPersonEmail", text_contact_email.getText().toString());

                // Both address objects are sent whenever validation passes, even when every
                // location field is empty.
                JSONObject BillingAddress = new JSONObject();
                BillingAddress.put("Address1",text_bill_add1.getText());
                BillingAddress.put("Address2",text_bill_add2.getText());
                BillingAddress.put("City",text_bill_city.getText());
                BillingAddress.put("ZipCode",text_bill_zip.getText());
                BillingAddress.put("StateCode",text_bill_state.getText());
                saveJsonParams.put("BillingAddress",BillingAddress);

                JSONObject LocAddress = new JSONObject();
                LocAddress.put("Address1",text_loc_add1.getText());
                LocAddress.put("Address2",text_loc_add2.getText());
                LocAddress.put("City",text_loc_city.getText());
                LocAddress.put("ZipCode",text_loc_zip.getText());
                LocAddress.put("StateCode",text_loc_state.getText());
                saveJsonParams.put("LocationAddress",LocAddress);

                // Built alongside the client body for the separate users/UpdateUser request; when
                // no item is selected it stays an empty object.
                saveCommMethod = new JSONObject();
                if(comMet != null) saveCommMethod.put("CommunicationMethodId",comMet.getVal());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return go;
    }
    /**
     * Opens an app that can pick from external images; the chosen item comes back in
     * onActivityResult under RESULT_LOAD_IMG.
     */
    public void loadImagefromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }
    /**
     * Reports whether READ_EXTERNAL_STORAGE is currently granted; no prompt is shown here.
     */
    private boolean isReadStorageAllowed() {
        int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the gallery pick. Any other request code, a cancelled pick or a null intent
        // shows the "haven't picked" toast instead.
        try {
            // When an Image is picked
            if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && null != data) {
                // Get the Image from data
                Uri selectedImage = data.getData();
                // The DATA column gives a file system path for the picked image, which
                // BitmapFactory.decodeFile needs to build the preview.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = mainview.getContext().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                imgDecodableString = cursor.getString(columnIndex);
                cursor.close();
                ImageView imgView = (ImageView) mainview.findViewById(R.id.imgView);

                // Set the Image in ImageView
                imgView.setImageBitmap(BitmapFactory.decodeFile(imgDecodableString));

                // The path shown in text_filename comes from FileUtils.getPath, not from the DATA
                // column. FileUpload builds the uploaded File from this text, and SaveData uploads
                // only when it is not empty.
                String path = FileUtils.getPath(mainview.getContext(), selectedImage);

                TextView  text_filename = (TextView) mainview.findViewById(R.id.text_filename);
                text_filename.setText(path);

            } else {
                Toast.makeText(mainview.getContext(), "You haven't picked Image",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception, such as a null cursor or a missing column, ends here with this toast;
            // text_filename keeps its old text if the failure comes before the setText.
            Toast.makeText(mainview.getContext(), "Something went wrong", Toast.LENGTH_LONG)
                    .show();
        }

    }
    /**
     * Fetches the carrier operation list and appends one checkbox row per entry to
     * linearLayoutForm. Existing rows are never removed here, so each successful call adds a full
     * set.
     */
    public void GetCarrierOperationsList(){
        String url = getResources().getString(R.string.web_api_url) + "clients/carrierOperationList";
        AsyncHttpClient client = new AsyncHttpClient();
        // Dismissed on success or failure; the 440 retry shows it again for the new request.
        mDialog.show();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // A missing CarrierOperationClientLists array or a malformed entry ends
                        // the loop silently; rows added before the bad entry stay in place.
                        JSONArray carrOper = response.getJSONArray("CarrierOperationClientLists");
                        for (int i = 0; i <carrOper.length(); i++) {
                            JSONObject coitem = carrOper.getJSONObject(i);
                            AddCarrierOperationRow(coitem);
                        }

                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject response) {
                    // called when response HTTP status is "4XX" (eg. 401,
                    // 403, 404)
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetCarrierOperationsList();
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

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text responses are routed to the JSON failure handler with a null body, so
                    // the same toast, retry and login logic applies.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Inflates one distribution_list row, copies the id, name and assignment state into it where
     * the keys are present, and appends it at full width to the form list.
     */
    public void AddCarrierOperationRow(JSONObject coitem){
        LinearLayout linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutForm);
        LinearLayout newView = (LinearLayout) View.inflate(mainview.getContext(), R.layout.distribution_list,null);

        CheckBox chk_dist_list = (CheckBox) newView.findViewById(R.id.chk_dist_list);
        TextView txt_dist_id = (TextView) newView.findViewById(R.id.txt_dist_id);
        TextView txt_dist_Name = (TextView) newView.findViewById(R.id.txt_dist_Name);
        if(coitem.has("CarrierOperationId")){
            try {
                // The id is kept as view text so that GetCOperationIDs can read it back on save.
                txt_dist_id.setText(coitem.getString("CarrierOperationId"));
            } catch (Exception e) {

            }
        }
        if(coitem.has("CarrierOperationName")){
            try {
                txt_dist_Name.setText(coitem.getString("CarrierOperationName"));
            } catch (Exception e) {

            }
        }
        if(coitem.has("IsAssigned")){
            try {
                // A JSON null IsAssigned reads as the string "null" and leaves the box unchecked.
                // Otherwise optBoolean gives true for true or "true" and false for anything else.
                chk_dist_list.setChecked(coitem.optString("IsAssigned").toString().equals("null")? false : coitem.optBoolean("IsAssigned"));
            } catch (Exception e) {

            }
        }
        // The width matches the parent list and the height wraps the row, since the row was
        // inflated without a parent to take layout params from.
        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }
    /**
     * Rebuilds the communication method spinner from the server list and selects the position
     * SpinAdapter.getPositionbyVal reports for commid. Unlike funSetDescription, the selection is
     * set for every commid, including 0.
     */
    private void funSetCommunicationMethod(final int commid) {
        String url = getResources().getString(R.string.web_api_url) + "CommunicationMethods";
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        JSONArray descriptions = response.getJSONArray("CommunicationMethods");
                        // One extra slot is reserved for the fixed first item. For a response with
                        // 2 methods the array has 3 entries: index 0 with value 0, then indexes 1
                        // and 2 in response order.
                        commMethod = new SpinnerItem[descriptions.length() + 1];

                        commMethod[0] = new SpinnerItem();
                        commMethod[0].setVal(0);
                        commMethod[0].setText("Opt Out Critical Only");


                        for (int i = 0; i < descriptions.length(); i++) {
                            commMethod[i + 1] = new SpinnerItem();
                            JSONObject dclass = descriptions.getJSONObject(i);
                            // A missing id or name leaves that SpinnerItem's value or text unset
                            // by this loop.
                            if (dclass.has("CommunicationMethodId")) {
                                commMethod[i + 1].setVal(dclass.getInt("CommunicationMethodId"));
                            }
                            if ((dclass.has("CommunicationMethodName"))) {
                                commMethod[i+1].setText(dclass.getString("CommunicationMethodName"));
                            }
                        }

                        // A new adapter is created on each call, so a later call replaces the
                        // earlier items and selection.
                        SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, commMethod);
                        Spinner spinner_commMethod = (Spinner) mainview.findViewById(R.id.commMethod);
                        spinner_commMethod.setAdapter(dcadapter);
                        int spinnerPosition = dcadapter.getPositionbyVal(commid);
                        spinner_commMethod.setSelection(spinnerPosition);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject response) {
                    // called when response HTTP status is "4XX" (eg. 401,
                    // 403, 404)
                    Common chklogin = new Common();
                    // The 440 retry passes the same commid, so the intended selection carries over
                    // to the new request.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            funSetCommunicationMethod(commid);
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
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Rebuilds the description spinner from clientDescriptions with a "--Select--" placeholder at
     * index 0, and selects descid only when it is non-zero; with 0 the new adapter starts on its
     * first item, the placeholder.
     */
    private void funSetDescription(final int descid){
        String url = getResources().getString(R.string.web_api_url) + "clientDescriptions";
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        JSONArray descriptions = response.getJSONArray("ClientDescriptions");
                        // For example, 3 descriptions give an array of 4 items, where index 0 is
                        // the placeholder whose value 0 funSetJSONParameters treats as no
                        // description.
                        description = new SpinnerItem[descriptions.length() + 1];

                        description[0] = new SpinnerItem();
                        description[0].setVal(0);
                        description[0].setText("--Select--");


                        for (int i = 0; i < descriptions.length(); i++) {
                            description[i + 1] = new SpinnerItem();
                            JSONObject dclass = descriptions.getJSONObject(i);
                            if (dclass.has("ClientDescriptionId")) {
                                description[i + 1].setVal(dclass.getInt("ClientDescriptionId"));
                            }
                            if ((dclass.has("ClientDescriptionName"))) {
                                description[i+1].setText(dclass.getString("ClientDescriptionName"));
                            }
                        }

                        SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, description);
                        Spinner spinner_description = (Spinner) mainview.findViewById(R.id.description);
                        spinner_description.setAdapter(dcadapter);

                        if(descid!=0){
                            int spinnerPosition = dcadapter.getPositionbyVal(descid);
                            spinner_description.setSelection(spinnerPosition);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject response) {
                    // called when response HTTP status is "4XX" (eg. 401,
                    // 403, 404)
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            // The retry keeps descid, so the saved selection is still applied
                            // after the session check.
                            funSetDescription(descid);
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
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks up a zip code and copies the returned State and City into the billing fields when type
     * is "bill" in any letter case, and into the location fields for any other type. A field whose
     * key is missing from the response keeps its current text.
     */
    private void FillDetailsonZip(final String type,final String ZipCode){

        // The zip is appended to the query string exactly as typed.
        String url = getResources().getString(R.string.web_api_url) + "zipCodes?zipCode="+ZipCode;
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if(type.equalsIgnoreCase("bill")){
                        EditText text_bill_city = (EditText) mainview.findViewById(R.id.text_bill_city);
                        EditText text_bill_state = (EditText) mainview.findViewById(R.id.text_bill_state);
                        try {
                            if (response.has("State")) {
                                text_bill_state.setText(response.getString("State"));
                            }
                            if (response.has("City")) {
                                text_bill_city.setText(response.getString("City"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else{
                        EditText text_loc_city = (EditText) mainview.findViewById(R.id.text_loc_city);
                        EditText text_loc_state = (EditText) mainview.findViewById(R.id.text_loc_state);
                        try {
                            if (response.has("State")) {
                                text_loc_state.setText(response.getString("State"));
                            }
                            if (response.has("City")) {
                                text_loc_city.setText(response.getString("City"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject response) {
                    // called when response HTTP status is "4XX" (eg. 401,
                    // 403, 404)
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            // The retry keeps the original type and zip, so it fills the same
                            // address block.
                            FillDetailsonZip(type, ZipCode);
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
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fetches the client's saved details. Success fills the form through SetDetails and only then
     * requests the user's communication method, so the description spinner is rebuilt before the
     * communication one.
     */
    public void GetClientDetail(){
        String url = getResources().getString(R.string.web_api_url) + "clients/generalDetails";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    // SetDetails also runs funSetDescription again with the saved description id.
                    SetDetails(response);
                    GetCommunicationMethod();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject response) {
                    // called when response HTTP status is "4XX" (eg. 401,
                    // 403, 404)
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetClientDetail();
                        } else {
                            Intent intent = new Intent(mainview.getContext(),LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Copies the client JSON into the form. Each text field is empty when its key is absent and
     * cleared when its value is JSON null, because optString renders JSON null as the text "null".
     * The discount becomes "0" for null and decides whether the discount field and its label are
     * shown.
     */
    public void SetDetails(JSONObject jsonObject){

        Spinner description = (Spinner)mainview.findViewById(R.id.description);
        SpinnerItem desc = (SpinnerItem) description.getSelectedItem();

        EditText text_carr_name = (EditText) mainview.findViewById(R.id.text_carr_name);
        EditText text_email = (EditText) mainview.findViewById(R.id.text_email);
        EditText text_phone = (EditText) mainview.findViewById(R.id.text_phone);
        EditText text_motor_no = (EditText) mainview.findViewById(R.id.text_motor_no);
        EditText text_dot_no = (EditText) mainview.findViewById(R.id.text_dot_no);
        EditText text_fax = (EditText) mainview.findViewById(R.id.text_fax);
        EditText text_website = (EditText) mainview.findViewById(R.id.text_website);
        EditText text_driver_no = (EditText) mainview.findViewById(R.id.text_driver_no);
        EditText text_truck_no = (EditText) mainview.findViewById(R.id.text_truck_no);
        EditText text_bill_add1 = (EditText) mainview.findViewById(R.id.text_bill_add1);
        EditText text_bill_add2 = (EditText) mainview.findViewById(R.id.text_bill_add2);
        EditText text_bill_zip = (EditText) mainview.findViewById(R.id.text_bill_zip);
        EditText text_bill_city = (EditText) mainview.findViewById(R.id.text_bill_city);
        EditText text_bill_state = (EditText) mainview.findViewById(R.id.text_bill_state);
        EditText text_loc_add1 = (EditText) mainview.findViewById(R.id.text_loc_add1);
        EditText text_loc_add2 = (EditText) mainview.findViewById(R.id.text_loc_add2);
        EditText text_loc_zip = (EditText) mainview.findViewById(R.id.text_loc_zip);
        EditText text_loc_city = (EditText) mainview.findViewById(R.id.text_loc_city);
        EditText text_loc_state = (EditText) mainview.findViewById(R.id.text_loc_state);
        EditText text_first_name = (EditText) mainview.findViewById(R.id.text_first_name);
        EditText text_middle_name = (EditText) mainview.findViewById(R.id.text_middle_name);
        EditText text_last_name = (EditText) mainview.findViewById(R.id.text_last_name);
        EditText text_suffix = (EditText) mainview.findViewById(R.id.text_suffix);
        EditText text_contact_email = (EditText) mainview.findViewById(R.id.text_contact_email);

        EditText text_discount = (EditText) mainview.findViewById(R.id.text_discount);
        TextView lbl_discount = (TextView) mainview.findViewById(R.id.lbl_discount);

        // Every local starts empty, so fields whose keys are missing are cleared rather than
        // keeping text from earlier.
        String ClientName="", Email="", phone="", motor_no="", dot_no="", fax="", website="" ,driver_no="",truck_no="",
                bill_add1="",bill_add2="",bill_zip="",bill_city="",bill_state="",loc_add1="",loc_add2="",loc_zip="",loc_city="",
                loc_state="",first_name="",middle_name="",last_name="",suffix="",contact_email="", Discount="";
        // 0 means no description, which matches the spinner placeholder's value.
        int descid=0;
        if(jsonObject.has("ClientName")){
            if(jsonObject.optString("ClientName").toString().equals("null"))
                ClientName="";
            else
                ClientName = jsonObject.optString("ClientName").toString();
        }
        if(jsonObject.has("Email")){
            if(jsonObject.optString("Email").toString().equals("null"))
                Email="";
            else
                Email = jsonObject.optString("Email").toString();
        }
        if(jsonObject.has("ClientDescription")){
            try {
                // A JSON null id reads as "null" and keeps descid at 0. A missing id or a
                // non-object ClientDescription throws, and the exception is swallowed, also
                // leaving 0.
                if(jsonObject.getJSONObject("ClientDescription").getString("ClientDescriptionId").toString().equals("null"))
                    descid=0;
                else
                    descid = jsonObject.getJSONObject("ClientDescription").getInt("ClientDescriptionId");
            } catch (Exception e) {

            }
        }
        if(jsonObject.has("WorkPhone")){
            if(jsonObject.optString("WorkPhone").toString().equals("null"))
                phone="";
            else
                phone = jsonObject.optString("WorkPhone").toString();
        }
        if(jsonObject.has("MotorCarrierNumber")){
            if(jsonObject.optString("MotorCarrierNumber").toString().equals("null"))
                motor_no="";
            else
                motor_no = jsonObject.optString("MotorCarrierNumber").toString();
        }
        if(jsonObject.has("DotNumber")){
            if(jsonObject.optString("DotNumber").toString().equals("null"))
                dot_no="";
            else
                dot_no = jsonObject.optString("DotNumber").toString();
        }
        if(jsonObject.has("Fax")){
            if(jsonObject.optString("Fax").toString().equals("null"))
                fax="";
            else
                fax = jsonObject.optString("Fax").toString();
        }
        if(jsonObject.has("WebsiteURL")){
            if(jsonObject.optString("WebsiteURL").toString().equals("null"))
                website="";
            else
                website = jsonObject.optString("WebsiteURL").toString();
        }
        if(jsonObject.has("NumberOfDrivers")){
            if(jsonObject.optString("NumberOfDrivers").toString().equals("null"))
                driver_no="";
            else
                driver_no = jsonObject.optString("NumberOfDrivers").toString();
        }
        if(jsonObject.has("NumberOfTrucks")){
            if(jsonObject.optString("NumberOfTrucks").toString().equals("null"))
                truck_no="";
            else
                truck_no = jsonObject.optString("NumberOfTrucks").toString();
        }
        if(jsonObject.has("BillingAddress")){
            try {
                // A JSON null BillingAddress reads as "null" and skips the block. Inside the
                // block, getString throws if any of the five keys is missing, which ends the block
                // at that key: fields read before it stay set and the rest stay empty.
                if(!jsonObject.getString("BillingAddress").toString().equals("null")){
                    if(jsonObject.getJSONObject("BillingAddress").getString("Address1").toString().equals("null"))
                        bill_add1="";
                    else
                        bill_add1 = jsonObject.getJSONObject("BillingAddress").getString("Address1").toString();
                    if(jsonObject.getJSONObject("BillingAddress").getString("Address2").toString().equals("null"))
                        bill_add2="";
                    else
                        bill_add2 = jsonObject.getJSONObject("BillingAddress").getString("Address2").toString();
                    if(jsonObject.getJSONObject("BillingAddress").getString("City").toString().equals("null"))
                        bill_city="";
                    else
                        bill_city = jsonObject.getJSONObject("BillingAddress").getString("City").toString();
                    if(jsonObject.getJSONObject("BillingAddress").getString("ZipCode").toString().equals("null"))
                        bill_zip="";
                    else
                        bill_zip = jsonObject.getJSONObject("BillingAddress").getString("ZipCode").toString();
                    if(jsonObject.getJSONObject("BillingAddress").getString("StateCode").toString().equals("null"))
                        bill_state="";
                    else
                        bill_state = jsonObject.getJSONObject("BillingAddress").getString("StateCode").toString();
                }
            } catch (Exception e) {

            }
        }
        // Follows the same rules as the billing block, applied to LocationAddress.
        if(jsonObject.has("LocationAddress")){
            try {
                if(!jsonObject.getString("LocationAddress").toString().equals("null")){
                    if(jsonObject.getJSONObject("LocationAddress").getString("Address1").toString().equals("null"))
                        loc_add1="";
                    else
                        loc_add1 = jsonObject.getJSONObject("LocationAddress").getString("Address1").toString();
                    if(jsonObject.getJSONObject("LocationAddress").getString("Address2").toString().equals("null"))
                        loc_add2="";
                    else
                        loc_add2 = jsonObject.getJSONObject("LocationAddress").getString("Address2").toString();
                    if(jsonObject.getJSONObject("LocationAddress").getString("City").toString().equals("null"))
                        loc_city="";
                    else
                        loc_city = jsonObject.getJSONObject("LocationAddress").getString("City").toString();
                    if(jsonObject.getJSONObject("LocationAddress").getString("ZipCode").toString().equals("null"))
                        loc_zip="";
                    else
                        loc_zip = jsonObject.getJSONObject("LocationAddress").getString("ZipCode").toString();
                    if(jsonObject.getJSONObject("LocationAddress").getString("StateCode").toString().equals("null"))
                        loc_state="";
                    else
                        loc_state = jsonObject.getJSONObject("LocationAddress").getString("StateCode").toString();
                }
            } catch (Exception e) {

            }
        }
        if(jsonObject.has("ContactPersonFirstName")){
            if(jsonObject.optString("ContactPersonFirstName").toString().equals("null"))
                first_name="";
            else
                first_name = jsonObject.optString("ContactPersonFirstName").toString();
        }
        if(jsonObject.has("ContactPersonMiddleName")){
            if(jsonObject.optString("ContactPersonMiddleName").toString().equals("null"))
                middle_name="";
            else
                middle_name = jsonObject.optString("ContactPersonMiddleName").toString();
        }
        if(jsonObject.has("ContactPersonLastName")){
            if(jsonObject.optString("ContactPersonLastName").toString().equals("null"))
                last_name="";
            else
                last_name = jsonObject.optString("ContactPersonLastName").toString();
        }
        if(jsonObject.has("ContactPersonSuffix")){
            if(jsonObject.optString("ContactPersonSuffix").toString().equals("null"))
                suffix="";
            else
                suffix = jsonObject.optString("ContactPersonSuffix").toString();
        }
        if(jsonObject.has("ContactPersonEmail")){
            if(jsonObject.optString("ContactPersonEmail").toString().equals("null"))
                contact_email="";
            else
                contact_email = jsonObject.optString("ContactPersonEmail").toString();
        }
        if(jsonObject.has("Discount")){
            // A null discount becomes "0" so that the numeric check below hides the field.
            if(jsonObject.optString("Discount").toString().equals("null"))
                Discount = "0";
            else
                Discount = jsonObject.optString("Discount").toString();
        }
        text_carr_name.setText(ClientName);
        text_email.setText(Email);
        text_phone.setText(phone);
        text_motor_no.setText(motor_no);
        text_dot_no.setText(dot_no);
        text_fax.setText(fax);
        text_website.setText(website);
        text_driver_no.setText(driver_no);
        text_truck_no.setText(truck_no);
        text_bill_add1.setText(bill_add1);
        text_bill_add2.setText(bill_add2);
        text_bill_city.setText(bill_city);
        text_bill_state.setText(bill_state);
        text_bill_zip.setText(bill_zip);
        text_loc_add1.setText(loc_add1);
        text_loc_add2.setText(loc_add2);
        text_loc_city.setText(loc_city);
        text_loc_state.setText(loc_state);
        text_loc_zip.setText(loc_zip);
        text_first_name.setText(first_name);
        text_middle_name.setText(middle_name);
        text_last_name.setText(last_name);
        text_suffix.setText(suffix);
        text_contact_email.setText(contact_email);

        text_discount.setText(Discount);

        // Shown only for a positive amount. For example, "12.5" shows both the field and its
        // label, while "0" or a negative value hides both; the text has to parse as a double.
        if(Double.parseDouble(Discount) > 0 ) {
            text_discount.setVisibility(View.VISIBLE);
            lbl_discount.setVisibility(View.VISIBLE);
        } else {
            text_discount.setVisibility(View.GONE);
            lbl_discount.setVisibility(View.GONE);
        }
        // Called after the text fields are set, so the description spinner is rebuilt with the
        // saved id selected.
        funSetDescription(descid);
    }
    /**
     * Reads the user's record using UserId from the Login preferences and rebuilds the
     * communication spinner with its CommunicationMethodId. A JSON null id falls back to 3, and a
     * response without the key leaves the spinner as it was.
     */
    public void GetCommunicationMethod(){
        final SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
        // An empty or missing UserId leaves the URL ending in "users/".
        String UserId = sp1.getString("UserId","");
        String url = getResources().getString(R.string.web_api_url) + "users/" + UserId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    if(response.has("CommunicationMethodId")){
                        // optString turns JSON null into "null", which picks the fallback 3;
                        // otherwise optInt reads the id and gives 0 when it is not numeric.
                        Integer commMethod = response.optString("CommunicationMethodId").toString().equals("null")? 3:response.optInt("CommunicationMethodId");
                        funSetCommunicationMethod(commMethod);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject response) {
                    // called when response HTTP status is "4XX" (eg. 401,
                    // 403, 404)
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetCommunicationMethod();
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

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Posts the file named in text_filename as a multipart "file" part to the logo endpoint.
     * Success shows the saved message and then the approval prompt; failure shows only a toast.
     */
    private void FileUpload(){
        TextView text_filename = (TextView) mainview.findViewById(R.id.text_filename);

        String url = getResources().getString(R.string.web_api_url) + "clients/clientLogoImageAddFile";
        File file = new File(text_filename.getText().toString().trim());
        try {
            RequestParams params = new RequestParams();
            try {
                // If the file cannot be found, the exception is ignored here and the request is
                // still posted without the file part.
                params.put("file", file);
            } catch (FileNotFoundException e) { }

            AsyncHttpClient client = new AsyncHttpClient();
            mDialog.show();
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            // Uses a plain response handler because only the status matters here; the body bytes
            // are not read.
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // called when response HTTP status is "200 OK"
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Client details Saved Successfully", Toast.LENGTH_SHORT).show();
                    // On this path the approval prompt appears only after the logo upload
                    // succeeds.
                    ApprovalMessage();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (Exception e1) {
            Toast.makeText(mainview.getContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Fetches the logo as a Base64 string in LogoImage and shows the decoded bitmap in imgView; a
     * failure toasts the server's Message when a JSON body is present.
     */
    private void ViewDocument(){
        AsyncHttpClient client=  new AsyncHttpClient();
        SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
        String token = sp1.getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);

        String Url = getResources().getString(R.string.web_api_url) + "clients/clientLogoImage";
        client.get(Url, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                byte[] decodedString = Base64.decode(response.optString("LogoImage"),Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not an image, and
                // setImageBitmap(null) then clears the view.
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ImageView imgView = (ImageView) mainview.findViewById(R.id.imgView);
                imgView.setImageBitmap(bitmap);
            }
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(mainview.getContext(),"Error displaying image: " + (response != null ? response.optString("Message") : ""), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Offers to submit the profile for approval only when the Login preferences do not mark it
     * Approved, and a missing flag counts as not approved. "Yes" sends the request and closes the
     * dialog; "No" only closes it.
     */
    private void ApprovalMessage(){
        Boolean Approved = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE).getBoolean("Approved",false);
        if(!Approved){
            final Dialog dialog = new Dialog(mainview.getContext());
            dialog.setContentView(R.layout.unapproved_msg_dialog);
            dialog.setTitle("Profile");
            TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
            text_msg.setText("Congratulations! You have completed this portion of your profile. Would you like to submit to Acme for Approval? \n If not, you can manually submit your profile later.");
            Button btn_OK = (Button) dialog.findViewById(R.id.btn_OK);
            btn_OK.setText("Yes");
            btn_OK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SendforClientApproval();
                    dialog.dismiss();
                }
            });
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btn_cancel.setText("No");
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
 
            dialog.show();
        }
    }
    /**
     * Sends a PUT without a body to clients/sendForApproval and shows the server's Message on
     * success; a success body without Message only prints the exception.
     */
    private void SendforClientApproval() {
        String url = getResources().getString(R.string.web_api_url) + "clients/sendForApproval";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.put(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        Toast.makeText(mainview.getContext(), response.getString("Message"), Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject response) {
                    // called when response HTTP status is "4XX" (eg. 401,
                    // 403, 404)
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            SendforClientApproval();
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
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Requests READ_EXTERNAL_STORAGE with STORAGE_PERMISSION_CODE through the host activity. The
     * rationale branch has no body, so the prompt is requested the same way whether or not a
     * rationale would apply.
     */
    private void requestStoragePermission(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE)){
            //If the user has denied the permission previously your code will come to this block
            //Here you can explain why you need this permission
        }
        //And finally ask for the permission
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }
    /**
     * Reacts only to the storage request code. A grant opens the gallery directly so the user does
     * not have to tap the picture again, while a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if(requestCode == STORAGE_PERMISSION_CODE){
            //If permission is granted
            if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                loadImagefromGallery();
            }

        }
    }
}
