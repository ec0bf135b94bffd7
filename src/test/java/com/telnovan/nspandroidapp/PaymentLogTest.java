/*
 * Robolectric tests of the carrier's payment log, its search form and the reprocess action, run
 * against the shared test server from AppTest. Each test first sets up server state with the login
 * helpers, an API call or a server flag. It then opens the screen, waits until the list adapter
 * holds the expected number of rows, and checks row text and the server's store. declinedPayment,
 * row and text are the shared setup and reading steps.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowToast;

/** The carrier's payment log, its search and reprocessing through the gateway stand-in. */
public class PaymentLogTest extends AppTest {

    /** A carrier logged in after approving a submitted card, whose charge the gateway declined; the payment's id. */
    private static int declinedPayment() throws Exception {
        // The time card comes from TimeCardTest; it is approved over the API only after the
        // carrier is logged in, because the approval needs that session.
        int card = TimeCardTest.card(2);
        approvedAs("carrier@example.com", "Carrier#2026");
        TimeCardTest.api("POST", "timeCards/" + card + "/approveTimeCard", "{\"ApprovalComment\":\"\"}");
        // optBoolean reads a missing IsSuccess as false, so this picks the first payment not
        // marked successful, which is the one the approval produced.
        return server.store.first("payments", p -> !p.optBoolean("IsSuccess")).getInt("Id");
    }

    private static View row(Activity screen, int rows) {
        ListView list = (ListView) screen.findViewById(R.id.main_listview);
        // The list fills asynchronously, so this polls until the adapter holds exactly the
        // expected count; with fewer or more rows it keeps waiting.
        waitFor(rows + " payments", () -> list.getAdapter().getCount() == rows);
        // Passing a null convertView makes the adapter build a fresh view for position 0, so the
        // checks read what the adapter binds, whether or not the row is on screen.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // The log opens on the failed payments of the carrier
    @Test
    public void carrierSeesFailedPayments() throws Exception {
        declinedPayment();
        PaymentLogActivity log = open(PaymentLogActivity.class);
        View row = row(log, 1);
        assertEquals("INV-000002", text(row, R.id.text_invoice_no));
        assertEquals("Dana Driver", text(row, R.id.text_driver));
        // IsSuccess is shown as its plain boolean text.
        assertEquals("false", text(row, R.id.text_is_success));
        assertTrue(text(row, R.id.text_error).startsWith("Declined"));
    }

    // The search menu opens the form, which reopens the log with its Search for successful payments in January
    @Test
    public void carrierSearchesThePaymentLog() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        PaymentLogActivity log = open(PaymentLogActivity.class);
        // Robolectric records the intent the menu handler starts instead of running it, so the
        // test opens the form itself with that intent.
        shadowOf(log).clickMenuItem(R.id.action_search);
        Intent form = shadowOf(log).getNextStartedActivity();
        assertEquals(PaymentLogSearchActivity.class.getName(), form.getComponent().getClassName());
        PaymentLogSearchActivity search = open(PaymentLogSearchActivity.class, form);
        ((EditText) search.findViewById(R.id.text_start_date)).setText("01/01/2026");
        ((EditText) search.findViewById(R.id.text_end_date)).setText("01/12/2026");
        ((Spinner) search.findViewById(R.id.payment_status)).setSelection(1);
        // Search does not query in place; it starts the log again and passes the criteria as a
        // JSON string extra named Search.
        search.findViewById(R.id.btnSearch).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(PaymentLogActivity.class.getName(), next.getComponent().getClassName());
        JSONObject sent = new JSONObject(next.getStringExtra("Search"));
        // Spinner position 1 arrives under the key IsSucess exactly as spelled, with the value
        // true.
        assertTrue(sent.getBoolean("IsSucess"));
        // The log opened with this intent queries with the criteria, and only the settled January
        // payment matches.
        View row = row(open(PaymentLogActivity.class, next), 1);
        assertEquals("INV-000001", text(row, R.id.text_invoice_no));
        assertEquals("settled", text(row, R.id.text_trans_status));
        assertEquals("01/12/2026", text(row, R.id.text_trans_settle_date));
    }

    // A reprocess is declined again and logged so; once the gateway pays, the invoice is paid
    @Test
    public void carrierReprocessesAFailedPayment() throws Exception {
        int id = declinedPayment();
        PaymentLogActivity log = open(PaymentLogActivity.class);
        View row = row(log, 1);
        row.findViewById(R.id.text_reprocess).performClick();
        // The toast appears even when the gateway declines again, so the store is checked below to
        // see what really happened.
        waitFor("the reprocess", () -> "Payment Reprocessed successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject payment = server.store.find("payments", id);
        assertFalse(payment.getBoolean("IsSuccess"));
        // Invoice status 1 stays in place while the charge fails; status 2 appears only after a
        // successful charge, as checked at the end.
        assertEquals(1, server.store.find("invoices", payment.getInt("InvoiceId")).getInt("InvoiceStatusId"));
        // From here on the server's gateway approves charges.
        server.gatewayPays = true;
        // The same row view is tapped again; its click listener still points at the same payment.
        row.findViewById(R.id.text_reprocess).performClick();
        waitFor("the settled charge", () -> server.store.find("payments", id).optBoolean("IsSuccess"));
        assertEquals(2, server.store.find("invoices", payment.getInt("InvoiceId")).getInt("InvoiceStatusId"));
    }

    // a paid invoice is not charged again
    @Test
    public void paidInvoiceIsNotReprocessed() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Payment 1 belongs to an invoice that is already paid, so the server answers 400.
        JSONObject answer = TimeCardTest.api("PUT", "payments/UpdatePaymentLogReprocess", "[1]");
        assertEquals(400, answer.getInt("status"));
        // An unchanged TransactionDate shows that no new charge attempt was written.
        assertEquals("2026-01-12T10:00:05", server.store.find("payments", 1).getString("TransactionDate"));
    }
}
