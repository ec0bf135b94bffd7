/*
 * Robolectric tests for RunAdViewActivity, the single ad screen, seen by both a driver and a
 * carrier. view opens it the way a list row does, with From naming the list and the ad's store
 * JSON as a string. The screen fills its fields, tabs and menu after opening, so tests wait on
 * text, menu visibility or toasts before they assert. Menu visibility is read from a RoboMenu
 * passed to the screen's own onCreateOptionsMenu, while clicks go through the shadow's
 * clickMenuItem. Confirmations press OK on the latest dialog, and results are checked in the
 * server store, chiefly runAdResponses for the ad and driver pair.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RunAdViewTest extends AppTest {

    /** The ad as its list row hands it on. */
    static RunAdViewActivity view(int runAdId, String from) {
        // position is always General here. The JSON is copied from the store when the screen
        // opens, so any store change a test needs must come before this call.
        Intent intent = new Intent(context(), RunAdViewActivity.class).putExtra("From", from)
                .putExtra("jsonObject", server.store.find("runAds", runAdId).toString()).putExtra("position", "General");
        return open(RunAdViewActivity.class, intent);
    }

    static String text(RunAdViewActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen's options menu, built by its own onCreateOptionsMenu. */
    static Menu menu(RunAdViewActivity screen) {
        // The screen keeps toggling items on this same menu after it is created, which is why
        // tests can wait for an item to appear or disappear on it.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    static void confirm() {
        // Presses OK on the most recent dialog, the confirmation that Remove, Cancel, Delete,
        // Clone and the overlap warning show.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_OK).performClick();
    }

    static JSONObject response(int runAdId, int driverId) {
        // Returns the first response for the ad and driver pair, or null when there is none.
        return server.store.first("runAdResponses", x -> x.optInt("RunADId") == runAdId && x.optInt("DriverId") == driverId);
    }

    // A driver sees the ad's details and endorsements, without the carrier's cost.
    @Test
    public void driverSeesTheAdsDetails() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Ad 3 has one endorsement, so the endorsement container ends with one row. On the
        // driver's view the estimated cost row stays GONE.
        RunAdViewActivity screen = view(3, "Dashboard");
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("St. Louis team run"));
        waitFor("the endorsements", () -> ((LinearLayout) screen.findViewById(R.id.linearLayoutFormEndorse)).getChildCount() == 1);
        assertEquals("Acme Freight", text(screen, R.id.text_company));
        assertEquals("St. Louis", text(screen, R.id.text_drop_city));
        assertEquals("Hazmat", ((TextView) ((LinearLayout) screen.findViewById(R.id.linearLayoutFormEndorse))
                .getChildAt(0).findViewById(R.id.run_endorse)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tr_est_cost).getVisibility());
    }

    // An address without a second line still shows its city.
    @Test
    public void addressWithoutSecondLineShowsItsCity() throws Exception {
        // Address2 is removed from the stored drop-off address before opening, and the city must
        // still be shown.
        server.store.find("runAds", 3).getJSONObject("DropOffAddress").remove("Address2");
        approvedAs("driver@example.com", "Driver#2026");
        RunAdViewActivity screen = view(3, "Dashboard");
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("St. Louis team run"));
        assertEquals("St. Louis", text(screen, R.id.text_drop_city));
    }

    // An ad the driver applied to offers Remove, another offers Apply.
    @Test
    public void driverMenuFollowsTheApplication() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Driver 1 has applied to ad 3 but not to ad 2. Remove and Apply follow that, and Edit is
        // hidden from the driver.
        Menu applied = menu(view(3, "Applied"));
        waitFor("Remove", () -> applied.findItem(R.id.action_remove).isVisible());
        assertFalse(applied.findItem(R.id.action_apply).isVisible());
        Menu open = menu(view(2, "Dashboard"));
        waitFor("Apply", () -> open.findItem(R.id.action_apply).isVisible());
        assertFalse(open.findItem(R.id.action_remove).isVisible());
        assertFalse(open.findItem(R.id.action_edit).isVisible());
    }

    // Once the carrier has taken the driver on, Remove is no longer offered.
    @Test
    public void acceptedDriverCannotWithdraw() throws Exception {
        // A run made from ad 3 with status Accepted and driver 1 on it. Remove first shows from
        // the application answer and then hides when the run answer arrives, so the two waits must
        // run in this order.
        JSONObject run = server.store.insert("runs", new JSONObject().put("RunADId", 3).put("ClientId", 1)
                .put("RunStatus", new JSONObject().put("RunStatusName", "Accepted")));
        server.store.insert("runDrivers", new JSONObject().put("RunId", run.getInt("RunId")).put("DriverId", 1));
        approvedAs("driver@example.com", "Driver#2026");
        Menu menu = menu(view(3, "Applied"));
        waitFor("the first check", () -> menu.findItem(R.id.action_remove).isVisible());
        waitFor("the second check", () -> !menu.findItem(R.id.action_remove).isVisible());
        assertFalse(menu.findItem(R.id.action_apply).isVisible());
    }

    // An expired ad offers no Apply, also once the application check has answered.
    @Test
    public void expiredAdOffersNoApply() throws Exception {
        // A past expiration date on ad 2 must keep Apply hidden even after the application check
        // answers.
        server.store.find("runAds", 2).put("RunExpirationDate", "2020-01-01T00:00:00");
        approvedAs("driver@example.com", "Driver#2026");
        Menu menu = menu(view(2, "Dashboard"));
        // shown by hand, so that the check's answer is seen when it hides it again
        menu.findItem(R.id.action_apply).setVisible(true);
        waitFor("the check", () -> !menu.findItem(R.id.action_apply).isVisible());
    }

    // The driver applies with a comment and the screen reopens.
    @Test
    public void driverAppliesWithAComment() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunAdViewActivity screen = view(2, "Dashboard");
        // Apply first shows a popup with text_reason, and its btn_reject button submits the
        // comment.
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        waitFor("the comment popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_reason) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.text_reason)).setText("I know the route.");
        popup.findViewById(R.id.btn_reject).performClick();
        // The screen restarts itself, and a set RunAcceptedDate is what marks the application in
        // the store.
        Intent reopened = nextStarted(screen);
        assertEquals(RunAdViewActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("Run applied successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("I know the route.", response(2, 1).getString("DriverComment"));
        assertFalse(response(2, 1).isNull("RunAcceptedDate"));
    }

    // An ad needing an endorsement the driver lacks (Tanker; Hazmat is on the profile) is refused before the comment.
    @Test
    public void missingEndorsementRefusesTheApplication() throws Exception {
        // Two endorsements are added to ad 2. The toast names only the one the driver lacks, and
        // since the check comes before the comment popup, RunAcceptedDate stays null.
        server.store.insert("runAdEndorsements", new JSONObject().put("RunADId", 2).put("EquipmentSkillId", 6));
        server.store.insert("runAdEndorsements", new JSONObject().put("RunADId", 2).put("EquipmentSkillId", 7));
        approvedAs("driver@example.com", "Driver#2026");
        RunAdViewActivity screen = view(2, "Dashboard");
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This run needs the Tanker endorsement, which your profile does not list.", ShadowToast.getTextOfLatestToast());
        assertTrue(response(2, 1).isNull("RunAcceptedDate"));
    }

    // An overlapping application is warned about; OK applies anyway.
    @Test
    public void overlappingApplicationAsksFirst() throws Exception {
        JSONObject ad = server.store.find("runAds", 2);
        // Ad 2's dates are moved to overlap ad 3, which the driver already applied to. Submitting
        // then shows a warning naming RA-1003, and nothing is stored until OK is pressed.
        ad.put("PickUpDate", "2030-05-02T00:00:00").put("DropOffDate", "2030-05-03T00:00:00");
        approvedAs("driver@example.com", "Driver#2026");
        RunAdViewActivity screen = view(2, "Dashboard");
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        waitFor("the comment popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_reject) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reject).performClick();
        waitFor("the warning", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text_msg) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_msg)).getText().toString().contains("RA-1003"));
        assertTrue(response(2, 1).isNull("RunAcceptedDate"));
        confirm();
        waitFor("the application", () -> !response(2, 1).isNull("RunAcceptedDate"));
    }

    // The driver withdraws from an ad they applied to.
    @Test
    public void driverWithdraws() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Withdrawing keeps the response record but clears its RunAcceptedDate; a deleted record
        // would make response return null here.
        RunAdViewActivity screen = view(3, "Applied");
        Menu menu = menu(screen);
        waitFor("Remove", () -> menu.findItem(R.id.action_remove).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_remove);
        confirm();
        waitFor("the toast", () -> "Removed from Run  successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(response(3, 1).isNull("RunAcceptedDate"));
    }

    // Release and Edit hand the ad on to their screens.
    @Test
    public void carrierReleasesAndEdits() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Release and Edit both pass RunAdId, and only Edit also passes From.
        RunAdViewActivity screen = view(2, "Posted");
        shadowOf(screen).clickMenuItem(R.id.action_release);
        Intent release = nextStarted(screen);
        assertEquals(PostRunAdDistListActivity.class.getName(), release.getComponent().getClassName());
        assertEquals(2, release.getIntExtra("RunAdId", 0));
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        Intent edit = nextStarted(screen);
        assertEquals(RunAdActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("RunAdId", 0));
        assertEquals("Posted", edit.getStringExtra("From"));
    }

    // Cancelling moves the ad to the cancelled ones.
    @Test
    public void carrierCancelsTheAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdViewActivity screen = view(2, "Posted");
        // Cancel asks for confirmation first; afterwards the stored RunStatus is Cancelled.
        shadowOf(screen).clickMenuItem(R.id.action_cancel);
        confirm();
        waitFor("the toast", () -> "Run cancelled successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cancelled", server.store.find("runAds", 2).getJSONObject("RunStatus").getString("RunStatusName"));
    }

    // Deleting removes the ad and its responses.
    @Test
    public void carrierDeletesTheAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdViewActivity screen = view(4, "CancelledAd");
        // Each menu call builds a fresh RoboMenu, and for a cancelled ad both Edit and Release are
        // hidden.
        assertFalse(menu(screen).findItem(R.id.action_edit).isVisible());
        assertFalse(menu(screen).findItem(R.id.action_release).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor("the toast", () -> "Run deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Delete removes the ad record, so find returns null.
        assertNull(server.store.find("runAds", 4));
    }

    // Clone opens the editor on the source ad with Clone set.
    @Test
    public void carrierClonesTheAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdViewActivity screen = view(4, "CancelledAd");
        // After confirmation the editor opens on ad 4 with Clone true.
        shadowOf(screen).clickMenuItem(R.id.action_clonerunad);
        confirm();
        Intent clone = nextStarted(screen);
        assertEquals(RunAdActivity.class.getName(), clone.getComponent().getClassName());
        assertEquals(4, clone.getIntExtra("RunAdId", 0));
        assertTrue(clone.getBooleanExtra("Clone", false));
    }

    // An ad with applicants hands on to the create-run driver pick list.
    @Test
    public void createRunHandsOnToTheDriverPick() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdViewActivity screen = view(3, "Applied");
        // Ad 3 has an applicant, so Create Run is visible. Its Intent carries the ad id, From and
        // the row JSON.
        assertTrue(menu(screen).findItem(R.id.action_createrun).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_createrun);
        Intent create = nextStarted(screen);
        assertEquals(CreateRunDriverListActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(3, create.getIntExtra("RunAdId", 0));
        assertEquals("Applied", create.getStringExtra("From"));
        assertEquals(3, new JSONObject(create.getStringExtra("jsonObject")).getInt("RunADId"));
    }

    // Without applicants the server refuses and the screen stays.
    @Test
    public void createRunWithoutApplicantsIsRefused() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdViewActivity screen = view(2, "Applied");
        // Ad 2 has no applicant. The server's refusal comes back as a toast, and no activity
        // starts.
        shadowOf(screen).clickMenuItem(R.id.action_createrun);
        waitFor("the refusal", () -> "No driver has applied to this run ad yet.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // The responders tab names the driver; View marks the response seen and opens the driver.
    @Test
    public void carrierViewsAResponder() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdViewActivity screen = view(3, "Applied");
        // The null check lets the condition be tested before the responders list exists.
        waitFor("the responders", () -> screen.findViewById(R.id.responded_listview) != null
                && ((ListView) screen.findViewById(R.id.responded_listview)).getAdapter().getCount() == 1);
        ListView list = (ListView) screen.findViewById(R.id.responded_listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dana Driver", ((TextView) row.findViewById(R.id.text_driver)).getText().toString());
        assertEquals("Happy to team up on this one.", ((TextView) row.findViewById(R.id.text_comment)).getText().toString());
        // The View link opens the quick view with DriverId and EntityId as strings. It also marks
        // IsViewedByCarrier in the store, which is waited for last.
        row.findViewById(R.id.text_Viewlink).performClick();
        Intent quick = nextStarted(screen);
        assertEquals(DriverQuickViewActivity.class.getName(), quick.getComponent().getClassName());
        assertEquals("1", quick.getStringExtra("DriverId"));
        assertEquals("1001", quick.getStringExtra("EntityId"));
        waitFor("viewed", () -> response(3, 1).optBoolean("IsViewedByCarrier"));
    }

    // The run list tab shows the runs made from the ad.
    @Test
    public void runListShowsRunsMadeFromTheAd() throws Exception {
        // One run for ad 3 with driver 1 on it and one run for ad 2, so only the first belongs in
        // the list.
        JSONObject run = server.store.insert("runs", new JSONObject().put("RunADId", 3).put("RunNumber", "R-2001").put("RunTitle", "St. Louis team run")
                .put("RunStatus", new JSONObject().put("RunStatusName", "Confirmed"))
                .put("RunStart", "2030-05-01T08:00:00").put("RunEnd", "2030-05-05T17:00:00"));
        server.store.insert("runDrivers", new JSONObject().put("RunId", run.getInt("RunId")).put("DriverId", 1));
        server.store.insert("runs", new JSONObject().put("RunADId", 2).put("RunTitle", "Other"));
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdViewActivity screen = view(3, "Applied");
        RunAdViewActivity[] holder = {screen};
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor("the runs", () -> holder[0].findViewById(R.id.main_listview) != null
                && ((ListView) holder[0].findViewById(R.id.main_listview)).getAdapter().getCount() == 1);
        ListView list = (ListView) screen.findViewById(R.id.main_listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("R-2001", ((TextView) row.findViewById(R.id.text_run_ad_no)).getText().toString());
        assertEquals("Dana Driver", ((TextView) row.findViewById(R.id.text_driver)).getText().toString());
    }
}
