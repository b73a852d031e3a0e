/*
 * Stand-in for the base class of the app's GCM service in Google's GCM client library (see
 * GCMRegistrar): it keeps the registration id that it is handed and calls the app back.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Any action but registration reaches onMessage in this stub, whereas the GCM library
        // passes only received messages there and sends registration errors to onError.
        if (!GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra("registration_id")) {
            GCMRegistrar.setRegistrationId(context, intent.getStringExtra("registration_id"));
            onRegistered(context, intent.getStringExtra("registration_id"));
        } else {
            String registrationId = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, registrationId);
        }
    }
}
