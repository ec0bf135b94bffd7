/*
 * Shows a driver's profile as swipeable tabs, one fragment per section, and colors each tab title
 * by a completion status fetched from the server. onCreate filters the tab titles using the driver
 * type and approval flag saved in the "Login" preferences, and the pager adapter then builds its
 * fragments from that same filtered array, so both share tabTitles. funSetValidation runs on
 * create and on every page change after the first, passing each returned tab status to
 * changeTabBackground. Selecting page index 3 fetches personal details, which can open a popup
 * whose answers SaveDetails sends back with a PUT. Each request sends the saved token as a Bearer
 * header, and a 440 or 401 reply can open LoginActivity.
 */
package com.telnovan.nspandroidapp;

import android.app.Dialog;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverProfileActivity extends MainActivity {
    /**
     * Title of the tab to open first, taken from the "position" extra and looked up in the
     * filtered title list.
     */
    String Position;
    /**
     * Tab titles after filtering; the adapter reads this array for its count, its titles and its
     * choice of fragment, so it must be final before the adapter is attached.
     */
    private String[] tabTitles;
    /**
     * Logged-in driver's id from the "EntId" preference, 0 when none is stored; SaveDetails sends
     * it to the server.
     */
    int DriverId;
    DriverProfilePagerAdapter mDriverProfilePagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_profile);
        setMenu();
        // The launching intent must carry extras with a "position" string; getExtras() returns
        // null when there are none, and this line then throws.
        Position = getIntent().getExtras().getString("position");
        tabTitles = getResources().getStringArray(R.array.drivertab_array);
        // The title array is copied into a list so that titles can be removed by value.
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, tabTitles);

        SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String drivertypeName = sp1.getString("DriverType", "");
        Boolean isApproved = sp1.getBoolean("Approved", false);
        DriverId = sp1.getInt("EntId", 0);

        // The equipment tab stays only for the exact driver type "Owner Operator W/ Authority";
        // any other value, including the empty default, drops it.
        if(!drivertypeName.equals("Owner Operator W/ Authority")){
            list.remove("Owner Operator Equipment");
        }

        // The Financial tab is shown only to approved drivers; a missing flag counts as not
        // approved.
        if(!isApproved){
            list.remove("Financial");
        }

        // Once titles are removed, every later title moves left, so page positions follow this
        // filtered array rather than the resource array.
        tabTitles = list.toArray(new String[list.size()]);
        mDriverProfilePagerAdapter = new DriverProfilePagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager, attaching the adapter.

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        // Marking the strip as decor makes the ViewPager lay it out as a fixed header instead of
        // treating it as a page; the cast requires the strip to be a direct child of the pager.
        ViewPager.LayoutParams params = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        params.isDecor = true;
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.dark_grey));
        mViewPager.setAdapter(mDriverProfilePagerAdapter);

        // The statuses are requested before a page is chosen; the reply arrives later and is
        // matched against whatever titles the strip shows at that time.
        funSetValidation();

        // indexOf searches the filtered list, so a title removed above, or any unknown value,
        // gives -1.
        mViewPager.setCurrentItem(list.indexOf(Position));
        // The listener is attached after the initial page is set, so that first selection triggers
        // neither a validation call nor a detail fetch.
        mViewPager.setOnPageChangeListener(myOnPageChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action; every other item goes to
            // MainActivity's handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ViewPager.OnPageChangeListener myOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            //Called when the scroll state changes. Useful for discovering when the user begins
            //dragging, when the pager is automatically settling to the current page,
            //or when it is fully stopped/idle.
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            //This method will be invoked when the current page is scrolled, either as part
            //of a programmatically initiated smooth scroll or a user initiated touch scroll.
        }

        @Override
        public void onPageSelected(int position) {
            //This method will be invoked when a new page becomes selected.
            // Animation is not necessarily complete.
            funSetValidation();

            // Index 3 is a position in the filtered list, so which title it lands on depends on
            // the tabs removed in onCreate.
            if(position == 3){
                GetDriverDetail();
            }

        }

    };

    /**
     * Builds one fragment per entry of tabTitles; FragmentPagerAdapter keeps created fragments in
     * the fragment manager and calls getItem only for a position it has not built yet.
     */
    public class DriverProfilePagerAdapter extends FragmentPagerAdapter {
        public DriverProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment addFragment;

            // The id is read from preferences on each call, not from the activity field, and every
            // fragment gets it as the "DriverId" argument.
            int DriverId = getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("EntId", 0);

            Bundle args = new Bundle();
            args.putInt("DriverId", DriverId);

            // The switch matches the exact title text, so a title that has no case here falls
            // through to the default below.
            switch (tabTitles[position]) {
                case "Personal":
                    addFragment = new DriverPersonalDetail();
                    addFragment.setArguments(args);
                    return addFragment;

                case "Addresses":
                    addFragment = new DriverAddressActivity();
                    addFragment.setArguments(args);
                    return addFragment;

                case "Employment History":
                    Fragment empFragment = new DriverEmploymentHistoryActivity();
                    empFragment.setArguments(args);
                    return empFragment;

                case "Accidents/Citations":
                    Fragment accFragment = new DriverAccidentCitationsActivity();
                    accFragment.setArguments(args);
                    return accFragment;

                case "CDL Info":
                    Fragment cdlFragment = new DriverCDLInfoActivity();
                    cdlFragment.setArguments(args);
                    return cdlFragment;

                case "Skills/Equipment/Endorsements":
                    Fragment seeFragment = new DriverSEEActivity();
                    seeFragment.setArguments(args);
                    return seeFragment;

                case "Owner Operator Equipment":
                    Fragment oeeFragment = new DriverOOEActivity();
                    oeeFragment.setArguments(args);
                    return oeeFragment;

                case "Document":
                    Fragment documentFragment = new DriverDocumentActivity();
                    documentFragment.setArguments(args);
                    return documentFragment;

                case "Financial":
                    Fragment finFragment = new DriverFinancial();
                    finFragment.setArguments(args);
                    return finFragment;
            }
            // An unmatched title gets a personal-details fragment with no arguments, so that
            // fragment receives no DriverId.
            return new DriverPersonalDetail();

        }
    }

    /**
     * Fetches the per-tab statuses as a "DriverTabs" array of objects with TabName and Status, and
     * passes each pair to changeTabBackground; a missing field is passed as an empty string.
     */
    private void funSetValidation() {
        String url = getResources().getString(R.string.web_api_url) + "drivers/driverValidateTabs";
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            String token = this.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Token", "");
            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response){

                    JSONArray drivertabs = null;
                    try {
                        // getJSONArray throws when the key is absent, and a bad entry throws
                        // inside the loop; either way the catch ends the coloring at that point.
                        drivertabs = response.getJSONArray("DriverTabs");

                        for (int i = 0; i < drivertabs.length(); i++) {
                            JSONObject dtab = drivertabs.getJSONObject(i);
                            String TabName = "";
                            String Status = "";
                            if (dtab.has("TabName")) {
                                TabName = dtab.getString("TabName");
                            }
                            if (dtab.has("Status")) {
                                Status = dtab.getString("Status");
                            }
                            changeTabBackground(TabName, Status);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // For 440, the request is issued again when Common's checkLogin returns true;
                    // otherwise the login screen opens. A 401 opens the login screen directly, and
                    // other failures are ignored.
                    if(statusCode == 440)
                    {
                        if(chklogin.checkLogin())
                        {
                            funSetValidation();
                        }
                        else {
                            Intent intent = new Intent(DriverProfileActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401)
                    {
                        Intent intent = new Intent(DriverProfileActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while building the request land here; network and HTTP errors
            // arrive in onFailure instead.
            Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scans the strip's children for the first TextView whose text equals TabName and recolors it,
     * with one color for the status "Complete" and another for any other status; titles not
     * currently on the strip are left as they are.
     */
    private void changeTabBackground(String TabName , String Status) {

        PagerTabStrip mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        for (int i = 0; i < mPagerTabStrip.getChildCount(); ++i) {
            View nextChild = mPagerTabStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                if(TabName.equals(textViewToConvert.getText().toString()))
                {
                    if(Status.equals("Complete")) {
                        textViewToConvert.setTextColor(0xFF00FF00);
                    }
                    else {
                        textViewToConvert.setTextColor(0xFFFFFFFF);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Asks the server for personal details and opens the accident/citation popup only when both
     * answers are still unset.
     */
    public void GetDriverDetail() {
        String url = getResources().getString(R.string.web_api_url) + "drivers/personalDetails";
        AsyncHttpClient client = new AsyncHttpClient();

        try
        {
            SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token", "");

            client.addHeader("Authorization", "Bearer " + token);
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                    try {
                        // org.json's getString returns a JSON null as the text "null", so the
                        // popup needs both fields to be null; a missing field throws and is caught
                        // below.
                        if(response.getString("HasAccidentHistory").equals("null") && response.getString("HasTrafficConvictions").equals("null")){
                            OpenPopup();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    Common chklogin = new Common();
                    // The session handling is the same as in funSetValidation: after checkLogin
                    // succeeds, this request is repeated.
                    if (statusCode == 440) {
                        if (chklogin.checkLogin()) {
                            GetDriverDetail();
                        } else {
                            Intent intent = new Intent(DriverProfileActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    if(statusCode == 401)
                    {
                        Intent intent = new Intent(DriverProfileActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        catch (Exception e) {
        }
    }

    /**
     * Shows a dialog with two switches; the reject button sends their states to SaveDetails, and
     * cancel closes it without saving, so the popup can appear again when index 3 is next
     * selected.
     */
    private void OpenPopup() {
        final Dialog dialog = new Dialog(DriverProfileActivity.this);
        dialog.setContentView(R.layout.accident_citation_popup);
        dialog.setTitle("Any Accidents/Citations?");

        Button rejectButton = (Button) dialog.findViewById(R.id.btn_reject);

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switches are read at click time, so the values saved are the ones the user
                // last set.
                Switch chk_acc = (Switch) dialog.findViewById(R.id.chk_acc);
                Switch chk_cit = (Switch) dialog.findViewById(R.id.chk_cit);
                SaveDetails(chk_acc.isChecked(), chk_cit.isChecked());
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends a PUT whose JSON body holds the activity's DriverId and the two answers; for example,
     * DriverId 12, accident true and citation false give
     * {"DriverId":12,"HasAccidentHistory":true,"HasTrafficConvictions":false}. The outcome is
     * reported only by a toast.
     */
    private void SaveDetails(boolean accident, boolean citation){
        try {
            JSONObject saveJsonParams=new JSONObject();
            saveJsonParams.put("DriverId",DriverId);
            saveJsonParams.put("HasAccidentHistory",accident);
            saveJsonParams.put("HasTrafficConvictions",citation);
            AsyncHttpClient client = new AsyncHttpClient();
            SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
            String token = prefs.getString("Token","");
            client.addHeader("Authorization", "Bearer " + token);

            String url = getResources().getString(R.string.web_api_url) + "drivers/UpdateDriver";
            // The StringEntity constructor declares UnsupportedCharsetException, which is why
            // that catch is needed.
            StringEntity entity = new StringEntity(saveJsonParams.toString(), "UTF-8");
            client.put(getBaseContext(),url,entity,"application/json",new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                    Toast.makeText(getApplicationContext()," Details saved Successfully", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // String.valueOf prints "null" when the failure carried no JSON body.
                    Toast.makeText(getApplicationContext(), "Error saving details. "+String.valueOf(response), Toast.LENGTH_SHORT).show();
                }
            });

        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
