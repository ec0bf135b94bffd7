/*
 * Checks how the app handles an expired session in two cases. A request that meets expired tokens
 * is repeated after a fresh login with the saved credentials. When the saved password no longer
 * works, the login screen opens and the request is dropped.
 */
package com.telnovan.nspandroidapp;

import static com.telnovan.nspandroidapp.DrawerTest.clientDashboard;
import static com.telnovan.nspandroidapp.DrawerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** An expired session (440): Common.checkLogin() logs in again and the request is repeated. */
public class SessionTest extends AppTest {

    @Test
    public void expiredSessionLogsInAgainAndRepeatsTheRequest() throws Exception {
        loggedInAs("newcarrier@example.com", "Carrier#2026");
        // Keeps the token from before expiry so the test can show that a new one was stored.
        String expired = loginPrefs().getString("Token", "");
        server.expireTokens();
        tap(clientDashboard(), "Send for Approval");
        waitFor("the answer", () -> "Your profile has been sent for approval.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.store.find("clients", 2).isNull("SubmittedForApprovalDate"));
        assertNotEquals(expired, loginPrefs().getString("Token", ""));
    }

    @Test
    public void expiredSessionWithAWrongSavedPasswordOpensLogin() throws Exception {
        loggedInAs("newcarrier@example.com", "Carrier#2026");
        // Changes only the saved password, so the repeat login fails while the account itself is
        // unchanged.
        loginPrefs().edit().putString("Password", "Stale#0000").commit();
        server.expireTokens();
        ClientDashboardActivity dashboard = clientDashboard();
        tap(dashboard, "Send for Approval");
        assertEquals(LoginActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
        // The approval request was never repeated, so the client record stays unsubmitted.
        assertTrue(server.store.find("clients", 2).isNull("SubmittedForApprovalDate"));
    }
}
