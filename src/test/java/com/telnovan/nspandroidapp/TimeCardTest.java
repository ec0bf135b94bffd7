/*
 * Robolectric tests that drive the time card add and edit screens against the in-memory server
 * store inherited from AppTest. The card and line helpers seed a card with three detail rows
 * straight into the store, and openAdd and editIntent open the screens for run 4. Each test then
 * clicks buttons and answers the confirm dialog through latestDialog and confirm. It checks the
 * started intent, the latest toast and the rows left in the store. The api helper sends a raw
 * request with the saved login token, so a server rule can be checked without the UI.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A driver's time cards on run 4 (in progress, driver 1 confirmed): add, edit, submit. */
public class TimeCardTest extends AppTest {

    /** A card of driver 1 on run 4 with an hourly line (8 x 40), the run's detention fee (50) and a parking expense (15). */
    static int card(int status) throws Exception {
        // The status is the caller's choice. The tests use 1 for a saved card, 3 for an approved
        // one and 4 for a rejected one, as their names and comments state. The approval and
        // invoice fields are written as JSON null, so they are present but empty. The id is read
        // back from the object insert returns.
        int id = server.store.insert("timeCards", new JSONObject().put("RunId", 4).put("DriverId", 1)
                .put("TimeCardStatusId", status).put("StartDate", "2026-02-02T06:00:00").put("EndDate", "2026-02-06T18:00:00")
                .put("TimeCardDate", JSONObject.NULL).put("ApprovalByUserId", JSONObject.NULL).put("ApprovalDate", JSONObject.NULL)
                .put("ApprovalComment", JSONObject.NULL).put("InvoiceId", JSONObject.NULL)).getInt("TimeCardId");
        // Totals are stored as given, not computed: 8 units at rate 40 give 320, so the seeded
        // card sums to 320 + 50 + 15 = 385.
        line(id, 1, 8, 40, 320, "", false);
        line(id, 0, 0, 0, 50, "Detention Fee", false);
        line(id, 0, 0, 0, 15, "Parking", true);
        return id;
    }

    /**
     * A method of 0 writes both PaymentMethodId and TimeCardUnits as JSON null and ignores units.
     * Rate and total are stored as passed.
     */
    private static void line(int card, int method, double units, double rate, double total, String text, boolean expense) throws Exception {
        server.store.insert("timeCardDetails", new JSONObject().put("TimeCardId", card)
                .put("PaymentMethodId", method == 0 ? JSONObject.NULL : method).put("TimeCardUnits", method == 0 ? JSONObject.NULL : units)
                .put("EstimatedRate", rate).put("TotalAmount", total).put("TimeCardDetailDescription", text).put("IsExpense", expense));
    }

    /**
     * Reads the store directly, so it shows what the server saved rather than what the form holds.
     */
    static List<JSONObject> lines(int card) {
        return server.store.where("timeCardDetails", d -> d.optInt("TimeCardId") == card);
    }

    /** The run as the run lists hand it on, with its self link. */
    static String run(int id) throws Exception {
        // Round-tripping through a string builds a separate object, so adding Links below leaves
        // the stored run unchanged.
        JSONObject run = new JSONObject(server.store.find("runs", id).toString());
        return run.put("Links", new org.json.JSONArray().put(new JSONObject().put("Rel", "self")
                .put("Href", context().getString(R.string.web_api_url) + "runs/" + id))).toString();
    }

