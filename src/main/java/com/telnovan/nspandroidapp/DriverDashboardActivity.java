package com.telnovan.nspandroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

/**
 * The driver's landing screen when the ShowDashboardImage setting is on: the dashboard image,
 * which opens the run ad list the lounge shows when the setting is off.
 */
public class DriverDashboardActivity extends MainActivity {
    String Type;
    Boolean isApproved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_dashboard);
        setMenu();

        // Every caller sends Type "Dashboard" and Approved. Both are forwarded unchanged to the
        // run ad list.
        Type = getIntent().getExtras().getString("Type");
        isApproved = getIntent().getExtras().getBoolean("Approved");

        ImageView img_dashboard = (ImageView) findViewById(R.id.img_dashboard);
        img_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DriverDashboardActivity.this, RunAdListActivity.class);
                intent.putExtra("Type", Type);
                intent.putExtra("Approved", isApproved);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
