/*
 * Lists one driver's documents inside a fragment. onCreateView builds the list and its adapter,
 * then calls GetDriverDocumentList, which fetches the documents with the stored bearer token and
 * hands the "Documents" array to DriverDocumentAdapter for display. The one ProgressDialog is
 * shown before each request and dismissed in every callback. Both request methods treat a 440
 * status by asking Common.checkLogin and, when it returns true, calling themselves again with the
 * same URL; otherwise, and on 401, they open LoginActivity. SubmitForReview sends a PUT to a URL
 * the caller supplies and shows the server's "Message".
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverDocumentActivity extends Fragment {

    /**
     * Created in onCreateView, so both request methods must run only after the view has been
     * built.
     */
    ProgressDialog mDialog;
    /**
     * Built with type "Document", which makes the adapter hide each row's edit and delete buttons
     * and send edits to DriverDocumentEditActivity.
     */
    DriverDocumentAdapter mJSONAdapter;
    ListView mainListView ;
    View mainview;
    int DriverId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mainview=inflater.inflate(R.layout.activity_driver_document, container, false);

        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // getArguments must not be null here; if the "DriverId" key is missing, 0 is used. The id
        // goes to the adapter and to the add screen.
        DriverId =getArguments().getInt("DriverId",0);

        mainListView = (ListView) mainview.findViewById( R.id.main_listview );

        // Equipment id 0 is passed because this list is not tied to equipment. The adapter starts
        // with an empty array, so no rows show until updateData runs in the request callback.
        mJSONAdapter = new DriverDocumentAdapter(mainview.getContext(), inflater,"Document",0,DriverId );

        // Set the ListView to use the adapter
        mainListView.setAdapter(mJSONAdapter);

        String Url=getResources().getString(R.string.web_api_url)+ "drivers/driverDocuments";

        // The request is asynchronous, so onCreateView returns before any rows appear. The adapter
        // is attached before this call so that notifyDataSetChanged inside updateData redraws the
        // list.
        GetDriverDocumentList(Url);

        ImageButton btn_add_address = (ImageButton) mainview.findViewById(R.id.btn_add_driver_document);
        btn_add_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the edit screen for the current driver, passing DocumentId 0 instead of an
                // existing document's id.
                Intent intent1 = new Intent(mainview.getContext(), DriverDocumentEditActivity.class);
                intent1.putExtra("DriverId", DriverId);
                intent1.putExtra("DocumentId", 0);
                startActivity(intent1);
            }
        });

        mainListView = (ListView) mainview.findViewById( R.id.main_listview );

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ViewGroup.LayoutParams params = mainListView.getLayoutParams();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the list fills its parent's height.
        // requestLayout makes the changed params take effect.
        params.height = -1;
        mainListView.setLayoutParams(params);
        mainListView.requestLayout();

        return mainview;
    }


    public void GetDriverDocumentList(String Url) {

        //Instantiate an HttpClient
        AsyncHttpClient client = new AsyncHttpClient();
        // The dialog cannot be cancelled, so the user is blocked until one of the callbacks below
        // dismisses it.
        mDialog.show();

        try {
            SharedPreferences prefs = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);

            String Token=prefs.getString("Token","");

            // The token comes from the "Login" preferences, written elsewhere at sign-in, and is
            // sent on every request as a bearer Authorization header.
            client.addHeader("Authorization", "Bearer " + Token);

            //Perform the request and check the result
            client.get( Url, new JsonHttpResponseHandler() {
                // Handle a successful response
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();
                    try {

                        // If the reply has no "Documents" array, the JSONException is swallowed
                        // and the adapter keeps the rows it already had.
                        JSONArray jsonData = response.getJSONArray( "Documents" );
                        mJSONAdapter.updateData( jsonData );

                    } catch ( JSONException e ) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // On 440 the same URL is requested again when checkLogin returns true.
                    // Otherwise the login screen opens. The toast above has already been shown in
                    // both cases.
                    if(statusCode==440){
                        if(chklogin.checkLogin()){
                            GetDriverDocumentList(Url);
                        }else{
                            Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // A 401 always leads to the login screen, with no retry.
                    if(statusCode==401){
                        Intent intent = new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }

            });
        } catch (Exception e) {
            // When an Error occurs
            Toast.makeText(mainview.getContext(), "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends a PUT with no body to the given URL, using the same token header as the list request.
     * On success it shows the reply's "Message" field, and on failure it applies the same 440
     * retry and 401 login rules. Its contexts come from mainListView, so onCreateView must have
     * run first.
     */
    public void SubmitForReview(String Url) {

        //Instantiate an HttpClient
        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try {
            SharedPreferences prefs = mainListView.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);

            String Token=prefs.getString("Token","");

            client.addHeader("Authorization", "Bearer " + Token);

            //Perform the request and check the result
            client.put( Url, new JsonHttpResponseHandler() {
                // Handle a successful response
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();

                    String Message = response.optString("Message");

                    Toast.makeText(mainListView.getContext(), Message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    mDialog.dismiss();
                    Toast.makeText(mainListView.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if(statusCode==440){
                        if(chklogin.checkLogin()){
                            SubmitForReview(Url);
                        }else{
                            Intent intent = new Intent(mainListView.getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode==401){
                        Intent intent = new Intent(mainListView.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }

                }

            });
        } catch (Exception e) {
            // When an Error occurs
            Toast.makeText(mainListView.getContext(), "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

}
