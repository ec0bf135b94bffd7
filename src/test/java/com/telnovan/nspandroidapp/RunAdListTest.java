/*
 * Robolectric tests for the run ad list screen, RunAdListActivity. Each test signs in as a seeded
 * user with approvedAs, then opens the screen through list with a list type, an approval flag and
 * an optional search suffix. The helpers rows, titles and tapRow all read the same main_listview
 * adapter, so they only make sense once list has returned. Rows come back as the JSONObjects the
 * adapter holds, and their RunTitle fields are compared with the server's seeded store. Some tests
 * change that store before opening the screen.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class RunAdListTest extends AppTest {

    /**
     * The screen reads three extras from this Intent: Type names the list and Approved gives the
     * user's approval state. Search is added only when it is non-null, so a null search leaves the
     * extra absent rather than empty.
     */
    static RunAdListActivity list(String type, boolean approved, String search) {
        Intent intent = new Intent(context(), RunAdListActivity.class).putExtra("Type", type).putExtra("Approved", approved);
        if (search != null) {
            intent.putExtra("Search", search);
        }
        RunAdListActivity screen = open(RunAdListActivity.class, intent);
        // The condition holds once the screen is still alive and either has rows or shows
        // text_record, the view a search with no matches leaves visible. The isFinishing test
        // keeps a screen that closed itself from passing.
        waitFor("the list", () -> !screen.isFinishing() && (rows(screen) > 0
                || screen.findViewById(R.id.text_record).getVisibility() == View.VISIBLE));
        return screen;
    }

    /**
     * A null adapter counts as zero rows, so the wait in list can test this before the first load
     * has set an adapter.
     */
    static int rows(RunAdListActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.main_listview)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Reads RunTitle from each adapter item in adapter order; optString gives an empty string for
     * an item without a title instead of throwing.
     */
    static List<String> titles(RunAdListActivity screen) {
        List<String> titles = new ArrayList<>();
        ListView view = (ListView) screen.findViewById(R.id.main_listview);
        for (int i = 0; i < rows(screen); i++) {
            titles.add(((JSONObject) view.getAdapter().getItem(i)).optString("RunTitle"));
        }
        return titles;
    }

    /**
     * The row view is built fresh from the adapter, and position is passed as both position and
     * id, so the click listener gets the same index whichever one it reads.
     */
    static void tapRow(RunAdListActivity screen, int position) {
        ListView view = (ListView) screen.findViewById(R.id.main_listview);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    // The carrier's "Unposted Ad" list shows the ad not yet posted, with its row filled in.
    @Test
    public void carrierSeesUnpostedAds() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Type Unposted with Approved true; the heading check shows the title text follows the
        // Type extra.
        RunAdListActivity screen = list("Unposted", true, null);
        assertEquals(List.of("Springfield to Chicago"), titles(screen));
        assertEquals("Unposted Ad List", ((TextView) screen.findViewById(R.id.text_title)).getText().toString());
        ListView view = (ListView) screen.findViewById(R.id.main_listview);
        // getView with a null convertView inflates a new row, so the fields checked below are what
        // the adapter binds for item 0.
        View row = view.getAdapter().getView(0, null, view);
        assertEquals("Acme Freight", ((TextView) row.findViewById(R.id.text_company)).getText().toString());
        assertEquals("RA-1001", ((TextView) row.findViewById(R.id.text_run_ad_no)).getText().toString());
    }

    // A driver's row for an ad without estimated pay shows $0.0 instead of failing.
    @Test
    public void adWithoutEstimatedPayStillShows() throws Exception {
        // The field is removed from ad 2 in the store before the screen opens, so the adapter
        // binds a row whose JSON lacks it; the expected text shows it is read as zero.
        server.store.find("runAds", 2).remove("EstimatedPayPerDriver");
        approvedAs("driver@example.com", "Driver#2026");
        RunAdListActivity screen = list("Dashboard", true, null);
        ListView view = (ListView) screen.findViewById(R.id.main_listview);
        View row = view.getAdapter().getView(0, null, view);
        assertEquals("$0.0", ((TextView) row.findViewById(R.id.text_est_pay)).getText().toString());
    }

    // Each list holds the ads whose state and the user's responses put them there.
    @Test
    public void listsFollowTheAdsStateForEachRole() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        assertEquals(List.of("Indianapolis round trip", "St. Louis team run"), titles(list("Dashboard", true, null)));
        assertEquals(List.of("St. Louis team run"), titles(list("Applied", true, null)));
        assertEquals(List.of("Indianapolis round trip"), titles(list("MyHonks", true, null)));
        // This driver has no cancelled ads, so the list ends on the empty message rather than on
        // rows.
        assertEquals(0, rows(list("CancelledAd", true, null)));
        approvedAs("carrier@example.com", "Carrier#2026");
        assertEquals(List.of("Indianapolis round trip", "St. Louis team run"), titles(list("Posted", true, null)));
        assertEquals(List.of("St. Louis team run"), titles(list("Applied", true, null)));
        assertEquals(List.of("Columbus run"), titles(list("CancelledAd", true, null)));
        // A carrier with no ads of its own sees an empty Posted list, so Posted is filtered per
        // carrier.
        approvedAs("newcarrier@example.com", "Carrier#2026");
        assertEquals(0, rows(list("Posted", true, null)));
    }

    // Next loads the second page from the server's link and Previous comes back.
    @Test
    public void pagesThroughPostedAds() throws Exception {
        // Five copies of ad 2 are inserted without RunADId, leaving the store to assign ids. With
        // the two seeded posted ads that makes seven, shown as five on page one and two on page
        // two, which are Extra 3 and Extra 4.
        for (int i = 0; i < 5; i++) {
            JSONObject copy = new JSONObject(server.store.find("runAds", 2).toString());
            copy.remove("RunADId");
            copy.put("RunTitle", "Extra " + i);
            server.store.insert("runAds", copy);
        }
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdListActivity screen = list("Posted", true, null);
        assertEquals(5, rows(screen));
        // Next is visible only while another page exists; on the last page it is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_next).getVisibility());
        screen.findViewById(R.id.btn_next).performClick();
        waitFor("page 2", () -> rows(screen) == 2);
        assertEquals(List.of("Extra 3", "Extra 4"), titles(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_next).getVisibility());
        screen.findViewById(R.id.btn_previous).performClick();
        // Previous must bring back the full first page of five rows.
        waitFor("page 1", () -> rows(screen) == 5);
    }

    // Tapping an ad opens its view with the list type and the row's JSON.
    @Test
    public void tappingAnAdOpensIt() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Item 0 of the driver's Applied list is ad 3. The started Intent carries the list type as
        // From and the whole row JSON as a string under jsonObject.
        RunAdListActivity screen = list("Applied", true, null);
        tapRow(screen, 0);
        Intent opened = nextStarted(screen);
        assertEquals(RunAdViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Applied", opened.getStringExtra("From"));
        assertEquals(3, new JSONObject(opened.getStringExtra("jsonObject")).getInt("RunADId"));
    }

    // An unapproved user's lounge row offers the profile instead of the ad.
    @Test
    public void unapprovedDriverIsSentToTheProfile() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // With Approved false a tap shows a dialog instead of opening the ad; its OK button opens
        // the profile at the Personal section.
        RunAdListActivity screen = list("Dashboard", false, null);
        tapRow(screen, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_OK).performClick();
        Intent opened = nextStarted(screen);
        assertEquals(DriverProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Personal", opened.getStringExtra("position"));
    }

    // Search opens the quick search on the lounge and the advanced search elsewhere.
    @Test
    public void searchMenuOpensTheSearchForTheListType() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Both lists use the same menu item id but start different search screens, and only the
        // non-lounge one passes From.
        RunAdListActivity lounge = list("Dashboard", true, null);
        shadowOf(lounge).clickMenuItem(R.id.action_search);
        assertEquals(DashboardSearchActivity.class.getName(), nextStarted(lounge).getComponent().getClassName());
        RunAdListActivity applied = list("Applied", true, null);
        shadowOf(applied).clickMenuItem(R.id.action_search);
        Intent opened = nextStarted(applied);
        assertEquals(SearchRunActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Applied", opened.getStringExtra("From"));
    }

    // Filters the searches append: keyword, location, team run and job types narrow the list.
    @Test
    public void searchFiltersNarrowTheList() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Each suffix starts with an ampersand to be appended to the request. Keyword and Location
        // together leave only the team run, and IsTeamRun=false with JobType 1,2 leaves only the
        // round trip.
        assertEquals(List.of("St. Louis team run"), titles(list("Dashboard", true, "&Keyword=reefer&Location=IL")));
        assertEquals(List.of("Indianapolis round trip"), titles(list("Dashboard", true, "&IsTeamRun=false&JobType=1,2")));
        // A filter that matches nothing shows text_record, and its adapter is empty or null, both
        // of which rows counts as zero.
        RunAdListActivity none = list("Dashboard", true, "&RunStart=06/01/2030");
        assertEquals(View.VISIBLE, none.findViewById(R.id.text_record).getVisibility());
        assertTrue(titles(none).isEmpty());
    }
}
