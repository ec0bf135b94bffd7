/*
 * Fills in and submits the sign-up form for each role and checks what the fake server stores and
 * where the app lands. filledIn types a fixed name and zip code, taps the chosen role's radio
 * button and the terms box, then Register. Each test therefore varies only role, email and the two
 * passwords. userNamed then looks the account up by its user name, the email. The last test
 * follows the terms link to a downloaded PDF.
 */
package com.telnovan.nspandroidapp;

import static com.telnovan.nspandroidapp.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SignUpTest extends AppTest {

    static SignUpActivity filledIn(int roleRadio, String email, String password, String confirm) {
        SignUpActivity signUp = open(SignUpActivity.class);
        signUp.findViewById(roleRadio).performClick();
        type(signUp, R.id.txtFirstName, "Pat");
        type(signUp, R.id.txtLastName, "Newby");
        type(signUp, R.id.txtEmail, email);
        type(signUp, R.id.txtZipCode, "62704");
        type(signUp, R.id.txtPassword, password);
        type(signUp, R.id.txtConfirmPassword, confirm);
        signUp.findViewById(R.id.chk_terms).performClick();
        signUp.findViewById(R.id.btnRegister).performClick();
        return signUp;
    }

    static JSONObject userNamed(String name) {
        return server.store.first("users", u -> u.optString("UserName").equals(name));
    }

    // A new driver is stored, logged in and sent to the driver's dashboard, not approved
    @Test
    public void driverSignsUp() throws Exception {
        Intent landed = nextStarted(filledIn(R.id.radio_driver, "pat@example.com", "Secret#2026", "Secret#2026"));
        assertEquals(DriverDashboardActivity.class.getName(), landed.getComponent().getClassName());
        // A default of true makes the check fail when the extra is missing, not only when it is
        // true.
        assertEquals(false, landed.getBooleanExtra("Approved", true));
        JSONObject user = userNamed("pat@example.com");
        // The test expects role id 5 for a driver; the carrier test below expects 3.
        assertEquals(5, user.getInt("RoleId"));
        assertEquals("Secret#2026", user.getString("Password"));
        JSONObject driver = server.store.first("drivers", d -> d.optInt("UserId") == user.optInt("UserId"));
        assertEquals("62704", driver.getString("ZipCode"));
        // EntId in the login preferences must hold the new driver record's id.
        assertEquals(driver.getInt("DriverId"), loginPrefs().getInt("EntId", 0));
    }

    // A new carrier
    @Test
    public void carrierSignsUp() throws Exception {
        Intent landed = nextStarted(filledIn(R.id.radio_motor, "hauler@example.com", "Secret#2026", "Secret#2026"));
        assertEquals(ClientDashboardActivity.class.getName(), landed.getComponent().getClassName());
        JSONObject user = userNamed("hauler@example.com");
        assertEquals(3, user.getInt("RoleId"));
        JSONObject client = server.store.first("clients", c -> c.optInt("UserId") == user.optInt("UserId"));
        // A carrier's zip code is stored inside the client's BillingAddress rather than at the top
        // level as for a driver.
        assertEquals("62704", client.getJSONObject("BillingAddress").getString("ZipCode"));
        // The role name is compared in lower case, so the stored name may use any case.
        assertEquals("client", loginPrefs().getString("RoleType", "").toLowerCase());
    }

    @Test
    public void passwordsThatDifferAreNotSent() {
        SignUpActivity signUp = filledIn(R.id.radio_driver, "pat@example.com", "Secret#2026", "Secret#2027");
        assertEquals("Password and Confirm Password does not match",
                ((EditText) signUp.findViewById(R.id.txtPassword)).getError().toString());
        // idle() gives any request started by the click a chance to run before the test checks
        // that no user was stored.
        idle();
        assertNull(userNamed("pat@example.com"));
    }

    @Test
    public void aRegisteredEmailIsRefused() {
        // Counts the users first so the test can show the refusal adds none; this email belongs to
        // an existing seeded account.
        int users = server.store.all("users").size();
        filledIn(R.id.radio_driver, "driver@example.com", "Secret#2026", "Secret#2026");
        waitFor("the refusal", () -> "Error saving details. This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(users, server.store.all("users").size());
    }

    // The terms are downloaded from the gateway and handed to a PDF viewer
    @Test
    public void termsAreDownloadedAndViewed() {
        SignUpActivity signUp = open(SignUpActivity.class);
        signUp.findViewById(R.id.txt_term).performClick();
        Intent view = nextStarted(signUp);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is expected in the BBH folder of external storage; a non-empty file shows the
        // download wrote it.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "BBH"), "BBH_Terms_and_Conditions.pdf");
        assertEquals(file.getAbsolutePath(), view.getData().getPath());
        assertTrue(file.length() > 0);
    }
}
