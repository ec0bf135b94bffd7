package com.telnovan.nspandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client profile screen with one tab per entry in clienttab_array. The Payment Profile tab appears
 * only after the first approval.
 */
public class CarrierProfileActivity extends MainActivity {
    int ClientId;
    String Position;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    CarrierProfilePagerAdapter mCarrierProfilePagerAdapter;
    private String[] tabTitles;

    /**
     * The {@link android.support.v4.view.ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrier_profile);

        // to setup common nav drawer and tool bar
        setMenu();

        // The same title strings pick the fragments in getItem, so the array entries must match
        // the switch labels exactly.
        tabTitles = getResources().getStringArray(R.array.clienttab_array);
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, tabTitles);

        SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
        Boolean isApproved = sp1.getBoolean("Approved", false);
        Boolean FirstApproval = sp1.getBoolean("FirstApproval", false);
        ClientId = sp1.getInt("EntId", 0);

        // list.remove matches by string equality. If the array has no "Payment Profile" entry, the
        // list is unchanged.
        if (FirstApproval == false){
            //remove payment profile tab until the customer has been approved for the first time
            list.remove("Payment Profile");
        }
        // tabTitles is replaced before the adapter is created, so getCount and getPageTitle see
        // only the filtered titles.
        tabTitles = list.toArray(new String[list.size()]);

        // Create the adapter that will return a fragment for each tab
        // of the activity.
        mCarrierProfilePagerAdapter = new CarrierProfilePagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        // isDecor makes the ViewPager lay the strip out beside the pages instead of treating it as
        // a page.
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        ((ViewPager.LayoutParams) pagerTabStrip.getLayoutParams()).isDecor = true;
        pagerTabStrip.setDrawFullUnderline(true);//draws an underline below the whole tab strip

        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.dark_grey));

        mViewPager.setAdapter(mCarrierProfilePagerAdapter);

        //set the current page based on the selected tab
        mViewPager.setCurrentItem(list.indexOf(Position)) ;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_carrier_profile, menu);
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
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class CarrierProfilePagerAdapter extends FragmentPagerAdapter {

        public CarrierProfilePagerAdapter(FragmentManager fm) {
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

        /**
         * Each fragment gets the client id from "EntId", which defaults to 0. An unknown title
         * falls back to the general details fragment, which gets no arguments.
         */
        @Override
        public Fragment getItem(int position) {
            SharedPreferences sp1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
            int ClientId = sp1.getInt("EntId", 0);

            Bundle args = new Bundle();
            args.putInt("ClientId", ClientId);

            Fragment fr;

            String tabname = tabTitles[position];
            switch (tabname) {
                case "General":
                    fr = new ClientGeneralDetails();
                    fr.setArguments(args);
                    break;
                case "Payment Profile":
                    fr = new ClientPaymentProfile();
                    fr.setArguments(args);
                    break;
                default:
                    fr = new ClientGeneralDetails();
            }
            return fr;
        }
    }
}
