package com.telnovan.nspandroidapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device with GCM on first launch, stores incoming messages in shared preferences
 * and posts a status-bar notification.
 */
public class MessageReceivingService extends Service {


    private GoogleCloudMessaging gcm;				// for using cloud messaging services


    /**
     * Static so saveToLog and NotificationActivity can reach the same preferences. It is null
     * until this service's onCreate has run in the process.
     */
    public static SharedPreferences savedValues;	// Saved values by the application

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity context.
     */
    public static void sendToApp(Bundle extras, Context context) {

        Intent newIntent = new Intent();

        newIntent.setClass(context, NotificationActivity.class);
        newIntent.putExtras(extras);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }

    // called by the Android system when the service is first created
    @Override
    public void onCreate()
    {
        super.onCreate();

        String Preferences = getString(R.string.preferences);
        savedValues = getSharedPreferences(Preferences, Context.MODE_PRIVATE);

                                    // Use multi-process mode where the platform supports it
        if (Build.VERSION.SDK_INT > 9) {
            // Mode 4 is Context.MODE_MULTI_PROCESS.
            savedValues = getSharedPreferences(Preferences, 4);
        }

                                        // Initialize shared resources
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true, so runs register until one succeeds. The flag is cleared
        // only once the server has accepted the token.
        if(prefs.getBoolean(getString(R.string.first_launch), true))
        {
            register();
        }
    }


    // Save the message to the shared preferences
    protected static void saveToLog(Bundle extras, Context context)
    {
        // Needs savedValues, so the service must have been created in this process first.
        SharedPreferences.Editor editor = savedValues.edit();

        int lineNo = 0;
        int i = 1;
        String message="";

        String key = context.getString(R.string.num_of_missed_messages);

        for (String item : extras.keySet()) {
            String line = extras.getString(item);
            line = String.format("%s", line);

            if(item.equals("default"))
            {
                String saveline = "MessageLine"+i;
                editor.putString(saveline, line);

                message += line;

            }
        }

        // With no "default" extra, a placeholder line is stored, but the notification itself gets
        // empty text.
        if(message.equals(""))
        {
            editor.putString("MessageLine"+i, "Device registered successfully");
        }

        editor.putInt(context.getString(R.string.lines_of_message_count), lineNo);
        editor.putInt(key, 1);
        editor.commit();

            Intent intent = new Intent(context, NotificationActivity.class);
            postNotification(intent, context,message);
    }

    // Post the notification in the status bar
    protected static void postNotification(Intent intentAction, Context context, String Message)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags means the same PendingIntent is reused for every
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentAction, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.nsp_logo)
                        .setContentTitle("BBH Alert!")
                        .setContentText(Message)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);


        Notification note = mBuilder.getNotification();
        note.flags |= Notification.FLAG_AUTO_CANCEL;

        // A fixed id means each new notification replaces the previous one. NotificationActivity
        // cancels it using the same id.
        mNotificationManager.notify(R.string.notification_number, note);
    }


    // Registers with GCM in the background and sends the token to the server
    private void register()
    {
        // gcm.register does network I/O, so it runs off the main thread. onPostExecute then runs
        // back on the main thread.
        new AsyncTask() {
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    String registrationId = gcm.register(getString(R.string.project_number));
                    Log.i("registrationId", "device registered");
                    // On IOException msg stays "", and nothing is sent to the server.
                    msg = registrationId;

                } catch (IOException ex) {
                    Log.i("Registration Error",ex.getMessage());
                }
                return msg;
            }

            protected void onPostExecute(Object tokens) {
                String gcmtoken = tokens.toString();
                if (gcmtoken.equals("")) {
                    return;
                }
                SaveRegistrationID(gcmtoken);
            }


        }.execute(null, null, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * PUTs the GCM token to users/UpdateUser, authorised with the bearer token saved at login.
     * On success the first-launch flag is cleared; on failure it stays set, so registration runs
     * again the next time the service is created.
     */
    public void SaveRegistrationID(String gcmtoken) {

        try {


            // Create JSON Object from the given objects
            JSONObject updateUserInfo = new JSONObject();

            try {

                updateUserInfo.put("GCMDeviceToken",gcmtoken);

            } catch (JSONException e) {
            }

            // Create a JSON Client to send the details to the WebAPI
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

            // Get token from the SharedPreference
            SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);

            String token = prefs.getString("Token", "");

            asyncHttpClient.addHeader("Authorization", "Bearer " + token);
            String URL = getResources().getString(R.string.web_api_url) + "users/UpdateUser";
            // The StringEntity constructor is what can throw UnsupportedCharsetException for the
            // outer catch.
            StringEntity se = new StringEntity(updateUserInfo.toString(), "UTF-8");

            asyncHttpClient.put(getBaseContext(),URL,se, "application/json", new JsonHttpResponseHandler() {


                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Set on "NOT first" run
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MessageReceivingService.this).edit();
                    editor.putBoolean(getString(R.string.first_launch), false);
                    editor.commit();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    Log.i("Registration Error", "token update failed with status " + statusCode);

                }

            });

        } catch (UnsupportedCharsetException e1) {
            e1.printStackTrace();
        }

    }
}
