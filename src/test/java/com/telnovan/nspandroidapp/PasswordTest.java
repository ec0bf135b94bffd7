/*
 * Drives ChangePasswordActivity. fillIn types the old, new and confirm fields and taps save
 * without waiting, so each test checks the next Intent, a toast, a field error or the server
 * store. Results checked: a successful change ends the session, reset mode also clears the
 * server's reset flag, a wrong old password is refused by the server, and a short new password is
 * stopped on the device.
 */
package com.telnovan.nspandroidapp;

import static com.telnovan.nspandroidapp.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {

    static void fillIn(ChangePasswordActivity screen, String old, String changed, String confirm) {
        type(screen, R.id.txt_old_pass, old);
        type(screen, R.id.txt_new_pass, changed);
        type(screen, R.id.txt_conf_pass, confirm);
        screen.findViewById(R.id.btnSave).performClick();
    }

    // The server keeps the new password; the session ends and the login screen opens
    @Test
    public void passwordIsChanged() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        fillIn(screen, "Driver#2026", "NewSecret#1", "NewSecret#1");
        // A successful change starts LoginActivity and removes the token from the preferences.
        Intent next = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Password Changed Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("NewSecret#1", server.store.find("users", 1).getString("Password"));
        // The Token key is removed from the preferences, not just emptied.
        assertFalse(loginPrefs().contains("Token"));
    }

    // With Reset (after a forgotten password): the server's reset flag is cleared too
    @Test
    public void resetClearsTheFlagOnTheServer() throws Exception {
        // The flag is set on user 3 before logging in. loggedInAs is used here instead of
        // approvedAs.
        server.store.find("users", 3).put("IsPasswordReset", true);
        loggedInAs("carrier@example.com", "Carrier#2026");
        ChangePasswordActivity screen = open(ChangePasswordActivity.class,
                new Intent(context(), ChangePasswordActivity.class).putExtra("Reset", true));
        // When the Reset extra is set, the screen's title reads "Reset Password".
        assertEquals("Reset Password", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        fillIn(screen, "Carrier#2026", "NewSecret#1", "NewSecret#1");
        // optBoolean gives false for a missing key as well as for false, so the wait ends either
        // way.
        waitFor("the flag cleared", () -> !server.store.find("users", 3).optBoolean("IsPasswordReset"));
        assertEquals("NewSecret#1", server.store.find("users", 3).getString("Password"));
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        fillIn(screen, "Guess#0000", "NewSecret#1", "NewSecret#1");
        waitFor("the refusal", () -> "Error saving details. Old Password is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong old password, the server still holds the original password.
        assertEquals("Driver#2026", server.store.find("users", 1).getString("Password"));
    }

    @Test
    public void shortNewPasswordIsNotSent() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        // "short" has 5 characters, below the minimum of 8, so the error is set on the field.
        fillIn(screen, "Driver#2026", "short", "short");
        assertEquals("Password should be minimum 8 characters",
                ((EditText) screen.findViewById(R.id.txt_new_pass)).getError().toString());
        // The token is still stored, so the session is kept.
        assertTrue(loginPrefs().contains("Token"));
    }
}
