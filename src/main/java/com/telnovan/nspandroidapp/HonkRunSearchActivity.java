/*
 * Collects run search criteria for one driver and opens HonkRunActivity with them. onCreate reads
 * DriverId and DriverName from the launching intent and labels the screen with the name. It also
 * connects the start-date field to a date picker, the clear button to blanking that field, and the
 * search button to SearchData. SearchData builds the query fragment from the current field
 * contents via getSearchString and forwards it along with both driver extras.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HonkRunSearchActivity extends MainActivity {

    ProgressDialog mDialog;
    Integer DriverId;
    String DriverName;
    EditText startdate;
    private SimpleDateFormat dateFormatter;
    DatePickerDialog startDatePickerDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_honk_run_search);
        setMenu();

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);

        // getExtras() must be non-null here; a missing DriverId key gives 0 from getInt.
        DriverId = getIntent().getExtras().getInt("DriverId");
        DriverName = getIntent().getExtras().getString("DriverName");

        TextView text_drivername = (TextView)findViewById(R.id.text_drivername);
        text_drivername.setText("Driver : "+DriverName);

        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        startdate = (EditText) findViewById(R.id.text_start_date);
        // TYPE_NULL suppresses the soft keyboard, so the date arrives through the picker in the
        // formatter's MM/dd/yyyy form.
        startdate.setInputType(InputType.TYPE_NULL);

        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog field is assigned further down in onCreate, before any click can be
                // delivered.
                startDatePickerDialog.show();
            }
        });

        // Seeds the picker with today's year, month and day.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based, matching Calendar.MONTH; the MM pattern then prints
                // it one-based, so month 0 shows as 01.
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        Button btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchData();
            }
        });

        ImageButton btnRemove = (ImageButton)findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
                // Clearing the text is the way to drop the date filter, because getSearchString
                // skips an empty field.
                text_start_date.setText("");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_honk_run_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void SearchData()
    {
        String searchString = getSearchString();
        Intent HonkRunIntent = new Intent(this, HonkRunActivity.class);
        HonkRunIntent.putExtra("Search", searchString);
        HonkRunIntent.putExtra("DriverId", DriverId);
        HonkRunIntent.putExtra("DriverName", DriverName);
        startActivity(HonkRunIntent);
    }

    private String getSearchString()
    {
        // Each non-empty field appends "&name=value", so the result is empty or begins with "&";
        // run number 7 and state TX give "&runNumber=7&StateCode=TX". Unlike the run-ad search,
        // values are sent untrimmed and the number and title keys start lowercase.
        String searchString = "";

        EditText text_run_no = (EditText)findViewById(R.id.text_run_no);
        EditText text_run_title = (EditText)findViewById(R.id.text_run_title);
        EditText text_start_date = (EditText)findViewById(R.id.text_start_date);
        EditText text_city = (EditText)findViewById(R.id.text_city);
        EditText text_state = (EditText)findViewById(R.id.text_state);


        if(!text_run_no.getText().toString().equals(""))
        {
            // Uri.encode escapes &, = and spaces, so a typed value stays inside its own parameter.
            searchString += "&runNumber="+Uri.encode(text_run_no.getText().toString());
        }
        if(!text_run_title.getText().toString().equals(""))
        {
            searchString += "&runTitle="+Uri.encode(text_run_title.getText().toString());

        }
        if(!text_start_date.getText().toString().equals(""))
        {
            // The date is appended without encoding; it holds only the picker's MM/dd/yyyy text or
            // nothing.
            searchString += "&RunStart="+text_start_date.getText().toString();
        }
        if(!text_city.getText().toString().equals(""))
        {
            searchString += "&City="+Uri.encode(text_city.getText().toString());

        }
        if(!text_state.getText().toString().equals(""))
        {
            searchString += "&StateCode="+Uri.encode(text_state.getText().toString());


        }



        return searchString;
    }
}
