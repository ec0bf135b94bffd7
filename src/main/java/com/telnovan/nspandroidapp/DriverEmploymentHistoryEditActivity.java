/*
 * Edits one employment-history entry of a driver and sends it, with an optional supporting file,
 * to the web API. onCreate reads DriverId and DriverEmploymentHistoryId from the intent. A nonzero
 * history id makes GetDriverEmploymentHistory fill the form through SetDetails and then run
 * GetVOEDocument, which loads the attached document's id and name; GetVerifyMsg always fetches the
 * drug-screening confirmation text. On save, funSetJSONParameters validates the form and rebuilds
 * saveJsonParams, SaveData may ask the confirmation question, and Save creates or updates the
 * record; with a file picked, FunSaveDocument then writes the document record and FileUpload sends
 * the file. Every request sends the bearer token from the Login shared preferences, and most show
 * and dismiss the one shared ProgressDialog.
 */
package com.telnovan.nspandroidapp;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single employment-history record; setMenu, called in onCreate, comes from
 * MainActivity, which this class extends.
 */
public class DriverEmploymentHistoryEditActivity extends MainActivity {

    /**
     * Bound in AssignDateTimeField to the text_from and text_to fields; their text is always
     * month/year in the MM/yyyy pattern, which funSetJSONParameters later splits at the slash.
     */
    EditText startdate,enddate;
    /**
     * Pattern MM/yyyy, so only month and year of a picked date reach the fields; it must be
     * assigned before either picker's listener runs.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Both picker dialogs are created once in AssignDateTimeField, start on the current day, and
     * are shown when the matching date field is tapped.
     */
    DatePickerDialog startDatePickerDialog;
    DatePickerDialog endDatePickerDialog;
    /**
     * Request code for the system file chooser; onActivityResult resolves its result with
     * FileUtils.getFileName.
     */
    private static int FILE_SELECT_CODE=1;
    /**
     * Request code for the gallery fallback; onActivityResult resolves its result with
     * FileUtils.getPath instead.
     */
    private static int IMG_SELECT_CODE=100;
    String imgDecodableString;
    /**
     * Request body for the record save, rebuilt by every successful funSetJSONParameters call; the
     * confirmation dialog in SaveData adds VerifyDrugScreening to it before Save sends it.
     */
    JSONObject saveJsonParams;
    /**
     * One non-cancelable progress dialog shared by the record, document, upload and lookup
     * requests, so overlapping calls show and dismiss the same window.
     */
    ProgressDialog mDialog;
    /**
     * DriverEmploymentHistoryId of 0 means a new record (POST) and any other value an existing one
     * (PUT); DrugLetterDocumentId stays 0 unless SetDetails reads a value, and SaveData asks for
     * drug-screening confirmation only while it is 0.
     */
    int DriverId,DriverEmploymentHistoryId,DrugLetterDocumentId;
    /**
     * HTML confirmation text fetched by GetVerifyMsg; it carries an [Employer Name] placeholder
     * that funSetJSONParameters replaces with the bold employer name before SaveData shows it.
     */
    String VerifyMsg;
    String FileString;
    /**
     * Matched in onRequestPermissionsResult so that only this storage request resumes the file
     * picker.
     */
    private int STORAGE_PERMISSION_CODE=23;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_employment_history_edit);
        setMenu();

        // Built before any request starts, because GetDriverEmploymentHistory and GetVerifyMsg
        // below call show on it during onCreate.
        mDialog=new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        // The launching intent must carry extras; a missing int key reads as 0, which for the
        // history id means the screen opens as a blank new record.
        DriverId=getIntent().getExtras().getInt("DriverId");
        DriverEmploymentHistoryId=getIntent().getExtras().getInt("DriverEmploymentHistoryId");

        /*DatePicker Handling Code Starts*/
        dateFormatter = new SimpleDateFormat("MM/yyyy", Locale.US);
        // Runs after the formatter is set, because the picker listeners it installs format with
        // dateFormatter.
        AssignDateTimeField();
        /*DatePicker Handling Code Ends*/

        ImageView buttonLoadPicture = (ImageView) findViewById(R.id.btnUpload);
        // Opens the picker only when storage read access is already granted; otherwise it asks for
        // it, and onRequestPermissionsResult opens the picker after a grant.
        buttonLoadPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(isReadStorageAllowed())
                {
                    UploadFile();
                }
                else
                {
                    requestStoragePermission();
                }

            }
        });
        Button btnSave = (Button)findViewById(R.id.btnSave);
        // Validation, the optional confirmation dialog and the network save all start from
        // SaveData.
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SaveData();
            }
        });

        ImageButton btnRemove = (ImageButton)findViewById(R.id.btnRemove);
        // Clears only the end date; the date fields take no keyboard input, so this is the way to
        // empty text_to after a date was picked.
        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText text_to=(EditText) findViewById(R.id.text_to);
                text_to.setText("");
            }
        });

        final EditText text_zip = (EditText) findViewById(R.id.text_zip);
        // The city/state lookup fires when the zip field loses focus with non-empty text, so
        // typing alone never sends a request.
        text_zip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus && !text_zip.getText().toString().equals(""))
                {
                    FillDetailsonZip(text_zip.getText().toString());
                }
            }
        });
        // Only an existing record is loaded; a new one keeps the empty layout.
        if(DriverEmploymentHistoryId!=0)
        {
            GetDriverEmploymentHistory();
        }
        // Runs for new and existing records alike, so its request can overlap
        // GetDriverEmploymentHistory and the first response to arrive dismisses the shared dialog.
        GetVerifyMsg();

        EditText text_phone=(EditText)findViewById(R.id.text_phone);
        // Reformats the phone number as it is typed; funSetJSONParameters then validates that
        // formatted text.
        text_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        final CheckBox chk_current=(CheckBox) findViewById(R.id.chk_current);
        final TextView lbl_sup=(TextView) findViewById(R.id.lbl_sup);
        final TextView lbl_to=(TextView) findViewById(R.id.lbl_to);
        final TextView lbl_reason=(TextView) findViewById(R.id.lbl_reason);
        // The label's original colors are captured before any change so that checking "current"
        // can restore them after they were turned red.
        final ColorStateList oldColors =  lbl_sup.getTextColors();
        // Checking "current" makes the end date and reason labels look optional and shows the
        // contact section; unchecking turns them red, matching funSetJSONParameters, which
        // requires both fields only when not current. setChecked in SetDetails does not fire this
        // click listener.
        chk_current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout lyt_contact=(LinearLayout) findViewById(R.id.lyt_contact);
                if (chk_current.isChecked()) {
                    lbl_to.setTextColor(oldColors.getDefaultColor());
                    lbl_reason.setTextColor(oldColors.getDefaultColor());
                    lyt_contact.setVisibility(View.VISIBLE);
                }
                else
                {
                    lbl_to.setTextColor(getResources().getColor (R.color.red));
                    lbl_reason.setTextColor(getResources().getColor (R.color.red));
                    lyt_contact.setVisibility(View.GONE);
                }
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_employment_history_edit, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Items other than action_settings go to the inherited handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Connects the two date fields to their picker dialogs; both fields show only picked values,
     * never typed ones.
     */
    private void AssignDateTimeField() {
        startdate=(EditText)findViewById(R.id.text_from);
        enddate=(EditText)findViewById(R.id.text_to);
        // TYPE_NULL stops the soft keyboard from opening, so a tap only opens the picker.
        startdate.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);
        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                startDatePickerDialog.show();
            }
        });
        enddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                endDatePickerDialog.show();
            }
        });    Calendar newCalendar = Calendar.getInstance();
        // Both pickers start on the current year, month and day. monthOfYear is zero-based, so a
        // value of 2 formats as month 03; the chosen day stays in the Calendar but the MM/yyyy
        // pattern drops it.
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);

                startdate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // Same construction for the end date; nothing here compares it with the start date.
        endDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                enddate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Opens a chooser for any openable content; the type filter is left to onActivityResult.
     */
    public void UploadFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted here; the extension check happens after the pick.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
            // No file chooser available, fall back to the image gallery
            Intent i = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Used only when no activity can handle the chooser; the result comes back under
            // IMG_SELECT_CODE.
            startActivityForResult(i, IMG_SELECT_CODE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handler runs first, before this screen inspects the result.
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // Whatever FileUtils.getFileName returns is shown in text_filename, the value that
            // FunSaveDocument and FileUpload later read.
            if (requestCode==FILE_SELECT_CODE && resultCode==RESULT_OK && null != data) {
                Uri uri = data.getData();

                String path = FileUtils.getFileName(this, uri);
                // endsWith is case-sensitive, so "letter.pdf" is accepted while "photo.JPG" falls
                // to the error toast below.
                if(path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")  )
                {
                    TextView text_filename=(TextView) findViewById(R.id.text_filename);
                    text_filename.setText(path);
                }
                else{
                    // A rejected pick leaves the previously chosen file name in place.
                    Toast.makeText(this, "File types allowed are jpg,jpeg,png,gif,pdf",Toast.LENGTH_LONG).show();
                }
            }
            else if (requestCode==IMG_SELECT_CODE && resultCode==RESULT_OK && null != data)
            {
                Uri uri = data.getData();
                // The gallery branch resolves the URI with FileUtils.getPath rather than
                // getFileName.
                String path = FileUtils.getPath(this, uri);
                if(path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")  )
                {
                    TextView text_filename=(TextView) findViewById(R.id.text_filename);
                    text_filename.setText(path);
                }
                else{
                    Toast.makeText(this, "File types allowed are jpg,jpeg,png,gif,pdf",Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Reached for any cancelled pick and for request codes other than the two above.
                Toast.makeText(this, "You haven't picked file",Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            // Any exception raised while resolving or checking the picked path ends here with a
            // generic message.
            Toast.makeText(this, "Something went wrong",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when validation fails, since funSetJSONParameters has already put an error on
     * the first empty or invalid field.
     */
    private void SaveData() {

        if(funSetJSONParameters()) {
            CheckBox chk_contact=(CheckBox) findViewById(R.id.chk_contact);
            CheckBox chk_current=(CheckBox) findViewById(R.id.chk_current);
            // The confirmation is asked only for a current job whose employer is not to be
            // contacted and which has no drug letter document; otherwise Save runs at once without
            // a VerifyDrugScreening key.
            if(chk_current.isChecked() && !chk_contact.isChecked() && DrugLetterDocumentId==0)
            {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Confirm");

                TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
                // The pattern is a literal backslash followed by n, so those two-character
                // sequences are removed before the text is parsed as HTML.
                VerifyMsg=VerifyMsg.replace("\\n","");
                // fromHtml renders the b tags that funSetJSONParameters placed around the employer
                // name.
                text_msg.setText(Html.fromHtml(VerifyMsg));

                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setText("Yes");
                // Yes and No both save the record; they differ only in the VerifyDrugScreening
                // flag added to saveJsonParams.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            saveJsonParams.put("VerifyDrugScreening", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Save();
                        dialog.dismiss();
                    }
                });

                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setText("No");
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            saveJsonParams.put("VerifyDrugScreening", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Save();
                        dialog.dismiss();
                    }
                });
                // The dialog's buttons start the save; closing it by other means sends nothing.
                dialog.show();
            }
            else {
                Save();
            }
        }
    }

    /**
     * Sends saveJsonParams as JSON: a POST creates the record when the history id is 0, and a PUT
     * to the update endpoint handles an existing record. Both branches share the same success and
     * failure behavior.
     */
    private void Save()
    {
        if(DriverEmploymentHistoryId==0)
        {
            try {

                mDialog.show();
                AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                // A missing token is read as an empty string, so the header becomes just "Bearer
                // ".
                String token = sharedPref.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                String url = getResources().getString(R.string.web_api_url) + "drivers/driverEmploymentHistory";
                // The JSON text is encoded as UTF-8 so that non-ASCII employer names survive the
                // request body.
                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        // This local variable hides the field of the same name, so the field keeps
                        // its old value after a create.
                        int DriverEmploymentHistoryId;
                        TextView text_filename=(TextView) findViewById(R.id.text_filename);
                        // With no file picked the chain ends here and the profile screen opens on
                        // its Employment History position; otherwise the document steps run and
                        // the screen opens only after FileUpload succeeds.
                        if (text_filename.getText().toString().trim().equals("")) {
                            Toast.makeText(getApplicationContext(), "Employment History Saved Successfully", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(DriverEmploymentHistoryEditActivity.this, DriverProfileActivity.class);
                            intent.putExtra("position", "Employment History");
                            startActivity(intent);
                        }
                        else{
                            // optInt gives 0 when the response has no such key, and that 0 then
                            // becomes the document's EntityId.
                            DriverEmploymentHistoryId=response.optInt("DriverEmploymentHistoryId");
                            FunSaveDocument(DriverEmploymentHistoryId);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                        mDialog.dismiss();
                        // Shows the server's Message field when the failure body is JSON,
                        // otherwise the throwable's text.
                        Toast.makeText(getApplicationContext(), "Error saving details - " + (response != null ? response.optString("Message").toString() : String.valueOf(throwable)), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failures with a non-JSON body are passed to the JSON overload with a
                        // null response, so both kinds share one message path.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }
        }
        else {
            // Update
            try {

                mDialog.show();
                AsyncHttpClient client = new AsyncHttpClient();
                SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = sharedPref.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                // Update uses PUT on a separate endpoint; the payload carries
                // DriverEmploymentHistoryId only in this case, as added by funSetJSONParameters.
                String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverEmploymentHistory";
                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        int DriverEmploymentHistoryId;
                        TextView text_filename=(TextView) findViewById(R.id.text_filename);
                        if (text_filename.getText().toString().trim().equals("")) {
                            Toast.makeText(getApplicationContext(), "Employment History Saved Successfully", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(DriverEmploymentHistoryEditActivity.this, DriverProfileActivity.class);
                            intent.putExtra("position", "Employment History");
                            startActivity(intent);
                        }
                        else{
                            // Even on update, the id passed on comes from the response and not
                            // from the field, so a response without it yields 0.
                            DriverEmploymentHistoryId=response.optInt("DriverEmploymentHistoryId");
                            FunSaveDocument(DriverEmploymentHistoryId);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                        mDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Error saving details - " + (response != null ? response.optString("Message").toString() : String.valueOf(throwable)), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Checks the required fields in a fixed order and stops at the first failure, so only one
     * error shows per attempt; on success it rebuilds saveJsonParams and substitutes the employer
     * name into VerifyMsg. Supervisor is never required.
     */
    private boolean funSetJSONParameters()
    {
        EditText text_empname=(EditText) findViewById(R.id.text_empname);
        EditText text_add=(EditText) findViewById(R.id.text_add);
        EditText text_zip = (EditText) findViewById(R.id.text_zip);
        EditText text_city=(EditText) findViewById(R.id.text_city);
        EditText text_state=(EditText) findViewById(R.id.text_state);
        EditText text_supervisior=(EditText) findViewById(R.id.text_supervisior);
        EditText text_phone=(EditText) findViewById(R.id.text_phone);
        EditText text_position=(EditText) findViewById(R.id.text_position);
        EditText text_from=(EditText) findViewById(R.id.text_from);
        EditText text_to=(EditText) findViewById(R.id.text_to);
        EditText text_reason=(EditText) findViewById(R.id.text_reason);
        CheckBox chk_current=(CheckBox) findViewById(R.id.chk_current);
        CheckBox chk_fmcsr=(CheckBox) findViewById(R.id.chk_fmcsr);
        CheckBox chk_drugtest=(CheckBox) findViewById(R.id.chk_drugtest);
        CheckBox chk_contact=(CheckBox) findViewById(R.id.chk_contact);
        // Blank checks trim the text, so a field holding only spaces counts as empty.
        if (text_empname.getText().toString().trim().equals("")) {
            text_empname.setError("Employer Name is required!");
            return false;
        }
        else if (text_add.getText().toString().trim().equals("")) {
            text_add.setError("Address is required!");
            return false;
        }
        else if (text_zip.getText().toString().trim().equals("")) {
            text_zip.setError("Zip is required!");
            return false;
        }
        else if (text_city.getText().toString().trim().equals("")) {
            text_city.setError("City is required!");
            return false;
        }
        else if (text_state.getText().toString().trim().equals("")) {
            text_state.setError("State is required!");
            return false;
        }
        else if (text_phone.getText().toString().trim().equals("")) {
            text_phone.setError("Phone is required!");
            return false;
        }
        else if(!Common.isValidMobile(text_phone.getText().toString()))
        {
            text_phone.setError("Phone # is not valid!");
            return false;
        }
        else if (text_position.getText().toString().trim().equals("")) {
            text_position.setError("Position Held is required!");
            return false;
        }
        else if (text_from.getText().toString().trim().equals("")) {
            text_from.setError("Start date is required!");
            return false;
        }
        else if (!chk_current.isChecked()) {
            {
                if(text_to.getText().toString().trim().equals("")) {
                    text_to.setError("To date is required!");
                    return false;
                }
                else if(text_reason.getText().toString().trim().equals("")){
                    text_reason.setError("Reason is required!");
                    return false;
                }
            }
        }

        try {
            // A fresh object each time drops any VerifyDrugScreening flag from an earlier attempt.
            saveJsonParams = new JSONObject();

            saveJsonParams.put("DriverId", DriverId);
            if(DriverEmploymentHistoryId!=0) {
                saveJsonParams.put("DriverEmploymentHistoryId",DriverEmploymentHistoryId);
            }
            // The Editable values are put as they are; JSONObject serializes objects it does not
            // know through toString, so each is sent as its text.
            saveJsonParams.put("EmployerName", text_empname.getText());
            // The placeholder is replaced inside the field itself, so the employer name is carried
            // into the text that SaveData displays.
            VerifyMsg=VerifyMsg.replace("[Employer Name]","<b>"+text_empname.getText()+"</b>");
            saveJsonParams.put("EmployerAddress", text_add.getText());
            saveJsonParams.put("EmployerZip", text_zip.getText());
            saveJsonParams.put("EmployerCity", text_city.getText());
            saveJsonParams.put("EmployerState", text_state.getText());
            saveJsonParams.put("EmployerSupervisor", text_supervisior.getText());
            saveJsonParams.put("EmployerPhone", text_phone.getText());
            saveJsonParams.put("PositionHeld", text_position.getText());
            saveJsonParams.put("ReasonForLeaving", text_reason.getText());
            saveJsonParams.put("IsCurent", chk_current.isChecked());
            saveJsonParams.put("SubjectToFMCSR", chk_fmcsr.isChecked());
            saveJsonParams.put("SubjectToFMCSRTest", chk_drugtest.isChecked());
            // Splitting at the slash gives the month at index 0 and the year at index 1; the -1
            // limit keeps trailing empty parts, so a loaded "7/" yields month "7" and an empty
            // year instead of a missing index. Both values are sent as strings.
            saveJsonParams.put("EmploymentStartMonth", text_from.getText().toString().split("/", -1)[0]);
            saveJsonParams.put("EmploymentStartYear", text_from.getText().toString().split("/", -1)[1]);
            // End month and year are left out entirely when no end date is set.
            if (!text_to.getText().toString().equals("")) {
                saveJsonParams.put("EmploymentEndMonth", text_to.getText().toString().split("/", -1)[0]);
                saveJsonParams.put("EmploymentEndYear", text_to.getText().toString().split("/", -1)[1]);
            }
            saveJsonParams.put("ContactEmployer", chk_contact.isChecked());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns true even if a put above threw, because that exception is only printed.
        return true;

    }

    /**
     * Looks up city and state for a zip and writes them into the form.
     */
    private void FillDetailsonZip(String ZipCode) {
        // The zip text is appended to the query string as typed.
        final String webserviceurl = getResources().getString(R.string.web_api_url) + "zipCodes?zipCode="+ZipCode;
        AsyncHttpClient client = new AsyncHttpClient();
        try {

            SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(webserviceurl, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    EditText text_city = (EditText) findViewById(R.id.text_city);
                    EditText text_state = (EditText) findViewById(R.id.text_state);

                    try {
                        // Each field is overwritten only when its key is present, so a partial
                        // response keeps the other field's current text.
                        if(response.has("State"))
                        {
                            text_state.setText(response.getString("State"));
                        }
                        if(response.has("City"))
                        {
                            text_city.setText(response.getString("City"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    Common chklogin = new Common();
                    // On status 440, a true result from checkLogin repeats this lookup and a false
                    // result opens the login screen; a 401 always opens the login screen.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            FillDetailsonZip(ZipCode);
                        else {
                            Intent intent = new Intent(DriverEmploymentHistoryEditActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(DriverEmploymentHistoryEditActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });

        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the record named by DriverEmploymentHistoryId, fills the form and then loads its
     * document.
     */
    public void GetDriverEmploymentHistory() {
        final String webserviceurl = getResources().getString(R.string.web_api_url) + "drivers/driverEmploymentHistory/"+DriverEmploymentHistoryId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(webserviceurl, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    // The form is filled before GetVOEDocument starts, which shows the shared
                    // dialog again for the second request.
                    SetDetails(response);
                    GetVOEDocument();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // The error toast is shown before the session handling below, for every
                    // failure status.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();
                    // Status 440 either repeats this load, when checkLogin returns true, or opens
                    // the login screen; 401 always opens the login screen.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            GetDriverEmploymentHistory();
                        else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });

        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the record's fields into the form. Each value defaults to empty or false and is read
     * only when its key exists; optString turns JSON null into the text "null", which is mapped
     * back to empty, so a stored literal "null" also shows as empty.
     */
    public void SetDetails(JSONObject jsonObject)
    {
        String empname = "",add = "",city="",state="",zip = "",supervisior= "",phone = "",position="",sdate="",edate="",reason="";
        Boolean current=false,fmcsr=false,drugtest=false,contact=false;

        if (jsonObject.has("EmployerName")) {
            try {
                if(jsonObject.optString("EmployerName").toString().equals("null"))
                    empname = "";
                else
                    empname = jsonObject.getString("EmployerName");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("EmployerAddress")) {
            try {
                if(jsonObject.optString("EmployerAddress").toString().equals("null"))
                    add = "";
                else
                    add = jsonObject.getString("EmployerAddress");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("EmployerCity")) {
            try {
                if(jsonObject.optString("EmployerCity").toString().equals("null"))
                    city = "";
                else
                    city = jsonObject.getString("EmployerCity");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("EmployerState")) {
            try {
                if(jsonObject.optString("EmployerState").toString().equals("null"))
                    state = "";
                else
                    state = jsonObject.getString("EmployerState");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("EmployerZip")) {
            try {
                if(jsonObject.optString("EmployerZip").toString().equals("null"))
                    zip = "";
                else
                    zip = jsonObject.getString("EmployerZip");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("EmployerSupervisor")) {
            try {
                if(jsonObject.optString("EmployerSupervisor").toString().equals("null"))
                    supervisior = "";
                else
                    supervisior = jsonObject.getString("EmployerSupervisor");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("EmployerPhone")) {
            try {
                if(jsonObject.optString("EmployerPhone").toString().equals("null"))
                    phone = "";
                else
                    phone = jsonObject.getString("EmployerPhone");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("PositionHeld")) {
            try {
                if(jsonObject.optString("PositionHeld").toString().equals("null"))
                    position = "";
                else
                    position = jsonObject.getString("PositionHeld");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("ReasonForLeaving")) {
            try {
                if(jsonObject.optString("ReasonForLeaving").toString().equals("null"))
                    reason = "";
                else
                    reason = jsonObject.getString("ReasonForLeaving");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("IsCurent")) {
            try {
                if(jsonObject.optString("IsCurent").toString().equals("null"))
                    current = false;
                else
                    current = jsonObject.optBoolean("IsCurent");
            } catch (Exception e) {

            }
        }
        // The start date is rebuilt as month, slash, year: month 7 with a null year gives "7/",
        // and when both are null the lone "/" is cleared to empty. Only the month key is checked,
        // and a missing year key reads as an empty string.
        if (jsonObject.has("EmploymentStartMonth")) {
            try {
                if(jsonObject.optString("EmploymentStartMonth").toString().equals("null"))
                    sdate = "";
                else
                    sdate = jsonObject.getString("EmploymentStartMonth");
                sdate=sdate+"/";
                sdate=sdate+(jsonObject.optString("EmploymentStartYear").toString().equals("null") ? "" : jsonObject.getString("EmploymentStartYear"));
                if (sdate.equals("/")) {
                    sdate="";
                }
            } catch (Exception e) {

            }
        }
        // Same rebuild for the end date; an empty result leaves text_to blank.
        if (jsonObject.has("EmploymentEndMonth")) {
            try {
                if(jsonObject.optString("EmploymentEndMonth").toString().equals("null"))
                    edate = "";
                else
                    edate = jsonObject.getString("EmploymentEndMonth");
                edate=edate+"/";
                edate=edate+(jsonObject.optString("EmploymentEndYear").toString().equals("null") ? "" : jsonObject.getString("EmploymentEndYear"));
                if (edate.equals("/")) {
                    edate="";
                }
            } catch (Exception e) {

            }
        }

        if (jsonObject.has("SubjectToFMCSR")) {
            try {
                // optBoolean also accepts the strings "true" and "false", and anything else gives
                // false.
                fmcsr = jsonObject.optString("SubjectToFMCSR").toString().equals("null") ? false : jsonObject.optBoolean("SubjectToFMCSR");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("SubjectToFMCSRTest")) {
            try {
                drugtest = jsonObject.optString("SubjectToFMCSRTest").toString().equals("null") ? false : jsonObject.optBoolean("SubjectToFMCSRTest");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("ContactEmployer")) {
            try {
                contact = jsonObject.optString("ContactEmployer").toString().equals("null") ? false : jsonObject.optBoolean("ContactEmployer");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("DrugLetterDocumentId")) {
            try {
                 // Kept in the field because SaveData reads it to decide whether to ask for
                 // drug-screening confirmation.
                 DrugLetterDocumentId= jsonObject.optString("DrugLetterDocumentId").toString().equals("null") ? 0 : jsonObject.optInt("DrugLetterDocumentId");
            } catch (Exception e) {

            }
        }

        EditText text_empname=(EditText) findViewById(R.id.text_empname);
        text_empname.setText(empname);

        EditText text_add=(EditText) findViewById(R.id.text_add);
        text_add.setText(add);

        EditText text_zip = (EditText) findViewById(R.id.text_zip);
        text_zip.setText(zip);

        EditText text_city=(EditText) findViewById(R.id.text_city);
        text_city.setText(city);

        EditText text_state=(EditText) findViewById(R.id.text_state);
        text_state.setText(state);

        EditText text_supervisior=(EditText) findViewById(R.id.text_supervisior);
        text_supervisior.setText(supervisior);

        EditText text_phone=(EditText) findViewById(R.id.text_phone);
        text_phone.setText(phone);

        EditText text_position=(EditText) findViewById(R.id.text_position);
        text_position.setText(position);

        EditText text_from=(EditText) findViewById(R.id.text_from);
        text_from.setText(sdate);

        EditText text_to=(EditText) findViewById(R.id.text_to);
        text_to.setText(edate);

        EditText text_reason=(EditText) findViewById(R.id.text_reason);
        text_reason.setText(reason);

        CheckBox chk_current=(CheckBox) findViewById(R.id.chk_current);
        // setChecked does not run the click listener, so the contact section and the reason label
        // are not updated here; only lbl_to is recolored below.
        chk_current.setChecked(current);

        CheckBox chk_fmcsr=(CheckBox) findViewById(R.id.chk_fmcsr);
        chk_fmcsr.setChecked(fmcsr);

        CheckBox chk_drugtest=(CheckBox) findViewById(R.id.chk_drugtest);
        chk_drugtest.setChecked(drugtest);

        CheckBox chk_contact=(CheckBox) findViewById(R.id.chk_contact);
        chk_contact.setChecked(contact);

        TextView lbl_to=(TextView) findViewById(R.id.lbl_to);
        // A loaded record that is not current gets a red end-date label, matching the rule
        // enforced on save.
        if (!chk_current.isChecked()) {
            lbl_to.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Creates or updates the document record linked to the saved history entry, then starts the
     * file upload with the document id returned by the server.
     */
    private void FunSaveDocument(final int DriverEmploymentHistoryId)
    {
        TextView text_filename=(TextView) findViewById(R.id.text_filename);
        TextView txt_doc_id=(TextView) findViewById(R.id.txt_doc_id);
        String docid;
        // txt_doc_id is filled by GetVOEDocument; blank means no document is attached yet, which
        // leads to the create branch below.
        if(txt_doc_id.getText().toString().trim().equals(""))
        {
            docid="0";
        }
        else{
            docid=txt_doc_id.getText().toString().trim();
        }
        final int DocumentId=Integer.parseInt(docid);


        try {
            JSONObject saveDocJsonParams = new JSONObject();

            saveDocJsonParams.put("EntityId",DriverEmploymentHistoryId);
            saveDocJsonParams.put("EntityTypeId", 6);//Driver Employment History
            if(DocumentId!=0)
            {
                saveDocJsonParams.put("DocumentId",DocumentId);
            }

            JSONObject eqiptyp =new JSONObject();
            eqiptyp.put("DocumentTypeId", 4);//Employment Verification Document
            saveDocJsonParams.put("documentType", eqiptyp);

            // The display and stored names are the text after the last slash:
            // "/sdcard/docs/letter.pdf" gives "letter.pdf", and text without a slash is used
            // whole.
            String filename[]=text_filename.getText().toString().split("/");
            saveDocJsonParams.put("DisplayName",filename[filename.length-1]);
            saveDocJsonParams.put("DocumentName",filename[filename.length-1]);

            // Id 0 posts a new document record, and any other id is sent with PUT to the update
            // endpoint; both then upload the file.
            if (DocumentId==0) {
                try {

                    mDialog.show();
                    AsyncHttpClient client = new AsyncHttpClient();
                    SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = sharedPref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/driverDocument";
                    StringEntity entity = new StringEntity(saveDocJsonParams.toString(), "UTF-8");
                    client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Uploading File", Toast.LENGTH_SHORT).show();
                            // optInt gives 0 when the response has no DocumentId, and that 0 is
                            // then used in the upload URL.
                            FileUpload(response.optInt("DocumentId"));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                            mDialog.dismiss();
                            // Unlike the record save, this message shows the whole JSON failure
                            // body.
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.toString() : String.valueOf(throwable)), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
            else {
                // Update
                try {

                    mDialog.show();
                    AsyncHttpClient client = new AsyncHttpClient();
                    SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    String token = sharedPref.getString("Token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriverDocument";
                    StringEntity entity = new StringEntity(saveDocJsonParams.toString(), "UTF-8");

                    client.put(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Uploading File", Toast.LENGTH_SHORT).show();
                            FileUpload(response.optInt("DocumentId"));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            mDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Error saving details. " + (response != null ? response.toString() : String.valueOf(throwable)), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                    });
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the picked file as multipart form data under the key "file" to the endpoint for the
     * given document id.
     */
    private void FileUpload(int DocumentId) {
        TextView text_filename=(TextView) findViewById(R.id.text_filename);
        String url=getResources().getString(R.string.web_api_url)+"drivers/driverDocumentAddFile/"+DocumentId;
        // The text in text_filename is used as a file system path here, not as a content URI.
        File file = new File(text_filename.getText().toString().trim());
        try {
            RequestParams params = new RequestParams();
            try {
                params.put("file", file);
            } catch (FileNotFoundException e1) {
                Toast.makeText(getApplicationContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                // When the file cannot be opened, the upload is abandoned before the progress
                // dialog is shown, and the record and document entry already saved remain.
                return;
            }

            mDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            // Only a successful upload opens the profile screen; a failure keeps the user on this
            // form.
            client.post(url, params, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Employment History Saved Successfully", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(DriverEmploymentHistoryEditActivity.this, DriverProfileActivity.class);
                    intent.putExtra("position", "Employment History");
                    startActivity(intent);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    mDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (Exception e1) {
            Toast.makeText(getApplicationContext(),e1.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the document attached to this history entry, shows its id and name, and makes the
     * name open the document when tapped.
     */
    private void GetVOEDocument() {
        final String url = getResources().getString(R.string.web_api_url) + "drivers/driverEmploymentHistoryDocument/"+DriverEmploymentHistoryId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    TextView txt_doc_id=(TextView) findViewById(R.id.txt_doc_id);
                    TextView txt_doc_name=(TextView) findViewById(R.id.txt_doc_name);
                    // A JSON null id or name shows as empty rather than as the word "null".
                    txt_doc_id.setText(response.optString("DocumentId").equals("null") ? "" : response.optString("DocumentId"));
                    txt_doc_name.setText(response.optString("DocumentName").equals("null") ? "" : response.optString("DocumentName"));
                    // optInt gives 0 when there is no id; the listener still attaches and would
                    // request document 0.
                    final int documentId=response.optInt("DocumentId");
                    final String filename=response.optString("DocumentName");

                    // The id and name are captured when the response arrives, so a tap always
                    // opens the document loaded then.
                    txt_doc_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // Names ending in .pdf are saved to storage and handed to a PDF
                            // viewer; any other name is decoded as an image into a dialog.
                            if (filename.endsWith(".pdf") ) {
                                SaveDocument(v,documentId);
                            }
                            else
                            {
                                final Dialog dialog = new Dialog(v.getContext());
                                dialog.setContentView(R.layout.view_document);
                                dialog.setTitle("Driver Profile");

                                ImageView imgview = (ImageView) dialog.findViewById(R.id.img_view);
                                ViewDocument(v,documentId,imgview);

                                // if button is clicked, close the custom dialog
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

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Common chklogin = new Common();
                    // Same session handling as the record load: 440 retries when checkLogin
                    // returns true, and 401 opens the login screen.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin())
                            GetVOEDocument();
                        else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });

        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the document's base64 Data field and shows it in the dialog's ImageView as a bitmap.
     */
    private void ViewDocument(final View v,int documentId, final ImageView imgview) {
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sharedPref = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String token = sharedPref.getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);
        String Url=v.getResources().getString(R.string.web_api_url)+"drivers/driverDocumentFile/"+documentId;
        client.get(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                byte[] decodedString = Base64.decode(response.optString("Data"), Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not an image, which leaves the
                // ImageView empty.
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                imgview.setImageBitmap(bitmap);

            }

            // Only a JSON failure body is read for the message; with no body the toast shows the
            // prefix alone.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(v.getContext(), "Error displaying image: " + (response != null ? response.optString("Message") : ""), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the document's base64 Data, writes it to a file named by UploadedFileName in a
     * folder on external storage, and opens it with an installed PDF viewer.
     */
    private void SaveDocument(final View v,int documentId) {
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sharedPref = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String token = sharedPref.getString("Token", "");
        client.addHeader("Authorization", "Bearer " + token);
        String Url=v.getResources().getString(R.string.web_api_url)+"drivers/driverDocumentFile/"+documentId;
        client.get(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                byte[] decodedString = Base64.decode(response.optString("Data"), Base64.DEFAULT);
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File folder = new File(extStorageDirectory, "BBH");
                // The return value is ignored, so an existing folder is reused.
                folder.mkdir();

                File file = new File(folder, response.optString("UploadedFileName"));
                try{
                    // The canonical path must lie inside the folder; a name such as "../x.pdf"
                    // resolves outside it and throws, and the catch below then skips writing and
                    // viewing.
                    if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name");
                    }
                    // When the file already exists, the stream below overwrites its contents.
                    file.createNewFile();
                    FileOutputStream fileOutput=new FileOutputStream(file);
                    fileOutput.write(decodedString);
                    fileOutput.close();
                    // A file URI with the PDF MIME type is handed to any activity that can view
                    // it.
                    Uri path = Uri.fromFile(file);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }

            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(v.getContext(), "Error displaying image: " + (response != null ? response.optString("Message") : ""), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the drug-screening confirmation template; a JSON null value or a failed request falls
     * back to built-in text, and both forms contain the [Employer Name] placeholder.
     */
    public void GetVerifyMsg() {
        final String url = getResources().getString(R.string.web_api_url) + "ApplicationConfiguration?key=Drug_Certificate";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // getString throws when the key is missing; that exception is only printed
                        // and VerifyMsg keeps its previous value.
                        VerifyMsg=response.getString("ApplicationConfigurationValue").toString().equals("null")?"I verify I am currently employed at [Employer Name] and a participant in THEIR random drug screening program." : response.getString("ApplicationConfigurationValue");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // Non-JSON failures reach this overload too, through the String overload
                    // below, so every failure sets the fallback text.
                    VerifyMsg="I verify I am currently employed at [Employer Name] and a participant in their random drug screening program";
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * True only when read access to external storage has already been granted.
     */
    private boolean isReadStorageAllowed() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

        }
        // The permission is requested whether or not a rationale should be shown.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // The picker reopens only on a grant; a denial or an empty result array does nothing,
            // so the user must tap upload again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UploadFile();
            }
        }
    }

}
