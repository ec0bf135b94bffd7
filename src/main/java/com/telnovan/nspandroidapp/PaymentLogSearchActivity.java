/*
 * Form that turns two optional picked dates and a status choice into the JSON search body
 * PaymentLogActivity takes. onCreate creates the date formatter before AssignDateTimeField,
 * because the pickers' callbacks write through it, then fills the status spinner and wires the
 * Search and two Clear buttons. SearchData reads the fields, builds the body, starts
 * PaymentLogActivity with it and finishes this screen.
 */
package com.telnovan.nspandroidapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Search form for the payment log. It builds the same JSON body PaymentLogActivity posts by
 * default (ClientId, FromDate, ToDate, IsSucess) from the form and reopens PaymentLogActivity
 * with it as the "Search" extra.
 */
public class PaymentLogSearchActivity extends MainActivity {

    /**
     * Locale.US keeps the written dates in ASCII digits with "/" separators, the form SearchData
     * splits, whatever the device's language.
     */
    private SimpleDateFormat dateFormatter;

    EditText startdate, enddate;
    DatePickerDialog startDatePickerDialog, endDatePickerDialog;

    /**
     * Each item's index matches its value, 0 for Failed and 1 for Successful; SearchData reads the
     * value, not the label.
     */
    SpinnerItem[] status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_log_search);
        setMenu();

        // Must be set before any picker can call back, since both callbacks format through it.
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        AssignDateTimeField();

        // 0 is the default search's IsSucess false, so it is the first choice.
        status = new SpinnerItem[2];
        status[0] = new SpinnerItem();
        status[0].setVal(0);
        status[0].setText("Failed");
        status[1] = new SpinnerItem();
        status[1].setVal(1);
        status[1].setText("Successful");
        // SpinAdapter shows each SpinnerItem's text, and getSelectedItem later returns the
        // SpinnerItem itself.
        SpinAdapter statusadapter = new SpinAdapter(PaymentLogSearchActivity.this, android.R.layout.simple_spinner_item, status);
        Spinner payment_status = (Spinner) findViewById(R.id.payment_status);
        payment_status.setAdapter(statusadapter);

        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchData();
            }
        });

        Button btnClearStart = (Button) findViewById(R.id.btnClearStart);
        btnClearStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cleared field is sent as a null FromDate, the same as a date never picked.
                startdate.setText("");
            }
        });

        Button btnClearEnd = (Button) findViewById(R.id.btnClearEnd);
        btnClearEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cleared field is sent as a null ToDate.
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
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void AssignDateTimeField() {
        startdate = (EditText) findViewById(R.id.text_start_date);
        enddate = (EditText) findViewById(R.id.text_end_date);

        // TYPE_NULL keeps the keyboard closed, so the dates come only from the pickers in the
        // MM/dd/yyyy form SearchData splits.
        startdate.setInputType(InputType.TYPE_NULL);
        enddate.setInputType(InputType.TYPE_NULL);

        startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePickerDialog.show();
            }
        });

        enddate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDatePickerDialog.show();
            }
        });

        // Both pickers open on the current date when first shown.
        Calendar newCalendar = Calendar.getInstance();
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker and Calendar both count months from 0, so the value passes through
                // unchanged; the formatter prints month 0 as "01".
                newDate.set(year, monthOfYear, dayOfMonth);
                startdate.setText(dateFormatter.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        endDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                enddate.setText(dateFormatter.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * An empty date is sent as null, as in the default search; a picked "MM/dd/yyyy" date is sent
     * as "yyyy-MM-ddT00:00:00". The client id comes from the "Login" preferences, 0 if none.
     */
    private void SearchData() {
        JSONObject paySearch = new JSONObject();
        try {
            // With no EntId saved, ClientId is sent as 0.
            int EntId = getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("EntId", 0);
            paySearch.put("ClientId", EntId);

            if (startdate.getText().toString().equals("")) {
                paySearch.put("FromDate", JSONObject.NULL);
            } else {
                // "MM/dd/yyyy" splits into [MM, dd, yyyy], which is rearranged as yyyy-MM-dd with
                // a midnight time appended.
                String[] sdate = startdate.getText().toString().split("/");
                paySearch.put("FromDate", sdate[2] + "-" + sdate[0] + "-" + sdate[1] + "T00:00:00");
            }

            if (enddate.getText().toString().equals("")) {
                paySearch.put("ToDate", JSONObject.NULL);
            } else {
                String[] edate = enddate.getText().toString().split("/");
                paySearch.put("ToDate", edate[2] + "-" + edate[0] + "-" + edate[1] + "T00:00:00");
            }

            Spinner payment_status = (Spinner) findViewById(R.id.payment_status);
            // Successful, value 1, sends true; Failed, value 0, sends false.
            paySearch.put("IsSucess", ((SpinnerItem) payment_status.getSelectedItem()).getVal() == 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(PaymentLogSearchActivity.this, PaymentLogActivity.class);
        intent.putExtra("Search", paySearch.toString());
        startActivity(intent);
        // Finishing removes the form from the back stack, so going back from the results does not
        // return to it.
        finish();
    }
}
