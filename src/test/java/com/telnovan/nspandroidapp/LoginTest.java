package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void driverLogsInAndLandsOnTheDashboard() {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtUserName)).setText("driver@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("Driver#2026");
        login.findViewById(R.id.btnLogin).performClick();
        Intent landed = nextStarted(login);
        assertEquals(DriverDashboardActivity.class.getName(), landed.getComponent().getClassName());
        assertEquals("Dashboard", landed.getStringExtra("Type"));
        assertEquals("driver", loginPrefs().getString("RoleType", "").toLowerCase());
        assertEquals(1, loginPrefs().getInt("EntId", 0));
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtUserName)).setText("driver@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the refusal", () -> "Wrong Credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", loginPrefs().getString("Token", ""));
    }
}
