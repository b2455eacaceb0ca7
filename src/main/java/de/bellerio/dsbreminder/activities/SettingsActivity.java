/*
 * Settings screen built from R.xml.preferences. While the screen is resumed it listens for
 * preference changes and calls AlarmReceiver.setAlarm again when one of the three refresh keys
 * changes.
 */
package de.bellerio.dsbreminder.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.util.AlarmReceiver;

/**
 * Settings screen. A change of the refresh settings sets the alarm again.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so only changes made while this screen is
        // visible reset the alarm.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the interval and daily-time keys affect the alarm; a change of the form or of any
        // other key leaves it alone.
        if (key.equals("updateInterval") || key.equals("refreshTimeActive") || key.equals("refreshTime"))
            AlarmReceiver.setAlarm(this);
    }
}
