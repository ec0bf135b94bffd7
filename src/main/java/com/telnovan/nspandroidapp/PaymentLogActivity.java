/*
 * Loads and lists payment log entries from the web API for the signed-in client. On creation it
 * builds a JSON search body, attaches an empty PaymentLogAdapter to the list, and posts the body;
 * a successful response's "Payments" array replaces the adapter's data. The search body is either
 * a default built from stored login data or the JSON text passed in the "Search" extra. A
 * non-cancelable progress dialog covers the screen from when the request starts until a callback
 * dismisses it. Status 440 either resends the same search or opens the login screen, and status
 * 401 always opens it.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentLogActivity extends MainActivity {
    ListView mainListView;
    PaymentLogAdapter mJSONAdapter;
    ProgressDialog mDialog;
    /**
     * JSON text of a search body received through the "Search" extra; the empty string selects the
     * default search.
     */
    String Search="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_log);
        setMenu();

        mainListView = (ListView) findViewById(R.id.main_listview);

        if (getIntent().getExtras()!=null)
        {
            // Extras can exist without a "Search" key, so the key is checked before it is read.
            if (getIntent().getExtras().containsKey("Search"))
                Search = getIntent().getExtras().getString("Search");
        }

        JSONObject paySearch = new JSONObject();
        try {
            // Default search: ClientId is the "EntId" stored in the "Login" preferences (0 if
            // absent), both dates are JSON null, and the "IsSucess" key is sent with that spelling
            // set to false. Otherwise the extra's text is parsed as is.
            if(Search.equals("")){
                int EntId = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("EntId", 0);
                paySearch = new JSONObject();
                paySearch.put("ClientId", EntId);
                paySearch.put("FromDate", JSONObject.NULL);
                paySearch.put("ToDate", JSONObject.NULL);
                paySearch.put("IsSucess", false);
            }
            else
                paySearch = new JSONObject(Search);
        } catch (JSONException e) {
            // If the extra is not valid JSON, paySearch stays the empty object created above, and
            // that empty body is still posted.
            e.printStackTrace();
        }

        // Create an empty adapter we will use to display the loaded data.
        mJSONAdapter = new PaymentLogAdapter(PaymentLogActivity.this, getLayoutInflater());
        // The adapter must exist before the request, because onSuccess calls updateData on it;
        // until then the list shows no rows.
        mainListView.setAdapter(mJSONAdapter);
        // The dialog must be created before GetPaymentLogDetails, which calls show() on it.
        mDialog=new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        GetPaymentLogDetails(paySearch);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // The list height is set to fill its parent rather than follow its content.
        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        params.height = LinearLayout.LayoutParams.FILL_PARENT;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;
        // The search action opens PaymentLogSearchActivity and passes isApproved as "Approved";
        // all other items go to MainActivity's handling.
        if (item.getItemId() == R.id.action_search) {
            Intent detailIntent = new Intent(mainListView.getContext(), PaymentLogSearchActivity.class);
            detailIntent.putExtra("Approved",isApproved);
            startActivity(detailIntent);
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }


    /**
     * Posts paySearch as a UTF-8 JSON body to web_api_url + "payments/paymentLogs", using the
     * "Token" stored in the "Login" preferences (empty if absent) as a bearer token.
     */
    private void GetPaymentLogDetails(final JSONObject paySearch)
    {
        String url = this.getResources().getString(R.string.web_api_url)+"payments/paymentLogs";
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {

            String Token = this.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer "+Token);
            StringEntity entity = new StringEntity(paySearch.toString(), "UTF-8");

            client.post(getBaseContext(), url,entity, "application/json", new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    try {
                           // updateData swaps in the new array. The "no records" text shows only
                           // when the array is empty. If "Payments" is missing, the JSONException
                           // is ignored, so the list and the text keep their previous state.
                           mJSONAdapter.updateData(response.getJSONArray("Payments"));
                           TextView text_record=(TextView)findViewById(R.id.text_record);
                           if(response.getJSONArray("Payments").length()==0)
                               text_record.setVisibility(View.VISIBLE);
                           else
                               text_record.setVisibility(View.GONE);
                        } catch (JSONException e) {}

                }

                @Override
                 public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    // Every failure first shows its status code and message. The 440 and 401
                    // checks below are independent of each other.
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " +throwable.getMessage(), Toast.LENGTH_LONG).show();
                    final Common chklogin = new Common();
                    // On 440, if checkLogin returns true, the same paySearch is sent again, which
                    // shows the dialog again; otherwise the login screen opens.
                    if(statusCode==440)
                    {
                        if(chklogin.checkLogin())
                            GetPaymentLogDetails(paySearch);
                        else{
                            Intent a = new Intent(PaymentLogActivity.this, LoginActivity.class);
                            startActivity(a);
                        }
                    }
                    if(statusCode==401)
                    {
                        Intent a = new Intent(PaymentLogActivity.this, LoginActivity.class);
                        startActivity(a);
                    }

                }

                // Failures with a non-JSON body go to the JSON overload with a null response, so
                // the same status handling applies.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            // Errors raised while building the request, such as while creating the entity, are
            // shown as a toast.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
