/*
 * Checks the carrier's driver search: the quick search by keyword and location, the advanced
 * search with its spinners and equipment check boxes, and saved searches. Each search screen
 * starts DriverListActivity with a "Search" extra holding the filter as JSON; found replays that
 * intent through DriverListTest's helpers and returns the names on the first page joined by
 * commas, so results compare as strings such as "1,2,21". advancedSearch waits until every list
 * the screen loads from the server is filled, since spinner positions and equipment rows do not
 * exist before then. Saved searches live in the store's searches table, keyed by user and entity
 * type.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class DriverSearchTest extends AppTest {

    /** The advanced search as the quick search opens it, with its lists loaded. */
    static SearchDriverActivity advancedSearch() {
        // Opened with Approved set to true, the way the quick search's advanced button starts it.
        SearchDriverActivity search = open(SearchDriverActivity.class,
                new Intent(context(), SearchDriverActivity.class).putExtra("Approved", true));
        // Ready means the driver type, class and experience spinners hold four entries each, the
        // saved-search spinner has at least its first entry, and the equipment form has its three
        // rows.
        waitFor("the lists", () -> count(search, R.id.driver_type) == 4 && count(search, R.id.driver_class) == 4
                && count(search, R.id.exp_slot) == 4 && count(search, R.id.search_list) > 0
                && ((ViewGroup) search.findViewById(R.id.linearLayoutForm)).getChildCount() == 3);
        return search;
    }

    /**
     * Returns 0 while no adapter is set, so the wait above can poll safely before loading ends.
     */
    static int count(SearchDriverActivity search, int spinner) {
        Spinner s = (Spinner) search.findViewById(spinner);
        return s.getAdapter() == null ? 0 : s.getAdapter().getCount();
    }

    /**
     * row is the position of an equipment row in the form; each row's check box has the id
     * chk_dist_list.
     */
    static CheckBox equipment(SearchDriverActivity search, int row) {
        return (CheckBox) ((ViewGroup) search.findViewById(R.id.linearLayoutForm)).getChildAt(row).findViewById(R.id.chk_dist_list);
    }

    /**
     * Reads the value of the selected SpinnerItem, not its position; the two differ, as the team
     * spinner at position 2 sends 0.
     */
    static int selected(SearchDriverActivity search, int spinner) {
        return ((SpinnerItem) ((Spinner) search.findViewById(spinner)).getSelectedItem()).getVal();
    }

    /** The driver ids the list started by a search screen shows on its first page. */
    static String found(Intent results) {
        // Opens the list screen with the same Approved flag and Search string the intent carries,
        // so the list runs its own request just as the app would.
        DriverListActivity list = DriverListTest.list(results.getExtras().getBoolean("Approved"), results.getStringExtra("Search"));
        StringBuilder ids = new StringBuilder();
        // Only rows on the list's first page are read.
        for (int i = 0; i < DriverListTest.rows(list); i++) {
            ids.append(i == 0 ? "" : ",").append(DriverListTest.text(DriverListTest.row(list, i), R.id.text_name));
        }
        return ids.toString();
    }

    @Test
    public void quickSearchListsMatchingDrivers() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DashboardDriverSearchActivity quick = open(DashboardDriverSearchActivity.class,
                new Intent(context(), DashboardDriverSearchActivity.class).putExtra("Approved", true));
        ((EditText) quick.findViewById(R.id.text_keyword)).setText("reefer");
        ((EditText) quick.findViewById(R.id.text_location)).setText("OH");
        quick.findViewById(R.id.btnSearch).performClick();
        Intent results = nextStarted(quick);
        assertEquals(DriverListActivity.class.getName(), results.getComponent().getClassName());
        // A quick search marks its filter with FromSearch 1.
        assertEquals(1, new JSONObject(results.getStringExtra("Search")).getInt("FromSearch"));
        // With the seeded drivers, "reefer" together with Ohio matches driver 24 alone.
        assertEquals("24", found(results));
        ((EditText) quick.findViewById(R.id.text_keyword)).setText("");
        ((EditText) quick.findViewById(R.id.text_location)).setText("IL");
        quick.findViewById(R.id.btnSearch).performClick();
        // With the keyword cleared, the location Illinois alone matches three drivers.
        assertEquals("1,2,21", found(nextStarted(quick)));
    }

    @Test
    public void quickSearchOpensTheAdvancedSearch() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        DashboardDriverSearchActivity quick = open(DashboardDriverSearchActivity.class,
                new Intent(context(), DashboardDriverSearchActivity.class).putExtra("Approved", true));
        quick.findViewById(R.id.btnAdvSearch).performClick();
        Intent advanced = nextStarted(quick);
        assertEquals(SearchDriverActivity.class.getName(), advanced.getComponent().getClassName());
        assertTrue(advanced.getExtras().getBoolean("Approved"));
    }

    @Test
    public void advancedSearchFiltersByTypeEquipmentAndTeam() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchDriverActivity search = advancedSearch();
        ((Spinner) search.findViewById(R.id.driver_type)).setSelection(2);
        ((Spinner) search.findViewById(R.id.team_driver)).setSelection(2);
        // The spinners were set to position 2 each; the first equipment row stands for skill 3,
        // which is sent as the string "3".
        equipment(search, 0).setChecked(true);
        search.findViewById(R.id.btnSearch).performClick();
        Intent results = nextStarted(search);
        JSONObject sent = new JSONObject(results.getStringExtra("Search"));
        assertEquals(2, sent.getInt("DriverTypeId"));
        assertEquals("3", sent.getString("EquipmentSkill"));
        // Team position 2 is sent as IsTeamDriver 0, showing positions and values do not line up.
        assertEquals(0, sent.getInt("IsTeamDriver"));
        assertEquals("25", found(results));
    }

    @Test
    public void searchIsSavedAndListed() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchDriverActivity search = advancedSearch();
        ((EditText) search.findViewById(R.id.text_city)).setText("Chicago");
        equipment(search, 0).setChecked(true);
        // Save opens a dialog asking for a name before anything is stored.
        search.findViewById(R.id.btnSaveSearch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_name)).setText("Chicago vans");
        dialog.findViewById(R.id.btn_save).performClick();
        // The saved-search spinner grows from its first entry to two once the list is reloaded
        // after saving.
        waitFor("the saved search in the list", () -> count(search, R.id.search_list) == 2);
        assertEquals("Search Saved Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject saved = server.store.all("searches").get(0);
        // EntityTypeId 2 and UserId 3 tie the search to the carrier; the form itself is kept as a
        // JSON string in SearchJson.
        assertEquals(2, saved.getInt("EntityTypeId"));
        assertEquals(3, saved.getInt("UserId"));
        JSONObject form = new JSONObject(saved.getString("SearchJson"));
        assertEquals("Chicago", form.getString("City"));
        assertEquals("3", form.getString("EquipmentSkill"));
    }

    @Test
    public void emptySearchIsNotSaved() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        SearchDriverActivity search = advancedSearch();
        ((Spinner) search.findViewById(R.id.team_driver)).setSelection(1);
        // Changing only the team spinner still counts as empty for saving, so a toast refuses and
        // no search is stored.
        search.findViewById(R.id.btnSaveSearch).performClick();
        assertEquals("Select search values to save", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.all("searches").isEmpty());
    }

    @Test
    public void savedSearchFillsTheForm() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // The form is written with unquoted keys and single quotes, which JSONObject parses
        // leniently; it is re-serialised with toString before storing. EquipmentSkill "3,5" lists
        // two skill ids.
        String form = "{DriverClassId: null, DriverTypeId: 2, LastName: null, FirstName: null, City: 'Chicago',"
                + " ZipCode: null, StateCode: 'IL', IsTeamDriver: 1, AgeMin: 30, Accidents: null, Convictions: null,"
                + " ExperienceSlot: 3, EquipmentSkill: '3,5', Radius: null}";
        server.store.insert("searches", new JSONObject().put("UserId", 3).put("EntityTypeId", 2)
                .put("SearchName", "Chicago teams").put("SearchJson", new JSONObject(form).toString()));
        // A search under user 4 must not appear: the spinner holds two entries, the first entry
        // plus the carrier's own search.
        server.store.insert("searches", new JSONObject().put("UserId", 4).put("EntityTypeId", 2)
                .put("SearchName", "Another carrier's").put("SearchJson", "{}"));
        SearchDriverActivity search = advancedSearch();
        Spinner saved = (Spinner) search.findViewById(R.id.search_list);
        assertEquals(2, saved.getAdapter().getCount());
        // Selecting the saved search fills the form after a request, so the city field is polled.
        saved.setSelection(1);
        waitFor("the loaded search", () -> ((TextView) search.findViewById(R.id.text_city)).getText().toString().equals("Chicago"));
        assertEquals("IL", ((TextView) search.findViewById(R.id.text_state)).getText().toString());
        assertEquals("30", ((TextView) search.findViewById(R.id.text_age)).getText().toString());
        assertEquals(2, selected(search, R.id.driver_type));
        assertEquals(1, selected(search, R.id.team_driver));
        assertEquals(3, selected(search, R.id.exp_slot));
        // Skills 3 and 5 check equipment rows 0 and 2, and row 1 stays unchecked.
        assertEquals(true, equipment(search, 0).isChecked());
        assertEquals(false, equipment(search, 1).isChecked());
        assertEquals(true, equipment(search, 2).isChecked());
    }
}
