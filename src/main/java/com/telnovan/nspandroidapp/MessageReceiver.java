package com.telnovan.nspandroidapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push messages the manifest routes here (GCM's receive action) and hands their
 * extras to MessageReceivingService.saveToLog, which stores them and posts the notification.
 */
public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // saveToLog writes through the service's preferences; open them as the service does when
        // the push arrives before the service has been created in this process.
        if (MessageReceivingService.savedValues == null) {
            MessageReceivingService.savedValues = context.getSharedPreferences(context.getString(R.string.preferences), 4);
        }
        MessageReceivingService.saveToLog(intent.getExtras(), context);
    }
}
