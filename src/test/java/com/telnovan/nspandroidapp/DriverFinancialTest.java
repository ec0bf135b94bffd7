/*
 * Exercises the driver profile's Financial page. Saving bank details there creates a sub-merchant
 * at the payment gateway, or updates the driver's existing one, and writes it back to the driver
 * record. financial opens the page and waits until the driver's details have loaded. bank types
 * the account and routing numbers and saves.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DriverFinancialTest extends DriverTabTest {

    static DriverFinancial financial(DriverProfileActivity profile) {
        DriverFinancial page = page(profile, DriverFinancial.class);
        // Waits for the address "12 Oak St", so the test types its bank numbers into a page that
        // has finished loading.
        waitFor("the details", () -> "12 Oak St".equals(((TextView) view(page, R.id.text_add1)).getText().toString()));
        return page;
    }

    static void bank(DriverFinancial page, String account, String routing) {
        ((EditText) view(page, R.id.text_acc_no)).setText(account);
        ((EditText) view(page, R.id.text_route_no)).setText(routing);
        view(page, R.id.btnSave).performClick();
    }

    /** A driver without a sub-merchant gets one at the gateway; it is kept on the driver and shown. */
    @Test
    public void subMerchantIsCreated() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Clearing MerchantId and both bank numbers makes the seeded driver look like one with no
        // sub-merchant.
        server.store.update("drivers", 1, new JSONObject().put("MerchantId", JSONObject.NULL).put("AccountNumber", "")
                .put("RoutingNumber", ""));
        DriverFinancial page = financial(profileAt("Financial"));
        bank(page, "000123456789", "071000013");
        // The toast is matched only by its "Sub-merchant created" prefix. The merchant id is then
        // read from the store and expected in text_token.
        waitFor("the merchant", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Sub-merchant created"));
        JSONObject driver = server.store.find("drivers", 1);
        assertEquals("000123456789", driver.getString("AccountNumber"));
        String merchant = driver.getString("MerchantId");
        waitFor("the merchant shown", () -> merchant.equals(((TextView) view(page, R.id.text_token)).getText().toString()));
        // A communication log for user 1 whose content mentions "financial" records the
        // notification about the change.
        waitFor("the notification", () -> server.store.first("communicationLogs",
                l -> l.optInt("UserId") == 1 && l.optString("AppNotificationContent").contains("financial")) != null);
    }

    /** A driver with a sub-merchant (the seeded approved driver) has it updated, not a new one made. */
    @Test
    public void subMerchantIsUpdated() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverFinancial page = financial(profileAt("Financial"));
        // The seeded account number loads into the field before it is overwritten.
        assertEquals("000123456789", ((EditText) view(page, R.id.text_acc_no)).getText().toString());
        bank(page, "333", "011000015");
        // Updating keeps the existing MerchantId, which the toast names. Only the bank numbers
        // change, as the routing number check shows.
        waitFor("the update", () -> "Sub-merchant updated: driver_1_1768003200000".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("driver_1_1768003200000", server.store.find("drivers", 1).getString("MerchantId"));
        assertTrue(server.store.find("drivers", 1).getString("RoutingNumber").equals("011000015"));
    }
}
