/*
 * Robolectric tests of the run list screen against the test server's store: which RunIds each list
 * type shows for a carrier and a driver, paging, opening a run, and searching. The static helpers
 * are shared: runList opens a RunActivity for a "Type" extra, shown waits for the answer and reads
 * the RunIds off the adapter, and drawerEntry drives the navigation drawer. Several tests change
 * rows in server.store before opening a list, so the change is what the list is built from.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RunListTest extends AppTest {

    /** Clicks an entry of the drawer as the user does. */
    static Intent drawerEntry(MainActivity screen, String label) {
        ExpandableListView drawer = (ExpandableListView) screen.findViewById(R.id.left_drawer);
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (label.equals(drawer.getExpandableListAdapter().getChild(g, c))) {
                    // The group is expanded first because a collapsed group's children have no
                    // flat list position, so the click would not reach the child.
                    drawer.expandGroup(g);
                    drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return nextStarted(screen);
                }
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    static RunActivity runList(String type) {
        return open(RunActivity.class, new Intent(context(), RunActivity.class).putExtra("Type", type));
    }

    /** The RunIds the list shows once its answer has come. */
    static List<Integer> shown(RunActivity list) throws Exception {
        ListView view = (ListView) list.findViewById(R.id.main_listview);
        // Waits until rows arrive or the empty-record text shows, so lists expected to be empty
        // (as in the In Progress and Confirmed checks below) return an empty list instead of
        // waiting forever.
        waitFor("the list", () -> view.getAdapter().getCount() > 0
                || list.findViewById(R.id.text_record).getVisibility() == View.VISIBLE);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each adapter item is the run's JSONObject, so the order of ids is the order the
            // server returned them in.
            ids.add(((JSONObject) view.getAdapter().getItem(i)).getInt("RunId"));
        }
        return ids;
    }

    // The carrier's drawer "Unconfirmed" lists its runs not yet confirmed, with the cost to the carrier.
    @Test
    public void carrierListsUnconfirmedRunsFromTheDrawer() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunActivity paid = runList("Paid");
        // The carrier's Paid list holds only run 6; it serves as the screen whose drawer is
        // clicked.
        assertEquals(List.of(6), shown(paid));
        Intent started = drawerEntry(paid, "Unconfirmed");
        assertEquals("Pending", started.getStringExtra("Type"));
        RunActivity list = open(RunActivity.class, started);
        // Row 0 is run 1; the next test shows its cost is $400.0 without BBHCommission, so the
        // commission adds 40 to the $440.0 shown here.
        assertEquals(List.of(1, 2, 7), shown(list));
        ListView rows = (ListView) list.findViewById(R.id.main_listview);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("$440.0", ((TextView) row.findViewById(R.id.text_est_pay)).getText().toString());
        assertEquals("RA-1001 / R-1001", ((TextView) row.findViewById(R.id.text_run_ad_no)).getText().toString());
        assertEquals("UnConfirmed Run Detail List", ((TextView) list.findViewById(R.id.text_title)).getText().toString());
    }

    // More runs than a page: Next follows the absolute nextPage link, Previous comes back.
    @Test
    public void pagesThroughTheLinks() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        for (int i = 0; i < 4; i++) {
            // Copied through toString so removing RunId leaves the stored run 7 as it is; the
            // store then gives each insert a new id, which the next assertion expects to begin at
            // 8 and 9.
            JSONObject copy = new JSONObject(server.store.get("runs", 7).toString());
            copy.remove("RunId");
            server.store.insert("runs", copy);
        }
        RunActivity list = runList("Pending");
        // Three pending runs plus four copies make seven; the first page shows five (1, 2, 7, 8,
        // 9) with no Previous button.
        assertEquals(List.of(1, 2, 7, 8, 9), shown(list));
        assertEquals(View.GONE, list.findViewById(R.id.btn_previous).getVisibility());
        list.findViewById(R.id.btn_next).performClick();
        ListView view = (ListView) list.findViewById(R.id.main_listview);
        // The second page holds the remaining two, and being the last page it hides Next.
        waitFor("page 2", () -> view.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.btn_next).getVisibility());
        list.findViewById(R.id.btn_previous).performClick();
        waitFor("page 1 again", () -> view.getAdapter().getCount() == 5);
    }

    // A carrier opening an unconfirmed run lands on its Drivers tab.
    @Test
    public void carrierOpensAPendingRunOnItsDrivers() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunActivity list = runList("Pending");
        shown(list);
        ListView view = (ListView) list.findViewById(R.id.main_listview);
        // Position 1 of the list [1, 2, 7] is run 2, which the detail intent's jsonObject must
        // carry.
        view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
        Intent detail = nextStarted(list);
        assertEquals(RunDetailTab.class.getName(), detail.getComponent().getClassName());
        assertEquals("Pending", detail.getStringExtra("From"));
        assertEquals("Drivers", detail.getStringExtra("position"));
        assertEquals(2, new JSONObject(detail.getStringExtra("jsonObject")).getInt("RunId"));
    }

    // Search from the list, by run AD number; the result list is filtered by the server.
    @Test
    public void searchesByRunAdNumber() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunActivity list = runList("Pending");
        shown(list);
        shadowOf(list).clickMenuItem(R.id.action_search);
        Intent search = nextStarted(list);
        assertEquals("Pending", search.getStringExtra("From"));
        SearchRunActivity form = open(SearchRunActivity.class, search);
        ((EditText) form.findViewById(R.id.text_runad_no)).setText("RA-1001");
        // The search waits until all three spinners have a selection, since their choices load
        // separately from the form.
        waitFor("the spinners", () -> ((android.widget.Spinner) form.findViewById(R.id.team_run)).getSelectedItem() != null
                && ((android.widget.Spinner) form.findViewById(R.id.driver_type)).getSelectedItem() != null
                && ((android.widget.Spinner) form.findViewById(R.id.driver_class)).getSelectedItem() != null);
        form.findViewById(R.id.btnSearch).performClick();
        Intent result = nextStarted(form);
        // Only the filled field appears in the search string, as a query fragment the list appends
        // to its request.
        assertEquals("&RunADNumber=RA-1001", result.getStringExtra("Search"));
        assertEquals(List.of(1), shown(open(RunActivity.class, result)));
    }

    // The driver's lists follow the run's state, the driver's standing on it and its dates.
    @Test
    public void driverListsFollowTheRunLifeCycle() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // A driver sees one run per state, from run 1 pending through run 6 paid.
        assertEquals(List.of(1), shown(runList("Pending")));
        assertEquals(List.of(3), shown(runList("Confirmed")));
        assertEquals(List.of(4), shown(runList("InProgress")));
        assertEquals(List.of(5), shown(runList("Cancelled")));
        assertEquals(List.of(6), shown(runList("Paid")));
    }

    // The carrier's lists: a confirmed run moves from Confirmed to In Progress once it has started.
    @Test
    public void carrierRunMovesToInProgressAtItsStart() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        assertEquals(List.of(3), shown(runList("Confirmed")));
        // Setting a start time on confirmed run 3 is enough to move it out of Confirmed into In
        // Progress next to run 4.
        server.store.update("runs", 3, new JSONObject().put("RunStart", "2026-01-01T08:00:00"));
        assertEquals(List.of(3, 4), shown(runList("InProgress")));
        assertTrue(shown(runList("Confirmed")).isEmpty());
    }

    // A run whose driver's invoice is paid moves from In Progress to Paid.
    @Test
    public void runWithItsInvoicePaidIsPaid() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // A paid invoice for run 4's driver moves run 4 from In Progress to Paid, leaving In
        // Progress empty.
        server.store.insert("invoices", new JSONObject().put("RunId", 4).put("DriverId", 1).put("ClientId", 1)
                .put("PaidDate", "2026-02-10T10:00:00"));
        assertEquals(List.of(4, 6), shown(runList("Paid")));
        assertTrue(shown(runList("InProgress")).isEmpty());
    }

    // A run without its commission still shows the carrier its cost.
    @Test
    public void carrierSeesCostOfARunWithoutCommission() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Run 1 is the first Pending row, so its cost is read from row 0.
        server.store.get("runs", 1).remove("BBHCommission");
        RunActivity list = runList("Pending");
        shown(list);
        ListView rows = (ListView) list.findViewById(R.id.main_listview);
        assertEquals("$400.0", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_est_pay)).getText().toString());
    }

    // A search value with "&" reaches the server whole.
    @Test
    public void searchesByACityWithAnAmpersand() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // The store's run 1 gets the same city, so a whole, unsplit value is the only way run 1
        // comes back.
        server.store.get("runs", 1).getJSONObject("DropOffAddress").put("City", "Springfield & Chatham");
        SearchRunActivity form = open(SearchRunActivity.class, new Intent(context(), SearchRunActivity.class)
                .putExtra("From", "Pending").putExtra("Approved", true));
        ((EditText) form.findViewById(R.id.text_city)).setText("Springfield & Chatham");
        waitFor("the spinners", () -> ((android.widget.Spinner) form.findViewById(R.id.team_run)).getSelectedItem() != null
                && ((android.widget.Spinner) form.findViewById(R.id.driver_type)).getSelectedItem() != null
                && ((android.widget.Spinner) form.findViewById(R.id.driver_class)).getSelectedItem() != null);
        form.findViewById(R.id.btnSearch).performClick();
        assertEquals(List.of(1), shown(open(RunActivity.class, nextStarted(form))));
    }
}
