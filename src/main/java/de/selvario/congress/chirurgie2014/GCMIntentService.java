/*
 * Handles what the GCM service hands the app: registration results go to ServerUtilities, and each
 * pushed message is kept, broadcast and shown as a notification.
 */
package de.selvario.congress.chirurgie2014;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Receives the registration and the pushed messages from GCM.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Skips the server call when the registered-on-server flag is not set, e.g. when
        // registering there never succeeded.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // Congress shows the dialog now while it is visible, and the kept message on its next resume
        context.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("last_push_message", message).commit();
        context.sendBroadcast(new Intent("de.selvario.congress.chirurgie2014.DISPLAY_MESSAGE").putExtra("message", message));
        Congress.showNotification(context, Congress.NOTIFICATION_PUSH_ID, message);
    }
}
