/*
 * Checks the in-app notification log, e-mail notifications with their reply dialog, the empty
 * e-mail list, and posting a review. Each test logs in with approvedAs and opens the screen. It
 * then waits for the server's data before checking the text on screen or what the server stored.
 */
package com.telnovan.nspandroidapp;

import static com.telnovan.nspandroidapp.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** In-app notifications, e-mail notifications and the reply, a review. */
public class NotificationTest extends AppTest {

    // The user's own logs, dated as the app prints them
    @Test
    public void notificationsListTheUsersLogs() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        TextView text = (TextView) open(ApiNotificationActivity.class).findViewById(R.id.tViewId);
        // The log text arrives after the screen opens, so the test waits for non-empty text before
        // comparing it.
        waitFor("the logs", () -> text.getText().length() > 0);
        // Each log prints as a date line, then its message, then a blank line.
        assertEquals("02/01/2026 09:30:00\nWelcome aboard! Your carrier profile has been approved.\n\n", text.getText().toString());
    }

    // The driver answers the carrier's e-mail; the server stores it for the carrier
    @Test
    public void emailIsListedAndAnswered() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        EmailNotificationActivity screen = open(EmailNotificationActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.main_listview);
        waitFor("the e-mails", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Can you take the Springfield run on Friday?", ((TextView) row.findViewById(R.id.text_msg)).getText().toString());
        assertEquals("Carla Carrier", ((TextView) row.findViewById(R.id.text_from)).getText().toString());
        assertEquals("02/02/2026 10:00:00", ((TextView) row.findViewById(R.id.text_date)).getText().toString());
        // text_link opens the reply dialog, and in that dialog btn_reject is the button that sends
        // the reply.
        row.findViewById(R.id.text_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_reject).performClick();
        // An empty reply only sets an error on the field, and nothing is sent.
        assertEquals("Message is required!", ((EditText) dialog.findViewById(R.id.text_reason)).getError().toString());
        ((EditText) dialog.findViewById(R.id.text_reason)).setText("Yes, I can.");
        dialog.findViewById(R.id.btn_reject).performClick();
        waitFor("the answer", () -> "Mail sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The reply is stored for user 3, the carrier, as sent by user 1, the driver who is logged
        // in.
        List<JSONObject> toCarrier = server.store.where("emails", e -> e.optInt("EmailSendToUserId") == 3);
        assertEquals(1, toCarrier.size());
        assertEquals("Yes, I can.", toCarrier.get(0).getString("EmailContent"));
        assertEquals(1, toCarrier.get(0).getInt("EmailSendByUserId"));
        assertEquals(1, toCarrier.get(0).getInt("EntityId"));
    }

    @Test
    public void noEmailsShowsTheEmptyText() throws Exception {
        // This carrier has no e-mails, so the empty-state text is shown.
        approvedAs("newcarrier@example.com", "Carrier#2026");
        EmailNotificationActivity screen = open(EmailNotificationActivity.class);
        View empty = screen.findViewById(R.id.text_record);
        waitFor("the empty list", () -> empty.getVisibility() == View.VISIBLE);
    }

    // Started as the drawer's "Review" case starts it
    @Test
    public void reviewIsPosted() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // EntityId 5 and EntityTypeId 2 are what the stored review is filed against.
        AddReviewActivity screen = open(AddReviewActivity.class, new Intent(context(), AddReviewActivity.class)
                .putExtra("EntityId", 5).putExtra("EntityTypeId", 2));
        type(screen, R.id.text_title, "On time");
        type(screen, R.id.text_review, "Delivered early and kept us posted.");
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        screen.findViewById(R.id.btnSave).performClick();
        waitFor("the answer", () -> "Review saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject review = server.store.all("reviews").get(0);
        assertEquals(5, review.getInt("EntityId"));
        // The server stores the type as a nested EntityType object rather than a flat id.
        assertEquals(2, review.getJSONObject("EntityType").getInt("EntityTypeId"));
        assertEquals(4, review.getInt("Rating"));
        // UserId 3 is the carrier who is logged in.
        assertEquals(3, review.getInt("UserId"));
        assertTrue(review.getString("ReviewDescription").startsWith("Delivered"));
    }
}
