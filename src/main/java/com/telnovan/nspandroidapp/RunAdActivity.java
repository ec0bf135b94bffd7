/*
 * Builds the tabbed screen for creating, editing or cloning a run ad. onCreate reads the run ad
 * id, origin and clone flag from the launching intent. It trims the tab titles by the stored role
 * and those values, then attaches a pager adapter. The adapter gives each fragment those values in
 * an argument bundle, so the fields must be set before the adapter is attached. The options menu
 * shows a release action only when an id was passed. GetRunDetail sends an authenticated GET and,
 * on failure, may repeat the request or send the user to the login screen.
 */
package com.telnovan.nspandroidapp;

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
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RunAdActivity extends MainActivity {

    RunAdPagerAdapter mRunAdPagerAdapter;
    ViewPager mViewPager;
    private String[] tabTitles;
    /**
     * Zero means no id was passed, and the screen then treats the ad as new: the title is "New Run
     * Ad" and the release action is hidden.
     */
    int RunAdId = 0;
    /**
     * Stays empty for a new ad; it is built from the id only when editing or cloning.
     */
    String Url = "";
    Boolean clone = false;
    String strJsonobj;
    /**
     * Never null after onCreate, because a missing "From" extra becomes an empty string.
     */
    String FromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_ad);

        setMenu();

        tabTitles = getResources().getStringArray(R.array.runadtab_array);
        mRunAdPagerAdapter = new RunAdPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // A missing RoleType gives an empty string, which is not "driver", so the user is handled
        // like any non-driver role below.
        String roletype = sharedpreferences.getString("RoleType", "");

        List<String> tabTitlesList = new ArrayList<String>();

        // The titles are copied into a list so they can be removed by value. Removing a title that
        // is not present leaves the list unchanged.
        Collections.addAll(tabTitlesList, tabTitles);

        if (getIntent().hasExtra("RunAdId")) {
            RunAdId = getIntent().getExtras().getInt("RunAdId");
        }

        if (getIntent().hasExtra("jsonObject")) {
            strJsonobj = getIntent().getExtras().getString("jsonObject");
        }

        if (getIntent().hasExtra("From")) {
            FromActivity = getIntent().getExtras().getString("From");
        } else {
            FromActivity = "";
        }

        if (getIntent().hasExtra("Clone")) {
            clone = getIntent().getExtras().getBoolean("Clone");
        }

        // Drivers never get the responded driver tab. Other roles get it only when editing, so a
        // carrier with RunAdId 0 loses it and one with RunAdId 42 keeps it.
        if (roletype.equalsIgnoreCase("driver")) {
            tabTitlesList.remove("Responded Driver List");
        } else {
            if (RunAdId == 0) {
                tabTitlesList.remove("Responded Driver List");
            }
        }

        // The run list tab is dropped for every role.
        tabTitlesList.remove("Run List");

        TextView text_title = (TextView) findViewById(R.id.text_title);
        if (RunAdId == 0) {
            text_title.setText("New Run Ad");
        } else {
            text_title.setText("Edit Run Ad");

            // For id 42 this becomes the web_api_url resource followed by "runAD/42".
            Url = getResources().getString(R.string.web_api_url) + "runAD/" + RunAdId;
        }

        // Cloning overrides the edit state: the responded tab is dropped and the title is reset to
        // "New Run Ad". The URL is still built from the passed id, so the fragments receive the
        // source ad's address, or "runAD/0" when no id was given.
        if (clone) {
            if (tabTitlesList.contains("Responded Driver List")) {
                tabTitlesList.remove("Responded Driver List");
            }

            text_title.setText("New Run Ad");

            Url = getResources().getString(R.string.web_api_url) + "runAD/" + RunAdId;
        }

        // The adapter reads tabTitles for the page count, the titles and the fragment choice, so
        // the array must be trimmed before setAdapter is called below.
        tabTitles = tabTitlesList.toArray(new String[tabTitlesList.size()]);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);

        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
        // Marking the strip as a decor view makes ViewPager lay it out as a header instead of
        // treating it as a page.
        layoutParams.isDecor = true;

        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.dark_grey));

        mViewPager.setAdapter(mRunAdPagerAdapter);

        mViewPager.setCurrentItem(0);
    }

    /**
     * Maps each remaining tab title to a fragment. It reads the activity's fields directly, so it
     * sees whatever values they hold when a page is created.
     */
    public class RunAdPagerAdapter extends FragmentPagerAdapter {

        public RunAdPagerAdapter(FragmentManager fm) {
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

            Fragment fragment;

            // A fresh bundle is built for each page, carrying the id, URL, clone flag and origin
            // in their current state.
            Bundle args = new Bundle();
            args.putInt("RunAdId", RunAdId);
            args.putString("Url", Url);
            args.putBoolean("Clone", clone);
            args.putString("From", FromActivity);

            // The switch matches the literal titles, so these strings must equal the entries in
            // runadtab_array. Any other title gets a general fragment with no arguments.
            switch (tabTitles[position]) {
                case "General":
                    fragment = new RunAdGeneralActivity();
                    fragment.setArguments(args);
                    break;
                case "Responded Driver List":
                    fragment = new RunAdDriverListActivity();
                    fragment.setArguments(args);
                    break;
                default:
                    fragment = new RunAdGeneralActivity();
                    break;
            }

            return fragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_run_ad, menu);

        MenuItem release;

        // The release action depends only on the id, so a clone that came with an id still shows
        // it.
        if (RunAdId != 0) {
            release = menu.findItem(R.id.action_release);
            release.setVisible(true);
        } else {
            release = menu.findItem(R.id.action_release);
            release.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Release opens the distribution list screen with the same URL, id and origin. Every other
        // item goes to MainActivity's handling.
        if (item.getItemId() == R.id.action_release) {
            Intent detailIntent = new Intent(this, PostRunAdDistListActivity.class);
            detailIntent.putExtra("Url", Url);
            detailIntent.putExtra("RunAdId", RunAdId);
            detailIntent.putExtra("From", FromActivity);
            startActivity(detailIntent);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Sends an authenticated GET to url. The release item is only passed along when the request is
     * repeated.
     */
    public void GetRunDetail(final String url, final MenuItem release) {
        AsyncHttpClient client = new AsyncHttpClient();

        try {
            SharedPreferences sharedpreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
            // A missing token still produces a header containing just "Bearer ".
            String Token = sharedpreferences.getString("Token", "");
            client.addHeader("Authorization", "Bearer " + Token);

            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    Toast.makeText(getApplicationContext(), "Error: " + statusCode + " " + e.getMessage(), Toast.LENGTH_LONG).show();

                    Common chklogin = new Common();
                    // Status 440 asks Common.checkLogin. If that returns true, the same request is
                    // sent again; otherwise the login screen opens. The error toast is shown first
                    // in every failure case.
                    if (statusCode == 440) {
                        boolean isLogin = chklogin.checkLogin();
                        if (isLogin == true) {
                            GetRunDetail(url, release);
                        } else {
                            Intent intent = new Intent(RunAdActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    // Status 401 always opens the login screen, with no retry.
                    if (statusCode == 401) {
                        Intent intent = new Intent(RunAdActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // This catches only exceptions thrown while setting up the request; failures in the
            // response arrive in onFailure instead.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

}
