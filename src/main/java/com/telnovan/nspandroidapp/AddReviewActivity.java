/*
 * Collects a title, review text and star rating for one entity and posts them as JSON to the web
 * API's "reviews" endpoint. The target entity's id and type id come from the launching intent in
 * onCreate and are kept in fields until a save. A tap on Save runs SaveData. SaveData first calls
 * funSetJSONParameters to validate the form and fill saveJsonParams. Only when that returns true
 * does it show the progress dialog and send the POST with the stored bearer token. Both response
 * callbacks dismiss the dialog and show a toast, and the screen stays open either way.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AddReviewActivity extends MainActivity {

    /**
     * Request body built by funSetJSONParameters and read by SaveData; null until the first valid
     * save.
     */
    JSONObject saveJsonParams;
    /**
     * Non-cancelable "Loading" dialog shown while the POST is in flight and dismissed by either
     * response callback.
     */
    ProgressDialog mDialog;

    /**
     * Id of the entity being reviewed, read from the "EntityId" intent extra and sent as the
     * top-level EntityId.
     */
    int EntityId;
    /**
     * Read from the "EntityTypeId" extra and sent nested as EntityType.EntityTypeId.
     */
    int EntityTypeId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_review);

        // to setup common nav drawer and tool bar
        setMenu();

        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // The cast requires the rating bar's progress drawable to be a layer list with at least
        // three layers, because layer index 2 is the one tinted gold.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#D4AF37"), PorterDuff.Mode.SRC_ATOP); // for filled stars

        mDialog = new ProgressDialog(this);

        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // to get the Entity Id and Type Id
        EntityId = getIntent().getExtras().getInt("EntityId");
        // getExtras() must be non-null here or this throws, while a missing key simply reads as 0.
        EntityTypeId = getIntent().getExtras().getInt("EntityTypeId");

        //listener for the save button
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SaveData();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when validation fails; the field errors set by funSetJSONParameters are then
     * the only feedback.
     */
    private void SaveData() {
        if (funSetJSONParameters()){
            AsyncHttpClient client = null;
            try {
                mDialog.show();

                client = new AsyncHttpClient();
                // If no token is stored, the header becomes "Bearer " with
                // nothing after it.
                SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
                String token = sp1.getString("Token", "");
                client.addHeader("Authorization", "Bearer " + token);

                String api_url = getResources().getString(R.string.web_api_url) + "reviews";

                // StringEntity declares UnsupportedCharsetException, which is why the whole
                // request sits inside this try.
                StringEntity stringEntity = new StringEntity(saveJsonParams.toString(), "UTF-8");

                client.post(getBaseContext(), api_url,stringEntity, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mDialog.dismiss();
                        // On success the form keeps its contents and the activity stays open.
                        Toast.makeText(getApplicationContext(),"Review saved Successfully",Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        mDialog.dismiss();

                        Toast.makeText(getApplicationContext(),"Error saving details. ",Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (UnsupportedCharsetException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Validates the title first, then the review text, and sets an error on the first empty field
     * only, so at most one field is flagged per tap. Text is checked after trimming, so
     * whitespace-only input fails, but the untrimmed text is what gets sent. On success it builds
     * {"EntityId":…,"EntityType":{"EntityTypeId":…},"ReviewTitle":…,"ReviewDescription":…,"Rating":…}
     * and returns true.
     */
    private boolean funSetJSONParameters(){
        Boolean breturn = false;

        EditText text_title = (EditText) findViewById(R.id.text_title);
        EditText text_review = (EditText) findViewById(R.id.text_review);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        if (text_title.getText().toString().trim().equals("")) {
            text_title.setError("Review Title is required");
        }else if (text_review.getText().toString().trim().equals("")) {
            text_review.setError("Your Review is required");
        }
        else
        {
            try {
                saveJsonParams = new JSONObject();
                saveJsonParams.put("EntityId", EntityId);

                JSONObject EntityType = new JSONObject();
                EntityType.put("EntityTypeId", EntityTypeId);

                saveJsonParams.put("EntityType", EntityType);
                saveJsonParams.put("ReviewTitle", text_title.getText().toString());
                saveJsonParams.put("ReviewDescription", text_review.getText().toString());
                // The int cast truncates the float rating, so 3.5 stars is sent as 3 and 0.5 as 0.
                saveJsonParams.put("Rating", (int)ratingBar.getRating());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            breturn = true;
        }
        return breturn;
    }
}
