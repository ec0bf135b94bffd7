/*
 * Shows a client's profile and saved payment cards, and lets the user save the profile, add a card
 * through the Braintree drop-in screen, delete a card or mark one as the default. On creation, two
 * authorised GETs to the web API fill the profile fields and the card list. SetDetails also builds
 * saveJsonParams and sets clientToken, which SaveData and the card calls read later. Profile and
 * card changes go to the pgway_url service, and each successful change reloads the profile or the
 * card list.
 */
package com.telnovan.nspandroidapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared across asynchronous callbacks. SetDetails writes clientToken,
 * saveJsonParams, ClientId and billingAddresstoken, and later button clicks read them.
 */
public class ClientPaymentProfile extends Fragment{

    private static int RESULT_LOAD_IMG = 1;
    /**
     * Set only by SetDetails, from EscrowClientToken, with "" when the value is absent or JSON
     * null. An empty value makes SaveData create a customer instead of updating one, and it hides
     * the card section.
     */
    String clientToken;
    /**
     * Request body for SaveData, rebuilt on every SetDetails call. While it is null, which holds
     * until the first profile response arrives, the save button does nothing.
     */
    JSONObject saveJsonParams;
    /**
     * One dialog is shared by GetClientDetail and GetClientPaymethod. Both are started together in
     * onCreateView, so the first response to arrive dismisses it.
     */
    ProgressDialog  mDialog;
    /**
     * ClientId comes from the profile response and UserId from preferences. Both are sent with
     * every customer and card request.
     */
    int ClientId,UserId;
    /**
     * Root view kept so that callbacks running after onCreateView can find child views and a
     * Context.
     */
    View mainview;
    /**
     * Stored so that callbacks which reload the card list can pass an inflater to
     * GetClientPaymethod and AddNewCardRow.
     */
    LayoutInflater inflater1;
    String imgDecodableString,billingAddresstoken;
    SpinnerItem description[];
    /**
     * Request code for the drop-in activity. onActivityResult only handles results that carry this
     * value.
     */
    static int REQUEST_CODE = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater is kept before anything else because the card-list reload callbacks reuse
        // it.
        inflater1 = inflater;
        mainview =  inflater.inflate(R.layout.activity_client_payment_profile, container, false);

        //Display loading message box
        mDialog = new ProgressDialog(mainview.getContext());
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        //get saved data from shared preference
        SharedPreferences pps = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        // The stored UserId string is parsed. A missing key gives "0" and so 0, and a stored value
        // that is not an integer makes parseInt throw.
        UserId = Integer.parseInt(pps.getString("UserId", "0"));

