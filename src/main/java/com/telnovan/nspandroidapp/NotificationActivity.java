/*
 * Shows push messages that MessageReceivingService stored in its shared preferences, read through
 * that service's static savedValues. Each onResume reads the saved missed-message count. When the
 * count is positive, the lines from MessageLine<count> down to MessageLine1 are joined, the
 * status-bar notification is cancelled, and the stored lines and counts are cleared; otherwise the
 * extras of the current intent are shown instead. Text is appended, so the view builds up across
 * resumes, and the static inBackground flag is false only between onResume and onStop.
 */
package com.telnovan.nspandroidapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class NotificationActivity extends ActionBarActivity {

    public static Boolean inBackground = true;

    private SharedPreferences savedValues;

    /**
     * Holds the preference key for the missed-message count; the int of the same name in onResume
     * is the count itself.
     */
    private String numOfMissedMessages;
    private TextView tView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Display icon in the ActionBar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.nsp_logo);

        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#093C71")));

        ab.setTitle(Html.fromHtml("<i>" +	// italics
                getResources().getString(R.string.app_name) +
                "</i>"));

        // Key under which the number of missed messages is saved
        numOfMissedMessages = getString(R.string.num_of_missed_messages);

        tView = (TextView)findViewById(R.id.tViewId);
        tView.setMovementMethod(new ScrollingMovementMethod());
        // Shown messages are cleared from the store, so the view keeps them across a recreation.
        tView.setFreezesText(true);

    }


    @Override
    public void onStop() {
        super.onStop();

        inBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();


        inBackground = false;
        // This stays null until the service has been created in this process; the count then reads
        // as 0 and only intent extras are shown.
        savedValues = MessageReceivingService.savedValues;

        int numOfMissedMessages = 0;

        if(savedValues != null)
        {
            numOfMissedMessages = savedValues.getInt(this.numOfMissedMessages, 0);
        }


        String newMessage = getMessage(numOfMissedMessages);
        // getMessage adds a trailing newline to whatever it builds, so a result of only whitespace
        // means there was nothing to show.
        if(newMessage.trim().length() > 0) {
            Log.i("displaying message", newMessage);
            tView.append(newMessage);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume show the extras of the newest launch.
        setIntent(intent);

    }

    private String getNotifications() {

        return "";
    }


    private String getMessage(int numOfMissedMessages)
    {
        String message="";
        String linesOfMessageCount = getString(R.string.lines_of_message_count);

        if(numOfMissedMessages > 0)
        {
            String s = (numOfMissedMessages > 1)? "s": "";

            Log.i("onResume", "missed " + numOfMissedMessages + " message" + s);

            // Lines are read from the highest number down, so with a count of 2, MessageLine2
            // comes before MessageLine1. With a count of 1 and a stored line "X", the result is
            // "X\n\n".
            for(int count=numOfMissedMessages; count > 0; --count)
            {
                String saveline = "MessageLine" + count;
                String line = savedValues.getString(saveline, "");
                message = message + line + "\n";
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id matches the one postNotification uses, so this removes that status-bar entry.
            notificationManager.cancel(R.string.notification_number);
            // Clearing right after reading keeps the same lines from being appended again on the
            // next resume.
            funClearNotifications();
        }
        else
        {
            Log.i("onResume", "no missed messages");
            Intent activateIntent = getIntent();
            if(activateIntent != null)
            {
                // check if any extras as only way to distinguish between created by app vs android mobile
                Bundle extras = activateIntent.getExtras();
                // Every extra is read as a string and added on its own line, whatever its key.
                if(extras != null)
                {
                    for (String item : extras.keySet()) {
                        String line = extras.getString(item);
                        message += line + "\n";
                    }
                }
            }
        }
        return message+"\n";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == R.id.menu_close)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void funClearNotifications()
    {

        String linesOfMessageCount = getString(R.string.lines_of_message_count);

        SharedPreferences.Editor editor = savedValues.edit();

        String numOfMissedMessages = getString(R.string.num_of_missed_messages);

        // The count is read before it is reset, so MessageLine1 up to that number are removed and
        // both counters go to 0 in the same commit.
        int msg_no = savedValues.getInt(numOfMissedMessages, 0);
        int no=1;

        while (no <= msg_no) {
            editor.remove("MessageLine" + no);
            ++no;
        }

        editor.putInt(this.numOfMissedMessages, 0);
        editor.putInt(linesOfMessageCount, 0);
        editor.commit();
    }

}
