/*
 * Tests signing in from LoginActivity and from the launcher's EntryActivity, sign-in from a saved
 * login, the forgotten-password dialog, and the login screen's other controls. loginWith opens
 * LoginActivity, types both fields and taps login. It does not wait, so each test checks the
 * result through the next started Intent, a toast, the "Login" preferences, or the server store.
 * The static type helper is also used by the notification and password tests.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class LoginTest extends AppTest {

    /**
     * Package-private and static so other test classes in this package can import it.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static LoginActivity loginWith(String user, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txtUserName, user);
        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    // The right password, the stored "Login" preferences, the driver's home
    @Test
    public void driverLogsInAndLandsOnTheDashboard() {
        LoginActivity login = loginWith("driver@example.com", "Driver#2026");
        Intent landed = nextStarted(login);
        assertEquals(DriverDashboardActivity.class.getName(), landed.getComponent().getClassName());
        assertEquals("Dashboard", landed.getStringExtra("Type"));
        assertTrue(landed.getBooleanExtra("Approved", false));
        assertEquals("driver", loginPrefs().getString("RoleType", "").toLowerCase());
        assertEquals("1", loginPrefs().getString("UserId", ""));
        assertEquals("Dana Driver", loginPrefs().getString("Name", ""));
        // The password is kept in the preferences as typed, and the saved-login tests below rely
        // on that same entry.
        assertEquals("Driver#2026", loginPrefs().getString("Password", ""));
        assertFalse(loginPrefs().getString("Token", "").isEmpty());
        assertEquals(1, loginPrefs().getInt("EntId", 0));
    }

    @Test
    public void failedConfigurationRequestClosesTheLoadingDialog() throws Exception {
        // Renaming the ShowDashboardImage row makes the configuration request fail. Login must
        // still reach the dashboard, and its loading dialog must be closed.
        server.store.first("applicationConfiguration", c -> c.optString("ApplicationConfigurationKey").equals("ShowDashboardImage"))
                .put("ApplicationConfigurationKey", "Gone");
        LoginActivity login = loginWith("driver@example.com", "Driver#2026");
        assertEquals(DriverDashboardActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertFalse(login.mDialog.isShowing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        loginWith("driver@example.com", "wrong-password");
        waitFor("the refusal", () -> "Wrong Credentials".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves no token in the preferences.
        assertEquals("", loginPrefs().getString("Token", ""));
    }

    // Empty fields are sent as they are (":") and the server refuses them
    @Test
    public void emptyFieldsAreRefused() {
        // Both fields are blank and nothing stops the request being sent, so the refusal arrives
        // as the server's toast.
        loginWith("", "");
        waitFor("the refusal", () -> "Wrong Credentials".equals(ShadowToast.getTextOfLatestToast()));
    }

    // A saved login logs in again as the screen opens
    @Test
    public void savedLoginLogsInWhenTheScreenOpens() {
        // commit writes synchronously, so the saved login is present before the screen opens and
        // reads it.
        loginPrefs().edit().putString("UserName", "carrier@example.com").putString("Password", "Carrier#2026").commit();
        Intent landed = nextStarted(open(LoginActivity.class));
        assertEquals(ClientDashboardActivity.class.getName(), landed.getComponent().getClassName());
        assertEquals(1, loginPrefs().getInt("EntId", 0));
    }

    // IsPasswordReset sends the user to set a new password
    @Test
    public void resetFlagOpensChangePasswordWithReset() throws Exception {
        // Setting the flag on user 1, the driver, turns an ordinary login into a redirect to
        // ChangePasswordActivity with Reset set.
        server.store.find("users", 1).put("IsPasswordReset", true);
        Intent landed = nextStarted(loginWith("driver@example.com", "Driver#2026"));
        assertEquals(ChangePasswordActivity.class.getName(), landed.getComponent().getClassName());
        assertTrue(landed.getBooleanExtra("Reset", false));
    }

    // The launcher's screen logs in with the saved login; each role lands on its dashboard
    @Test
    public void startLogsTheDriverInToTheDashboard() {
        loginPrefs().edit().putString("UserName", "driver@example.com").putString("Password", "Driver#2026").commit();
        // EntryActivity receives the saved login and starts the dashboard for the user's role.
        Intent landed = nextStarted(open(EntryActivity.class));
        assertEquals(DriverDashboardActivity.class.getName(), landed.getComponent().getClassName());
        // A successful start also stores the Approved and ShowImage flags in the preferences.
        assertTrue(loginPrefs().getBoolean("Approved", false));
        assertTrue(loginPrefs().getBoolean("ShowImage", false));
    }

    @Test
    public void startLogsTheCarrierInToTheDashboard() {
        loginPrefs().edit().putString("UserName", "newcarrier@example.com").putString("Password", "Carrier#2026").commit();
        Intent landed = nextStarted(open(EntryActivity.class));
        assertEquals(ClientDashboardActivity.class.getName(), landed.getComponent().getClassName());
        // The default of true means this check fails if the extra is missing; it passes only if
        // the extra is present and false.
        assertFalse(landed.getBooleanExtra("Approved", true));
        assertEquals("client", loginPrefs().getString("RoleType", "").toLowerCase());
    }

    @Test
    public void startWithAWrongSavedPasswordOpensLogin() {
        // A wrong saved password sends the user to LoginActivity rather than a dashboard.
        loginPrefs().edit().putString("UserName", "driver@example.com").putString("Password", "old").commit();
        Intent landed = nextStarted(open(EntryActivity.class));
        assertEquals(LoginActivity.class.getName(), landed.getComponent().getClassName());
    }

    // The form's two messages, then a new password stored and mailed
    @Test
    public void forgotPasswordMailsANewPassword() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.forgot_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.text_email);
        // Submitting with an empty field sets the "required" error. A value without a valid
        // address shape then sets the "not valid" error, and neither request reaches the server.
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals("Email is required!", email.getError().toString());
        email.setText("driver-at-example");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals("Email is not valid!", email.getError().toString());
        email.setText("driver@example.com");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor("the answer", () -> "New Password has been sent to your email".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject user = server.store.find("users", 1);
        // The server replaces the password with a new one and sets the reset flag, which sends the
        // next login to ChangePasswordActivity.
        assertNotEquals("Driver#2026", user.getString("Password"));
        assertTrue(user.getBoolean("IsPasswordReset"));
        JSONObject mail = server.store.all("outbox").get(0);
        assertEquals("driver@example.com", mail.getString("To"));
        // The first message in the outbox goes to the requested address, and its body contains the
        // new password.
        assertTrue(mail.getString("Body").contains(user.getString("Password")));
    }

    @Test
    public void forgotPasswordForAnUnknownEmailShowsTheServerMessage() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.forgot_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_email)).setText("nobody@example.com");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor("the refusal", () -> "This email is not registered.".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown address gets the server's message, and no mail is queued.
        assertTrue(server.store.all("outbox").isEmpty());
    }

    @Test
    public void driverCountIsShown() {
        LoginActivity login = open(LoginActivity.class);
        TextView count = (TextView) login.findViewById(R.id.txtCount);
        // The count is zero-padded to six digits. For example, 3 drivers read "000003".
        String drivers = String.format("%06d", server.store.all("drivers").size());
        waitFor("the count", () -> drivers.equals(count.getText().toString()));
    }

    @Test
    public void signUpOpens() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.SignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void cancelClosesTheScreen() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.btnCancel).performClick();
        // Cancel finishes the activity without starting another screen.
        assertTrue(login.isFinishing());
    }

    // The policy is downloaded from the gateway and handed to a PDF viewer
    @Test
    public void privacyPolicyIsDownloadedAndViewed() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.privacy).performClick();
        Intent view = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file name begins with a space, and the directory is "BBH" under external storage.
        // The Intent's path must match this file exactly, and a non-empty file shows the download
        // finished before the viewer was started.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "BBH"), " BBH_Privacy_Policy.pdf");
        assertEquals(file.getAbsolutePath(), view.getData().getPath());
        assertTrue(file.length() > 0);
    }
}
