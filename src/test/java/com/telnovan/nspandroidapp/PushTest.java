/*
 * Robolectric tests of push messaging. Logging in starts MessageReceivingService, which registers
 * the device and sends its registration id to the server for the logged-in user. A GCM receive
 * broadcast posts a notification, and its content intent opens NotificationActivity with the
 * message text. The tests also check that a failed upload is retried on the next service start and
 * that a shown message is not added again across lifecycle changes.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Push registration; a pushed message, reading it, closing it. */
public class PushTest extends AppTest {

    // The login starts the service; its registration id reaches the server for this user
    @Test
    public void loginRegistersTheDeviceForPush() {
        // nextStarted takes the activity the login started, and the service start is then read
        // from the application's shadow.
        nextStarted(LoginTest.loginWith("carrier@example.com", "Carrier#2026"));
        Intent service = shadowOf((android.app.Application) context()).getNextStartedService();
        assertEquals(MessageReceivingService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so the service is created by hand from the
        // recorded intent.
        Robolectric.buildService(MessageReceivingService.class, service).create();
        // User 3 is the carrier who logged in; the upload is asynchronous, so the test polls until
        // the field is filled.
        waitFor("the id on the server", () -> !server.store.find("users", 3).optString("GCMDeviceToken").isEmpty());
        // The id saved in shared preferences under the project number key must be the same value
        // the server now holds.
        assertEquals(context().getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE)
                .getString(context().getString(R.string.project_number), null), server.store.find("users", 3).optString("GCMDeviceToken"));
    }

    // GCM's receive broadcast → the notification → NotificationActivity shows the text
    @Test
    public void pushedMessageIsNotifiedAndShown() {
        Robolectric.buildService(MessageReceivingService.class).create();
        // The category and package limit the broadcast to this app's receiver; the message text
        // travels in the extra named default.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context().getPackageName()).setPackage(context().getPackageName())
                .putExtra("default", "Run 12 starts at 6 am"));
        // Idling delivers the broadcast and runs the notification code.
        idle();
        List<Notification> posted = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("BBH Alert!", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Run 12 starts at 6 am", shadowOf(posted.get(0)).getContentText());
        // getSavedIntent gives the intent that tapping the notification would start.
        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        NotificationActivity screen = open(NotificationActivity.class, tapped);
        // The screen adds two newlines after each message.
        assertEquals("Run 12 starts at 6 am\n\n", ((TextView) screen.findViewById(R.id.tViewId)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.menu_close);
        assertTrue(screen.isFinishing());
    }

    // A token the server refused is sent again when the service next starts
    @Test
    public void refusedRegistrationIsSentAgainAtTheNextStart() throws Exception {
        loggedInAs("carrier@example.com", "Carrier#2026");
        // With the tokens expired, the server refuses the UpdateUser request; a served count of 1
        // shows the single attempt was made.
        server.expireTokens();
        Robolectric.buildService(MessageReceivingService.class).create();
        waitFor("the refusal", () -> server.served("PUT /api/users/UpdateUser") == 1);
        // Logging in again gives a valid session, so the next service start can send the id again.
        loggedInAs("carrier@example.com", "Carrier#2026");
        Robolectric.buildService(MessageReceivingService.class).create();
        waitFor("the id on the server", () -> !server.store.find("users", 3).optString("GCMDeviceToken").isEmpty());
    }

    // A shown message stays shown once when the screen is covered, left or turned
    @Test
    public void shownMessageIsNotRepeated() {
        Robolectric.buildService(MessageReceivingService.class).create();
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context().getPackageName()).setPackage(context().getPackageName())
                .putExtra("default", "Run 12 starts at 6 am"));
        idle();
        // Opened without extras, the screen shows the stored message.
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class).setup();
        TextView text = (TextView) screen.get().findViewById(R.id.tViewId);
        screen.pause().resume();
        assertEquals("Run 12 starts at 6 am\n\n", text.getText().toString());
        // A full stop, restart and recreate would show the text twice, joined by the two newlines,
        // if the message were added again.
        screen.pause().stop().restart().start().resume().recreate();
        assertEquals("Run 12 starts at 6 am\n\n", ((TextView) screen.get().findViewById(R.id.tViewId)).getText().toString());
    }
}
