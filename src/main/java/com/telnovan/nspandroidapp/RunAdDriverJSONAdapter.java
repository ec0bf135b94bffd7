/*
 * A list adapter showing the drivers who responded to a run, taken from a JSON array. Each row
 * shows the driver's name, id, formatted response date and comment, in bold until the carrier has
 * viewed the response. Tapping a row's view link sends a PUT that marks the response as viewed and
 * opens the driver quick view. Checkboxes collect driver ids in SelectedIds; updateData clears
 * that list and getSelectedIds exposes it. OpenPDF downloads a driver report on a background
 * thread into external storage, posts progress to a TextView through the activity's UI thread, and
 * then asks the system to open the file.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RunAdDriverJSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Starts empty, so the list shows no rows until updateData supplies data.
     */
    JSONArray mJsonArray;
    String jsonObject;
    /**
     * Download progress state, written on the PDF thread: downloadedSize adds up the bytes read,
     * and per is their percentage of totalsize.
     */
    int downloadedSize = 0;
    int totalsize;
    float per = 0;
    String type;
    String Url;
    /**
     * Holds boxed driver ids so that remove(Object) deletes by value and not by index.
     */
    ArrayList<Integer> SelectedIds = new ArrayList<Integer>();
    int RunId;
    Activity mActivity;
    /**
     * The label that setText and setTextError update through mActivity's UI thread.
     */
    TextView text_loading;
    /**
     * The value "RunAd" hides the row checkboxes; any other value shows them.
     */
    String from;

    public RunAdDriverJSONAdapter(Context context, LayoutInflater inflater, int RunId, Activity activity, TextView text, String from){
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();
        this.RunId=RunId;
        this.mActivity = activity;
        this.text_loading = text;
        this.from = from;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position is out of range or the element is not a JSON object.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay tied to a driver when the data is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.run_ad_driver_row_detail, null);

            holder = new ViewHolder();
            holder.text_driver = (TextView) convertView.findViewById(R.id.text_driver);
            holder.lbl_driver = (TextView) convertView.findViewById(R.id.lbl_driver);
            holder.text_driver_id = (TextView) convertView.findViewById(R.id.text_driver_id);
            holder.lbl_accept_date = (TextView) convertView.findViewById(R.id.lbl_accept_date);
            holder.text_accept_date = (TextView) convertView.findViewById(R.id.text_accept_date);
            holder.text_comment = (TextView) convertView.findViewById(R.id.text_comment);
            holder.lbl_comment = (TextView) convertView.findViewById(R.id.lbl_comment);
            holder.text_Viewlink = (TextView) convertView.findViewById(R.id.text_Viewlink);
            holder.chk_driver = (CheckBox) convertView.findViewById(R.id.chk_driver);

            holder.lbl_accept_date.setText("Responded Date :");

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final JSONObject jsonObject = (JSONObject) getItem(position);

        String text_driverid = "";
        String text_comment = "";
        String text_driver = "";

        String text_accept_date = "";

        Boolean IsVisible = false;
        Boolean isViewedByCarrier = false;

        // The name and id are read in sequence. A missing FirstName or LastName leaves both empty,
        // but if only DriverId is missing the name is still shown with an empty id.
        if (jsonObject.has("Driver")) {
            try {
                text_driver = jsonObject.getJSONObject("Driver").getString("FirstName").toString() + " " + jsonObject.getJSONObject("Driver").getString("LastName").toString();
                text_driverid = jsonObject.getJSONObject("Driver").getString("DriverId").toString();
            } catch (Exception e) {
            }
        }

        if (jsonObject.has("RunAcceptedDate")) {

            // optString returns the text "null" for a JSON null, so that literal is mapped to an
            // empty date.
            if (jsonObject.optString("RunAcceptedDate").toString().equals("null")) {
                text_accept_date = "";
            } else {

                text_accept_date = jsonObject.optString("RunAcceptedDate").toString();

            }
            // The "T" separator is replaced with a space to match the input pattern, and the
            // result is rewritten as MM/dd/yyyy. parse reads from the start and ignores trailing
            // text such as fractional seconds. If parsing fails, for example on an empty value,
            // the raw text stays.
            try {
                SimpleDateFormat formatterFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date result = formatterFrom.parse(text_accept_date.replace("T", " "));
                SimpleDateFormat formatterTo = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                String FinalResult = formatterTo.format(result);
                text_accept_date = FinalResult;
            } catch (Exception e) {
            }

        }

        if (jsonObject.has("IsViewedByCarrier")) {

            if (jsonObject.optString("IsViewedByCarrier").toString().equals("null")) {
                isViewedByCarrier = false;
            } else {
                // optBoolean accepts a JSON true or the string "true"; anything else gives false.
                isViewedByCarrier = jsonObject.optBoolean("IsViewedByCarrier");
            }

        }

        if (jsonObject.has("DriverComment")) {

            if (jsonObject.optString("DriverComment").toString().equals("null")) {
                text_comment = "";
            } else {
                text_comment = jsonObject.optString("DriverComment");
            }

        }

        holder.text_driver_id.setText(text_driverid);
        holder.text_driver.setText(text_driver);
        holder.text_accept_date.setText(text_accept_date);
        holder.text_comment.setText(text_comment);

        final String driverid=text_driverid;
        holder.lbl_accept_date.setText("Responded Date :");

        // Both branches style all seven views, because a recycled row would otherwise keep the
        // previous driver's bold or normal style.
        if (isViewedByCarrier) {
            holder.text_Viewlink.setTextAppearance(mContext, R.style.normalText);
            holder.text_comment.setTextAppearance(mContext, R.style.normalText);
            holder.lbl_comment.setTextAppearance(mContext, R.style.normalText);
            holder.lbl_driver.setTextAppearance(mContext, R.style.normalText);
            holder.text_driver.setTextAppearance(mContext, R.style.normalText);
            holder.lbl_accept_date.setTextAppearance(mContext, R.style.normalText);
            holder.text_accept_date.setTextAppearance(mContext, R.style.normalText);
        } else {
            holder.text_Viewlink.setTextAppearance(mContext, R.style.boldText);
            holder.text_comment.setTextAppearance(mContext, R.style.boldText);
            holder.lbl_comment.setTextAppearance(mContext, R.style.boldText);
            holder.lbl_driver.setTextAppearance(mContext, R.style.boldText);
            holder.text_driver.setTextAppearance(mContext, R.style.boldText);
            holder.lbl_accept_date.setTextAppearance(mContext, R.style.boldText);
            holder.text_accept_date.setTextAppearance(mContext, R.style.boldText);
        }

        // Becomes an empty string when absent, and is passed to the quick view as EntityId.
        final String RunReleaseId = jsonObject.optString("RunReleaseId");

        // The quick view opens right away, without waiting for the PUT to finish. The row stays
        // bold until the list is reloaded with the new flag.
        holder.text_Viewlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetViewByCarrier(v,driverid);
                OpenQuickView(v,driverid,RunReleaseId);
            }
        });

        // Kept as an Integer so the listener below calls remove(Object) on SelectedIds.
        final Integer DriverID = Integer.parseInt(driverid);

        // The previous row's listener is detached first, so restoring this driver's checked
        // state does not change SelectedIds.
        holder.chk_driver.setOnCheckedChangeListener(null);
        holder.chk_driver.setChecked(SelectedIds.contains(DriverID));
        holder.chk_driver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SelectedIds.add(DriverID);
                }else{
                    SelectedIds.remove(DriverID);
                }
            }
        });

        // The checkbox is still bound above even when hidden, so the selection state stays
        // consistent for both modes.
        if(from.equals("RunAd")){
            holder.chk_driver.setVisibility(View.GONE);
        }else{
            holder.chk_driver.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        public CheckBox chk_driver;
        public TextView text_driver;
        public TextView lbl_driver;
        public TextView text_driver_id;
        public TextView lbl_accept_date;
        public TextView text_accept_date;
        public TextView text_comment;
        public TextView lbl_comment;
        public TextView text_Viewlink;
    }

    /**
     * Selections are reset after the data is swapped, so rows bound from the new array start
     * unchecked. Any list a caller got earlier from getSelectedIds is no longer updated.
     */
    public void updateData(JSONArray jsonArray) {
        // update the adapter's dataset
        mJsonArray = jsonArray;
        notifyDataSetChanged();
        SelectedIds = new ArrayList<Integer>();
    }

    private void SetViewByCarrier(final View v, String driverid) {

        AsyncHttpClient client = new AsyncHttpClient();

        // For RunId 7 and driver 15, the path is "runsAD/7/viewedByCarrierAD/15" under
        // web_api_url.
        String Url = v.getResources().getString(R.string.web_api_url) + "runsAD/" + RunId + "/viewedByCarrierAD/" + driverid;

        try {
            SharedPreferences sharedpreferences = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = sharedpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);

            // The PUT has no body, and a successful response is ignored; only failures are
            // reported, by toast.
            client.put(Url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    Toast.makeText(v.getContext(), "Error: " + statusCode + " " + e.getMessage(), Toast.LENGTH_LONG).show();

                }
            });
        } catch (Exception e) {
            Toast.makeText(v.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the quick view from the adapter's context, tagged with "RespondedList" as its origin.
     */
    void OpenQuickView(View v, String DriverId, String RunReleaseId) {

        Intent detailIntent = new Intent(mContext, DriverQuickViewActivity.class);
        detailIntent.putExtra("From", "RespondedList");
        detailIntent.putExtra("DriverId", DriverId);
        detailIntent.putExtra("EntityId", RunReleaseId);
        mContext.startActivity(detailIntent);

    }

    /**
     * The download runs on a new thread because network access on the main thread is rejected. A
     * null file means the failure has already been shown, so no viewer is launched.
     */
    void OpenPDF(final View v, final String DriverId) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                File pdfFile = downloadAndOpenPDF(v, DriverId);
                if (pdfFile == null) {
                    return;
                }
                Uri path = Uri.fromFile(pdfFile);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Without an installed PDF viewer, the message is shown in red on the loading
                    // label.
                    setTextError("No Application available to view PDF.", Color.RED);
                }
            }
        });
        t.start();
    }

    private File downloadAndOpenPDF(final View v, final String DriverId) {

        // Reports come from web_report_url, with the driver id passed as a query parameter.
        String dwnload_file_path = v.getResources().getString(R.string.web_report_url) + "DriverProfileApplicationReport.aspx?DriverId=" + DriverId;
        File folder;
        File pdfFile = null;

        try {
            URL url = new URL(dwnload_file_path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            String directoryPath = Environment.getExternalStorageDirectory().toString() ;
            // Files go into a "BBH" folder at the external storage root. mkdir simply returns
            // false when the folder already exists.
            folder = new File(directoryPath, "BBH");
            folder.mkdir();
            // Each driver has one file, "Driver<id>.pdf", which FileOutputStream truncates and
            // rewrites on every download.
            pdfFile = new File(folder, "Driver" + DriverId + ".pdf");

            try {
                // A failure here is only reported; the stream below still tries to open the file
                // and throws into the IOException handler if it cannot.
                pdfFile.createNewFile();
            } catch (IOException e) {
                setTextError("Some error occured try again.", Color.RED);
                e.printStackTrace();
            }
            FileOutputStream fos = new FileOutputStream(pdfFile);
            InputStream in = urlConnection.getInputStream();
            // Returns -1 when the server sends no length.
            totalsize = urlConnection.getContentLength();
            setText("Starting PDF download...");
            byte[] buffer = new byte[1024*1024];
            int bufferLength = 0;

            // read returns -1 at end of stream, which ends the loop.
            while ( (bufferLength = in.read(buffer)) > 0 ) {
                fos.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                // For example, 524288 of 2097152 bytes gives 25, shown with a total of 2048 KB.
                per = ((float)downloadedSize/totalsize) * 100;
                setText("Total PDF File size  : " + (totalsize/1024) + " KB\n\nDownloading PDF " + (int)per + "% complete" );
            }
            fos.close();
            setText("Download Complete.");

        } catch (MalformedURLException e) {
            setTextError("Some error occured try again.", Color.RED);
            return null;
        } catch (IOException e) {
            setTextError("Some error occured try again.", Color.RED);
            return null;
        } catch (Exception e) {
            setTextError("Failed to download file. Please check your internet connection.", Color.RED);
            return null;
        }
        return pdfFile;
    }

    /**
     * Called from the download thread, so the update is posted to the UI thread. The color stays
     * set for later setText calls, which do not reset it.
     */
    void setTextError(final String message, final int color){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                text_loading.setTextColor(color);
                text_loading.setText(message);
            }
        });
    }

    /**
     * Returns the live list, not a copy, so it reflects checkbox changes until the next
     * updateData.
     */
    public ArrayList<Integer> getSelectedIds(){
        return SelectedIds;
    }

    void setText(final String txt){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                text_loading.setText(txt);
            }
        });
    }

}
