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
        MessageReceivingService.saveToLog(intent.getExtras(), context);
    }
}
