package com.b.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the device-id SDK (served by no registry) under the name DeviceInfo calls,
 * a(Context): a random id, made on the first call and kept in the app's preferences.
 */
public class a {

    public static synchronized String a(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
