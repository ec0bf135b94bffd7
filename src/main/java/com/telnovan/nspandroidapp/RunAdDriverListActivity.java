/*
 * A fragment tab listing the drivers who responded to a run ad. It reads the run ad id from its
 * arguments, attaches a RunAdDriverJSONAdapter in "RunAd" mode so row checkboxes are hidden, and
 * requests that ad's responded releases. A progress dialog that cannot be cancelled stays up while
 * the request runs. Success loads the RunReleases array and toggles the no-records message.
 * Failure shows a toast and handles status 440 and 401 by retrying or opening the login screen.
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

public class RunAdDriverListActivity extends Fragment {

    RunAdDriverJSONAdapter resJSONAdapter;
    View mainview;
    ProgressDialog mDialog;
    ListView responded_listview;
    int RunAdId;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mainview = inflater.inflate(R.layout.activity_run_ad_driver_list, container, false);

        // Defaults to 0 when the argument is absent. The hosting pager adds this tab only for
        // non-driver roles with a non-zero id and no clone flag.
        RunAdId = getArguments().getInt("RunAdId", 0);

        responded_listview = (ListView) mainview.findViewById(R.id.responded_listview);
        TextView text_loading = (TextView) mainview.findViewById(R.id.text_loading);

        resJSONAdapter = new RunAdDriverJSONAdapter(mainview.getContext(), inflater, RunAdId, getActivity(), text_loading, "RunAd");
        responded_listview.setAdapter(resJSONAdapter);

        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        // The dialog cannot be cancelled, so both the success and failure callbacks must dismiss
        // it.
        mDialog.setCancelable(false);

        // For id 42, the path under web_api_url is "runsAD/42/runADReleasesResponded".
        String Url = getResources().getString(R.string.web_api_url) + "runsAD/" + RunAdId + "/runADReleasesResponded";
        GetResponsedDriverDetails(Url);

        android.view.ViewGroup.LayoutParams params = responded_listview.getLayoutParams();
        // -1 is MATCH_PARENT, so the list fills its container's height.
        params.height = -1;
        responded_listview.setLayoutParams(params);
        responded_listview.requestLayout();

        return mainview;
    }

    private void GetResponsedDriverDetails(final String url) {

        AsyncHttpClient client = new AsyncHttpClient();

        // The dialog is shown again on each retry, which the failure callback dismisses first.
        mDialog.show();

        try {
            SharedPreferences sharedpreferences = responded_listview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = sharedpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();

                    try {
                        // updateData also clears the adapter's selections. If RunReleases is
                        // missing, the JSONException is swallowed, and the list and the no-records
                        // message stay as they were.
                        resJSONAdapter.updateData(response.getJSONArray("RunReleases"));

                        TextView text_record = (TextView) mainview.findViewById(R.id.text_record);
                        // An empty array shows the no-records text; any rows hide it.
                        if (response.getJSONArray("RunReleases").length() == 0) {
                            text_record.setVisibility(View.VISIBLE);
                        } else {
                            text_record.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

                    mDialog.dismiss();
                    Toast.makeText(responded_listview.getContext(), "Error: " + statusCode + " " + e.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();
                    // For status 440, a successful Common.checkLogin sends the same request again;
                    // otherwise the login screen opens.
                    if (statusCode == 440) {
                        boolean isLogin = chklogin.checkLogin();
                        if (isLogin == true) {
                            GetResponsedDriverDetails(url);
                        } else {
                            Intent intent = new Intent(responded_listview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(responded_listview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                // A failure with a non-JSON body is passed to the JSON overload with a null
                // object, so both kinds of failure share the dismissal, toast and login handling.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {

                    onFailure(statusCode, headers, e, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            // This catches only exceptions thrown while setting up the request, and the progress
            // dialog is left showing.
            Toast.makeText(responded_listview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
