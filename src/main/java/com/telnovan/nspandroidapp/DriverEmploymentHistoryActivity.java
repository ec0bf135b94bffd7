/*
 * Shows one driver's employment history: inflates the layout, takes `DriverId` from the fragment
 * arguments and attaches a `DriverEmpHistoryAdapter` to the list. It then fetches the records with
 * a bearer-token GET and passes the response's "DriverEmploymentHistorys" array to the adapter. A
 * progress dialog covers the request, and failures are shown as toasts. Status 401 opens the login
 * screen, and status 440 either retries or opens it, depending on `Common.checkLogin`.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverEmploymentHistoryActivity extends Fragment  {
    /**
     * Non-cancelable, shown before each request and dismissed in every response callback.
     */
    ProgressDialog mDialog;
    DriverEmpHistoryAdapter mJSONAdapter;
    ListView mainListView ;
    View mainview;
    int DriverId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.activity_driver_employment_history, container, false);
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        // `getArguments` must be non-null; a missing "DriverId" key gives 0.
        DriverId=getArguments().getInt("DriverId",0);
        mainListView = ( ListView )mainview.findViewById( R.id.main_listview );
        SharedPreferences sharedpreferences=mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String RoleType=sharedpreferences.getString("RoleType", "");
        // Set our custom array adapter as the ListViews adapter.
        TextView text_loading=(TextView)mainview.findViewById(R.id.text_loading);
        // The adapter receives the `text_loading` view and host activity so it can post VOE
        // download status from its worker thread.
        mJSONAdapter = new DriverEmpHistoryAdapter(mainview.getContext(),inflater,getActivity(),text_loading);
        mainListView.setAdapter(mJSONAdapter);
        ImageButton btn_add_emp_history=(ImageButton)mainview.findViewById(R.id.btn_add_emp_history);
        btn_add_emp_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainview.getContext(), DriverEmploymentHistoryEditActivity.class);
                intent.putExtra("DriverId", DriverId);
                // Passes 0 as the record id, whereas a row's edit button passes that row's id.
                intent.putExtra("DriverEmploymentHistoryId", 0);
                startActivity(intent);
            }
        });
        // The request carries no driver id in the URL; only the bearer token accompanies it.
        String url=getResources().getString(R.string.web_api_url) + "drivers/driverEmploymentHistory";
        GetDriverEmpHistoryList(url);
        //================fix height of listview in view===============
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // The list is set to fill its parent, and `requestLayout` makes that size take effect.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();
        return mainview;

    }

     public void GetDriverEmpHistoryList(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The dialog goes up before the token is read, so each outcome below, including the catch,
        // must lead to a dismiss or a visible message.
        mDialog.show();
        //Read Values from preferances
        try {
            SharedPreferences sharedpreferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedpreferences.getString("Token", "");
            //set to header
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int httpStatus, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    JSONArray DriverEmploymentHistorys = null;
                    try {
                        // If the response lacks the "DriverEmploymentHistorys" array, the
                        // `JSONException` is swallowed and the list keeps its previous contents.
                        DriverEmploymentHistorys = response.getJSONArray("DriverEmploymentHistorys");
                        mJSONAdapter.updateData(DriverEmploymentHistorys);
                    } catch (JSONException e) {
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + t.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin=new Common();
                    // On status 440, a true result from `checkLogin` reruns the same request with
                    // the same URL, showing the dialog again; otherwise the login screen opens.
                    if(statusCode==440){
                        if(chklogin.checkLogin()){
                            GetDriverEmpHistoryList(url);
                        } else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        //Go to login activity
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }
                @Override
                public void onSuccess(int httpStatus, Header[] headers, JSONArray response) {
                    mDialog.dismiss();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            // Reports exceptions thrown while setting up the request; the progress dialog shown
            // above is not dismissed on this path.
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
}
