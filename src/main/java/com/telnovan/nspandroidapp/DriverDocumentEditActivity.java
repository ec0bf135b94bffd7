/*
 * Lets a driver create or edit one document record against a web API, optionally attaching a
 * picked file. onCreate loads the document types into a spinner, and in edit mode first loads the
 * document with GetDocument, then fills the form through SetDetails. Saving runs in this order:
 * funSetJSONParameters validates the form and builds saveJsonParams, SaveData POSTs or PUTs it,
 * FileUpload sends the picked file against the returned DocumentId, and
 * CheckDocumentUploadComplete decides where to go next. Every request sends the bearer token
 * stored under "Token" in the "Login" preferences. A shared, non-cancelable progress dialog blocks
 * input while requests run.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverDocumentEditActivity extends MainActivity {
    /**
     * Rebuilt by funSetJSONParameters each time validation passes, then serialized as the request
     * body by SaveData; it is stale until that method returns true.
     */
    JSONObject saveJsonParams;
    /**
     * Spinner data filled by funSetDocumentTypes: index 0 is a "--Select--" placeholder with value
     * 0, and the server's types follow in response order.
     */
    SpinnerItem[] doctype;
    /**
     * Read from the launching intent and sent as EntityId in the saved JSON.
     */
    int DriverId;
    /**
     * Zero means create mode: POST, an editable type spinner, an auto-filled expiry date and
     * rollback of the new record if the file upload fails. Any other value means edit mode, which
     * loads that record and PUTs changes to it.
     */
    int DocumentId;
    /**
     * Request codes that let onActivityResult tell the file-chooser result from the gallery
     * fallback result.
     */
    private static int FILE_SELECT_CODE = 1;
    private static int IMG_SELECT_CODE = 100;
    String imgDecodableString,FileString;
    /**
     * Shared by GetDocument, SaveData and FileUpload; each of their response callbacks dismisses
     * it, and setCancelable(false) keeps the user from acting until then.
     */
    ProgressDialog mDialog;
    DatePickerDialog startDatePickerDialog;
    /**
     * Display format for the expiry field; funSetJSONParameters relies on this exact MM/dd/yyyy
     * layout when it splits the text on "/".
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Same view as R.id.text_exp_date; set in AssignDateTimeField and driven by SetExpiryDate and
     * the date picker.
     */
    EditText startdate;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int STORAGE_PERMISSION_CODE = 23;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_document_edit);
        setMenu();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // Bundle.getInt returns 0 for a missing key, so an intent without "DocumentId" opens the
        // screen in create mode.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DocumentId = getIntent().getExtras().getInt("DocumentId");

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Must run before any SetExpiryDate call, since that method uses startdate and
        // startDatePickerDialog. The spinner listener that calls it is only attached after an
        // async response, so this order holds.
        AssignDateTimeField();
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveData();
            }
        });

        // Edit mode loads the saved record first; SetDetails then loads the types with the stored
        // type preselected. Create mode loads the types with nothing preselected.
        if(DocumentId!=0){
            GetDocument();
        }else{
            funSetDocumentTypes(0);
        }

        ImageView btnUpload = (ImageView) findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading a picked file needs READ_EXTERNAL_STORAGE. If it is missing, the picker
                // opens later from onRequestPermissionsResult once the user grants it.
                if(isReadStorageAllowed()){
                    UploadFile();
                }else{
                    requestStoragePermission();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_document_edit, menu);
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
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private void AssignDateTimeField() {
        startdate = (EditText) findViewById(R.id.text_exp_date);
        // TYPE_NULL keeps the soft keyboard away, so the date can only come from the picker,
        // SetExpiryDate or SetDetails.
        startdate.setInputType(InputType.TYPE_NULL);
        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today's date, and the chosen date is written back in dateFormatter's
        // MM/dd/yyyy form.
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based, like Calendar.MONTH, so monthOfYear can be
                // passed straight through.
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));


    }
    /**
     * Does nothing when validation fails. Otherwise it POSTs a new record or PUTs an existing one,
     * then either uploads the picked file or goes on to CheckDocumentUploadComplete.
     */
    private void SaveData(){
        if(funSetJSONParameters()){
            // DocumentId 0 means the record does not exist yet, so it is created at
            // drivers/driverDocument.
            if (DocumentId==0) {
                    try {
                        AsyncHttpClient client = new AsyncHttpClient();
                        mDialog.show();
                        SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
                        String token = sp1.getString("Token", "");
                        client.addHeader("Authorization", "Bearer " + token);
                        // Create post for adding data
                        String url = getResources().getString(R.string.web_api_url) + "drivers/driverDocument";
                        // The JSON built by funSetJSONParameters is sent as a UTF-8 body with an
                        // application/json content type.
                        StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                        client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                mDialog.dismiss();
                                TextView text_filename = (TextView) findViewById(R.id.text_filename);
                                // A non-empty text_filename means a new file was picked. The
                                // upload must wait until the record is saved, because its URL
                                // needs the record's DocumentId.
                                if (!text_filename.getText().toString().equals("")) {
                                    // optInt yields 0 when the response has no DocumentId, and the
                                    // upload URL is built from that value.
                                    FileUpload(response.optInt("DocumentId"));
                                } else {
                                    Toast.makeText(getApplicationContext(), "Document details Saved Successfully", Toast.LENGTH_SHORT).show();
                                    CheckDocumentUploadComplete();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                mDialog.dismiss();
                                // String.valueOf turns a null error body into the text "null"
                                // instead of throwing.
                                Toast.makeText(getApplicationContext(), "Error saving details. " + String.valueOf(response), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } catch (UnsupportedCharsetException e1) {
                        e1.printStackTrace();
                    }
            } else {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    mDialog.show();
                    SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
                    String token = sp1.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    // Create put for updating data
                    String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverDocument";
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                    //Execute PUT request
                    client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            TextView text_filename = (TextView) findViewById(R.id.text_filename);
                            if (!text_filename.getText().toString().equals("")) {
                                // Same follow-up as after creation: upload the file if one was
                                // picked, otherwise finish with CheckDocumentUploadComplete.
                                FileUpload(response.optInt("DocumentId"));
                            } else {
                                Toast.makeText(getApplicationContext(), "Document details Saved Successfully", Toast.LENGTH_SHORT).show();
                                CheckDocumentUploadComplete();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error saving details. " + String.valueOf(response), Toast.LENGTH_SHORT).show();

                        }
                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    /**
     * Checks the form in order (type chosen, file present, expiry date when required) and stops at
     * the first failure. Only when every check passes does it rebuild saveJsonParams. It returns
     * whether the form passed.
     */
    private boolean funSetJSONParameters(){
        boolean errorfree;
        Spinner doc_type = (Spinner) findViewById(R.id.doc_type);
        SpinnerItem doctype = (SpinnerItem) doc_type.getSelectedItem();
        // getSelectedItem is null while the spinner has no adapter, for example before the
        // document types have loaded.
        if (doctype == null) return false;
        EditText text_exp_date = (EditText) findViewById(R.id.text_exp_date);
        EditText text_name = (EditText) findViewById(R.id.text_name);
        TextView text_filename = (TextView) findViewById(R.id.text_filename);
        TextView text_documentname = (TextView) findViewById(R.id.text_documentname);

        // Value 0 is the "--Select--" placeholder. The selected view is marked red in place, so
        // nothing is sent.
        if(doctype.getVal()==0) {
            TextView errorText = (TextView)doc_type.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select Type");//changes the selected item text to this
            errorfree = false;
        }else if(text_filename.getText().toString().equals("") && text_documentname.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "Please upload file", Toast.LENGTH_LONG).show();
            errorfree = false;
        }else if(doctype.getVal() == 9 || doctype.getVal() == 10 || doctype.getVal() == 11){
            if (text_exp_date.getText().toString().equals("")) {
                text_exp_date.setError("Expiry Date is required!");
                errorfree = false;
            } else {
                errorfree = true;
            }
        }else{
            errorfree = true;
        }

        if(errorfree) {
            try {
                saveJsonParams = new JSONObject();
                saveJsonParams.put("EntityId", DriverId);
                // EntityId holds the driver and EntityTypeId is always sent as 2.
                saveJsonParams.put("EntityTypeId", 2);
                // For Update
                if (DocumentId != 0) {
                    saveJsonParams.put("DocumentId", DocumentId);
                }
                if (doctype.getVal() != 0) {
                    JSONObject eqiptyp = new JSONObject();
                    eqiptyp.put("DocumentTypeId", doctype.getVal());
                    saveJsonParams.put("documentType", eqiptyp);
                }
                saveJsonParams.put("DisplayName", text_name.getText());
                if (!text_filename.getText().toString().equals("")) {
                    // Only the last path segment is sent as the name: "a/b/scan.pdf" splits into
                    // [a, b, scan.pdf] and sends "scan.pdf". A name with no "/" is sent whole.
                    String[] filename = text_filename.getText().toString().split("/");
                    saveJsonParams.put("DocumentName", filename[filename.length - 1]);
                } else {
                    saveJsonParams.put("DocumentName", text_documentname.getText().toString());
                }
                if (!text_exp_date.getText().toString().equals("")) {
                    String[] sdate = text_exp_date.getText().toString().split("/");
                    // The field holds "MM/dd/yyyy", which splits into [MM, dd, yyyy] and is
                    // reordered into "yyyy-MM-ddT00:00:00" at midnight. An empty field sends no
                    // ExpiryDate at all.
                    String ExpiryDate = sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T00:00:00";
                    saveJsonParams.put("ExpiryDate", ExpiryDate);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorfree;
    }
    /**
     * Fetches the document types, builds the spinner with the given id preselected (0 leaves the
     * placeholder), and attaches the listener that shows or hides the expiry field. On a 440
     * response it can retry itself with the same id.
     */
    private void funSetDocumentTypes(final int documentTypeId) {
        String url = getResources().getString(R.string.web_api_url)+"documentTypesDocument";
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+token);
            client.get(url,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray driverClasses = response.getJSONArray("DocumentTypes");
                        // One extra slot for the placeholder: a response with 3 types gives an
                        // array of 4, and server type i lands at index i+1.
                        doctype = new SpinnerItem[driverClasses.length() + 1];
                        doctype[0] = new SpinnerItem();
                        doctype[0].setVal(0);
                        doctype[0].setText("--Select--");
                        for(int i=0;i<driverClasses.length();i++){
                            doctype[i+1] = new SpinnerItem();
                            JSONObject dclass = driverClasses.getJSONObject(i);
                            if(dclass.has("DocumentTypeId"))
                                doctype[i+1].setVal(dclass.getInt("DocumentTypeId"));
                            if(dclass.has("DocumentTypeName"))
                                doctype[i+1].setText(dclass.getString("DocumentTypeName"));
                        }
                        final SpinAdapter dcadapter = new SpinAdapter(DriverDocumentEditActivity.this, android.R.layout.simple_spinner_item, doctype);
                        final Spinner doc_type = (Spinner) findViewById(R.id.doc_type);
                        doc_type.setAdapter(dcadapter);
                        // SpinAdapter.getPositionbyVal maps the stored type id to its spinner
                        // index, so an edited record shows its saved type.
                        if (documentTypeId != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(documentTypeId);
                            doc_type.setSelection(spinnerPosition);
                        }
                        // An existing record's type is locked, so editing cannot move it to
                        // another type.
                        if (DocumentId != 0) {
                            doc_type.setEnabled(false);
                        }
                        // Android also reports the current selection to this listener once the
                        // spinner is laid out, so the expiry field is set up for the initial or
                        // preselected type too.
                        doc_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                SpinnerItem dtype = dcadapter.getItem(position);
                                TextView lbl_exp_date = (TextView) findViewById(R.id.lbl_exp_date);
                                TextView text_exp_date = (TextView) findViewById(R.id.text_exp_date);
                                // Expiry types show the field and let SetExpiryDate fill it or
                                // make it pickable; the other types hide it.
                                if (dtype.getVal() == 9 || dtype.getVal() == 10 || dtype.getVal() == 11) {
                                    lbl_exp_date.setVisibility(View.VISIBLE);
                                    text_exp_date.setVisibility(View.VISIBLE);
                                    SetExpiryDate(dtype.getVal());
                                } else {
                                    lbl_exp_date.setVisibility(View.GONE);
                                    text_exp_date.setVisibility(View.GONE);
                                    // Clearing matters because funSetJSONParameters sends
                                    // ExpiryDate whenever the field is non-empty, even while it is
                                    // hidden.
                                    text_exp_date.setText("");

                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapter) {
                            }
                        });

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // For status 440, the call repeats with the same preselected type if
                    // Common.checkLogin() returns true; otherwise the login screen opens.
                    if(statusCode == 440){
                        if(chklogin.checkLogin()){
                            funSetDocumentTypes(documentTypeId);
                        }else{
                            Intent intent = new Intent(DriverDocumentEditActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // HTTP 401 (unauthorized) sends the user to the login screen without retrying.
                    if(statusCode == 401){
                        Intent intent = new Intent(DriverDocumentEditActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
            } catch(Exception e){
                // Only exceptions thrown while setting up the request land here; failures of the
                // request itself arrive in onFailure.
                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
    }
    /**
     * In create mode this fills or clears the date for the chosen type. In edit mode it leaves the
     * loaded date alone and only decides whether tapping the field opens the picker.
     */
    public void SetExpiryDate(int doctypid){
        if(DocumentId==0) {
            // Type 10 starts empty and takes its date from the picker.
            if (doctypid== 10) {
                startdate.setText("");
                startdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDatePickerDialog.show();
                    }
                });

            } else {
                // Types 9 and 11 get a date 12 months after today and cannot be changed by
                // tapping, because the click listener is removed.
                Calendar newDate = Calendar.getInstance();
                startdate.setOnClickListener(null);
                if(doctypid==9){
                    newDate.add(Calendar.MONTH, 12);
                }

                if (doctypid==11){
                    newDate.add(Calendar.MONTH, 12);
                }

                startdate.setText(dateFormatter.format(newDate.getTime()));
            }
        }else{
            if(doctypid == 10){
            startdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDatePickerDialog.show();
                }
            });
        }
            else {
                startdate.setOnClickListener(null);
            }
        }
    }
    /**
     * Loads the record named by DocumentId and hands it to SetDetails. A 440 response can retry
     * it, and a 401 response opens the login screen.
     */
    public void GetDocument(){
        String url = getResources().getString(R.string.web_api_url)+"drivers/driverDocument/"+DocumentId;
        final AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+token);
            client.get(url,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    // The dialog is dismissed before SetDetails, which starts its own type request
                    // without showing the dialog.
                    SetDetails(response);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if(statusCode == 440){
                        if(chklogin.checkLogin()){
                            GetDocument();
                        }else{
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception e){
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Copies the loaded record into the form. A missing or JSON-null field becomes an empty
     * string, and a malformed type becomes 0. The type spinner is filled asynchronously, after the
     * text fields below.
     */
    public void SetDetails(JSONObject jsonObject){
        int doctype = 0;
        String docname="",DisplayName="",expdate="";
        if(jsonObject.has("documentType")){
            try{
                // A missing or malformed documentType leaves 0, so the spinner stays on the
                // placeholder.
                doctype = jsonObject.getJSONObject("documentType").getInt("DocumentTypeId");}
            catch (Exception ex){}
        }
        if(jsonObject.has("DocumentName")){
            try{
                // optString returns the text "null" for a JSON null, which is mapped to an empty
                // string here.
                if(jsonObject.optString("DocumentName").equals("null"))
                    docname = "";
                else
                    docname = jsonObject.optString("DocumentName");}
            catch (Exception ex){}
        }
        if(jsonObject.has("DisplayName")){
            try{
                if(jsonObject.getString("DisplayName").toString().equals("null"))
                    DisplayName = "";
                else
                    DisplayName = jsonObject.getString("DisplayName");}
            catch (Exception ex){}
        }
        if(jsonObject.has("ExpiryDate")){
            try{
                if(jsonObject.optString("ExpiryDate").toString().equals("null")){
                    expdate = "";
                }else{
                    expdate = jsonObject.optString("ExpiryDate").toString();}
                // The server's "yyyy-MM-ddTHH:mm:ss" has its T replaced by a space, is parsed, and
                // is reformatted as MM/dd/yyyy. If parsing fails, expdate keeps the raw server
                // text, or stays empty for a null date.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expdate.replace("T", " "));
                expdate =  new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
            }
            catch (Exception ex){}
        }

        // The spinner comes from a separate request, so the text fields below are filled before
        // the type appears.
        funSetDocumentTypes(doctype);
        // The stored name goes into text_documentname, not into the picked-file field. A save
        // without a new pick therefore passes the file check, sends this name and skips the
        // upload.
        TextView text_filename = (TextView) findViewById(R.id.text_documentname);
            text_filename.setText(docname);
        EditText text_name = (EditText)findViewById(R.id.text_name);
            text_name.setText(DisplayName);
        EditText text_exp_date = (EditText)findViewById(R.id.text_exp_date);
        text_exp_date.setText(expdate);
    }
    /**
     * Opens a chooser for any openable file type. If no app can handle it, it falls back to
     * picking from the image gallery under a separate request code.
     */
    public void UploadFile(){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(
                        Intent.createChooser(intent, "Select a File to Upload"),
                        FILE_SELECT_CODE);
            } catch (ActivityNotFoundException ex) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, IMG_SELECT_CODE);
            }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                // The chooser result goes through FileUtils.getFileName, while the gallery result
                // below goes through FileUtils.getPath.
                String path = FileUtils.getFileName(this, uri);
                // String.endsWith is case-sensitive, so only lower-case extensions pass this
                // check.
                if (path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")) {
                    TextView text_filename = (TextView) findViewById(R.id.text_filename);
                    text_filename.setText(path);
                } else {
                    Toast.makeText(this, "File types allowed are jpg,jpeg,png,gif,pdf", Toast.LENGTH_LONG).show();
                }
            }else if (requestCode == IMG_SELECT_CODE && resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                String path = FileUtils.getPath(this, uri);
                if (path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")) {
                    TextView text_filename = (TextView) findViewById(R.id.text_filename);
                    text_filename.setText(path);
                } else {
                    Toast.makeText(this, "File types allowed are jpg,jpeg,png,gif,pdf", Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached for a cancelled pick, for a missing result intent and for any other
                // request code.
                Toast.makeText(this, "You haven't picked file", Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            // A null name from FileUtils throws at endsWith and lands here, leaving text_filename
            // unchanged.
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Uploads the picked file as multipart form field "file" for the given saved record. In create
     * mode, a failure deletes that new record so it is not left without its file.
     */
    private void FileUpload(final int documentId) {
        TextView text_filename = (TextView) findViewById(R.id.text_filename);
        String url = getResources().getString(R.string.web_api_url)+"drivers/driverDocumentAddFile/"+documentId;
        // trim strips stray whitespace from the displayed path before it is opened as a File.
        File file = new File(text_filename.getText().toString().trim());


        try {
            RequestParams params = new RequestParams();
            try {
                params.put("file", file);
            } catch (FileNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                if (DocumentId == 0)
                    FunDelete(documentId);
                return;
            }

            final AsyncHttpClient client = new AsyncHttpClient();
            mDialog.show();
            SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+token);
            // On success the save is finished and CheckDocumentUploadComplete runs. On failure
            // only a newly created record is rolled back; an edited record keeps its updated
            // details.
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Document details Saved Successfully", Toast.LENGTH_SHORT).show();
                    CheckDocumentUploadComplete();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                    if (DocumentId == 0)
                        FunDelete(documentId);
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Sends a DELETE for the record and ignores both outcomes, so the user is never told whether
     * the rollback worked.
     */
    private void FunDelete(int documentId){
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
        String token = sp1.getString("Token", "");
        client.addHeader("Authorization", "Bearer "+token);
        String url = getResources().getString(R.string.web_api_url)+"drivers/driverDocument/"+documentId;
        client.delete(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            }
        });
    }
    /**
     * Runs after every successful save. A driver whose stored flags show IsSuspended and
     * IsSuspendedByJob set and IsSubmittedForReview not set has the profile tabs checked. Everyone
     * else goes straight back to the profile screen's Document position.
     */
    private void CheckDocumentUploadComplete() {
        SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
        Boolean IsSuspended = sp1.getBoolean("IsSuspended", false);
        Boolean IsSuspendedByJob = sp1.getBoolean("IsSuspendedByJob", false);
        Boolean IsSubmittedForReview = sp1.getBoolean("IsSubmittedForReview", false);
        // All three flags must match; each one defaults to false when absent from the preferences.
        if(IsSuspendedByJob&&IsSuspended&&!IsSubmittedForReview) {
            String url = getResources().getString(R.string.web_api_url) + "drivers/driverValidateTabs";
            final AsyncHttpClient client = new AsyncHttpClient();
            try {
                String token = sp1.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            JSONArray drivertabs = response.getJSONArray("DriverTabs");

                            String TabName = "";
                            String Status = "";

                            String Document = "";
                            String CDL = "";

                            // Scans every tab entry. If a tab name appears more than once, the
                            // last entry's status wins.
                            for (int i = 0; i < drivertabs.length(); i++) {
                                JSONObject dtab = drivertabs.getJSONObject(i);
                                if (dtab.has("TabName"))
                                    TabName = dtab.getString("TabName");
                                if (dtab.has("Status"))
                                    Status = dtab.getString("Status");
                                if (TabName.equals("Document"))
                                    Document = Status;
                                if (TabName.equals("CDL Info"))
                                    CDL = Status;
                            }
                            // Only when both the "Document" and "CDL Info" tabs report "Complete"
                            // is the user offered submission for review; otherwise the profile
                            // screen opens.
                            if (Document.equals("Complete") && CDL.equals("Complete")) {
                                ApprovalMessage();
                            } else {
                                Intent intent = new Intent(DriverDocumentEditActivity.this, DriverProfileActivity.class);
                                intent.putExtra("position", "Document");
                                startActivity(intent);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Common chklogin = new Common();
                        if (statusCode == 440) {
                            if (chklogin.checkLogin()) {
                                // For status 440, the whole check repeats if Common.checkLogin()
                                // returns true; otherwise the login screen opens.
                                CheckDocumentUploadComplete();
                            } else {
                                Intent intent = new Intent(DriverDocumentEditActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }
                        if (statusCode == 401) {
                            Intent intent = new Intent(DriverDocumentEditActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }else{
            // Users outside that flag combination skip the server check and return to the profile
            // screen.
            Intent intent = new Intent(DriverDocumentEditActivity.this, DriverProfileActivity.class);
                    intent.putExtra("position", "Document");
            startActivity(intent);
        }
    }
    /**
     * Asks whether to submit the profile for review. Both answers close the dialog and open the
     * profile screen at its Document position; only "Yes" also sends the submission.
     */
    private void ApprovalMessage() {

        final Dialog dialog = new Dialog(DriverDocumentEditActivity.this);
        dialog.setContentView(R.layout.unapproved_msg_dialog);
        dialog.setTitle("Profile");
        TextView text_msg = (TextView)dialog.findViewById(R.id.text_msg);
        text_msg.setText("Congratulations! You have completed this portion of your profile. Would you like to submit to Example Co for Review? \n If not, you can manually submit your profile later.");
        Button okButton = (Button)dialog.findViewById(R.id.btn_OK);
        okButton.setText("Yes");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submission runs asynchronously while the profile screen opens at once, so
                // its result toast may appear after the screen changes.
                SubmitForReview();
                dialog.dismiss();
                Intent intent = new Intent(DriverDocumentEditActivity.this, DriverProfileActivity.class);
                intent.putExtra("position", "Document");
                startActivity(intent);
            }

        });
        Button cancelButton = (Button)dialog.findViewById(R.id.btn_cancel);
        cancelButton.setText("No");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(DriverDocumentEditActivity.this, DriverProfileActivity.class);
                intent.putExtra("position", "Document");
                startActivity(intent);
            }

        });
        dialog.show();
    }

    /**
     * PUTs to drivers/submittedForReview with no body and shows the server's Message text. A 401
     * response opens the login screen.
     */
    public void SubmitForReview(){
        String url = getResources().getString(R.string.web_api_url)+"drivers/submittedForReview";
        final AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp1 = getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp1.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+token);
            client.put(url,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // optString gives an empty string when the response has no Message.
                    Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if(statusCode == 440){
                        if(chklogin.checkLogin()){
                            SubmitForReview(url);
                        }else{
                            Intent intent = new Intent(DriverDocumentEditActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401){
                        Intent intent = new Intent(DriverDocumentEditActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception e){
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted; UploadFile is called only
     * after this or after a grant.
     */
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    private void requestStoragePermission(){

        // The rationale branch is empty, so the permission request below is made in every case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)){
            //If the user has denied the permission previously your code will come to this block
            //Here you can explain why you need this permission
        }


        //And finally ask for the permission
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    //This method will be called when the user will tap on allow or deny
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        //Checking the request code of our request
        if(requestCode == STORAGE_PERMISSION_CODE){

            //If permission is granted
            if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                // The picker opens only when the first result is a grant. A denial, or an empty
                // result from an interrupted request, leaves the screen unchanged.
                UploadFile();
            }
        }
    }

}
