/*
 * Tests the run detail tabs and their action menu as carrier and as driver. Each run is opened the
 * way a user reaches it: from the run list of a given type, then opening the intent that the row
 * tap starts. The helpers below read views, build the options menu, click OK on confirmation
 * dialogs, wait for toasts and read runs and run drivers from the test server's store. Menu
 * actions are fired with Robolectric's clickMenuItem, and each outcome is checked in three places:
 * the toast, the intent started next, and the stored run, run driver or release rows. Several
 * tests change the store before opening a screen, or between opening it and acting, to reach a
 * state the seed data lacks.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class RunDetailTest extends AppTest {

    /** Opens the run from the list of that type as the user does: the row's tap starts the detail. */
    static Intent fromList(String type, int runId) throws Exception {
        // The Approved extra is set so the list loads as it would for an approved account.
        RunActivity list = open(RunActivity.class, new Intent(context(), RunActivity.class).putExtra("Type", type).putExtra("Approved", true));
        // shown gives the run ids in list order, so a run missing from the list yields -1 and
        // fails the assertion before any click.
        int at = RunListTest.shown(list).indexOf(runId);
        assertTrue("run " + runId + " in " + type, at >= 0);
        ListView view = (ListView) list.findViewById(R.id.main_listview);
        // The row position doubles as the item id. The list's click listener then starts the
        // detail intent that this helper returns.
        view.performItemClick(view.getAdapter().getView(at, null, view), at, at);
        return nextStarted(list);
    }

    static RunDetailTab detail(String type, int runId, String tab) throws Exception {
        Intent intent = fromList(type, runId);
        // A null tab leaves the intent as the list built it. Otherwise the position extra picks
        // the tab by name.
        if (tab != null) {
            intent.putExtra("position", tab);
        }
        return open(RunDetailTab.class, intent);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The menu the screen makes, as the action bar would ask for it. */
    static Menu menu(Activity screen) {
        // RoboMenu is Robolectric's stand-alone Menu. Filling it through onCreateOptionsMenu shows
        // item visibility as the action bar would see it. Because the same object is kept, later
        // changes the screen makes to the menu show up on re-reads.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** OK on the confirmation dialog once it shows. */
    static void ok() {
        // Waits until the latest dialog is one that has an OK button. Earlier dialogs without one
        // do not satisfy the wait.
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
    }

    static void toast(String text) {
        // Compares the latest toast text with the expected text. A later toast replaces an earlier
        // one, so the wait needs the expected text to be the most recent.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static JSONObject run(int id) {
        // Returns the store's row, or null once the run is deleted, as the delete test expects.
        return server.store.find("runs", id);
    }

    static String status(int id) throws Exception {
        return run(id).getJSONObject("RunStatus").getString("RunStatusName");
    }

    static JSONObject runDriver(int runId) {
        // Finds driver 1's row on that run, or null when driver 1 is not on it.
        return server.store.first("runDrivers", d -> d.optInt("RunId") == runId && d.optInt("DriverId") == 1);
    }

    // The General tab; a driver on a run in progress sees the pickup and drop contacts.
    @Test
    public void driverSeesContactsOfARunInProgress() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("InProgress", 4, null);
        waitFor("the run", () -> text(tab, R.id.text_run_title).equals("Springfield to Indianapolis weekly"));
        // The estimated pay is shown with a dollar sign and no decimals.
        assertEquals("$500", text(tab, R.id.text_est_pay));
        // Contacts are shown here because the run is in progress. Compare the pending run below,
        // where the same layout is GONE.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lyt_pick_contact).getVisibility());
        assertEquals("Pat Shipper", text(tab, R.id.text_pickup_name));
        assertEquals("Indianapolis", text(tab, R.id.text_drop_city));
    }

    // A run stored without an end shows an empty end date, not "null".
    @Test
    public void runWithoutEndShowsNoNull() throws Exception {
        // The end is set to JSON null before the screen loads. The screen must show an empty field
        // rather than the text "null".
        server.store.update("runs", 4, new JSONObject().put("RunEnd", JSONObject.NULL));
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("InProgress", 4, null);
        waitFor("the run", () -> text(tab, R.id.text_run_title).equals("Springfield to Indianapolis weekly"));
        assertEquals("", text(tab, R.id.text_end_date));
    }

    // An unconfirmed run keeps its contacts from the driver.
    @Test
    public void driverSeesNoContactsBeforeConfirming() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("Pending", 1, null);
        waitFor("the run", () -> text(tab, R.id.text_run_no).equals("R-1001"));
        assertEquals(View.GONE, tab.findViewById(R.id.lyt_pick_contact).getVisibility());
    }

    // The pay method, skill (endorsement, skill, equipment) and freight tabs of a carrier's run.
    @Test
    public void carrierViewsPayMethodsEndorsementsAndFreight() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("InProgress", 4, "Pay Method");
        ListView methods = (ListView) tab.findViewById(R.id.main_listview);
        // Opened on Pay Method: this run is expected to have two stored pay methods.
        waitFor("two pay methods", () -> methods.getAdapter() != null && methods.getAdapter().getCount() == 2);
        ViewPager pager = (ViewPager) tab.findViewById(R.id.viewpager);
        // Page 2 of the pager holds the skill, equipment and endorsement lists, and page 3 holds
        // the freight. idle lets each page build before its views are read.
        pager.setCurrentItem(2);
        idle();
        LinearLayout endorsements = (LinearLayout) tab.findViewById(R.id.linearLayoutFormEndorse);
        waitFor("the endorsement", () -> endorsements.getChildCount() == 1);
        assertEquals("Hazmat", ((TextView) endorsements.getChildAt(0).findViewById(R.id.run_endorse)).getText().toString());
        LinearLayout skills = (LinearLayout) tab.findViewById(R.id.linearLayoutFormSkill);
        LinearLayout equipment = (LinearLayout) tab.findViewById(R.id.linearLayoutFormEquip);
        waitFor("the skill and the equipment", () -> skills.getChildCount() == 1 && equipment.getChildCount() == 1);
        assertEquals("Forklift", ((TextView) skills.getChildAt(0).findViewById(R.id.run_endorse)).getText().toString());
        // Skill rows show both the skill and its experience slot. Both values use the same view
        // ids as the endorsement rows.
        assertEquals("1-3 years", ((TextView) skills.getChildAt(0).findViewById(R.id.run_year_slot)).getText().toString());
        assertEquals("Reefer", ((TextView) equipment.getChildAt(0).findViewById(R.id.run_endorse)).getText().toString());
        pager.setCurrentItem(3);
        idle();
        waitFor("the freight", () -> text(tab, R.id.text_freight_wt).equals("12000"));
        // The detention fee block is shown and the lumper fee block is hidden, following this
        // run's stored freight flags.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lyt_detentfee).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.lyt_lumpfee).getVisibility());
    }

    // The carrier takes on a responder from the Drivers tab of an unconfirmed run.
    @Test
    public void carrierAcceptsAResponder() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Pending", 2, null);
        ListView responded = (ListView) tab.findViewById(R.id.responded_listview);
        waitFor("the responder", () -> responded.getAdapter() != null && responded.getAdapter().getCount() == 1);
        View row = responded.getAdapter().getView(0, null, responded);
        // The responder's comment is shown on its row before the carrier decides.
        assertEquals("I know this lane.", ((TextView) row.findViewById(R.id.text_comment)).getText().toString());
        row.findViewById(R.id.btn_approve).performClick();
        ok();
        toast("Driver Accepted for the Run");
        // After accepting, the screen restarts itself on the Drivers tab.
        assertEquals("Drivers", nextStarted(tab).getStringExtra("position"));
        assertEquals("Accepted", status(2));
        // Accepting moves the run to Accepted, but the driver still has to confirm, so IsConfirmed
        // stays false.
        assertFalse(runDriver(2).getBoolean("IsConfirmed"));
    }

    // Viewing a responder marks it viewed and opens the driver's quick view.
    @Test
    public void carrierViewsAResponder() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Pending", 2, null);
        ListView responded = (ListView) tab.findViewById(R.id.responded_listview);
        waitFor("the responder", () -> responded.getAdapter() != null && responded.getAdapter().getCount() == 1);
        // The view link both opens the quick view and marks the release row as viewed. The write
        // is checked with a wait because it can land after the quick view intent.
        responded.getAdapter().getView(0, null, responded).findViewById(R.id.text_Viewlink).performClick();
        Intent quick = nextStarted(tab);
        assertEquals(DriverQuickViewActivity.class.getName(), quick.getComponent().getClassName());
        // The driver id is passed to the quick view as a string, not an int.
        assertEquals("1", quick.getStringExtra("DriverId"));
        waitFor("viewed", () -> server.store.find("runReleases", 2).optBoolean("IsViewedByCarrier"));
    }

    // Edit opens the edit tabs on General.
    @Test
    public void carrierEditsARun() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Pending", 7, null);
        assertTrue(menu(tab).findItem(R.id.action_edit).isVisible());
        shadowOf(tab).clickMenuItem(R.id.action_edit);
        Intent edit = nextStarted(tab);
        assertEquals(RunDetailEditTabActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(7, edit.getIntExtra("RunId", 0));
        // The edit intent carries the run's API address as well as its id.
        assertTrue(edit.getStringExtra("Url").endsWith("/api/runs/7"));
    }

    // The carrier deletes a new run and goes back to its list.
    @Test
    public void carrierDeletesANewRun() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Pending", 7, null);
        assertTrue(menu(tab).findItem(R.id.action_delete).isVisible());
        shadowOf(tab).clickMenuItem(R.id.action_delete);
        ok();
        Intent back = nextStarted(tab);
        // After a delete the screen returns to the list it came from, named by the Type extra.
        assertEquals("Pending", back.getStringExtra("Type"));
        assertNull(run(7));
    }

    // The server keeps a confirmed run: deleting it is refused.
    @Test
    public void confirmedRunCannotBeDeleted() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Confirmed", 3, null);
        shadowOf(tab).clickMenuItem(R.id.action_delete);
        ok();
        // The server's refusal reaches the user as a toast beginning with the HTTP status.
        // String.valueOf keeps the wait from failing on a null toast while none has shown yet.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: 400"));
        // The run stays Filled: a run in the Confirmed list has that stored status.
        assertEquals("Filled", status(3));
    }

    // The driver's time card item hands on to the time card form with the run.
    @Test
    public void driverStartsATimeCard() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("InProgress", 4, null);
        Menu menu = menu(tab);
        // The time card item appears only after the screen finds that the run has no time card.
        // The wait re-reads the same menu until then.
        waitFor("the time card item (the run has none yet)", () -> menu.findItem(R.id.action_timecard).isVisible());
        shadowOf(tab).clickMenuItem(R.id.action_timecard);
        Intent add = nextStarted(tab);
        assertEquals(RunTimeCardAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(4, add.getIntExtra("RunId", 0));
        assertEquals("InProgress", add.getStringExtra("From"));
        // The run travels both as an id and as serialized JSON in the jsonObject extra.
        assertEquals(4, new JSONObject(add.getStringExtra("jsonObject")).getInt("RunId"));
    }

    // Reopening a confirmed run with responders goes to the driver list.
    @Test
    public void carrierReopensWithOtherDrivers() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Confirmed", 3, null);
        assertTrue(menu(tab).findItem(R.id.action_reopen).isVisible());
        shadowOf(tab).clickMenuItem(R.id.action_reopen);
        ok();
        // When the run has responders, reopening sends the carrier to pick a new driver rather
        // than reopening right away.
        Intent list = nextStarted(tab);
        assertEquals(ReopenRunDriverListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(3, list.getIntExtra("RunId", 0));
    }

    // With the session expired, the reopen check logs in again and goes on to the confirmation.
    @Test
    public void carrierReopensAfterTheSessionExpired() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Confirmed", 3, null);
        // Tokens are expired after the detail has loaded, so the reopen check is the first call to
        // meet the expired session.
        server.expireTokens();
        shadowOf(tab).clickMenuItem(R.id.action_reopen);
        ok();
        assertEquals(ReopenRunDriverListActivity.class.getName(), nextStarted(tab).getComponent().getClassName());
    }

    // With no responders the run is reopened at once: its drivers are let go and it is open again.
    @Test
    public void carrierReopensARunWithoutResponders() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Deleting run 3's release row leaves it with no responders. That makes the reopen take
        // the immediate path.
        server.store.delete("runReleases", 3);
        RunDetailTab tab = detail("Confirmed", 3, null);
        shadowOf(tab).clickMenuItem(R.id.action_reopen);
        ok();
        toast("Driver changed successfully");
        assertEquals("Open", status(3));
        // The immediate reopen removes driver 1 from the run and sets the status back to Open.
        assertNull(runDriver(3));
    }

    // A run that has started can't have its drivers changed.
    @Test
    public void startedRunIsNotReopened() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("InProgress", 4, null);
        // No OK is clicked: a started run is refused with a toast before any confirmation dialog.
        shadowOf(tab).clickMenuItem(R.id.action_reopen);
        toast("Cannot change confirmed drivers for this Run");
        assertEquals("Filled", status(4));
    }

    // The carrier cancels an unconfirmed run; it moves to the Cancelled list.
    @Test
    public void carrierCancelsARun() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = detail("Pending", 2, null);
        assertTrue(menu(tab).findItem(R.id.action_cancel).isVisible());
        shadowOf(tab).clickMenuItem(R.id.action_cancel);
        ok();
        toast("Run cancelled successfully");
        // The Cancelled list then shows run 2 beside run 5, in that order.
        assertEquals(Arrays.asList(2, 5), RunListTest.shown(RunListTest.runList("Cancelled")));
    }

    // A driver applies with a comment (the menu hides the item).
    @Test
    public void driverAppliesWithAComment() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Run 7 is stored with status Open so that a driver sees it on the Dashboard and can
        // apply.
        server.store.update("runs", 7, new JSONObject().put("RunStatus", new JSONObject().put("RunStatusName", "Open")));
        RunDetailTab tab = detail("Dashboard", 7, null);
        shadowOf(tab).clickMenuItem(R.id.action_apply);
        // The apply dialog is read at once, without a wait, so it must already be showing once the
        // menu click returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.text_reason)).setText("Can start early.");
        // In this dialog btn_reject is the button that sends the application along with the typed
        // reason.
        dialog.findViewById(R.id.btn_reject).performClick();
        toast("Run applied successfully");
        JSONObject applied = server.store.first("runReleases", x -> x.optInt("RunId") == 7 && x.optInt("DriverId") == 1);
        assertEquals("Can start early.", applied.getString("DriverComment"));
    }

    // A driver withdraws an application (reached with From "Applied").
    @Test
    public void driverWithdrawsAnApplication() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // The From extra "Applied" is what gives the detail its remove-application item. It is
        // added to the intent the list built.
        Intent intent = fromList("Dashboard", 2).putExtra("From", "Applied");
        RunDetailTab tab = open(RunDetailTab.class, intent);
        shadowOf(tab).clickMenuItem(R.id.action_remove);
        ok();
        // The expected text keeps the double space that the screen's message contains.
        toast("Removed from Run  successfully");
        // Withdrawing clears the acceptance date on the release row rather than deleting the row.
        assertTrue(server.store.find("runReleases", 2).isNull("RunAcceptedDate"));
    }

    // The driver confirms an unconfirmed run; with every seat confirmed it is filled.
    @Test
    public void driverConfirmsARun() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("Pending", 1, null);
        Menu menu = menu(tab);
        waitFor("the confirm item", () -> menu.findItem(R.id.action_confirm).isVisible());
        shadowOf(tab).clickMenuItem(R.id.action_confirm);
        toast("Run confirmed successfully");
        // After confirming, the detail screen starts itself again.
        assertEquals(RunDetailTab.class.getName(), nextStarted(tab).getComponent().getClassName());
        assertTrue(runDriver(1).getBoolean("IsConfirmed"));
        // Driver 1 fills the only open seat, so confirming moves the run to Filled.
        assertEquals("Filled", status(1));
    }

    // The driver declines; the carrier sees DECLINED and the run waits for another driver.
    @Test
    public void driverDeclinesARun() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("Pending", 1, null);
        shadowOf(tab).clickMenuItem(R.id.action_decline);
        ok();
        toast("Run declined successfully");
        assertTrue(runDriver(1).getBoolean("IsCancelledByDriver"));
        // A decline marks the run driver as cancelled by the driver and puts the run back to Open.
        assertEquals("Open", status(1));
        // The same test signs in again as the carrier and opens the Drivers tab, to check how the
        // decline looks from the other side.
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab carrier = detail("Pending", 1, "Drivers");
        ListView approved = (ListView) carrier.findViewById(R.id.approved_listview);
        waitFor("the accepted list", () -> approved.getAdapter() != null && approved.getAdapter().getCount() == 1);
        assertEquals("DECLINED", ((TextView) approved.getAdapter().getView(0, null, approved).findViewById(R.id.text_status)).getText().toString());
    }

    // A driver let go meanwhile (the carrier changed drivers) can't confirm: the server's answer is shown.
    @Test
    public void driverLetGoCannotConfirm() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("Pending", 1, null);
        // The run driver is deleted after the screen has loaded. The menu still offers Confirm,
        // and the server's refusal comes back as the toast.
        server.store.delete("runDrivers", 1);
        shadowOf(tab).clickMenuItem(R.id.action_confirm);
        toast("This run can't be confirmed.");
        // The refused confirm leaves the run Accepted.
        assertEquals("Accepted", status(1));
    }

    // The driver cancels a confirmed run before its start.
    @Test
    public void driverCancelsAConfirmedRun() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunDetailTab tab = detail("Confirmed", 3, null);
        assertTrue(menu(tab).findItem(R.id.action_cancel_driver).isVisible());
        shadowOf(tab).clickMenuItem(R.id.action_cancel_driver);
        ok();
        toast("Run cancelled successfully");
        assertTrue(runDriver(3).getBoolean("IsCancelledByDriver"));
        // Runs the driver cancelled show in the driver's Cancelled list: here run 3 beside run 5.
        assertEquals(Arrays.asList(3, 5), RunListTest.shown(RunListTest.runList("Cancelled")));
    }
}
