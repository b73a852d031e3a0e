/*
 * Builds the settings screen from R.xml.preferences; Congress checks its push checkbox on resume
 * to register or unregister.
 */
package de.selvario.congress.chirurgie2014;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings tab: whether push messages are wanted (checkbox_push_preference).
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
