/*
 * Fragment that shows one driver's accident and citation lists, each in its own ListView with an
 * adapter that starts empty. onCreateView needs an arguments bundle, takes DriverId from it, and
 * wires the add buttons to open the edit activities with a zero record id. It then starts two GET
 * requests that run at the same time. The mPendingLoads counter lets both requests share one
 * progress dialog, which closes only after every success or failure callback has run. The two
 * lists split the screen height below a fixed allowance. A failure with 440 retries the same
 * request when Common.checkLogin returns true, otherwise opening the login screen; a failure with
 * 401 opens it directly.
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
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverAccidentCitationsActivity extends Fragment {
    ListView accident_listview, citation_listview;
    DriverAccidentAdapter accJSONAdapter;
    DriverCitationAdapter citJSONAdapter;
    int DriverId;
    View mainview;
    ProgressDialog mDialog;
    /**
     * Number of requests still in flight: raised before each request, lowered once in each success
     * or failure callback, and never allowed below 0.
     */
    int mPendingLoads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainview=inflater.inflate(R.layout.activity_driver_accident_citations, container, false);

        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // Falls back to 0 when the argument is missing; getArguments() itself must not be null.
        DriverId = getArguments().getInt("DriverId", 0);

        ImageButton btn_add_acc = (ImageButton)mainview.findViewById(R.id.btn_add_acc);
        btn_add_acc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mainview.getContext(), DriverAccidentEditActivity.class);
                intent.putExtra("DriverId",DriverId);
                // Zero is passed as the record id because the add button starts from no existing
                // accident record.
                intent.putExtra("DriverAccidentHistoryId",0);
                startActivity(intent);
            }
        });
        ImageButton btn_add_citation = (ImageButton)mainview.findViewById(R.id.btn_add_citation);
        btn_add_citation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mainview.getContext(), DriverCitationEditActivity.class);
                intent.putExtra("DriverId",DriverId);
                intent.putExtra("DriverTrafficConvictionId",0);
                startActivity(intent);
            }
        });

        accident_listview = (ListView)mainview.findViewById(R.id.accident_listview);
        accJSONAdapter = new DriverAccidentAdapter(mainview.getContext(),inflater);
        accident_listview.setAdapter(accJSONAdapter);

        citation_listview = (ListView)mainview.findViewById(R.id.citation_listview);
        citJSONAdapter = new DriverCitationAdapter(mainview.getContext(),inflater);
        citation_listview.setAdapter(citJSONAdapter);

        String url=getResources().getString(R.string.web_api_url)+"drivers";


        // Both requests run at once and share one progress dialog. It is dismissed once both
        // have finished.
        GetDriverAccidentList(url+"/driverAccidentHistory");
        GetDriverCitationList(url+"/driverCitations");

        // Getting Screen Size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        // Split the remaining screen height between the two lists
        ViewGroup.LayoutParams params = accident_listview.getLayoutParams();
        // The fixed 350 and 60 pixels are subtracted before halving. For example, a
        // 1920-pixel-high screen gives (1920 - 410) / 2 = 755 pixels per list.
        params.height = (height-350-60)/2;
        accident_listview.setLayoutParams(params);
        accident_listview.requestLayout();

        // The same LayoutParams object is given to both lists, so they always share one height.
        citation_listview.setLayoutParams(params);
        citation_listview.requestLayout();

        return mainview;
    }

    /**
     * With both loads started the counter is 2: the first callback leaves 1 and keeps the dialog
     * up, and the second reaches 0 and dismisses it.
     */
    private void loadFinished() {
        mPendingLoads--;
        if (mPendingLoads <= 0) {
            mPendingLoads = 0;
            mDialog.dismiss();
        }
    }

    public void GetDriverAccidentList(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Raised before the request starts, so a 440 retry, which calls this method again after
        // its own decrement, keeps the count balanced.
        mPendingLoads++;
        mDialog.show();
        try {
            SharedPreferences sharedPreferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // Lowered before parsing, so a malformed body still releases the dialog.
                    loadFinished();

                    try {
                        // The array key is "DriverAccidentHistorys"; if it is missing, the catch
                        // leaves the list as it was.
                        accJSONAdapter.updateData(response.getJSONArray("DriverAccidentHistorys"));

                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    loadFinished();
                    // Shows the status code and the message of the throwable passed in, then
                    // branches on the status.
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin( )) {
                            GetDriverAccidentList(url);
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
                    // Failures whose body is not JSON are sent through the JSON overload with a
                    // null response, so they get the same single decrement and the same login
                    // handling.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });
        } catch (Exception e) {
            // Catches only errors thrown while preparing the request; HTTP failures come through
            // onFailure.
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as GetDriverAccidentList, but for citations and the DriverCitationAdapter.
     */
    public void GetDriverCitationList(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();

        mPendingLoads++;
        mDialog.show();

        try {
            SharedPreferences sharedPreferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sharedPreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // Lowered before parsing, as in the accident request.
                    loadFinished();

                    try {
                        // Citations arrive under the "DriverTrafficConvictions" key.
                        citJSONAdapter.updateData(response.getJSONArray("DriverTrafficConvictions"));

                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    loadFinished();

                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin( )) {
                            // Retries this citation request with the same URL when checkLogin
                            // returns true.
                            GetDriverCitationList(url);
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
                    // Routes non-JSON failures into the JSON overload so the counter is lowered
                    // exactly once.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });
        } catch (Exception e) {
            Toast.makeText(mainview.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
