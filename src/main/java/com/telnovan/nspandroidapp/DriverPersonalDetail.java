/*
 * A form screen for a driver's personal details: it loads the record from the web API, lets the
 * user edit it, validates it and saves it back, and can also attach a profile picture and download
 * a report PDF. onCreateView starts three independent requests: the communication method list, the
 * driver details (whose success then fetches the user's own communication method and rebuilds the
 * spinner), and the profile image. Every request reads the bearer token from the "Login" shared
 * preferences. Saving runs funSetJSONParameters first, then sends two PUTs. Only the driver
 * update's success leads on to FileUpload and to the next screen. The text_filename view carries
 * the picked or captured image path from onActivityResult to FileUpload, and the downloading flag
 * keeps a second PDF download from starting while one runs.
 */
package com.telnovan.nspandroidapp;

import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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

/**
 * Expects an arguments bundle holding "DriverId"; that id is sent in the save body and in the
 * report URL.
 */
public class DriverPersonalDetail extends Fragment {
    /**
     * Root of the inflated layout. Every view lookup and every network callback goes through it,
     * so it must be set before any request is started.
     */
    View mainview;
    /**
     * One modal "Loading" dialog shared by several requests. Each request shows it and dismisses
     * it in both of its callbacks, so the first response to arrive hides it even if another
     * request is still pending.
     */
    ProgressDialog mDialog;
    /**
     * Filled by funSetJSONParameters only when validation passes, and sent by SaveData as the body
     * of the driver update.
     */
    JSONObject saveJsonParams;
    /**
     * Holds only CommunicationMethodId. It is built together with saveJsonParams and sent to the
     * user update endpoint.
     */
    JSONObject saveCommMethod;
    /**
     * Backing array for the communication method spinner. Position 0 is always the locally added
     * opt-out entry with value 0, and the server's entries follow it.
     */
    SpinnerItem[] commMethod;
    /**
     * Request code for the gallery pick. It differs from REQUEST_TAKE_PHOTO (2), which lets
     * onActivityResult tell the two results apart.
     */
    private static int RESULT_LOAD_IMG = 1;
    /**
     * File system path of the picked image, read from the MediaStore DATA column. Both decode
     * passes in onActivityResult use it.
     */
    String imgDecodableString;
    DatePickerDialog dobDatePickerDialog;
    EditText dob;
    EditText appdate;
    DatePickerDialog appDatePickerDialog;
    private SimpleDateFormat dateFormatter;
    int DriverId;
    /**
     * Set by createImageFile before the camera is launched. The camera branch of onActivityResult
     * and setPic read the photo from this path, not from the result intent.
     */
    String mCurrentPhotoPath;
    File photoFile = null;
    /**
     * Progress label for the PDF download. It is looked up only when the View DQ button is
     * clicked, and setText and setTextError write to it from the worker thread.
     */
    TextView text_loading;
    /**
     * Byte count reported by the server for the PDF. It is -1 when the length is unknown, which
     * the progress code treats as "no percentage".
     */
    int totalsize;
    int downloadedSize = 0;
    float per = 0;
    /**
     * Set on the UI thread in OpenPDF and cleared on the download thread. volatile makes the
     * cleared value visible to the next click so a new download can start.
     */
    volatile boolean downloading = false;
    /**
     * Request code 23 for the storage permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private int STORAGE_PERMISSION_CODE = 23;
    static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * Builds the screen and starts loading data. The three requests are fired before the date
     * formatter and the pickers are created, which works because their callbacks only run after
     * this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the view for this fragment
        mainview = inflater.inflate(R.layout.activity_driver_personal_detail, container, false);
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        Bundle args = getArguments();
        // A missing key yields 0 instead of throwing.
        DriverId = args.getInt("DriverId", 0);

        // Fills the spinner once with value 3 preselected, so a choice is shown before the user's
        // stored method arrives. GetCommunicationMethod later rebuilds it with the real value.
        funSetCommunicationMethod(3);

        Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SaveData();
            }
        });

        ImageView buttonLoadPicture = (ImageView) mainview.findViewById(R.id.buttonLoadPicture);
        buttonLoadPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reading the picked image through its file path needs READ_EXTERNAL_STORAGE.
                // Without it the prompt is shown, and the gallery opens from
                // onRequestPermissionsResult if the user grants access.
                if(isReadStorageAllowed()){

                    loadImagefromGallery();

                }else{
                    requestStoragePermission();

                }
            }
        });

        ImageView btnCamera = (ImageView) mainview.findViewById(R.id.take_photo);
        btnCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });

        Button btnViewDQ = (Button) mainview.findViewById(R.id.btnViewDQ);
        btnViewDQ.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label must be resolved before OpenPDF starts, because the download thread
                // writes progress and errors into it.
                text_loading = (TextView) mainview.findViewById(R.id.text_loading);
                OpenPDF();
            }
        });

        // GetDriverDetail chains GetCommunicationMethod on success. ViewDocument runs in parallel
        // and does not use the loading dialog.
        GetDriverDetail();
        ViewDocument();

        // The "MM/dd/yyyy" order matters: funSetJSONParameters splits the birth date on "/" and
        // reads the parts as month, day and year.
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        EditText text_phone = (EditText) mainview.findViewById(R.id.text_phone);
        text_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        EditText text_alt_phone = (EditText) mainview.findViewById(R.id.text_alt_phone);
        text_alt_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        EditText text_contact_no = (EditText) mainview.findViewById(R.id.text_contact_no);
        text_contact_no.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        //ssn formatting
        final EditText text_ssn = (EditText) mainview.findViewById(R.id.text_ssn);
        // Inserts a dash once the text reaches 3 or 6 characters. Typing 1,2,3 gives "123-", then
        // 4,5 gives "123-45-", and the rest gives "123-45-6789". If the user deletes the dash in
        // "123-", the result "123" is left alone instead of getting a new dash at once.
        text_ssn.addTextChangedListener(new TextWatcher() {
            private boolean spaceDeleted;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Captures the text about to be replaced. It equals "-" only when the edit removes
                // exactly a dash. A plain insertion has count 0, which makes it the empty string,
                // so spaceDeleted becomes false.
                spaceDeleted = "-".equals(s.subSequence(start, start + count).toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // setText below would call this watcher again and recurse, so the watcher detaches
                // itself first and reattaches at the end.
                text_ssn.removeTextChangedListener(this);

                int cursorPosition = text_ssn.getSelectionStart();
                String withSpaces = formatText(editable);
                text_ssn.setText(withSpaces);
                // Moves the cursor by the number of characters formatText added, either 0 or 1.
                // For example, with the cursor at 3 in "123" the text becomes "123-" and the
                // cursor lands at 4, after the dash.
                text_ssn.setSelection(cursorPosition + (withSpaces.length() - editable.length()));

                // beforeTextChanged sets the flag again before every edit, so clearing it here
                // only matters for code reading it between edits.
                if(spaceDeleted) {
                    spaceDeleted = false;
                }

                text_ssn.addTextChangedListener(this);
            }

            // Looks only at the total length, not at where dashes already are. Pasting "123456"
            // (length 6) therefore gives "123456-".
            private String formatText(CharSequence text) {
                StringBuilder formatted = new StringBuilder();
                if((text.length() == 3  || text.length() == 6) && !spaceDeleted) {
                    formatted.append(text + "-");
                }else{
                    formatted.append(text);
                }
                return formatted.toString();
            }
        });

        dob = (EditText) mainview.findViewById(R.id.text_dob);
        appdate = (EditText) mainview.findViewById(R.id.text_appdate);

        // TYPE_NULL keeps the soft keyboard from opening, so these fields are meant to be filled
        // through date pickers or by SetDetails.
        dob.setInputType(InputType.TYPE_NULL);
        appdate.setInputType(InputType.TYPE_NULL);

        dob.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog field is assigned further down in onCreateView, which always finishes
                // before any click can arrive.
                dobDatePickerDialog.show();
            }
        });

        // Both pickers open on today's date.
        Calendar newCalendar = Calendar.getInstance();
        dobDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar months, so they are passed
                // through unchanged. For example, 1990, 0, 5 is written as "01/05/1990".
                newDate.set(year, monthOfYear, dayOfMonth);
                dob.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        appDatePickerDialog = new DatePickerDialog(mainview.getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                appdate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        return mainview;
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted, and it never prompts the
     * user.
     */
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    /**
     * Opens a picker over external images. The chosen item comes back through onActivityResult
     * with RESULT_LOAD_IMG.
     */
    public void loadImagefromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }

    /**
     * Dispatches on the request code. The gallery branch shows the path and a downsampled preview,
     * and the camera branch shows mCurrentPhotoPath and a view-sized preview. Any other result,
     * including a cancelled pick or a cancelled photo, shows the "haven't picked" toast. Any
     * exception in either branch, such as a null cursor, ends in the "Something went wrong" toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
        // When an Image is picked
        if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK
                && null != data) {
            // Get the Image from data

            Uri selectedImage = data.getData();
            // Asks the content resolver for the DATA column of the picked URI, which
            // BitmapFactory.decodeFile needs as a file path.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Get the cursor
            Cursor cursor = mainview.getContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            imgDecodableString = cursor.getString(columnIndex);
            cursor.close();
            ImageView imgView = (ImageView) mainview.findViewById(R.id.imgView);
            // text_filename gets the path from FileUtils.getPath, and this text is what FileUpload
            // later opens. The preview decoding uses the cursor path instead.
            String path = FileUtils.getPath(mainview.getContext(), selectedImage);
            TextView text_filename = (TextView) mainview.findViewById(R.id.text_filename);
            text_filename.setText(path);

            //Reducing image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgDecodableString, options);

            final int REQUIRED_SIZE=500;

            int scale=1;
            // Doubles the scale while halving again would still leave both sides at least 500. For
            // a 4000x3000 image: scale 1 gives 2000x1500 and scale 2 gives 1000x750, so it doubles
            // to 4. Then 4000/4/2=500 but 3000/4/2=375, so it stops at 4, and the decode gives
            // 1000x750.
            while(options.outWidth/scale/2>=REQUIRED_SIZE && options.outHeight/scale/2>=REQUIRED_SIZE)

                scale*=2;

            options.inSampleSize=scale;
            // The second pass decodes the real pixels with the chosen power-of-two sample size.
            options.inJustDecodeBounds=false;

            Bitmap bm = BitmapFactory.decodeFile(imgDecodableString, options);
            imgView.setImageBitmap(bm);

        }
        else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            ((TextView) mainview.findViewById(R.id.text_filename)).setText(mCurrentPhotoPath);
            setPic();
        }

        else {
            Toast.makeText(mainview.getContext(), "You haven't picked Image",
                    Toast.LENGTH_LONG).show();
        }
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Something went wrong", Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Launches the camera only when an app can handle ACTION_IMAGE_CAPTURE. If createImageFile
     * throws, photoFile stays null and nothing is launched, without any message to the user.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mainview.getContext().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Builds the target path "picupload/JPEG_<timestamp>_.jpg" on external storage and records it
     * in mCurrentPhotoPath. Only the path is created here; the camera app writes the file. mkdir
     * creates just the last directory level. Two captures in the same second get the same name.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String dir = Environment.getExternalStorageDirectory()
                + "/picupload";
        File newdir = new File(dir);
        if(!newdir.exists()){
            newdir.mkdir();
        }

        File image = new File(dir + "/"+ imageFileName + ".jpg");

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Decodes the captured photo at roughly the size of the preview view.
     */
    private void setPic() {
        // Get the dimensions of the View
        ImageView imgView = (ImageView) mainview.findViewById(R.id.imgView);
        int targetW = imgView.getWidth();
        int targetH = imgView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        imgView.setImageBitmap(bitmap);
    }

    /**
     * Validates the form, then sends two independent PUTs: the driver record and the user's
     * communication method. They run in parallel and only the driver update decides what happens
     * next. Nothing is sent when validation fails.
     */
    private void SaveData(){

        boolean valid = funSetJSONParameters();
        if (valid){

            try {
                AsyncHttpClient client = new AsyncHttpClient();
                mDialog.show();  //Loading
                SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
                String token = sp.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                String url = getResources().getString(R.string.web_api_url) +"drivers/UpdateDriver";

                StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                client.put(mainview.getContext(), url, entity, "application/json",new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        mDialog.dismiss();  //Loading
                        SharedPreferences.Editor Ed;
                        // Stores the edited first and last name under "Name" in the "Login"
                        // preferences once the server accepts the update.
                        SharedPreferences sp = mainview.getContext().getSharedPreferences("Login",MODE_PRIVATE); //Load from cache
                        Ed=sp.edit();
                        EditText text_first_name = (EditText) mainview.findViewById(R.id.text_first_name);
                        EditText text_last_name = (EditText) mainview.findViewById(R.id.text_last_name);
                        Ed.putString("Name", text_first_name.getText() + " " + text_last_name.getText());
                        Ed.commit();

                        TextView text_filename = (TextView) mainview.findViewById(R.id.text_filename);
                        // text_filename is filled only by onActivityResult, so a non-empty value
                        // means an image was picked or taken on this screen. In that case the
                        // navigation waits for FileUpload's success.
                        if (!text_filename.getText().toString().equals("")) {
                            Toast.makeText(mainview.getContext(), "Uploading File", Toast.LENGTH_SHORT).show();
                            FileUpload();
                        }
                        else {
                            Toast.makeText(mainview.getContext(), "Driver Details saved Successfully", Toast.LENGTH_SHORT).show();
                            // Moves on to the profile activity, asking it to show the "Addresses"
                            // position next.
                            Intent intent = new Intent(mainview.getContext(), DriverProfileActivity.class);
                            intent.putExtra("position", "Addresses");
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                        mDialog.dismiss(); //Loading
                        // Shows the server's JSON error body when there is one, otherwise the
                        // exception message.
                        Toast.makeText(mainview.getContext(), "Error saving details. " + (response != null ? response.toString() : throwable.getMessage()), Toast.LENGTH_SHORT).show();

                    }
                });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }

            //Update communication method
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                mDialog.show();  //Loading
                SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
                String token = sp.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);
                String url = getResources().getString(R.string.web_api_url) +"users/UpdateUser";

                // The result of this request only dismisses the dialog: a failure here is not
                // reported and does not stop the navigation triggered by the driver update.
                StringEntity entity = new StringEntity(saveCommMethod.toString(), "UTF-8");
                client.put(mainview.getContext(), url, entity, "application/json",new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        mDialog.dismiss();  //Loading
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                        mDialog.dismiss(); //Loading
                    }
                });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, because of the else-if
     * chain, so only one error is flagged per attempt. Only on success does it rebuild
     * saveJsonParams and saveCommMethod. Alternate phone and emergency contact number are checked
     * only when non-blank; middle name, suffix, nick name and contact name are never checked.
     */
    private boolean funSetJSONParameters(){

        boolean okFlag=true;

        // This is to check what is selected in the comm method dropdownlist
        Spinner commMethod = (Spinner) mainview.findViewById(R.id.commMethod);
        // Null while the communication method list has not arrived and no adapter is set yet. The
        // last check in the chain rejects that case.
        SpinnerItem comMet = (SpinnerItem) commMethod.getSelectedItem();

        EditText text_first_name = (EditText) mainview.findViewById(R.id.text_first_name);
        EditText text_middle_name = (EditText) mainview.findViewById(R.id.text_middle_name);
        EditText text_last_name = (EditText) mainview.findViewById(R.id.text_last_name);
        EditText text_suffix = (EditText) mainview.findViewById(R.id.text_suffix);
        EditText text_nick_name = (EditText) mainview.findViewById(R.id.text_nick_name);
        EditText text_dob = (EditText) mainview.findViewById(R.id.text_dob);
        EditText text_email = (EditText) mainview.findViewById(R.id.text_email);
        EditText text_phone = (EditText) mainview.findViewById(R.id.text_phone);
        EditText text_alt_phone = (EditText) mainview.findViewById(R.id.text_alt_phone);
        EditText text_ssn = (EditText) mainview.findViewById(R.id.text_ssn);
        EditText text_contact_name = (EditText) mainview.findViewById(R.id.text_contact_name);
        EditText text_contact_no = (EditText) mainview.findViewById(R.id.text_contact_no);
        EditText text_appdate = (EditText) mainview.findViewById(R.id.text_appdate);

        //Set error message for First Name if not valid
        if(text_first_name.getText().toString().trim().equals("")) {
            text_first_name.setError("First Name is required!");
            okFlag = false;
        }
        else if(text_last_name.getText().toString().trim().equals("")) {
            text_last_name.setError("Last Name is required!");
            okFlag = false;
        }
        else if(text_dob.getText().toString().trim().equals("")) {
            text_dob.setError("Date of Birth is required!");
            okFlag = false;
        }
        else if(text_email.getText().toString().trim().equals("")) {
            text_email.setError("Email Address is required!");
            okFlag = false;
        }
        else if (!Common.isValidMail(text_email.getText().toString())){
            text_email.setError("Email is not valid!");
            okFlag = false;
        }
        else if(text_phone.getText().toString().trim().equals("")) {
            text_phone.setError("Cell Phone # is required!");
            okFlag = false;
        }
        else if (!Common.isValidMobile(text_phone.getText().toString())){
            text_phone.setError("Phone # is not valid!");
            okFlag = false;
        }
        else if (!text_alt_phone.getText().toString().trim().equals("") && !Common.isValidMobile(text_alt_phone.getText().toString())){
            text_alt_phone.setError("Phone # is not valid!");
            okFlag = false;
        }
        else if(text_ssn.getText().toString().trim().equals("")) {
            text_ssn.setError("SSN is required!");
            okFlag = false;
        }
        else if (!Common.isValidSSN(text_ssn.getText().toString())){
            text_ssn.setError("SSN # is not valid!");
            okFlag = false;
        }
        else if (!text_contact_no.getText().toString().trim().equals("")  && !Common.isValidMobile(text_contact_no.getText().toString())){
            text_contact_no.setError("Phone # is not valid!");
            okFlag = false;
        }
        else if (comMet == null) {
            Toast.makeText(mainview.getContext(), "Communication Method is required!", Toast.LENGTH_SHORT).show();
            okFlag = false;
        }


        if (okFlag){

            // Turns "MM/dd/yyyy" into the server's format, for example "01/05/1990" becomes
            // "1990-01-05T00:00:00". This depends on the birth date field holding that exact
            // order, which the date picker and SetDetails both produce.
            String[] sdate = text_dob.getText().toString().split("/");
            String DOB = sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T00:00:00";

            try {

                this.saveJsonParams = new JSONObject();
                this.saveJsonParams.put("DriverId", DriverId);
                this.saveJsonParams.put("FirstName", text_first_name.getText());
                this.saveJsonParams.put("MiddleName", text_middle_name.getText());
                this.saveJsonParams.put("LastName", text_last_name.getText());
                this.saveJsonParams.put("Suffix", text_suffix.getText());
                this.saveJsonParams.put("MaidenName", text_nick_name.getText());
                this.saveJsonParams.put("DOB", DOB);
                this.saveJsonParams.put("Email", text_email.getText().toString());
                this.saveJsonParams.put("PrimaryPhoneNumber", text_phone.getText());
                this.saveJsonParams.put("SecondaryPhoneNumber", text_alt_phone.getText().toString());
                this.saveJsonParams.put("SSN", text_ssn.getText().toString());
                this.saveJsonParams.put("EmergencyContactName", text_contact_name.getText().toString());
                this.saveJsonParams.put("EmergencyContactNumber", text_contact_no.getText().toString());

                this.saveCommMethod = new JSONObject();
                // The opt-out entry sends 0 here.
                this.saveCommMethod.put("CommunicationMethodId", comMet.getVal());

            }
            catch (org.json.JSONException ex) {
                ex.printStackTrace();
            }
        }

        return okFlag;
    }

    /**
     * Loads the driver's personal record. On success it fills the form and then fetches the user's
     * communication method. On failure it always shows a toast. Status 440 retries by calling
     * itself when Common.checkLogin() returns true, and opens the login screen otherwise. Status
     * 401 always opens the login screen.
     */
    public void GetDriverDetail() {

        String url = getResources().getString(R.string.web_api_url) +"drivers/personalDetails";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show(); //Loading
        try {

            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login",MODE_PRIVATE); //Load from cache
            String token = sp.getString("Token","");
            client.addHeader("Authorization", "Bearer " + token);


            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();  //Loading
                    SetDetails(response);
                    GetCommunicationMethod();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss(); //Loading
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetDriverDetail();
                        }
                        else {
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

        }
        catch (Exception e) {
            Toast.makeText(mainview.getContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies the response into the form. A missing key leaves the field empty, and a JSON null
     * also becomes empty, because optString turns null into the text "null", which is checked for
     * here.
     */
    public void SetDetails(JSONObject jsonObject) {

        String FirstName = "";
        String MiddleName = "";
        String LastName = "";
        String Suffix = "";
        String NickName = "";
        String dob = "";
        String email = "";
        String phone = "";
        String altphone = "";
        String ssn = "";
        String contactname = "";
        String contactno = "";
        String appdate = "";

        if (jsonObject.has("FirstName")) {
            if (jsonObject.optString("FirstName").toString().equals("null")) {
                FirstName = "";
            } else {
                FirstName = jsonObject.optString("FirstName").toString();
            }
        }

        if (jsonObject.has("MiddleName")) {
            if (jsonObject.optString("MiddleName").toString().equals("null")) {
                MiddleName = "";
            } else {
                MiddleName = jsonObject.optString("MiddleName").toString();
            }
        }

        if (jsonObject.has("LastName")) {
            if (jsonObject.optString("LastName").toString().equals("null")) {
                LastName = "";
            } else {
                LastName = jsonObject.optString("LastName").toString();
            }
        }

        if (jsonObject.has("Suffix")) {
            if (jsonObject.optString("Suffix").toString().equals("null")) {
                Suffix = "";
            } else {
                Suffix = jsonObject.optString("Suffix").toString();
            }
        }

        if (jsonObject.has("MaidenName")) {
            if (jsonObject.optString("MaidenName").toString().equals("null")) {
                NickName = "";
            } else {
                NickName = jsonObject.optString("MaidenName").toString();
            }
        }

        if (jsonObject.has("DOB")) {
            if (jsonObject.optString("DOB").toString().equals("null")) {
                dob = "";
            } else {
                dob = jsonObject.optString("DOB").toString();
            }

            //Convert to date
            try {
                // The server's "yyyy-MM-ddTHH:mm:ss" is parsed after swapping the T for a space
                // and then shown as "MM/dd/yyyy". For example, "1990-01-05T00:00:00" becomes
                // "01/05/1990". If parsing fails, such as for an empty value, the raw text is
                // kept.
                Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dob.replace("T", " "));
                dob = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date1);
            }
            catch (Exception e) {

            }
        }

        if (jsonObject.has("Email")) {
            if (jsonObject.optString("Email").toString().equals("null")) {
                email = "";
            } else {
                email = jsonObject.optString("Email").toString();
            }
        }

        if (jsonObject.has("PrimaryPhoneNumber")) {
            if (jsonObject.optString("PrimaryPhoneNumber").toString().equals("null")) {
                phone = "";
            } else {
                phone = jsonObject.optString("PrimaryPhoneNumber").toString();
            }
        }

        if (jsonObject.has("SecondaryPhoneNumber")) {
            if (jsonObject.optString("SecondaryPhoneNumber").toString().equals("null")) {
                altphone = "";
            } else {
                altphone = jsonObject.optString("SecondaryPhoneNumber").toString();
            }
        }

        if (jsonObject.has("SSN")) {
            if (jsonObject.optString("SSN").toString().equals("null")) {
                ssn = "";
            } else {
                ssn = jsonObject.optString("SSN").toString();
            }
        }

        if (jsonObject.has("EmergencyContactName")) {
            if (jsonObject.optString("EmergencyContactName").toString().equals("null")) {
                contactname = "";
            } else {
                contactname = jsonObject.optString("EmergencyContactName").toString();
            }
        }

        if (jsonObject.has("EmergencyContactNumber")) {
            if (jsonObject.optString("EmergencyContactNumber").toString().equals("null")) {
                contactno = "";
            } else {
                contactno = jsonObject.optString("EmergencyContactNumber").toString();
            }
        }

        if (jsonObject.has("ApplicationDate")) {
            if (jsonObject.optString("ApplicationDate").toString().equals("null")) {
                appdate = "";
            } else {
                appdate = jsonObject.optString("ApplicationDate").toString();
            }

            //Convert to date
            try {
                // Same conversion as the birth date, for the application date.
                Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(appdate.replace("T", " "));
                appdate = new SimpleDateFormat("MM/dd/yyyy").format(date1);
            }
            catch (Exception e) {

            }
        }

        if (jsonObject.has("CommunicationMethodId")) {
            if (jsonObject.optString("CommunicationMethodId").toString().equals("null")) {

            } else {
                int CommId = jsonObject.optInt("CommunicationMethodId");
            }
        }

        // Setting these texts also runs their watchers. A stored SSN like "123-45-6789" has length
        // 11, so no extra dash is added.
        EditText text_first_name = (EditText) mainview.findViewById(R.id.text_first_name);
        text_first_name.setText(FirstName);

        EditText text_middle_name = (EditText) mainview.findViewById(R.id.text_middle_name);
        text_middle_name.setText(MiddleName);

        EditText text_last_name = (EditText) mainview.findViewById(R.id.text_last_name);
        text_last_name.setText(LastName);

        EditText text_suffix = (EditText) mainview.findViewById(R.id.text_suffix);
        text_suffix.setText(Suffix);

        EditText text_nick_name = (EditText) mainview.findViewById(R.id.text_nick_name);
        text_nick_name.setText(NickName);

        EditText text_dob = (EditText) mainview.findViewById(R.id.text_dob);
        text_dob.setText(dob);

        EditText text_email = (EditText) mainview.findViewById(R.id.text_email);
        text_email.setText(email);

        EditText text_phone = (EditText) mainview.findViewById(R.id.text_phone);
        text_phone.setText(phone);

        EditText text_alt_phone = (EditText) mainview.findViewById(R.id.text_alt_phone);
        text_alt_phone.setText(altphone);

        EditText text_ssn = (EditText) mainview.findViewById(R.id.text_ssn);
        text_ssn.setText(ssn);

        EditText text_contact_name = (EditText) mainview.findViewById(R.id.text_contact_name);
        text_contact_name.setText(contactname);

        EditText text_contact_no = (EditText) mainview.findViewById(R.id.text_contact_no);
        text_contact_no.setText(contactno);

        EditText text_appdate = (EditText) mainview.findViewById(R.id.text_appdate);
        text_appdate.setText(appdate);
    }

    /**
     * Reads UserId from the "Login" preferences and fetches that user. When CommunicationMethodId
     * is present it rebuilds the spinner with the stored value, with null mapped to 3. When the
     * key is absent the spinner keeps the default 3 from onCreateView. Failures are handled like
     * GetDriverDetail, retrying this method instead.
     */
    public void GetCommunicationMethod() {
        SharedPreferences sp1 = mainview.getContext().getSharedPreferences("Login",MODE_PRIVATE); //Load from cache
        String UserId = sp1.getString("UserId","");
        String url = getResources().getString(R.string.web_api_url) +"users/" + UserId;
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show(); //Loading
        try {

            String token = sp1.getString("Token","");
            client.addHeader("Authorization", "Bearer " + token);


            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();  //Loading

                    if (response.has("CommunicationMethodId")) {
                        Integer commMethod = 3;
                        if (response.optString("CommunicationMethodId").toString().equals("null")){
                            commMethod = 3;
                        } else {
                            commMethod = response.optInt("CommunicationMethodId");
                        }
                        //Set communication method
                        funSetCommunicationMethod(commMethod);

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss(); //Loading
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetCommunicationMethod();
                        }
                        else {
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

        }
        catch (Exception e) {
            Toast.makeText(mainview.getContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uploads the file named in text_filename as the multipart part "file". A missing file shows a
     * toast and returns before the dialog is shown. Success shows the same message and navigation
     * as a save without an image.
     */
    private void FileUpload() {
        TextView text_filename = (TextView) mainview.findViewById(R.id.text_filename);
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverProfileImageAddFile";
        File file = new File(text_filename.getText().toString().trim());

        try {
            RequestParams params = new RequestParams();
            try {
                params.put("file", file, "multipart/form-data");
            } catch(FileNotFoundException e) {
                Toast.makeText(mainview.getContext(), "Error Uploading File", Toast.LENGTH_SHORT).show();
                return;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            mDialog.show(); //Loading
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login", MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.post(url,params ,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    mDialog.dismiss(); //Loading
                    Toast.makeText(mainview.getContext(), "Driver Details saved Successfully", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(mainview.getContext(), DriverProfileActivity.class);
                    intent.putExtra("position", "Addresses");
                    startActivity(intent);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    mDialog.dismiss(); //Loading
                    Toast.makeText(mainview.getContext(), "Error Uploading File" + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (Exception e) {
            Toast.makeText(mainview.getContext(),e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the profile image as a Base64 string under "ProfileImage" and shows it. A missing
     * key decodes to an empty array, decodeByteArray then returns null, and the view is cleared.
     * This request does not use the loading dialog.
     */
    private void ViewDocument() {
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sp = mainview.getContext().getSharedPreferences("Login",MODE_PRIVATE);
        String token = sp.getString("Token","");
        client.addHeader("Authorization", "Bearer " + token);
        String Url = getResources().getString(R.string.web_api_url) + "drivers/driverProfileImage";
        client.get(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                byte[] decodedString = Base64.decode(response.optString("ProfileImage"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ImageView imgView = (ImageView) mainview.findViewById(R.id.imgView);
                imgView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Toast.makeText(mainview.getContext(), "Error displaying image: " + (response != null ? response.optString("Message") : throwable.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the spinner from the server list with one extra leading entry. Three server methods
     * give an array of 4: position 0 is the opt-out entry with value 0, and the server items sit
     * at positions 1 to 3 in the order received.
     */
    private void funSetCommunicationMethod(final int commid) {

        String url = getResources().getString(R.string.web_api_url) +"CommunicationMethods";
        AsyncHttpClient client = new AsyncHttpClient();

        try {
            SharedPreferences sp = mainview.getContext().getSharedPreferences("Login",MODE_PRIVATE); //Load from cache
            String token = sp.getString("Token","");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        JSONArray descriptions = response.getJSONArray("CommunicationMethods");
                        commMethod = new SpinnerItem[descriptions.length() + 1];

                        commMethod[0] = new SpinnerItem();
                        commMethod[0].setVal(0);
                        commMethod[0].setText("Opt Out Critical Only");

                        for (int i = 0; i < descriptions.length(); i++) {
                            commMethod[i + 1] = new SpinnerItem();
                            JSONObject dclass = descriptions.getJSONObject(i);
                            if (dclass.has("CommunicationMethodId")) {
                                commMethod[i + 1].setVal(dclass.getInt("CommunicationMethodId"));
                            }
                            if (dclass.has("CommunicationMethodName")) {
                                commMethod[i + 1].setText(dclass.getString("CommunicationMethodName"));
                            }
                        }

                        SpinAdapter dcadapter = new SpinAdapter(mainview.getContext(), android.R.layout.simple_spinner_item, commMethod);
                        Spinner spinner_commMethod = (Spinner) mainview.findViewById(R.id.commMethod);
                        spinner_commMethod.setAdapter(dcadapter);

                        // With 0 no selection is made. The spinner then shows position 0, which is
                        // already the opt-out entry with value 0.
                        if (commid != 0) {
                            int spinnerPosition = dcadapter.getPositionbyVal(commid);
                            spinner_commMethod.setSelection(spinnerPosition);
                        }

                    }
                    catch (org.json.JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Same session handling as the other loaders, but with no toast and no dialog,
                    // because this request runs without the loading dialog.
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            funSetCommunicationMethod(commid);
                        }
                        else {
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

        }
        catch (Exception e) {
            Toast.makeText(mainview.getContext(),"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs the download on a worker thread, since HttpURLConnection may not block the main thread.
     * The flag drops repeat clicks while a download is running.
     */
    void OpenPDF(){
        if (downloading) {
            return;
        }
        downloading = true;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                //Get pdf file from server
                File pdfFile = downloadAndOpenPDF();
                // Cleared before the viewer opens, so a failed or finished download lets the next
                // click start again.
                downloading = false;
                if (pdfFile == null) {
                    return;
                }
                Uri path = Uri.fromFile(pdfFile);
                try {
                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                    objIntent.setDataAndType(path, "application/pdf");
                    objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(objIntent);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles application/pdf. The message is posted
                    // through setTextError because this is the worker thread.
                    setTextError("No Application available to view PDF.", Color.RED);
                }
            }
        });
        thread.start();
    }

    /**
     * Downloads the report for DriverId into "BBH/Driver<id>.pdf" on external storage, replacing
     * any earlier copy, and posts progress as it goes. It returns the file only when the read loop
     * finishes without an exception, and null otherwise.
     */
    private File downloadAndOpenPDF() {
        String dwnload_file_path = getResources().getString(R.string.web_report_url) + "DriverProfileApplicationReport.aspx?DriverId=" + DriverId;
        HttpURLConnection urlConnection = null;
        File file = null;
        boolean complete = false;
        try {
            URL url = new URL(dwnload_file_path);
            urlConnection = (HttpURLConnection) url.openConnection();

            String extStorageDirectory = Environment.getExternalStorageDirectory()
                    .toString();
            File folder = new File(extStorageDirectory, "BBH");
            folder.mkdir();
            file = new File(folder, "Driver" + DriverId + ".pdf");

            try {
                // If the file cannot be created, the error is shown, but the method goes on, and
                // the FileOutputStream below then decides whether the download can proceed.
                file.createNewFile();
            } catch (IOException e) {
                setTextError("Some error occured try again.", Color.RED);
                e.printStackTrace();
            }
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            try {
                fileOutput = new FileOutputStream(file);
                inputStream = urlConnection.getInputStream();
                totalsize = urlConnection.getContentLength();
                downloadedSize = 0;
                setText("Starting PDF download...");
                byte[] buffer = new byte[1024*1024];
                int bufferLength = 0;
                // Reads in chunks of up to 1 MiB until read returns -1. For example, with a total
                // of 2097152 bytes, after the first 1048576 bytes the label shows "2048 KB" and
                // "50% complete". With an unknown length the percentage stays at 0 and the size
                // shown is the amount downloaded so far.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    per = totalsize > 0 ? ((float) downloadedSize / totalsize) * 100 : 0;
                    setText("Total PDF File size  : "
                            + ((totalsize > 0 ? totalsize : downloadedSize) / 1024)
                            + " KB\n\nDownloading PDF " + (int) per
                            + "% complete");
                }
                fileOutput.close();
                setText("Download Complete.");
                complete = true;
            } catch (MalformedURLException e) {
                setTextError("Some error occured try again.", Color.RED);
            } catch (IOException e) {
                setTextError("Some error occured try again.", Color.RED);
            } finally {
                try {
                    if (fileOutput != null) fileOutput.close();
                } catch (IOException e) {
                }
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                }
                // Runs whether or not the transfer succeeded, so the connection is released on
                // every path after it was opened.
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            setTextError("Some error occured try again.", Color.RED);
        } catch (IOException e) {
            setTextError("Some error occured try again.", Color.RED);
        } catch (Exception e) {
            setTextError("Failed to download file. Please check your internet connection.", Color.RED);
        }
        return complete ? file : null;
    }

    /**
     * Posts to the UI thread because it is called from the download thread. The colour stays on
     * the label, since setText never resets it.
     */
    void setTextError(final String message, final int color){
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                text_loading.setTextColor(color);
                text_loading.setText(message);
            }
        });
    }

    /**
     * Same UI-thread hop as setTextError, but it changes only the text.
     */
    void setText(final String txt){
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                text_loading.setText(txt);
            }
        });
    }

    /**
     * Prompts for READ_EXTERNAL_STORAGE with request code 23. The rationale branch is empty, so
     * the prompt is shown whether or not the user declined before.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)){
            //If the user has denied the permission previously your code will come to this block
            //Here you can explain why you need this permission
        }

        //And finally ask for the permission
        ActivityCompat.requestPermissions(getActivity(),new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},STORAGE_PERMISSION_CODE);
    }

    /**
     * Opens the gallery only when request 23 comes back granted. A denial or an empty result does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if(requestCode == STORAGE_PERMISSION_CODE){

            //If permission is granted
            if(grantResults.length >0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED){

                loadImagefromGallery();
            }
        }
    }
}
