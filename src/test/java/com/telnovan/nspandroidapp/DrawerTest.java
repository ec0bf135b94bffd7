/*
 * Robolectric tests of the dashboards' navigation drawer. They check which labels appear for
 * approved, unapproved, submitted and suspended accounts, which screen each label starts, and what
 * sign out, send for approval and submit for review do. Helpers read the drawer's
 * ExpandableListAdapter and tap labels through performItemClick as a user would. The next started
 * intent is reduced to a short "class extra" string, so one assertStarts call can check many
 * labels. State comes from the stored "Login" preferences and from the stub server's records,
 * which some tests change first.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer of the dashboards, sign out, approval and review requests. */
public class DrawerTest extends AppTest {

    /**
     * The Approved extra is read from the stored preferences, so a test must log in, and change
     * any flags, before opening the dashboard.
     */
    static DriverDashboardActivity driverDashboard() {
        return open(DriverDashboardActivity.class, new Intent(context(), DriverDashboardActivity.class)
                .putExtra("Type", "Dashboard").putExtra("Approved", loginPrefs().getBoolean("Approved", false)));
    }

    static ClientDashboardActivity clientDashboard() {
        return open(ClientDashboardActivity.class, new Intent(context(), ClientDashboardActivity.class)
                .putExtra("Approved", loginPrefs().getBoolean("Approved", false)));
    }

