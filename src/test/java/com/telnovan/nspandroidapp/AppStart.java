package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/**
 * The app as Android starts it: the launcher opens EntryActivity. With -Dapp.user and
 * -Dapp.password a login is saved first, as after an earlier session. Prints the screen it lands on.
 */
public class AppStart extends AppTest {

    @Test
    public void launcherOpensEntryActivity() throws Exception {
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty()) {
            loginPrefs().edit().putString("UserName", user).putString("Password", System.getProperty("app.password", "")).commit();
        }
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(EntryActivity.class.getName(), launch.getComponent().getClassName());
        EntryActivity entry = open(EntryActivity.class, launch);
        Intent landed = nextStarted(entry);
        System.out.println("The app landed on " + landed.getComponent().getShortClassName()
                + (landed.getExtras() == null ? "" : " " + landed.getExtras()));
        if (user.isEmpty()) {
            assertEquals(LoginActivity.class.getName(), landed.getComponent().getClassName());
        }
    }
}
