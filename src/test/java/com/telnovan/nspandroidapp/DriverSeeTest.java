/*
 * Tests the SEE tab of the driver profile, which keeps endorsement, skill and equipment rows in
 * three LinearLayout sections. Every row has a run_endorse spinner and may have a run_year_slot
 * spinner. loaded waits for both the row count and each row's adapters, because rows and their
 * lists arrive from separate answers; select picks an entry by value through SpinAdapter. Added
 * rows are saved in one step as driverExperiences records, and removing a stored row goes through
 * a confirmation dialog.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class DriverSeeTest extends DriverTabTest {

    /**
     * The id must name a LinearLayout in the page's view.
     */
    static LinearLayout rows(DriverSEEActivity page, int id) {
        return (LinearLayout) view(page, id);
    }

    /** Waits until the section has `count` rows, each with its lists loaded. */
    static LinearLayout loaded(DriverSEEActivity page, int id, int count) {
        LinearLayout rows = rows(page, id);
        // A row count alone is not enough: a spinner whose adapter is still null cannot be
        // selected by value.
        waitFor("the rows", () -> {
            if (rows.getChildCount() != count) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                View row = rows.getChildAt(i);
                Spinner slot = (Spinner) row.findViewById(R.id.run_year_slot);
                // A row without a year slot spinner is allowed, so only a present one must have
                // its adapter.
                if (((Spinner) row.findViewById(R.id.run_endorse)).getAdapter() == null || (slot != null && slot.getAdapter() == null)) {
                    return false;
                }
            }
            return true;
        });
        return rows;
    }

    static void select(View row, int spinner, int value) {
        Spinner s = (Spinner) row.findViewById(spinner);
        // Turns a stored value into its position, so the tests do not depend on the order
        // SpinAdapter lists entries in.
        s.setSelection(((SpinAdapter) s.getAdapter()).getPositionbyVal(value));
    }

    /**
     * Returns null when nothing is selected; callers read getVal on the result.
     */
    static SpinnerItem selected(View row, int spinner) {
        return (SpinnerItem) ((Spinner) row.findViewById(spinner)).getSelectedItem();
    }

    /** The stored rows show; added endorsement, skill and equipment rows are stored on save. */
    @Test
    public void addedRowsAreStored() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Skills/Equipment/Endorsements");
        DriverSEEActivity page = page(profile, DriverSEEActivity.class);
        LinearLayout skills = loaded(page, R.id.linearLayoutFormSkill, 1);
        // The driver's stored skill is skill 1 at slot 2, and both spinners must show it once
        // loaded.
        waitFor("the stored skill", () -> selected(skills.getChildAt(0), R.id.run_endorse).getVal() == 1
                && selected(skills.getChildAt(0), R.id.run_year_slot).getVal() == 2);
        loaded(page, R.id.linearLayoutFormEndorse, 1);
        loaded(page, R.id.linearLayoutFormEquip, 1);
        view(page, R.id.btn_add_endorse).performClick();
        view(page, R.id.btn_add_skill).performClick();
        view(page, R.id.btn_add_equip).performClick();
        // The added endorsement becomes row 1, after the stored row 0.
        select(loaded(page, R.id.linearLayoutFormEndorse, 2).getChildAt(1), R.id.run_endorse, 7);
        View skill = loaded(page, R.id.linearLayoutFormSkill, 2).getChildAt(1);
        select(skill, R.id.run_endorse, 2);
        select(skill, R.id.run_year_slot, 1);
        View equipment = loaded(page, R.id.linearLayoutFormEquip, 2).getChildAt(1);
        select(equipment, R.id.run_endorse, 4);
        select(equipment, R.id.run_year_slot, 3);
        view(page, R.id.btnSave).performClick();
        // Saving moves the profile on to the Document tab through a newly started intent.
        assertEquals("Document", nextStarted(profile).getStringExtra("position"));
        assertEquals("Equipment Details Updated Successfully", ShadowToast.getTextOfLatestToast());
        List<JSONObject> stored = server.store.where("driverExperiences", e -> e.optInt("DriverId") == 1);
        // Three stored rows plus three added give six records, with the added ones at indices 3 to
        // 5 in endorsement, skill, equipment order.
        assertEquals(6, stored.size());
        assertEquals(7, stored.get(3).getInt("EquipmentSkillId"));
        assertEquals(1, stored.get(4).getInt("ExperienceSlotId"));
        assertEquals(4, stored.get(5).getInt("EquipmentSkillId"));
        // Stored record 1 must keep slot 2, so saving does not overwrite rows that were already
        // stored.
        assertEquals(2, server.store.find("driverExperiences", 1).getInt("ExperienceSlotId"));
    }

    /** Removing a stored row deletes it at the server once confirmed. */
    @Test
    public void storedRowIsRemoved() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverSEEActivity page = page(profileAt("Skills/Equipment/Endorsements"), DriverSEEActivity.class);
        LinearLayout endorsements = loaded(page, R.id.linearLayoutFormEndorse, 1);
        // Record 3 is the driver's one stored endorsement.
        endorsements.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        confirm();
        waitFor("the delete", () -> "Record deleted Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.store.find("driverExperiences", 3));
        assertEquals(0, endorsements.getChildCount());
    }
}
