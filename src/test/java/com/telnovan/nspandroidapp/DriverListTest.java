/*
 * Exercises the carrier's driver list: paging, a search with no match, the search menu, and the
 * actions on each row. list opens the screen with the Approved flag and an optional Search value,
 * then waits for the first page. rows and row read the list's adapter directly, and row binds one
 * row view as the list would. Tests use the approved carrier, except the one that checks an
 * unapproved carrier through loggedInAs.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class DriverListTest extends AppTest {

    /** The carrier's driver list as the drawer opens it, with its first page loaded. */
    static DriverListActivity list(boolean approved, String search) {
        Intent intent = new Intent(context(), DriverListActivity.class).putExtra("Approved", approved);
        if (search != null) {
            intent.putExtra("Search", search);
        }
        DriverListActivity list = open(DriverListActivity.class, intent);
        // Waits for either rows or the text_record notice, because an empty result shows the
        // notice instead of rows. Waiting for rows alone would never end in
        // searchWithNoMatchShowsNoRecords.
        waitFor("the first page", () -> rows(list) > 0 || list.findViewById(R.id.text_record).getVisibility() == View.VISIBLE);
        return list;
    }

    static int rows(DriverListActivity list) {
        return ((ListView) list.findViewById(R.id.main_listview)).getAdapter().getCount();
    }

    /** The row the list shows for one position, as the app binds it. */
    static View row(DriverListActivity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.main_listview);
        // Passing no convertView has the adapter build and bind a fresh view for that position.
        return view.getAdapter().getView(position, null, view);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void driversArePagedFiveAtATime() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DriverListActivity list = list(true, null);
        // The first page holds five drivers and hides the previous button.
        assertEquals(5, rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_next).getVisibility());
        View first = row(list, 0);
        assertEquals("1", text(first, R.id.text_name));
        assertEquals("Springfield, IL", text(first, R.id.text_location));
        assertEquals("Dry Van, Forklift", text(first, R.id.text_se));
        assertEquals("Company Driver", text(first, R.id.text_type));

        list.findViewById(R.id.btn_next).performClick();
        // The second page holds the last three drivers, starting at "24". Next is hidden there and
        // previous is shown.
        waitFor("the second page", () -> rows(list) == 3);
        assertEquals("24", text(row(list, 0), R.id.text_name));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    public void searchWithNoMatchShowsNoRecords() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Search is passed as a JSON string holding the keyword and FromSearch 1.
        DriverListActivity list = list(true, "{\"Keyword\":\"Nobody\",\"FromSearch\":1}");
        assertEquals(0, rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.text_record).getVisibility());
    }

    @Test
    public void searchMenuOpensTheDriverSearch() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DriverListActivity list = list(true, null);
        shadowOf(list).clickMenuItem(R.id.action_search);
        Intent search = nextStarted(list);
        assertEquals(DashboardDriverSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search menu passes the Approved flag on to the search screen.
        assertTrue(search.getExtras().getBoolean("Approved"));
    }

    @Test
    public void viewInfoOpensTheQuickView() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DriverListActivity list = list(true, null);
        View first = row(list, 0);
        // A finished driver shows "View Info". The quick view gets DriverId as the string "1",
        // From "DriverList", EntityId "0" and the row's driver as JSON.
        assertEquals("View Info", text(first, R.id.text_link));
        first.findViewById(R.id.text_link).performClick();
        Intent quickView = nextStarted(list);
        assertEquals(DriverQuickViewActivity.class.getName(), quickView.getComponent().getClassName());
        assertEquals("1", quickView.getStringExtra("DriverId"));
        assertEquals("DriverList", quickView.getStringExtra("From"));
        assertEquals("0", quickView.getStringExtra("EntityId"));
        assertEquals("Dana", new JSONObject(quickView.getStringExtra("jsonObject")).getString("FirstName"));
    }

    @Test
    public void unfinishedDriverIsAskedToCompleteTheProfile() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DriverListActivity list = list(true, null);
        View second = row(list, 1);
        // The second driver is "In Process" and has no honk link. Clicking its link and confirming
        // sends user 2 a notice that begins with "Acme Freight".
        assertEquals("In Process", text(second, R.id.text_link));
        assertEquals(View.GONE, second.findViewById(R.id.text_honk).getVisibility());
        second.findViewById(R.id.text_link).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
        waitFor("the notice", () -> !server.store.where("communicationLogs", l -> l.optInt("UserId") == 2).isEmpty());
        List<JSONObject> notices = server.store.where("communicationLogs", l -> l.optInt("UserId") == 2);
        assertTrue(notices.get(0).getString("AppNotificationContent").startsWith("Acme Freight"));
    }

    @Test
    public void unapprovedCarrierIsSentToItsProfile() throws Exception {
        // Logs in without approval and opens the list with Approved false. The honk link is then
        // hidden, and confirming the row link's dialog sends the carrier to its own profile.
        loggedInAs("newcarrier@example.com", "Carrier#2026");
        DriverListActivity list = list(false, null);
        View first = row(list, 0);
        assertEquals(View.GONE, first.findViewById(R.id.text_honk).getVisibility());
        first.findViewById(R.id.text_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_OK).performClick();
        assertEquals(CarrierProfileActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void honkOpensTheRunAdPicker() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DriverListActivity list = list(true, null);
        // Honk passes DriverId as an int and the driver's full name, while the quick view passes
        // the id as a string.
        row(list, 0).findViewById(R.id.text_honk).performClick();
        Intent honk = nextStarted(list);
        assertEquals(HonkRunAdSearchActivity.class.getName(), honk.getComponent().getClassName());
        assertEquals(1, honk.getIntExtra("DriverId", 0));
        assertEquals("Dana Driver", honk.getStringExtra("DriverName"));
    }
}
