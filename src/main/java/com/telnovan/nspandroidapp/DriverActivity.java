/*
 * Shows one driver's profile and lets the user download and open that driver's PDF report.
 * onCreate reads DriverId from the "jsonObject" intent extra. GetDriverDetail then fetches the
 * driver record with the saved login token and passes the JSON to SetDetails, which fills the text
 * views. The View DQ button sets text_loading and calls OpenPDF, which runs downloadAndOpenPDF on
 * a worker thread. Progress and error text reach the screen only through setText and setTextError,
 * which post to the UI thread, and DriverId is shared by the detail URL and the report URL.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverActivity extends MainActivity {

    /**
     * Raw JSON string passed in under the "jsonObject" extra; onCreate parses it only to pull out
     * DriverId.
     */
    String strJsonobj;
    /**
     * Non-cancelable "Loading" dialog, shown for each detail request and dismissed in both the
     * success and failure callbacks.
     */
    ProgressDialog mDialog;
    /**
     * Stays 0 when the extra has no DriverId or is not valid JSON, and then both the detail URL
     * and the report URL are built with 0.
     */
    int DriverId = 0;
    /**
     * Status line for the report download. It is looked up only when the button is tapped, so
     * setText and setTextError need that tap to have happened first.
     */
    TextView text_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver);
        setMenu();

        strJsonobj = getIntent().getExtras().getString("jsonObject");

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // If parsing fails, the stack trace is printed and the detail request below still goes out
        // with DriverId 0.
        try {
            JSONObject json = new JSONObject(strJsonobj);
            if(json.has("DriverId"))
            {
                DriverId = json.optInt("DriverId");
            }

        }catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        // Nothing is inserted between the resource string and "viewDrivers/", so the resource
        // supplies any separator; DriverId 42 appends "viewDrivers/42".
        String url = getResources().getString(R.string.web_api_url) + "viewDrivers/" + DriverId;
        GetDriverDetail(url);

        Button btnViewDQ = (Button) findViewById(R.id.btnViewDQ);
        btnViewDQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is found here rather than in onCreate, so the progress updates that
                // OpenPDF triggers write into this reference.
                text_loading = (TextView) DriverActivity.this.findViewById(R.id.download_msg);
                OpenPDF();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is read and discarded; every selection is handled by the parent class.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends an authorized GET and passes the JSON answer to SetDetails. The token comes from the
     * "Login" preferences, or is empty if none was saved. On 440 it repeats the same request if
     * Common's checkLogin returns true, so each further 440 causes another round; otherwise, and
     * on 401, it opens LoginActivity. The catch covers only errors raised while the request is
     * being set up, not the asynchronous response.
     */
    private void GetDriverDetail(final String url)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences ref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = ref.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    mDialog.dismiss();
                    SetDetails(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // This toast appears for every failure, including 440 and 401, before the
                    // branching below.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if(statusCode == 440)
                    {
                        if(chklogin.checkLogin())
                        {
                            GetDriverDetail(url);
                        }else
                        {
                            Intent intent  = new Intent(DriverActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401)
                    {
                        Intent intent  = new Intent(DriverActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });

        }catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies fields from the driver JSON into locals, then into the text views. Each string field
     * is read only if its key is present, and the text "null", which getString returns for a JSON
     * null, becomes empty. All parsing sits in one try with an empty catch. The first exception
     * leaves the remaining locals at "", but the views are still set from whatever was already
     * read.
     */
    public void SetDetails(JSONObject jsonObject)
    {
        String Name = "";
        String Suffix = "";
        String NickName = "";
        String DriverType = "";
        String Location = "";

        String DriverClass = "";
        String DotNo = "";
        String Motor = "";
        String Team = "";
        String Skills = "";
        String Equipment = "";
        String Endorsement = "";
        try {
            if (jsonObject.has("FirstName")) {

                if (jsonObject.getString("FirstName").toString().equals("null")) {
                    Name = "";
                } else {
                    Name = jsonObject.getString("FirstName");
                }

                // A missing MiddleName reads as empty. LastName is read without a has() check, so a
                // missing key throws and ends parsing. FirstName "Ann", MiddleName null and LastName
                // "Lee" give "Ann  Lee", with two spaces.
                Name += " " + (jsonObject.optString("MiddleName").equals("null") ? "" : jsonObject.optString("MiddleName"));
                Name += " " + (jsonObject.getString("LastName").toString().equals("null") ? "" : jsonObject.getString("LastName"));
            }

            // optJSONObject returns null when DriverType is absent or not an object, so a null
            // value just skips this block. DriverClass below uses has() instead, so a JSON null
            // there throws at getJSONObject and ends parsing.
            if (jsonObject.optJSONObject("DriverType") != null) {

                if (jsonObject.getJSONObject("DriverType").getString("DriverTypeName").toString().equals("null")) {
                    DriverType = "";
                } else {
                    DriverType = jsonObject.getJSONObject("DriverType").getString("DriverTypeName");
                }
            }

            if (jsonObject.has("DriverClass")) {

                if (jsonObject.getJSONObject("DriverClass").getString("DriverClassName").toString().equals("null")) {
                    DriverClass = "";
                } else {
                    DriverClass = jsonObject.getJSONObject("DriverClass").getString("DriverClassName");
                }
            }

            if (jsonObject.has("Suffix")) {

                if (jsonObject.getString("Suffix").toString().equals("null")) {
                    Suffix = "";
                } else {
                    Suffix = jsonObject.getString("Suffix");
                }
            }


            // MaidenName is what fills the nickname view.
            if (jsonObject.has("MaidenName")) {

                if (jsonObject.getString("MaidenName").toString().equals("null")) {
                    NickName = "";
                } else {
                    NickName = jsonObject.getString("MaidenName");
                }
            }

            if (jsonObject.has("DotNumber")) {

                if (jsonObject.getString("DotNumber").toString().equals("null")) {
                    DotNo = "";
                } else {
                    DotNo = jsonObject.getString("DotNumber");
                }
            }

            if (jsonObject.has("MotorCarrierNumber")) {

                if (jsonObject.getString("MotorCarrierNumber").toString().equals("null")) {
                    Motor = "";
                } else {
                    Motor = jsonObject.getString("MotorCarrierNumber");
                }
            }

            if (jsonObject.has("IsTeamDriver")) {


                // A JSON null maps to false, so Team shows "No". A missing key leaves Team empty.
                Boolean teamdriver = jsonObject.getString("IsTeamDriver").toString().equals("null") ? false : jsonObject.getBoolean("IsTeamDriver");
                if (teamdriver) {
                    Team = "Yes";
                } else {
                    Team = "No";
                }
            }

            if (jsonObject.has("ExperienceSkillSet")) {

                if (jsonObject.getString("ExperienceSkillSet").toString().equals("null")) {
                    Skills = "";
                } else {
                    Skills = jsonObject.getString("ExperienceSkillSet");
                }
            }

            if (jsonObject.has("ExperienceEquipment")) {

                if (jsonObject.getString("ExperienceEquipment").toString().equals("null")) {
                    Equipment = "";
                } else {
                    Equipment = jsonObject.getString("ExperienceEquipment");
                }
            }

            if (jsonObject.has("ExperienceEndorsement")) {

                if (jsonObject.getString("ExperienceEndorsement").toString().equals("null")) {
                    Endorsement = "";
                } else {
                    Endorsement = jsonObject.getString("ExperienceEndorsement");
                }
            }

            if (jsonObject.has("CurrentAddress")) {
                // optString gives "" for missing parts, so an address with only City "Austin"
                // shows "Austin, , ".
                Location = jsonObject.getJSONObject("CurrentAddress").optString("City") + ", " + jsonObject.getJSONObject("CurrentAddress").optString("StateCode") + ", " + jsonObject.getJSONObject("CurrentAddress").optString("ZipCode");

            }

        } catch (Exception ex) {

        }

        // The view updates sit outside the try, so they run even when parsing stopped early.
        TextView text_name = (TextView) findViewById(R.id.text_name);
        text_name.setText(Name);

        TextView text_suffix = (TextView) findViewById(R.id.text_suffix);
        text_suffix.setText(Suffix);

        TextView text_nickname = (TextView) findViewById(R.id.text_nickname);
        text_nickname.setText(NickName);

        TextView text_type = (TextView) findViewById(R.id.text_type);
        text_type.setText(DriverType);

        TextView text_loc = (TextView) findViewById(R.id.text_loc);
        text_loc.setText(Location);

        TextView text_dot = (TextView) findViewById(R.id.text_dot);
        text_dot.setText(DotNo);

        TextView text_motor = (TextView) findViewById(R.id.text_motor);
        text_motor.setText(Motor);

        TextView text_class = (TextView) findViewById(R.id.text_class);
        text_class.setText(DriverClass);

        TextView text_team = (TextView) findViewById(R.id.text_team);
        text_team.setText(Team);

        TextView text_skills = (TextView) findViewById(R.id.text_skills);
        text_skills.setText(Skills);

        TextView text_equipment = (TextView) findViewById(R.id.text_equipment);
        text_equipment.setText(Equipment);

        TextView text_endorsement = (TextView) findViewById(R.id.text_endorsement);
        text_endorsement.setText(Endorsement);


    }


    /**
     * Download progress state, reset to 0 at the start of each downloadAndOpenPDF call and updated
     * per chunk read.
     */
    int downloadedSize = 0;
    float per = 0;
    /**
     * Content length reported by the server, or -1 when it is unknown.
     */
    int totalsize;
    /**
     * True while a report download is running, so a second tap does not start another one.
     */
    volatile boolean downloading = false;

    // Downloads the report on a background thread, then opens it in a PDF viewer
    void OpenPDF()
    {
        // OpenPDF is called from the button's click handler on the UI thread, so the flag is
        // checked and set there and cleared by the worker.
        if (downloading) {
            return;
        }
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run () {
                File file;
                try {
                    file = downloadAndOpenPDF();
                } finally {
                    // Cleared in finally so a failed download still allows another tap; it is
                    // cleared before the viewer is launched.
                    downloading = false;
                }
                // A null result means downloadAndOpenPDF has already put an error message on
                // screen.
                if (file == null) {
                    return;
                }
                Uri path = Uri.fromFile(file);
                try {
                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                    objIntent.setDataAndType(path, "application/pdf");
                    objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(objIntent);

                }
                catch (ActivityNotFoundException e) {
                    setTextError("No Application available to view PDF.", Color.RED);
                }
            }
        }).start();
    }


    /**
     * Streams the driver's report into BBH/Driver<id>.pdf under external storage and returns that
     * file, or returns null after showing an error. It only downloads, and OpenPDF does the
     * opening. The stream, the file and the connection are closed in finally on every path.
     * DriverId 7 writes BBH/Driver7.pdf, and FileOutputStream truncates any earlier copy.
     */
    private File downloadAndOpenPDF() {
        String dwnload_file_path = getResources().getString(R.string.web_report_url) + "DriverProfileApplicationReport.aspx?DriverId=" + DriverId;
        File tempFile = null;
        URL url = null;
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        InputStream is = null;
        downloadedSize = 0;
        try {
            url = new URL(dwnload_file_path);
            connection = (HttpURLConnection) url.openConnection();
            String path = Environment.getExternalStorageDirectory()
                    .toString();
            File fileBase = new File(path, "BBH");
            // The result of mkdir is ignored, so a folder that already exists returns false and
            // the code carries on.
            fileBase.mkdir();
            tempFile = new File(fileBase, "Driver" + DriverId + ".pdf");
            try {
                // A failure here only shows a message. The FileOutputStream below then tries to
                // open the file itself, and if that fails it lands in the IOException catch.
                tempFile.createNewFile();
            } catch (IOException e) {
                setTextError("Some error occured try again.", Color.RED);
                e.printStackTrace();
            }
            fos = new FileOutputStream(tempFile);
            is = connection.getInputStream();
            //this will be useful to display download percentage
            //might be -1: server did not report the length
            totalsize = connection.getContentLength();
            setText("Starting PDF download...");

            byte[] buffer = new byte[1024*1024];// 1 MB buffer
            int len1 = 0;
            while ((len1 = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
                downloadedSize += len1;
                // With totalsize 2,000,000 and 500,000 bytes read, per is 25.0. With an unknown
                // length (-1), per stays 0.
                per = totalsize > 0 ? ((float)downloadedSize/totalsize) * 100 : 0;
                // Integer division in KB, so 2,000,000 bytes gives 1953; with an unknown length
                // the bytes read so far are shown instead.
                final int total = (totalsize > 0 ? totalsize : downloadedSize)/1024;
                final int downloaded = (int)per;

                setText("Total PDF File size  : " + total + " KB\n\nDownloading PDF " + downloaded + "% complete");
            }
            // Closed here so the file is complete before it is returned; the second close in
            // finally has no further effect.
            fos.close();
            setText("Download Complete.");

            // The finally block still runs before this value leaves the method.
            return tempFile;
        } catch (MalformedURLException e) {
            setTextError("Some error occured try again.", Color.RED);
        } catch (IOException e) {
            setTextError("Some error occured try again.", Color.RED);
        }
        catch (Exception ex)
        {
            // Catches anything the two catches above do not, such as a RuntimeException.
            setTextError("Failed to download file. Please check your internet connection.", Color.RED);
        }
        finally
        {
            if (fos != null) {
                try { fos.close(); } catch (IOException e) { }
            }
            if (is != null) {
                try { is.close(); } catch (IOException e) { }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Posts to the UI thread because it is called from the download thread. setText never resets
     * the color, so later status text keeps this color.
     */
    void setTextError(final String message,final int color){
        runOnUiThread(new Runnable() {
            public void run() {
                text_loading.setTextColor(color);
                text_loading.setText(message);
            }
        });
    }
    /**
     * Posts the same way as setTextError but changes only the text.
     */
    void setText(final String txt){
        runOnUiThread(new Runnable() {
            public void run() {
                text_loading.setText(txt);
            }
        });
    }
}