    /** A call to the API with the stored token, as the app makes it. */
    static JSONObject api(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(context().getString(R.string.web_api_url) + path).openConnection();
        c.setRequestMethod(method);
        // With no saved token the header is just "Bearer ", which lets a test see how the server
        // treats an unsigned call.
        c.setRequestProperty("Authorization", "Bearer " + loginPrefs().getString("Token", ""));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                // ISO-8859-1 turns any character outside that set into '?', so bodies should stay
                // within it.
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        int code = c.getResponseCode();
        // For codes from 400 up, getInputStream throws, so the error stream is read instead. That
        // stream may be null when there is no body, which the next line handles.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty body becomes {}. The HTTP code is then added under "status", replacing any
            // "status" key the server sent. A non-object body throws JSONException.
            return new JSONObject(text.isEmpty() ? "{}" : text).put("status", code);
        }
    }

    static Dialog latestDialog() {
        // Progress dialogs are skipped, so a spinner shown during a request is not taken for the
        // confirm or message dialog.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        // Clicks OK on the newest visible non-progress dialog, after waiting for one to appear.
        latestDialog().findViewById(R.id.btn_OK).performClick();
    }

    private static Intent editIntent(int card) throws Exception {
        // The run is passed both as its API url and as the JSON the run lists carry, with the self
        // link that run adds.
        return new Intent(context(), RunTimeCardEditActivity.class).putExtra("From", "InProgress").putExtra("RunId", 4)
                .putExtra("TimeCardId", card).putExtra("url", context().getString(R.string.web_api_url) + "runs/4")
                .putExtra("jsonObject", run(4));
    }

    private static RunTimeCardAddActivity openAdd() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        RunTimeCardAddActivity add = open(RunTimeCardAddActivity.class, new Intent(context(), RunTimeCardAddActivity.class)
                .putExtra("Url", context().getString(R.string.web_api_url) + "runs/4").putExtra("position", 0)
                .putExtra("RunId", 4).putExtra("recurring", false).putExtra("jsonObject", run(4)).putExtra("From", "InProgress"));
        LinearLayout form = (LinearLayout) add.findViewById(R.id.linearLayoutForm);
        // Three rows must be built before the fields are filled, or the child lookups below would
        // miss them. Row 0 takes the hourly units (set to 9 here), and row 1 is the flat-rate row
        // that flatRateAboveOneIsRefused sets.
        waitFor("the run's pay methods and fee", () -> form.getChildCount() == 3);
        ((EditText) add.findViewById(R.id.text_start_date)).setText("02/09/2026");
        ((EditText) add.findViewById(R.id.text_start_time)).setText("06:00");
        ((EditText) add.findViewById(R.id.text_end_date)).setText("02/13/2026");
        ((EditText) add.findViewById(R.id.text_end_time)).setText("18:00");
        ((EditText) form.getChildAt(0).findViewById(R.id.text_act_unit)).setText("9");
        return add;
    }

    // Add an expense row, save; the server prices the pay-method lines at the run's rates
    @Test
    public void driverAddsATimeCard() throws Exception {
        RunTimeCardAddActivity add = openAdd();
        add.findViewById(R.id.btn_add).performClick();
        LinearLayout form = (LinearLayout) add.findViewById(R.id.linearLayoutForm);
        // The added row is appended after the three run rows, so it sits at index 3.
        View expense = form.getChildAt(3);
        ((EditText) expense.findViewById(R.id.text_pay_method)).setText("Fuel");
        ((EditText) expense.findViewById(R.id.text_act_unit)).setText("30");
        add.findViewById(R.id.btnSave).performClick();
        // The total is shown for confirmation before anything is sent. The stored line totals
        // checked at the end must add up to the same 540.
        assertEquals("Total Invoice Amount is $540.0", ((TextView) latestDialog().findViewById(R.id.text_msg)).getText().toString());
        confirm();
        Intent next = nextStarted(add);
        assertEquals(RunTimeCardEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Invoice Saved Successfully", ShadowToast.getTextOfLatestToast());
        int id = next.getIntExtra("TimeCardId", 0);
        JSONObject card = server.store.find("timeCards", id);
        // Status 1 is a saved card. Submitting, as the later tests show, moves it to 2.
        assertEquals(1, card.getInt("TimeCardStatusId"));
        // The form's 02/09/2026 and 06:00 arrive as the ISO date 2026-02-09T06:00:00.
        assertEquals("2026-02-09T06:00:00", card.getString("StartDate"));
        double total = 0;
        for (JSONObject line : lines(id)) {
            total += line.getDouble("TotalAmount");
        }
        // Four lines: the three run rows plus the Fuel expense.
        assertEquals(4, lines(id).size());
        assertEquals(540.0, total, 0.001);
    }

    // A flat rate over one unit is refused on the row, and nothing goes to the server
    @Test
    public void flatRateAboveOneIsRefused() throws Exception {
        RunTimeCardAddActivity add = openAdd();
        EditText flat = ((LinearLayout) add.findViewById(R.id.linearLayoutForm)).getChildAt(1).findViewById(R.id.text_act_unit);
        flat.setText("1.5");
        add.findViewById(R.id.btnSave).performClick();
        assertEquals("Flat Rate should be less than or equal to 1.0.", flat.getError().toString());
        // No card at all on run 4 proves the save never reached the server.
        assertEquals(0, server.store.where("timeCards", c -> c.optInt("RunId") == 4).size());
    }

    // Save and submit; the driver's payout account is on file, so the card is submitted
    @Test
    public void driverSavesAndSubmitsANewTimeCard() throws Exception {
        RunTimeCardAddActivity add = openAdd();
        add.findViewById(R.id.btnSubmit).performClick();
        // A single confirm both saves and submits the new card.
        confirm();
        Intent next = nextStarted(add);
        assertEquals(RunDetailTab.class.getName(), next.getComponent().getClassName());
        assertEquals("Invoice", next.getStringExtra("position"));
        assertEquals("Invoice has been Submitted", ShadowToast.getTextOfLatestToast());
        JSONObject card = server.store.first("timeCards", c -> c.optInt("RunId") == 4);
        assertEquals(2, card.getInt("TimeCardStatusId"));
    }

    // Without a payout account the server refuses the submit; OK leads to the profile's Financial tab
    @Test
    public void submitWithoutPayoutAccountSendsTheDriverToFinancial() throws Exception {
        // Clearing the driver's MerchantId in the store before the screen opens is what makes the
        // server refuse the submit.
        server.store.find("drivers", 1).put("MerchantId", JSONObject.NULL);
        RunTimeCardAddActivity add = openAdd();
        add.findViewById(R.id.btnSubmit).performClick();
        confirm();
        // A second dialog follows the confirm. The wait checks for text_msg first, because the
        // latest dialog may lack that view while the refusal is still on its way.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text_msg) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_msg)).getText().toString().startsWith("Add your bank account"));
        confirm();
        Intent next = nextStarted(add);
        assertEquals(DriverProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Financial", next.getStringExtra("position"));
        // The save before the submit went through, so the card exists but stays at status 1.
        assertEquals(1, server.store.first("timeCards", c -> c.optInt("RunId") == 4).getInt("TimeCardStatusId"));
    }

    // The editor loads the card, a new expense row and changed units are saved to the same card;
    // saving again and submitting keep one such row, and the card's total is the one the driver confirmed
    @Test
    public void driverEditsATimeCard() throws Exception {
        int id = card(1);
        approvedAs("driver@example.com", "Driver#2026");
        RunTimeCardEditActivity edit = open(RunTimeCardEditActivity.class, editIntent(id));
        LinearLayout form = (LinearLayout) edit.findViewById(R.id.linearLayoutForm);
        waitFor("the card's lines", () -> form.getChildCount() == 3);
        // The stored 2026-02-02T06:00:00 is shown as MM/dd/yyyy.
        assertEquals("02/02/2026", ((EditText) edit.findViewById(R.id.text_start_date)).getText().toString());
        ((EditText) form.getChildAt(0).findViewById(R.id.text_act_unit)).setText("10");
        edit.findViewById(R.id.btn_add).performClick();
        ((EditText) form.getChildAt(3).findViewById(R.id.text_pay_method)).setText("Meals");
        ((EditText) form.getChildAt(3).findViewById(R.id.text_act_unit)).setText("12");
        edit.findViewById(R.id.btnSave).performClick();
        confirm();
        waitFor("the save", () -> "Invoice Saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Still four lines: the three seeded rows were updated in place and only Meals was added.
        assertEquals(4, lines(id).size());
        // The changed hourly row is priced again: 10 units at the seeded rate of 40 give 400.
        assertEquals(400.0, lines(id).get(0).getDouble("TotalAmount"), 0.001);
        assertEquals(1, server.store.where("timeCards", c -> c.optInt("RunId") == 4).size());
        // Resetting the toast keeps the next wait from passing on the first save's message.
        ShadowToast.reset();
        edit.findViewById(R.id.btnSave).performClick();
        confirm();
        waitFor("the second save", () -> "Invoice Saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        edit.findViewById(R.id.btnSubmit).performClick();
        // The message is read before OK closes the dialog. The last assertion compares it with the
        // stored totals.
        String confirmed = ((TextView) latestDialog().findViewById(R.id.text_msg)).getText().toString();
        confirm();
        nextStarted(edit);
        assertEquals(2, server.store.find("timeCards", id).getInt("TimeCardStatusId"));
        // The second save and the submit must update the Meals row rather than insert it again.
        assertEquals(1, lines(id).stream().filter(d -> "Meals".equals(d.optString("TimeCardDetailDescription"))).count());
        // The sum is appended as a double, so it reads like 527.0, matching the format seen in
        // driverAddsATimeCard.
        assertEquals("Total Invoice Amount is $" + lines(id).stream().mapToDouble(d -> d.optDouble("TotalAmount")).sum(), confirmed);
    }

    // A stored expense row is deleted after the confirm
    @Test
    public void driverDeletesAStoredExpense() throws Exception {
        int id = card(4);
        approvedAs("driver@example.com", "Driver#2026");
        RunTimeCardEditActivity edit = open(RunTimeCardEditActivity.class, editIntent(id));
        LinearLayout form = (LinearLayout) edit.findViewById(R.id.linearLayoutForm);
        waitFor("the card's lines", () -> form.getChildCount() == 3);
        // Index 2 is the Parking expense, the third line card inserts.
        form.getChildAt(2).findViewById(R.id.btnRemove).performClick();
        confirm();
        waitFor("the delete", () -> "Record deleted sucessfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, lines(id).size());
        // Only the expense is gone; the hourly and fee rows remain.
        assertTrue(lines(id).stream().noneMatch(d -> d.optBoolean("IsExpense")));
    }

    // A rejected card is saved and submitted again, and goes back to the run's Invoice tab
    @Test
    public void driverResubmitsARejectedTimeCard() throws Exception {
        int id = card(4);
        approvedAs("driver@example.com", "Driver#2026");
        RunTimeCardEditActivity edit = open(RunTimeCardEditActivity.class, editIntent(id));
        waitFor("the card's lines", () -> ((LinearLayout) edit.findViewById(R.id.linearLayoutForm)).getChildCount() == 3);
        // A rejected card is submitted without changes; the screen saves first, then submits.
        edit.findViewById(R.id.btnSubmit).performClick();
        confirm();
        Intent next = nextStarted(edit);
        assertEquals(RunDetailTab.class.getName(), next.getComponent().getClassName());
        assertEquals(2, server.store.find("timeCards", id).getInt("TimeCardStatusId"));
        assertEquals(3, lines(id).size());
    }

    // a save the server refuses before the submit is reported: the carrier approved the card meanwhile
    @Test
    public void refusedSaveBeforeSubmitIsReported() throws Exception {
        int id = card(4);
        approvedAs("driver@example.com", "Driver#2026");
        RunTimeCardEditActivity edit = open(RunTimeCardEditActivity.class, editIntent(id));
        waitFor("the card's lines", () -> ((LinearLayout) edit.findViewById(R.id.linearLayoutForm)).getChildCount() == 3);
        // The status changes after the editor has loaded, so the form still shows a card the
        // server will no longer let the driver change.
        server.store.update("timeCards", id, new JSONObject().put("TimeCardStatusId", 3));
        edit.findViewById(R.id.btnSubmit).performClick();
        confirm();
        // If no toast has been shown yet, String.valueOf gives "null" instead of throwing, and the
        // wait keeps polling.
        waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error saving details."));
    }

    // the server keeps an approved card as it is
    @Test
    public void anApprovedCardCannotBeChanged() throws Exception {
        int id = card(3);
        approvedAs("driver@example.com", "Driver#2026");
        // The detail and pay method ids are sent as strings, as the app sends them. The request
        // asks for 20 hourly units.
        JSONObject line = new JSONObject().put("TimeCardDetailId", String.valueOf(lines(id).get(0).getInt("TimeCardDetailId")))
                .put("PaymentMethod", new JSONObject().put("PaymentMethodId", "1")).put("TimeCardUnits", 20).put("IsExpense", false)
                .put("TimeCard", new JSONObject().put("StartDate", "2026-02-02T06:00:00").put("EndDate", "2026-02-06T18:00:00"));
        JSONObject answer = api("PUT", "runs/4/timeCards", new JSONObject().put("TimeCardDetails", new org.json.JSONArray().put(line)).toString());
        assertEquals(400, answer.getInt("status"));
        // The hourly line keeps its seeded 8 x 40 = 320, so the refused PUT changed nothing.
        assertEquals(320.0, lines(id).get(0).getDouble("TotalAmount"), 0.001);
        assertNotNull(answer.optString("Message"));
    }
}
