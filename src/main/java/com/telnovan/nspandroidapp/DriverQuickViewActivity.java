/*
 * Shows one driver's profile and five related lists (employment, endorsements, accidents,
 * citations and qualification file entries) fetched from a web API, and lets the user email the
 * driver. onCreate reads the ids from the launching intent and then starts six GET requests in a
 * row. Each request reads the bearer token from the Login preferences. Its callback either passes
 * a JSON array to the matching adapter, resizes that list with updateListViewHeight and, for four
 * of the lists, toggles an empty-state label, or, for the driver detail, hands the whole object to
 * SetDetails. All requests except the file fetch share the progress dialog mDialog, retry
 * themselves when a 440 status is followed by a successful Common checkLogin, and open
 * LoginActivity on a 401 or a failed check. GetMVRFile and DisplayImage fetch a stored file and
 * show it either as a PDF in another app or as an image in a dialog.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MainActivity, whose setMenu is called in onCreate. Each network method here builds its
 * own AsyncHttpClient, so headers are not carried over from one request to the next.
 */
public class DriverQuickViewActivity extends MainActivity{

	/**
	 * Parsed from the DriverId intent extra in onCreate before any request is made, and used to
	 * build the detail URL and every list URL.
	 */
	int DriverId=0;
	/**
	 * One dialog shared by the seven methods that show it. Each request shows it and its first
	 * callback dismisses it, so the dialog closes when whichever response arrives first comes in,
	 * even while other requests are still pending.
	 */
	ProgressDialog mDialog;
	DriverWorkHistoryAdapter mJSONAdapter;
	DriverAccidentHistoryAdapter accidentAdapter;
	DriverCitationHistoryAdapter citationAdapter;
	DriverEndorsementAdapter endorsementAdapter;
	DriverDQFileContentAdapter dqfilecontentAdapter;
     String strJsonobj;
     ListView lstWorkHistory,lstAccidentHistory,lstCitationHistory,lstEndorsements,lstDQFileContent;
     /**
      * Names the screen that opened this one. Only the value RespondedList makes the Send button
      * visible.
      */
     String From;
     /**
      * Stays 0 unless the intent carries an EntityId extra. It is used only in the
      * sendEmailToDriver URL.
      */
     String EntityId="0";
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_quick_view);
		setMenu();
				
		// The extras must hold DriverId as a decimal string and From as a string. parseInt throws
		// NumberFormatException for anything else, and a missing From makes the From.equals check
		// further down throw.
		DriverId=Integer.parseInt(getIntent().getExtras().getString("DriverId"));
		From=getIntent().getExtras().getString("From");
		if(getIntent().hasExtra("EntityId"))
		{
		EntityId=getIntent().getExtras().getString("EntityId");
		}
		
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        
        // For DriverId 42 this is the web_api_url string resource followed by viewDrivers/42. The
        // detail request starts before the list views are looked up, but its answer is handled
        // later in a callback.
        String url=getResources().getString(R.string.web_api_url)+"viewDrivers/"+DriverId;
   	   	GetDriverDetail(url);
   	   	   	   	   
   	   	//------------------------Driver Employment History-----------------
   	   	
   	   	lstWorkHistory=(ListView) findViewById(R.id.lstWorkHistory);
        // Each adapter is attached to its list before its request starts, so the callback only has
        // to pass the new array to updateData and resize the list.
        mJSONAdapter = new DriverWorkHistoryAdapter(this, getLayoutInflater());        
        lstWorkHistory.setAdapter(mJSONAdapter);
        
        // Each list endpoint has the form drivers/{DriverId}/{name}, for example
        // drivers/42/driverEmploymentHistoryByDriverId.
        url=getResources().getString(R.string.web_api_url)+"drivers/"+DriverId+"/driverEmploymentHistoryByDriverId";
        GetDriverEmpHistoryList(url);
        
      //---------------------Driver Endorsements-----------------------------------
        
      	lstEndorsements=(ListView) findViewById(R.id.lstEndorsements);
        endorsementAdapter = new DriverEndorsementAdapter(this, getLayoutInflater());        
        lstEndorsements.setAdapter(endorsementAdapter);       	   	
        
        url=getResources().getString(R.string.web_api_url)+"drivers/"+DriverId+"/driverEndorsementList";
        GetEndorsementList(url);
        
        //-------------------Driver Accident History----------------------------------
        
        lstAccidentHistory=(ListView) findViewById(R.id.lstAccidents);
        accidentAdapter = new DriverAccidentHistoryAdapter(this, getLayoutInflater());        
        lstAccidentHistory.setAdapter(accidentAdapter);    
        
        url=getResources().getString(R.string.web_api_url)+"drivers/"+DriverId+"/driverAccidentHistoryByDriverId";
        GetDriverAccidentHistoryList(url);
        
      //---------------------Driver Citation History------------------------------------
        
        lstCitationHistory=(ListView) findViewById(R.id.lstCitations);
        citationAdapter = new DriverCitationHistoryAdapter(this, getLayoutInflater());        
        lstCitationHistory.setAdapter(citationAdapter);         
        
        url=getResources().getString(R.string.web_api_url)+"drivers/"+DriverId+"/driverCitationsByDriverId";
        GetDriverCitationHistoryList(url);
        
      //---------------------Driver Qualification File Content------------------------------------
        
        lstDQFileContent=(ListView) findViewById(R.id.lstDQFileContent);
        dqfilecontentAdapter = new DriverDQFileContentAdapter(this, getLayoutInflater());       
        lstDQFileContent.setAdapter(dqfilecontentAdapter);        
        
        url=getResources().getString(R.string.web_api_url)+"drivers/"+DriverId+"/driverQualificationFileList";
        GetDQFileContentList(url);     
         
     	
        
        Button btnSend=(Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new OnClickListener()
        {  
			@Override
			public void onClick(View v) {
				DisplayPopup();
			}        	
        });
        
        // This is an exact, case-sensitive match. Any other From value, including an empty one,
        // hides the button, which leaves no way to send an email from this screen.
        if(From.equals("RespondedList"))
		{
			btnSend.setVisibility(View.VISIBLE);
		}
		else
		{
			btnSend.setVisibility(View.GONE);		
		}	
        
	}
		
	
	 /**
	  * Reuses the email_popup layout, relabelling its title label as Message and its reject button
	  * as Send so the dialog works as a compose box. A blank or whitespace-only message sets an
	  * error on the field and keeps the dialog open. Otherwise the untrimmed text goes to SendMail
	  * and the dialog closes at once, before the server answers.
	  */
	 public void DisplayPopup()
	 {
		 final Dialog dialog = new Dialog(DriverQuickViewActivity.this);
			dialog.setContentView(R.layout.email_popup);
			dialog.setTitle("Email");			
			
			TextView title=(TextView)dialog.findViewById(R.id.lbl_reason);
			title.setText("Message");
			
			Button btn_reject = (Button) dialog.findViewById(R.id.btn_reject);
			btn_reject.setText("Send");
			btn_reject.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EditText text_reason=(EditText)dialog.findViewById(R.id.text_reason);
					if(text_reason.getText().toString().trim().equals(""))
					{					
						text_reason.setError("Message is required!");
					}
					else
					{
						SendMail(text_reason.getText().toString());
						dialog.dismiss();
					}
				}
			});
			
			Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
	 }
	 
	 
	 /**
	  * POSTs a JSON body with a single EmailContent field to
	  * runRelease/{EntityId}/sendEmailToDriver, using the EntityId read in onCreate. The server's
	  * Message field decides which toast is shown.
	  */
	 public void SendMail(String Message)
	 {
		 AsyncHttpClient client = new AsyncHttpClient(); 
	     // The email request shares this dialog with the list loaders and dismisses it in either
	     // callback.
	     mDialog.show();	    
	     try
		 {
	        // The token is read again on every call, so a retry after a 440 sends whatever token
	        // is stored at that moment. With no stored token the header is just Bearer followed by
	        // a space.
	        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
	        String token=pref.getString("Token", "");
	        client.addHeader("Authorization", "Bearer " +token);
	        
	        JSONObject appcomment=new JSONObject();
	        appcomment.put("EmailContent", Message);
	        // The body is encoded as UTF-8. The JSON content type
	        // is passed separately in post().
	        StringEntity entity=new StringEntity(appcomment.toString(), "UTF-8"); 
	        
	        String url=getResources().getString(R.string.web_api_url)+"runRelease/"+EntityId+"/sendEmailToDriver";
	        
	        // The content type given here marks the body as JSON. The handler's callbacks run
	        // later, outside this try block, so exceptions thrown inside them are not caught by
	        // the catch below.
	        client.post(getBaseContext(),url, entity, "application/json",new JsonHttpResponseHandler() 
	        {
	        	                 	
	             @Override
	             public void onSuccess(int statusCode, Header[] headers, JSONObject response)
	             {
	               mDialog.dismiss();	    	          
	            	   // Only an exact Success shows the confirmation. Any other value is shown as
	            	   // it is, and optString gives an empty string when Message is absent, so
	            	   // such a response shows an empty toast.
	            	   if(response.optString("Message").equals("Success"))
	            	   {
	            		   Toast.makeText(getApplicationContext(), "Mail sent successfully", Toast.LENGTH_LONG).show();
	            	   }else
	            	   {
	            		   Toast.makeText(getApplicationContext(), response.optString("Message"), Toast.LENGTH_LONG).show();
	            	   }
	             }
	             
	             @Override
	             public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {                       
	                 mDialog.dismiss(); 
	                 Toast.makeText(getApplicationContext(),"Error: "+statusCode+" "+throwable.getMessage(), Toast.LENGTH_LONG).show();
	                 // The error toast is shown for every failure first, and then 440 and 401 are
	                 // handled. A 440 followed by a true checkLogin resends the same message text,
	                 // and this can repeat as long as the server keeps answering 440.
	                 Common chklogin=new Common();
		             if(statusCode==440)
		             {
		            	boolean status=chklogin.checkLogin();
		            	if(status==true)
		            	{
		            		SendMail(Message);
		            	}
		            	else
		            	{
		            		// A failed checkLogin opens LoginActivity without finishing this
		            		// screen, so it stays on the back stack.
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		            	}
		             
		             }
		             // This check is separate from the 440 branch. Any status other than 440 or
		             // 401 only gets the toast above.
		             if(statusCode==401)
		             {
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		             }
	             }

	        });	
			
		 } 
		 catch(Exception e)
		 {
		  // Catches failures while building the request, such as JSONObject.put or the
		  // StringEntity constructor.
		  Toast.makeText(getApplicationContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
	     }	 
	 }
	
	
	 //============================DRIVER EMPLOYMENT HISTORY==================================	 
	 public void GetDriverEmpHistoryList(String url)
		{
		     // Loads the employment history array into mJSONAdapter. The accident, citation,
		     // endorsement and qualification-file loaders below follow the same pattern and differ
		     // only in the array key, the adapter, the list and the empty-state label.
		     AsyncHttpClient client = new AsyncHttpClient(); 
		     mDialog.show();
		     
		     try
			 {
		        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
		        String token=pref.getString("Token", "");
		        client.addHeader("Authorization", "Bearer " +token);

	        	client.get(url, new JsonHttpResponseHandler() 
	            {                
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
	                {
	                	mDialog.dismiss();
	                	try
		            	 {
		            		 // If the response lacks a DriverEmploymentHistorys array,
		            		 // getJSONArray throws and the empty catch swallows it. The list and
		            		 // the text_work label then keep whatever state they had.
		            		 mJSONAdapter.updateData(response.getJSONArray("DriverEmploymentHistorys"));
		            		 // This must follow updateData, because the height is summed over the
		            		 // adapter's rows as they are after the update.
		            		 updateListViewHeight(lstWorkHistory);
		            		 TextView text_work=(TextView)findViewById(R.id.text_work);  	    			 
		            		 // text_work is shown only for a zero-length array. For example, an
		            		 // empty array shows the label and a single entry hides it.
		            		 if(response.getJSONArray("DriverEmploymentHistorys").length()==0)
		            		 {    			
		            			 text_work.setVisibility(View.VISIBLE);
		            		 }
		            		 else
		            		 {
		            			 text_work.setVisibility(View.GONE);
		            		 }
		            		 
		            		 
		            	 }
		            	 catch(JSONException e){}
	                	
	           	  		                    
	                }                
	               @Override
	               public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {                       
	                   mDialog.dismiss(); 
	                   Toast.makeText(getApplicationContext(),"Error: "+statusCode+" "+throwable.getMessage(), Toast.LENGTH_LONG).show();
	                   Common chklogin=new Common();
		             // On a 440 the same url is requested again if checkLogin reports success. The
		             // handler captured the url this call received, so the retry hits the same
		             // endpoint.
		             if(statusCode==440)
		             {
		            	boolean status=chklogin.checkLogin();
		            	if(status==true)
		            	{
		            		GetDriverEmpHistoryList(url);
		            	}
		            	else
		            	{
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		            	}
		             
		             }
		             if(statusCode==401)
		             {
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		             }
	               }
	              	    			   
	           });  
		     }
			 catch(Exception e)
			 {
			      Toast.makeText(getApplicationContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		     }
		}
	 
	//============================DRIVER ACCIDENT HISTORY==================================	 
	 public void GetDriverAccidentHistoryList(String url)
		{
		     // Same flow as the employment loader, fed by the DriverAccidentHistorys array into
		     // accidentAdapter, with text_accident as the empty-state label.
		     AsyncHttpClient client = new AsyncHttpClient(); 
		     mDialog.show();
		     
		     try
			 {
		        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
		        String token=pref.getString("Token", "");
		        client.addHeader("Authorization", "Bearer " +token);

	        	client.get(url, new JsonHttpResponseHandler() 
	            {                
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
	                {
	                	mDialog.dismiss();
	                	try
	                	 {
	                		 accidentAdapter.updateData(response.getJSONArray("DriverAccidentHistorys"));
	                		 updateListViewHeight(lstAccidentHistory);
	                		 TextView text_accident=(TextView)findViewById(R.id.text_accident);  	    			 
	                		 // The array is looked up again for the length check, and a zero
	                		 // length shows text_accident.
	                		 if(response.getJSONArray("DriverAccidentHistorys").length()==0)
	                		 {    			
	                			 text_accident.setVisibility(View.VISIBLE);
	                		 }
	                		 else
	                		 {
	                			 text_accident.setVisibility(View.GONE);
	                		 }       		 
	                		 
	                	 }
	                	 catch(JSONException e){}
	                }                
	               @Override
	               public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {                       
	                   mDialog.dismiss(); 
	                   Toast.makeText(getApplicationContext(),"Error: "+statusCode+" "+throwable.getMessage(), Toast.LENGTH_LONG).show();
	                   Common chklogin=new Common();
		             if(statusCode==440)
		             {
		            	boolean status=chklogin.checkLogin();
		            	if(status==true)
		            	{
		            		GetDriverAccidentHistoryList(url);
		            	}
		            	else
		            	{
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		            	}
		             
		             }
		             if(statusCode==401)
		             {
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		             }
	               }
	              	    			   
	           });  
		     }
			 catch(Exception e)
			 {
			      Toast.makeText(getApplicationContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		     }
		}
	 
	 //============================DRIVER Citation HISTORY==================================		 
	 public void GetDriverCitationHistoryList(String url)
		{
		     // Same flow for the DriverTrafficConvictions array and citationAdapter, with
		     // text_citation as the empty-state label.
		     AsyncHttpClient client = new AsyncHttpClient(); 
		     mDialog.show();
		     
		     try
			 {
		        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
		        String token=pref.getString("Token", "");
		        client.addHeader("Authorization", "Bearer " +token);

	        	client.get(url, new JsonHttpResponseHandler() 
	            {                
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
	                {
	                	mDialog.dismiss();
	                	try
	                	 {
	                		 citationAdapter.updateData(response.getJSONArray("DriverTrafficConvictions"));
	                		 updateListViewHeight(lstCitationHistory);
	                		 TextView text_citation=(TextView)findViewById(R.id.text_citation);  	    			 
	                		 if(response.getJSONArray("DriverTrafficConvictions").length()==0)
	                		 {    			
	                			 text_citation.setVisibility(View.VISIBLE);
	                		 }
	                		 else
	                		 {
	                			 text_citation.setVisibility(View.GONE);
	                		 }
	                	 }
	                	 catch(JSONException e){}
	                }                
	               @Override
	               public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {                       
	                   mDialog.dismiss(); 
	                   Toast.makeText(getApplicationContext(),"Error: "+statusCode+" "+throwable.getMessage(), Toast.LENGTH_LONG).show();
	                   Common chklogin=new Common();
		             if(statusCode==440)
		             {
		            	boolean status=chklogin.checkLogin();
		            	if(status==true)
		            	{
		            		GetDriverCitationHistoryList(url);
		            	}
		            	else
		            	{
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		            	}
		             
		             }
		             if(statusCode==401)
		             {
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		             }
	               }
	              	    			   
	           });  
		     }
			 catch(Exception e)
			 {
			      Toast.makeText(getApplicationContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		     }
		}
	 
	 //============================Endoresement List==================================		 
	 public void GetEndorsementList(String url)
		{
		     // Same flow for the Endorsements array and endorsementAdapter, with text_endorse as
		     // the empty-state label.
		     AsyncHttpClient client = new AsyncHttpClient(); 
		     mDialog.show();
		     
		     try
			 {
		        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
		        String token=pref.getString("Token", "");
		        client.addHeader("Authorization", "Bearer " +token);

	        	client.get(url, new JsonHttpResponseHandler() 
	            {                
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
	                {
	                	mDialog.dismiss();
	                	try
	                	 {
	                		 endorsementAdapter.updateData(response.getJSONArray("Endorsements"));
	                		 updateListViewHeight(lstEndorsements);
	                		 TextView text_endorse=(TextView)findViewById(R.id.text_endorse);  	    			 
	                		 if(response.getJSONArray("Endorsements").length()==0)
	                		 {    			
	                			 text_endorse.setVisibility(View.VISIBLE);
	                		 }
	                		 else
	                		 {
	                			 text_endorse.setVisibility(View.GONE);
	                		 }
	                		 
	                	 }
	                	 catch(JSONException e){}
	                }                
	               @Override
	               public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {                       
	                   mDialog.dismiss(); 
	                   Toast.makeText(getApplicationContext(),"Error: "+statusCode+" "+throwable.getMessage(), Toast.LENGTH_LONG).show();
	                   Common chklogin=new Common();
		             if(statusCode==440)
		             {
		            	boolean status=chklogin.checkLogin();
		            	if(status==true)
		            	{
		            		GetEndorsementList(url);
		            	}
		            	else
		            	{
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		            	}
		             
		             }
		             if(statusCode==401)
		             {
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		             }
	               }
	              	    			   
	           });  
		     }
			 catch(Exception e)
			 {
			      Toast.makeText(getApplicationContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		     }
		}
	 
	 
	//============================Driver DQFile Content List==================================		 
	 public void GetDQFileContentList(String url)
	{
			     // Same flow for the DriverQualifications array, but without an empty-state label.
			     // An empty array simply collapses the list to height 0.
			     AsyncHttpClient client = new AsyncHttpClient(); 
			     mDialog.show();
			     
			     try
				 {
			        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
			        String token=pref.getString("Token", "");
			        client.addHeader("Authorization", "Bearer " +token);
		
		        	client.get(url, new JsonHttpResponseHandler() 
		            {                
		                @Override
		                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		                {
		                	mDialog.dismiss();
		                	try
		                	 {	                		 
		                		 // A response without a DriverQualifications array throws here,
		                		 // and the list keeps its previous rows and height.
		                		 dqfilecontentAdapter.updateData(response.getJSONArray("DriverQualifications"));		                		 
		                		 updateListViewHeight(lstDQFileContent);	                		 	                		 
		                	 }
		                	 catch(JSONException e){}
		                }                
		               @Override
		               public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {                       
		                   mDialog.dismiss(); 
		                   Toast.makeText(getApplicationContext(),"Error: "+statusCode+" "+throwable.getMessage(), Toast.LENGTH_LONG).show();
		                   Common chklogin=new Common();
			             if(statusCode==440)
			             {
			            	boolean status=chklogin.checkLogin();
			            	if(status==true)
			            	{
			            		GetDQFileContentList(url);
			            	}
			            	else
			            	{
			            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
			            		startActivity(intent);
			            	}
			             
			             }
			             if(statusCode==401)
			             {
			            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
			            		startActivity(intent);
			             }
		               }
		              	    			   
		           });  
			     }
				 catch(Exception e)
				 {
				      Toast.makeText(getApplicationContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
			     }
	}
	 
	 
	 //==========================List View Height change===================
	
	 public static void updateListViewHeight(ListView myListView) 
	 {
		    // Sets the list's height to the sum of its rows' measured heights plus the dividers
		    // between them, so every row is laid out at once instead of the list scrolling inside
		    // a fixed height. The method is static and uses no activity state, so any ListView can
		    // be passed. If the list has no adapter, it returns without changing anything.
		    ListAdapter myListAdapter = myListView.getAdapter();
		    if (myListAdapter == null) {
		        return;
		    }
		    // measure every item to sum up the total height
		    int totalHeight = 0;
		    int adapterCount = myListAdapter.getCount();
		    for (int size = 0; size < adapterCount; size++) {
		        // Passing null as the convertView makes the adapter build a fresh row for each
		        // position, so no measured view is reused between positions.
		        View listItem = myListAdapter.getView(size, null, myListView);
		        
		        // Rows are measured at most as wide as the list currently is. If the list has not
		        // been laid out yet, that width is 0.
		        int desiredWidth = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.AT_MOST);
		        if(listItem!=null)
		        {
		        // Each row gets wrap-content layout params before it is measured, replacing any
		        // params it came with.
		        listItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
		        // A height spec of 0 is MeasureSpec UNSPECIFIED with size 0, so each row reports
		        // its full natural height.
		        listItem.measure(desiredWidth, 0);
		        totalHeight += listItem.getMeasuredHeight();
		        }
		        
		    }
		    // apply the summed height, dividers included, to the list view
		    ViewGroup.LayoutParams params = myListView.getLayoutParams();
		    // The divider count is one less than the row count, e.g. 3 rows of 120 px with a 2 px
		    // divider give 360 + 2*2 = 364. With no rows there are no dividers, so the height is 0.
		    params.height = totalHeight + (myListView.getDividerHeight() * Math.max(0, adapterCount - 1));
		    // Setting the params again requests a new layout pass, which applies the new height.
		    myListView.setLayoutParams(params);
	}
	
	            
 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	  // Inflates the menu_driver resource into the options menu. Returning true makes the menu
	  // shown.
	  getMenuInflater().inflate(R.menu.menu_driver, menu);
	  return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  int id = item.getItemId();
	  // Selection handling is passed on to the superclass unchanged.
	  return super.onOptionsItemSelected(item);
	 }
	 
	 
	/**
	 * Fetches the driver's own record and hands the whole response object to SetDetails. Retries
	 * and login redirects follow the same 440 and 401 rules as the list loaders.
	 */
	private void GetDriverDetail(String url)
    {
			     AsyncHttpClient client = new AsyncHttpClient(); 
			     mDialog.show();
			     
			     try
				 {
			        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
			        String token=pref.getString("Token", "");			       
			        client.addHeader("Authorization", "Bearer " +token);

		        	client.get(url, new JsonHttpResponseHandler() 
		            {                
		                @Override
		                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		                {	                	
		                	mDialog.dismiss();	                	
		                	SetDetails(response);	                  
		                }                
		               @Override
		               public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {                       
		                   mDialog.dismiss(); 
		                   Toast.makeText(getApplicationContext(),"Error: "+statusCode+" "+throwable.getMessage(), Toast.LENGTH_LONG).show();
		                   Common chklogin=new Common();
		             if(statusCode==440)
		             {
		            	boolean status=chklogin.checkLogin();
		            	if(status==true)
		            	{
		            		GetDriverDetail(url);
		            	}
		            	else
		            	{
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		            	}
		             
		             }
		             if(statusCode==401)
		             {
		            		Intent intent=new Intent(DriverQuickViewActivity.this,LoginActivity.class);			            		
		            		startActivity(intent);
		             }
		               }
		              	    			   
		           });   
		     }
			 catch(Exception e)
			 {
			      Toast.makeText(getApplicationContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		     }
	  }
	
	/**
	 * Turns the driver JSON into display strings and writes them into the detail views. Most
	 * string fields follow one rule. A key present with a JSON null comes back from getString as
	 * the text null and is mapped to an empty string, and a missing key leaves the empty default.
	 * For example, DotNumber null gives an empty DotNo, while DotNumber 123 gives 123.
	 */
	public void SetDetails(JSONObject jsonObject)
    {
      // This local DriverId shadows the int field and is read from the response, not from the
      // intent.
      String DriverId="";
      String Name="",FirstName="",MiddleName="",LastName="";
      String DotNo="",DriverType="";
      String Location="",DriverClass="";
      String Team="";
      String Equipment="";
      
      try
      {
    	  if(jsonObject.has("FirstName"))
    	  {
    		  FirstName=(jsonObject.getString("FirstName").toString().equals("null"))?"":jsonObject.getString("FirstName");
    		  // A missing MiddleName reads as empty. LastName is guarded only by the FirstName check;
    		  // if it is missing, getString throws and parsing stops here.
    		  MiddleName=jsonObject.optString("MiddleName").equals("null")?"":jsonObject.optString("MiddleName");
    		  LastName=jsonObject.getString("LastName").toString().equals("null")?"":jsonObject.getString("LastName");  
    		  // Name joins the three parts with single spaces, so an empty MiddleName leaves a
    		  // double space, for example Ann, an empty middle name and Lee give Ann  Lee.
    		  Name=FirstName+" "+MiddleName+" "+LastName;
    	  }
    	  
    	  if(jsonObject.has("DriverId"))
    	  {
    		  DriverId=(jsonObject.getString("DriverId").toString().equals("null"))?"":jsonObject.getString("DriverId");			  
    	  }
    	  
    	  if(jsonObject.optJSONObject("DriverType")!=null)
    	  {
    		  // A null or non-object value here is skipped and DriverType stays empty.
    		  DriverType=(jsonObject.getJSONObject("DriverType").getString("DriverTypeName").toString().equals("null"))?"":jsonObject.getJSONObject("DriverType").getString("DriverTypeName");			  
    	  }
    	  // Unlike DriverType, a DriverClass value that is a JSON null or not an object makes
    	  // getJSONObject throw. That jumps to the catch and leaves every field parsed after this
    	  // point at its default.
    	  if(jsonObject.has("DriverClass"))
    	  {
    		  DriverClass=(jsonObject.getJSONObject("DriverClass").getString("DriverClassName").toString().equals("null"))?"":jsonObject.getJSONObject("DriverClass").getString("DriverClassName");			  
    	  }    	  
    	  if(jsonObject.has("Suffix"))
    	  {
    		      if (!jsonObject.getString("Suffix").toString().equals("null"))
		    	  {
    		    	  String Suffix=jsonObject.getString("Suffix");
    		    	  
		    	  }
    	  }
    	  
    	  if(jsonObject.has("MaidenName"))
    	  {
    		      if (!jsonObject.getString("MaidenName").toString().equals("null"))
    		      {
    		    	  String MaidenName=jsonObject.getString("MaidenName");
    		    	  
    		      }
	        }
    	  
    	  if(jsonObject.has("DotNumber"))
    	  {  
    		  DotNo=(jsonObject.getString("DotNumber").toString().equals("null"))?"":jsonObject.getString("DotNumber");
    	  }
    	  
    	  if(jsonObject.has("MotorCarrierNumber"))
    	  {  
    		      if (!jsonObject.getString("MotorCarrierNumber").toString().equals("null"))
    		      {
    		    	  String MotorCarrierNumber=jsonObject.getString("MotorCarrierNumber");
    		    	  
    		      }
    	  }
    	  
    	  // A JSON null counts as false and shows No, while a missing key leaves Team empty.
    	  // getBoolean also accepts the strings true and false, ignoring case.
    	  if(jsonObject.has("IsTeamDriver"))
    	  {
    		  Boolean teamdriver=jsonObject.getString("IsTeamDriver").toString().equals("null")?false:jsonObject.getBoolean("IsTeamDriver");			  
	    		  if(teamdriver==true)
	    		  {
	    			  Team="Yes";
	    		  }
	    		  else
	    		  {
	    			  Team="No";
	    		  }
    	  }
    	  
    	  if(jsonObject.has("ExperienceSkillSet"))
    	  {
    		      if (!jsonObject.getString("ExperienceSkillSet").toString().equals("null"))
    		      {
    		    	  String ExperienceSkillSet=jsonObject.getString("ExperienceSkillSet");
    		    	  
    		      }
	    	  
    	  }
    	  
    	  if(jsonObject.has("ExperienceEquipment"))
    	  {	    		  
    		  // Equipment is shown as received, and only a JSON null is blanked.
    		  Equipment=jsonObject.getString("ExperienceEquipment").toString().equals("null")?"":jsonObject.getString("ExperienceEquipment");	    		 
    	  }
    	  
    	  if(jsonObject.has("ExperienceEndorsement"))
    	  {
    		      if (!jsonObject.getString("ExperienceEndorsement").toString().equals("null"))
    		      {
    		    	  String ExperienceEndorsement=jsonObject.getString("ExperienceEndorsement");
    		    	  
    		      }
    	  }
    	  
    	  if(jsonObject.has("CurrentAddress"))
		  {	    		  
    		  // optString gives an empty string for a missing part, so a City of Austin with no
    		  // StateCode and a ZipCode of 78701 shows Austin, , 78701. A JSON null CurrentAddress
    		  // throws here, but since this is the last step only Location is lost.
    		  Location=jsonObject.getJSONObject("CurrentAddress").optString("City")+", "+jsonObject.getJSONObject("CurrentAddress").optString("StateCode")+", "+jsonObject.getJSONObject("CurrentAddress").optString("ZipCode");				  
		  }
          
      }
          catch(Exception e)
          {
                         
          }
      
      // The views are filled after the try block, so they are set even when parsing stopped early,
      // and any field not reached shows as empty text.
      TextView text_name=(TextView)findViewById(R.id.text_name);
      text_name.setText(DriverId);     
      
      TextView text_type=(TextView)findViewById(R.id.text_type);
      text_type.setText(DriverType);
      
      TextView text_loc=(TextView)findViewById(R.id.text_loc);
      text_loc.setText(Location);
      
      TextView text_motor=(TextView)findViewById(R.id.text_motor);
      text_motor.setText(DotNo);
      
      TextView text_class=(TextView)findViewById(R.id.text_class);
      text_class.setText(DriverClass);
      
      TextView text_team=(TextView)findViewById(R.id.text_team);
      text_team.setText(Team);
      
      TextView text_equip=(TextView)findViewById(R.id.text_equip);
      text_equip.setText(Equipment);
      
      TextView lbl_motor=(TextView)findViewById(R.id.lbl_motor);
      
      // This is an exact, case-sensitive match on the type name. Only this type shows the motor
      // number label and its value. Every other type, including an empty one, hides both.
      if(DriverType.equals("Owner Operator W/ Authority"))
      {
    	  text_motor.setVisibility(View.VISIBLE);
          lbl_motor.setVisibility(View.VISIBLE);
      }
      else
      {
    	  text_motor.setVisibility(View.GONE);
          lbl_motor.setVisibility(View.GONE);
      }
      
    }//end set details
	
	
	/**
	 * Downloads a stored file whose contents come back Base64-encoded in the Data field, then
	 * shows it. A name ending in .pdf is written to the BBH folder on external storage and opened
	 * with an app that handles PDFs. Any other name is decoded as an image and shown in a dialog.
	 * This method does not show mDialog, and its failure path only shows a toast, with no 440
	 * retry or login redirect.
	 */
	private void GetMVRFile(String Url)
    {
			     AsyncHttpClient client = new AsyncHttpClient();			     
			     SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
			     String token=pref.getString("Token", "");			       
			     client.addHeader("Authorization", "Bearer " +token);
		     	 client.get(Url, new JsonHttpResponseHandler()
		           {
		                @Override
		                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		                {		                	
		                	String filename="";
		                	// A JSON null name (read as the text null) and a missing name (read as
		                	// empty) both leave filename empty, which leads to the not-uploaded
		                	// toast.
		                	if(response.optString("UploadedFileName").toString().equals("null"))
                    		{
                    			filename="";
                    		}else
                    		{
                    			filename=response.optString("UploadedFileName");
                    		} 
		                	
		                	Log.e("FileName",filename);
		                	// Data is decoded before the name check. A missing Data field decodes
		                	// to an empty array, and text that is not valid Base64 makes
		                	// Base64.decode throw IllegalArgumentException.
		                	byte[] decodedString = Base64.decode(response.optString("Data"), Base64.DEFAULT);
		                	
		                	if(!filename.equals(""))
		                	{		                			                	
			                	
			                	// The extension test is case-sensitive, so a name ending in .PDF
			                	// takes the image branch.
			                	if(filename.endsWith(".pdf"))
			             		{
			                		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
			                		File folder = new File(extStorageDirectory, "BBH");
		        					// mkdir returns false when the folder already exists. That
		        					// result is not checked, so an existing folder is reused.
		        					folder.mkdir();
		        					File file = new File(folder, response.optString("UploadedFileName"));
		        			
		        					try
		        					{
		        						// createNewFile does nothing if the file already exists,
		        						// and FileOutputStream then truncates it, so a second
		        						// download with the same name overwrites the first.
		        						file.createNewFile();
		        						FileOutputStream fileOutput = new FileOutputStream(file);					
		        						fileOutput.write(decodedString);
		        						fileOutput.close();
		        					
		        						Uri path = Uri.fromFile(file);	        					
		        						try 
		        						{
		        							Intent intent = new Intent(Intent.ACTION_VIEW);
		        							intent.setDataAndType(path, "application/pdf");
		        							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        							startActivity(intent);
		        						}
		        						catch (ActivityNotFoundException e)
		        						{        							
		        							Toast.makeText(getApplicationContext(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
		        						}
		        					}
		        					catch (IOException e1)
		        					{
		        						e1.printStackTrace();
		        					}			                		
			               }
			          else
			          {
		        		   // decodeByteArray returns null for bytes that are not a supported
		        		   // image, and that null is passed to DisplayImage as it is.
		        		   Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		        		   DisplayImage(bitmap);
		                }		                		                	
		            }
		            else
		            {		               
		                Toast.makeText(getApplicationContext(), "MVR file is not Uploaded", Toast.LENGTH_SHORT).show();	
		            }
		                	
		            }                
		                 @Override
		                 public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
		                 {	                			                	  	                
		                	 // the response body is null when the request fails without a JSON answer
		                	 String message=(response!=null)?response.optString("Message"):String.valueOf(throwable.getMessage());
		                	 Toast.makeText(getApplicationContext(), "Error displaying image: "+message, Toast.LENGTH_SHORT).show();	                		                	             
		                 }
		              }); 		      
		
	}
		 
		   
			 /**
			  * Shows the bitmap in a dialog built from view_document, and its cancel button
			  * dismisses the dialog. A null bitmap leaves the image view empty.
			  */
			 private void DisplayImage(Bitmap bitmap)
			 {
				 
				 final Dialog dialog = new Dialog(DriverQuickViewActivity.this);
				 dialog.setContentView(R.layout.view_document);
				 dialog.setTitle("Driver Profile");
				 
				 ImageView imgview=(ImageView)dialog.findViewById(R.id.img_view);
				 imgview.setImageBitmap(bitmap);			
						 
				 Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);				
						cancelButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
			}	 
	 
}
