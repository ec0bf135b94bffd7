/*
 * Shows one row per driver record of a run, read from a JSON array, in one of two modes picked by
 * the driverstatus string given to the constructor: "Responded" or any other value. getView reads
 * the row's fields, turns ISO-style dates into MM/dd/yyyy text and works out a status word. In
 * Responded mode the approve button (only when From is "pending") asks for confirmation and then
 * PUTs an accept request. The view link marks the driver as viewed and then either checks whether
 * the driver is confirmed and downloads a PDF on a background thread, or opens a quick view
 * screen. The adapter starts empty until updateData supplies an array, and download progress is
 * posted to text_loading through mActivity.runOnUiThread.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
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
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RunDriverJSONAdapter  extends BaseAdapter {
	
	Context mContext;
    LayoutInflater mInflater;
    
    /**
     * Only stores its arguments. mJsonArray starts empty, so getCount is 0 until updateData runs.
     * Url is the base of the accept request. RunId, jsonObject and From are passed on after an
     * accept, and mActivity and text_loading report download progress.
     */
    public RunDriverJSONAdapter (Context context, LayoutInflater inflater,String driverstatus,String Url,int RunId,String jsonObject,String From,Activity mActivity,TextView text_loading) { 
        mContext = context;
        mInflater = inflater;
        mJsonArray = new JSONArray();      
        type=driverstatus;
        this.Url=Url;
        this.RunId=RunId;
        this.jsonObject=jsonObject;
        this.From=From;
        this.mActivity=mActivity;
        this.text_loading=text_loading;
    
    }
    
    
    @Override
    public int getCount() {
        return mJsonArray.length();
    }
    
    @Override
    public Object getItem( int position ) {
        // optJSONObject gives null for an index out of range or for an entry that is not an
        // object. getView casts the result and calls data.has on it, so every element of the array
        // must be a JSON object.
        return mJsonArray.optJSONObject( position );
    }
    
    @Override
    public long getItemId( int position ) {
        return position;
    }
    
    /**
     * Holds the views of one row so a recycled row needs no new lookups. defaultStatusColors keeps
     * the status text's original colors, so a recycled row that was red can be reset.
     */
    private static class ViewHolder {
    	public TextView lbl_driver;        
    	public TextView text_driver;
    	public TextView lbl_driver_id;        
    	public TextView text_driver_id;
    	public TextView lbl_accept_date;        
    	public TextView text_accept_date;
    	public TextView text_confirm_date;
    	public TextView text_comment;
    	public TextView lbl_comment;
    	public TableRow trConfirmationDate;
    	public TableRow trComment;
    	public TableRow trStatus;
    	public ImageButton btn_approve;
    	public TextView text_Viewlink;
    	public TextView text_status;
    	public ColorStateList defaultStatusColors;
    	
    	
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
    	
        // Inflation and view lookup happen only when no recycled row is passed in. The mode-based
        // labels set here are set again on every bind further down.
        if ( convertView == null ) {
            convertView = mInflater.inflate(R.layout.run_driver_row_detail, null);
            
            ViewHolder holder = new ViewHolder();
            
            holder.text_driver = (TextView)convertView.findViewById( R.id.text_driver );
            holder.lbl_driver = (TextView)convertView.findViewById( R.id.lbl_driver );
            holder.lbl_driver_id= (TextView)convertView.findViewById( R.id.lbl_driver_id );
            holder.text_driver_id= (TextView)convertView.findViewById( R.id.text_driver_id );
            holder.lbl_accept_date= (TextView)convertView.findViewById( R.id.lbl_accept_date );
            
            
            holder.text_accept_date= (TextView)convertView.findViewById( R.id.text_accept_date );
            holder.text_confirm_date= (TextView)convertView.findViewById( R.id.text_confirm_date );
            holder.text_comment= (TextView)convertView.findViewById( R.id.text_comment );
            holder.lbl_comment= (TextView)convertView.findViewById( R.id.lbl_comment );
            
            
            holder.trConfirmationDate= (TableRow)convertView.findViewById( R.id.trConfirmationDate );
            holder.trComment= (TableRow)convertView.findViewById( R.id.trComment );
            holder.trStatus= (TableRow)convertView.findViewById( R.id.trStatus );
            holder.btn_approve= (ImageButton)convertView.findViewById( R.id.btn_approve );
            
            holder.text_status= (TextView)convertView.findViewById( R.id.text_status );
            // Read before any color is applied, so this holds the layout's own colors rather than
            // the red used for declined or cancelled rows.
            holder.defaultStatusColors = holder.text_status.getTextColors();
            holder.text_Viewlink=(TextView)convertView.findViewById( R.id.text_Viewlink );
            
           if(this.type.equals("Responded")){
            holder.lbl_accept_date.setText("Responded Date :");
            holder.btn_approve.setVisibility(View.VISIBLE);
            holder.trComment.setVisibility(View.VISIBLE);
            holder.trConfirmationDate.setVisibility(View.GONE);
            }
           else{
        	   holder.lbl_accept_date.setText("Accepted Date :");
        	   holder.btn_approve.setVisibility(View.GONE);
        	   holder.trConfirmationDate.setVisibility(View.VISIBLE);
        	   holder.trComment.setVisibility(View.GONE);
           }
                    		
            convertView.setTag( holder );
        }
        // Every inflated row gets its holder as tag above, so a recycled view always carries one.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        
        
        JSONObject data = (JSONObject) getItem( position );
        // Every field starts empty. A record that lacks a key then clears the text a recycled row
        // showed for its previous record.
        String name="";
        String comment="";    
        String driverid="";
        String accept_date="";
        String confirm_date="";
        Boolean IsCancelledByDriver=false;
        String cancel_date="";
        String status = "";
    	Boolean IsViewedByCarrier=false;
        
        // The name is built as "FirstName LastName". A missing key throws and the error is
        // swallowed. Because name is assigned before driverid, a record without DriverId still
        // shows its name.
        if(data.has("Driver")){
        	 try {
				final JSONObject Driver=data.getJSONObject("Driver");
				
				 name=Driver.getString("FirstName").toString()+" "+ Driver.getString("LastName").toString();
				 driverid=Driver.getString("DriverId").toString(); 
	        		 
			} catch (Exception e) {
			
			}
        	
        }
        if(this.type.equals("Responded")){
        	
       		 if(data.has("RunAcceptedDate")){
       			 // optString returns the text "null" for a JSON null, so that case is mapped to an
       			 // empty date.
       			 if(data.optString("RunAcceptedDate").toString().equals("null")){
       				 accept_date ="";
       			 }
       			 else{
       					accept_date = data.optString("RunAcceptedDate").toString();
       				}
       			try {
       				// Example: "2015-03-07T14:05:09" becomes "2015-03-07 14:05:09" and then
       				// "03/07/2015 14:05:09". parse(String) reads only a leading match, so a
       				// trailing ".123" is ignored. An empty string throws, is caught, and stays
       				// empty. Both formats use the default time zone, so the hour is not shifted.
       				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(accept_date.replace("T"," "));
       				accept_date= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
       				
       			} catch (Exception e) {
       			
       			}
       	
        			

       		 }
       		 if(data.has("IsViewedByCarrier")){
          			
           			// A JSON null counts as false. Otherwise optBoolean accepts a boolean true or
           			// the string "true", and any other value gives false.
           			IsViewedByCarrier=(data.optString("IsViewedByCarrier").toString().equals("null")? false: data.optBoolean("IsViewedByCarrier"));
           			
          		 }
       		 if(data.has("DriverComment")){
      			 if(data.optString("DriverComment").toString().equals("null")){
      				 comment ="";
      			 }
      			 else{
      					comment = data.optString("DriverComment");
      				}
      			
      			
      		 }
        	
        }
        else{
        
       		 if(data.has("DriverAcceptedDate")){
       			 if(data.optString("DriverAcceptedDate").toString().equals("null")){
       				 accept_date ="";
       			 }
       			 else{
       					accept_date = data.optString("DriverAcceptedDate").toString();
       				}
       			try {
       				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(accept_date.replace("T"," "));
       				accept_date= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
       				
       			} catch (Exception e) {
       			
       			}
       			

       		 }
       		if(data.has("DriverConfirmationReceivedDate")){
       			 if(data.optString("DriverConfirmationReceivedDate").toString().equals("null")){
       				 confirm_date ="";
       			 }
       			 else{
       				confirm_date = data.optString("DriverConfirmationReceivedDate").toString();
       				}
       			try {
       				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(confirm_date.replace("T"," "));
       				confirm_date= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
       				
       			} catch (Exception e) {
       				
       				
       		
       			}
       		}
       		
       		// Read before the status is decided, because a cancellation overrides the CONFIRMED
       		// status set below.
       		if(data.has("IsCancelledByDriver")){
       			
       			IsCancelledByDriver=(data.optString("IsCancelledByDriver").toString().equals("null")? false: data.optBoolean("IsCancelledByDriver"));
       			
       		 }
       		
       		
       		if(data.has("IsConfirmed")){
       			
       			// Only an explicit true sets CONFIRMED. False, null or a missing key leaves the
       			// status empty.
       			if((data.optString("IsConfirmed").toString().equals("null")? false: data.optBoolean("IsConfirmed")))
       			{
       				status="CONFIRMED";
       			}
       			
       		 }
       		
       		
       		if(data.has("CancellationReceivedDate")){
      			 if(data.optString("CancellationReceivedDate").toString().equals("null")){
      				 cancel_date ="";
      			 }
      			 else{
      				cancel_date = data.optString("CancellationReceivedDate").toString();
      				}
      			try {
      				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cancel_date.replace("T"," "));
      				cancel_date= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
      				
      			} catch (Exception e) {
      			
      			}
      			
   		
      		}
       		// The check uses the date text after formatting. With no confirmation date the status
       		// is DECLINED, otherwise CANCELLED. In both cases the confirmation column then shows
       		// the cancellation date, or an empty string if there is none.
       		if(IsCancelledByDriver)
       		{
       			
       			// without a confirmation date the driver declined rather than cancelled
       			if(confirm_date.equals("")){
       				status="DECLINED";
       			}
       			else{
       				status="CANCELLED";
       			}
       			confirm_date=cancel_date;
       			
       		}
       		
       		
        }
        
        holder.text_driver_id.setText(driverid);
        holder.text_driver.setText(name);
        holder.text_accept_date.setText(accept_date);
        holder.text_confirm_date.setText(confirm_date);
        holder.text_status.setText(status);
        holder.text_comment.setText(comment);
        
         
      
        
        // Only DECLINED and CANCELLED are shown in red. Every other status gets back the colors
        // saved when the row was inflated.
        if(status.equals("DECLINED") || status.equals("CANCELLED")){
        	holder.text_status.setTextColor(mContext.getResources().getColor(R.color.red));
        }
        else{
        	holder.text_status.setTextColor(holder.defaultStatusColors);
        }
        
      // A final copy of the id, so the click listeners below can capture it.
      final  String driverid1=driverid;
        
       if(this.type.equals("Responded")){
    	  
    	   // From is compared ignoring case here but with exact case at the Confirmed check in the
    	   // link listener.
    	   if(this.From.equalsIgnoreCase("pending")){
    		   holder.btn_approve.setVisibility(View.VISIBLE);
    		   
    		   // The listener is replaced on every bind, so a recycled row's button always acts on
    		   // the driver it currently shows.
    		   holder.btn_approve.setOnClickListener(new View.OnClickListener(){
                   @Override
                   public void onClick(final View v){

                	   // The dialog layout must contain text_msg, btn_OK and btn_cancel.
                	   // findViewById returns null for any that is missing, and the setText or
                	   // setOnClickListener calls would then fail.
                	   final Dialog dialog = new Dialog(mContext);
                   	dialog.setContentView(R.layout.delete_confirm_dialog);
                   	dialog.setTitle("Run");
                   		
                   	TextView text = (TextView) dialog.findViewById(R.id.text_msg);
                   	text.setText("Are you sure you want to accept the Driver?");
                   		
                   	Button OK = (Button) dialog.findViewById(R.id.btn_OK);
                   	OK.setOnClickListener(new View.OnClickListener() {

                   	              @Override

                   	              public void onClick(View v) {

                   		            // AcceptDriver only starts an asynchronous request, so the
                   		            // dialog closes at once and the result arrives later as a
                   		            // toast or a new screen.
                   		            AcceptDriver(v, driverid1);

                   		              dialog.dismiss();

                   	              }

                   	              });

                   	              Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                  				cancel.setOnClickListener(new View.OnClickListener() {
                  	                @Override
                  	                public void onClick(View v) {
                  		                dialog.dismiss();
                  		
                  	                }
                  	                     });

                   	dialog.show();

                   }

      
               });   			
    	   }
    	   else{
    		   holder.btn_approve.setVisibility(View.GONE);
    	   }
    	  
    	   // Run on every bind, so these rows show correctly whatever state the recycled view was
    	   // in.
    	   holder.trConfirmationDate.setVisibility(View.GONE);
    	   holder.trStatus.setVisibility(View.GONE);
    	   holder.trComment.setVisibility(View.VISIBLE);
    	   holder.lbl_accept_date.setText("Responded Date :");
    	  
        

 	   
           if(this.type.equals("Responded")){
               
           	// Unviewed responses are shown bold and viewed ones normal. All nine views are set in
           	// both branches, so a recycled row never keeps the style of its earlier record. The
           	// flag comes only from the data, so a row changes style only after the array is
           	// reloaded.
           	if(IsViewedByCarrier){
           		holder.text_Viewlink.setTextAppearance(mContext,R.style.normalText);
           		holder.text_comment.setTextAppearance(mContext,R.style.normalText);
           		holder.lbl_comment.setTextAppearance(mContext,R.style.normalText);
           		holder.lbl_driver.setTextAppearance(mContext,R.style.normalText);
           		holder.text_driver.setTextAppearance(mContext,R.style.normalText);
           		holder.lbl_driver_id.setTextAppearance(mContext,R.style.normalText);
           		holder.text_driver_id.setTextAppearance(mContext,R.style.normalText);
           		holder.lbl_accept_date.setTextAppearance(mContext,R.style.normalText);
           		holder.text_accept_date.setTextAppearance(mContext,R.style.normalText);
           		
           		
           		
           	}
           	else{
           		holder.text_Viewlink.setTextAppearance(mContext,R.style.boldText);
           		holder.text_comment.setTextAppearance(mContext,R.style.boldText);
           		holder.lbl_comment.setTextAppearance(mContext,R.style.boldText);
           		
           		holder.lbl_driver.setTextAppearance(mContext,R.style.boldText);
           		holder.text_driver.setTextAppearance(mContext,R.style.boldText);
           		holder.lbl_driver_id.setTextAppearance(mContext,R.style.boldText);
           		holder.text_driver_id.setTextAppearance(mContext,R.style.boldText);
           		holder.lbl_accept_date.setTextAppearance(mContext,R.style.boldText);
           		holder.text_accept_date.setTextAppearance(mContext,R.style.boldText);
           		
           			
           		}
           }
           // optString gives an empty string if the record has no RunReleaseId.
           final String RunReleaseId= data.optString("RunReleaseId");
    	 // The viewed flag is sent first without waiting for its reply. Then, for the Confirmed
    	 // list, the server is asked whether the driver is confirmed. Every other list opens the
    	 // quick view directly.
    	 holder.text_Viewlink.setOnClickListener(new View.OnClickListener(){
    		 
             @Override
             public void onClick(final View v) {
            	 SetViewByCarrier(v, driverid1);
            	
            	 if(From.equals("Confirmed")){
            	 CheckDriverConfirmed(v,driverid1,RunReleaseId);
            	 
            	 }
            	 else{
            		 OpenQuickView(v,driverid1,RunReleaseId);
            	 } 
        	 }
             
             }
             
                
    		 
    	 );
    	 
    	 
    	 // Responded rows show the driver id but not the name.
    	 holder.text_driver.setVisibility(View.GONE);
    	 holder.lbl_driver.setVisibility(View.GONE);

       }
       else{
    	   // Non-Responded mode shows the accepted and confirmation dates with the status. It has
    	   // no approve button, view link or comment.
    	   holder.lbl_accept_date.setText("Accepted Date :");
    	   holder.btn_approve.setVisibility(View.GONE);
    	   holder.trConfirmationDate.setVisibility(View.VISIBLE);
    	   holder.trStatus.setVisibility(View.VISIBLE);
    	   holder.text_Viewlink.setVisibility(View.GONE);
    	   holder.trComment.setVisibility(View.GONE);
    	   
 	   }
     
   
        return convertView;
    }
    
    /**
     * Keeps the reference it is given and redraws the list. The array must not be null, because
     * getCount calls length() on it.
     */
    public void updateData( JSONArray jsonArray ) {
    	mJsonArray = jsonArray;
        notifyDataSetChanged();
    }
    
    /**
     * Base URL for the accept request. The viewed, check and PDF requests build their URLs from
     * string resources instead.
     */
    String Url;
    JSONArray mJsonArray;
    /**
     * The mode string tested in getView. Only the exact value "Responded" selects the responded
     * layout.
     */
    String type;
    int RunId;
    String jsonObject;
    String From;
    
    /**
     * Reads the token stored under "Token" in the "Login" preferences (an empty string if none)
     * and sends it as a Bearer header. It then PUTs to Url + "/acceptRunDriver/" + id with no
     * body. On success it reopens RunDetailTab on its Drivers tab with the run's extras.
     */
    private void AcceptDriver(View v,String driverid){
    	 AsyncHttpClient client = new AsyncHttpClient();
    try{
    		
    				
	    		SharedPreferences prefs = v.getContext().getSharedPreferences(
	    				"Login", 0); 
	    		String token = prefs.getString("Token", "");	
	    		
    			client.addHeader("Authorization", "Bearer " + token);
    				
    			client.put(Url+"/acceptRunDriver/"+driverid, new JsonHttpResponseHandler() {
        	        
        		 @Override
		    		 public void onSuccess(int statusCode, Header[] headers,  JSONObject response ) {
		    			 
		    			 // called when response HTTP status is "200 OK"
		    			 Toast.makeText(v.getContext(), "Driver Accepted for the Run", Toast.LENGTH_LONG).show();
		    			 
		    				 Intent intent = new Intent (mContext, RunDetailTab.class);
		    					intent.putExtra("position", "Drivers");
		    					intent.putExtra("RunId", RunId);
		    					intent.putExtra("Url", Url);
		    					intent.putExtra("jsonObject", jsonObject);
		    					intent.putExtra("From", From);
		    					mContext.startActivity(intent);
		    				 
		    				 
		    			 }
		    			 
		    		 
		    			@Override
		    			 public void onFailure(int statusCode, Header[] headers, Throwable throwable,  JSONObject  response ) {
		    				 Toast.makeText(v.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
		    				Common chklogin=new Common();
		    				 // On status 440, if checkLogin returns true, the whole call is
		    				 // repeated. That builds a new client and reads the token from
		    				 // preferences again. Otherwise the login screen opens.
		    				 if(statusCode==440){
		    					
		    					if(chklogin.checkLogin()) 
		    						 {
		    						AcceptDriver(v,driverid);
		    						 }
		    					 else
		    							{
		    								Intent intent = new Intent (v.getContext(), LoginActivity.class);
		    								mContext.startActivity(intent);
		    							}
		    					
		    				}
		    				// Status 401 goes straight to the login screen. Other failure codes
		    				// only show the toast.
		    				if(statusCode==401){
		    					
		    					Intent intent = new Intent (v.getContext(), LoginActivity.class);
		    					mContext.startActivity(intent);
		    										
		    				}
		    			 }
		    				});
    				
    				} catch (Exception e) {
        			// Catches only exceptions thrown while setting up the request. Failures that
        			// arrive later go to onFailure.
        			Toast.makeText(v.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        			
        			}
    	
    	
    }
    
    
    /**
     * PUTs to web_api_url + "runs/" + RunId + "/viewedByCarrier/" + driver id. A success reply is
     * ignored and a failure only shows a toast. The caller does not wait for this before its next
     * step.
     */
    private void SetViewByCarrier(View v,String driverid){
    	AsyncHttpClient client = new AsyncHttpClient();
    	String filterurl =v.getResources().getString(R.string.web_api_url)+"runs/"+this.RunId+"/viewedByCarrier/"+ driverid;
	    
    	
    try{
    		
    				
	    		SharedPreferences prefs = v.getContext().getSharedPreferences(
	    				"Login", 0); 
	    		String token = prefs.getString("Token", "");	
	    		
    			client.addHeader("Authorization", "Bearer " + token);
    				
    			client.put(filterurl, new JsonHttpResponseHandler() {
        	        
        		 @Override
		    		 public void onSuccess(int statusCode, Header[] headers,  JSONObject response ) {
		    				
		    			 }
		    			 
		    		 
		    			@Override
		    			 public void onFailure(int statusCode, Header[] headers, Throwable throwable,  JSONObject  response ) {
		    				 Toast.makeText(v.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
		    				
		    				 }
		    			 
		    				});
    				
    				} catch (Exception e) {
        			Toast.makeText(v.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        			
        			}
    }
    
    

    /**
     * GETs web_api_url + "runs/" + RunId + "/checkRunDriverExists/" + driver id. A Message of
     * exactly "YES" downloads the driver PDF. Any other reply, including one without Message,
     * opens the quick view.
     */
    void CheckDriverConfirmed(View v,String DriverId,String RunReleaseId){
		AsyncHttpClient client = new AsyncHttpClient();
    	String filterurl =v.getResources().getString(R.string.web_api_url)+"runs/"+this.RunId+"/checkRunDriverExists/"+ DriverId;
	    
	    
	    	try
	    	    { 
	    		
	    		

	    			  SharedPreferences prefs = v.getContext().getSharedPreferences(
		    	    		    	"Login", 0); 
		    	    		String token = prefs.getString("Token", "");
	    			  
	    				 client.addHeader("Authorization", "Bearer " + token);
	    				
	    	    	 
	    			 client.get(filterurl,new JsonHttpResponseHandler() {
	    	        
	    			 @Override
	    		 public void onSuccess(int statusCode, Header[] headers,  JSONObject response ) {
	    				 
	    				 // called when response HTTP status is "200 OK"
	    				
	    					 if(response.optString("Message").equals("YES")){
	    						 OpenPDF(v,DriverId);
	    							    						
	    					 }
	    					 else{
	    						 
	    						 OpenQuickView(v,DriverId,RunReleaseId);
	    					 }
	    					
	    			
	    			
	    			 }
	    		 
	    			@Override
	    			 public void onFailure(int statusCode, Header[] headers, Throwable throwable,  JSONObject  response ) {
	    				 Toast.makeText(v.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
	    				
	    				 
	    				 }
	    			 
	    				});
	    				
		    		} catch (Exception e) {
	    			
		    			Toast.makeText(v.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
	    			
	    			}
    }

    /**
     * Opens the quick view with From always set to "RespondedList", whatever list the adapter
     * shows. The run release id is sent as EntityId.
     */
    void OpenQuickView(View v,String DriverId,String RunReleaseId){
    	
		 Intent detailIntent = new Intent(mContext, DriverQuickViewActivity.class);
		 detailIntent.putExtra("From","RespondedList");
    	detailIntent.putExtra("DriverId",DriverId);
    	detailIntent.putExtra("EntityId",RunReleaseId);
    	mContext.startActivity(detailIntent);
	    				 	    		 
    }
    
    /**
     * The download runs on a new thread because HttpURLConnection blocks, and Android rejects
     * network calls on the main thread. A null file means the error text has already been shown.
     */
    void OpenPDF(View v,String DriverId){
		  
		  new Thread(new Runnable() {
              public void run() {
                 File pdfFile = downloadAndOpenPDF(v,DriverId);
                 if (pdfFile == null) {
                	 return;
                 }
                 Uri path = Uri.fromFile(pdfFile);
                 try{
                
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setDataAndType(path, "application/pdf");
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent1);
                 }
                 catch (ActivityNotFoundException e) {
                 // Reached from the worker thread, so the message goes through setTextError, which
                 // posts to the UI thread.
                 setTextError("No Application available to view PDF.",Color.RED);
                 }
              }
           }).start();
		  
	  }
    
    
    /**
     * Progress state written by the download thread. Because downloadAndOpenPDF is synchronized,
     * two downloads on one adapter run one after the other and do not mix their counters.
     */
    Activity mActivity;
    TextView text_loading;
    int totalsize;
    int downloadedSize=0;
    float per = 0;
    
    private synchronized File downloadAndOpenPDF(View v,String DriverId) {
		
    	
       // The driver id is added to the query string as it is, with no URL encoding.
       String dwnload_file_path = v.getResources().getString(R.string.web_report_url)+"DriverProfileApplicationReport.aspx?DriverId="+DriverId;
        
        File myFile = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
           URL url=new URL(dwnload_file_path);
           urlConnection = (HttpURLConnection) url.openConnection();

           // Saves to a "BBH" folder under external storage. mkdir's result is ignored, so an
           // existing folder is fine. The file is named "Driver" + id + ".pdf", and each download
           // for the same driver overwrites it.
           String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
           File folder = new File(extStorageDirectory, "BBH");
           folder.mkdir();

           myFile = new File(folder, "Driver"+DriverId+".pdf");
           try {
              // A failure here is reported but the method goes on. If the file still cannot be
              // opened, the FileOutputStream constructor throws and the IOException branch returns
              // null.
              myFile.createNewFile();
           } catch (IOException e) {
              setTextError("Some error occured try again.",Color.RED);
              e.printStackTrace();
           }

           fileOutput = new FileOutputStream(myFile);
           inputStream = urlConnection.getInputStream();

           // getContentLength returns -1 when the server sends no length. The loop then shows
           // kilobytes received instead of a percentage.
           totalsize = urlConnection.getContentLength();

           setText("Starting PDF download...");
			byte[] buffer = new byte[1024*1024];
			int bufferLength = 0;
			downloadedSize = 0;

			// read returns -1 at end of stream, which ends the loop.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				if (totalsize > 0) {
				// Example: 262144 of 1048576 bytes gives 25.0. The text then reads "Total PDF File
				// size : 1024 KB" and "Downloading PDF 25% complete".
				per = ((float)downloadedSize/totalsize) * 100;
				setText("Total PDF File size  : " + (totalsize/1024) + " KB\n" + "\n" + "Downloading PDF "+ (int)per + "% complete");
				}
				else {
				setText("Downloading PDF " + (downloadedSize/1024) + " KB");
				}
			}
           //close the output stream when complete
           fileOutput.close();
           setText("Download Complete.");

        } catch (final MalformedURLException e) {
           // MalformedURLException is a subclass of IOException, so it must be caught first. Any
           // non-IO exception gets the connection message instead.
           setTextError("Some error occured try again.",Color.RED);
           return null;
        } catch (final IOException e) {
           setTextError("Some error occured try again.",Color.RED);
           return null;
        }
        catch (final Exception e) {
            setTextError("Failed to download file. Please check your internet connection.",Color.RED);
            return null;
         }
        finally {
           // Runs on success and failure alike. Closing the already closed output stream again has
           // no effect.
           if (inputStream != null) {
              try { inputStream.close(); } catch (IOException ignored) { }
           }
           if (fileOutput != null) {
              try { fileOutput.close(); } catch (IOException ignored) { }
           }
           if (urlConnection != null) {
              urlConnection.disconnect();
           }
        }
        // Returns the file only when every step above succeeded. Every catch branch returns null
        // first.
        return myFile;

     }
    /**
     * Posts to the UI thread because the download thread cannot touch views. The color stays set,
     * since setText below changes only the text.
     */
    void setTextError(final String message, final int color)
    {
       mActivity.runOnUiThread(new Runnable() {
          public void run()
          {
             text_loading.setTextColor(color);
             text_loading.setText(message);
          }
       });
    }
    void setText(final String txt)
    {
       mActivity.runOnUiThread(new Runnable() {
          public void run()
          {
             text_loading.setText(txt);
          }
       });
    }
}
