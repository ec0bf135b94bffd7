/*
 * Robolectric tests for the Accidents/Citations tab of the driver profile and its two edit
 * screens. They read and write server.store directly. Each test logs in and, for some tests, seeds
 * one accident and one citation through seedHistory. It then opens the profile at this tab and
 * drives list rows or edit screens by clicking. Saves and deletes are checked twice: by the intent
 * that reopens the profile with position "Accidents/Citations", and by the record left in
 * server.store. Dates typed as month/day/year are expected back in the store as ISO date-times at
 * midnight.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DriverAccidentTest extends DriverTabTest {

    /**
     * Inserts one accident and one citation owned by driver 1. They are the first rows of their
     * tables in these tests, so later lookups find them as id 1. Tests call this before profileAt
     * so that the tab's lists include the rows.
     */
    static void seedHistory() throws Exception {
        server.store.insert("driverAccidents", new JSONObject().put("DriverId", 1).put("NatureofAccidents", "Rear-ended at a light")
                .put("AccidentDate", "2024-03-15T00:00:00").put("Fatalities", false).put("Injuries", true));
        server.store.insert("driverCitations", new JSONObject().put("DriverId", 1).put("Location", "Peoria, IL")
                .put("ConvictionDate", "2023-07-02T00:00:00").put("Charge", "Speeding").put("Penalty", "$150 fine"));
    }

    /**
     * Returns the accidents/citations page hosted by the profile. Tests call it again before each
     * row lookup instead of keeping a reference.
     */
    static DriverAccidentCitationsActivity tab(DriverProfileActivity profile) {
        return page(profile, DriverAccidentCitationsActivity.class);
    }

    /**
     * Reads a view inside a list row as a plain String. The cast throws ClassCastException if id
     * names a view that is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Accidents and citations are listed; deleting the accident removes it. */
    @Test
    public void historyIsListedAndAnAccidentDeleted() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        seedHistory();
        DriverProfileActivity profile = profileAt("Accidents/Citations");
        // Row 0 of the citation list is the seeded citation, so its penalty cell must show the
        // seeded text unchanged.
        assertEquals("$150 fine", text(row(tab(profile), R.id.citation_listview, 0), R.id.text_penalty));
        View accident = row(tab(profile), R.id.accident_listview, 0);
        assertEquals("Rear-ended at a light", text(accident, R.id.text_acc));
        // Delete goes through a confirmation, which confirm() accepts. The store is checked only
        // after the profile has been started again.
        accident.findViewById(R.id.btn_delete).performClick();
        confirm();
        // After the delete, the profile is restarted at the same tab, which is carried in the
        // position extra.
        assertEquals("Accidents/Citations", nextStarted(profile).getStringExtra("position"));
        assertNull(server.store.find("driverAccidents", 1));
    }

    /** A new accident is stored for the driver. */
    @Test
    public void newAccidentIsStored() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Accidents/Citations");
        view(tab(profile), R.id.btn_add_acc).performClick();
        // The edit screen is built from the intent the profile started when Add was clicked, so it
        // gets whatever extras that click supplied.
        DriverAccidentEditActivity edit = open(DriverAccidentEditActivity.class, nextStarted(profile));
        type(edit, R.id.text_acc, "Slid on ice");
        // Typed as MM/dd/yyyy. The assertion below expects the same day stored as yyyy-MM-dd with
        // a midnight time part.
        type(edit, R.id.text_date, "01/20/2025");
        ((CheckBox) edit.findViewById(R.id.chk_inj)).setChecked(true);
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Accidents/Citations", nextStarted(edit).getStringExtra("position"));
        assertEquals("Accident History Saved Successfully", ShadowToast.getTextOfLatestToast());
        // No history was seeded, so the new accident is the first row and is found as id 1.
        // DriverId 1 shows that the driver reached the edit screen through the intent.
        JSONObject stored = server.store.find("driverAccidents", 1);
        assertEquals("2025-01-20T00:00:00", stored.getString("AccidentDate"));
        assertTrue(stored.getBoolean("Injuries"));
        assertEquals(1, stored.getInt("DriverId"));
    }

    /** An edited accident keeps its id and takes the new values. */
    @Test
    public void accidentIsEdited() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        seedHistory();
        DriverProfileActivity profile = profileAt("Accidents/Citations");
        row(tab(profile), R.id.accident_listview, 0).findViewById(R.id.btn_edit).performClick();
        DriverAccidentEditActivity edit = open(DriverAccidentEditActivity.class, nextStarted(profile));
        EditText nature = (EditText) edit.findViewById(R.id.text_acc);
        // The fields fill in after the screen opens, so the test waits until the nature field is
        // non-empty. Typing earlier would race the load.
        waitFor("the accident", () -> nature.getText().length() > 0);
        nature.setText("Rear-ended at a stop sign");
        edit.findViewById(R.id.btnSave).performClick();
        // The return intent is used up but not checked. The store assertions follow it.
        nextStarted(edit);
        JSONObject stored = server.store.find("driverAccidents", 1);
        assertEquals("Rear-ended at a stop sign", stored.getString("NatureofAccidents"));
        // The untouched date keeps its seeded value, so the save sends the loaded fields back
        // along with the edited one.
        assertEquals("2024-03-15T00:00:00", stored.getString("AccidentDate"));
    }

    /** An accident dated in the future is refused. */
    @Test
    public void futureAccidentIsRefused() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Opens the edit screen directly. DriverAccidentHistoryId 0 is the value used here for a
        // new accident.
        DriverAccidentEditActivity edit = open(DriverAccidentEditActivity.class, new Intent(context(), DriverAccidentEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DriverAccidentHistoryId", 0));
        // A year far in the future keeps this test valid on whatever day it runs.
        type(edit, R.id.text_date, "01/20/2099");
        edit.findViewById(R.id.btnSave).performClick();
        // The refusal appears as the date field's error, not as a toast. If there is no error,
        // String.valueOf gives "null", which fails the comparison.
        assertEquals("Accident date cannot be future date!", String.valueOf(((EditText) edit.findViewById(R.id.text_date)).getError()));
    }

    /** A new citation is stored with its penalty. */
    @Test
    public void newCitationIsStoredWithItsPenalty() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Accidents/Citations");
        view(tab(profile), R.id.btn_add_citation).performClick();
        DriverCitationEditActivity edit = open(DriverCitationEditActivity.class, nextStarted(profile));
        type(edit, R.id.text_loc, "Joliet, IL");
        type(edit, R.id.text_charge, "Lane violation");
        // ConvictionDate is checked below as the ISO form of this month/day/year text.
        type(edit, R.id.text_date, "05/04/2024");
        type(edit, R.id.text_penalty, "$90 fine");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Accidents/Citations", nextStarted(edit).getStringExtra("position"));
        assertEquals("Citation details Saved Successfully", ShadowToast.getTextOfLatestToast());
        // No citation was seeded, so the new one is the first and is found as id 1.
        JSONObject stored = server.store.find("driverCitations", 1);
        assertEquals("$90 fine", stored.getString("Penalty"));
        assertEquals("2024-05-04T00:00:00", stored.getString("ConvictionDate"));
    }

    /** An edited penalty is sent and stored. */
    @Test
    public void citationPenaltyIsEdited() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        seedHistory();
        DriverProfileActivity profile = profileAt("Accidents/Citations");
        row(tab(profile), R.id.citation_listview, 0).findViewById(R.id.btn_edit).performClick();
        DriverCitationEditActivity edit = open(DriverCitationEditActivity.class, nextStarted(profile));
        EditText penalty = (EditText) edit.findViewById(R.id.text_penalty);
        // Waits for the exact seeded penalty, which shows the citation has loaded, before
        // replacing it.
        waitFor("the citation", () -> "$150 fine".equals(penalty.getText().toString()));
        penalty.setText("Dismissed");
        edit.findViewById(R.id.btnSave).performClick();
        nextStarted(edit);
        assertEquals("Dismissed", server.store.find("driverCitations", 1).getString("Penalty"));
        // Charge was not edited, so it must come through the save unchanged.
        assertEquals("Speeding", server.store.find("driverCitations", 1).getString("Charge"));
    }

    /** Deleting a citation removes it. */
    @Test
    public void citationIsDeleted() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        seedHistory();
        DriverProfileActivity profile = profileAt("Accidents/Citations");
        row(tab(profile), R.id.citation_listview, 0).findViewById(R.id.btn_delete).performClick();
        confirm();
        // Follows the same return path as an accident delete: the profile is reopened at
        // Accidents/Citations.
        assertEquals("Accidents/Citations", nextStarted(profile).getStringExtra("position"));
        assertNull(server.store.find("driverCitations", 1));
    }
}
