/*
 * Shows the runs that belong to one run ad. onCreateView reads the RunAdId argument and the stored
 * role type, attaches an initially empty adapter to the list, and starts GetRunList on the
 * runsByRunAdId endpoint. GetRunList sends a GET carrying the saved token while a non-cancelable
 * progress dialog is shown. On success the response's Items array is pushed into the adapter and
 * an empty-list message is toggled. On failure a toast is shown, and depending on the status the
 * request is retried or the login screen is opened.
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
import org.json.JSONException;
import org.json.JSONObject;

public class RunAdRunListActivity extends Fragment
{
    RunAdRunJSONAdapter mJSONAdapter;
    ListView main_listview;
    ProgressDialog mDialog;
    View mainview;
    int RunAdId;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.activity_run_ad_run_list, container, false);
        // getArguments must be non-null here; if the key is absent the id defaults to 0 and the
        // request goes to runsByRunAdId/0.
        RunAdId = this.getArguments().getInt("RunAdId", 0);
        main_listview = (ListView) mainview.findViewById(R.id.main_listview);
        // Both the role type and the token are read from the "Login" preferences and fall back to
        // an empty string when they are not saved.
        SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roleType = pref.getString("RoleType", "");
        mJSONAdapter = new RunAdRunJSONAdapter(mainview.getContext(), inflater, roleType);
        main_listview.setAdapter(mJSONAdapter);

        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        // Because it cannot be cancelled, the dialog blocks the screen until one of the response
        // callbacks dismisses it.
        mDialog.setCancelable(false);

        // For example, RunAdId 12 gives the web_api_url string followed by runsByRunAdId/12.
        String url1 = getResources().getString(R.string.web_api_url) + "runsByRunAdId/" + RunAdId;

        GetRunList(url1);

        // Change height to match_parent
        ViewGroup.LayoutParams params = main_listview.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        main_listview.setLayoutParams(params);
        main_listview.requestLayout();

        return mainview;
    }

    private void GetRunList(String url){
        AsyncHttpClient client = new AsyncHttpClient();
        // The dialog is shown before the request starts; the success callback and the JSON failure
        // callback each dismiss it.
        mDialog.show();
        try {
            SharedPreferences pref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = pref.getString("Token", "");
            // With no saved token the header is sent as "Bearer " followed by nothing.
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler()
            {
                public void onSuccess(int statuscode, Header[] headers, JSONObject response){
                    mDialog.dismiss();
                    try {
                        // If the response has no Items array, getJSONArray throws, and the catch
                        // below leaves both the adapter and the record message as they were.
                        mJSONAdapter.updateData(response.getJSONArray("Items"));
                        TextView text_record = (TextView) mainview.findViewById(R.id.text_record);
                        // The "no record" text is visible only when the returned array has zero
                        // items.
                        if(response.getJSONArray("Items").length() == 0)
                        {
                            text_record.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            text_record.setVisibility(View.GONE);
                        }
                    }
                    catch (JSONException e) {
                    }
                }
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    // Failures that carry a plain-text body are forwarded to the JSON overload
                    // with a null body, so both kinds share the same dismiss, toast and status
                    // handling.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // 440: session expired, try to log in again and retry
                    if(statusCode == 440)
                    {
                        // When checkLogin returns true the same URL is requested again, which
                        // shows the dialog again; otherwise the login screen is opened.
                        if(chklogin.checkLogin()) {
                            GetRunList(url);
                        }
                        else
                        {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // A 401 response goes straight to the login screen without a retry.
                    if(statusCode == 401)
                    {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch(Exception e)
        {
            // Catches exceptions raised while the request is being set up; errors from the
            // response itself are handled in the callbacks above.
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
