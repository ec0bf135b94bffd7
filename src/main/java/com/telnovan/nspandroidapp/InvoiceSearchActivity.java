/*
 * Collects invoice search filters and hands them to InvoiceActivity. onCreate builds a US-format
 * date formatter and two date pickers whose results fill the read-only start and end date fields,
 * while two buttons empty those fields again. The role saved in the "Login" preferences decides
 * whether the free-text name field is labelled and sent as a client name or a driver name. On
 * search, getSearchString joins the non-empty fields into a string of "&name=value" pairs.
 * SearchData then starts InvoiceActivity with that string and the Status extra this activity was
 * launched with.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class InvoiceSearchActivity extends MainActivity {

    private SimpleDateFormat dateFormatter;

    EditText startdate,enddate;
    DatePickerDialog startDatePickerDialog,endDatePickerDialog;

    SpinnerItem[] status;
    String Status;
    ProgressDialog mDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_search);

        setMenu();

        // This must exist before either picker can report a date, since both callbacks format
        // through it.
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        AssignDateTimeField();

        // The launching intent has to carry extras; the Status value is not used here except to be
        // passed on in SearchData.
        Status = getIntent().getExtras().getString("Status");

        TextView lbl_driver_client = (TextView) findViewById(R.id.lbl_driver_client);

        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);

        String RoleType = prefs.getString("RoleType", "");


        // The label here and the query parameter chosen in getSearchString follow the same test,
        // so drivers search by client and every other role searches by driver.
        if (RoleType.equalsIgnoreCase("driver")) {

            lbl_driver_client.setText("Client");

        } else {

            lbl_driver_client.setText("Driver");
        }


        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SearchData();
            }
        });

        ImageButton btnRemove = (ImageButton) findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Emptying the field is enough to drop the filter, because getSearchString skips
                // fields whose text is empty.
                EditText startdate = (EditText) findViewById(R.id.text_start_date);
                startdate.setText("");

            }
        });

        ImageButton btnRemoveed = (ImageButton) findViewById(R.id.btnRemoveed);
        btnRemoveed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText enddate = (EditText) findViewById(R.id.text_end_date);
                enddate.setText("");

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invoice_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed here without any further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void AssignDateTimeField(){

        startdate = (EditText) findViewById(R.id.text_start_date);
        enddate = (EditText) findViewById(R.id.text_end_date);

        // With no input type the field opens no soft keyboard, so its text comes only from the
        // picker callbacks and the clear buttons.
        startdate.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);

        startdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The dialog is created later in this method, but a click can only arrive after
                // the method has returned, so the dialog is set by then.
                startDatePickerDialog.show();
            }
        });

        enddate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                endDatePickerDialog.show();
            }
        });

        // Both pickers open on the date this screen was created, not on the date currently in the
        // field.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            // monthOfYear counts from 0 like Calendar.MONTH, so it goes to set unchanged, and a
            // monthOfYear of 2 is formatted as "03".
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));


        endDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                enddate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

    }

    /**
     * Returns "" when every field is empty, otherwise pairs in a fixed order, each with a leading
     * "&". For example, an invoice number "A 1" with a start date gives "&startDate=" plus the
     * date, then "&invoiceNumber=A%201". Dates go in unencoded, with their slashes, while the
     * invoice number and name pass through Uri.encode.
     */
    private String getSearchString(){

        String searchString = "";

        EditText text_invoice_no = (EditText) findViewById(R.id.text_invoice_no);
        EditText text_start_date = (EditText) findViewById(R.id.text_start_date);
        EditText text_end_date = (EditText) findViewById(R.id.text_end_date);
        EditText text_driver_client = (EditText) findViewById(R.id.text_driver_client);


        // Emptiness is tested before trimming, so text made only of spaces still adds the
        // parameter, with an empty value.
        if(!text_start_date.getText().toString().equals(""))
        {
            searchString = searchString + "&startDate=" + text_start_date.getText().toString().trim();
        }

        if(!text_end_date.getText().toString().equals(""))
        {
            searchString = searchString + "&endDate=" + text_end_date.getText().toString().trim();
        }

        if(!text_invoice_no.getText().toString().equals(""))
        {
            searchString = searchString + "&invoiceNumber=" + Uri.encode(text_invoice_no.getText().toString().trim());
        }

        // The role is read again at search time rather than kept from onCreate.
        SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String RoleType = prefs.getString("RoleType", "");

        if (RoleType.equalsIgnoreCase("driver"))
        {
            if(!text_driver_client.getText().toString().equals(""))
            {
                searchString = searchString + "&clientName=" + Uri.encode(text_driver_client.getText().toString().trim());
            }
        }
        else {

            if (!text_driver_client.getText().toString().equals("")) {
                searchString = searchString + "&driverName=" + Uri.encode(text_driver_client.getText().toString().trim());
            }

        }

        return searchString;
    }

    private void SearchData(){

        // An empty search string is passed on as it is, alongside the Status received at launch.
        String SearchString = getSearchString();

        Intent intent = new Intent(InvoiceSearchActivity.this, InvoiceActivity.class);
        intent.putExtra("Search",SearchString);
        intent.putExtra("Status", Status);
        startActivity(intent);
    }


}
