package com.telnovan.nspandroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

/**
 * The carrier's landing screen when the ShowDashboardImageforClientLogin setting is on: the
 * dashboard image, which opens the driver list the lobby shows when the setting is off.
 */
public class ClientDashboardActivity extends MainActivity {
    Boolean isApproved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_dashboard);
        setMenu();

        // Every caller sends Approved. It is forwarded unchanged to the driver list.
        isApproved = getIntent().getExtras().getBoolean("Approved");

        ImageView img_dashboard = (ImageView) findViewById(R.id.img_dashboard);
        img_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClientDashboardActivity.this, DriverListActivity.class);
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
