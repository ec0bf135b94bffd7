/*
 * Stand-in for Google's push sign-up service client (Google Play services GCM), which no
 * registry serves. It gives the app a registration id without a push service: one made on this
 * device per sender id and kept, so the same install always gets the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences store;

    private GoogleCloudMessaging(Context context) {
        store = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String id = store.getString(senderId, null);
        if (id == null) {
            id = senderId + ":" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(senderId, id).commit();
        }
        return id;
    }
}
