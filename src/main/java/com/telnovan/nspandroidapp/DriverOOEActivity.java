/*
 * Lists owner-operator equipment from the web API and offers a button to add an entry.
 * onCreateView inflates the layout, reads DriverId from the fragment arguments, sets up the
 * adapter and progress dialog, then calls GetDriverOOEList, which GETs the list with the saved
 * bearer token and passes the DriverEquipments array to DriverOOEAdapter. The add button opens
 * DriverOOEEditActivity with DocumentId 0 and the current DriverId.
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
import org.json.JSONException;
import org.json.JSONObject;

public class DriverOOEActivity extends Fragment {
    /**
     * Root view kept so the async callbacks can find views and a Context.
     */
    View mainview;
    ProgressDialog mDialog;
    DriverOOEAdapter mJSONAdapter;
    ListView mainListView;
    int DriverId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.activity_driver_ooe, container, false);

        // Created before GetDriverOOEList, which shows it at once.
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // getArguments must be non-null, so the fragment needs an arguments bundle; a missing
        // DriverId key reads as 0.
        DriverId = getArguments().getInt("DriverId", 0);

        ImageButton btn_add_address = (ImageButton) mainview.findViewById(R.id.btn_add_address);
        btn_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainview.getContext(), DriverOOEEditActivity.class);
                intent.putExtra("DriverId", DriverId);
                // The add button passes DocumentId 0 in every case, together with this fragment's
                // DriverId.
                intent.putExtra("DocumentId", 0);
                startActivity(intent);
            }
        });

        mainListView = (ListView) mainview.findViewById(R.id.main_listview);
        mJSONAdapter = new DriverOOEAdapter(mainview.getContext(), inflater);
        mainListView.setAdapter(mJSONAdapter);

        String url = this.getResources().getString(R.string.web_api_url);
        // The URL includes no DriverId, only the endpoint path.
        url += "drivers/driverOwnerOperatorEquipments";

        GetDriverOOEList(url);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int y = size.y;

        // Forces the list to fill its parent.
        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();

        return mainview;
    }

    public void GetDriverOOEList(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Shown before the request and dismissed in each callback.
        mDialog.show();

        try {
            SharedPreferences sharedpreferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();

                    try {
                        // A missing DriverEquipments key throws JSONException, which skips both
                        // the update and the empty-notice toggle.
                        mJSONAdapter.updateData(response.getJSONArray("DriverEquipments"));
                        TextView text_record = (TextView) mainview.findViewById(R.id.text_record);
                        if (response.getJSONArray("DriverEquipments").length() == 0) {
                            // text_record is visible only for an empty list.
                            text_record.setVisibility(View.VISIBLE);
                        } else {
                            text_record.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();
                    // 440 lets Common.checkLogin choose between repeating this GET and opening
                    // LoginActivity; 401 opens LoginActivity.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetDriverOOEList(url);
                        } else {
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // String error bodies go through the JSON overload with a null response.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
            // Only errors thrown while building the request land here.
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
