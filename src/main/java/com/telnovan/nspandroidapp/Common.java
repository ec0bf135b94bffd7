package com.telnovan.nspandroidapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The application class named in the manifest. It keeps the application context so that the
 * plain "new Common()" made by every screen can reach the "Login" preferences, and it holds the
 * form checks shared by the screens.
 */
public class Common extends Application {

    /**
     * Set once when the application starts. Every Common made with "new Common()" reads the
     * preferences and resources through it.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Logs in again with the UserName and Password saved in the "Login" preferences, the same way
     * the login screen does, and stores the new Token there. The callers run on the main thread
     * and repeat their request at once when this returns true, so the request runs on a worker
     * thread and this waits for it, at most 30 seconds. Returns false when the login fails, gives
     * no UserId, no Token, or does not answer in time.
     */
    public boolean checkLogin() {
        SharedPreferences sp = context.getSharedPreferences("Login", MODE_PRIVATE);
        final String UserName = sp.getString("UserName", "");
        final String Password = sp.getString("Password", "");
        final String url = context.getResources().getString(R.string.web_api_url) + "login";
        final AtomicReference<String> newToken = new AtomicReference<>();

        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                newToken.set(login(url, UserName, Password));
            }
        });
        loginThread.start();
        try {
            loginThread.join(30000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String token = newToken.get();
        if (token == null) {
            return false;
        }
        sp.edit().putString("Token", token).commit();
        return true;
    }

    /**
     * POSTs to the login address with no body and the Basic header built as the login screen
     * builds it. Returns the "Token" header of a 2xx reply whose body holds UserId, otherwise
     * null.
     */
    private static String login(String url, String UserName, String Password) {
        HttpURLConnection connection = null;
        try {
            String auth = Base64.encodeToString((UserName + ":" + Password).getBytes(), Base64.DEFAULT).trim();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setDoOutput(true);
            connection.getOutputStream().close();

            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                return null;
            }
            String token = connection.getHeaderField("Token");

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            if (!new JSONObject(body.toString()).has("UserId") || token == null || token.equals("")) {
                return null;
            }
            return token;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isValidMail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts the forms PhoneNumberFormattingTextWatcher gives a US number: ten digits, with an
     * optional leading 1 or +1, e.g. "(555) 123-4567", "555-123-4567", "1 555-123-4567" and
     * "+1 555-123-4567", as well as the plain digits.
     */
    public static boolean isValidMobile(String phone) {
        return phone.matches("(\\+?1[ -]?)?(\\(\\d{3}\\) ?|\\d{3}[ -]?)\\d{3}[ -]?\\d{4}");
    }

    /**
     * At least 8 characters.
     */
    public static boolean isValidPassword(String password) {
        return password.length() >= 8;
    }

    /**
     * The form the SSN field's watcher gives, e.g. "123-45-6789".
     */
    public static boolean isValidSSN(String ssn) {
        return ssn.matches("\\d{3}-\\d{2}-\\d{4}");
    }
}
