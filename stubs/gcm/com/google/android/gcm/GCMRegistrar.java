/*
 * Stand-in for Google's GCM client library and for the push service behind it, neither of which
 * can be had here. It keeps the registration id and the registered-on-server flag for the app;
 * register() plays the push service by making a registration id, and it and unregister() hand
 * their answer to the app's GCMIntentService as the library would. A pushed message is an intent
 * with the extra "message" that the caller hands to that service.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /** The stand-in push service is always there. */
    public static void checkDevice(Context context) {
    }

    /** The answers go to the app's GCMIntentService, so the manifest must declare it. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(serviceOf(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define service " + serviceOf(context).getClassName());
        }
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString("regId", "");
    }

    /**
     * Makes a random id at once and ignores the sender ids, unlike the GCM library, which asks
     * Google's service for an id that arrives later.
     */
    public static void register(Context context, String... senderIds) {
        handOn(context, new Intent(REGISTRATION).putExtra("registration_id", UUID.randomUUID().toString()));
    }

    public static void unregister(Context context) {
        handOn(context, new Intent(REGISTRATION).putExtra("unregistered", context.getPackageName()));
    }

    /**
     * Only the stored flag counts here; the library also treats the flag as expired after a set
     * lifespan.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean("onServer", flag).commit();
    }

    /** Nothing of the stand-in outlives the activity. */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString("regId", regId).commit();
    }

    private static void handOn(Context context, Intent intent) {
        context.startService(intent.setComponent(serviceOf(context)));
    }

    private static ComponentName serviceOf(Context context) {
        return new ComponentName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
