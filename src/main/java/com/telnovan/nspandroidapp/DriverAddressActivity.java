/*
 * Fragment that lists a driver's addresses and offers a button to add one. onCreateView inflates
 * the layout, reads DriverId from the arguments, attaches a DriverAddressAdapter to the list and
 * starts GetDriverAddressList. That request's success callback passes the "DriverAddresses" array
 * to the adapter. The add button opens DriverAddressEditActivity with the fragment's DriverId and
 * a DriverAddressId of 0.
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverAddressActivity extends Fragment {
    /**
     * Shown from the start of each list request until one of the callbacks dismisses it.
     */
    ProgressDialog mDialog;
    View mainview;
    ListView mainListView;
    DriverAddressAdapter mJSONAdapter;
    /**
     * Comes from the fragment arguments, 0 if absent, and is used only by the add button.
     */
    int DriverId;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainview =  inflater.inflate(R.layout.activity_driver_address, container, false);

        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // The fragment has to be created with an arguments Bundle, since getArguments() is
        // dereferenced directly.
        DriverId = getArguments().getInt("DriverId", 0);

        ImageButton btn_add_address = (ImageButton) mainview.findViewById(R.id.btn_add_address);
        btn_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainview.getContext(), DriverAddressEditActivity.class);
                intent.putExtra("DriverId", DriverId);
                intent.putExtra("DriverAddressId", 0);
                startActivity(intent);
            }
        });

        // Find the ListView resource.
        mainListView = (ListView) mainview.findViewById(R.id.main_listview);

        // Create and set our custom adapter.
        mJSONAdapter = new DriverAddressAdapter(mainview.getContext(), inflater);
        mainListView.setAdapter(mJSONAdapter);

        // The list URL carries no driver id, so which addresses come back depends on the server
        // and the bearer token.
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverAddresses";
        GetDriverAddressList(url);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int y = size.y; //height

        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // Forces the list to fill its parent, and requestLayout asks for a new layout pass with
        // that height.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();

        return mainview;
    }


    /**
     * Fetches the address list with the bearer token from the "Login" preferences. On 440 it
     * repeats the request if Common's checkLogin returns true and opens LoginActivity otherwise,
     * and it also opens LoginActivity on 401.
     */
    public void GetDriverAddressList(final String url)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences ref = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = ref.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    mDialog.dismiss();
                    try
                    {
                        // A missing or non-array "DriverAddresses" is silently ignored, leaving
                        // the adapter's data as it was.
                        mJSONAdapter.updateData(response.getJSONArray("DriverAddresses"));
                    }catch (JSONException jsonex)
                    {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if(statusCode == 440)
                    {
                        if(chklogin.checkLogin())
                        {
                            GetDriverAddressList(url);
                        }else
                        {
                            Intent intent  = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401)
                    {
                        Intent intent  = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

                // The string-body and array-body failure overloads both forward to the JSONObject
                // one, so every kind of error body gets the same toast and login handling.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });

        }catch (Exception ex)
        {
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }




}
