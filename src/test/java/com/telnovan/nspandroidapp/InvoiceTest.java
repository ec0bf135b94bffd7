/*
 * Drives the invoice list and invoice search screens under Robolectric against the test server,
 * checking paging, the search menu, how search criteria become a query string, and the amount each
 * side sees. The invoices helper opens the list and waits for an exact row count, and cell renders
 * one adapter row to read a text view. Tests seed rows in server.store or approve a time card
 * through the API, log in with approvedAs, then open a screen with an Intent whose "Status" extra
 * picks the payment state.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** The carrier's and driver's invoices by payment status, with paging and search. */
public class InvoiceTest extends AppTest {

    /**
     * The list and cell helpers both find the list by the main_listview id.
     */
    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.main_listview);
    }

    private static String cell(Activity screen, int row, int id) {
        ListView list = list(screen);
        // getView is given no view to recycle, so each call inflates a new row and the cell is
        // read whether or not the ListView has laid that row out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static InvoiceActivity invoices(Intent intent, int rows) {
        InvoiceActivity screen = open(InvoiceActivity.class, intent);
        // The count must equal rows exactly, so a load that brings back more rows does not satisfy
        // this wait.
        waitFor(rows + " invoices", () -> list(screen).getAdapter().getCount() == rows);
        return screen;
    }

    // Completed payments, five to a page; the next page comes from the server's link
    @Test
    public void carrierPagesThroughCompletedPayments() throws Exception {
        // Invoice 1 is the template, and each copy differs only in id and number. For i = 6 the
        // number is "INV-00000" + 6 = "INV-000006", the first row expected on page two.
        JSONObject paid = server.store.find("invoices", 1);
        for (int i = 2; i <= 7; i++) {
            // Each copy is parsed from the template's text so it is a separate JSONObject; putting
            // into paid itself would change the same object on every pass.
            server.store.insert("invoices", new JSONObject(paid.toString()).put("InvoiceId", i).put("InvoiceNumber", "INV-00000" + i));
        }
        approvedAs("carrier@example.com", "Carrier#2026");
        InvoiceActivity screen = invoices(new Intent(context(), InvoiceActivity.class).putExtra("Status", "Paid"), 5);
        assertEquals("Completed Payments", ((TextView) screen.findViewById(R.id.text_title)).getText().toString());
        // The first of the two pages offers no previous button.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_previous).getVisibility());
        screen.findViewById(R.id.btn_next).performClick();
        // Seven invoices at five per page leave 7 − 5 = 2 rows on the second page.
        waitFor("the second page", () -> list(screen).getAdapter().getCount() == 2);
        assertEquals("INV-000006", cell(screen, 0, R.id.text_invoiceno));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_previous).getVisibility());
        // With the last page shown, the next button is hidden and the previous button is visible.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_next).getVisibility());
    }

    // The search menu opens the search form for the same status
    @Test
    public void searchMenuOpensTheInvoiceSearch() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // The carrier has no unpaid invoices, so the test waits for the empty-state text rather
        // than a row count.
        InvoiceActivity screen = open(InvoiceActivity.class, new Intent(context(), InvoiceActivity.class).putExtra("Status", "Unpaid"));
        waitFor("no invoices", () -> screen.findViewById(R.id.text_record).getVisibility() == View.VISIBLE);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        // Robolectric records the started Intent without opening the screen, so only its class and
        // extras are checked.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(InvoiceSearchActivity.class.getName(), next.getComponent().getClassName());
        // The search form is given the list's status, so its results keep to the same payment
        // state.
        assertEquals("Unpaid", next.getStringExtra("Status"));
    }

    // A cleared start date drops out; invoice number and driver name filter the list
    @Test
    public void carrierSearchesInvoices() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        InvoiceSearchActivity search = open(InvoiceSearchActivity.class,
                new Intent(context(), InvoiceSearchActivity.class).putExtra("Status", "Paid"));
        // For a carrier the search form labels the other party field "Driver".
        assertEquals("Driver", ((TextView) search.findViewById(R.id.lbl_driver_client)).getText().toString());
        ((EditText) search.findViewById(R.id.text_start_date)).setText("12/01/2026");
        // btnRemove clears the start date just typed, which is why no date parameter appears in
        // the query string below.
        search.findViewById(R.id.btnRemove).performClick();
        ((EditText) search.findViewById(R.id.text_invoice_no)).setText("000001");
        ((EditText) search.findViewById(R.id.text_driver_client)).setText("Dana");
        search.findViewById(R.id.btnSearch).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        // Each criterion becomes a "&name=value" pair with a leading "&". Here the two filled
        // fields give two pairs.
        assertEquals("&invoiceNumber=000001&driverName=Dana", next.getStringExtra("Search"));
        // The Intent started by the search form is used to open the list, so its Search extra
        // reaches the list screen.
        InvoiceActivity screen = invoices(next, 1);
        assertEquals("INV-000001", cell(screen, 0, R.id.text_invoiceno));
        assertEquals("Acme Freight", cell(screen, 0, R.id.text_company));
    }

    // a name with "&" stays one filter value: the driver's paid invoice from Acme Freight is not a match
    @Test
    public void driverSearchesByACarrierNameWithAnAmpersand() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        InvoiceSearchActivity search = open(InvoiceSearchActivity.class,
                new Intent(context(), InvoiceSearchActivity.class).putExtra("Status", "Paid"));
        ((EditText) search.findViewById(R.id.text_driver_client)).setText("Acme & Sons");
        search.findViewById(R.id.btnSearch).performClick();
        // The list is opened from the Intent the search started. The empty state is the expected
        // result: with its ampersand the name stays one value, and it matches none of the driver's
        // paid invoices.
        InvoiceActivity screen = open(InvoiceActivity.class, shadowOf(search).getNextStartedActivity());
        waitFor("no invoices", () -> screen.findViewById(R.id.text_record).getVisibility() == View.VISIBLE);
    }

    // an approved card's invoice shows as incomplete to both sides, each with its own amount
    @Test
    public void approvedInvoiceShowsToCarrierAndDriverWithTheirAmounts() throws Exception {
        int card = TimeCardTest.card(2);
        approvedAs("carrier@example.com", "Carrier#2026");
        // The approval call must answer 204 before either side's list shows the invoice as unpaid.
        assertEquals(204, TimeCardTest.api("POST", "timeCards/" + card + "/approveTimeCard", "{\"ApprovalComment\":\"\"}").getInt("status"));
        InvoiceActivity carrier = invoices(new Intent(context(), InvoiceActivity.class).putExtra("Status", "Unpaid"), 1);
        // The carrier's row and the driver's row for the same invoice each carry their own amount
        // in text_act_cost.
        assertEquals("422", cell(carrier, 0, R.id.text_act_cost));
        approvedAs("driver@example.com", "Driver#2026");
        InvoiceActivity driver = invoices(new Intent(context(), InvoiceActivity.class).putExtra("Status", "Unpaid"), 1);
        assertEquals("385", cell(driver, 0, R.id.text_act_cost));
        // The driver's row labels its amount "Actual Pay :".
        assertEquals("Actual Pay :", cell(driver, 0, R.id.lbl_act_pay));
    }
}
