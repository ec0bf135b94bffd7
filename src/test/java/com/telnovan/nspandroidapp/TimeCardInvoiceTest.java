/*
 * Checks the time-card invoice list for a carrier and a driver, and the search form that builds
 * its filter. The form starts the list with a Search extra: statusId followed by optional date and
 * driver-name parameters, with the name percent-encoded. The list tests either open the list from
 * that form or pass such a string in directly. list() waits for an exact row count, and text()
 * reads one field from a row the adapter builds.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** The time-card invoices list (drawer "Invoice"), its rows and search. */
public class TimeCardInvoiceTest extends AppTest {

    private static ListView list(Activity screen, int rows) {
        ListView list = (ListView) screen.findViewById(R.id.main_listview);
        // Waiting for an exact count makes both missing and extra cards fail the test; the label
        // names the expected number.
        waitFor(rows + " time cards", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // The carrier's list holds its submitted and decided cards, not drafts; a row opens the detail
    @Test
    public void carrierListsTimeCardInvoicesAndOpensOne() throws Exception {
        // A card is made, yet the carrier's list is expected to show one row, because this new
        // card is a draft and is left out.
        TimeCardTest.card(1);
        approvedAs("carrier@example.com", "Carrier#2026");
        TimeCardInvoiceListActivity screen = open(TimeCardInvoiceListActivity.class);
        ListView list = list(screen, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("R-1006", text(row, R.id.text_run_no));
        assertEquals("Dana Driver", text(row, R.id.text_driver_client));
        assertEquals("Approved", text(row, R.id.text_status));
        assertEquals("Carla Carrier", text(row, R.id.text_approvalby));
        // The amount is shown without decimals.
        assertEquals("520", text(row, R.id.text_inv_amount));
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RunTimeCardDetailActivity.class.getName(), next.getComponent().getClassName());
        // From=Invoice tells the detail screen it was opened from this list.
        assertEquals("Invoice", next.getStringExtra("From"));
        assertEquals(1, new JSONObject(next.getStringExtra("TimeCard")).getInt("TimeCardId"));
    }

    // The search menu opens the search form
    @Test
    public void searchMenuOpensTheTimeCardSearch() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        TimeCardInvoiceListActivity screen = open(TimeCardInvoiceListActivity.class);
        list(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        assertEquals(TimeCardInvoiceSearchActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // No status picked (0, all), a start date, a cleared end date and the driver's name
    @Test
    public void carrierSearchesTimeCardsOfAnyStatus() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        TimeCardInvoiceSearchActivity search = open(TimeCardInvoiceSearchActivity.class);
        Spinner status = (Spinner) search.findViewById(R.id.invoice_status);
        // The status spinner must hold its five entries before the form is filled.
        waitFor("the statuses", () -> status.getAdapter() != null && status.getAdapter().getCount() == 5);
        ((EditText) search.findViewById(R.id.text_start_date)).setText("01/01/2026");
        ((EditText) search.findViewById(R.id.text_end_date)).setText("01/02/2026");
        // btnRemoveed clears the end date, so no endDate appears in the query.
        search.findViewById(R.id.btnRemoveed).performClick();
        ((EditText) search.findViewById(R.id.text_driver_client)).setText("Dana Driver");
        search.findViewById(R.id.btnSearch).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        // With no status picked, the query sends statusId=0, and the space in the name is encoded
        // as %20.
        assertEquals("statusId=0&startDate=01/01/2026&driverName=Dana%20Driver", next.getStringExtra("Search"));
        list(open(TimeCardInvoiceListActivity.class, next), 1);
    }

    // Search tapped while the statuses are still loading (the server held busy) searches all statuses
    @Test
    public void searchBeforeTheStatusesArriveSearchesAllStatuses() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Holding the store's lock keeps the fake server from answering the status request, so the
        // click comes before the spinner is filled.
        synchronized (server.store) {
            TimeCardInvoiceSearchActivity search = open(TimeCardInvoiceSearchActivity.class);
            search.findViewById(R.id.btnSearch).performClick();
            // With the spinner still empty, the search falls back to statusId=0.
            assertEquals("statusId=0", shadowOf(search).getNextStartedActivity().getStringExtra("Search"));
        }
    }

    // a name with "&" stays one filter value: Dana Driver's card is not a match for "Dana & Co"
    @Test
    public void carrierSearchesByADriverNameWithAnAmpersand() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        TimeCardInvoiceListActivity screen = open(TimeCardInvoiceListActivity.class,
                new Intent(context(), TimeCardInvoiceListActivity.class).putExtra("Search", "statusId=0&driverName=Dana%20%26%20Co"));
        // text_record becomes visible when the list has no rows.
        waitFor("no time cards", () -> screen.findViewById(R.id.text_record).getVisibility() == View.VISIBLE);
    }

    // a status filters the driver's own cards, drafts included, and the driver sees the carrier's name
    @Test
    public void driverFiltersOwnCardsByStatus() throws Exception {
        TimeCardTest.card(1);
        approvedAs("driver@example.com", "Driver#2026");
        TimeCardInvoiceListActivity screen = open(TimeCardInvoiceListActivity.class,
                new Intent(context(), TimeCardInvoiceListActivity.class).putExtra("Search", "statusId=1"));
        ListView list = list(screen, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Draft", text(row, R.id.text_status));
        // For a driver, the driver_client column shows the carrier's company name.
        assertEquals("Acme Freight", text(row, R.id.text_driver_client));
    }
}
