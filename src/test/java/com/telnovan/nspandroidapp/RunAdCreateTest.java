/*
 * Robolectric tests of RunAdActivity, the run ad editor, covering new, edited, cloned and
 * cancelled ads, saved to the test server's store. editor opens the screen and waits until the
 * three option spinners, three endorsement rows and the estimated cost have loaded. type, leave
 * and pickDate act on the form as a user would. fillNewAd fills in a complete new ad, newest
 * returns the last stored ad, and checkEndorsement ticks a row by its label. Each test then checks
 * the form, the next screen started, the toast or the server's records.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RunAdCreateTest extends AppTest {

    /** The editor as the drawer (no extras) or the view screen (id, From, Clone) opens it, loaded. */
    static RunAdActivity editor(Intent intent) {
        RunAdActivity screen = open(RunAdActivity.class, intent);
        // The null check comes first because the layout may not be set yet. A count above 1 means
        // options beyond the first entry have arrived, and a non-empty cost label means the cost
        // has been calculated.
        waitFor("the form", () -> screen.findViewById(R.id.driver_type) != null
                && ((Spinner) screen.findViewById(R.id.driver_type)).getCount() > 1
                && ((Spinner) screen.findViewById(R.id.job_type)).getCount() > 1
                && ((Spinner) screen.findViewById(R.id.driver_class)).getCount() > 1
                && ((LinearLayout) screen.findViewById(R.id.linearLayoutForm)).getChildCount() == 3
                && !text(screen, R.id.lbl_est_cost).isEmpty());
        return screen;
    }

    static Intent edit(int runAdId, String from) {
        // The tests pass Unposted or CancelledAd as From, naming the list the ad was opened from.
        return new Intent(context(), RunAdActivity.class).putExtra("RunAdId", runAdId).putExtra("From", from);
    }

    static String text(RunAdActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(RunAdActivity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** Leaves a field as the user tabbing on would, firing its focus-loss lookup. */
    static void leave(RunAdActivity screen, int id) {
        View field = screen.findViewById(id);
        // setText does not move focus, so the focus-loss listener is called directly with hasFocus
        // false to start the zip lookup.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    static void pickDate(RunAdActivity screen, int id, int year, int month, int day) {
        screen.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so March (3) is passed as 2.
        picker.updateDate(year, month - 1, day);
        // The positive button applies the date; idle then runs any work it posted.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void fillNewAd(RunAdActivity screen) {
        type(screen, R.id.text_run_title, "Chicago overnight");
        ((Spinner) screen.findViewById(R.id.driver_type)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.driver_class)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.job_type)).setSelection(2);
        // With 250 a day for 3 days, a single driver's estimated cost comes to 825, as
        // carrierCreatesARunAd checks.
        type(screen, R.id.text_est_pay, "250");
        type(screen, R.id.text_no_days, "3");
        type(screen, R.id.text_pick_zip, "62701");
        // Each zip lookup starts only when its field is left; both run asynchronously, hence the
        // wait below.
        leave(screen, R.id.text_pick_zip);
        type(screen, R.id.text_drop_zip, "60601");
        leave(screen, R.id.text_drop_zip);
        waitFor("the zip lookups", () -> text(screen, R.id.text_drop_city).equals("Chicago")
                && text(screen, R.id.text_pick_city).equals("Springfield"));
        pickDate(screen, R.id.text_start_date, 2030, 3, 10);
        pickDate(screen, R.id.text_end_date, 2030, 3, 12);
        type(screen, R.id.text_load_desc, "Dry van, one drop");
    }

    static JSONObject newest() {
        // Returns the last ad in the store's iteration order, which the tests use as the latest
        // one added, or null if there are none.
        JSONObject last = null;
        for (JSONObject ad : server.store.all("runAds")) {
            last = ad;
        }
        return last;
    }

    static void checkEndorsement(RunAdActivity screen, String name) {
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearLayoutForm);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matches on the label text; every row with that name is checked, and nothing happens
            // if none matches.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txt_dist_Name)).getText().toString().equals(name)) {
                ((CheckBox) rows.getChildAt(i).findViewById(R.id.chk_dist_list)).setChecked(true);
            }
        }
    }

    // A zip code fills in its city and state.
    @Test
    public void zipFillsCityAndState() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(new Intent(context(), RunAdActivity.class));
        type(screen, R.id.text_pick_zip, "46201");
        leave(screen, R.id.text_pick_zip);
        waitFor("the city", () -> text(screen, R.id.text_pick_city).equals("Indianapolis"));
        assertEquals("IN", text(screen, R.id.text_pick_state));
    }

    // A team of two shows the driver count and prices the ad for both drivers.
    @Test
    public void teamRunCostsForTwoDrivers() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(new Intent(context(), RunAdActivity.class));
        // The second-driver option stays hidden until team run is checked.
        assertEquals(View.GONE, screen.findViewById(R.id.radio_2).getVisibility());
        screen.findViewById(R.id.chk_team_run).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.radio_2).getVisibility());
        type(screen, R.id.text_est_pay, "250");
        type(screen, R.id.text_no_days, "3");
        screen.findViewById(R.id.radio_2).performClick();
        // 1650 is twice the 825 that one driver at 250 a day for 3 days costs.
        waitFor("the cost", () -> text(screen, R.id.lbl_est_cost).equals("1650"));
        screen.findViewById(R.id.radio_roundtrip).performClick();
        // A round trip hides the drop-off location.
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_drop_loc).getVisibility());
    }

    // A fixed schedule expires on the start date; a flexible one the configured days after creation.
    @Test
    public void expiryFollowsTheSchedule() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(new Intent(context(), RunAdActivity.class));
        pickDate(screen, R.id.text_start_date, 2030, 3, 10);
        // With a fixed schedule the expiry date copies the start date.
        assertEquals("03/10/2030", text(screen, R.id.text_exp_date));
        screen.findViewById(R.id.radio_flexible).performClick();
        java.util.Calendar expected = java.util.Calendar.getInstance();
        // The expected flexible expiry is 60 days from today on the device clock.
        expected.add(java.util.Calendar.DATE, 60);
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yyyy").format(expected.getTime()), text(screen, R.id.text_exp_date));
        // Remove clears the expiry date.
        screen.findViewById(R.id.btnRemove).performClick();
        assertEquals("", text(screen, R.id.text_exp_date));
    }

    // A new ad from the drawer is stored unposted with its endorsement, and the editor reopens on it.
    @Test
    public void carrierCreatesARunAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(new Intent(context(), RunAdActivity.class));
        assertEquals("New Run Ad", text(screen, R.id.text_title));
        fillNewAd(screen);
        checkEndorsement(screen, "Hazmat");
        screen.findViewById(R.id.btnSave).performClick();
        // Saving a new ad reopens the editor with the new ad's id.
        Intent reopened = nextStarted(screen);
        assertEquals(RunAdActivity.class.getName(), reopened.getComponent().getClassName());
        JSONObject ad = newest();
        assertEquals(ad.getInt("RunADId"), reopened.getIntExtra("RunAdId", 0));
        assertEquals("Run Ad Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Chicago overnight", ad.getString("RunTitle"));
        assertEquals(1, ad.getInt("ClientId"));
        assertEquals("New", ad.getJSONObject("RunStatus").getString("RunStatusName"));
        // The fixed schedule makes the expiry the start date at midnight.
        assertEquals("2030-03-10T00:00:00", ad.getString("RunExpirationDate"));
        assertEquals("Chicago", ad.getJSONObject("DropOffAddress").getString("City"));
        assertEquals("825", ad.getString("EstimatedCostPerDriver"));
        // The endorsement is saved in a separate request, so the test polls; skill id 6 is the
        // Hazmat row ticked above.
        waitFor("the endorsement", () -> server.store.first("runAdEndorsements",
                e -> e.optInt("RunADId") == ad.optInt("RunADId") && e.optInt("EquipmentSkillId") == 6) != null);
    }

    // Pay above the configured maximum is refused on the form; nothing is sent.
    @Test
    public void payAboveTheConfiguredLimitIsRefused() throws Exception {
        // The limit is lowered before the editor opens, so the form reads 500 when it loads.
        server.store.first("applicationConfiguration", c -> c.optString("ApplicationConfigurationKey")
                .equals("Maximum_Estimated_Pay_Per_Driver")).put("ApplicationConfigurationValue", "500");
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(new Intent(context(), RunAdActivity.class));
        fillNewAd(screen);
        type(screen, R.id.text_est_pay, "600");
        screen.findViewById(R.id.btnSave).performClick();
        // The refusal is shown as the pay field's error, not as a toast.
        assertEquals("Estimated daily driver pay should be less than 500",
                String.valueOf(((EditText) screen.findViewById(R.id.text_est_pay)).getError()));
        // Four is the number of ads already seeded, so nothing was added.
        assertEquals(4, server.store.all("runAds").size());
    }

    // Editing loads the ad, and saving changes only what the form holds.
    @Test
    public void carrierUpdatesARunAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(edit(1, "Unposted"));
        assertEquals("Edit Run Ad", text(screen, R.id.text_title));
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("Springfield to Chicago"));
        assertEquals("03/02/2030", text(screen, R.id.text_start_date));
        type(screen, R.id.text_run_title, "Springfield to Chicago, two drops");
        screen.findViewById(R.id.btnSave).performClick();
        waitFor("the toast", () -> "Run Ad updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject ad = server.store.find("runAds", 1);
        assertEquals("Springfield to Chicago, two drops", ad.getString("RunTitle"));
        // The ad number, payment method and endorsement are not on the form and must come through
        // the save unchanged.
        assertEquals("RA-1001", ad.getString("RunADNumber"));
        assertEquals(1, ad.getJSONObject("PaymentMethod").getInt("PaymentMethodId"));
        assertEquals(7, server.store.first("runAdEndorsements", e -> e.optInt("RunADId") == 1).getInt("EquipmentSkillId"));
    }

    // Unchecking the ad's last endorsement clears it on the server too.
    @Test
    public void lastEndorsementUncheckedIsCleared() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(edit(1, "Unposted"));
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("Springfield to Chicago"));
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearLayoutForm);
        // Every endorsement row is unchecked, so the save sends an empty set.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((CheckBox) rows.getChildAt(i).findViewById(R.id.chk_dist_list)).setChecked(false);
        }
        screen.findViewById(R.id.btnSave).performClick();
        waitFor("the cleared endorsements", () -> server.store.first("runAdEndorsements", e -> e.optInt("RunADId") == 1) == null);
    }

    // Save and post stores the ad as posted and shows the posted list.
    @Test
    public void carrierSavesAndPosts() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(edit(1, "Unposted"));
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("Springfield to Chicago"));
        screen.findViewById(R.id.btnSavePost).performClick();
        Intent list = nextStarted(screen);
        assertEquals(RunAdListActivity.class.getName(), list.getComponent().getClassName());
        // The list is opened on its Posted tab through the Type extra.
        assertEquals("Posted", list.getStringExtra("Type"));
        assertEquals("Run saved and posted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Posted", server.store.find("runAds", 1).getJSONObject("RunStatus").getString("RunStatusName"));
    }

    // For a new ad: save and post shows the posted list without reopening the editor first.
    @Test
    public void newAdSavedAndPostedShowsThePostedList() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(new Intent(context(), RunAdActivity.class));
        fillNewAd(screen);
        screen.findViewById(R.id.btnSavePost).performClick();
        assertEquals(RunAdListActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // Only the list was started; the editor was not reopened first.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // A title with accented letters is stored as typed.
    @Test
    public void accentedTitleIsStoredAsTyped() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(edit(1, "Unposted"));
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("Springfield to Chicago"));
        // The title contains é twice, given here as Unicode escapes.
        type(screen, R.id.text_run_title, "Caf\u00e9 run to Qu\u00e9bec");
        screen.findViewById(R.id.btnSave).performClick();
        waitFor("the toast", () -> "Run Ad updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Caf\u00e9 run to Qu\u00e9bec", server.store.find("runAds", 1).getString("RunTitle"));
    }

    // For a clone: the source ad's values are saved as a new unposted ad.
    @Test
    public void cloneSavesANewAd() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // The Clone extra turns the loaded ad into a new one, hence the New Run Ad title.
        RunAdActivity screen = editor(edit(4, "CancelledAd").putExtra("Clone", true));
        assertEquals("New Run Ad", text(screen, R.id.text_title));
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("Columbus run"));
        screen.findViewById(R.id.btnSave).performClick();
        // Five ads means the four seeded ones plus the copy.
        waitFor("the copy", () -> server.store.all("runAds").size() == 5);
        JSONObject copy = newest();
        assertEquals("Columbus run", copy.getString("RunTitle"));
        assertEquals("New", copy.getJSONObject("RunStatus").getString("RunStatusName"));
        // Cloning leaves the source ad cancelled.
        assertEquals("Cancelled", server.store.find("runAds", 4).getJSONObject("RunStatus").getString("RunStatusName"));
    }

    // Release is offered for a saved ad and opens the posting choices; a new ad has none.
    @Test
    public void releaseMenuOpensThePostingChoices() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity fresh = open(RunAdActivity.class, new Intent(context(), RunAdActivity.class));
        Menu menu = new RoboMenu(fresh);
        // A new ad has no id yet, so the menu's release item is hidden.
        fresh.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_release).isVisible());
        RunAdActivity saved = open(RunAdActivity.class, edit(1, "Unposted"));
        shadowOf(saved).clickMenuItem(R.id.action_release);
        Intent release = nextStarted(saved);
        assertEquals(PostRunAdDistListActivity.class.getName(), release.getComponent().getClassName());
        assertEquals(1, release.getIntExtra("RunAdId", 0));
        // The posting screen gets the ad's id and a Url ending in that ad's path.
        assertTrue(release.getStringExtra("Url").endsWith("runAD/1"));
    }

    // Server rule: a cancelled ad can't be changed.
    @Test
    public void cancelledAdCannotBeUpdated() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunAdActivity screen = editor(edit(4, "CancelledAd"));
        waitFor("the details", () -> text(screen, R.id.text_run_title).equals("Columbus run"));
        type(screen, R.id.text_run_title, "Columbus again");
        screen.findViewById(R.id.btnSave).performClick();
        // The server refuses the change, and the screen shows a toast starting with this prefix.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error saving details."));
        assertEquals("Columbus run", server.store.find("runAds", 4).getString("RunTitle"));
        // On a refused save no other screen is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
