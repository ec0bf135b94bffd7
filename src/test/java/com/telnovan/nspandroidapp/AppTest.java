/*
 * Shared base for the Robolectric tests. It runs one stub HTTP server per test JVM, started lazily
 * on the port from the stub.port system property and reset before every test. Helpers log in
 * against that server and write the "Login" preferences, open activities, and drive the main
 * looper. Tests usually call loggedInAs or approvedAs first, then open an activity, then use
 * waitFor or nextStarted. The app's HTTP replies only reach it when the main looper is idled, so
 * plain assertions right after a click would run too early.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the app's tests: the stub server on this build's port, reset to its seed before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static so it outlives each test instance: JUnit builds a new instance per test method, so an
     * instance field would start another server on the same port for every test.
     */
    static StubServer server;

    @Before
    public void startServer() throws Exception {
        // Started only once per JVM; every later test just calls reset, so seeded records that
        // tests read and change, such as client 1, are back at their starting values.
        if (server == null) {
            server = new StubServer(Integer.getInteger("stub.port", StubServer.DEFAULT_PORT));
            server.start();
        }
        server.reset();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the helpers below write this "Login" file and tests read it
     * back.
     */
    static SharedPreferences loginPrefs() {
        return context().getSharedPreferences("Login", 0);
    }

    /** Logs in at the server as LoginActivity does and stores what it stores. */
    static void loggedInAs(String user, String password) throws Exception {
        // The address is the app's web_api_url resource with "login" appended, so the request goes
        // wherever that resource points.
        HttpURLConnection c = (HttpURLConnection) new URL(context().getString(R.string.web_api_url) + "login").openConnection();
        c.setRequestMethod("POST");
        // HTTP Basic credentials; NO_WRAP keeps Base64 from inserting a line break inside the
        // header value.
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
        c.setDoOutput(true);
        // Opening and closing the output stream sends the POST with an empty body before the
        // response is read.
        c.getOutputStream().close();
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        org.json.JSONObject json = new org.json.JSONObject(body);
        // The role name sits at Role.RoleType.RoleTypeName; a missing key throws JSONException and
        // fails the test.
        String role = json.getJSONObject("Role").getJSONObject("RoleType").getString("RoleTypeName");
        boolean driver = role.equalsIgnoreCase("driver");
        // commit writes synchronously, so the values are stored before the activity under test is
        // opened.
        loginPrefs().edit()
                .putString("UserId", json.getString("UserId"))
                .putString("UserName", user)
                .putString("Password", password)
                .putString("Token", c.getHeaderField("Token"))
                .putString("RoleType", role)
                .putString("Name", json.getString("FirstName") + " " + json.getString("LastName"))
                .putInt("EntId", json.optInt(driver ? "DriverId" : "ClientId"))
                .commit();
    }

    /** Also marks the stored login as approved, as the login flow does for approved accounts. */
    static void approvedAs(String user, String password) throws Exception {
        loggedInAs(user, password);
        loginPrefs().edit().putBoolean("Approved", true).putBoolean("Submitted", true)
                .putBoolean("FirstApproval", true).putBoolean("ShowImage", true).commit();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(context(), type));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // runs whatever those steps posted to the main looper before the activity is handed back.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the app's HTTP answers arrive on it. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 seconds of wall time; the final assertTrue checks once
        // more, so a condition that turns true at the deadline still passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The next screen the activity started, waited for. */
    static Intent nextStarted(Activity activity) {
        // A one-element array lets the lambda hand back the intent it found;
        // getNextStartedActivity removes what it returns, so the successful call's result must be
        // kept.
        Intent[] found = new Intent[1];
        waitFor("a started screen", () -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }
}
