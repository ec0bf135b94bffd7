package com.telnovan.nspandroidapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows the run-accept layout with the shared menu. It loads no data and adds no item handling
 * beyond the base activity.
 */
public class RunAcceptActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_accept);
        setMenu();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_run_accept, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
