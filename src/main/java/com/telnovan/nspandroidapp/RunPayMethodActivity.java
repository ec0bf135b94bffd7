/*
 * Shows the payment methods of one run in a list. onCreateView reads RunId from the fragment
 * arguments and builds the endpoint from the web_api_url resource. It then attaches a
 * PayMethodJSONAdapter to the list and starts the fetch behind a progress dialog that cannot be
 * cancelled. GetPaymentMethod sends a GET request with the token stored in the Login preferences,
 * and every callback dismisses the dialog. Only a JSON object response fills the list, and a
 * failure with a JSON object body reports the status and may log in again or open LoginActivity.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunPayMethodActivity extends Fragment {
    View mainview;
    ListView mainListView;
    String Url;
    int RunId;
    PayMethodJSONAdapter mJSONAdapter;
    ProgressDialog mDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.mainview = inflater.inflate(R.layout.activity_run_pay_method,container,false);
        Bundle args = getArguments();
        this.Url = args.getString("url","");
        // A missing RunId falls back to 0, which still goes into the request path.
        this.RunId = args.getInt("RunId",0);

        mainListView = (ListView) mainview.findViewById(R.id.main_listview);
        mJSONAdapter = new PayMethodJSONAdapter(mainview.getContext(),inflater);
        mainListView.setAdapter(mJSONAdapter);
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        // The dialog cannot be cancelled, so the user waits until a success or failure callback
        // dismisses it.
        mDialog.setCancelable(false);
        // For RunId 12, the configured base URL is followed by runs/12/runPaymentMethods.
        String url = getResources().getString(R.string.web_api_url) + "runs/" + this.RunId + "/runPaymentMethods";
        GetPaymentMethod(url);
        return mainview;
    }

    private void GetPaymentMethod(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences pref =   mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            // With no stored token the header is "Bearer " followed by nothing. The token is read
            // again on every call, retries included.
            String unm = pref.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + unm);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // If the RunPaymentMethods key is missing, the JSONException skips both
                        // the adapter update and the empty-state toggle.
                        mJSONAdapter.updateData(response.getJSONArray("RunPaymentMethods"));
                        TextView text_record = (TextView) mainview.findViewById(R.id.text_record);
                        // text_record is the empty-state message and is shown only when the array
                        // has zero entries.
                        if (response.getJSONArray("RunPaymentMethods").length() == 0) {
                            text_record.setVisibility(View.VISIBLE);
                        } else {
                            text_record.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                    }
                }

                // A bare array response, like the two failure shapes below it, only closes the
                // dialog and leaves the list as it was.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray error_json) {
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error_json) {
                    mDialog.dismiss();
                    Toast.makeText(mainListView.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();

                    // 440: session expired, try to log in again and retry
                    if(statusCode == 440){
                        // A true result sends the same URL through this method again, which shows
                        // the dialog and reads the token anew; otherwise the user is sent to
                        // LoginActivity.
                        if(chklogin.checkLogin()){
                            GetPaymentMethod(url);
                        } else{
                            Intent i = new Intent(mainListView.getContext(),LoginActivity.class);
                            startActivity(i);
                        }
                    }

                    // A 401 goes straight to the login screen without a retry.
                    if(statusCode == 401){
                        Intent i = new Intent(mainListView.getContext(),LoginActivity.class);
                        startActivity(i);
                    }
                }
            });

        } catch (Exception ex) {
            Toast.makeText(mainListView.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
