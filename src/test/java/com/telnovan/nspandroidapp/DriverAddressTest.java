/*
 * Robolectric tests for the Addresses tab and its edit screen. Each test logs in as an approved or
 * an unapproved driver and opens either the list or the edit screen. It then checks the screen's
 * reaction (the intent with position "Addresses", toast text or a field error) and what
 * server.store holds afterwards. The approved driver's tests expect an address with id 1 to exist
 * already, so a new one is looked up as id 2. Edit screens opened directly get DriverId and
 * DriverAddressId extras, with 0 used for a new address.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

public class DriverAddressTest extends DriverTabTest {

    /** The stored address is listed, and deleting it removes it and reopens Addresses. */
    @Test
    public void addressIsListedAndDeleted() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Addresses");
        View row = row(page(profile, DriverAddressActivity.class), R.id.main_listview, 0);
        assertEquals("12 Oak St", ((TextView) row.findViewById(R.id.text_add1)).getText().toString());
        // The from column shows only month and year, in MM/yyyy form.
        assertEquals("03/2019", ((TextView) row.findViewById(R.id.text_from)).getText().toString());
        row.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("Addresses", nextStarted(profile).getStringExtra("position"));
        // A delete is reported by a toast as well as by reopening the tab.
        assertEquals("Record deleted successfully", ShadowToast.getTextOfLatestToast());
        assertNull(server.store.find("driverAddresses", 1));
    }

    /** A new address, city and state filled from the zip, is stored for the driver. */
    @Test
    public void newAddressIsStored() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Addresses");
        view(page(profile, DriverAddressActivity.class), R.id.btn_add_address).performClick();
        Intent add = nextStarted(profile);
        // The add button must pass DriverAddressId 0. The default of -1 would show up if the extra
        // were missing.
        assertEquals(0, add.getIntExtra("DriverAddressId", -1));
        DriverAddressEditActivity edit = open(DriverAddressEditActivity.class, add);
        type(edit, R.id.text_add1, "9 Elm St");
        EditText zip = (EditText) edit.findViewById(R.id.text_zip);
        zip.setText("46201");
        // setText alone does not start the lookup. The test calls the zip field's focus listener
        // with hasFocus false, as leaving the field would, and that fills city and state from the
        // zip.
        zip.getOnFocusChangeListener().onFocusChange(zip, false);
        // The lookup completes later, so the test polls for the city text.
        waitFor("the city", () -> "Indianapolis".equals(((EditText) edit.findViewById(R.id.text_city)).getText().toString()));
        type(edit, R.id.text_from, "01/2017");
        // Both dates are typed as MM/yyyy. The store keeps the year apart, as ResideToYear is
        // checked below.
        type(edit, R.id.text_to, "02/2019");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Addresses", nextStarted(edit).getStringExtra("position"));
        assertEquals("Address Saved Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.store.find("driverAddresses", 2);
        assertEquals(1, stored.getInt("DriverId"));
        // StateCode was never typed; it can only have come from the zip lookup.
        assertEquals("IN", stored.getString("StateCode"));
        assertEquals("2019", stored.getString("ResideToYear"));
        // The current checkbox was left unchecked, so the address is stored as a past one.
        assertFalse(stored.getBoolean("IsCurrentAddress"));
    }

    /** Editing loads the address; a changed line is the only change, and the cleared to-date is gone. */
    @Test
    public void addressIsEdited() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Gives the stored address a to-date, so the edit screen has a value in text_to to clear.
        server.store.update("driverAddresses", 1, new JSONObject().put("ResideToMonth", "04").put("ResideToYear", "2020"));
        DriverProfileActivity profile = profileAt("Addresses");
        row(page(profile, DriverAddressActivity.class), R.id.main_listview, 0).findViewById(R.id.btn_edit).performClick();
        DriverAddressEditActivity edit = open(DriverAddressEditActivity.class, nextStarted(profile));
        EditText to = (EditText) edit.findViewById(R.id.text_to);
        // Waits for the record to load, shown by the to field becoming non-empty.
        waitFor("the address", () -> to.getText().length() > 0);
        edit.findViewById(R.id.btnRemove).performClick();
        // The remove button empties the to field at once, before any save.
        assertEquals("", to.getText().toString());
        type(edit, R.id.text_add2, "Unit 4");
        edit.findViewById(R.id.btnSave).performClick();
        // Keeps the return intent so the profile can be reopened from it below.
        Intent back = nextStarted(edit);
        JSONObject stored = server.store.find("driverAddresses", 1);
        assertEquals("Unit 4", stored.getString("Address2"));
        assertEquals("12 Oak St", stored.getString("Address1"));
        assertEquals("2019", stored.getString("ResideFromYear"));
        // Clearing the to-date must null both the month and the year in the store; neither may be
        // left behind.
        assertTrue(stored.isNull("ResideToMonth") && stored.isNull("ResideToYear"));
        // The reopened list must show an empty to column for the edited address.
        View row = row(page(open(DriverProfileActivity.class, back), DriverAddressActivity.class), R.id.main_listview, 0);
        assertEquals("", ((TextView) row.findViewById(R.id.text_to)).getText().toString());
    }

    /** An address that is not current needs a to-date. */
    @Test
    public void pastAddressNeedsAToDate() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverAddressEditActivity edit = open(DriverAddressEditActivity.class, new Intent(context(), DriverAddressEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DriverAddressId", 0));
        type(edit, R.id.text_add1, "9 Elm St");
        type(edit, R.id.text_zip, "46201");
        // City and state are typed by hand, so this test does not depend on the zip lookup.
        type(edit, R.id.text_city, "Indianapolis");
        type(edit, R.id.text_state, "IN");
        type(edit, R.id.text_from, "01/2017");
        edit.findViewById(R.id.btnSave).performClick();
        // The current checkbox is unchecked and no to-date was typed, so the save is refused with
        // an error on the to field.
        assertEquals("To date is required!", String.valueOf(((EditText) edit.findViewById(R.id.text_to)).getError()));
    }

    /** An unapproved driver's current address from over three years ago completes the tab, and is told so. */
    @Test
    public void threeYearsOfAddressesAreReported() throws Exception {
        loggedInAs("newdriver@example.com", "Driver#2026");
        // Driver 2 is the unapproved driver logged in above, adding a new address.
        DriverAddressEditActivity edit = open(DriverAddressEditActivity.class, new Intent(context(), DriverAddressEditActivity.class)
                .putExtra("DriverId", 2).putExtra("DriverAddressId", 0));
        type(edit, R.id.text_add1, "5 Lake Dr");
        type(edit, R.id.text_zip, "60601");
        type(edit, R.id.text_city, "Chicago");
        type(edit, R.id.text_state, "IL");
        type(edit, R.id.text_from, "05/2015");
        ((CheckBox) edit.findViewById(R.id.chk_current)).setChecked(true);
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Addresses", nextStarted(edit).getStringExtra("position"));
        // The three-year message is the save's toast, shown alongside the return to Addresses.
        assertEquals("You have provided address for past 3 years", ShadowToast.getTextOfLatestToast());
    }

    /** Another driver's address can't be changed: the server answers it is not there. */
    @Test
    public void anotherDriversAddressIsNotChanged() throws Exception {
        loggedInAs("newdriver@example.com", "Driver#2026");
        DriverAddressEditActivity edit = open(DriverAddressEditActivity.class, new Intent(context(), DriverAddressEditActivity.class)
                .putExtra("DriverId", 2).putExtra("DriverAddressId", 1));
        type(edit, R.id.text_add1, "Taken over");
        type(edit, R.id.text_zip, "60601");
        type(edit, R.id.text_city, "Chicago");
        type(edit, R.id.text_state, "IL");
        type(edit, R.id.text_from, "05/2015");
        ((CheckBox) edit.findViewById(R.id.chk_current)).setChecked(true);
        edit.findViewById(R.id.btnSave).performClick();
        // The server's refusal arrives as a toast carrying its message, so the test polls for that
        // text.
        waitFor("the refusal", () -> "Error saving details - No driverAddresses record 1.".equals(ShadowToast.getTextOfLatestToast()));
        // The stored first line must be unchanged.
        assertEquals("12 Oak St", server.store.find("driverAddresses", 1).getString("Address1"));
    }

    /** An address stored with a from-month but no year can be saved again. */
    @Test
    public void addressWithoutFromYearIsSaved() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Nulls the from-year while keeping the from-month, which is the stored shape this test
        // covers.
        server.store.update("driverAddresses", 1, new JSONObject().put("ResideFromYear", JSONObject.NULL));
        DriverAddressEditActivity edit = open(DriverAddressEditActivity.class, new Intent(context(), DriverAddressEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DriverAddressId", 1));
        EditText from = (EditText) edit.findViewById(R.id.text_from);
        // Waits for the from field to become non-empty, meaning the record has loaded.
        waitFor("the address", () -> from.getText().length() > 0);
        type(edit, R.id.text_add2, "Unit 4");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Addresses", nextStarted(edit).getStringExtra("position"));
        // The save goes through even with the missing year, and the new second line is stored.
        assertEquals("Unit 4", server.store.find("driverAddresses", 1).getString("Address2"));
    }
}
