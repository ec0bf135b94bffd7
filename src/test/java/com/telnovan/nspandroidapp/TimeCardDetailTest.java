/*
 * Covers the time cards of run 4 as a carrier and a driver see them. This includes the run
 * detail's Invoice tab, the card detail with its approve and reject actions, the invoice PDF
 * download and the driver's path into the editor. Each card is made with TimeCardTest.card before
 * logging in. row() fetches that card through the same API the tab uses, so the detail screen gets
 * the JSON a tap on the tab would pass. openFromRun and runDetail build the intents the
 * in-progress run list would build. Outcomes are checked in the server store: status ids, the
 * invoice, its payment and the rejection comment.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The run's Invoice tab and the time-card detail: view, approve, reject, invoice PDF, edit. */
public class TimeCardDetailTest extends AppTest {

    /** The card as the Invoice tab's row hands it on. */
    private static String row(int runId, int card) throws Exception {
        // Lists the run's cards through the API and returns the matching entry as JSON text; a
        // card missing from the answer fails the test instead of returning null.
        org.json.JSONArray cards = TimeCardTest.api("GET", "runs/" + runId + "/timeCards", null).getJSONArray("TimeCards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getInt("TimeCardId") == card) {
                return cards.getJSONObject(i).toString();
            }
        }
        throw new AssertionError("card " + card + " not listed");
    }

    private static RunTimeCardDetailActivity openFromRun(int card) throws Exception {
        // The row comes from run 4, the same run whose JSON, id and url go into the intent.
        String row = row(4, card);
        // ActualCost is passed as the row's own double turned into a string, so the screen sees
        // the value the list holds.
        RunTimeCardDetailActivity detail = open(RunTimeCardDetailActivity.class, new Intent(context(), RunTimeCardDetailActivity.class)
                .putExtra("From", "InProgress").putExtra("jsonObject", TimeCardTest.run(4)).putExtra("RunId", 4)
                .putExtra("TimeCard", row).putExtra("ActualCost", String.valueOf(new JSONObject(row).getDouble("ActualCost")))
                .putExtra("url", context().getString(R.string.web_api_url) + "runs/4"));
        // The detail is ready once linearLayoutForm holds two rows and linearLayoutExpForm holds
        // one, as the seeded card is expected to have.
        waitFor("the card's lines", () -> ((LinearLayout) detail.findViewById(R.id.linearLayoutForm)).getChildCount() == 2
                && ((LinearLayout) detail.findViewById(R.id.linearLayoutExpForm)).getChildCount() == 1);
        return detail;
    }

    /** Run 4's detail opened on its Invoice tab, as the in-progress list opens it; the tab's list once it holds a card. */
    private static ListView invoiceTab(RunDetailTab tab) {
        // A one-element array lets the lambda hand back the ListView it finds, since a lambda can
        // only capture effectively final locals.
        View[] list = new View[1];
        waitFor("the Invoice tab's list", () -> {
            for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
                // A fragment's view is null until it has been laid out, so only a fragment with a
                // view can supply the list.
                if (f instanceof RunTimeCardActivity && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.main_listview);
                }
            }
            // Waits for exactly one row, the card the calling test made for run 4.
            return list[0] != null && ((ListView) list[0]).getAdapter().getCount() == 1;
        });
        return (ListView) list[0];
    }

    private static RunDetailTab runDetail() throws Exception {
        // position Invoice opens the run detail directly on its Invoice tab.
        return open(RunDetailTab.class, new Intent(context(), RunDetailTab.class).putExtra("From", "InProgress")
                .putExtra("jsonObject", TimeCardTest.run(4)).putExtra("position", "Invoice"));
    }

    // The carrier's Invoice tab lists the submitted card; a tap opens its detail
    @Test
    public void invoiceTabListsTheCardsAndOpensOne() throws Exception {
        // The card is made before logging in; its row is then expected to read Submitted.
        int card = TimeCardTest.card(2);
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = runDetail();
        ListView cards = invoiceTab(tab);
        View first = cards.getAdapter().getView(0, null, cards);
        assertEquals("Dana Driver", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Submitted", ((TextView) first.findViewById(R.id.text_status)).getText().toString());
        // The tap on row 0 starts the detail with the full row passed as TimeCard JSON.
        cards.performItemClick(first, 0, 0);
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(RunTimeCardDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(card, new JSONObject(next.getStringExtra("TimeCard")).getInt("TimeCardId"));
    }

    // A driver's card not yet approved opens in the editor
    @Test
    public void driverOpensARejectedCardInTheEditor() throws Exception {
        int card = TimeCardTest.card(4);
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = runDetail();
        ListView cards = invoiceTab(tab);
        // For this driver the same tap opens the editor and passes only the card's id.
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(RunTimeCardEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(card, next.getIntExtra("TimeCardId", 0));
    }

    // The carrier sees the lines and totals and approves; the invoice is made and charged, and the gateway answers unpaid
    @Test
    public void carrierApprovesATimeCard() throws Exception {
        int card = TimeCardTest.card(2);
        approvedAs("carrier@example.com", "Carrier#2026");
        RunTimeCardDetailActivity detail = openFromRun(card);
        assertEquals("Submitted", ((TextView) detail.findViewById(R.id.text_tc_status)).getText().toString());
        // The carrier's total is shown as a whole number, 422, which the payment amount below must
        // match.
        assertEquals("Total Charge to the carrier ($) : 422", ((TextView) detail.findViewById(R.id.txtTottoClient)).getText().toString());
        detail.findViewById(R.id.btnAccept).performClick();
        // Approval asks for confirmation, which TimeCardTest.confirm accepts before the request
        // goes out.
        TimeCardTest.confirm();
        Intent next = nextStarted(detail);
        assertEquals(RunDetailTab.class.getName(), next.getComponent().getClassName());
        assertEquals("Invoice has been Approved", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.store.find("timeCards", card);
        // The approved card is stored with status id 3 and linked to a new invoice through
        // InvoiceId.
        assertEquals(3, stored.getInt("TimeCardStatusId"));
        JSONObject invoice = server.store.find("invoices", stored.getInt("InvoiceId"));
        assertEquals(1, invoice.getInt("InvoiceStatusId"));
        JSONObject payment = server.store.first("payments", p -> p.optInt("InvoiceId") == invoice.optInt("InvoiceId"));
        // A payment row is written even though the gateway answers unpaid, so IsSuccess is false
        // while InvoiceAmount is the full 422.
        assertFalse(payment.getBoolean("IsSuccess"));
        assertEquals(422.0, payment.getDouble("InvoiceAmount"), 0.001);
    }

    // A blank reason is refused in the dialog; a reason rejects the card
    @Test
    public void carrierRejectsATimeCard() throws Exception {
        int card = TimeCardTest.card(2);
        approvedAs("carrier@example.com", "Carrier#2026");
        RunTimeCardDetailActivity detail = openFromRun(card);
        detail.findViewById(R.id.btnReject).performClick();
        Dialog dialog = TimeCardTest.latestDialog();
        EditText reason = (EditText) dialog.findViewById(R.id.text_reason);
        // The first tap, with an empty reason, only sets an error on the field; the second, after
        // text is entered, sends the rejection.
        dialog.findViewById(R.id.btn_reject).performClick();
        assertEquals("Reject reason is required!", reason.getError().toString());
        reason.setText("Hours do not match the logs");
        dialog.findViewById(R.id.btn_reject).performClick();
        // The test waits for the next screen to start, then checks the toast and the store.
        nextStarted(detail);
        assertEquals("Invoice has been Rejected", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.store.find("timeCards", card);
        // Rejection stores status id 4 and keeps the entered reason as ApprovalComment.
        assertEquals(4, stored.getInt("TimeCardStatusId"));
        assertEquals("Hours do not match the logs", stored.getString("ApprovalComment"));
    }

    // An approved card opened from the invoice list downloads its invoice PDF from the report base and opens it
    @Test
    public void invoicePdfIsDownloadedAndOpened() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Takes the first row of the carrier's full list, as the invoice list would hand it on.
        String row = TimeCardTest.api("GET", "timeCardList?statusId=-1", null).getJSONArray("TimeCards").getJSONObject(0).toString();
        RunTimeCardDetailActivity detail = open(RunTimeCardDetailActivity.class, new Intent(context(), RunTimeCardDetailActivity.class)
                .putExtra("From", "Invoice").putExtra("TimeCard", row));
        // The report button only appears once the screen has loaded the card, so the tap must wait
        // for it.
        waitFor("the report button", () -> detail.findViewById(R.id.btnReport).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnReport).performClick();
        Intent view = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        // The file is named after the invoice, here invoice 1.
        assertEquals("Invoice1.pdf", pdf.getName());
        // Reading the bytes as ISO-8859-1 maps each byte to one character, so the check compares
        // the raw PDF signature.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    // A driver opens a rejected card from the invoice list and goes on to edit it
    @Test
    public void driverEditsARejectedCardFromTheDetail() throws Exception {
        int card = TimeCardTest.card(4);
        approvedAs("driver@example.com", "Driver#2026");
        String row = row(4, card);
        RunTimeCardDetailActivity detail = open(RunTimeCardDetailActivity.class, new Intent(context(), RunTimeCardDetailActivity.class)
                .putExtra("From", "Invoice").putExtra("TimeCard", row));
        // A RoboMenu is filled through onCreateOptionsMenu so the edit item's visibility can be
        // checked before it is clicked.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(RunTimeCardEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Invoice", next.getStringExtra("From"));
        assertEquals(card, new JSONObject(next.getStringExtra("TimeCard")).getInt("TimeCardId"));
        // The detail finishes itself once it has handed the card to the editor.
        assertTrue(detail.isFinishing());
    }

    // a carrier can't approve a card that was never submitted
    @Test
    public void onlySubmittedCardsCanBeApproved() throws Exception {
        int card = TimeCardTest.card(4);
        approvedAs("carrier@example.com", "Carrier#2026");
        // Calls the approve endpoint directly, bypassing the screen, with an empty comment.
        JSONObject answer = TimeCardTest.api("POST", "timeCards/" + card + "/approveTimeCard", "{\"ApprovalComment\":\"\"}");
        assertEquals(400, answer.getInt("status"));
        assertEquals(4, server.store.find("timeCards", card).getInt("TimeCardStatusId"));
        // The refused approval leaves the card's status unchanged and adds no invoice, so the
        // store still holds just one.
        assertEquals(1, server.store.all("invoices").size());
    }
}
