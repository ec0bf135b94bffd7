/*
 * Lists the time cards of one run in a ListView and, on a tap, opens either a read-only detail
 * screen or an editor, depending on the stored role and the card's status. onCreateView reads the
 * run arguments, wires the click listener and the adapter, then calls GetTimeCard. GetTimeCard
 * fetches runs/{RunId}/timeCards with the stored bearer token and passes the TimeCards array to
 * TimeCardJSONAdapter. The url, jsonObject and From arguments are forwarded unchanged into
 * whichever activity is started.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RunTimeCardActivity extends Fragment {

    ProgressDialog mDialog;
    View mainview;
    int RunId;
    /**
     * JSON text received as the jsonObject argument; it is never parsed here, only passed on as
     * the jsonObject extra.
     */
    String strJsonobj;
    /**
     * Value of the From argument, forwarded as the From extra.
     */
    String FromActivity;
    ListView mainListView;
    /**
     * Holds the loaded cards; the click handler casts getItem(position) to JSONObject.
     */
    TimeCardJSONAdapter mJSONAdapter;
    String Url;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mainview = inflater.inflate(R.layout.activity_run_time_card, container, false);

        Bundle args = getArguments();
        Url = args.getString("url", "");
        RunId = args.getInt("RunId", 0);
        strJsonobj = args.getString("jsonObject", "");
        FromActivity = args.getString("From", "");
        mainListView = (ListView) mainview.findViewById(R.id.main_listview);

        mJSONAdapter = new TimeCardJSONAdapter(mainview.getContext(), inflater);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position indexes the adapter's data, which GetTimeCard replaces with the latest
                // TimeCards array.
                JSONObject jsonObject = (JSONObject) mJSONAdapter.getItem(position);

                SharedPreferences preferences = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                // RoleType from the Login preferences picks the branch below; a value other than
                // driver or client (case-insensitive) makes the tap do nothing.
                String roletype = preferences.getString("RoleType", "");

                // Defaults used when a field cannot be read: id 0, empty status and empty cost.
                int TimeCardId = 0;
                String Status = "";
                String ActualCost = "";

                // A driver's card without TimeCardId or status is not opened. A missing ActualCost
                // only leaves the cost as "".
                try {
                    // For a client, a read failure is ignored and the detail screen opens with the
                    // defaults; if getInt fails, Status is not read either, since it comes later
                    // in the same try.
                    TimeCardId = jsonObject.getInt("TimeCardId");
                    Status = jsonObject.getJSONObject("TimeCardStatus").getString("TimeCardStatusName");
                } catch (Exception ex) {
                    if (roletype.equalsIgnoreCase("driver")) {
                        Toast.makeText(mainListView.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                try {
                    // The cost is kept as text in Java's double format, e.g. 12.5 gives "12.5" and
                    // 100 gives "100.0".
                    ActualCost = String.valueOf(jsonObject.getDouble("ActualCost"));
                } catch (Exception ex) {

                }

                // Drivers may edit time cards until they are approved; clients only view them
                if (roletype.equalsIgnoreCase("driver")) {
                    // Only "Approved" (case-insensitive) is read-only for drivers. Any other
                    // status opens the editor with just the id.
                    if (Status.equalsIgnoreCase("Approved")==true) {

                        // Approved cards open the detail activity with the whole card as JSON text
                        // plus the formatted cost.
                        Intent detailIntent = new Intent(mainListView.getContext(), RunTimeCardDetailActivity.class);
                        detailIntent.putExtra("From", FromActivity);
                        detailIntent.putExtra("jsonObject", strJsonobj.toString());
                        detailIntent.putExtra("RunId", RunId);
                        detailIntent.putExtra("TimeCard", jsonObject.toString());
                        detailIntent.putExtra("ActualCost", ActualCost);
                        detailIntent.putExtra("url", Url);
                        startActivity(detailIntent);
                    }
                    else {
                        // Neither the TimeCard JSON nor ActualCost is sent to the editor.
                        Intent detailIntent = new Intent(mainListView.getContext(), RunTimeCardEditActivity.class);
                        detailIntent.putExtra("From", FromActivity);
                        detailIntent.putExtra("jsonObject", strJsonobj.toString());
                        detailIntent.putExtra("RunId", RunId);
                        detailIntent.putExtra("TimeCardId", TimeCardId);
                        detailIntent.putExtra("url", Url);

                        startActivity(detailIntent);
                    }
                } else if (roletype.equalsIgnoreCase("client")) {

                    // Clients get the detail screen whatever the card's status is.
                    Intent detailIntent = new Intent(mainListView.getContext(), RunTimeCardDetailActivity.class);
                    detailIntent.putExtra("From", FromActivity);
                    detailIntent.putExtra("jsonObject", strJsonobj.toString());
                    detailIntent.putExtra("RunId", RunId);
                    detailIntent.putExtra("TimeCard", jsonObject.toString());
                    detailIntent.putExtra("ActualCost", ActualCost);
                    detailIntent.putExtra("url", Url);
                    startActivity(detailIntent);
                }

            }
        });

        // The adapter is attached before the request starts, so the response only needs updateData
        // to fill the list.
        mainListView.setAdapter(mJSONAdapter);

        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        String urllist = getResources().getString(R.string.web_api_url);
        // E.g. RunId 42 gives <base>runs/42/timeCards.
        String url = urllist + "runs/" + RunId + "/timeCards";

        GetTimeCard(url);

        return mainview;
    }

    /**
     * Fetches time cards from url and hands the array to the adapter; a 440 whose login check
     * passes calls this again with the same url.
     */
    private void GetTimeCard(final String url)
    {
        final AsyncHttpClient client = new AsyncHttpClient();

        mDialog.show();
        try {
            // The token is read on every call, so a retry sends whatever token is stored at that
            // moment.
            SharedPreferences preferences = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String strToken = preferences.getString("Token", "");


            client.addHeader("Authorization", "Bearer " + strToken);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                    // Dismissed before parsing, so the dialog closes even if the TimeCards key is
                    // missing.
                    mDialog.dismiss();
                    try {

                        // If TimeCards is absent, getJSONArray throws before updateData, the catch
                        // swallows it, and the list and the no-record label stay as they were.
                        mJSONAdapter.updateData(response.getJSONArray("TimeCards"));
                        TextView text_record = (TextView) mainview.findViewById(R.id.text_record);
                        // An empty array shows text_record; any card hides it.
                        if (response.getJSONArray("TimeCards").length() == 0)
                            text_record.setVisibility(View.VISIBLE);
                        else
                            text_record.setVisibility(View.GONE);

                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    mDialog.dismiss();
                    // Only 440 and 401 lead further; other codes just show this message.
                    Toast.makeText(mainListView.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // 440: session expired, try to log in again before retrying
                    if (statusCode == 440) {

                        if (chklogin.checkLogin() == true) {
                            GetTimeCard(url);
                        } else {
                            Intent intent = new Intent(mainListView.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    // 401 opens the login screen without retrying.
                    if (statusCode == 401) {

                        Intent intent = new Intent(mainListView.getContext(), LoginActivity.class);
                        startActivity(intent);

                    }


                }


            });

        }
        catch (Exception ex)
        {
            // Catches only errors raised while starting the request; callback errors happen later,
            // outside this block.
            Toast.makeText(mainListView.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