        final Button btnSave = (Button) mainview.findViewById(R.id.btnSave);
        // Save only acts once SetDetails has filled saveJsonParams.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveData();
            }
        });

        //Scroll view for payment methods
        ScrollView scrollView1 = (ScrollView)mainview.findViewById(R.id.scrollpaymethod);
        scrollView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls its
                // own content after telling its parent not to intercept.
                return false;
            }
        });
        final ImageButton btn_add_card = (ImageButton) mainview.findViewById(R.id.btn_add_card);
        btn_add_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Add payment card
                AsyncHttpClient client = new AsyncHttpClient();
                // Adding a card takes two steps. This POST fetches a client token from the payment
                // gateway, and the drop-in screen started with that token returns its nonce to
                // onActivityResult.
                String url = getResources().getString(R.string.pgway_url) + "rest/bt/client_token";
                client.post(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The response can arrive after the fragment is detached. Without a host,
                        // getResources and startActivityForResult would fail, so the result is
                        // dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // optString yields "" when clientToken is missing, and that empty value is
                        // passed on to the PaymentRequest.
                        String mAuthorization = response.optString("clientToken");
                        PaymentRequest paymentRequest = new PaymentRequest()
                                .clientToken(mAuthorization)
                                .submitButtonText("Register")
                                .actionBarLogo(R.mipmap.nsp_logo)
                                .actionBarTitle(getResources().getString(R.string.app_name));

                        // Starting the activity from the fragment rather than the activity sends
                        // the result back to this fragment's onActivityResult, matched by
                        // REQUEST_CODE.
                        startActivityForResult(paymentRequest.getIntent(mainview.getContext()), REQUEST_CODE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Toast.makeText(mainview.getContext(), "Error: " + response, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        //Get client details and payment method
        GetClientDetail();
        // Both loads run at the same time, and neither waits for the other.
        GetClientPaymethod(inflater1);

        return mainview;
    }
    /**
     * Picks between creating and updating the gateway customer from clientToken. Because
     * SetDetails assigns clientToken before it builds saveJsonParams, a non-null saveJsonParams
     * means clientToken is non-null too. For example, a profile with no EscrowClientToken gives
     * clientToken "", so the body goes by POST to add_customer. After that succeeds,
     * GetClientDetail reloads the profile, and once the profile carries a token the next save goes
     * by PUT to update_customer.
     */
    private void SaveData()
    {
        if (saveJsonParams!=null)
        {
            if (clientToken.equals(""))
            {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    String url = getResources().getString(R.string.pgway_url) + "rest/bt/add_customer";
                    // The JSON body is sent as UTF-8 with an application/json content type. The
                    // catch only covers the charset exception this constructor form may throw.
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    client.post(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            Toast.makeText(mainview.getContext(),  response.optString("message"), Toast.LENGTH_SHORT).show();
                            // After a successful create, the web API is notified and the profile
                            // is reloaded. The reload refreshes clientToken and saveJsonParams, so
                            // the card section can appear and the next save can become an update.
                            SendNotification();
                            GetClientDetail();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            Toast.makeText(mainview.getContext(), "Customer creation failed: " + response, Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
            else
            {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    String url = getResources().getString(R.string.pgway_url) + "rest/bt/update_customer";
                    StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
                    // Same body and follow-up as the create branch, but sent with PUT to
                    // update_customer.
                    client.put(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            Toast.makeText(mainview.getContext(),  response.optString("message"), Toast.LENGTH_SHORT).show();
                            SendNotification();
                            GetClientDetail();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            Toast.makeText(mainview.getContext(), "Customer updation failed: " + response, Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Loads the profile from the web API with the stored bearer token and hands the JSON to
     * SetDetails. On status 440, it retries itself when Common.checkLogin() returns true and opens
     * LoginActivity otherwise. On 401 it opens LoginActivity directly. Any other failure only
     * shows a toast.
     */
    public  void GetClientDetail()
    {

        String url = getResources().getString(R.string.web_api_url)+"clients/generalDetails";

        AsyncHttpClient client = new AsyncHttpClient();
        // The dialog is shown before the request and dismissed in both the success and the failure
        // callbacks.
        mDialog.show();
        try
        {
            //Send Auth. header to web api.
            SharedPreferences pp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = pp.getString("Token", "");

            // The web_api_url requests carry this bearer header; the pgway_url requests in this
            // class do not. A missing token gives the header "Bearer ".
            client.addHeader("Authorization", "Bearer " + Token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)  {

                    // The dialog is dismissed before the fields are filled. An exception thrown by
                    // SetDetails is not caught by the surrounding try, because the callback runs
                    // later.
                    mDialog.dismiss();
                    SetDetails(response);

                }
                //Handle web api error
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                    // A toast is shown before the status is checked, so an expired or refused
                    // session shows both the error and the next step.
                    Common chklogin=new Common();

                    //if api time is expired to call API again for fetching information
                    if(statusCode==440)
                    {
                        if(chklogin.checkLogin())
                        {
                            GetClientDetail();
                        }
                        else
                        {
                            Intent intent=new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);


                        }
                    }
                    //if token not exist or changeed then redirect it to login screen
                    if(statusCode==401)
                    {
                        Intent intent=new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A response body that is not JSON lands here. It is forwarded with a null
                    // JSON body, so status handling is the same for either body type.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });



        }
        catch(Exception ex)
        {
            // Catches only exceptions thrown while the request is being set up, not errors raised
            // later in the callbacks.
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    //Fill the profile fields from the response
    public void SetDetails(JSONObject jsonObject){


        final TextView text_carr_name = (TextView)mainview.findViewById(R.id.text_carr_name);
        final TextView text_email = (TextView)mainview.findViewById(R.id.text_email);
        final TextView text_phone = (TextView)mainview.findViewById(R.id.text_phone);
        final TextView text_bill_add1 = (TextView)mainview.findViewById(R.id.text_bill_add1);
        final TextView text_bill_add2 = (TextView)mainview.findViewById(R.id.text_bill_add2);
        final TextView text_bill_zip = (TextView)mainview.findViewById(R.id.text_bill_zip);
        final TextView text_bill_city = (TextView)mainview.findViewById(R.id.text_bill_city);
        final TextView text_bill_state = (TextView)mainview.findViewById(R.id.text_bill_state);
        final TextView text_first_name = (TextView)mainview.findViewById(R.id.text_first_name);
        final TextView text_last_name = (TextView)mainview.findViewById(R.id.text_last_name);
        final TextView text_token = (TextView)mainview.findViewById(R.id.text_token);


        // Defaults stay "" for any key the response lacks, so every TextView below is always set,
        // possibly to empty text.
        String ClientName="",Email="",phone="",fax="",website="",bill_add1="",bill_add2="",bill_zip="",bill_city="",bill_state="";
        String first_name="",last_name="",token="";
        if(jsonObject.has("ClientId"))
        {
            // A JSON null ClientId becomes 0. Otherwise optInt is used, which also returns 0 for a
            // value that is not a number.
            ClientId=jsonObject.optString("ClientId").toString().equals("null")?0:jsonObject.optInt("ClientId");
        }
        if(jsonObject.has("ClientName"))
        {
            if(jsonObject.optString("ClientName").toString().equals("null"))
                ClientName="";
            else
                ClientName=jsonObject.optString("ClientName").toString();
        }
        if(jsonObject.has("Email"))
        {
            if(jsonObject.optString("Email").toString().equals("null"))
                Email="";
            else
                Email=jsonObject.optString("Email").toString();
        }
        if(jsonObject.has("ClientDescription"))
        {
            try
            {
                String ClientDescriptionId=jsonObject.getJSONObject("ClientDescription").getString("ClientDescriptionId").toString().equals("null")?"":jsonObject.getJSONObject("ClientDescription").getString("ClientDescriptionId").toString();
                if(!ClientDescriptionId.equals(""))
                {
                    int index=jsonObject.getJSONObject("ClientDescription").getInt("ClientDescriptionId");
                }
            }
            catch(Exception ex)
            {

            }
        }
        if(jsonObject.has("WorkPhone"))
        {
            if(jsonObject.optString("WorkPhone").toString().equals("null"))
                phone="";
            else
                phone=jsonObject.optString("WorkPhone").toString();
        }
        if(jsonObject.has("MotorCarrierNumber"))
        {
            String mobile=jsonObject.optString("MotorCarrierNumber").toString().equals("null")?"":jsonObject.optString("MotorCarrierNumber").toString();
        }
        if(jsonObject.has("DotNumber"))
        {
            String cphone=jsonObject.optString("DotNumber").toString().equals("null")?"":jsonObject.optString("DotNumber").toString();
        }
        if(jsonObject.has("Fax"))
        {
            if(jsonObject.optString("Fax").toString().equals("null"))
                fax="";
            else
                fax=jsonObject.optString("Fax").toString();
        }
        if(jsonObject.has("WebsiteURL"))
        {
            if(jsonObject.optString("WebsiteURL").toString().equals("null"))
                website="";
            else
                website=jsonObject.optString("WebsiteURL").toString();
        }
        if(jsonObject.has("NumberOfDrivers"))
        {
            String nod=jsonObject.optString("NumberOfDrivers").toString().equals("null")?"":jsonObject.optString("NumberOfDrivers").toString();
        }
        if(jsonObject.has("NumberOfTrucks"))
        {
            String not=jsonObject.optString("NumberOfTrucks").toString().equals("null")?"":jsonObject.optString("NumberOfTrucks").toString();
        }

        // getString returns the nested object as text, so only a JSON null skips the block. Each
        // nested read uses getString, which throws when a key is missing. The catch then keeps the
        // fields read so far. For example, if City is missing, the two address lines are filled
        // while city, zip and state stay "".
        if(jsonObject.has("BillingAddress"))
        {
            try
            {
                String br=jsonObject.getString("BillingAddress").toString().equals("null")?"":jsonObject.getString("BillingAddress").toString();
                if(!br.equals(""))
                {
                    bill_add1=jsonObject.getJSONObject("BillingAddress").getString("Address1").toString().equals("null")?"":jsonObject.getJSONObject("BillingAddress").getString("Address1").toString();
                    bill_add2=jsonObject.getJSONObject("BillingAddress").getString("Address2").toString().equals("null")?"":jsonObject.getJSONObject("BillingAddress").getString("Address2").toString();
                    bill_city=jsonObject.getJSONObject("BillingAddress").getString("City").toString().equals("null")?"":jsonObject.getJSONObject("BillingAddress").getString("City").toString();
                    bill_zip=jsonObject.getJSONObject("BillingAddress").getString("ZipCode").toString().equals("null")?"":jsonObject.getJSONObject("BillingAddress").getString("ZipCode").toString();
                    bill_state=jsonObject.getJSONObject("BillingAddress").getString("StateCode").toString().equals("null")?"":jsonObject.getJSONObject("BillingAddress").getString("StateCode").toString();
                }
            }
            catch(Exception ex)
            {

            }
        }
        if(jsonObject.has("ContactPersonFirstName"))
        {
            if(jsonObject.optString("ContactPersonFirstName").toString().equals("null"))
                first_name="";
            else
            {
                first_name=jsonObject.optString("ContactPersonFirstName").toString();
            }
        }
        if(jsonObject.has("ContactPersonMiddleName"))
        {
            String cpmn=jsonObject.optString("ContactPersonMiddleName").toString().equals("null")?"":jsonObject.optString("ContactPersonMiddleName").toString();
        }
        if(jsonObject.has("ContactPersonLastName"))
        {
            if(jsonObject.optString("ContactPersonLastName").toString().equals("null"))
                last_name="";
            else
                last_name=jsonObject.optString("ContactPersonLastName").toString();
        }
        if(jsonObject.has("ContactPersonSuffix"))
        {
            String cps=jsonObject.optString("ContactPersonSuffix").toString().equals("null")?"":jsonObject.optString("ContactPersonSuffix").toString();
        }
        if(jsonObject.has("ContactPersonEmail"))
        {
            String cpe=jsonObject.optString("ContactPersonEmail").toString().equals("null")?"":jsonObject.optString("ContactPersonEmail").toString();
        }
        // This token becomes clientToken below. It drives the add-or-update choice in SaveData,
        // the card section's visibility, and the customerId sent with new cards.
        if(jsonObject.has("EscrowClientToken"))
        {
            if(jsonObject.optString("EscrowClientToken").toString().equals("null"))
                token="";
            else
                token=jsonObject.optString("EscrowClientToken").toString();
        }
        // The token is only reassigned when the key is present. Otherwise the value from an
        // earlier response is kept.
        if(jsonObject.has("EscrowBillingAddressId"))
        {
            billingAddresstoken=jsonObject.optString("EscrowBillingAddressId").toString().equals("null")?"":jsonObject.optString("EscrowBillingAddressId").toString();
        }


        //Display in textview
        text_carr_name.setText(ClientName);
        text_email.setText(Email);
        text_phone.setText(phone);
        text_bill_add1.setText(bill_add1);
        text_bill_add2.setText(bill_add2);
        text_bill_city.setText(bill_city);
        text_bill_state.setText(bill_state);
        text_bill_zip.setText(bill_zip);
        text_first_name.setText(first_name);
        text_last_name.setText(last_name);
        text_token.setText(token);
        // clientToken is set before saveJsonParams is built. SaveData depends on that order to
        // call equals on a non-null token.
        clientToken=token;

        // The card list and its add button are hidden until the profile carries a customer token,
        // so card calls always have a customerId to send.
        final LinearLayout lytcard = (LinearLayout)mainview.findViewById(R.id.lytcard);
        if (token.equals("")){
            lytcard.setVisibility(View.GONE);
        }
        else{
            lytcard.setVisibility(View.VISIBLE);
        }
        try{

            // The JSON body is rebuilt from the values just shown, so a save resends the profile
            // exactly as displayed.
            saveJsonParams = new JSONObject();
            saveJsonParams.put("firstName", first_name);
            saveJsonParams.put("lastName", last_name);
            saveJsonParams.put("companyName", ClientName);
            saveJsonParams.put("email", Email);
            saveJsonParams.put("phone",phone);
            saveJsonParams.put("fax",fax);
            saveJsonParams.put("website",website);
            saveJsonParams.put("clientId", ClientId);
            saveJsonParams.put("userId", UserId);
            // Sent as JSON null rather than "" when no customer exists yet.
            saveJsonParams.put("customerId", clientToken.equals("") ? JSONObject.NULL: clientToken);

            // The billingAddress block is only sent when a zip code is present. Without one, the
            // body has no billing address at all.
            if (!bill_zip.equals("")){

                JSONObject BillingAddress = new JSONObject();
                // As with customerId, an empty address id is sent as JSON null.
                BillingAddress.put("billingAddressId", billingAddresstoken.equals("") ? JSONObject.NULL:billingAddresstoken);
                // The two address lines are joined with one space. For example, "12 Main St" and
                // "Suite 4" give "12 Main St Suite 4", and an empty second line leaves a trailing
                // space.
                BillingAddress.put("streetAddress", bill_add1+" "+bill_add2);
                BillingAddress.put("locality", bill_city);
                BillingAddress.put("region", bill_state);
                BillingAddress.put("postalCode", bill_zip);

                saveJsonParams.put("billingAddress", BillingAddress);
            }

        }
        catch(JSONException ex){
            ex.printStackTrace();
        }

    }

    /**
     * Only a RESULT_OK reply to REQUEST_CODE is handled. The drop-in screen returns the
     * PaymentMethodNonce under this extras key, and its nonce string is sent on to
     * SavePaymentNounce. Cancelled results and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                PaymentMethodNonce paymentMethodNonce = (PaymentMethodNonce) data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                String nonce = paymentMethodNonce.getNonce();
                SavePaymentNounce(nonce);
            }
        }
    }

    /**
     * Registers the nonce from the drop-in screen as a payment method on the current customer by
     * POSTing JSON to add_payment_method. A reply with error true only shows its message. A reply
     * with error false also reloads the card list, so the new card appears.
     */
    private void SavePaymentNounce(String nonce)
    {
        JSONObject saveCard  = null;
        try
        {
            saveCard = new JSONObject();
            saveCard.put("paymentMethodNonce", nonce.toString());
            // The customer token comes from the last SetDetails call. The add button is only
            // visible once that token is non-empty.
            saveCard.put("customerId", clientToken);
            saveCard.put("userId", UserId);
            saveCard.put("clientId", ClientId);

        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            String url = getResources().getString(R.string.pgway_url)+"rest/bt/add_payment_method";
            StringEntity entity = new StringEntity(saveCard.toString(), "UTF-8");
            client.post(mainview.getContext(), url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A successful HTTP reply can still report failure through "error". A
                        // reply without "error" or "message" throws JSONException, which is
                        // caught, so it shows nothing and does not reload.
                        if (response.getBoolean("error")) {
                            Toast.makeText(mainview.getContext(), response.getString("message").toString(), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(mainview.getContext(), response.getString("message").toString(), Toast.LENGTH_SHORT).show();
                            GetClientPaymethod(inflater1);
                        }
                    } catch (JSONException e) {
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Toast.makeText(mainview.getContext(), "Error: "+(response == null ? "" : response.optString("message")), Toast.LENGTH_SHORT).show();
                }
            });

        }catch(UnsupportedCharsetException e1){
            e1.printStackTrace();
        }

    }

    /**
     * Loads the cards from the web API and rebuilds the card list with one row per entry in
     * ClientCards. The failure handling matches GetClientDetail: 440 retries when
     * Common.checkLogin() returns true, and 401 opens LoginActivity.
     */
    public  void GetClientPaymethod(final  LayoutInflater inflater)
    {

        String url = getResources().getString(R.string.web_api_url)+"clients/clientCards";

        AsyncHttpClient client = new AsyncHttpClient();
        mDialog.show();
        try
        {
            //Send Auth. header to web api.
            SharedPreferences pp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = pp.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + Token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)  {
                    JSONArray paymeth=null;
                    try {
                        // The array is read before the list is cleared. A response without
                        // ClientCards throws here, so the rows already shown stay in place.
                        paymeth=response.getJSONArray("ClientCards");
                        LinearLayout scrollViewlinerLayout=(LinearLayout)mainview.findViewById(R.id.linearLayoutpaymethod);
                        // The list is cleared before rows are added again, so reloads after
                        // adding, deleting or changing the default card don't duplicate rows.
                        if(scrollViewlinerLayout.getChildCount()>0)
                        {
                            scrollViewlinerLayout.removeAllViews();
                        }
                        // Each card object becomes one row. An empty array leaves the list empty.
                        for(int i=0;i<paymeth.length();i++)
                        {
                            JSONObject paymethod= paymeth.getJSONObject(i);
                            AddNewCardRow(inflater,paymethod);
                        }
                    }catch (JSONException E) {


                    }
                    // The dialog is dismissed whether the rows were built or the JSON could not be
                    // read.
                    mDialog.dismiss();
                }
                //Handle web api error
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    mDialog.dismiss();
                    Toast.makeText(mainview.getContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin=new Common();

                    //if api time is expired to call API again for fetching information
                    if(statusCode==440)
                    {
                        if(chklogin.checkLogin())
                        {
                            // The same inflater is passed on to the retry so that it can build
                            // rows.
                            GetClientPaymethod(inflater);
                        }
                        else
                        {
                            Intent intent=new Intent(mainview.getContext(), LoginActivity.class);
                            startActivity(intent);


                        }

                    }
                    //if token not exist or changeed then redirect it to login screen
                    if(statusCode==401)
                    {
                        Intent intent=new Intent(mainview.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });

        }
        catch(Exception ex)
        {
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inflates one card row, fills its fields from the card JSON and appends it to the card list.
     * The default and delete buttons capture that JSON so that their later requests name this
     * card. A null card still adds a row, but with empty fields and buttons that do nothing.
     */
    public void AddNewCardRow(final LayoutInflater inflater,final JSONObject Paymethod)
    {
        LinearLayout linearLayoutForm;
        linearLayoutForm = (LinearLayout)mainview.findViewById(R.id.linearLayoutpaymethod);
        // The row is inflated without a parent, so no layout params come from the layout file.
        // They are set explicitly before the row is added.
        LinearLayout newView = (LinearLayout)inflater.inflate(R.layout.client_card_row_detail, null);

        final TextView text_default = (TextView)newView.findViewById(R.id.text_default);
        final TextView text_ctype = (TextView)newView.findViewById(R.id.text_ctype);
        final TextView text_cardno = (TextView)newView.findViewById(R.id.text_cardno);
        final TextView text_expiry = (TextView)newView.findViewById(R.id.text_expiry);
        final TextView text_expired = (TextView)newView.findViewById(R.id.text_expired);
        final TextView text_token = (TextView)newView.findViewById(R.id.text_token);
        final TextView btn_default = (TextView) newView.findViewById(R.id.btn_default);
        final ImageButton btn_delete = (ImageButton)newView.findViewById(R.id.btn_delete);

        if (Paymethod!=null)
        {
            if(Paymethod.has("ClientCardId"))
            {
                try
                {
                    String ClientCardId=Paymethod.optString("ClientCardId").toString().equals("null")?"":Paymethod.optString("ClientCardId").toString();
                    if(!ClientCardId.equals(""))
                    {
                        int index=Paymethod.optInt("ClientCardId");
                    }
                }
                catch(Exception ex)
                {

                }
            }
            if(Paymethod.has("IsDefault"))
            {
                try
                {
                    // A JSON null shows "No". Otherwise optBoolean decides, and a value that
                    // cannot be read as a boolean also shows "No".
                    text_default.setText(Paymethod.optString("IsDefault").toString().equals("null")?"No":Paymethod.optBoolean("IsDefault")?"Yes":"No");
                }
                catch(Exception ex)
                {

                }
            }
            if(Paymethod.has("CardType"))
            {
                try
                {
                    text_ctype.setText(Paymethod.optString("CardType").toString().equals("null")?"":Paymethod.optString("CardType").toString());
                }
                catch(Exception ex)
                {

                }
            }
            if(Paymethod.has("CardNumber"))
            {
                try
                {
                    text_cardno.setText(Paymethod.optString("CardNumber").toString().equals("null")?"":Paymethod.optString("CardNumber").toString());
                }
                catch(Exception ex)
                {

                }
            }
            if(Paymethod.has("ExpiryMonth"))
            {
                try
                {
                    // The display joins month and year with "/". For example, "04" and "2027" give
                    // "04/2027", and a null year gives "04/".
                    String expiry=Paymethod.optString("ExpiryMonth").toString().equals("null")?"":Paymethod.getString("ExpiryMonth");
                    expiry+="/";
                    // If ExpiryYear is missing, optString returns "" instead of "null", so
                    // getString throws. The catch then leaves the expiry text unset.
                    expiry+=Paymethod.optString("ExpiryYear").toString().equals("null")?"":Paymethod.getString("ExpiryYear");
                    // When both parts are JSON null, the result "/" is shown as empty text
                    // instead.
                    if(expiry.equals("/"))
                    {
                        expiry="";
                    }
                    text_expiry.setText(expiry);
                }
                catch(Exception ex)
                {

                }
            }
            if(Paymethod.has("IsExpired"))
            {
                try
                {
                    text_expired.setText(Paymethod.optString("IsExpired").toString().equals("null")?"No":Paymethod.optBoolean("IsExpired")?"Yes":"No");
                }
                catch(Exception ex)
                {

                }
            }
            if(Paymethod.has("EscrowCardToken"))
            {
                try
                {
                    text_token.setText(Paymethod.optString("EscrowCardToken").toString().equals("null")?"":Paymethod.optString("EscrowCardToken").toString());
                }
                catch(Exception ex)
                {

                }
            }
            // The listener keeps this row's JSON, so the default request names this card's token.
            btn_default.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetDefaultCard(Paymethod);
                }
            });

            // Deleting asks for confirmation first. Only the OK button sends the request, and both
            // buttons close the dialog.
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog=new Dialog(mainview.getContext());
                    dialog.setContentView(R.layout.delete_confirm_dialog);
                    dialog.setTitle("Client Profile");
                    final Button okButton = (Button) dialog.findViewById(R.id.btn_OK);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeleteCard(v,Paymethod);
                            dialog.dismiss();
                        }
                    });
                    final Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

        }

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayoutForm.addView(newView);
    }
    /**
     * Deletes the card through the gateway, sending a form-encoded body with an HTTP DELETE. A
     * JSON null ClientCardId is sent as "0" and a missing one as "". A missing or null
     * EscrowCardToken is sent as "". A reply with error false reloads the card list.
     */
    private void DeleteCard(View v,JSONObject Paymethod)
    {
        String ClientCardId="";
        String paymentMethodToken="";
        if(Paymethod.has("ClientCardId"))
        {
            try
            {
                ClientCardId=Paymethod.optString("ClientCardId").toString().equals("null")?"0":Paymethod.optString("ClientCardId");
            }
            catch(Exception ex)
            {

            }
        }
        if(Paymethod.has("EscrowCardToken"))
        {
            try
            {
                paymentMethodToken=Paymethod.optString("EscrowCardToken").toString().equals("null")?"":Paymethod.optString("EscrowCardToken");
            }
            catch(Exception ex)
            {

            }
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", ClientCardId));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodToken", paymentMethodToken));
        nameValuePairs.add(new BasicNameValuePair("clientId", String.valueOf(ClientId)));
        nameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(UserId)));

        try{
            AsyncHttpClient client = new AsyncHttpClient();
            String url = getResources().getString(R.string.pgway_url)+"rest/bt/delete_payment_method";
            // The form entity's constructor can throw UnsupportedEncodingException, which the
            // catch below handles by printing the stack trace.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            client.delete(mainview.getContext(), url, entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler( )  {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Same reply handling as adding a card. A reply with error true only shows
                        // a toast, and a reply without "error" does nothing.
                        if (response.getBoolean("error")) {
                            Toast.makeText(mainview.getContext(), response.getString("message").toString(), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(mainview.getContext(), response.getString("message").toString(), Toast.LENGTH_SHORT).show();
                            GetClientPaymethod(inflater1);
                        }
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    Toast.makeText(mainview.getContext(), "Error: " + (errorResponse == null ? "" : errorResponse.optString("message")), Toast.LENGTH_SHORT).show();
                }
            });
        }catch(UnsupportedEncodingException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Marks the card as the default by sending its token, clientId and userId as a form-encoded
     * PUT to mark_default_pm. A reply with error false reloads the list, so the "Yes" moves to the
     * chosen row.
     */
    private void SetDefaultCard(JSONObject Paymethod)
    {
        String paymentMethodToken="";
        if(Paymethod.has("EscrowCardToken"))
        {
            try
            {
                paymentMethodToken=Paymethod.optString("EscrowCardToken").toString().equals("null")?"":Paymethod.optString("EscrowCardToken");
            }
            catch(Exception ex)
            {

            }
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("paymentMethodToken", paymentMethodToken));
        nameValuePairs.add(new BasicNameValuePair("clientId", String.valueOf(ClientId)));
        nameValuePairs.add(new BasicNameValuePair("userId", String.valueOf(UserId)));
        try{

            AsyncHttpClient client = new AsyncHttpClient();
            String url = getResources().getString(R.string.pgway_url)+"rest/bt/mark_default_pm";
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            client.put(mainview.getContext(), url, entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler( )  {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getBoolean("error")) {
                            Toast.makeText(mainview.getContext(), response.getString("message").toString(), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(mainview.getContext(), response.getString("message").toString(), Toast.LENGTH_SHORT).show();
                            GetClientPaymethod(inflater1);
                        }
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    Toast.makeText(mainview.getContext(), "Error: " + errorResponse, Toast.LENGTH_SHORT).show();
                }
            });
        }catch(UnsupportedEncodingException e1){
            e1.printStackTrace();
        }

    }

    /**
     * Tells the web API that the client's financial details changed. SaveData calls it after each
     * successful customer create or update. The request has no body, and both callbacks are empty,
     * so its outcome is neither shown nor retried.
     */
    public void SendNotification()
    {
        String url= getResources().getString(R.string.web_api_url)+"clients/saveClientFinancialInformationNotification";
        AsyncHttpClient client = new AsyncHttpClient();

        try
        {
            //Send Auth. header to web api.
            SharedPreferences pp = mainview.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
            String Token = pp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);
            // PUT with no body, carrying only the bearer header.
            client.put(url, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)  {

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse)
                {
                }
            });
        }
        catch(Exception ex)
        {
            Toast.makeText(mainview.getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
