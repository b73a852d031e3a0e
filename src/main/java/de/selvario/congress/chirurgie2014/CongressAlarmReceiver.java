/*
 * Shows a fired reminder as the alarm notification and then drops its stored title, so the
 * preferences keep only pending reminders.
 */
package de.selvario.congress.chirurgie2014;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Shows the reminder that Congress.setAlarm scheduled. The event id is the intent's action, and
 * the reminder's title stands under that id in the app's preferences.
 */
public class CongressAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        String eventId = intent.getAction();
        // A missing title shows as an empty notification text.
        Congress.showNotification(context, Congress.NOTIFICATION_ALARM_ID, preferences.getString(eventId, ""));
        preferences.edit().remove(eventId).commit();
    }
}
