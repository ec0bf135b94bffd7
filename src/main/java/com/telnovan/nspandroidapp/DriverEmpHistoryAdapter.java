/*
 * Shows a driver's employment-history records as list rows and handles the edit, delete and VOE
 * report actions on each row. `updateData` swaps in a `JSONArray`. `getView` copies each record's
 * fields into a recycled row and gives its three buttons new listeners. Edit opens
 * `DriverEmploymentHistoryEditActivity` with the driver and record ids. Delete asks for
 * confirmation, then sends a bearer-token DELETE and reopens `DriverProfileActivity` on success.
 * VOE runs a background thread that saves a PDF report to external storage and asks the system to
 * view it, posting progress to the `text_loading` view through `mActivity`'s UI thread.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class DriverEmpHistoryAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Starts as an empty array, so `getCount` returns 0 and the list is blank until `updateData`
     * supplies data.
     */
    JSONArray mJsonArray;
    /**
     * `mActivity` and `text_loading` exist so the download thread can post status text back onto
     * the UI thread via `setText` and `setTextError`.
     */
    Activity mActivity;
    TextView text_loading;
    /**
     * Shared across rows: each `getView` call that finds a readable `DriverId` overwrites it, and
     * `EditEmpHistory` sends whatever value it holds at click time.
     */
    int DriverId;
    public DriverEmpHistoryAdapter(Context context, LayoutInflater inflater,Activity mAct,TextView mTex) {
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();
        mActivity = mAct;
        text_loading=mTex;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // `optJSONObject` returns null rather than throwing when the entry at this position is
        // missing or not a JSON object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int i) {
        // Rows have no stable id of their own, so the position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when the list offers no recycled view; the `ViewHolder`
        // stored as the view's tag means the `findViewById` lookups run once per row view, not
        // once per bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_emp_history_row_detail, null);
            holder = new ViewHolder();
            holder.text_empname = (TextView) convertView.findViewById(R.id.text_empname);
            holder.text_add = (TextView) convertView.findViewById(R.id.text_add);
            holder.text_city = (TextView) convertView.findViewById(R.id.text_city);
            holder.text_state = (TextView) convertView.findViewById(R.id.text_state);
            holder.text_zip = (TextView) convertView.findViewById(R.id.text_zip);
            holder.text_supervisior = (TextView) convertView.findViewById(R.id.text_supervisior);
            holder.text_phone = (TextView) convertView.findViewById(R.id.text_phone);
            holder.text_position = (TextView) convertView.findViewById(R.id.text_position);
            holder.text_current = (TextView) convertView.findViewById(R.id.text_current);
            holder.text_sdate = (TextView) convertView.findViewById(R.id.text_sdate);
            holder.text_edate = (TextView) convertView.findViewById(R.id.text_edate);
            holder.text_reason = (TextView) convertView.findViewById(R.id.text_reason);
            holder.btn_edit = (ImageButton) convertView.findViewById(R.id.btn_edit);
            holder.btn_voe = (TextView) convertView.findViewById(R.id.btn_voe);
            holder.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = (JSONObject) getItem(position);
        //data bind with screen
        int DriverEmploymentHistoryId=0;
        String text_empname="";
        String text_add="";
        String text_city="";
        String text_state="";
        String text_zip="";
        String text_supervisior="";
        String text_phone="";
        String text_position="";
        String text_current="";
        String text_sdate="";
        String text_edate="";
        String text_reason="";
        // `getInt` throws when the value is not numeric; the empty catch leaves the id at 0, which
        // then goes into the delete URL and report request.
        if(jsonObject.has("DriverEmploymentHistoryId")){
            try {
                DriverEmploymentHistoryId=jsonObject.getInt("DriverEmploymentHistoryId");
            } catch (Exception ex) {}
        }
        if(jsonObject.has("DriverId")){
            try {
                DriverId=jsonObject.getInt("DriverId");
            } catch (Exception ex) {}
        }
        if(jsonObject.has("EmployerName")){
            try {
                // With org.json, a JSON null reads back as the text "null", so this test blanks
                // both real nulls and a literal "null" string; the same pattern repeats for each
                // field below.
                if(jsonObject.getString("EmployerName").toString().equals("null")){
                    text_empname="";
                } else {
                    text_empname=jsonObject.getString("EmployerName");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("EmployerAddress")){
            try {
                if(jsonObject.getString("EmployerAddress").toString().equals("null")){
                    text_add="";
                } else {
                    text_add=jsonObject.getString("EmployerAddress");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("EmployerCity")){
            try {
                if(jsonObject.optString("EmployerCity").toString().equals("null")){
                    text_city="";
                } else {
                    text_city=jsonObject.getString("EmployerCity");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("EmployerState")){
            try {
                if(jsonObject.optString("EmployerState").toString().equals("null")){
                    text_state="";
                } else {
                    text_state=jsonObject.getString("EmployerState");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("EmployerZip")){
            try {
                if(jsonObject.optString("EmployerZip").toString().equals("null")){
                    text_zip="";
                } else {
                    text_zip=jsonObject.getString("EmployerZip");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("EmployerSupervisor")){
            try {
                if(jsonObject.optString("EmployerSupervisor").toString().equals("null")){
                    text_supervisior="";
                } else {
                    text_supervisior=jsonObject.getString("EmployerSupervisor");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("EmployerPhone")){
            try {
                if(jsonObject.optString("EmployerPhone").toString().equals("null")){
                    text_phone="";
                } else {
                    text_phone=jsonObject.getString("EmployerPhone");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("PositionHeld")){
            try {
                if(jsonObject.optString("PositionHeld").toString().equals("null")){
                    text_position="";
                } else {
                    text_position=jsonObject.getString("PositionHeld");
                }
            } catch (Exception ex) {}
        }
        if(jsonObject.has("ReasonForLeaving")){
            try {
                if(jsonObject.optString("ReasonForLeaving").toString().equals("null")){
                    text_reason="";
                } else {
                    text_reason=jsonObject.getString("ReasonForLeaving");
                }
            } catch (Exception ex) {}
        }
        // `optBoolean` accepts `true` or the string "true" in any case, so any other value gives
        // "No". When the key is absent, the field stays empty rather than "No".
        if(jsonObject.has("IsCurent")){
            try {
                if(jsonObject.optString("IsCurent").toString().equals("null")){
                    text_current="No";
                } else {
                    if(jsonObject.optBoolean("IsCurent"))
                    {text_current="Yes";}
                    else {text_current="No";}
                }
            } catch (Exception ex) {}
        }
        // Builds "month/year": month 3 and year 2015 give "3/2015", a null month with year 2015
        // gives "/2015", and both null give "/", which is cleared to "". A missing year key reads
        // as "", so month 3 alone gives "3/". Without a start-month key, nothing is shown even if
        // a year exists.
        if(jsonObject.has("EmploymentStartMonth")){
            try {
                if(jsonObject.optString("EmploymentStartMonth").toString().equals("null")){
                    text_sdate="";
                } else {
                    text_sdate=jsonObject.getString("EmploymentStartMonth");
                }
                text_sdate=text_sdate+"/";
                text_sdate=text_sdate+((jsonObject.optString("EmploymentStartYear").toString().equals("null"))?"":jsonObject.getString("EmploymentStartYear"));
                if(text_sdate.equals("/")){text_sdate="";}
            } catch (Exception ex) {}
        }

        // Same month/year assembly as the start date, using the end-month and end-year keys.
        if(jsonObject.has("EmploymentEndMonth")){
            try {
                if(jsonObject.optString("EmploymentEndMonth").toString().equals("null")){
                    text_edate="";
                } else {
                    text_edate=jsonObject.getString("EmploymentEndMonth");
                }
                text_edate=text_edate+"/";
                text_edate=text_edate+((jsonObject.optString("EmploymentEndYear").toString().equals("null"))?"":jsonObject.getString("EmploymentEndYear"));
                if(text_edate.equals("/")){text_edate="";}
            } catch (Exception ex) {}
        }
        holder.text_empname.setText(text_empname);
        holder.text_add.setText(text_add);
        holder.text_city.setText(text_city);
        holder.text_state.setText(text_state);
        holder.text_zip.setText(text_zip);
        holder.text_supervisior.setText(text_supervisior);
        holder.text_phone.setText(text_phone);
        holder.text_position.setText(text_position);
        holder.text_current.setText(text_current);
        holder.text_sdate.setText(text_sdate);
        holder.text_edate.setText(text_edate);
        holder.text_reason.setText(text_reason);
        // A final copy is needed so the anonymous listeners can capture this row's id.
        final int DriverEmpHistoryId = DriverEmploymentHistoryId;
        // Listeners are reassigned on every bind, so a recycled row's buttons always act on the
        // record currently shown in it.
        holder.btn_voe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewEmpHistory(v,DriverEmpHistoryId);
            }
        });
        holder.btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditEmpHistory(v,DriverEmpHistoryId);
            }
        });
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh confirmation dialog is built on each tap. OK deletes and then dismisses;
                // Cancel only dismisses.
                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Driver Profile");

                Button bt=(Button)dialog.findViewById(R.id.btn_OK);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteEmpHistory(v,DriverEmpHistoryId);
                        dialog.dismiss();
                    }
                });
                Button bt1=(Button)dialog.findViewById(R.id.btn_cancel);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        return convertView;
    }

    /**
     * Stores the given array by reference and calls `notifyDataSetChanged`, so the list asks again
     * for `getCount` and visible rows.
     */
    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }
    private void DeleteEmpHistory(View v,int DriverEmpHistoryId) {
        // The record id is appended as a path segment; id 12 gives web_api_url +
        // "drivers/driverEmploymentHistory/12".
        String url=v.getResources().getString(R.string.web_api_url) + "drivers/driverEmploymentHistory/"+DriverEmpHistoryId;
        FunDelete(v,url);
    }
    private void ViewEmpHistory(View v,int DriverEmpHistoryId) {
        OpenPDF(v,DriverEmpHistoryId);
    }
    private void EditEmpHistory(View v,int DriverEmpHistoryId) {
        // Sends the shared `DriverId` field together with this row's record id.
        Intent intent = new Intent(mContext, DriverEmploymentHistoryEditActivity.class);
        intent.putExtra("DriverId", DriverId);
        intent.putExtra("DriverEmploymentHistoryId", DriverEmpHistoryId);
        mContext.startActivity(intent);
    }
    /**
     * Sends the DELETE with the token saved under "Token" in the "Login" preferences; a missing
     * token yields the header "Bearer " with nothing after it.
     */
    private void FunDelete(final View v,String Url) {
        AsyncHttpClient client = new AsyncHttpClient();
        //Read Values from preferances
        SharedPreferences sharedpreferences = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String token = sharedpreferences.getString("Token", "");
        //set to header
        client.addHeader("Authorization", "Bearer " + token);
        client.delete(Url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatus, Header[] headers, JSONObject response) {
                // On success, it shows a toast and starts `DriverProfileActivity` with position
                // "Employment History", so the list is rebuilt from the server rather than edited
                // locally.
                Toast.makeText(v.getContext(), "Record deleted successfully", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(mContext, DriverProfileActivity.class);
                intent.putExtra("position","Employment History");
                mContext.startActivity(intent);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                // A JSON error body, if any, is appended to the toast; otherwise only the fixed
                // message shows.
                Toast.makeText(v.getContext(), "Error deleting record."+ (response != null ? response.toString() : ""), Toast.LENGTH_SHORT).show();
            }
        });

    }
    // ============================file download and open from server code============================

    void OpenPDF(View v,final int DriverEmploymentHistoryId) {
        // Use a Thread to write PDF file to disk.
        new Thread(new Runnable() {
            public void run() {
                // Runs off the UI thread because the download below does blocking network and file
                // I/O; status updates are posted back through `runOnUiThread`.
                setText(""); // Clear status text.
                File file = downloadAndOpenPDF(DriverEmploymentHistoryId);
                // Null means the download failed; the error text has already been posted, so
                // nothing is opened.
                if (file == null) return;
                Uri path = Uri.fromFile(file);
                try{
                    Intent pdftintent = new Intent(Intent.ACTION_VIEW);
                    pdftintent.setDataAndType(path, "application/pdf");
                    pdftintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(pdftintent);
                }
                catch (ActivityNotFoundException e){
                    setTextError("No Application available to view PDF.", Color.RED);
                }

            }
        }).start();
    }

    /**
     * The report is requested with the record id as the `EmployeeHistoryId` query value and saved
     * as BBH/VOE<id>.pdf under external storage. A later download of the same record reopens and
     * truncates that file, since `FileOutputStream` starts it empty.
     */
    private File downloadAndOpenPDF(int DriverEmploymentHistoryId) {
        String dwnload_file_path = mContext.getResources().getString(R.string.web_report_url) + "DriverProfileEmployerVOEReport.aspx?EmployeeHistoryId="+DriverEmploymentHistoryId;
        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;
        File file = null;
        try {
            url = new URL(dwnload_file_path);
            urlConnection = (HttpURLConnection) url.openConnection();
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File folder = new File(extStorageDirectory, "BBH");
            // The result of `mkdir` is ignored, so an existing BBH folder is simply reused.
            folder.mkdir();
            file = new File(folder, "VOE"+DriverEmploymentHistoryId+".pdf");
            try {
                // A failure here is only logged; the `FileOutputStream` below creates the file
                // itself or throws, which the outer catch blocks report.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileOutput = new FileOutputStream(file);
            inputStream = urlConnection.getInputStream();
            // The data is copied through a 1 MiB buffer until `read` returns -1 at end of stream.
            byte[] buffer= new byte[1048576];
            int bufferLength = 0;
            setText(("Starting VOE download..."));
            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            // The file is closed before "Download Complete" is posted, so the data is written out
            // before the viewer opens it.
            fileOutput.close();
            setText("Download Complete.");
            return file;
        } catch (MalformedURLException e1) {
            setTextError("Some error occured try again.", Color.RED);
        } catch (IOException e1) {
            setTextError("Some error occured try again.", Color.RED);
        }
        catch (Exception e) {
            setTextError("Failed to download file. Please check your internet connection.", Color.RED);
        } finally {
            try {
                if (fileOutput != null) fileOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

        // On failure this returns null, so no empty or partial file is opened.
        return null;
    }
    /**
     * Both helpers post to the UI thread because `downloadAndOpenPDF` calls them from the worker
     * thread. The colour set here is never reset by `setText`, so later status text keeps it.
     */
    void setTextError(final String message,final int color){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                text_loading.setTextColor(color);
                text_loading.setText(message);
            }
        });
    }
    void setText(final String txt){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                text_loading.setText(txt);
            }
        });
    }

    /**
     * Caches one row's child views; `btn_voe` is held as a `TextView`, matching the cast in
     * `getView`.
     */
    private static class ViewHolder {
        public TextView text_empname;
        public TextView text_add;
        public TextView text_city;
        public TextView text_state;
        public TextView text_zip;
        public TextView text_supervisior;
        public TextView text_phone;
        public TextView text_position;
        public TextView text_current;
        public TextView text_sdate;
        public TextView text_edate;
        public TextView text_reason;
        public ImageButton btn_edit;
        public TextView btn_voe;
        public ImageButton btn_delete;
    }
}
