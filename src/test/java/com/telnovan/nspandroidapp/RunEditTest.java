/*
 * Tests the run edit tabs (General, Pay Method, Skill/Equipment/Endorsement, Freight) as a
 * carrier. The edit tabs are reached the way a user does: run list, then detail, then the Edit
 * menu item, with the position extra choosing the tab. The helpers find a tab's fragment view by
 * class and wait for spinners and the General form to finish loading before a test types. Each
 * save is checked three ways: by its toast, by the position extra of the next tab it starts, and
 * by the rows written to the test server's store. Refusals are checked through field errors,
 * toasts or an unchanged store.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class RunEditTest extends AppTest {

    /** The edit tabs as RunDetailTab's Edit item starts them, on the given tab. */
    static RunDetailEditTabActivity editTabs(int runId, String tab) throws Exception {
        // Reuses the detail flow from the Pending list, so the run must appear in that list.
        Intent intent = RunDetailTest.fromList("Pending", runId);
        RunDetailTab detail = open(RunDetailTab.class, intent);
        org.robolectric.Shadows.shadowOf(detail).clickMenuItem(R.id.action_edit);
        // The Edit item's intent is kept, and only its position is replaced to pick the starting
        // tab.
        return open(RunDetailEditTabActivity.class, nextStarted(detail).putExtra("position", tab));
    }

    /** The view of the tab's fragment of that class. */
    static View page(RunDetailEditTabActivity tabs, Class<?> type) {
        // A one-element array lets the lambda hand the view back, since a lambda cannot assign a
        // local of the enclosing method.
        View[] found = new View[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
                // Only fragments of the given class whose view exists count. If several match, the
                // last one in the manager's list wins.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void loaded(Spinner spinner) {
        // The spinner needs more than one entry because position 0 is not used as a real choice in
        // these tests. Callers select position 1 or higher.
        waitFor("the spinner", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
    }

    static View general(RunDetailEditTabActivity tabs) {
        View view = page(tabs, RunDetailEditActivity.class);
        // The form counts as loaded only when the title is filled and all four spinners have moved
        // past position 0. Edits typed before that point could meet a half-populated form.
        waitFor("the run", () -> ((EditText) view.findViewById(R.id.text_run_title)).getText().length() > 0
                && ((Spinner) view.findViewById(R.id.driver_type)).getSelectedItemPosition() > 0
                && ((Spinner) view.findViewById(R.id.driver_class)).getSelectedItemPosition() > 0
                && ((Spinner) view.findViewById(R.id.pick_loc_type)).getSelectedItemPosition() > 0
                && ((Spinner) view.findViewById(R.id.drop_loc_type)).getSelectedItemPosition() > 0);
        return view;
    }

    // The general edits are saved, and the next tab (Pay Method) opens without the run JSON.
    @Test
    public void carrierSavesTheGeneralEdits() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailEditTabActivity tabs = editTabs(7, "General");
        View view = general(tabs);
        ((EditText) view.findViewById(R.id.text_run_title)).setText("Dallas lane");
        ((EditText) view.findViewById(R.id.text_load_desc)).setText("Machine parts");
        view.findViewById(R.id.btnSave).performClick();
        RunDetailTest.toast("Run Updated Successfully");
        // Saving General moves on to Pay Method.
        Intent next = nextStarted(tabs);
        assertEquals("Pay Method", next.getStringExtra("position"));
        JSONObject run = server.store.find("runs", 7);
        assertEquals("Dallas lane", run.getString("RunTitle"));
        assertEquals("Machine parts", run.getString("LoadDescription"));
        // Fields the test did not touch, such as the start and the drop city, keep their stored
        // values after the save.
        assertEquals("2030-08-01T08:00:00", run.getString("RunStart"));
        assertEquals("Dallas", run.getJSONObject("DropOffAddress").getString("City"));
        // Opening the next tab from the save's intent checks that the Pay Method fragment builds
        // from that intent alone.
        page(open(RunDetailEditTabActivity.class, next), RunPayMethodEditActivity.class);
    }

    // A blank title is refused on the form; nothing is sent.
    @Test
    public void blankTitleIsRefused() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View view = general(editTabs(7, "General"));
        EditText title = (EditText) view.findViewById(R.id.text_run_title);
        title.setText("");
        view.findViewById(R.id.btnSave).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails readably. The
        // unchanged stored title shows that no update was sent.
        assertEquals("Run title is required", String.valueOf(title.getError()));
        assertEquals("Dallas lane (draft)", server.store.find("runs", 7).getString("RunTitle"));
    }

    // The carrier clones a run from its detail; the new run has the edits and the pay methods, no drivers, and opens on Pay Method.
    @Test
    public void carrierClonesARun() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailTab detail = RunDetailTest.detail("Pending", 1, null);
        // Clone asks for confirmation first, then opens the edit tabs for a copy of run 1.
        org.robolectric.Shadows.shadowOf(detail).clickMenuItem(R.id.action_clone);
        RunDetailTest.ok();
        RunDetailEditTabActivity tabs = open(RunDetailEditTabActivity.class, nextStarted(detail));
        View view = general(tabs);
        ((EditText) view.findViewById(R.id.text_run_title)).setText("Chicago again");
        ((EditText) view.findViewById(R.id.text_start_date)).setText("09/01/2031");
        ((EditText) view.findViewById(R.id.text_start_time)).setText("08:00");
        ((EditText) view.findViewById(R.id.text_end_date)).setText("09/01/2031");
        ((EditText) view.findViewById(R.id.text_end_time)).setText("18:00");
        view.findViewById(R.id.btnSave).performClick();
        // The save posts a new run, so the next intent carries the new run's id rather than run
        // 1's.
        RunDetailTest.toast("Run Cloned Successfully");
        Intent next = nextStarted(tabs);
        int id = next.getIntExtra("RunId", 0);
        assertEquals("Pay Method", next.getStringExtra("position"));
        JSONObject run = server.store.find("runs", id);
        assertEquals("Chicago again", run.getString("RunTitle"));
        assertEquals("2031-09-01T08:00:00", run.getString("RunStart"));
        assertEquals("New", run.getJSONObject("RunStatus").getString("RunStatusName"));
        // The clone keeps the source's freight, its estimated cost of 400 and its single pay
        // method. It takes no run drivers.
        assertEquals("20 pallets", run.getString("FreightDetails"));
        assertEquals(400.0, run.getDouble("EstimatedCost"), 0.001);
        assertEquals(1, server.store.where("runPaymentMethods", x -> x.optInt("RunId") == id).size());
        assertTrue(server.store.where("runDrivers", x -> x.optInt("RunId") == id).isEmpty());
        // The source run keeps its title, so the edits went only to the clone.
        assertEquals("Springfield to Chicago dry van", server.store.find("runs", 1).getString("RunTitle"));
        page(open(RunDetailEditTabActivity.class, next), RunPayMethodEditActivity.class);
    }

    // Leaving the pickup zip fills its city and state.
    @Test
    public void zipCodeFillsCityAndState() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View view = general(editTabs(7, "General"));
        EditText zip = (EditText) view.findViewById(R.id.text_pick_zip);
        zip.setText("46201");
        // Calling the focus listener with false simulates leaving the zip field. setText alone
        // fires no focus change.
        zip.getOnFocusChangeListener().onFocusChange(zip, false);
        EditText city = (EditText) view.findViewById(R.id.text_pick_city);
        waitFor("the city", () -> city.getText().toString().equals("Indianapolis"));
        assertEquals("IN", ((EditText) view.findViewById(R.id.text_pick_state)).getText().toString());
    }

    // Checking the team run box on a run loaded as no team run offers the driver count it then needs.
    @Test
    public void teamRunBoxShowsTheDriverCount() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Run 2 loads with the team box unticked. performClick ticks it and runs its listener,
        // which shows the driver count choice.
        View view = general(editTabs(2, "General"));
        view.findViewById(R.id.chk_team_run).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.radio_1).getVisibility());
    }

    // A pay method is added and saved; the run's estimate follows; the next tab opens.
    @Test
    public void carrierSavesAPayMethod() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailEditTabActivity tabs = editTabs(7, "Pay Method");
        View view = page(tabs, RunPayMethodEditActivity.class);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.linearLayoutForm);
        // A run with no stored pay method starts with one blank row.
        waitFor("the blank row", () -> rows.getChildCount() == 1);
        view.findViewById(R.id.btn_add).performClick();
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.btnRemove).performClick();
        assertEquals(1, rows.getChildCount());
        Spinner method = (Spinner) rows.getChildAt(0).findViewById(R.id.pay_method);
        loaded(method);
        // Position 2 of the spinner is expected to store payment method id 2.
        method.setSelection(2);
        idle();
        ((EditText) rows.getChildAt(0).findViewById(R.id.text_unit)).setText("300");
        ((EditText) rows.getChildAt(0).findViewById(R.id.text_rate)).setText("1.5");
        view.findViewById(R.id.btnSave).performClick();
        RunDetailTest.toast("Run Paymethod Updated Successfully");
        assertEquals("Skill/Equipment/Endorsement", nextStarted(tabs).getStringExtra("position"));
        JSONObject stored = server.store.first("runPaymentMethods", x -> x.optInt("RunId") == 7);
        assertEquals(2, stored.getJSONObject("PaymentMethod").getInt("PaymentMethodId"));
        // The estimate is units times rate, 300 × 1.5 = 450. The driver's estimate is expected at
        // half of that, 225.
        assertEquals(450.0, server.store.find("runs", 7).getDouble("EstimatedCost"), 0.001);
        assertEquals(225.0, server.store.find("runs", 7).getDouble("EstimatedCostDriver"), 0.001);
    }

    // A flat rate over one unit is refused on the form.
    @Test
    public void flatRateNeedsOneUnit() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View view = page(editTabs(7, "Pay Method"), RunPayMethodEditActivity.class);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.linearLayoutForm);
        waitFor("the blank row", () -> rows.getChildCount() == 1);
        Spinner method = (Spinner) rows.getChildAt(0).findViewById(R.id.pay_method);
        loaded(method);
        // Position 3 is the flat-rate method: picking it fixes the units at 1 and disables the
        // field.
        method.setSelection(3);
        idle();
        EditText units = (EditText) rows.getChildAt(0).findViewById(R.id.text_unit);
        assertTrue(!units.isEnabled() && units.getText().toString().equals("1"));
        // setText still changes a disabled EditText from code. This gets a value past the locked
        // field so the save check can be tested.
        units.setText("2");
        ((EditText) rows.getChildAt(0).findViewById(R.id.text_rate)).setText("300");
        view.findViewById(R.id.btnSave).performClick();
        assertEquals("Est. Unit should be equal to 1", String.valueOf(units.getError()));
        // The refusal happens on the form, so no pay method row is written for run 7.
        assertNull(server.store.first("runPaymentMethods", x -> x.optInt("RunId") == 7));
    }

    // Units that are no number (a lone decimal point) are refused on the form.
    @Test
    public void unitsThatAreNoNumberAreRefused() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View view = page(editTabs(7, "Pay Method"), RunPayMethodEditActivity.class);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.linearLayoutForm);
        waitFor("the blank row", () -> rows.getChildCount() == 1);
        Spinner method = (Spinner) rows.getChildAt(0).findViewById(R.id.pay_method);
        loaded(method);
        method.setSelection(2);
        idle();
        EditText units = (EditText) rows.getChildAt(0).findViewById(R.id.text_unit);
        // A lone decimal point passes as typed text but does not parse as a number, so the save
        // reports it on the units field.
        units.setText(".");
        ((EditText) rows.getChildAt(0).findViewById(R.id.text_rate)).setText("1.5");
        view.findViewById(R.id.btnSave).performClick();
        assertEquals("Est. Unit should be a number", String.valueOf(units.getError()));
    }

    // A stored pay method is deleted after the confirmation.
    @Test
    public void carrierDeletesAStoredPayMethod() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View view = page(editTabs(2, "Pay Method"), RunPayMethodEditActivity.class);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.linearLayoutForm);
        waitFor("the stored row", () -> rows.getChildCount() == 1);
        // Removing a stored row needs confirmation and a server delete, unlike removing a blank
        // row.
        rows.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        RunDetailTest.ok();
        waitFor("the deletion", () -> server.store.find("runPaymentMethods", 2) == null);
        // With its only pay method gone, run 2's estimate falls to 0.
        assertEquals(0.0, server.store.find("runs", 2).getDouble("EstimatedCost"), 0.001);
    }

    // An endorsement is added and saved; the Freight tab comes next.
    @Test
    public void carrierSavesAnEndorsement() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailEditTabActivity tabs = editTabs(7, "Skill/Equipment/Endorsement");
        View view = page(tabs, RunSkillEquipmentEditActivity.class);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.linearLayoutFormEndorse);
        view.findViewById(R.id.btn_add_endorse).performClick();
        // The new row is the layout's last child. Rows already loaded for the run come before it.
        Spinner endorsement = (Spinner) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.run_endorse);
        loaded(endorsement);
        endorsement.setSelection(2);
        idle();
        view.findViewById(R.id.btnSave).performClick();
        RunDetailTest.toast("Run Details Updated Successfully");
        assertEquals("Freight", nextStarted(tabs).getStringExtra("position"));
        JSONObject stored = server.store.first("runEquipmentSkills", x -> x.optInt("RunId") == 7);
        // Endorsement position 2 is expected to store equipment skill id 7.
        assertEquals(7, stored.getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"));
    }

    // Skill and equipment rows added beside the endorsement are saved with their slots, and the Skill tab shows them.
    @Test
    public void carrierSavesASkillAndEquipment() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailEditTabActivity tabs = editTabs(1, "Skill/Equipment/Endorsement");
        View view = page(tabs, RunSkillEquipmentEditActivity.class);
        // Run 1 already has one stored endorsement. The wait keeps the skill and equipment rows
        // from being added before it loads.
        waitFor("the endorsement", () -> ((LinearLayout) view.findViewById(R.id.linearLayoutFormEndorse)).getChildCount() == 1);
        loaded((Spinner) view.findViewById(R.id.linearLayoutFormEndorse).findViewById(R.id.run_endorse));
        view.findViewById(R.id.btn_add_skill).performClick();
        view.findViewById(R.id.btn_add_equip).performClick();
        View skill = ((LinearLayout) view.findViewById(R.id.linearLayoutFormSkill)).getChildAt(0);
        View equipment = ((LinearLayout) view.findViewById(R.id.linearLayoutFormEquip)).getChildAt(0);
        for (Spinner spinner : new Spinner[]{skill.findViewById(R.id.run_endorse), skill.findViewById(R.id.run_year_slot), equipment.findViewById(R.id.run_endorse)}) {
            loaded(spinner);
        }
        ((Spinner) skill.findViewById(R.id.run_endorse)).setSelection(1);
        ((Spinner) skill.findViewById(R.id.run_year_slot)).setSelection(2);
        ((Spinner) equipment.findViewById(R.id.run_endorse)).setSelection(1);
        idle();
        view.findViewById(R.id.btnSave).performClick();
        RunDetailTest.toast("Run Details Updated Successfully");
        // The test expects the store to return rows in insertion order: the old endorsement first,
        // then the new skill, then the new equipment.
        List<JSONObject> stored = server.store.where("runEquipmentSkills", x -> x.optInt("RunId") == 1);
        assertEquals(3, stored.size());
        assertEquals(1, stored.get(1).getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"));
        // Slot position 2 stores experience slot id 2, which the detail screen later shows as its
        // label.
        assertEquals(2, stored.get(1).getJSONObject("ExperienceSlot").getInt("ExperienceSlotId"));
        assertEquals(3, stored.get(2).getJSONObject("EquipmentSkill").getInt("EquipmentSkillId"));
        // Reopening the detail on the Skill tab checks that the saved skill and its slot show
        // there too.
        RunDetailTab detail = RunDetailTest.detail("Pending", 1, "Skill/Equipment/Endorsement");
        LinearLayout skills = (LinearLayout) detail.findViewById(R.id.linearLayoutFormSkill);
        waitFor("the saved skill", () -> skills.getChildCount() == 1);
        assertEquals("1-3 years", ((android.widget.TextView) skills.getChildAt(0).findViewById(R.id.run_year_slot)).getText().toString());
    }

    // A stored endorsement is deleted, but the last one stays.
    @Test
    public void carrierDeletesAnEndorsementButNotTheLast() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Gives run 1 a second stored endorsement, with no experience slot, so one can be deleted
        // while another remains.
        server.store.insert("runEquipmentSkills", new JSONObject().put("RunId", 1)
                .put("EquipmentSkill", new JSONObject().put("EquipmentSkillId", 7)).put("ExperienceSlot", JSONObject.NULL));
        View view = page(editTabs(1, "Skill/Equipment/Endorsement"), RunSkillEquipmentEditActivity.class);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.linearLayoutFormEndorse);
        waitFor("two endorsements", () -> rows.getChildCount() == 2);
        rows.getChildAt(1).findViewById(R.id.btnRemove).performClick();
        RunDetailTest.ok();
        waitFor("the deletion", () -> rows.getChildCount() == 1);
        // Waits for the store as well as the view, so the next delete starts after the first has
        // reached the server.
        waitFor("the stored deletion", () -> server.store.where("runEquipmentSkills", x -> x.optInt("RunId") == 1).size() == 1);
        rows.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        RunDetailTest.ok();
        // Deleting the last endorsement is refused after OK, and the store keeps that one row.
        RunDetailTest.toast("Atleast one endorsement is mandatory");
        assertEquals(1, server.store.where("runEquipmentSkills", x -> x.optInt("RunId") == 1).size());
    }

    // The freight is saved, and the General tab it goes back to opens without the run JSON.
    @Test
    public void carrierSavesTheFreight() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunDetailEditTabActivity tabs = editTabs(7, "Freight");
        View view = page(tabs, RunFreightEditActivity.class);
        EditText weight = (EditText) view.findViewById(R.id.text_freight_wt);
        // The wait ensures the stored freight has loaded before the weight is changed, so the load
        // cannot overwrite the new value.
        waitFor("the freight", () -> weight.getText().toString().equals("12000"));
        loaded((Spinner) view.findViewById(R.id.spin_loading_type));
        loaded((Spinner) view.findViewById(R.id.spin_delivery));
        weight.setText("15000");
        ((CheckBox) view.findViewById(R.id.chk_lumpfee)).performClick();
        ((EditText) view.findViewById(R.id.text_lumpfee)).setText("35");
        view.findViewById(R.id.btnSave).performClick();
        RunDetailTest.toast("Run Updated Successfully");
        Intent next = nextStarted(tabs);
        // Saving Freight goes back round to General.
        assertEquals("General", next.getStringExtra("position"));
        JSONObject run = server.store.find("runs", 7);
        assertEquals("15000", run.getString("TotalFreightWeight"));
        assertTrue(run.getBoolean("PayLumperFee"));
        assertEquals(35.0, run.getDouble("LumperFee"), 0.001);
        // The title stays unchanged, so the freight save did not overwrite fields from the General
        // tab.
        assertEquals("Dallas lane (draft)", run.getString("RunTitle"));
        // Opening General from the save's intent must still load the run fully, as general() waits
        // for.
        general(open(RunDetailEditTabActivity.class, next));
    }
}
