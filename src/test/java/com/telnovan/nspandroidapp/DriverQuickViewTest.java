/*
 * Drives the driver quick-view screen and the older driver screen as a carrier sees them, against
 * the records held in the test server's store. quickView logs the carrier in and opens the screen
 * with the extras the app passes (the list it came from, the driver and an entity id); firstRow
 * and text then read list rows and labels once the server's answers have filled them. The tests
 * check the summary and its three lists, the e-mail popup's empty-message check and the stored
 * mail, and that the application PDF is written to external storage and fetched once even when
 * tapped twice.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DriverQuickViewTest extends DriverTabTest {

    /**
     * Logs in before opening because the screen's requests need the carrier's session; DriverId is
     * always "1", so only From and EntityId vary between tests.
     */
    static DriverQuickViewActivity quickView(String from, String entityId) throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        return open(DriverQuickViewActivity.class, new Intent(context(), DriverQuickViewActivity.class)
                .putExtra("From", from).putExtra("DriverId", "1").putExtra("EntityId", entityId));
    }

    /**
     * The adapter is filled only after the server answers, so this waits for a first row before
     * building it; getView with no recycled view inflates a fresh row that is never attached to
     * the list.
     */
    static View firstRow(DriverQuickViewActivity screen, int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        waitFor("a row", () -> list.getAdapter().getCount() > 0);
        return list.getAdapter().getView(0, null, list);
    }

    /**
     * The id must name a TextView under parent; otherwise the cast or the findViewById result
     * fails with an exception.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The summary and its lists come from what the driver stored. */
    @Test
    public void driverSummaryAndListsAreShown() throws Exception {
        // Opened from the driver list with entity "0"; in this case the send button is expected to
        // stay hidden.
        DriverQuickViewActivity screen = quickView("DriverList", "0");
        waitFor("the summary", () -> "Company Driver".equals(text(screen.getWindow().getDecorView(), R.id.text_type)));
        assertEquals("Dry Van", text(screen.getWindow().getDecorView(), R.id.text_equip));
        assertEquals("Springfield, IL, 62701", text(screen.getWindow().getDecorView(), R.id.text_loc));
        assertEquals("Hazmat", text(firstRow(screen, R.id.lstEndorsements), R.id.text_endorse_name));
        View document = firstRow(screen, R.id.lstDQFileContent);
        assertEquals("Medical Card", text(document, R.id.text_doc_type));
        assertEquals("medical-card.pdf", text(document, R.id.text_doc_name));
        assertEquals("01/05/2027", text(document, R.id.text_expiry_date));
        assertEquals("Prairie Haulers", text(firstRow(screen, R.id.lstWorkHistory), R.id.text_empname));
        // Polled rather than asserted at once, because the accident text becomes visible only
        // after a later answer arrives.
        waitFor("no accidents", () -> screen.findViewById(R.id.text_accident).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btnSend).getVisibility());
    }

    /** From a run ad's responded list the carrier e-mails the driver about the release. */
    @Test
    public void carrierEmailsTheDriver() throws Exception {
        // Opened from a responded list with a run ad's entity id, which is the case where the send
        // button is expected to work.
        DriverQuickViewActivity screen = quickView("RespondedList", "1001");
        screen.findViewById(R.id.btnSend).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText message = (EditText) popup.findViewById(R.id.text_reason);
        // The first click with an empty message must only set an error on the field; the second,
        // after text is entered, sends the mail.
        popup.findViewById(R.id.btn_reject).performClick();
        assertEquals("Message is required!", String.valueOf(message.getError()));
        message.setText("Are you free on Monday?");
        popup.findViewById(R.id.btn_reject).performClick();
        waitFor("the mail", () -> "Mail sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The stored mail must carry the typed text, go to user 1 (the driver) and come from user
        // 3, the same user id the carrier's saved searches are stored under.
        assertTrue(server.store.first("emails", e -> e.optString("EmailContent").equals("Are you free on Monday?")
                && e.optInt("EmailSendToUserId") == 1 && e.optInt("EmailSendByUserId") == 3) != null);
    }

    /** DriverActivity started with a driver row shows the summary and fetches the application PDF. */
    @Test
    public void olderDriverViewShowsSummaryAndReport() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // The driver row arrives as a JSON string extra; only DriverId is given, so every other
        // shown value has to come from the server.
        DriverActivity screen = open(DriverActivity.class, new Intent(context(), DriverActivity.class)
                .putExtra("jsonObject", "{\"DriverId\":1}"));
        waitFor("the summary", () -> "Hazmat".equals(text(screen.getWindow().getDecorView(), R.id.text_endorsement)));
        assertEquals("Forklift", text(screen.getWindow().getDecorView(), R.id.text_skills));
        screen.findViewById(R.id.btnViewDQ).performClick();
        // The report opens through a started intent whose MIME type must be PDF.
        Intent viewer = nextStarted(screen);
        assertEquals("application/pdf", viewer.getType());
        // The downloaded file is named after the driver id, Driver1.pdf for driver 1, and its body
        // must mention that driver.
        File pdf = new File(Environment.getExternalStorageDirectory(), "BBH/Driver1.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("DriverId 1"));
    }

    /** A second tap on the report while it downloads starts no second download. */
    @Test
    public void reportTappedTwiceIsFetchedOnce() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DriverActivity screen = open(DriverActivity.class, new Intent(context(), DriverActivity.class)
                .putExtra("jsonObject", "{\"DriverId\":1}"));
        // Both clicks run before the looper is idled, so the first download cannot have finished
        // when the second tap arrives.
        screen.findViewById(R.id.btnViewDQ).performClick();
        screen.findViewById(R.id.btnViewDQ).performClick();
        nextStarted(screen);
        // Sleeping and idling give any second request time to reach the server before its request
        // count is read.
        Thread.sleep(300);
        idle();
        assertEquals(1, server.served("GET /report/DriverProfileApplicationReport.aspx"));
    }
}
