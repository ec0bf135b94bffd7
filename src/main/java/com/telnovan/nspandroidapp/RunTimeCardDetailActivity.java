/*
 * Shows the details of one time card and lets the user approve or reject it. onCreate parses the
 * time card JSON passed in the launching intent and fills the run fields and money totals from it.
 * It then starts two authenticated GET requests: each response fills the header fields through
 * SetTimeCardDetails and adds one row per detail to its own list. Approve and reject each open a
 * dialog, then POST to the time card endpoint; on success, closeForm leaves the screen, and where
 * it goes depends on the "From" extra. The role type stored in the "Login" preferences picks the
 * labels and decides which buttons and total lines are shown. For an approved card opened from
 * "Invoice", the report button downloads a PDF on a background thread, shows progress in
 * text_loading through runOnUiThread, and hands the file to a PDF viewer.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its state in fields because onCreate, the network callbacks, the dialogs and the download
 * thread all read the same values after onCreate returns.
 */
public class RunTimeCardDetailActivity extends MainActivity {
	/**
	 * Taken from the intent only on the non-Invoice path, and used only to pass back to
	 * RunDetailTab in closeForm.
	 */
	String Url;
	/**
	 * True only when the run's IsRecurring value is present and not JSON null; it stays false if
	 * parsing fails, which hides the date row.
	 */
	boolean recurring;
	String bbh_comm;
	/**
	 * RunId and strJsonobj are set only when "From" is not "Invoice", and closeForm reads them
	 * only on that same path; TimeCard is the raw JSON string, parsed again in onCreate and in
	 * onCreateOptionsMenu.
	 */
	int RunId; int TimeCardId;String RunTitle;String RunNo;String strJsonobj;String TimeCard;String EstPay; String driverEstPay;
	String ActualCost;
	/**
	 * Download progress is written by the download thread; totalsize is the server's content
	 * length and is -1 when the length is unknown.
	 */
	int downloadedSize=0;int totalsize;float per=0;
	/**
	 * Assigned only when the report button is clicked, before InvoiceReport runs, so setText and
	 * setTextError can rely on it during a download.
	 */
	TextView text_loading;
	/**
	 * InvoiceId comes from the second parse in onCreate and is used for both the report URL and
	 * the PDF file name; FromActivity is either "Invoice" or something else, and that choice
	 * drives several branches.
	 */
	String InvoiceId;String FromActivity;
	final Context context=this;
	/**
	 * One progress dialog is shared by every network call; MarginPercent is NaN when the run has
	 * no MarginPercent, because optDouble returns NaN for a missing key.
	 */
	ProgressDialog mDialog;Double MarginPercent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_time_card_detail);
		setMenu();
		
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		// The launching intent must carry extras with a "From" string, because the code calls
		// equals on it directly.
		FromActivity=getIntent().getExtras().getString("From");
		// When opened from an invoice, only the time card JSON is passed, so RunId, Url,
		// strJsonobj and the ActualCost extra keep their default values.
		if(FromActivity.equals("Invoice")){
			
			TimeCard=getIntent().getExtras().getString("TimeCard");
		}else{
		  RunId=getIntent().getExtras().getInt("RunId");
		  Url=getIntent().getExtras().getString("url");
		  strJsonobj=getIntent().getExtras().getString("jsonObject");
		  TimeCard=getIntent().getExtras().getString("TimeCard");
		  // This extra value is replaced at the end of the try below if parsing gets that far.
		  ActualCost=getIntent().getExtras().getString("ActualCost");
		}
		// Any failure, such as invalid JSON or a missing TimeCardId, is swallowed here; the fields
		// not yet read keep their defaults (null strings, recurring false).
		try{
		 JSONObject json=new JSONObject(TimeCard);
		 TimeCardId=json.getInt("TimeCardId");
		 if(json.has("Run") ){
			 RunTitle=json.getJSONObject("Run").getString("RunTitle");
		     RunNo=json.getJSONObject("Run").getString("RunNumber");
		     // A JSON null for IsRecurring comes back from optString as the text "null" and maps
		     // to false; otherwise optBoolean reads the value, which gives false if the key is
		     // missing.
		     recurring=(json.getJSONObject("Run").optString("IsRecurring").toString().equals("null"))?false:json.getJSONObject("Run").optBoolean("IsRecurring");
		     EstPay=json.getJSONObject("Run").optString("EstimatedCost");
		     driverEstPay=json.getJSONObject("Run").optString("EstimatedCostDriver");
		     bbh_comm=json.getJSONObject("Run").optString("BBHCommission");
		     MarginPercent=json.getJSONObject("Run").optDouble("MarginPercent");
		 }
		 // A value of 125.5 becomes "125.5"; a missing ActualCost gives "NaN" through optDouble.
		 ActualCost=String.valueOf(json.optDouble("ActualCost"));
		}catch(Exception e){
			
		}
		
		TextView text_datelbl=(TextView) findViewById(R.id.text_datelbl);
		TextView text_date=(TextView) findViewById(R.id.text_date);
		
		// The date label and value are shown only for recurring runs.
		if(recurring == true){
			text_datelbl.setVisibility(View.VISIBLE);
			text_date.setVisibility(View.VISIBLE);
		}else{
			text_datelbl.setVisibility(View.GONE);
			text_date.setVisibility(View.GONE);
		}
		
		Button btnReport=(Button)findViewById(R.id.btnReport);
		btnReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				text_loading = (TextView) findViewById(R.id.download_msg);
				text_loading.setVisibility(View.VISIBLE);
				InvoiceReport();
				
			}
		});
		// Hidden at first; SetTimeCardDetails shows it again only for an Approved card opened from
		// "Invoice".
		btnReport.setVisibility(View.GONE);
		
		Button btnAccept=(Button)findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AcceptTimeCard();
			}
		});
		
		Button btnReject=(Button)findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						RejectTimeCard();
					}
				});
		// The role is an empty string when none is stored; then neither role branch runs and the
		// labels keep their layout text.
		SharedPreferences sp1=this.getSharedPreferences("Login", Context.MODE_PRIVATE);
		String roleType=sp1.getString("RoleType", "");
		TextView lbl_est_pay=(TextView)findViewById(R.id.lbl_est_pay);
		TextView lbl_act_pay=(TextView)findViewById(R.id.lbl_act_pay);
		TextView text_estcost=(TextView)findViewById(R.id.text_estcost);
		
		if(roleType.equalsIgnoreCase("driver"))
		{
			 lbl_est_pay.setText("Est. Pay :");
			 lbl_act_pay.setText("Act. Pay :");
			 // Drivers see the driver estimate and never get the accept or reject buttons.
			 text_estcost.setText(driverEstPay);
			 btnAccept.setVisibility(View.GONE);
			 btnReject.setVisibility(View.GONE);
			 
		}
		if(roleType.equalsIgnoreCase("client"))
		{
			 lbl_est_pay.setText("Est. Cost :");
			 lbl_act_pay.setText("Act. Cost :");
			 try{
			 // For clients the estimate is EstPay plus the commission, so "200" and "20" show
			 // "220.0"; if either value is null or not numeric, the exception is caught and the
			 // field is left as it was.
			 text_estcost.setText(String.valueOf(Double.parseDouble(EstPay)+Double.parseDouble(bbh_comm)));
			 }catch(Exception e){
			 }
		}
		// Both loaders add their own suffix to this base; if TimeCardId could not be parsed it is
		// 0 here.
		String url=getResources().getString(R.string.web_api_url) + "timeCards/"+TimeCardId;
		// Both requests start together and share mDialog, so the dialog is dismissed by whichever
		// response comes back first; each response also calls SetTimeCardDetails, so the header
		// shows whatever the later response wrote.
		GetTimecardDetails(this,url);
		GetTimecardExpDetails(this,url);
		
		 TextView rundate=(TextView) findViewById(R.id.text_date);
		 // TYPE_NULL stops the date field from bringing up a keyboard.
		 rundate.setInputType(InputType.TYPE_NULL);
		 
		 TextView  txtTotwithoutExp=(TextView)findViewById(R.id.txtTotwithoutExp);
		 TextView  txtBBHCom=(TextView)findViewById(R.id.txtBBHCom);
		 TextView  txtDiscount=(TextView)findViewById(R.id.txtDiscount);
		 TextView  txtTotwithBBH=(TextView)findViewById(R.id.txtTotwithBBH);
		 TextView  txtTotExp=(TextView)findViewById(R.id.txtTotExp);
		 TextView  txtTottoClient=(TextView)findViewById(R.id.txtTottoClient);
		 String text="";
		 // Each total is added to the end of the text the layout already holds, so that text acts
		 // as the label; any failure below leaves the rest of the totals as they were.
		 try{
			JSONObject json=new JSONObject(TimeCard);
			TimeCardId=json.getInt("TimeCardId");
			// getString throws if InvoiceId is missing, and that skips every total after it.
			InvoiceId=json.getString("InvoiceId");
			text=txtTotwithoutExp.getText() + json.getString("ActualCostWithoutExpenses");
			txtTotwithoutExp.setText(text);
			// Replaces the literal "(10%)" in the label with the run's margin, so 12.5 gives
			// "(12.5)" and a missing margin gives "(NaN)".
			text=txtBBHCom.getText().toString().replace("(10%)","("+MarginPercent+")") + json.getString("ActualCommission");
			txtBBHCom.setText(text);
			String textdiscount;
			// A JSON null discount counts as "0"; "15.00" shows the discount line and "0" hides
			// it, while text that is not a number throws and skips the totals after it.
			textdiscount=(json.getString("BBHDiscountAmount").equals("null"))?"0":json.getString("BBHDiscountAmount");
			if(Double.parseDouble(textdiscount)>0){
				textdiscount=txtDiscount.getText() + textdiscount;
				txtDiscount.setText(textdiscount);
			}else{
				txtDiscount.setVisibility(View.GONE);
			}
			text=txtTotwithBBH.getText() + json.getString("TotalWithCommission");
			txtTotwithBBH.setText(text);
			text=txtTotExp.getText() + json.getString("TotalExpenses");
			txtTotExp.setText(text);
		    // Drivers get the driver total and lose the commission, discount and with-commission
		    // lines; every other role sees the client total.
		    if(roleType.equalsIgnoreCase("driver"))
		    {
		    	txtTottoClient.setText("Total with Expenses ($) : " + json.getString("TotalDriverAmount"));
		    	txtBBHCom.setVisibility(View.GONE);
		    	txtDiscount.setVisibility(View.GONE);
		    	txtTotwithBBH.setVisibility(View.GONE);
		    }else{
		    	txtTottoClient.setText("Total Charge to the carrier ($) : " + json.getString("TotalClientAmount"));
		    }
			
		 }catch(Exception e){
			 
		 }
		 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.clear();
		// Clearing first means the menu holds only the items from this resource, even if it is
		// built more than once.
		getMenuInflater().inflate(R.menu.menu_run_time_card_detail, menu);
		SharedPreferences sp = this.getSharedPreferences("Login",MODE_PRIVATE);
		String roleType = sp.getString("RoleType", "");
		 
		// The edit item is hidden for everyone except drivers whose card is not "Approved". If the
		// status cannot be read, Status stays "" and the item stays hidden.
		MenuItem item = menu.findItem(R.id.action_edit);
		item.setVisible(false);
		String Status="";
			try{
				JSONObject json=new JSONObject(TimeCard);
				// Reads the status name nested in TimeCardStatus; a missing or JSON-null status
				// throws, and Status stays "".
				Status=json.getJSONObject("TimeCardStatus").getString("TimeCardStatusName");
			}catch(Exception e){
				
			}
			if(roleType.equalsIgnoreCase("driver"))
			{
				if(Status.equalsIgnoreCase("Approved") || Status.equals("")){
					item.setVisible(false);
				}else{
					item.setVisible(true);
				}
			}
			
		// Returning true shows the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_edit) {
			// The edit screen is always told it came from "Invoice", whatever this screen was
			// opened from, and this activity finishes so that returning does not show stale data.
			Intent detailIntent = new Intent(this, RunTimeCardEditActivity.class);
			detailIntent.putExtra("From", "Invoice");
			detailIntent.putExtra("TimeCard", TimeCard.toString());
			startActivity(detailIntent);
			this.finish();
			return true;
		}
		// Any other item, such as one handled by the superclass, falls through to it.
		return super.onOptionsItemSelected(item);
	}
	
	//Add new Time card Details row
	public void AddNewRow(Activity activity,JSONObject paymethod){
		LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutForm);
		// Inflated with no parent, so the layout params are set by hand before the row is added.
		LinearLayout newView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.timecarddetailview, null);
		TextView pay_method = (TextView) newView.findViewById(R.id.pay_method);
		TextView unit = (TextView) newView.findViewById(R.id.text_unit);
		TextView amount = (TextView) newView.findViewById(R.id.text_amount);
		
		if(paymethod!=null && paymethod.has("PaymentMethod"))
			try {
				// getString returns the text "null" for a JSON null; such rows show the free-text
				// description and the amount, and leave units empty.
				if(paymethod.getString("PaymentMethod").equals("null")){
					pay_method.setText(paymethod.optString("TimeCardDetailDescription").toString().equals("null") ? "" : paymethod.optString("TimeCardDetailDescription"));
					amount.setText(paymethod.optString("TotalAmount").toString().equals("null") ? "" : paymethod.optString("TotalAmount"));
				}else{
					// Rows with a payment method show its name, units and amount; any field that
					// is JSON null is shown as empty.
					pay_method.setText(paymethod.getJSONObject("PaymentMethod").getString("PaymentMethodName"));
					unit.setText(paymethod.optString("TimeCardUnits").toString().equals("null") ? "" : paymethod.optString("TimeCardUnits"));
					amount.setText(paymethod.optString("TotalAmount").toString().equals("null") ? "" : paymethod.optString("TotalAmount"));
				}
			
			} catch (Exception e) {
			}
		newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayoutForm.addView(newView);
	}
	
	//Add new Time card Expense Details row
	public void AddNewExpRow(Activity activity,JSONObject paymethod){
		LinearLayout linearLayoutForm = (LinearLayout) findViewById(R.id.linearLayoutExpForm);
		LinearLayout newView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.timecarddetailview, null);
		TextView pay_method = (TextView) newView.findViewById(R.id.pay_method);
		TextView unit = (TextView) newView.findViewById(R.id.text_unit);
		TextView amount = (TextView) newView.findViewById(R.id.text_amount);
		
		if(paymethod!=null && paymethod.has("PaymentMethod"))
			try {
				if(paymethod.getString("PaymentMethod").equals("null")){
					pay_method.setText(paymethod.optString("TimeCardDetailDescription").toString().equals("null") ? "" : paymethod.optString("TimeCardDetailDescription"));
					amount.setText(paymethod.optString("TotalAmount").toString().equals("null") ? "" : paymethod.optString("TotalAmount"));
				}else{
					pay_method.setText(paymethod.getJSONObject("PaymentMethod").getString("PaymentMethodName"));
					unit.setText(paymethod.optString("TimeCardUnits").toString().equals("null") ? "" : paymethod.optString("TimeCardUnits"));
					amount.setText(paymethod.optString("TotalAmount").toString().equals("null") ? "" : paymethod.optString("TotalAmount"));
				}
			
			} catch (Exception e) {
			}
		newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayoutForm.addView(newView);
	}
	
	/**
	 * GETs url plus "/timeCardDetailsWithoutExpenses" and reads the TimeCardDetails array from the
	 * response. The time card nested in the first element fills the header, and every element
	 * becomes a row.
	 */
	private void GetTimecardDetails(final Activity activity, String url){
		// Show Progress Dialog
				AsyncHttpClient client = new AsyncHttpClient();
				mDialog.show();
				try {
					// Set Bearer Token
							String token = activity.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
							client.addHeader("Authorization", "Bearer " + token);
							client.get(url+"/timeCardDetailsWithoutExpenses", new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									try {
										JSONArray paymeth = response.getJSONArray("TimeCardDetails");
										// An empty array adds no rows and leaves the header fields
										// as onCreate set them.
										if(paymeth.length()>0){
											SetTimeCardDetails(paymeth.getJSONObject(0));
										}
										// If an element fails to parse, the loop stops, the rows
										// already added stay, and the dialog is still dismissed.
										for(int i=0;i<paymeth.length();i++){
											JSONObject paymethod=paymeth.getJSONObject(i);
											AddNewRow(activity,paymethod);
										}
									} catch (JSONException e) {
									}
									// Hide Progress Dialog
									mDialog.dismiss();
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
									mDialog.dismiss();
									Toast.makeText(activity, "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
									// Session expired (440) or unauthorized (401): retry or go to login
									Common chklogin=new Common();
									// On 440 the request is retried with a new client when
									// checkLogin returns true, and the retry reads the token
									// again; otherwise the login screen opens.
									if(statusCode == 440){
										if(chklogin.checkLogin()==true){
											GetTimecardDetails(activity,url);
										}  else{
											Intent intent = new Intent(activity,LoginActivity.class);
											startActivity(intent);
										}
										
									}
									// On 401 the login screen is started, but this activity is not
									// finished.
									if(statusCode == 401){
										Intent intent = new Intent(activity,LoginActivity.class);
										startActivity(intent);
									}
								}
							});
						} catch (Exception e) {
							Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
	}
	
	/**
	 * Works the same way as GetTimecardDetails but requests "/timeCardDetailExpenses" and adds
	 * rows to the expense list.
	 */
	private void GetTimecardExpDetails(final Activity activity, String url){
		// Show Progress Dialog
            	AsyncHttpClient client = new AsyncHttpClient();
            	mDialog.show();
				try {
							// Set Bearer Token
							String token = activity.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
							client.addHeader("Authorization", "Bearer " + token);
							client.get(url+"/timeCardDetailExpenses", new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									try {
										JSONArray paymeth = response.getJSONArray("TimeCardDetails");
											if(paymeth.length()>0){
												// The expense response writes the header fields as
												// well, so whichever of the two responses arrives
												// last sets them.
												SetTimeCardDetails(paymeth.getJSONObject(0));
											}
										for(int i=0;i<paymeth.length();i++){
											JSONObject paymethod=paymeth.getJSONObject(i);
											AddNewExpRow(activity,paymethod);
										}
									} catch (JSONException e) {
									}
									// Hide Progress Dialog
									mDialog.dismiss();
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
									mDialog.dismiss();
									Toast.makeText(activity, "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
									// Session expired (440) or unauthorized (401): retry or go to login
									Common chklogin=new Common();
									if(statusCode == 440){
										if(chklogin.checkLogin()==true){
											GetTimecardExpDetails(activity,url);
										}  else{
											Intent intent = new Intent(activity,LoginActivity.class);
											startActivity(intent);
										}
										
									}
									if(statusCode == 401){
										Intent intent = new Intent(activity,LoginActivity.class);
										startActivity(intent);
									}
								}
							});
						} catch (Exception e) {
							Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
	}
	
	/**
	 * POSTs {"ApprovalComment": Comment} to the card's approveTimeCard endpoint; AcceptTimeCard
	 * always passes "". On success it shows a toast and leaves through closeForm.
	 */
	private void AcceptDetails(final String Comment){
		AsyncHttpClient client = new AsyncHttpClient();
		mDialog.show();
		try {
			String url = getResources().getString(R.string.web_api_url)+"timeCards/"+TimeCardId+"/approveTimeCard";
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);
			JSONObject reject = new JSONObject();
			reject.put("ApprovalComment", Comment);
			// The JSON body is sent as a UTF-8 string, with the content type passed separately to
			// post.
			StringEntity entity = new StringEntity(reject.toString(), "UTF-8");
			client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] header, JSONObject response) {
						Toast.makeText(getApplicationContext(), "Invoice has been Approved", Toast.LENGTH_LONG).show();
						// closeForm starts the next screen and finishes this one; the dialog is
						// dismissed after that.
						closeForm();
						// Hide Progress Dialog
						mDialog.dismiss();
					}
				
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
					// Hide Progress Dialog
					    mDialog.dismiss();
						Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
						// Session expired (440) or unauthorized (401): retry or go to login
						Common chklogin=new Common();
						if(statusCode == 440){
							if(chklogin.checkLogin()==true){
								// A retry sends the same comment again.
								AcceptDetails(Comment);
							}  else{
								Intent intent = new Intent(RunTimeCardDetailActivity.this, LoginActivity.class);
								startActivity(intent);
							}
							
						}
						if(statusCode == 401){
							Intent intent = new Intent(RunTimeCardDetailActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
			});
		} catch (Exception e) {
			Toast.makeText(this,  "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks for confirmation in a custom dialog; OK sends the approval with an empty comment and
	 * closes the dialog, and Cancel only closes it.
	 */
	private void AcceptTimeCard() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.confirm_dialog);
		dialog.setTitle("Approve Comment");
		TextView text_msg=(TextView) dialog.findViewById(R.id.text_msg);
		text_msg.setText("Are you sure you want to approve Invoice?");
		Button Ok_button = (Button) dialog.findViewById(R.id.btn_OK);
		Ok_button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AcceptDetails("");
			dialog.dismiss();
		}
		});
		final Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		// if decline button is clicked, close the custom dialog
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
  			public void onClick(View v) {
			  // Close dialog
				  dialog.dismiss();
			  }
			  });
		dialog.show();
		}
	
	/**
	 * Asks for a rejection reason and will not send without one; Cancel only closes the dialog.
	 */
	private void RejectTimeCard() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.reject_time_card);
		dialog.setTitle("Invoice");
		TextView lbl_reason=(TextView)dialog.findViewById(R.id.lbl_reason);
		lbl_reason.setText("Reason for Invoice Rejection");
		Button rejectButton = (Button) dialog.findViewById(R.id.btn_reject);
		rejectButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			EditText text_reason=(EditText) dialog.findViewById(R.id.text_reason);
			// The check trims the text, so "   " shows the error, but the reason is sent
			// untrimmed: "  late " goes out as "  late ".
			if (text_reason.getText().toString().trim().equals(""))
			  {
			   text_reason.setError("Reject reason is required!");
			  } 
			  else
			  {
				  RejectDetails(text_reason.getText().toString());
			   dialog.dismiss();
			  }
		}
		});
		final Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		// if decline button is clicked, close the custom dialog
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
 			public void onClick(View v) {
			  // Close dialog
				  dialog.dismiss();
			  }
			  });
		dialog.show();
	}
	
	/**
	 * Works like AcceptDetails but POSTs to rejectTimeCard; the reason travels in the same
	 * ApprovalComment key.
	 */
	private void RejectDetails(final String Reason){
		AsyncHttpClient client = new AsyncHttpClient();
		mDialog.show();
		try {
			String url = getResources().getString(R.string.web_api_url)+"timeCards/"+TimeCardId+"/rejectTimeCard";
			String token = getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
			client.addHeader("Authorization", "Bearer " + token);
			JSONObject reject = new JSONObject();
			reject.put("ApprovalComment", Reason);
			StringEntity entity = new StringEntity(reject.toString(), "UTF-8");
			client.post(getBaseContext(), url, entity, "application/json", new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] header, JSONObject response) {
						Toast.makeText(getApplicationContext(), "Invoice has been Rejected", Toast.LENGTH_LONG).show();
						closeForm();
						// Hide Progress Dialog
						mDialog.dismiss();
					}
				
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
					// Hide Progress Dialog
					    mDialog.dismiss();
						Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
						// Session expired (440) or unauthorized (401): retry or go to login
						Common chklogin=new Common();
						if(statusCode == 440){
							if(chklogin.checkLogin()==true){
								RejectDetails(Reason);
							}  else{
								Intent intent = new Intent(RunTimeCardDetailActivity.this, LoginActivity.class);
								startActivity(intent);
							}
							
						}
						if(statusCode == 401){
							Intent intent = new Intent(RunTimeCardDetailActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
			});
		} catch (Exception e) {
			Toast.makeText(this,  "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * An invoice-origin screen returns to the invoice list. Any other origin reopens RunDetailTab
	 * with the extras this screen received, with position set to "Invoice".
	 */
	private void closeForm(){
		if(FromActivity.equals("Invoice")){
			Intent detailIntent = new Intent(this, TimeCardInvoiceListActivity.class);
			startActivity(detailIntent);
			this.finish();
		}else{
		
		Intent detailIntent = new Intent(this, RunDetailTab.class);
		detailIntent.putExtra("From", FromActivity);
		detailIntent.putExtra("jsonObject", strJsonobj.toString());
		detailIntent.putExtra("RunId", RunId);
		detailIntent.putExtra("TimeCard", TimeCard);
		detailIntent.putExtra("position", "Invoice");
		detailIntent.putExtra("url", Url);
		startActivity(detailIntent);
		this.finish();
		}
		
	}
	
	/**
	 * Fills the header from the TimeCard object nested in one detail element. It also uses RunNo,
	 * RunTitle and ActualCost, which onCreate set, so it must run after onCreate.
	 */
	private void SetTimeCardDetails(JSONObject paymethod){
	 TextView text_runno=(TextView) findViewById(R.id.text_runno);
	 TextView text_run_title=(TextView) findViewById(R.id.text_run_title);
	 TextView text_tc_status=(TextView) findViewById(R.id.text_tc_status);
	 
	 TextView text_date=(TextView) findViewById(R.id.text_date);
	 TextView text_run_start=(TextView) findViewById(R.id.text_run_start);
	 TextView text_run_end=(TextView) findViewById(R.id.text_run_end);
	 
	 TextView text_act_start=(TextView) findViewById(R.id.text_act_start);
	 TextView text_act_end=(TextView) findViewById(R.id.text_act_end);
	 
	 TextView text_est_days=(TextView) findViewById(R.id.text_est_days);
	 TextView text_act_days=(TextView) findViewById(R.id.text_act_days);
	 
	 TextView text_actcost=(TextView) findViewById(R.id.text_actcost);
	 
	 TextView text_appby=(TextView) findViewById(R.id.text_appby);
	 TextView text_app_date=(TextView) findViewById(R.id.text_app_date);
	 TextView text_comment=(TextView) findViewById(R.id.text_comment);
	 TableRow tr_comment=(TableRow)findViewById(R.id.tr_comment);
	 
	 text_runno.setText(RunNo);
	 text_run_title.setText(RunTitle);
	 text_actcost.setText(ActualCost);
	 try{
		String sdate;
		// Dates arrive with a "T" between date and time; swapping it for a space lets the pattern
		// parse them. The parsed date is shown month-first, and any text after the seconds is
		// ignored.
		sdate=(paymethod.getJSONObject("TimeCard").optString("StartDate").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").optString("StartDate");
		if(!sdate.equals("")){
	    try {
			Date date= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdate.replace("T", " "));
			String newstring = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(date);
			sdate=newstring;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		text_act_start.setText(sdate);
		
		String edate;
		edate=(paymethod.getJSONObject("TimeCard").optString("EndDate").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").optString("EndDate");
		if(!edate.equals("")){
	    try {
			Date date= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(edate.replace("T", " "));
			String newstring = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(date);
			edate=newstring;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		text_act_end.setText(edate);
		
		String rsdate;
		
		// A missing Run object throws a JSONException, and every header field after this one is
		// left unset.
		rsdate=(paymethod.getJSONObject("TimeCard").getJSONObject("Run").optString("RunStart").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").getJSONObject("Run").optString("RunStart");
        if(!rsdate.equals("")){
		try {
			Date date= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rsdate.replace("T", " "));
			String newstring = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(date);
			rsdate=newstring;
		} catch (Exception e) {
			e.printStackTrace();
		}
        }
		text_run_start.setText(rsdate);
		
		String redate;
		redate=(paymethod.getJSONObject("TimeCard").getJSONObject("Run").optString("RunEnd").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").getJSONObject("Run").optString("RunEnd");
		if(!redate.equals("")){
	    try {
			Date date= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(redate.replace("T", " "));
			String newstring = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(date);
			redate=newstring;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		text_run_end.setText(redate);
		
		String dat;
		dat=(paymethod.getJSONObject("TimeCard").optString("TimeCardDate").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").optString("TimeCardDate");
		if(!dat.equals("")){
	    try {
			Date date= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dat.replace("T", " "));
			// The time card date is shown as a date only, with slashes.
			String newstring = new SimpleDateFormat("MM/dd/yyyy").format(date);
			dat=newstring;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		// An empty date is shown as three spaces, not an empty string.
		dat=(dat.equals("")) ? "   " : dat;
		text_date.setText(dat);
		
		// The status block runs only when TimeCardStatus is present and not JSON null.
		if(!paymethod.getJSONObject("TimeCard").optString("TimeCardStatus").toString().equals("null")){
			String status=paymethod.getJSONObject("TimeCard").getJSONObject("TimeCardStatus").getString("TimeCardStatusName");
			text_tc_status.setText(status);
			// Once a card is Approved it can no longer be accepted or rejected; the report button
			// appears only when the screen came from "Invoice".
			if(status.equals("Approved")){
				Button btnAccept=(Button)findViewById(R.id.btnAccept);
				Button btnReject=(Button)findViewById(R.id.btnReject);
				Button btnReport=(Button)findViewById(R.id.btnReport);
				btnAccept.setVisibility(View.GONE);
				btnReject.setVisibility(View.GONE);
				
				if(FromActivity.equals("Invoice")){
				 btnReport.setVisibility(View.VISIBLE);
				}
				}
			// The comment row is visible only for Rejected cards and hidden for every other
			// status.
			if(status.equals("Rejected")){
				tr_comment.setVisibility(View.VISIBLE);
				}else{
				tr_comment.setVisibility(View.GONE);
				}
		}
		if(!paymethod.getJSONObject("TimeCard").optString("ApprovalBy").toString().equals("null")){
			String name;		
			// Each name part that is JSON null becomes empty, and the two parts are joined with a
			// space, so a first name alone is shown with a trailing space.
			name=(paymethod.getJSONObject("TimeCard").getJSONObject("ApprovalBy").getString("FirstName").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").getJSONObject("ApprovalBy").getString("FirstName");
			name=name + " " + ((paymethod.getJSONObject("TimeCard").getJSONObject("ApprovalBy").getString("LastName").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").getJSONObject("ApprovalBy").getString("LastName")).toString();
			text_appby.setText(name);
		}
		
		if(!paymethod.getJSONObject("TimeCard").optString("ApprovalComment").toString().equals("null")){			
			text_comment.setText((paymethod.getJSONObject("TimeCard").getString("ApprovalComment").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").getString("ApprovalComment"));
		}
		
		String ApprovalDate;
		ApprovalDate=(paymethod.getJSONObject("TimeCard").optString("ApprovalDate").toString().equals("null")) ? "" : paymethod.getJSONObject("TimeCard").optString("ApprovalDate");
		if(!ApprovalDate.equals("")){
	    try {
			Date date= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ApprovalDate.replace("T", " "));
			String newstring = new SimpleDateFormat("MM/dd/yyyy").format(date);
			ApprovalDate=newstring;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		text_app_date.setText(ApprovalDate);
		
		String estdays;
		// Missing or JSON-null day counts are shown as "0".
		estdays=(paymethod.getJSONObject("TimeCard").optString("EstimatedDays").toString().equals("null")) ? "0" : paymethod.getJSONObject("TimeCard").optString("EstimatedDays") ;
		text_est_days.setText(estdays);
		text_act_days.setText(paymethod.getJSONObject("TimeCard").optString("ActualDays").toString().equals("null") ? "0" : paymethod.getJSONObject("TimeCard").optString("ActualDays"));
		
	 }catch(JSONException e){}
	}
	
	private void InvoiceReport()
	{
		
			// Does nothing but start the PDF download and open the file.
			OpenPDF();
		
		
	}
	
	void OpenPDF()
	{
		// The download runs on a separate thread because Android does not allow network I/O on the
		// main thread; the UI is updated only through the runOnUiThread helpers.
		new Thread(new Runnable() {
			@Override
			public void run() {

					File pdfFile = downloadAndOpenPDF();
					// null means the download failed and the error message has already been shown.
					if (pdfFile == null) {
						return;
					}
					// The file is handed to the viewer as a file URI.
					Uri path = Uri.fromFile(pdfFile);
					try {
						Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setDataAndType(path, "application/pdf");
						pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(pdfIntent);

					} catch (ActivityNotFoundException e) {
						// With no app installed that can open PDFs, the only result is this
						// message.
						setTextError("No Application available to view PDF.", Color.RED);
					}

			}
		}).start();
	}
	
	/**
	 * Downloads the invoice report from web_report_url plus "InvoiceDetail.aspx?InvoiceId=" and
	 * the id. The file goes into a "BBH" folder in external storage as "Invoice" plus the id plus
	 * ".pdf", replacing any earlier file of that name. It returns the file, or null after
	 * reporting an error.
	 */
	private File downloadAndOpenPDF() {
		URL url = null;
		InputStream is = null;
		File pdfFile = null;
		FileOutputStream fos = null;
		HttpURLConnection urlConnection = null;
		String dwnload_file_path = getResources().getString(R.string.web_report_url)+"InvoiceDetail.aspx?InvoiceId="+InvoiceId;
    

		try {
			url = new URL(dwnload_file_path);
			urlConnection = (HttpURLConnection) url.openConnection();
			String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
			File folder = new File(extStorageDirectory, "BBH");
			// The result of mkdir is ignored; if the folder already exists, the file is still
			// created in it.
			folder.mkdir();
			pdfFile = new File(folder, "Invoice"+InvoiceId+".pdf");

			// a failed create is reported, but the download is still attempted
			try{
				pdfFile.createNewFile();
			}catch (IOException e){
				setTextError("Some error occured try again.", Color.RED);
				e.printStackTrace();
			}
			// Opening the output stream truncates any earlier download of the same invoice.
			fos = new FileOutputStream(pdfFile);
			is = urlConnection.getInputStream();
			totalsize= urlConnection.getContentLength();
			downloadedSize=0;

			setText("Starting PDF download...");

			// Reads in chunks of up to one mebibyte.
			byte[] buffer1 = new byte[1048576] ;
			int len1 = 0;

			// read returns -1 at end of stream, which ends the loop.
			while ((len1 = is.read(buffer1)) > 0) {
				fos.write(buffer1, 0, len1);
				downloadedSize+=len1;
				// With a total of 2,097,152 bytes, a first read of 1,048,576 gives 50%; when the
				// length is unknown, the percentage stays 0.
				per = totalsize > 0 ? (((float)downloadedSize/totalsize) * 100) : 0;
				// The size shown is in whole KB, so 2,097,152 bytes shows 2048 KB; when the length
				// is unknown, the running byte count is used instead.
				setText("Total PDF File size  : "+ ((totalsize > 0 ? totalsize : downloadedSize)/1024)+" KB\n\nDownloading PDF " +(int) per + "% complete");
			}
			// Closed here before reporting completion; the second close in finally has no effect.
			fos.close();
			setText("Download Complete.");
			return pdfFile;
		} catch (MalformedURLException e) {
			setTextError("Some error occured try again.", Color.RED);
			return null;
		} catch (IOException e) {
			setTextError("Some error occured try again.", Color.RED);
			return null;
		}
		catch (Exception e) {
			setTextError("Failed to download file. Please check your internet connection.", Color.RED);
			return null;
		} finally {
			// Runs on every path, so the streams and the connection are released even after an
			// error.
			try { if (fos != null) fos.close(); } catch (IOException ignored) {}
			try { if (is != null) is.close(); } catch (IOException ignored) {}
			if (urlConnection != null) urlConnection.disconnect();
		}
	}
	
	/**
	 * Posts the message to the UI thread; the color stays on text_loading, so later setText calls
	 * keep showing it.
	 */
	void setTextError(final String message, final int color){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				text_loading.setTextColor(color);
				text_loading.setText(message);
			}
		});
	}

	/**
	 * Posts the text to the UI thread without changing the current color.
	 */
	void setText(final String txt){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				text_loading.setText(txt);
			}
		});
	}
}
