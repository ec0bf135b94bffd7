/*
 * Shows one run as swipeable tabs, each backed by a fragment picked from the tab's title, and
 * offers a release action in the options menu. onCreate reads the run URL, ids, run JSON and clone
 * flag from the launching intent. It trims the tab titles by login role and clone mode, then binds
 * the pager adapter, which later copies those same fields into each fragment's arguments. Building
 * the menu fetches the run with the stored bearer token to set the release item's visibility, and
 * choosing release first checks the run's payment methods before opening the distribution list
 * screen. Both network calls retry after re-login on status 440 and open the login screen on 401.
 */
package com.telnovan.nspandroidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunDetailEditTabActivity extends MainActivity {
    /**
     * Both ids start from the intent; GetRunDetail overwrites RunId whenever the run response
     * contains one.
     */
    int RunId,RunAdId;
    String RunStatus,Url,jsonObject;
    Date RunStart,RunEnd;
    ProgressDialog mDialog;
    /**
     * Starts as the full resource array and is replaced in onCreate by the filtered list; the
     * adapter's count, titles and fragment choice all index into it, so it must be final before
     * setAdapter.
     */
    private String tabTitles[];
    RunDetailPagerAdapter mRunDetailPagerAdapter;
    ViewPager mViewPager;
    /**
     * Stays false unless the intent carries a "Clone" extra.
     */
    Boolean clone=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_detail_edit_tab);
        setMenu();
        tabTitles = getResources().getStringArray(R.array.runtab_array);
        mRunDetailPagerAdapter = new RunDetailPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // Every read here goes through getExtras(), so the launching intent must carry an extras
        // bundle.
        Url = getIntent().getExtras().getString("Url");
        RunId = getIntent().getExtras().getInt("RunId");
        RunAdId=getIntent().getExtras().getInt("RunAdId");
        jsonObject=getIntent().getExtras().getString("jsonObject");

        // A RunAdId of 0 means the caller did not pass one, so it is read from the run JSON
        // instead. If no JSON was passed, or it does not parse, the id stays 0.
        if (RunAdId == 0 && jsonObject != null) {
            try {
                JSONObject json = new JSONObject(jsonObject);
                if (json.has("RunADId")) {
                    // JSON null comes back from optString as the text "null", so that case is
                    // mapped to 0 explicitly instead of being read as a number.
                    RunAdId = json.optString("RunADId").toString().equals("null") ? 0 : json.optInt("RunADId");
                }
            }catch (JSONException e){}
        }
        if(getIntent().getExtras().containsKey("Clone")){
            clone = getIntent().getExtras().getBoolean("Clone");
        }
        //check if user is a driver
        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String roleType=sp.getString("RoleType", "");
        // Copying into an ArrayList lets tabs be dropped by title; remove(Object) deletes only the
        // first match and does nothing for a title that is not present.
        List<String> list=new ArrayList<String>();
        Collections.addAll(list,tabTitles);
        list.remove("Invoice");
        // The else-if means clone mode only applies to non-drivers. A driver loses just the
        // Drivers tab. A clone keeps whatever survives the five removals, and the header reads
        // "New Run". For example, if the array held exactly the six titles handled in getItem, a
        // clone would show only General.
        if(roleType.equalsIgnoreCase("driver")){
            list.remove("Drivers");
        }else if(clone){
            list.remove("Pay Method");
            list.remove("Skill/Equipment/Endorsement");
            list.remove("Freight");
            list.remove("Invoice");
            list.remove("Drivers");
            TextView title=(TextView)findViewById(R.id.text_title);
            title.setText("New Run");
        }
        // Written back to the field the adapter reads, so count, titles and positions all follow
        // the filtered order.
        tabTitles= list.toArray(new String[list.size()]);
        //create color tabs on the viewpager
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        ViewPager.LayoutParams layoutParams=(ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        // Marking the strip as a decor view makes the ViewPager lay it out along its edge instead
        // of treating it as a page.
        layoutParams.isDecor=true;
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.dark_grey));
        mViewPager.setAdapter(mRunDetailPagerAdapter);
        // The "position" extra names the starting tab by title. indexOf gives -1 when it is absent
        // or was filtered out, and ViewPager clamps a negative index to the first page.
        int tab=list.indexOf(getIntent().getExtras().getString("position"));
        mViewPager.setCurrentItem(tab);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated menu creation from stacking duplicate items.
        menu.clear();
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_run_detail_edit_tab, menu);
        MenuItem release = menu.findItem(R.id.action_release);
        // The release item's visibility is only decided when the asynchronous run fetch answers;
        // until then it keeps its inflated state.
        GetRunDetail(Url, release);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_release) {
            //check if there is a payment method then show the dist list
            ValidateRun();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
    private void ValidateRun(){
        // Uses the RunId field, which may already hold the value refreshed by GetRunDetail.
        String ApiUrl = getResources().getString(R.string.web_api_url) + "runs/" + RunId + "/runPaymentMethods";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            // The token comes from the "Login" preferences; if none was saved, the header is sent
            // with an empty token.
            client.addHeader("Authorization", "Bearer " + token);
            client.get(ApiUrl, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONArray jArray;
                    try {
                        jArray = response.getJSONArray("RunPaymentMethods");
                        // An empty list keeps the user here with a prompt. Otherwise the
                        // distribution list opens with the run URL, id and a "RunEdit" origin
                        // marker. A response lacking the array throws JSONException, which is
                        // caught, so nothing happens.
                        if (jArray.length() == 0) {
                            Toast.makeText(getApplicationContext(), "Please enter atleast one payment method", Toast.LENGTH_LONG).show();
                        }else{
                                Intent detailIntent = new Intent(RunDetailEditTabActivity.this, ReleaseRunDistListActivity.class);
                                detailIntent.putExtra("Url", Url);
                                detailIntent.putExtra("RunId", RunId);
                                detailIntent.putExtra("From", "RunEdit");
                                startActivity(detailIntent);
                            }
                    } catch (JSONException e){}
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    // On 440 the result of checkLogin decides the path: true sends the same
                    // request again, which repeats while the server keeps answering 440 and the
                    // check keeps passing; false opens the login screen.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            ValidateRun();
                        } else {
                            Intent intent = new Intent(RunDetailEditTabActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailEditTabActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    public void GetRunDetail(final String url,final MenuItem release) {
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = sp.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String StartDate;
                    try {
                        // Keeps RunId in step with the server so later calls such as ValidateRun
                        // use the fetched id.
                        if (response.has("RunId")) {
                            RunId = response.getInt("RunId");
                        }
                        if (response.has("RunStatus")) {
                            RunStatus = response.getJSONObject("RunStatus").getString("RunStatusName");
                        }
                        if (response.has("RunStart")) {
                            StartDate = response.optString("RunStart");
                            try {
                                // The server form has a "T" between date and time, so
                                // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm:ss before parsing;
                                // parse stops after the seconds, so trailing fractions are
                                // ignored. On failure RunStart keeps its previous value, which is
                                // null at first.
                                RunStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StartDate.replace("T", " "));
                            }catch(Exception e){
                            }
                        }
                        // A missing status or start date makes these calls throw; the outer catch
                        // absorbs that and leaves the release item as it was.
                        if(RunStatus.equalsIgnoreCase("new")||RunStatus.equalsIgnoreCase("open")||RunStatus.equalsIgnoreCase("accepted")) {
                            Date now = new Date();
                            // A positive result means the run starts after the current time.
                            int Compare = RunStart.compareTo(now);
                            if (Compare > 0) {
                                release.setVisible(false);
                            } else {
                                release.setVisible(false);
                            }
                        }else {
                            release.setVisible(false);
                        }
                    } catch (Exception e) {
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                    Common chklogin = new Common();
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            // The retry reuses the same URL and menu item, so a successful second
                            // attempt updates the same release entry.
                            GetRunDetail(url, release);
                        } else {
                            Intent intent = new Intent(RunDetailEditTabActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunDetailEditTabActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    //Custom fragment adapter
    public class RunDetailPagerAdapter extends FragmentPagerAdapter {
        public RunDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // Counts the filtered titles, so tabs removed in onCreate never get a page.
            return tabTitles.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
        @Override
        public Fragment getItem(int position) {
            // A General edit fragment is the fallback when a title matches no case below.
            Fragment fragment=new RunDetailEditActivity();
            Bundle args=new Bundle();
            // Every tab gets the same arguments. Note the key is lowercase "url" here, while the
            // intent used "Url". RunId is read now, so a fragment created after the run fetch gets
            // the refreshed id.
            args.putString("url",Url);
            args.putInt("RunId",RunId);
            args.putInt("RunAdId",RunAdId);
            args.putString("jsonObject", jsonObject);
            args.putBoolean("Clone", clone);
            // Choosing by title rather than index lets onCreate drop tabs without shifting which
            // fragment each page gets.
            switch(tabTitles[position]){
                case "General":
                    fragment=new RunDetailEditActivity();
                    fragment.setArguments(args);
                    break;
                case "Pay Method":
                    fragment=new RunPayMethodEditActivity();
                    fragment.setArguments(args);
                    break;
                case "Skill/Equipment/Endorsement":
                    fragment=new RunSkillEquipmentEditActivity();
                    fragment.setArguments(args);
                    break;
                case "Freight":
                    fragment=new RunFreightEditActivity();
                    fragment.setArguments(args);
                    break;
                case "Drivers":
                    fragment=new RunDriverListActivity();
                    fragment.setArguments(args);
                    break;
                case "Invoice":
                    fragment=new RunTimeCardActivity();
                    fragment.setArguments(args);
                    break;
            }
            return fragment;
        }
    }
}
