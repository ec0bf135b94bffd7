/*
 * Tests the run-creation screens under Robolectric against the test server's store, in two ways:
 * the three-step flow started from a run AD (responder list, addresses, pay methods) and the
 * standalone full form. Each test signs in first. Each test then opens a screen, clicks its
 * buttons and reads the intent that screen starts, often opening the next screen from that intent.
 * Most tests finish by checking the saved run in the store, or a field error or toast when input
 * is refused. The static helpers build and fill the first step and are shared by the tests here.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RunCreateTest extends AppTest {

    /** Step 1 as RunAdViewActivity starts it for run AD 3 (a team of two; driver 1 responded). */
    static CreateRunDriverListActivity driverStep() {
        // The extras mirror what the run AD view passes: the AD's id, the AD itself serialized
        // from the store as JSON text, and "Posted" as the origin.
        Intent intent = new Intent(context(), CreateRunDriverListActivity.class).putExtra("RunAdId", 3)
                .putExtra("jsonObject", server.store.find("runAds", 3).toString()).putExtra("From", "Posted");
        return open(CreateRunDriverListActivity.class, intent);
    }

    /**
     * Ticks the responder in row 0. The wait below expects run AD 3 to have exactly one responder.
     */
    static void pickFirstResponder(CreateRunDriverListActivity step) {
        ListView list = (ListView) step.findViewById(R.id.responded_listview);
        waitFor("the responders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView with a null convertView builds a fresh row bound to the adapter's item 0.
        // Ticking its checkbox must reach the screen's selection for the DriverIds extra to carry
        // driver 1.
        View row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(R.id.chk_driver)).setChecked(true);
    }

    static void set(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    // A run from a run AD: the responder, the addresses, a pay method; the run is made and opens for editing.
    @Test
    public void carrierCreatesARunFromARunAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        CreateRunDriverListActivity drivers = driverStep();
        pickFirstResponder(drivers);
        drivers.findViewById(R.id.btnNext).performClick();
        Intent toAddress = nextStarted(drivers);
        // The chosen driver ids travel to the address step as one string shaped like a JSON array,
        // here holding driver 1.
        assertEquals("[1]", toAddress.getStringExtra("DriverIds"));

        CreateRunAddressActivity address = open(CreateRunAddressActivity.class, toAddress);
        // The pickup city arrives already filled from the run AD data, so the test only types the
        // street lines.
        assertEquals("Springfield", ((EditText) address.findViewById(R.id.text_pick_city)).getText().toString());
        set(address, R.id.text_pick_add1, "5 River Rd");
        set(address, R.id.text_drop_add1, "8 Canal St");
        // Next hands the addresses on in a new intent. That intent, not this activity, is what
        // builds the pay method step.
        address.findViewById(R.id.btnNext).performClick();
        CreateRunPayMethodListActivity pay = open(CreateRunPayMethodListActivity.class, nextStarted(address));

        // Pay method rows are child views of this layout. Add appends a row, and each row's Remove
        // button drops that row.
        LinearLayout rows = (LinearLayout) pay.findViewById(R.id.linearLayoutForm);
        pay.findViewById(R.id.btn_add).performClick();
        pay.findViewById(R.id.btn_add).performClick();
        // Two Add clicks over the starting row give three rows, and removing the second leaves
        // one. So the screen is expected to start with no rows of its own.
        rows.getChildAt(1).findViewById(R.id.btnRemove).performClick();
        assertEquals(1, rows.getChildCount());
        Spinner method = (Spinner) rows.getChildAt(0).findViewById(R.id.pay_method);
        // Waits until the spinner holds more than one entry, so position 1 is a real pay method.
        RunEditTest.loaded(method);
        method.setSelection(1);
        // Lets the spinner's selection listener run before units and rate are typed, so it cannot
        // overwrite them afterwards.
        idle();
        ((EditText) rows.getChildAt(0).findViewById(R.id.text_unit)).setText("20");
        ((EditText) rows.getChildAt(0).findViewById(R.id.text_rate)).setText("30");
        // Save creates the run and starts the edit tabs on General, not the detail view.
        pay.findViewById(R.id.btnSave).performClick();
        Intent edit = nextStarted(pay);
        assertEquals(RunDetailEditTabActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("General", edit.getStringExtra("position"));

        // A missing RunId extra reads as 0, which finds no run, and the next line then fails.
        JSONObject run = server.store.find("runs", edit.getIntExtra("RunId", 0));
        assertEquals(3, run.getInt("RunADId"));
        assertEquals("Accepted", run.getJSONObject("RunStatus").getString("RunStatusName"));
        assertEquals("5 River Rd", run.getJSONObject("PickUpAddress").getString("Address1"));
        assertEquals("2030-05-01T00:00:00", run.getString("RunStart"));
        // The estimate is units times rate: 20 × 30 = 600.
        assertEquals(600.0, run.getDouble("EstimatedCost"), 0.001);
        // The chosen responder becomes a run driver on the new run, and its response row to run AD
        // 3 is marked as accepted by the carrier.
        assertNotNull(server.store.first("runDrivers", d -> d.optInt("RunId") == run.optInt("RunId") && d.optInt("DriverId") == 1));
        assertTrue(server.store.first("runAdResponses", x -> x.optInt("RunADId") == 3 && x.optInt("DriverId") == 1)
                .getBoolean("IsAcceptedByCarrier"));
        open(RunDetailEditTabActivity.class, edit);
    }

    // A driver already on a run of this run AD: the carrier is warned, and OK still goes on.
    @Test
    public void driverAlreadyOnARunOfTheAdIsWarned() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Ties stored run 4 to run AD 3, so the responder picked next is already on a run made
        // from this AD.
        server.store.update("runs", 4, new JSONObject().put("RunADId", 3));
        CreateRunDriverListActivity drivers = driverStep();
        pickFirstResponder(drivers);
        drivers.findViewById(R.id.btnNext).performClick();
        // The warning is a custom dialog, so the test waits both for a dialog and for its message
        // view before reading the text.
        waitFor("the warning", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.text_msg) != null);
        assertTrue(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.text_msg))
                .getText().toString().startsWith("Dana Driver already on a run"));
        // The shared OK helper also works for this warning because it only looks for a btn_OK view
        // on the latest dialog. Clicking OK continues to the address step as usual.
        RunDetailTest.ok();
        assertEquals(CreateRunAddressActivity.class.getName(), nextStarted(drivers).getComponent().getClassName());
    }

    // No responder picked.
    @Test
    public void noDriverPickedIsRefused() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        CreateRunDriverListActivity drivers = driverStep();
        ListView list = (ListView) drivers.findViewById(R.id.responded_listview);
        // Waits for the list to load before clicking Next, so the refusal comes from the empty
        // selection and not from an unloaded list.
        waitFor("the responders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        drivers.findViewById(R.id.btnNext).performClick();
        // The toast must match exactly, including its spelling and trailing space.
        assertEquals("Select atleast one Driver. ", ShadowToast.getTextOfLatestToast());
    }

    // The standalone create form (started by intent) posts a new run and opens its Pay Method tab.
    @Test
    public void carrierCreatesARunWithTheFullForm() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAddActivity form = open(RunAddActivity.class);
        // All four spinners must hold a choice past position 0. Each one is waited on until
        // loaded, then set to its first real entry.
        for (int id : new int[]{R.id.driver_class, R.id.driver_type, R.id.pick_loc_type, R.id.drop_loc_type}) {
            Spinner spinner = (Spinner) form.findViewById(id);
            RunEditTest.loaded(spinner);
            spinner.setSelection(1);
        }
        idle();
        set(form, R.id.text_run_title, "Chicago to Milwaukee");
        set(form, R.id.text_start_date, "09/01/2030");
        set(form, R.id.text_start_time, "08:00");
        set(form, R.id.text_end_date, "09/02/2030");
        set(form, R.id.text_end_time, "17:00");
        set(form, R.id.text_conf_within, "24");
        // setText fires no focus change, so the test calls the listener directly to simulate
        // leaving the field. This is what turns the 24 hours into the confirmation deadline.
        form.findViewById(R.id.text_conf_within).getOnFocusChangeListener().onFocusChange(form.findViewById(R.id.text_conf_within), false);
        set(form, R.id.text_load_desc, "Paper rolls");
        set(form, R.id.text_pick_contact_name, "Pat Shipper");
        set(form, R.id.text_pick_add1, "1 Wacker Dr");
        EditText pickZip = (EditText) form.findViewById(R.id.text_pick_zip);
        pickZip.setText("60601");
        // Leaving the pickup zip starts a lookup that fills city and state. The wait below lets it
        // finish before the other fields are typed.
        pickZip.getOnFocusChangeListener().onFocusChange(pickZip, false);
        waitFor("the pickup city", () -> ((EditText) form.findViewById(R.id.text_pick_city)).getText().toString().equals("Chicago"));
        set(form, R.id.text_drop_contact_name, "Rene Receiver");
        set(form, R.id.text_drop_add1, "2 Lake Dr");
        set(form, R.id.text_drop_zip, "53202");
        set(form, R.id.text_drop_city, "Milwaukee");
        set(form, R.id.text_drop_state, "WI");
        form.findViewById(R.id.btnSave).performClick();
        Intent next = nextStarted(form);
        // The full form saves the run and opens the edit tabs on Pay Method, unlike the run AD
        // flow, which opens them on General.
        assertEquals("Pay Method", next.getStringExtra("position"));
        JSONObject run = server.store.find("runs", next.getIntExtra("RunId", 0));
        assertEquals("Chicago to Milwaukee", run.getString("RunTitle"));
        assertEquals("New", run.getJSONObject("RunStatus").getString("RunStatusName"));
        assertEquals("2030-09-01T08:00:00", run.getString("RunStart"));
        assertEquals("IL", run.getJSONObject("PickUpAddress").getString("StateCode"));
        // The confirmation deadline is the start minus the 24 hours typed above: same time of day,
        // one day earlier.
        assertEquals("2030-08-31T08:00:00", run.getString("ConfirmationByDate"));
        // The client id is expected to come from the signed-in carrier, since the form has no
        // field for it.
        assertEquals(1, run.getInt("ClientId"));
        open(RunDetailEditTabActivity.class, next);
    }

    // A start in the past is refused on the form.
    @Test
    public void pastStartIsRefused() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAddActivity form = open(RunAddActivity.class);
        set(form, R.id.text_run_title, "Late run");
        set(form, R.id.text_start_date, "01/01/2020");
        set(form, R.id.text_end_date, "01/02/2020");
        form.findViewById(R.id.btnSave).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails with a readable
        // message instead of throwing.
        assertEquals("Run start date should be future date!", String.valueOf(((EditText) form.findViewById(R.id.text_start_date)).getError()));
    }

    // RunAcceptActivity opens (nothing starts it; it reads no extras and calls nothing).
    @Test
    public void runAcceptScreenOpens() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunAcceptActivity screen = open(RunAcceptActivity.class);
        // Only checks that the screen builds a window, with no data or calls behind it.
        assertNotNull(screen.getWindow().getDecorView());
    }
}
