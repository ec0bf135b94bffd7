/*
 * Tests the honk screens a carrier opens from the driver list for one driver: lists of the
 * carrier's run ads and open runs, the search screen for each, and the honk menu action. honk
 * starts any of these screens with DriverId 1 and the driver's name, plus the Search query a
 * search screen produced, and for the two list screens waits until rows or the no-record text
 * appear. A search screen turns its fields into a query such as "&City=Columbus" and passes it to
 * its list. Honking checked ads stores runAdResponses records with IsHonked; honking checked runs
 * stores runReleases records with IsHonk. The scrolling tests check that a check mark follows the
 * item, not the recycled row view.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class HonkTest extends AppTest {

    /** A screen of this flow as the driver list's honk link and its successors start it. */
    static <T extends Activity> T honk(Class<T> type, String search) {
        // DriverId goes in as an Integer so that getIntExtra on the receiving side finds it; a
        // String extra would read as the default.
        Intent intent = new Intent(context(), type).putExtra("DriverId", Integer.valueOf(1)).putExtra("DriverName", "Dana Driver");
        if (search != null) {
            intent.putExtra("Search", search);
        }
        T screen = open(type, intent);
        // Only the two list screens load asynchronously; search screens are returned as soon as
        // they open.
        if (type == HonkRunAdActivity.class || type == HonkRunActivity.class) {
            // A search with no match shows text_record instead of rows, so either condition ends
            // the wait.
            waitFor("the list", () -> rows(screen) > 0 || screen.findViewById(R.id.text_record).getVisibility() == View.VISIBLE);
        }
        return screen;
    }

    /**
     * Counts the rows of the current page only.
     */
    static int rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.main_listview)).getAdapter().getCount();
    }

    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(screen); i++) {
            // Adapter items are JSONObjects; a row without RunTitle yields an empty string.
            titles.add(((JSONObject) ((ListView) screen.findViewById(R.id.main_listview)).getAdapter().getItem(i)).optString("RunTitle"));
        }
        return titles;
    }

    static void check(Activity screen, String title) {
        ListView list = (ListView) screen.findViewById(R.id.main_listview);
        // indexOf gives -1 for a title not listed and getView then fails, so the title must be on
        // the current page.
        int row = titles(screen).indexOf(title);
        ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.chk_run)).setChecked(true);
    }

    static String header(Activity screen) {
        return ((TextView) screen.findViewById(R.id.text_drivername)).getText().toString();
    }

    /**
     * The inserted run belongs to client 1 and is Open; RunNumber is "R-9" plus the title length,
     * so "Honk me" gets "R-97". The returned record carries the RunId assigned on insert.
     */
    static JSONObject openRun(String title) throws Exception {
        return server.store.insert("runs", new JSONObject().put("ClientId", 1).put("RunTitle", title).put("RunNumber", "R-9" + title.length())
                .put("RunStatus", new JSONObject().put("RunStatusName", "Open")).put("RunStart", "2030-09-01T08:00:00")
                .put("PickUpAddress", new JSONObject().put("City", "Springfield").put("StateCode", "IL")));
    }

    // The carrier's ads the driver is neither invited to nor applied to, under the driver's name.
    @Test
    public void listsAdsToHonkTheDriverTo() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdActivity screen = honk(HonkRunAdActivity.class, null);
        assertEquals("Driver : Dana Driver", header(screen));
        // Only the seeded ad qualifies, since the driver is neither invited to nor applied to it.
        assertEquals(List.of("Springfield to Chicago"), titles(screen));
    }

    // The next page keeps the driver in its link.
    @Test
    public void pagesThroughAdsToHonk() throws Exception {
        // Eleven copies of ad 1 plus the original make twelve ads, two more than a page of ten.
        for (int i = 0; i < 11; i++) {
            // Copied through toString so the stored ad stays unchanged; RunADId is removed so the
            // store assigns a new id.
            JSONObject copy = new JSONObject(server.store.find("runAds", 1).toString());
            copy.remove("RunADId");
            server.store.insert("runAds", copy.put("RunTitle", "Copy " + i));
        }
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdActivity screen = honk(HonkRunAdActivity.class, null);
        assertEquals(10, rows(screen));
        screen.findViewById(R.id.btn_next).performClick();
        // Page two holds the two last copies.
        waitFor("page 2", () -> rows(screen) == 2);
        assertEquals(List.of("Copy 9", "Copy 10"), titles(screen));
    }

    // Search opens the search screen for the same driver.
    @Test
    public void searchMenuKeepsTheDriver() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdActivity screen = honk(HonkRunAdActivity.class, null);
        // clickMenuItem runs the screen's options-item handling as a real menu tap would.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        Intent search = nextStarted(screen);
        assertEquals(HonkRunAdSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("DriverId", 0));
        assertEquals("Dana Driver", search.getStringExtra("DriverName"));
    }

    // Honking the checked ad invites the driver and puts it out to them.
    @Test
    public void honksTheDriverToCheckedAds() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdActivity screen = honk(HonkRunAdActivity.class, null);
        check(screen, "Springfield to Chicago");
        shadowOf(screen).clickMenuItem(R.id.action_honk);
        waitFor("the toast", () -> "Driver Honked successfully".equals(ShadowToast.getTextOfLatestToast()));
        // first returns null when no record matches, so a missing response fails on the next line.
        JSONObject response = server.store.first("runAdResponses", x -> x.optInt("RunADId") == 1 && x.optInt("DriverId") == 1);
        assertTrue(response.getBoolean("IsHonked"));
        // Honking also puts the ad out, turning its status to Posted.
        assertEquals("Posted", server.store.find("runAds", 1).getJSONObject("RunStatus").getString("RunStatusName"));
    }

    // Nothing checked is refused.
    @Test
    public void honkNeedsAnAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdActivity screen = honk(HonkRunAdActivity.class, null);
        shadowOf(screen).clickMenuItem(R.id.action_honk);
        // With nothing checked, the toast is shown at once and no request is made.
        assertEquals("Select Runs to Honk", ShadowToast.getTextOfLatestToast());
    }

    // The search screen picks and clears a date, and opens the list with the filters it builds.
    @Test
    public void adSearchFiltersTheList() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdSearchActivity search = honk(HonkRunAdSearchActivity.class, null);
        assertEquals("Driver : Dana Driver", header(search));
        search.findViewById(R.id.text_start_date).performClick();
        // Tapping the start-date field opens a DatePickerDialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so month index 2 appears as 03 in the field.
        picker.updateDate(2030, 2, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date listener's posted work update the field.
        idle();
        assertEquals("03/02/2030", ((EditText) search.findViewById(R.id.text_start_date)).getText().toString());
        // btnRemove clears the date, so it adds nothing to the query.
        search.findViewById(R.id.btnRemove).performClick();
        assertEquals("", ((EditText) search.findViewById(R.id.text_start_date)).getText().toString());
        ((EditText) search.findViewById(R.id.text_city)).setText("Columbus");
        search.findViewById(R.id.btnSearch).performClick();
        Intent list = nextStarted(search);
        assertEquals(HonkRunAdActivity.class.getName(), list.getComponent().getClassName());
        // Only the filled City field goes into the query, in "&Key=Value" form.
        assertEquals("&City=Columbus", list.getStringExtra("Search"));
        HonkRunAdActivity filtered = honk(HonkRunAdActivity.class, list.getStringExtra("Search"));
        // No stored ad matches Columbus, so the filtered list shows text_record.
        assertEquals(View.VISIBLE, filtered.findViewById(R.id.text_record).getVisibility());
    }

    // A title with "&" reaches the server whole.
    @Test
    public void adSearchKeepsAnAmpersand() throws Exception {
        // Renames stored ad 1 to "Fish & Chips" in place, then copies it; the copy becomes "Fish
        // pie".
        JSONObject copy = new JSONObject(server.store.find("runAds", 1).put("RunTitle", "Fish & Chips").toString());
        copy.remove("RunADId");
        server.store.insert("runAds", copy.put("RunTitle", "Fish pie"));
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdSearchActivity search = honk(HonkRunAdSearchActivity.class, null);
        ((EditText) search.findViewById(R.id.text_run_title)).setText("Fish & Chips");
        search.findViewById(R.id.btnSearch).performClick();
        HonkRunAdActivity filtered = honk(HonkRunAdActivity.class, nextStarted(search).getStringExtra("Search"));
        // Both titles share "Fish ", so a list holding only "Fish & Chips" shows the whole title,
        // ampersand included, was matched.
        assertEquals(List.of("Fish & Chips"), titles(filtered));
    }

    // The carrier's runs open for drivers are listed, under the driver's name.
    @Test
    public void listsOpenRunsToHonk() throws Exception {
        openRun("Honk me");
        // A run with status New is not offered for honking.
        server.store.insert("runs", new JSONObject().put("ClientId", 1).put("RunTitle", "Not out yet")
                .put("RunStatus", new JSONObject().put("RunStatusName", "New")));
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunActivity screen = honk(HonkRunActivity.class, null);
        assertEquals("Driver : Dana Driver", header(screen));
        assertTrue(titles(screen).contains("Honk me"));
        assertFalse(titles(screen).contains("Not out yet"));
    }

    // Next pages through the runs.
    @Test
    public void pagesThroughRunsToHonk() throws Exception {
        // Eleven new open runs are more than a page of ten, so page two exists.
        for (int i = 0; i < 11; i++) {
            openRun("Open run " + i);
        }
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunActivity screen = honk(HonkRunActivity.class, null);
        assertEquals(10, rows(screen));
        screen.findViewById(R.id.btn_next).performClick();
        // Page two has fewer than ten rows, and moving on makes the previous button visible.
        waitFor("page 2", () -> rows(screen) < 10);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_previous).getVisibility());
    }

    // The checked run gets a honk release for the driver; search keeps the driver.
    @Test
    public void honksTheDriverToCheckedRuns() throws Exception {
        JSONObject run = openRun("Honk me");
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunActivity screen = honk(HonkRunActivity.class, null);
        check(screen, "Honk me");
        shadowOf(screen).clickMenuItem(R.id.action_honk);
        waitFor("the toast", () -> "Driver Honked successfully".equals(ShadowToast.getTextOfLatestToast()));
        // RunId comes from the record returned by openRun.
        JSONObject release = server.store.first("runReleases", x -> x.optInt("RunId") == run.optInt("RunId") && x.optInt("DriverId") == 1);
        assertTrue(release.getBoolean("IsHonk"));
        shadowOf(screen).clickMenuItem(R.id.action_search);
        Intent search = nextStarted(screen);
        assertEquals(HonkRunSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("DriverId", 0));
    }

    // The run search builds its filters and the list applies them.
    @Test
    public void runSearchFiltersTheList() throws Exception {
        openRun("Honk me");
        openRun("Other run");
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunSearchActivity search = honk(HonkRunSearchActivity.class, null);
        assertEquals("Driver : Dana Driver", header(search));
        ((EditText) search.findViewById(R.id.text_run_title)).setText("honk");
        search.findViewById(R.id.text_start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 8 is the ninth month, matching the start day openRun gives every run.
        picker.updateDate(2030, 8, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        search.findViewById(R.id.btnSearch).performClick();
        Intent list = nextStarted(search);
        // The run search names its title key runTitle and its date key RunStart, writing the date
        // month first.
        assertEquals("&runTitle=honk&RunStart=09/01/2030", list.getStringExtra("Search"));
        HonkRunActivity filtered = honk(HonkRunActivity.class, list.getStringExtra("Search"));
        // "honk" matches "Honk me" regardless of case, while "Other run" is left out.
        assertEquals(List.of("Honk me"), titles(filtered));
    }

    // A title with "&" reaches the server whole.
    @Test
    public void runSearchKeepsAnAmpersand() throws Exception {
        openRun("Fish & Chips");
        openRun("Fish pie");
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunSearchActivity search = honk(HonkRunSearchActivity.class, null);
        ((EditText) search.findViewById(R.id.text_run_title)).setText("Fish & Chips");
        search.findViewById(R.id.btnSearch).performClick();
        HonkRunActivity filtered = honk(HonkRunActivity.class, nextStarted(search).getStringExtra("Search"));
        assertEquals(List.of("Fish & Chips"), titles(filtered));
    }

    /** Checks the row of the title, then reuses its view for another row, as scrolling does. */
    static void checkAndScroll(Activity screen, String title) {
        // Needs at least two rows, since the reused view is bound to another row.
        ListView list = (ListView) screen.findViewById(R.id.main_listview);
        int row = titles(screen).indexOf(title);
        // A fresh view for the row, with no recycled view passed in.
        View view = list.getAdapter().getView(row, null, list);
        ((CheckBox) view.findViewById(R.id.chk_run)).setChecked(true);
        // Passes the checked view back as convertView for another row, row 1 or row 0, as
        // scrolling would; a check kept only on the view would then be lost or moved.
        list.getAdapter().getView(row == 0 ? 1 : 0, view, list);
    }

    // A checked run stays checked when its row is reused while scrolling.
    @Test
    public void checkedRunSurvivesScrolling() throws Exception {
        JSONObject run = openRun("Honk me");
        // A second run gives checkAndScroll another row to rebind the view to.
        openRun("Other run");
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunActivity screen = honk(HonkRunActivity.class, null);
        checkAndScroll(screen, "Honk me");
        shadowOf(screen).clickMenuItem(R.id.action_honk);
        waitFor("the toast", () -> "Driver Honked successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store.first("runReleases", x -> x.optInt("RunId") == run.optInt("RunId") && x.optInt("DriverId") == 1).getBoolean("IsHonk"));
    }

    // A checked ad stays checked when its row is reused while scrolling.
    @Test
    public void checkedAdSurvivesScrolling() throws Exception {
        JSONObject copy = new JSONObject(server.store.find("runAds", 1).toString());
        copy.remove("RunADId");
        // A second ad gives checkAndScroll another row to rebind the view to.
        server.store.insert("runAds", copy.put("RunTitle", "Copy"));
        approvedAs("carrier@example.com", "Carrier#2026");
        HonkRunAdActivity screen = honk(HonkRunAdActivity.class, null);
        checkAndScroll(screen, "Springfield to Chicago");
        shadowOf(screen).clickMenuItem(R.id.action_honk);
        waitFor("the toast", () -> "Driver Honked successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store.first("runAdResponses", x -> x.optInt("RunADId") == 1 && x.optInt("DriverId") == 1).getBoolean("IsHonked"));
    }
}
