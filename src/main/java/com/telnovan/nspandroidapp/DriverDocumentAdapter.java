/*
 * Binds a JSON array of driver document records to list rows and carries out each row's actions.
 * getView reads the id, the nested type name, the file name and two timestamps from each object,
 * formats them, and wires up the name, edit and delete controls. mType decides whether edit and
 * delete are visible and which screens edit and delete lead to. Tapping a name either downloads
 * the file to external storage and hands it to a PDF viewer, or fetches it into an image dialog.
 * Each request sends the stored "Login" token as a bearer header.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DriverDocumentAdapter extends BaseAdapter {
    TextView text_view;
    /**
     * Used only to fill the "DriverEquipmentId" extra when mType is not "Document".
     */
    int aDriverEquipmentId;
    int DriverId;

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    /**
     * When this is "Document", rows hide edit and delete, editing opens
     * DriverDocumentEditActivity, and a finished delete returns to DriverProfileActivity. Any
     * other value selects the DriverOOE screens instead.
     */
    String mType;
    public DriverDocumentAdapter(Context context, LayoutInflater inflater,String Type,int DriverEquipmentId,int DriverId) {
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();
        mType=Type;
        aDriverEquipmentId=DriverEquipmentId;
        this.DriverId=DriverId;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem( int position ) {
        // optJSONObject returns null when the position is out of range or the element is not an
        // object.
        return mJsonArray.optJSONObject( position );
    }

    @Override
    public long getItemId( int position ) {
        // Row ids are array positions, so they change whenever updateData replaces the array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;

        // A row view is inflated only when no recycled view is supplied. Its child views are
        // cached in a ViewHolder kept in the tag, so recycled rows skip findViewById.
        if ( convertView == null ) {

            convertView = mInflater.inflate( R.layout.driver_document_row_detail , null);

            viewHolder = new ViewHolder();
            viewHolder.text_type = (TextView) convertView.findViewById(R.id.text_type);
            viewHolder.text_name = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.text_exp_date = (TextView) convertView.findViewById(R.id.text_exp_date);
            viewHolder.text_create_date = (TextView) convertView.findViewById(R.id.text_create_date);
            viewHolder.btn_edit = (ImageButton) convertView.findViewById(R.id.btn_edit);
            viewHolder.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);

            convertView.setTag( viewHolder );

        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Get the current JSONObject
        JSONObject jsonObject = (JSONObject) getItem( position );

        // Each value starts empty so that a missing key or a failed read leaves the row's text
        // blank instead of showing the text of the recycled row.
        String text_type="";
        String text_name="";
        String text_exp_date="";
        String text_create_date="";
        int DocumentId=0;

        if(jsonObject.has("DocumentId")) {

            try{ DocumentId = jsonObject.getInt("DocumentId"); } catch (Exception e){ }

        }

        if(jsonObject.has("documentType")) {

            // The type name is nested inside a "documentType" object. If that object or its
            // "DocumentTypeName" key is missing, the exception is swallowed and the text stays
            // empty.
            try{ text_type = jsonObject.getJSONObject("documentType").getString("DocumentTypeName"); } catch (Exception e){ }

        }

        if(jsonObject.has("DocumentName")) {

            try{

                // A JSON null read through getString comes back as the text "null". It is shown as
                // an empty name so that the .pdf check below sees no extension.
                if(jsonObject.getString("DocumentName").toString().equals("null")){  text_name="";  }
                else{
                    text_name = jsonObject.getString("DocumentName");
                }

            } catch (Exception e){ }

        }

        if(jsonObject.has("ExpiryDate")) {

            try {

                // Dates are expected in the form yyyy-MM-ddTHH:mm:ss. The T is swapped for a space
                // so the pattern below can parse it, and the result is printed as MM/dd/yyyy. If
                // parsing throws, the raw string stays in text_exp_date and is shown as it is.
                if(jsonObject.optString("ExpiryDate").toString().equals("null")){  text_exp_date="";  }
                else{ text_exp_date = jsonObject.optString("ExpiryDate").toString();  }

                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_exp_date.replace("T"," "));
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                text_exp_date = format.format(date);

            } catch (Exception e){ }

        }

        if(jsonObject.has("CreatedDate")) {

            try {

                if(jsonObject.optString("CreatedDate").toString().equals("null")){  text_create_date="";  }
                else{ text_create_date = jsonObject.optString("CreatedDate").toString();  }

                // This uses the same conversion as the expiry date. If parsing fails, the
                // unformatted CreatedDate string is shown.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text_create_date.replace("T"," "));
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                text_create_date = format.format(date);

            } catch (Exception e){ }

        }

        // Set the text in the TextView
        viewHolder.text_type.setText( text_type );
        viewHolder.text_name.setText( text_name );
        viewHolder.text_exp_date.setText( text_exp_date );
        viewHolder.text_create_date.setText( text_create_date );

        // Final copies let the listeners below capture this row's values. The listeners are set
        // again on every bind, so a recycled view never keeps an earlier row's id.
        final int documentId = DocumentId;
        final String filename=text_name;
        viewHolder.text_name.setOnClickListener (new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // PDFs are saved and opened externally; other files are shown as images
                if(filename.endsWith(".pdf")) {
                    // The choice rests only on the file name ending in lowercase ".pdf". Anything
                    // else is fetched and shown as an image.
                    SaveDocument(v,documentId);
                }else{
                    final Dialog dialog = new Dialog(mContext);
                    dialog.setContentView(R.layout.view_document);

                    dialog.setTitle("Driver Profile");

                    final ImageView imgview = (ImageView) dialog.findViewById(R.id.img_view);

                    // The fetch is asynchronous, so the dialog appears first and the ImageView is
                    // filled when the reply arrives.
                    ViewDocument(v, documentId, imgview);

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

        viewHolder.btn_edit.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditDocument(v,documentId);

            }
        });

        viewHolder.btn_delete.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.delete_confirm_dialog);
                dialog.setTitle("Driver Profile");

                Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            // The v here is the OK button, which still gives access to the
                            // resources that DeleteDocument needs to build its URL.
                            DeleteDocument(v,documentId);

                        dialog.dismiss();
                    }
                });

                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });

        // This is applied on every bind, so recycled rows always take the visibility that matches
        // mType.
        if(mType.equals("Document")){

            viewHolder.btn_edit.setVisibility(View.GONE);
            viewHolder.btn_delete.setVisibility(View.GONE);

        }else{

            viewHolder.btn_edit.setVisibility(View.VISIBLE);
            viewHolder.btn_delete.setVisibility(View.VISIBLE);

        }

        return convertView;
    }

    public void updateData( JSONArray jsonArray ) {
        // Update the adapter's dataset
        mJsonArray = jsonArray;
        // The old array is replaced, not merged, and notifyDataSetChanged makes the ListView call
        // getCount and getView again.
        notifyDataSetChanged();
    }

    // View lookup cache
    private static class ViewHolder {

        public TextView text_type;
        public TextView text_name;
        public TextView  text_exp_date;
        public TextView text_create_date;
        public ImageButton btn_edit;
        public ImageButton btn_delete;

    }

    private void DeleteDocument(View v,int documentId) {

        // The URL is built from the web_api_url resource plus the document id, for example
        // ".../drivers/driverDocument/12" for id 12.
        String Url= v.getResources().getString(R.string.web_api_url)+ "drivers/driverDocument/"+documentId;

        FunDelete(v,Url,documentId);

    }

    private void EditDocument(View v,int documentId) {

        if(mType.equals("Document")) {

            Intent intent1 = new Intent(mContext, DriverDocumentEditActivity.class);
            intent1.putExtra("DriverId", DriverId);
            intent1.putExtra("DocumentId", documentId);
            mContext.startActivity(intent1);

        }else{

            Intent intent1 = new Intent(mContext, DriverOOEDocumentActivity.class);
            intent1.putExtra("DriverId", DriverId);
            intent1.putExtra("DocumentId", documentId);
            intent1.putExtra("DriverEquipmentId", aDriverEquipmentId);
            mContext.startActivity(intent1);
        }

    }


    /**
     * Issues an HTTP DELETE with the stored token. The adapter's array is not changed here. On
     * success the list is refreshed by navigating to another screen, whose choice depends on
     * mType.
     */
    private void FunDelete(final View v, String Url,int documentId) {

        // Instantiate an HttpClient
        AsyncHttpClient client = new AsyncHttpClient();

        SharedPreferences prefs = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String Token=prefs.getString("Token","");

        client.addHeader("Authorization", "Bearer " + Token);

        client.delete(Url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {

                Toast.makeText(v.getContext(), "Record deleted successfully", Toast.LENGTH_SHORT).show();

                if(mType.equals("Document")) {

                    Intent intent1 = new Intent(mContext, DriverProfileActivity.class);
                    intent1.putExtra("position", "Document");
                    mContext.startActivity(intent1);

                }else{

                    Intent intent1 = new Intent(mContext, DriverOOEEditActivity.class);
                    intent1.putExtra("DriverId", DriverId);
                    intent1.putExtra("DocumentId", documentId);
                    intent1.putExtra("DriverEquipmentId", aDriverEquipmentId);
                    mContext.startActivity(intent1);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,  JSONObject error) {

                // The error body, if any, is added to the toast as raw JSON text.
                Toast.makeText(v.getContext(), "Error deleting record."+(error != null ? error.toString() : ""), Toast.LENGTH_SHORT).show();
            }

        });

    }


    /**
     * Fetches the stored file as JSON whose "Data" field holds Base64 bytes. It decodes them with
     * BitmapFactory and puts the bitmap into the dialog's ImageView on the callback thread the
     * HTTP client uses.
     */
    private void ViewDocument(final View v,int documentId,final ImageView imgview) {

        // Instantiate an HttpClient
        AsyncHttpClient client = new AsyncHttpClient();

        SharedPreferences prefs = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String Token=prefs.getString("Token","");

        client.addHeader("Authorization", "Bearer " + Token);

        String Url= v.getResources().getString(R.string.web_api_url)+ "drivers/driverDocumentFile/"+documentId;

        client.get(Url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                String Data= response.optString("Data");
                byte[] decodedString = Base64.decode(Data, Base64.DEFAULT);
                // decodeByteArray returns null for bytes it cannot read as an image, which leaves
                // the ImageView with no bitmap.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                imgview.setImageBitmap(decodedByte);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,  JSONObject error) {

                Toast.makeText(v.getContext(), "Error displaying image: " + (error != null ? error.optString("Message") : ""), Toast.LENGTH_SHORT).show();

            }

        });

    }

    /**
     * Fetches the same file endpoint as ViewDocument and writes the decoded "Data" bytes to a BBH
     * folder on external storage. The file is named by the reply's "UploadedFileName" field. It
     * then asks the system to open that file as a PDF.
     */
    private void SaveDocument(final View v, int documentId) {

        // Instantiate an HttpClient
        AsyncHttpClient client = new AsyncHttpClient();

        SharedPreferences prefs = v.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String Token=prefs.getString("Token","");

        client.addHeader("Authorization", "Bearer " + Token);

        String Url= v.getResources().getString(R.string.web_api_url)+ "drivers/driverDocumentFile/"+documentId;

        client.get(Url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                String Data= response.optString("Data");
                byte[] decodedString = Base64.decode(Data,Base64.DEFAULT);

                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

                File folder = new File(extStorageDirectory, "BBH" );
                // mkdir does nothing if the folder already exists. Its result is not checked, so a
                // failure shows up later as an IOException when the file is written.
                folder.mkdir();

                File file = new File(folder, response.optString("UploadedFileName"));

                try {
                    // The canonical path must stay inside the folder. A name such as "../a.pdf"
                    // resolves outside it, so the write is refused and the IOException is only
                    // printed.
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
                            intent.setDataAndType(path, "application/pdf");
                            // An ActivityNotFoundException is caught so that a device with no PDF
                            // viewer shows a toast instead of crashing.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                        }

                }catch(IOException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,  JSONObject error) {

                Toast.makeText(v.getContext(), "Error displaying image: " + (error != null ? error.optString("Message") : ""), Toast.LENGTH_SHORT).show();

            }

        });

    }

}
