/*
 * Robolectric tests for the CDL Info tab and the edit screens it opens. The tab covers the
 * classification form with its spinners and job-type checkboxes, the licence list, and the
 * licence-gap list. Tests that call gapRow use the profile field that gapRow sets, so gapRow must
 * run before profile is read. loaded waits until spinners and lists reflect the approved driver's
 * stored data before a test touches them. Saves are checked through the position extra of the next
 * started intent, through toasts, and through rows in server.store.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DriverCdlTest extends DriverTabTest {

    /**
     * Set only by gapRow. Tests that do not call gapRow declare a local variable of the same name,
     * which hides this field.
     */
    DriverProfileActivity profile;

    /**
     * Polls until the class and type spinners both hold value 1, the job-type form has three
     * checkboxes and the licence list has one row, matching the approved driver's stored data. The
     * 300 ms sleep and idle then let queued work after the last change run before the test acts.
     */
    static DriverCDLInfoActivity loaded(DriverProfileActivity profile) throws Exception {
        DriverCDLInfoActivity page = page(profile, DriverCDLInfoActivity.class);
        waitFor("the CDL tab", () -> selected(page, R.id.driver_class) == 1 && selected(page, R.id.driver_type) == 1
                && layout(page, R.id.linearLayoutForm).getChildCount() == 3 && layout(page, R.id.linearLayoutcdl).getChildCount() == 1);
        Thread.sleep(300);
        idle();
        return page;
    }

    /**
     * Returns the value of the selected SpinnerItem, or -1 while there is no selection, as before
     * the adapter is set.
     */
    static int selected(DriverCDLInfoActivity page, int spinner) {
        Object item = ((Spinner) view(page, spinner)).getSelectedItem();
        return item == null ? -1 : ((SpinnerItem) item).getVal();
    }

    /**
     * Selects by item value, not by position: SpinAdapter maps the value to its position.
     */
    static void select(Spinner spinner, int value) {
        spinner.setSelection(((SpinAdapter) spinner.getAdapter()).getPositionbyVal(value));
    }

    static LinearLayout layout(DriverCDLInfoActivity page, int id) {
        return (LinearLayout) view(page, id);
    }

    /** The profile at CDL Info with a stored licence gap, and that gap's row. */
    View gapRow() throws Exception {
        server.store.insert("driverLicenseGaps", new JSONObject().put("DriverId", 1).put("GapReason", "Medical leave")
                .put("LicenseGapStartMonth", "02").put("LicenseGapStartYear", "2021")
                .put("LicenseGapEndMonth", "05").put("LicenseGapEndYear", "2021"));
        profile = profileAt("CDL Info");
        DriverCDLInfoActivity page = page(profile, DriverCDLInfoActivity.class);
        waitFor("the gap", () -> layout(page, R.id.linearLayoutsusprevoc).getChildCount() == 1);
        return layout(page, R.id.linearLayoutsusprevoc).getChildAt(0);
    }

    /** Class, type, team flag and job types are shown and saved; Skills/Equipment/Endorsements is next. */
    @Test
    public void classificationAndJobTypesAreSaved() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("CDL Info");
        DriverCDLInfoActivity page = loaded(profile);
        assertEquals("D123-4567-8901", ((TextView) layout(page, R.id.linearLayoutcdl).getChildAt(0)
                .findViewById(R.id.text_licno)).getText().toString());
        // Child 0 of the form is a job type that starts checked from the stored data. Checking
        // child 2 and unchecking child 0 should leave exactly one job type.
        CheckBox local = (CheckBox) layout(page, R.id.linearLayoutForm).getChildAt(0).findViewById(R.id.chk_dist_list);
        assertTrue(local.isChecked());
        ((CheckBox) layout(page, R.id.linearLayoutForm).getChildAt(2).findViewById(R.id.chk_dist_list)).setChecked(true);
        local.setChecked(false);
        // Moves the class spinner from the stored value 1 to 2, which is checked as DriverClassId
        // below.
        select((Spinner) view(page, R.id.driver_class), 2);
        ((CheckBox) view(page, R.id.chk_team_run)).setChecked(true);
        view(page, R.id.btnSave).performClick();
        // Saving moves the profile on to the next tab instead of staying on CDL Info.
        assertEquals("Skills/Equipment/Endorsements", nextStarted(profile).getStringExtra("position"));
        // The type stayed at value 1, and its name is expected in the login preferences.
        assertEquals("Company Driver", loginPrefs().getString("DriverType", ""));
        JSONObject driver = server.store.find("drivers", 1);
        assertEquals(2, driver.getInt("DriverClassId"));
        assertTrue(driver.getBoolean("IsTeamDriver"));
        // A column this screen does not edit keeps its stored value, so the save does not blank
        // other driver fields.
        assertEquals("Dana", driver.getString("FirstName"));
        // Job types are saved separately and later, so the test polls until driver 1 has exactly
        // one, with JobTypeId 3, matching the checkbox checked above.
        waitFor("the job types", () -> server.store.where("driverJobTypes", j -> j.optInt("DriverId") == 1).size() == 1
                && server.store.first("driverJobTypes", j -> j.optInt("DriverId") == 1).optInt("JobTypeId") == 3);
    }

    /** An approved driver turning owner-operator keeps the old type until re-approval. */
    @Test
    public void ownerOperatorChangeWaitsForReapproval() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("CDL Info");
        DriverCDLInfoActivity page = loaded(profile);
        select((Spinner) view(page, R.id.driver_type), 2);
        // idle lets the type spinner's selection callback run before the DOT number is typed.
        idle();
        ((EditText) view(page, R.id.text_dotno)).setText("DOT-555");
        view(page, R.id.btnSave).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        // For an approved driver, saving first shows a dialog whose message starts with "Changing
        // Driver type", and the test confirms it.
        assertTrue(((TextView) question.findViewById(R.id.text_msg)).getText().toString().startsWith("Changing Driver type"));
        question.findViewById(R.id.btn_OK).performClick();
        nextStarted(profile);
        JSONObject driver = server.store.find("drivers", 1);
        // DriverTypeId stays 1, while the requested 2 waits in UnApprovedDriverTypeId.
        assertEquals(1, driver.getInt("DriverTypeId"));
        assertEquals(2, driver.getInt("UnApprovedDriverTypeId"));
        // Other fields entered along with the change are saved at once.
        assertEquals("DOT-555", driver.getString("DotNumber"));
    }

    /** A new licence gap is stored for the driver. */
    @Test
    public void newLicenceGapIsStored() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("CDL Info");
        view(loaded(profile), R.id.btn_add_susp).performClick();
        DriverSuspensionRevocationEditActivity edit = open(DriverSuspensionRevocationEditActivity.class, nextStarted(profile));
        type(edit, R.id.text_sdate, "01/2020");
        // Gap dates are MM/yyyy, and the store keeps month and year apart, as LicenseGapEndMonth
        // shows below.
        type(edit, R.id.text_edate, "06/2020");
        type(edit, R.id.text_reason, "Suspended for a missed medical");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("CDL Info", nextStarted(edit).getStringExtra("position"));
        assertEquals("Details Saved Successfully", ShadowToast.getTextOfLatestToast());
        // No gap was seeded here, so the new one is found as id 1.
        JSONObject gap = server.store.find("driverLicenseGaps", 1);
        assertEquals(1, gap.getInt("DriverId"));
        assertEquals("06", gap.getString("LicenseGapEndMonth"));
    }

    /** An edited gap keeps its dates and takes the new reason. */
    @Test
    public void licenceGapIsEdited() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        gapRow().findViewById(R.id.btn_edit).performClick();
        // profile here is the field set by gapRow above.
        DriverSuspensionRevocationEditActivity edit = open(DriverSuspensionRevocationEditActivity.class, nextStarted(profile));
        EditText reason = (EditText) edit.findViewById(R.id.text_reason);
        // Waits for the exact stored reason, showing that the gap has loaded.
        waitFor("the gap", () -> "Medical leave".equals(reason.getText().toString()));
        reason.setText("Medical leave, cleared");
        edit.findViewById(R.id.btnSave).performClick();
        nextStarted(edit);
        JSONObject gap = server.store.find("driverLicenseGaps", 1);
        assertEquals("Medical leave, cleared", gap.getString("GapReason"));
        // The start year was not edited and must come through the save unchanged.
        assertEquals("2021", gap.getString("LicenseGapStartYear"));
    }

    /** Deleting a gap removes it and reopens CDL Info. */
    @Test
    public void licenceGapIsDeleted() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        gapRow().findViewById(R.id.btn_delete).performClick();
        confirm();
        // After a delete, the profile is restarted at CDL Info.
        assertEquals("CDL Info", nextStarted(profile).getStringExtra("position"));
        assertNull(server.store.find("driverLicenseGaps", 1));
    }

    /** A new CDL licence is stored with its state, class and expiry. */
    @Test
    public void newLicenceIsStored() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("CDL Info");
        view(loaded(profile), R.id.btn_add_cdl).performClick();
        DriverCDLInfoEditActivity edit = open(DriverCDLInfoEditActivity.class, nextStarted(profile));
        Spinner state = (Spinner) edit.findViewById(R.id.state);
        Spinner dclass = (Spinner) edit.findViewById(R.id.driver_class);
        // Both spinners get their adapters only after their lists load, so the test waits before
        // selecting.
        waitFor("the lists", () -> state.getAdapter() != null && dclass.getAdapter() != null);
        // The state spinner uses StateSpinAdapter, keyed by state-code strings instead of int
        // values.
        state.setSelection(((StateSpinAdapter) state.getAdapter()).getPositionbyVal("WI"));
        select(dclass, 3);
        type(edit, R.id.text_licno, "W555-0101");
        // The expiry is typed as MM/dd/yyyy and checked below as its ISO midnight form.
        type(edit, R.id.text_expdate, "10/31/2030");
        ((CheckBox) edit.findViewById(R.id.chk_current)).setChecked(true);
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("CDL Info", nextStarted(edit).getStringExtra("position"));
        assertEquals("CDL Info Saved Successfully", ShadowToast.getTextOfLatestToast());
        // Licence 1 already exists for the approved driver, so the new one is found as id 2.
        JSONObject licence = server.store.find("driverLicenses", 2);
        assertEquals("WI", licence.getString("State"));
        assertEquals(3, licence.getInt("DriverClassId"));
        assertEquals("2030-10-31T00:00:00", licence.getString("ExpirationDate"));
    }

    /** A licence stored without a class gets the class list, so a class can be picked and saved. */
    @Test
    public void licenceWithoutClassTakesOne() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Nulls the class on the stored licence before the edit screen opens.
        server.store.update("driverLicenses", 1, new JSONObject().put("DriverClassId", JSONObject.NULL));
        DriverCDLInfoEditActivity edit = open(DriverCDLInfoEditActivity.class, new Intent(context(), DriverCDLInfoEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DriverLicenseId", 1));
        Spinner state = (Spinner) edit.findViewById(R.id.state);
        Spinner dclass = (Spinner) edit.findViewById(R.id.driver_class);
        // Moving past position 0 on the state spinner shows the stored licence has loaded. The
        // class spinner must still get its list even though the licence has no class.
        waitFor("the lists", () -> state.getSelectedItemPosition() > 0 && dclass.getAdapter() != null);
        select(dclass, 3);
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("CDL Info", nextStarted(edit).getStringExtra("position"));
        // The class picked from the list is stored on the existing licence.
        assertEquals(3, server.store.find("driverLicenses", 1).getInt("DriverClassId"));
    }

    /** A gap stored with a start month but no year can be saved again. */
    @Test
    public void licenceGapWithoutStartYearIsSaved() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        gapRow().findViewById(R.id.btn_edit).performClick();
        // The store is changed after the click but before the edit screen opens, so the screen
        // loads the gap without its start year.
        server.store.update("driverLicenseGaps", 1, new JSONObject().put("LicenseGapStartYear", JSONObject.NULL));
        DriverSuspensionRevocationEditActivity edit = open(DriverSuspensionRevocationEditActivity.class, nextStarted(profile));
        EditText reason = (EditText) edit.findViewById(R.id.text_reason);
        waitFor("the gap", () -> "Medical leave".equals(reason.getText().toString()));
        reason.setText("Medical leave, cleared");
        edit.findViewById(R.id.btnSave).performClick();
        nextStarted(edit);
        // The save succeeds despite the missing year, and the new reason is stored.
        assertEquals("Medical leave, cleared", server.store.find("driverLicenseGaps", 1).getString("GapReason"));
    }
}
