/*
 * Lists email notifications from a JSONArray, one email_notification_row per object, showing the
 * content, the sender's name and the creation time. Each row also has a link that opens a reply
 * dialog. Sending a non-empty message from that dialog calls SendMail, which POSTs it to a
 * runRelease endpoint for the row's EntityId; the stored RoleType decides whether the message goes
 * to the client or to the driver. NotifyDriver posts to a given URL and handles status 440 and 401
 * with a login check. All requests send the bearer token from the Login preferences.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailJSONAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    JSONArray mJsonArray;
    Boolean mApproved; 

    public EmailJSONAdapter(Context context, LayoutInflater inflater, Boolean Approved) {
        mContext = context;
        mInflater = inflater;
        // Starts empty so the list shows no rows until updateData is called.
        mJsonArray = new JSONArray();
        mApproved = Approved;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated once per recycled view; the four TextViews are cached in the tag.
            convertView = mInflater.inflate(R.layout.email_notification_row, null);
            holder = new ViewHolder();
            holder.text_msg = (TextView) convertView.findViewById(R.id.text_msg);
            holder.text_from = (TextView) convertView.findViewById(R.id.text_from);
            holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
            holder.text_link = (TextView) convertView.findViewById(R.id.text_link);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = (JSONObject) getItem(position);

        String Msg = "", From = "", date = "";
        
        if (jsonObject.has("EmailContent")) {
            try {
            	Msg = jsonObject.getString("EmailContent");
            } catch (Exception e) { }
        }

        if (jsonObject.has("EmailSendByUser")) {
            try {
            	// Joins first and last name with a space. A JSON null part becomes empty, so a
            	// sender with only a last name shows a leading space.
            	From = ((jsonObject.getJSONObject("EmailSendByUser").optString("FirstName").toString().equals("null"))?"":jsonObject.getJSONObject("EmailSendByUser").optString("FirstName")) + " " + ((jsonObject.getJSONObject("EmailSendByUser").optString("LastName").toString().equals("null"))?"":jsonObject.getJSONObject("EmailSendByUser").optString("LastName"));
            } catch (JSONException e) {  }
        }
        
        if (jsonObject.has("CreatedDate")) {
            // The raw value is kept if parsing fails. Otherwise the "T" separator is replaced, the
            // value is parsed as yyyy-MM-dd HH:mm:ss and rewritten as MM/dd/yyyy HH:mm:ss.
            date = jsonObject.optString("CreatedDate");
            try {
                Date mdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.replace("T", " "));
                date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(mdate);
            } catch (Exception e) { }
        }
        
        holder.text_msg.setText(Msg);
        holder.text_from.setText(From);
        holder.text_date.setText(date);
        
        // Final so the click listener can capture it; the value is captured per bind.
        final String EntityId = jsonObject.optString("EntityId").toString();

        // The listener is set again on every bind, so a recycled row always replies to the entity
        // at its current position.
        holder.text_link.setOnClickListener( new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
     
            	final Dialog dialog = new Dialog(mContext);
            	dialog.setContentView(R.layout.email_popup);
            	dialog.setTitle("Email");
            	

            	TextView lbl_reason = (TextView) dialog.findViewById(R.id.lbl_reason);
            	// The popup layout is shared, so its label and its reject button are relabelled
            	// for message sending.
            	lbl_reason.setText("Message");

            	// set the custom dialog components
            	Button btn_reject = (Button) dialog.findViewById(R.id.btn_reject);
            	btn_reject.setText("Send");
 
            	// if button is clicked, send the message and close the custom dialog
            	btn_reject.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			
            			EditText text_reason = (EditText) dialog.findViewById(R.id.text_reason);
            			// An empty or whitespace-only message keeps the dialog open with an error;
            			// otherwise the mail is sent and the dialog closes.
            			if(text_reason.getText().toString().trim().equals(""))
            				text_reason.setError( "Message is required!" );
            			else
            			{
            				SendMail(text_reason.getText().toString(), EntityId);
            				dialog.dismiss();
            			}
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
        
        
        return convertView;
    }
    
    /**
     * Posts Message as EmailContent for EntityId. The request is asynchronous, and the outcome is
     * reported only by toasts.
     */
    public void SendMail(String Message, String EntityId)
    {
    	AsyncHttpClient client = new AsyncHttpClient();
         try{
            	SharedPreferences sp = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
    	        String token = sp.getString("Token", "");
    	        // A missing RoleType reads as an empty string and so takes the sendEmailToDriver
    	        // branch.
    	        String role_type = sp.getString("RoleType","");

    	        client.addHeader("Authorization", "Bearer " + token);
    	        String url = mContext.getResources().getString(R.string.web_api_url) + "runRelease/" + EntityId;

    	    	JSONObject appcomment = new JSONObject();
    	    	appcomment.put("EmailContent", Message);
    	    	
    	    	StringEntity entity = new StringEntity(appcomment.toString(), "UTF-8");
    	    	// A case-insensitive match on "driver" sends to the client endpoint; any other
    	    	// role sends to the driver endpoint.
    	    	if(role_type.equalsIgnoreCase("driver"))
    	    		url = url + "/sendEmailToClient";
    	    	else
    	    		url = url + "/sendEmailToDriver";
    	    	
    			client.post(mContext, url, entity, "application/json", new JsonHttpResponseHandler() {
    		        @Override
    		        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    		        	// A success toast appears only when Message is exactly "Success"; any
    		        	// other value is shown as returned.
    		        	if(response.optString("Message").equals("Success"))
    		        		Toast.makeText(mContext, "Mail sent successfully", Toast.LENGTH_LONG).show();
    		        	else
    		        		Toast.makeText(mContext, response.optString("Message"), Toast.LENGTH_LONG).show();
    		        }
    		        @Override
    		        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
    		        	Toast.makeText(mContext, "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
    		        }
    		    });
         } catch (Exception e) {
        	 // Also catches the UnsupportedCharsetException from StringEntity and the
        	 // JSONException from put.
        	 Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
         }
    }
    /**
     * Notify class to update adapter
     */
    public void updateData(JSONArray jsonArray) {
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView text_msg;
        public TextView text_from;
        public TextView text_date;
        public TextView text_link;
    }
	
    /**
     * Posts to URL with no body and ignores a successful response.
     */
    public void NotifyDriver(final String URL)
    {
    	AsyncHttpClient client = new AsyncHttpClient();
    	try {
    		SharedPreferences sp = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");

    		client.addHeader("Authorization", "Bearer " + token);
    		client.post(URL, new JsonHttpResponseHandler() {
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
    			}
    			@Override
    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

					Common chklogin = new Common();
                   	// For status 440, checkLogin decides: false opens LoginActivity, true retries
                   	// the same URL.
                   	if(statusCode == 440) {
						boolean sucess = chklogin.checkLogin();
						if(sucess == false){
						    Intent i = new Intent(mContext,LoginActivity.class);
						    mContext.startActivity(i);
						}
						else
							NotifyDriver(URL);
							
					}
					// Status 401 sends the user to the login screen.
					if(statusCode == 401) {
						Intent i = new Intent(mContext,LoginActivity.class);
						mContext.startActivity(i);
					}
    			}
    		});
    	} catch (Exception e) {
    		Toast.makeText(mContext.getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
    	}
    }
}
