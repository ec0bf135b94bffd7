/*
 * Lets a user create or edit one driver-equipment document: pick a document type, attach a PDF or
 * image file, save the details and view the stored file. onCreate loads the type list and, when an
 * existing DocumentId was passed in, fetches that document, whose SetDetails reloads the type
 * spinner with the saved type selected. Saving is two steps: SaveData sends the JSON built by
 * funSetJSONParameters, then FileUpload sends the picked file to the DocumentId the server
 * returns. If a newly created document's upload fails, FunDelete removes that record. Every
 * request reads the bearer token from the "Login" preferences, and mDialog is the progress dialog
 * they share.
 */
package com.telnovan.nspandroidapp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverOOEDocumentActivity extends MainActivity {

    /**
     * Type choices from the last successful funSetDocumentTypes response; index 0 is always the
     * value-0 "--Select--" placeholder and server types start at index 1.
     */
    SpinnerItem[] doctype;
    /**
     * One progress dialog shared by every request that shows it; each of those requests dismisses
     * it in both its success and failure handlers.
     */
    ProgressDialog mDialog;
    /**
     * Read once from the launching intent's extras. A DocumentId of 0 means a new document, which
     * selects POST over PUT in SaveData and allows the rollback delete after a failed upload.
     */
    int DriverId, DocumentId, DriverEquipmentId;
    /**
     * Request body rebuilt by funSetJSONParameters on each passing validation and read right after
     * by SaveData; it can hold stale content from an earlier save if validation fails.
     */
    JSONObject saveJsonParams ;
    /**
     * Request code for the file chooser; onActivityResult reads the name of the chosen file
     * through FileUtils.getFileName.
     */
    private static int FILE_SELECT_CODE = 1;
    private static int IMG_SELECT_CODE = 100;
    /**
     * Matched in onRequestPermissionsResult so that a granted read-storage request resumes the
     * file picker.
     */
    private int STORAGE_PERMISSION_CODE = 23;

    /**
     * Loads the type list with nothing preselected, creates the progress dialog and wires the
     * buttons. It reads the extras through getExtras(), so the launching intent must carry a
     * Bundle; any missing key reads as 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_ooedocument);
        setMenu();
        funSetDocumentTypes(0);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        // DriverEquipmentId becomes the EntityId in the save body, and all three ids are passed on
        // to DriverOOEEditActivity after a save.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DocumentId = getIntent().getExtras().getInt("DocumentId");
        DriverEquipmentId = getIntent().getExtras().getInt("DriverEquipmentId");
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveData();
            }
        });
        ImageView btnUpload = (ImageView) findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Upload first checks READ_EXTERNAL_STORAGE; when it is not yet granted the
                 // request is made, and onRequestPermissionsResult reopens the picker if the user
                 // allows it.
                 if(isReadStorageAllowed()){
                    UploadFile();
                } else {
                   requestStoragePermission();
                }
            }
        });
        // Only an existing document is fetched; its response refills the form and requests the
        // type list again so that the saved type can be selected.
        if (DocumentId!=0){
            GetDocument();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_driver_ooedocument, menu);
        return true;
    }
    /**
     * The settings item is consumed without any action; every other item goes to MainActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the document details and then, if a file was picked, uploads that file. Nothing is
     * sent when validation fails, and the two branches differ only in their verb and endpoint.
     */
    private void SaveData(){
        if (funSetJSONParameters()){
            // A new document (id 0) is created with POST to drivers/driverDocument; an existing
            // one is updated with PUT to drivers/UpdateDriverDocument.
            if (DocumentId==0) {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    mDialog.show();
                    SharedPreferences sppref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = sppref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/driverDocument";
                    // Sends the body as a UTF-8 JSON string, so values such as file names with
                    // non-ASCII letters keep their characters.
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            TextView text_filename = (TextView) findViewById(R.id.text_filename);
                            // A non-empty filename field means a new file was picked, so the
                            // upload follows and it handles the navigation; otherwise the flow
                            // ends here.
                            if (!text_filename.getText().toString().equals("")){
                                Toast.makeText(getApplicationContext(), "Uploading File", Toast.LENGTH_SHORT).show();
                                // The file goes to the id in the server response, because for a
                                // new document the local DocumentId is still 0. optInt gives 0
                                // when the key is absent.
                                FileUpload(response.optInt("DocumentId"));
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Document Details Saved Successfully", Toast.LENGTH_SHORT).show();
                                // Goes back to the edit screen with the ids this activity was
                                // opened with; for a new document, DocumentId here is still 0.
                                Intent intent = new Intent(DriverOOEDocumentActivity.this, DriverOOEEditActivity.class);
                                intent.putExtra("DriverId", DriverId);
                                intent.putExtra("DocumentId", DocumentId);
                                intent.putExtra("DriverEquipmentId", DriverEquipmentId);
                                startActivity(intent);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    mDialog.show();
                    SharedPreferences sppref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = sppref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverDocument";
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            TextView text_filename = (TextView) findViewById(R.id.text_filename);
                            if (!text_filename.getText().toString().equals("")){
                                Toast.makeText(getApplicationContext(), "Uploading File", Toast.LENGTH_SHORT).show();
                                // The uploaded file is attached to the id the server returns, and
                                // FileUpload passes that same id on to the edit screen.
                                FileUpload( response.optInt("DocumentId"));
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Document Details Saved Successfully", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(DriverOOEDocumentActivity.this, DriverOOEEditActivity.class);
                                intent.putExtra("DriverId", DriverId);
                                intent.putExtra("DocumentId", DocumentId);
                                intent.putExtra("DriverEquipmentId", DriverEquipmentId);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns true only when the form passes validation and saveJsonParams has been rebuilt. The
     * flag named error is set to true on that success path, and every validation failure returns
     * false without sending any request.
     */
    private boolean funSetJSONParameters(){
        // The flag starts false and is set true only after the body has been rebuilt, so every
        // validation failure below falls through and returns false.
        boolean error=false;
        Spinner doc_type = (Spinner)findViewById(R.id.doc_type);
        SpinnerItem doctype = (SpinnerItem)doc_type.getSelectedItem();
        // No selected item (for example, when the type list has not loaded yet) fails validation
        // at once, without marking the spinner.
        if (doctype == null) return false;
        TextView text_filename = (TextView)findViewById(R.id.text_filename);
        TextView text_documentname = (TextView)findViewById(R.id.text_documentname);
        // Value 0 is the "--Select--" placeholder. The selected row's view is marked in red with
        // an error icon and its text is replaced, which changes only that view and not the adapter
        // item.
        if (doctype.getVal()==0)
        {
            TextView errorText = (TextView)doc_type.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText("Select Type");
        }
        else if(text_filename.getText().toString().equals("") && text_documentname.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "Please upload file", Toast.LENGTH_LONG).show();
        }
        else {
            // A fresh object is built each time, so no keys from an earlier attempt carry over.
            // DocumentId is added only when editing.
            try {
                saveJsonParams = new JSONObject();
                saveJsonParams.put("EntityId", DriverEquipmentId);
                saveJsonParams.put("EntityTypeId", 8);
                if(DocumentId!=0){
                    saveJsonParams.put("DocumentId",DocumentId);
                }
                if (doctype.getVal() != 0) {
                    JSONObject eqiptyp = new JSONObject();
                    eqiptyp.put("DocumentTypeId", doctype.getVal());
                    saveJsonParams.put("documentType", eqiptyp);
                }
                // With no new file the stored name is kept as both DisplayName and DocumentName;
                // otherwise the chosen file's name replaces it.
                if(text_filename.getText().toString().equals("")){
                    saveJsonParams.put("DisplayName", text_documentname.getText().toString());
                    saveJsonParams.put("DocumentName", text_documentname.getText().toString());
                }
                else {
                    // Keeps only the part after the last slash; for
                    // "/storage/emulated/0/Download/licence.pdf" the split gives five parts and
                    // the last one, "licence.pdf", is sent. A value without a slash is sent as it
                    // is.
                    String[] filename = text_filename.getText().toString().split("/");
                    saveJsonParams.put("DisplayName", filename[filename.length - 1]);
                    saveJsonParams.put("DocumentName", filename[filename.length - 1]);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            error=true;
        }
        return error;
    }
    /**
     * Fetches the document types, rebuilds the spinner from them and, when documentTypeId is not
     * 0, selects the entry with that value. A 440 response retries after Common.checkLogin
     * succeeds and goes to the login screen if it does not; a 401 goes to the login screen. Any
     * other failure leaves the spinner as it was.
     */
    private void funSetDocumentTypes(final int documentTypeId){
        String url = getResources().getString(R.string.web_api_url)+"documentTypesOOE";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sppref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sppref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray driverClasses = response.getJSONArray("DocumentTypes");
                        // One extra slot for the placeholder: three server types give an array of
                        // four, with server type i stored at index i + 1.
                        doctype = new SpinnerItem[driverClasses.length()+1];
                        doctype[0] = new SpinnerItem();
                        doctype[0].setVal(0);
                        doctype[0].setText("--Select--");
                        for (int i = 0; i < driverClasses.length(); i++) {
                            doctype[i+1] = new SpinnerItem();
                            JSONObject dclass = driverClasses.getJSONObject(i);
                            // Each key is optional; an entry without DocumentTypeId keeps whatever
                            // value a new SpinnerItem starts with, and one without a name keeps
                            // its default text.
                            if (dclass.has("DocumentTypeId")) {
                                doctype[i + 1].setVal(dclass.getInt("DocumentTypeId"));
                            }
                            if (dclass.has("DocumentTypeName")) {
                                doctype[i + 1].setText(dclass.getString("DocumentTypeName"));
                            }
                        }
                        SpinAdapter dcadapter = new SpinAdapter(DriverOOEDocumentActivity.this,android.R.layout.simple_spinner_item, doctype);
                        Spinner doc_type = (Spinner)findViewById(R.id.doc_type);
                        doc_type.setAdapter(dcadapter);
                        // The selection is by type value, not by position, because the placeholder
                        // shifts every server type down by one row.
                        if(documentTypeId!=0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(documentTypeId);
                            doc_type.setSelection(spinnerPosition);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // The retry passes the same documentTypeId again, so the preselection is kept
                    // once the login check passes.
                    if (statusCode==440) {
                        if (chklogin.checkLogin()) {
                            funSetDocumentTypes(documentTypeId);
                        }
                        else {
                            Intent intent = new Intent(DriverOOEDocumentActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // The two checks are separate ifs, and any status other than 440 or 401 shows
                    // nothing to the user.
                    if (statusCode==401) {
                        Intent intent = new Intent(DriverOOEDocumentActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fetches one document by DocumentId and hands the JSON to SetDetails. On failure it shows the
     * status and message, then follows the same 440 retry or login and 401 login rules as the type
     * loader.
     */
    public void GetDocument(){
        String url = getResources().getString(R.string.web_api_url)+"drivers/driverDocument/"+DocumentId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try{
            SharedPreferences sppref=getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token=sppref.getString("Token", "");
            client.addHeader("Authorization", "Bearer "+token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode==440) {
                        if (chklogin.checkLogin()) {
                            GetDocument();
                        }
                        else{
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode==401) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fills the form from a fetched document and makes the name clickable to open the stored file.
     * It ends by reloading the type list so that the saved type is selected.
     */
    public void SetDetails(final JSONObject jsonObject){
        int doctype=0;
        String docname="";
        // A missing or malformed documentType leaves the type at 0, and then the reload selects
        // nothing.
        if (jsonObject.has("documentType")) {
            try {
                JSONObject jsondocObject = jsonObject.getJSONObject("documentType");
                doctype = jsondocObject.getInt("DocumentTypeId");
            } catch (Exception e) {
            }
        }
        if (jsonObject.has("DocumentName")) {
            try {
                // optString turns a JSON null into the text "null", which would otherwise show as
                // a file name; it is treated as no name.
                if (jsonObject.optString("DocumentName").equals("null"))
                    docname = "";
                else
                    docname = jsonObject.optString("DocumentName");
            } catch (Exception e) {
            }
        }
        TextView text_documentname=(TextView)findViewById(R.id.text_documentname);
        text_documentname.setText(docname);
        // The id and name are captured when the details load, so a click always opens the file
        // stored on the server, not a newly picked one.
        final int documentId= jsonObject.optInt("DocumentId");
        final String filename=docname;
        text_documentname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a name ending in ".pdf" (lower case) is saved to storage and opened in an
                // external viewer; every other name is decoded and shown as an image in a dialog.
                if (filename.endsWith(".pdf"))
                    SaveDocument(v, documentId);
                else {
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.setContentView(R.layout.view_document);
                    dialog.setTitle("Driver Profile");
                    ImageView imgview = (ImageView) dialog.findViewById(R.id.img_view);
                    ViewDocument(v, documentId,imgview);
                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // This second request replaces the adapter set by the load in onCreate; whichever response
        // arrives last decides the spinner contents.
        funSetDocumentTypes(doctype);
    }
    /**
     * Sends the picked file as the multipart field "file" to
     * drivers/driverDocumentAddFile/{documentId}. On success it goes to the edit screen with the
     * new id; on failure it rolls back a newly created record.
     */
    private void FileUpload(final int documentId){
        TextView text_filename=(TextView)findViewById(R.id.text_filename);
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverDocumentAddFile/"+documentId;
        // The filename field holds the path set in onActivityResult, trimmed before use; a missing
        // file is caught just below.
        File file=new File(text_filename.getText().toString().trim());
        try {
            RequestParams params = new RequestParams();
            // If the file cannot be opened, nothing is sent and it is handled as a failed upload.
            try {
                params.put("file", file);
            } catch (FileNotFoundException e1) {
                Toast.makeText(getApplicationContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                // Only a document created by this save (local DocumentId 0) is deleted, so a
                // failed upload on an existing document keeps its record.
                if(DocumentId==0)
                    FunDelete(documentId);
                return;
            }
            AsyncHttpClient client = new AsyncHttpClient();
            mDialog.show();
            SharedPreferences sppref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sppref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
                {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Document Details Saved Successfully", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(DriverOOEDocumentActivity.this, DriverOOEEditActivity.class);
                    intent.putExtra("DriverId", DriverId);
                    // Unlike the details-only path in SaveData, this passes the id returned by the
                    // server, so a newly created document opens with its real id.
                    intent.putExtra("DocumentId", documentId);
                    intent.putExtra("DriverEquipmentId", DriverEquipmentId);
                    startActivity(intent);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                    if(DocumentId==0)
                        FunDelete(documentId);
                }
            });
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Deletes a document by id as a rollback; both handlers are empty, so the result is neither
     * checked nor shown and a failed delete leaves the record in place.
     */
    private void FunDelete(final int documentId){
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sppref = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String token = sppref.getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);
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
     * Downloads the stored file as JSON whose "Data" field is Base64, decodes it and puts the
     * bitmap into the dialog's ImageView.
     */
    private void ViewDocument(View v,int documentId,final ImageView imgview){
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sppref = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String token = sppref.getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);
        String Url = v.getResources().getString(R.string.web_api_url)+ "drivers/driverDocumentFile/"+documentId;

        client.get(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // If Data is absent or the bytes are not an image, BitmapFactory returns null and
                // the view is cleared instead of showing an error.
                byte[] decodedString = Base64.decode(response.optString("Data"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                imgview.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(v.getContext(), "Error displaying image: " + (response != null ? response.optString("Message") : ""), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Downloads the stored PDF in the same JSON and Base64 form, writes it under the "BBH" folder
     * of external storage and opens it with any app that handles application/pdf.
     */
    private void SaveDocument(View v,int documentId){
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sppref = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String token = sppref.getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);
        String Url = v.getResources().getString(R.string.web_api_url)+ "drivers/driverDocumentFile/"+documentId;

        client.get(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                byte[] decodedString = Base64.decode(response.optString("Data"), Base64.DEFAULT);
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                // mkdir does nothing if the folder already exists; its result is not checked, and
                // a folder that could not be made shows up as an IOException when the file is
                // written.
                File folder = new File(extStorageDirectory, "BBH");
                folder.mkdir();
                File file = new File(folder, response.optString("UploadedFileName"));
                try {
                    // The server-supplied name must resolve inside BBH; a name such as "../x.pdf"
                    // resolves outside the folder and is rejected before anything is written.
                    if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name");
                    }
                    file.createNewFile();
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    fileOutput.write(decodedString);
                    fileOutput.close();
                    Uri path = Uri.fromFile(file);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_CLEAR_TOP replaces any other flags; with no app that
                        // handles PDFs the file stays saved and only a message is shown.
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(v.getContext(), "Error displaying image: " + (response != null ? response.optString("Message") : ""), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Opens a chooser for any openable content type; the chosen file is checked by extension in
     * onActivityResult, not here.
     */
    public void UploadFile(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
            // If no app can handle the chooser, it falls back to the image gallery under its own
            // request code, so onActivityResult resolves that result through FileUtils.getPath
            // instead of getFileName.
            Intent galleryIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, IMG_SELECT_CODE);
        }

    }
    /**
     * Stores the picked file in the filename field if its name has an allowed extension. Cancelled
     * picks and unknown request codes both show "You haven't picked file".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                String path = FileUtils.getFileName(this,uri);
                // endsWith is case-sensitive, so "scan.pdf" is accepted while "scan.PDF" or
                // "photo.JPG" is rejected with the allowed-types message.
                if (path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")) {
                    TextView text_filename = (TextView) findViewById(R.id.text_filename);
                    text_filename.setText(path);
                } else {
                    Toast.makeText(this, "File types allowed are jpg,jpeg,png,gif,pdf", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == IMG_SELECT_CODE && resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                String path = FileUtils.getPath(this,uri);
                if (path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")) {
                    TextView text_filename = (TextView) findViewById(R.id.text_filename);
                    text_filename.setText(path);
                } else {
                    Toast.makeText(this, "File types allowed are jpg,jpeg,png,gif,pdf", Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, "You haven't picked file", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e){
            // Any exception while reading the result, such as a null path from the FileUtils
            // helpers, ends here with a generic message and leaves the filename field unchanged.
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reports whether READ_EXTERNAL_STORAGE is granted right now; this check gates every opening
     * of the picker from the upload button.
     */
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    private void requestStoragePermission() {
        // The rationale check changes nothing; the permission is requested whether or not the user
        // has denied it before.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
            //If the user has denied the permission previously your code will come to this block
        }

        //And finally ask for the permission
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }
    /**
     * Only a grant for the storage request code reopens the picker; a denial or an empty result
     * does nothing, and the user must tap upload again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if(requestCode == STORAGE_PERMISSION_CODE){

            //If permission is granted
            if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                UploadFile();
            }
        }
    }
}
