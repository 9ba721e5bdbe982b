/*
 * Makes one random 32-hex-digit id on the first getId call and keeps it in shared preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

/** Stand-in for Google Play services' InstanceID: one id per install, kept in preferences. */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public String getId() {
        android.content.SharedPreferences p = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = p.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("id", id).commit();
        }
        return id;
    }
}
