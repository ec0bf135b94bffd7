/*
 * Robolectric tests for releasing a run ad through two screens. PostRunAdDistListActivity offers
 * the carrier's distribution lists, and PostRunAdDriverListActivity offers the drivers on the
 * chosen lists. Both are opened as if from the Unposted list, with the ad's runAD path and id.
 * Each test signs in as the carrier, ticks checkboxes in the rows of linearLayoutForm and presses
 * Post, Post All, Submit, Release or Honk. It then checks the toast and the server store: the ad's
 * RunStatus, its IsPostedToAll flag and the runAdResponses record for each ad and driver pair.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RunAdPostTest extends AppTest {

    /** The posting choices as the editor's or the view's Release menu opens them. */
    static PostRunAdDistListActivity choices(int runAdId) {
        // Url is the relative path runAD/ plus the id. The condition holds only at exactly two
        // child rows, the two distribution lists this carrier has in the seed.
        Intent intent = new Intent(context(), PostRunAdDistListActivity.class).putExtra("Url", "runAD/" + runAdId)
                .putExtra("RunAdId", runAdId).putExtra("From", "Unposted");
        PostRunAdDistListActivity screen = open(PostRunAdDistListActivity.class, intent);
        waitFor("the lists", () -> rows(screen).getChildCount() == 2);
        return screen;
    }

    static PostRunAdDriverListActivity drivers(int runAdId, String ids) {
        // Ids is a bracketed list of distribution list ids in the form Submit passes on, as in [2]
        // or [1, 2]. The wait holds as soon as any driver row is present.
        Intent intent = new Intent(context(), PostRunAdDriverListActivity.class).putExtra("Url", "runAD/" + runAdId)
                .putExtra("RunAdId", runAdId).putExtra("From", "Unposted").putExtra("Ids", ids);
        PostRunAdDriverListActivity screen = open(PostRunAdDriverListActivity.class, intent);
        waitFor("the drivers", () -> rows(screen).getChildCount() > 0);
        return screen;
    }

    /**
     * Both screens put their rows into the same linearLayoutForm container, so one helper serves
     * any Activity.
     */
    static LinearLayout rows(android.app.Activity screen) {
        return (LinearLayout) screen.findViewById(R.id.linearLayoutForm);
    }

    /**
     * Ticks the checkbox with id box inside the row-th child; setChecked changes the state without
     * a click event.
     */
    static void check(android.app.Activity screen, int row, int box) {
        ((CheckBox) rows(screen).getChildAt(row).findViewById(box)).setChecked(true);
    }

    static String status(int runAdId) throws Exception {
        // Reads the status name nested under RunStatus directly from the store, not from the
        // screen.
        return server.store.find("runAds", runAdId).getJSONObject("RunStatus").getString("RunStatusName");
    }

    /** A second approved driver (the seed's other driver is not approved). */
    static void approveDriver2() throws Exception {
        // Setting ApprovedDate on driver 2 makes the driver screen offer that driver, as the
        // differing row counts in unapprovedMembersAreNotOffered and honkChosenDrivers show.
        server.store.find("drivers", 2).put("ApprovedDate", "2026-02-01T00:00:00");
    }

    static JSONObject response(int runAdId, int driverId) {
        // Returns the first runAdResponses record for the ad and driver pair, or null when there
        // is none. optInt counts a record missing either field as 0.
        return server.store.first("runAdResponses", x -> x.optInt("RunADId") == runAdId && x.optInt("DriverId") == driverId);
    }

    // The lists are shown; Post puts the ad out to every driver.
    @Test
    public void postPutsTheAdOutToEveryone() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        PostRunAdDistListActivity screen = choices(1);
        assertEquals("Local drivers", ((TextView) rows(screen).getChildAt(0).findViewById(R.id.txt_dist_Name)).getText().toString());
        // Post needs no ticked list; afterwards IsPostedToAll is true and the status is Posted.
        screen.findViewById(R.id.btnPost).performClick();
        waitFor("the toast", () -> "Run posted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Posted", status(1));
        assertTrue(server.store.find("runAds", 1).getBoolean("IsPostedToAll"));
    }

    // Post All releases the ad to the members of the checked lists only.
    @Test
    public void postAllReleasesToTheListsMembers() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        PostRunAdDistListActivity screen = choices(1);
        // Only list 0 is ticked. Driver 1 gets a released response, and no record is made for
        // driver 2, while IsPostedToAll stays false.
        check(screen, 0, R.id.chk_dist_list);
        screen.findViewById(R.id.btnPostAll).performClick();
        waitFor("the toast", () -> "Run posted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Posted", status(1));
        assertFalse(server.store.find("runAds", 1).getBoolean("IsPostedToAll"));
        assertTrue(response(1, 1).getBoolean("IsReleased"));
        assertNull(response(1, 2));
    }

    // Nothing checked is refused without a request.
    @Test
    public void postAllNeedsAList() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        PostRunAdDistListActivity screen = choices(1);
        // The refusal toast is already there when the click returns, and the status is still New.
        screen.findViewById(R.id.btnPostAll).performClick();
        assertEquals("Select Distribution List", ShadowToast.getTextOfLatestToast());
        assertEquals("New", status(1));
    }

    // Submit hands the checked lists on to the driver pick.
    @Test
    public void submitOpensTheDriversOfTheCheckedLists() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        PostRunAdDistListActivity screen = choices(1);
        // Ticking row 1 hands on that list's id as the string [2], the same form drivers()
        // accepts.
        check(screen, 1, R.id.chk_dist_list);
        screen.findViewById(R.id.btnSubmit).performClick();
        Intent next = nextStarted(screen);
        assertEquals(PostRunAdDriverListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("[2]", next.getStringExtra("Ids"));
        assertEquals(1, next.getIntExtra("RunAdId", 0));
    }

    // The lists' drivers are shown, released ones checked; Release posts to the checked ones.
    @Test
    public void releaseToChosenDrivers() throws Exception {
        approveDriver2();
        approvedAs("carrier@example.com", "Carrier#2026");
        // For ad 3 driver 1 already has a released response, so that row starts ticked while
        // driver 2's does not.
        PostRunAdDriverListActivity screen = drivers(3, "[1, 2]");
        assertEquals(2, rows(screen).getChildCount());
        assertEquals("Dana  Driver", ((TextView) rows(screen).getChildAt(0).findViewById(R.id.txt_driver_Name)).getText().toString());
        assertTrue(((CheckBox) rows(screen).getChildAt(0).findViewById(R.id.chk_driver)).isChecked());
        assertFalse(((CheckBox) rows(screen).getChildAt(1).findViewById(R.id.chk_driver)).isChecked());
        check(screen, 1, R.id.chk_driver);
        screen.findViewById(R.id.btnRelease).performClick();
        waitFor("the toast", () -> "Run posted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Release sets IsReleased but leaves IsHonked false, which separates it from Honk.
        assertTrue(response(3, 2).getBoolean("IsReleased"));
        assertFalse(response(3, 2).getBoolean("IsHonked"));
    }

    // Only approved members of the lists are offered.
    @Test
    public void unapprovedMembersAreNotOffered() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Asking for list 2 yields only driver 1 while driver 2 has no ApprovedDate; after
        // approveDriver2 the same call adds a row for driver 2.
        PostRunAdDriverListActivity screen = drivers(1, "[2]");
        assertEquals(1, rows(screen).getChildCount());
        assertEquals("1", ((TextView) rows(screen).getChildAt(0).findViewById(R.id.txt_driver_id)).getText().toString());
    }

    // Honk invites the checked drivers; an unposted ad is posted to them.
    @Test
    public void honkChosenDrivers() throws Exception {
        approveDriver2();
        approvedAs("carrier@example.com", "Carrier#2026");
        PostRunAdDriverListActivity screen = drivers(1, "[2]");
        assertEquals("2", ((TextView) rows(screen).getChildAt(1).findViewById(R.id.txt_driver_id)).getText().toString());
        check(screen, 1, R.id.chk_driver);
        // Honking an ad that is still New also moves its status to Posted.
        screen.findViewById(R.id.btnHonk).performClick();
        waitFor("the toast", () -> "Run honked successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(response(1, 2).getBoolean("IsHonked"));
        assertEquals("Posted", status(1));
    }

    // Releasing with no driver checked is refused.
    @Test
    public void releaseNeedsADriver() throws Exception {
        approveDriver2();
        approvedAs("carrier@example.com", "Carrier#2026");
        PostRunAdDriverListActivity screen = drivers(1, "[2]");
        // No checkbox is ticked, so the toast appears and the status stays New.
        screen.findViewById(R.id.btnRelease).performClick();
        assertEquals("Select Drivers", ShadowToast.getTextOfLatestToast());
        assertEquals("New", status(1));
    }

    // Server rule: a cancelled ad can't be posted again.
    @Test
    public void cancelledAdCannotBePosted() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Ad 4 is cancelled in the seed, so the server answers 400.
        PostRunAdDistListActivity screen = choices(4);
        screen.findViewById(R.id.btnPost).performClick();
        // String.valueOf turns a missing toast's null into text, so startsWith can be tested
        // before any toast is shown.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: 400"));
        assertEquals("Cancelled", status(4));
    }
}