    static List<String> groups(Activity screen) {
        // Lists only the top-level group labels; child labels stay under their groups.
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add((String) adapter.getGroup(g));
        }
        return groups;
    }

    /** Taps a drawer label (a group, or a child after opening its group), as the user does. */
    static void tap(Activity screen, String label) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.left_drawer);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (label.equals(adapter.getGroup(g))) {
                // Groups are clicked at their flat list position, with the group index as the id.
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                idle();
                return;
            }
            // Each group's children are searched before the next group, so the first match in
            // drawer order wins.
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (label.equals(adapter.getChild(g, c))) {
                    // The group is expanded first because a child has a flat list position only
                    // while its group is open.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    idle();
                    return;
                }
            }
        }
        // fail throws, so an unknown label fails the test instead of tapping nothing.
        fail("no drawer label " + label);
    }

    /** The screen a label starts, with its Type, Status or position extra. */
    static String started(Activity screen, String label) {
        tap(screen, label);
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // tap started; null means the tap started no screen, reported as "nothing".
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (intent == null) {
            return "nothing";
        }
        // The first non-null of Type, Status and position is used; a RunActivity intent with
        // Status "Pending" becomes "RunActivity Pending".
        String extra = intent.getStringExtra("Type") != null ? intent.getStringExtra("Type")
                : intent.getStringExtra("Status") != null ? intent.getStringExtra("Status") : intent.getStringExtra("position");
        // For activities in the app's package the short class name starts with a dot, such as
        // ".RunActivity"; substring(1) drops it.
        return intent.getComponent().getShortClassName().substring(1) + (extra == null ? "" : " " + extra);
    }

    /**
     * Arguments come in pairs, label then expected screen, so an even count is expected; each
     * label also serves as its assertion's message.
     */
    static void assertStarts(Activity screen, String... labelThenScreen) {
        for (int i = 0; i < labelThenScreen.length; i += 2) {
            assertEquals(labelThenScreen[i], labelThenScreen[i + 1], started(screen, labelThenScreen[i]));
        }
    }

    @Test
    public void approvedDriverDrawerStartsItsScreens() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverDashboardActivity dashboard = driverDashboard();
        // The first group is the user's display name; the labels and their order must match
        // exactly.
        assertEquals(Arrays.asList("Dana Driver", "Driver Lounge", "My Runs", "My Honk", "Driver Profile", "Invoice",
                "Completed Payments", "Incomplete Payments", "Notifications", "Email Notifications", "Change Password",
                "Sign Out"), groups(dashboard));
        // Labels such as Posted Ad and Unconfirmed are children, reached through tap's expand
        // path; the name label and My Runs start no screen.
        assertStarts(dashboard, "Driver Lounge", "DriverDashboardActivity Dashboard",
                "Posted Ad", "RunAdListActivity Posted", "Applied Ad", "RunAdListActivity Applied",
                "Unconfirmed", "RunActivity Pending", "Confirmed", "RunActivity Confirmed",
                "In Progress", "RunActivity InProgress", "My Honk", "RunAdListActivity MyHonks",
                "Driver Profile", "DriverProfileActivity Personal", "Invoice", "TimeCardInvoiceListActivity",
                "Completed Payments", "InvoiceActivity Paid", "Incomplete Payments", "InvoiceActivity Unpaid",
                "Notifications", "ApiNotificationActivity", "Email Notifications", "EmailNotificationActivity",
                "Change Password", "ChangePasswordActivity", "Dana Driver", "nothing", "My Runs", "nothing");
    }

    @Test
    public void approvedCarrierDrawerStartsItsScreens() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        ClientDashboardActivity dashboard = clientDashboard();
        assertEquals(Arrays.asList("Carla Carrier", "Carrier Lobby", "Create Run Ad", "My Runs", "Carrier Profile",
                "Invoice", "Payment Log", "Completed Payments", "Incomplete Payments", "Notifications",
                "Email Notifications", "Change Password", "Sign Out"), groups(dashboard));
        assertStarts(dashboard, "Carrier Lobby", "ClientDashboardActivity", "Create Run Ad", "RunAdActivity",
                "Unposted Ad", "RunAdListActivity Unposted", "Cancelled Run", "RunActivity Cancelled",
                "Cancelled Ad", "RunAdListActivity CancelledAd", "Paid", "RunActivity Paid",
                "Carrier Profile", "CarrierProfileActivity", "Payment Log", "PaymentLogActivity");
    }

    @Test
    public void unapprovedDrawersOfferApprovalOrWaitForIt() throws Exception {
        // An unapproved driver gets Send for Approval in place of the run, invoice and payment
        // sections.
        loggedInAs("newdriver@example.com", "Driver#2026");
        assertEquals(Arrays.asList("Nico Newman", "Driver Lounge", "Driver Profile", "Send for Approval", "Notifications",
                "Email Notifications", "Change Password", "Sign Out"), groups(driverDashboard()));
        loggedInAs("newcarrier@example.com", "Carrier#2026");
        // With Submitted stored, the unapproved carrier sees Awaiting Approval instead, and
        // tapping it starts no screen.
        loginPrefs().edit().putBoolean("Submitted", true).commit();
        ClientDashboardActivity dashboard = clientDashboard();
        assertEquals(Arrays.asList("Cody Newcomb", "Carrier Lobby", "Carrier Profile", "Awaiting Approval", "Notifications",
                "Email Notifications", "Change Password", "Sign Out"), groups(dashboard));
        assertEquals("nothing", started(dashboard, "Awaiting Approval"));
    }

    @Test
    public void suspendedCarrierIsToldInsteadOfCreatingARunAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // With IsSuspended stored, Create Run Ad starts no screen and shows a dialog with only an
        // OK button, which closes it.
        loginPrefs().edit().putBoolean("IsSuspended", true).commit();
        ClientDashboardActivity dashboard = clientDashboard();
        assertEquals("nothing", started(dashboard, "Create Run Ad"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text_msg)).getText().toString().startsWith("Your profile has been suspended."));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_OK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signOutForgetsTheLogin() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverDashboardActivity dashboard = driverDashboard();
        assertEquals("LoginActivity", started(dashboard, "Sign Out"));
        // Sign out starts LoginActivity, removes every stored login value and finishes the
        // dashboard.
        assertTrue(loginPrefs().getAll().isEmpty());
        assertTrue(dashboard.isFinishing());
    }

    // The server names the unfinished sections; Accept sends the profile
    @Test
    public void driverSendsTheProfileForApproval() throws Exception {
        loggedInAs("newdriver@example.com", "Driver#2026");
        tap(driverDashboard(), "Send for Approval");
        // The check is an HTTP call, so this waits for a dialog that has the text_msg view, not
        // just any dialog.
        waitFor("the check", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_msg) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.text_msg)).getText().toString();
        assertTrue(message, message.contains("Personal") && message.contains("CDL Info"));
        // Nothing is submitted before OK is pressed.
        assertTrue(server.store.find("drivers", 2).isNull("SubmittedForApprovalDate"));
        dialog.findViewById(R.id.btn_OK).performClick();
        waitFor("the answer", () -> "Your profile has been sent for approval.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.store.find("drivers", 2).isNull("SubmittedForApprovalDate"));
    }

    @Test
    public void carrierSendsTheProfileForApproval() throws Exception {
        loggedInAs("newcarrier@example.com", "Carrier#2026");
        tap(clientDashboard(), "Send for Approval");
        // Unlike the driver's path, no dialog is answered here before the toast.
        waitFor("the answer", () -> "Your profile has been sent for approval.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.store.find("clients", 2).isNull("SubmittedForApprovalDate"));
    }

    // A driver suspended by a job asks for a review
    @Test
    public void suspendedDriverSubmitsForReview() throws Exception {
        // The server's driver record is flagged as well as the preferences; approvedAs stores
        // neither of these flags, so they are set separately below.
        server.store.find("drivers", 1).put("IsSuspended", true).put("IsSuspendedByJob", true);
        approvedAs("driver@example.com", "Driver#2026");
        loginPrefs().edit().putBoolean("IsSuspended", true).putBoolean("IsSuspendedByJob", true).commit();
        DriverDashboardActivity dashboard = driverDashboard();
        // Submit for Review is the third group, right after the name label and Driver Lounge.
        assertEquals("Submit for Review", groups(dashboard).get(2));
        tap(dashboard, "Submit for Review");
        waitFor("the answer", () -> "Your profile has been submitted for review.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store.find("drivers", 1).getBoolean("IsSubmittedForReview"));
    }
}
