/*
 * Drives the two run-ad search screens under Robolectric. It checks both the query they hand on
 * and what the fake server returns for it. The dashboard quick search and the advanced search each
 * start the run-ad list with a Search extra, a string of &-joined filters. The tests feed that
 * string back to RunAdListTest's list helper to check which titles match. Further tests cover
 * saving a named search into the server store, loading one back into the form, refusing an empty
 * save and clearing picked dates. Each of those first calls advanced() so the spinners and
 * job-type rows exist before any field is touched.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RunSearchTest extends AppTest {

    /**
     * Builds the launch intent both search screens take: From names the list the search belongs
     * to, such as Dashboard or Posted, and Approved is always set true here.
     */
    static Intent from(Class<?> type, String list) {
        return new Intent(context(), type).putExtra("From", list).putExtra("Approved", true);
    }

    /** The advanced search as a run-ad list's search menu opens it, its lookups loaded. */
    static SearchRunActivity advanced(String list) {
        SearchRunActivity search = open(SearchRunActivity.class, from(SearchRunActivity.class, list));
        // The form counts as ready only when both driver spinners hold more than one entry, the
        // saved-search spinner holds at least one and the form holds exactly three job-type rows.
        // Steps that use getChildAt(2) or select saved search 1 rely on this.
        waitFor("the form", () -> ((Spinner) search.findViewById(R.id.driver_class)).getCount() > 1
                && ((Spinner) search.findViewById(R.id.driver_type)).getCount() > 1
                && ((Spinner) search.findViewById(R.id.search_list)).getCount() > 0
                && ((LinearLayout) search.findViewById(R.id.linearLayoutForm)).getChildCount() == 3);
        return search;
    }

    /**
     * Works on EditText fields too, since EditText extends TextView.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void pickDate(android.app.Activity screen, int id, int year, int month, int day) {
        screen.findViewById(id).performClick();
        // The click is expected to have opened a DatePickerDialog, which this cast relies on.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so a call with month 4 sets index 3, April; callers
        // pass one-based months.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() follows the click so the caller's reads see the picked date.
        idle();
    }

    // The lounge's quick search finds ads by keyword posted within the chosen days.
    @Test
    public void quickSearchFindsRecentAdsByKeyword() throws Exception {
        // Stamps ad 3 as posted at the current local time, so it falls inside the seven-day window
        // chosen below on whatever day the test runs.
        server.store.find("runAds", 3).put("PostedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        approvedAs("driver@example.com", "Driver#2026");
        DashboardSearchActivity search = open(DashboardSearchActivity.class, from(DashboardSearchActivity.class, "Dashboard"));
        // The posted-within spinner must hold its four slots before position 2 can be selected;
        // position 2 becomes PostedWithin=7 in the asserted query.
        waitFor("the posted-within slots", () -> ((Spinner) search.findViewById(R.id.postedin)).getCount() == 4);
        ((EditText) search.findViewById(R.id.text_keyword)).setText("team");
        ((Spinner) search.findViewById(R.id.postedin)).setSelection(2);
        search.findViewById(R.id.btnSearch).performClick();
        Intent list = nextStarted(search);
        assertEquals(RunAdListActivity.class.getName(), list.getComponent().getClassName());
        // Each filter is appended as &Name=value, so the query string starts with an ampersand.
        assertEquals("&Keyword=team&PostedWithin=7", list.getStringExtra("Search"));
        // Replays the query against the server as the Dashboard list would and expects exactly one
        // matching ad.
        assertEquals(List.of("St. Louis team run"), RunAdListTest.titles(RunAdListTest.list("Dashboard", true, list.getStringExtra("Search"))));
    }

    // A keyword with "&" reaches the server whole.
    @Test
    public void quickSearchKeepsAnAmpersand() throws Exception {
        // Two titles share the word Fish, so a keyword cut off at the & would return both ads.
        server.store.find("runAds", 2).put("RunTitle", "Fish pie");
        server.store.find("runAds", 3).put("RunTitle", "Fish & Chips");
        approvedAs("driver@example.com", "Driver#2026");
        DashboardSearchActivity search = open(DashboardSearchActivity.class, from(DashboardSearchActivity.class, "Dashboard"));
        ((EditText) search.findViewById(R.id.text_keyword)).setText("Fish & Chips");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(List.of("Fish & Chips"), RunAdListTest.titles(RunAdListTest.list("Dashboard", true, nextStarted(search).getStringExtra("Search"))));
    }

    // The advanced search is one tap away.
    @Test
    public void quickSearchOpensTheAdvancedOne() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DashboardSearchActivity search = open(DashboardSearchActivity.class, from(DashboardSearchActivity.class, "Dashboard"));
        search.findViewById(R.id.btnAdvSearch).performClick();
        Intent advanced = nextStarted(search);
        assertEquals(SearchRunActivity.class.getName(), advanced.getComponent().getClassName());
        // From is handed on unchanged, so the advanced search knows it serves the Dashboard list.
        assertEquals("Dashboard", advanced.getStringExtra("From"));
    }

    // The advanced search filters the list it came from by place, team and job type.
    @Test
    public void advancedSearchFiltersTheList() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchRunActivity search = advanced("Posted");
        ((EditText) search.findViewById(R.id.text_city)).setText("Springfield");
        ((Spinner) search.findViewById(R.id.team_run)).setSelection(1);
        ((CheckBox) ((LinearLayout) search.findViewById(R.id.linearLayoutForm)).getChildAt(2).findViewById(R.id.chk_dist_list)).setChecked(true);
        // Team-run position 1 becomes IsTeamRun=true, and the box in the third job-type row (index
        // 2) becomes JobType=3.
        search.findViewById(R.id.btnSearch).performClick();
        Intent list = nextStarted(search);
        // The list receives the search's From value as its Type.
        assertEquals("Posted", list.getStringExtra("Type"));
        assertEquals("&City=Springfield&IsTeamRun=true&JobType=3", list.getStringExtra("Search"));
        assertEquals(List.of("St. Louis team run"), RunAdListTest.titles(RunAdListTest.list("Posted", true, list.getStringExtra("Search"))));
    }

    // A named search is saved as a run-ad search and offered in the list.
    @Test
    public void savesARunAdSearch() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchRunActivity search = advanced("Posted");
        ((EditText) search.findViewById(R.id.text_state)).setText("MO");
        search.findViewById(R.id.btnSaveSearch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_name)).setText("Missouri runs");
        dialog.findViewById(R.id.btn_save).performClick();
        // The saved-search spinner grows from one entry to two once the save has reached the
        // server.
        waitFor("the saved search in the list", () -> ((Spinner) search.findViewById(R.id.search_list)).getCount() == 2);
        // The store holds no searches before this test, so index 0 is the one just saved; its form
        // values sit as a JSON string inside SearchJson.
        JSONObject saved = server.store.all("searches").get(0);
        // The test expects entity type 16 for a search saved from the run-ad form.
        assertEquals(16, saved.getInt("EntityTypeId"));
        assertEquals("MO", new JSONObject(saved.getString("SearchJson")).getString("StateCode"));
    }

    // An empty form is not saved.
    @Test
    public void emptySearchIsNotSaved() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchRunActivity search = advanced("Posted");
        search.findViewById(R.id.btnSaveSearch).performClick();
        // The refusal is shown as a toast, and nothing reaches the store.
        assertEquals("Select search values to save", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.all("searches").isEmpty());
    }

    // Choosing a saved search fills the form.
    @Test
    public void loadsASavedSearch() throws Exception {
        // Seeds a search with every form field present, nulls included, so spinner position 1,
        // after the first entry, selects it.
        server.store.insert("searches", new JSONObject().put("UserId", 3).put("SearchName", "Indy").put("EntityTypeId", 16)
                .put("SearchJson", "{\"RunAdNumber\":null,\"ClientName\":null,\"DriverClassId\":null,\"DriverTypeId\":null,"
                        + "\"City\":\"Indianapolis\",\"ZipCode\":null,\"StateCode\":\"IN\",\"RunStart\":null,\"RunEnd\":null,"
                        + "\"IsTeamRun\":false,\"Radius\":null,\"JobType\":\"2\"}"));
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchRunActivity search = advanced("Posted");
        ((Spinner) search.findViewById(R.id.search_list)).setSelection(1);
        waitFor("the loaded search", () -> text(search, R.id.text_city).equals("Indianapolis"));
        assertEquals("IN", text(search, R.id.text_state));
        // IsTeamRun false maps to team-run position 2, where true was position 1 in the filter
        // test.
        assertEquals(2, ((Spinner) search.findViewById(R.id.team_run)).getSelectedItemPosition());
        // JobType "2" ticks the second job-type row, index 1.
        assertTrue(((CheckBox) ((LinearLayout) search.findViewById(R.id.linearLayoutForm)).getChildAt(1).findViewById(R.id.chk_dist_list)).isChecked());
    }

    // Picked dates can be cleared again.
    @Test
    public void datesCanBeCleared() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchRunActivity search = advanced("Posted");
        // Months are passed one-based here and shown back as MM/dd/yyyy.
        pickDate(search, R.id.text_start_date, 2030, 4, 1);
        pickDate(search, R.id.text_end_date, 2030, 4, 30);
        assertEquals("04/01/2030", text(search, R.id.text_start_date));
        assertEquals("04/30/2030", text(search, R.id.text_end_date));
        // btnRemove clears the start date and btnRemoveed the end date.
        search.findViewById(R.id.btnRemove).performClick();
        search.findViewById(R.id.btnRemoveed).performClick();
        assertEquals("", text(search, R.id.text_start_date));
        assertEquals("", text(search, R.id.text_end_date));
    }
}
