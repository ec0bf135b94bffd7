/*
 * Robolectric tests of releasing, honking and reopening runs from the carrier's side, checked
 * against rows the test server's store writes. Release needs a payment method on the run, so
 * payMethodOn inserts one before distLists opens the distribution list screen for pending run 7
 * from its detail menu. A release goes either to every approved driver (Post), to checked lists
 * (Post All), or to checked drivers of a list (Release or Honk), and releases reads the resulting
 * runReleases rows back. The reopen tests change the driver of confirmed run 3.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class RunReleaseTest extends AppTest {

    static void payMethodOn(int runId) throws Exception {
        // Without such a row the Release item is refused with a toast, as releaseNeedsAPayMethod
        // shows.
        server.store.insert("runPaymentMethods", new JSONObject().put("RunId", runId)
                .put("PaymentMethod", new JSONObject().put("PaymentMethodId", 1)).put("EstimatedUnits", 8).put("EstimatedRate", 50));
    }

    /** The distribution list screen, as the (hidden) Release item of the run detail starts it. */
    static ReleaseRunDistListActivity distLists() throws Exception {
        payMethodOn(7);
        RunDetailTab tab = RunDetailTest.detail("Pending", 7, null);
        shadowOf(tab).clickMenuItem(R.id.action_release);
        Intent intent = nextStarted(tab);
        // The release screen is told which run to release through the RunId extra; 0 would mean it
        // was missing.
        assertEquals(7, intent.getIntExtra("RunId", 0));
        ReleaseRunDistListActivity screen = open(ReleaseRunDistListActivity.class, intent);
        LinearLayout lists = (LinearLayout) screen.findViewById(R.id.linearLayoutForm);
        // Run 7's carrier has two distribution lists; later tests check them by index 0 or 1.
        waitFor("the distribution lists", () -> lists.getChildCount() == 2);
        return screen;
    }

    static List<JSONObject> releases(int runId) {
        return server.store.where("runReleases", x -> x.optInt("RunId") == runId);
    }

    static void check(LinearLayout rows, int at, int checkBox) {
        ((CheckBox) rows.getChildAt(at).findViewById(checkBox)).setChecked(true);
    }

    // A run without a pay method can't be released.
    @Test
    public void releaseNeedsAPayMethod() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = RunDetailTest.detail("Pending", 7, null);
        shadowOf(tab).clickMenuItem(R.id.action_release);
        RunDetailTest.toast("Please enter atleast one payment method");
    }

    // The edit tabs' (hidden) Release item opens the distribution lists too.
    @Test
    public void releaseFromTheEditTabs() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailEditTabActivity tabs = RunEditTest.editTabs(2, "General");
        shadowOf(tabs).clickMenuItem(R.id.action_release);
        Intent intent = nextStarted(tabs);
        assertEquals(ReleaseRunDistListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("RunEdit", intent.getStringExtra("From"));
    }

    // Post releases the run to every approved driver; the new run is open.
    @Test
    public void carrierPostsTheRunToAll() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        ReleaseRunDistListActivity screen = distLists();
        screen.findViewById(R.id.btnPost).performClick();
        RunDetailTest.toast("Run posted successfully");
        // The expected count is computed from the store, drivers with an approval date who are not
        // suspended, so it holds however many drivers are seeded.
        int approved = server.store.where("drivers", d -> !d.isNull("ApprovedDate") && !d.optBoolean("IsSuspended")).size();
        assertEquals(approved, releases(7).size());
        assertEquals(1, releases(7).get(0).getInt("DriverId"));
        assertEquals("Open", RunDetailTest.status(7));
    }

    // Post All to the checked lists; with none checked it is refused.
    @Test
    public void carrierPostsToCheckedLists() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        ReleaseRunDistListActivity screen = distLists();
        screen.findViewById(R.id.btnPostAll).performClick();
        // With no list checked the click only toasts and writes nothing; checking list 0 then
        // yields exactly one release.
        assertEquals("Select Distribution List", ShadowToast.getTextOfLatestToast());
        check((LinearLayout) screen.findViewById(R.id.linearLayoutForm), 0, R.id.chk_dist_list);
        screen.findViewById(R.id.btnPostAll).performClick();
        RunDetailTest.toast("Run posted successfully");
        assertEquals(1, releases(7).size());
    }

    // The drivers of the checked list (approved ones only), then released to the checked driver.
    @Test
    public void carrierReleasesToChosenDrivers() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        ReleaseRunDistListActivity screen = distLists();
        check((LinearLayout) screen.findViewById(R.id.linearLayoutForm), 1, R.id.chk_dist_list);
        screen.findViewById(R.id.btnSubmit).performClick();
        Intent intent = nextStarted(screen);
        // Checking the list at index 1 passes its id, 2, as a JSON array text to the driver
        // screen.
        assertEquals("[2]", intent.getStringExtra("Ids"));
        ReleaseRunDriverListActivity drivers = open(ReleaseRunDriverListActivity.class, intent);
        LinearLayout rows = (LinearLayout) drivers.findViewById(R.id.linearLayoutForm);
        waitFor("the drivers", () -> rows.getChildCount() == 1);
        assertEquals("Dana  Driver", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_driver_Name)).getText().toString());
        // Drivers start unchecked, so a first Release click is refused with a toast before any
        // release is written.
        assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.chk_driver)).isChecked());
        drivers.findViewById(R.id.btnRelease).performClick();
        assertEquals("Select Drivers", ShadowToast.getTextOfLatestToast());
        check(rows, 0, R.id.chk_driver);
        drivers.findViewById(R.id.btnRelease).performClick();
        RunDetailTest.toast("Run posted successfully");
        assertEquals(1, releases(7).size());
        assertFalse(releases(7).get(0).getBoolean("IsHonk"));
    }

    // Honking the checked driver marks the release as a honk.
    @Test
    public void carrierHonksADriver() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        payMethodOn(7);
        // The driver screen is opened directly with the extras the distribution list screen
        // passes, here list 1, so the honk path is tested without that screen.
        Intent intent = new Intent(context(), ReleaseRunDriverListActivity.class).putExtra("Url", context().getString(R.string.web_api_url) + "runs/7")
                .putExtra("RunId", 7).putExtra("From", "Pending").putExtra("Ids", "[1]");
        ReleaseRunDriverListActivity drivers = open(ReleaseRunDriverListActivity.class, intent);
        LinearLayout rows = (LinearLayout) drivers.findViewById(R.id.linearLayoutForm);
        waitFor("the drivers", () -> rows.getChildCount() == 1);
        check(rows, 0, R.id.chk_driver);
        drivers.findViewById(R.id.btnHonk).performClick();
        RunDetailTest.toast("Run honked successfully");
        assertTrue(releases(7).get(0).getBoolean("IsHonk"));
    }

    // The carrier changes a confirmed run's drivers; the run waits for the new driver's confirmation.
    @Test
    public void carrierReopensWithAChosenResponder() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = RunDetailTest.detail("Confirmed", 3, null);
        shadowOf(tab).clickMenuItem(R.id.action_reopen);
        // The reopen menu item asks for confirmation first; the reopen screen starts only once it
        // is accepted.
        RunDetailTest.ok();
        ReopenRunDriverListActivity reopen = open(ReopenRunDriverListActivity.class, nextStarted(tab));
        ListView list = (ListView) reopen.findViewById(R.id.responded_listview);
        waitFor("the responders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chk_driver)).setChecked(true);
        reopen.findViewById(R.id.btnReopen).performClick();
        RunDetailTest.toast("Driver changed successfully");
        Intent next = nextStarted(reopen);
        assertEquals("Drivers", next.getStringExtra("position"));
        // After the change run 3 is Accepted again and its driver row is unconfirmed until the new
        // driver confirms.
        assertEquals("Accepted", RunDetailTest.status(3));
        assertFalse(RunDetailTest.runDriver(3).getBoolean("IsConfirmed"));
        open(RunDetailEditTabActivity.class, next);
    }

    // A driver who never responded is refused by the server, whose answer is shown.
    @Test
    public void reopenWithANonResponderIsRefused() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab tab = RunDetailTest.detail("Confirmed", 3, null);
        shadowOf(tab).clickMenuItem(R.id.action_reopen);
        RunDetailTest.ok();
        ReopenRunDriverListActivity reopen = open(ReopenRunDriverListActivity.class, nextStarted(tab));
        ListView list = (ListView) reopen.findViewById(R.id.responded_listview);
        waitFor("the responders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chk_driver)).setChecked(true);
        // The acceptance is cleared only after the responder list has loaded, so the screen still
        // offers the driver while the server sees no response and refuses.
        server.store.update("runReleases", 3, new JSONObject().put("RunAcceptedDate", JSONObject.NULL));
        reopen.findViewById(R.id.btnReopen).performClick();
        RunDetailTest.toast("Dana Driver has not responded to this run.");
        // The refused change leaves run 3 Filled.
        assertEquals("Filled", RunDetailTest.status(3));
    }
}
