/*
 * A fragment that shows two lists of drivers for one run: those who responded to a release and
 * those accepted. Both lists use a RunDriverJSONAdapter and share one loading label. onCreateView
 * reads the fragment arguments, builds both adapters, picks the two endpoint URLs from RunAdId,
 * starts both GET requests at once and sizes the lists. Each request sends the bearer token from
 * the "Login" preferences. On success it pushes its JSON array into its adapter and shows or hides
 * an empty-records label. On failure it shows a toast, retries or opens LoginActivity on status
 * 440, and opens LoginActivity on 401.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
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

public class RunDriverListActivity extends Fragment {

    ListView responded_listview,approved_listview;
    View mainview;
    RunDriverJSONAdapter resJSONAdapter;
    RunDriverJSONAdapter appJSONAdapter;
    /**
     * One dialog is shared by both requests, so whichever request finishes first dismisses it,
     * even while the other is still pending.
     */
    ProgressDialog mDialog;
    /**
     * These three strings come from the arguments and are passed unchanged to both adapters.
     */
    String Url,From,jsonObject;
    /**
     * RunAdId 0 selects the plain run endpoints for the responded list, and any other value
     * selects the runsAD endpoint.
     */
    int RunId,RunAdId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mainview = inflater.inflate(R.layout.activity_run_driver_list, container, false);
        // The arguments must be set before this view is created; a missing key falls back to an
        // empty string or 0.
        Bundle bundle = this.getArguments();
        Url = bundle.getString("url", "");
        RunId = bundle.getInt("RunId",0);
        RunAdId = bundle.getInt("RunAdId",0);
        jsonObject = bundle.getString("jsonObject", "");
        From = bundle.getString("From", "");

        responded_listview = (ListView)mainview.findViewById(R.id.responded_listview);
        TextView text_loading = (TextView)mainview.findViewById(R.id.text_loading);
        // The two adapters differ only in the mode string, "Responded" or "Approved", and both
        // update the same text_loading view.
        resJSONAdapter = new RunDriverJSONAdapter(mainview.getContext(),inflater,"Responded",Url,RunId,jsonObject,From,getActivity(),text_loading);

        approved_listview = (ListView)mainview.findViewById(R.id.approved_listview);
        appJSONAdapter = new RunDriverJSONAdapter(mainview.getContext(),inflater,"Approved",Url,RunId,jsonObject,From,getActivity(),text_loading);

        responded_listview.setAdapter(resJSONAdapter);
        approved_listview.setAdapter(appJSONAdapter);

        // The dialog has to exist before the two fetch calls below, because each of them calls
        // show() on it.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        String url = getResources().getString(R.string.web_api_url);
        String resUrl,appurl;
    // Example: RunAdId 0 and RunId 12 give runs/12/runReleasesResponded and
    // runs/12/runDriversAccepted. RunAdId 7 gives runsAD/7/runADReleasesResponded, while the
    // approved list still uses runs/12/runDriversAccepted.
    if(RunAdId == 0) {

            resUrl = url + "runs/" + RunId + "/runReleasesResponded";
            appurl = url + "runs/" + RunId + "/runDriversAccepted";
        }
    else
        {
            resUrl = url + "runsAD/" + RunAdId + "/runADReleasesResponded";
            appurl = url + "runs/" + RunId + "/runDriversAccepted";
        }

        GetResponsedDriverDetails(resUrl);
        GetApprovedDriverDetails(appurl);
        // On a screen 1920 px tall, the responded list gets (1920 - 500) / 2 = 710 px, and the
        // approved list fills its parent.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        ViewGroup.LayoutParams params = approved_listview.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        approved_listview.setLayoutParams(params);
        approved_listview.requestLayout();
        ViewGroup.LayoutParams params2 = responded_listview.getLayoutParams();
        params2.height = (height-500)/2;
        responded_listview.setLayoutParams(params2);
        responded_listview.requestLayout();

        return mainview;
    }

    /**
     * Loads the responded drivers into resJSONAdapter and toggles text_record; the handler keeps
     * url so the same request can be reissued after a 440.
     */
    private void GetResponsedDriverDetails(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try {
            // The token is read from the same "Login" preferences file in
            // every request of this screen.
            SharedPreferences settings = responded_listview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);

            String token = settings.getString("Token", "");
            // If no token is stored, the header is sent as "Bearer " followed by an empty string.
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // If the response has no "RunReleases" key, getJSONArray throws, the
                        // adapter is not updated, and the catch below shows the message.
                        resJSONAdapter.updateData(response.getJSONArray("RunReleases"));
                        TextView text_record = (TextView)mainview.findViewById(R.id.text_record);
                        if(response.getJSONArray("RunReleases").length() ==0)
                        {
                            text_record.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            text_record.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(responded_listview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure whose body is not JSON is routed into the JSONObject overload with
                    // a null body, so both kinds of failure get the same toast and login handling.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(responded_listview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // On 440 the request is reissued only when Common.checkLogin() returns true;
                    // otherwise the login screen is opened.
                    if(statusCode == 440)
                    {
                        if(chklogin.checkLogin()) {
                            GetResponsedDriverDetails(url);
                        }
                        else
                        {
                            Intent intent = new Intent(responded_listview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // A 401 goes straight to the login screen without a retry.
                    if(statusCode == 401)
                    {
                        Intent intent = new Intent(responded_listview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

            });
        } catch (Exception e) {
            // This catches exceptions raised while preparing or starting the request, not those
            // raised in the callbacks above.
            Toast.makeText(responded_listview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }
    /**
     * Mirrors GetResponsedDriverDetails but reads the "RunDrivers" array into appJSONAdapter and
     * toggles text_record1.
     */
    private void GetApprovedDriverDetails(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();

        try {
            SharedPreferences settings = approved_listview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);

            String token = settings.getString("Token", "");
            client.addHeader("Authorization","Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        // As above, a missing "RunDrivers" key throws JSONException, which ends in
                        // the toast instead of an adapter update.
                        appJSONAdapter.updateData(response.getJSONArray("RunDrivers"));
                        TextView text_record = (TextView)mainview.findViewById(R.id.text_record1);
                        if(response.getJSONArray("RunDrivers").length() ==0)
                        {
                            text_record.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            text_record.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(approved_listview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(approved_listview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // Same 440 rule: retry with the same url only when checkLogin() returns true,
                    // and otherwise open LoginActivity.
                    if(statusCode == 440)
                    {
                        if(chklogin.checkLogin()) {
                            GetApprovedDriverDetails(url);
                        }
                        else {
                            Intent intent = new Intent(approved_listview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401)
                    {
                        Intent intent = new Intent(approved_listview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }

                }

            });
        } catch (Exception e) {
            Toast.makeText(approved_listview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }
}
