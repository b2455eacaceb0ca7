/*
 * Checks how AlarmReceiver.setAlarm schedules the repeating load alarm from the settings. The
 * alarm runs every updateInterval minutes, or daily at refreshTime when refreshTimeActive is set,
 * and the first run is shifted by the last timetable load. schedule() writes the settings, sets
 * lastLoadTimetable, schedules the alarm and returns the single alarm the shadow alarm manager
 * records.
 */
package de.bellerio.dsbreminder.util;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow records scheduled alarms instead of firing them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    private ShadowAlarmManager.ScheduledAlarm schedule(boolean daily, long lastLoad) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("updateInterval", "30")
                .putBoolean("refreshTimeActive", daily).putString("refreshTime", "6:30").commit();
        // The loader's finish step runs first; lastLoadTimetable is set after it, so setAlarm
        // reads the test's value.
        new AsyncLoader(context).onPostExecute(0);
        AsyncLoader.lastLoadTimetable = lastLoad;
        AlarmReceiver.setAlarm(context);
        // Exactly one alarm stays after a second call, so setAlarm replaces the earlier alarm
        // rather than adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getNextScheduledAlarm();
    }

    @Test
    public void intervalSchedule() {
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(false, 0);
        // 30 minutes are 30 * 60000 = 1,800,000 ms.
        assertEquals(30 * 60000, alarm.interval);
        // With no earlier load, the first run falls within one minute from now.
        assertTrue(alarm.triggerAtTime >= now && alarm.triggerAtTime < now + 60000);
        // A load ten minutes ago moves the first run to the end of its interval.
        alarm = schedule(false, now - 10 * 60000);
        // The first run is the last load plus one interval: now - 600,000 + 1,800,000 = now +
        // 1,200,000 ms, which is 20 minutes.
        assertEquals(now + 20 * 60000, alarm.triggerAtTime);

        AlarmReceiver.cancelAlarm(context);
        // cancelAlarm leaves no alarm scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void dailySchedule() {
        // Today at 6:30, keeping the current seconds, which is why the checks below compare whole
        // minutes.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 6);
        at.set(Calendar.MINUTE, 30);
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(true, 0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // With no load, the first run is expected at today's 6:30.
        assertEquals(at.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
        // After a successful load within the day before, the first run is tomorrow's.
        alarm = schedule(true, at.getTimeInMillis() - 60000);
        // 24 * 60 = 1440 minutes later, which is 6:30 tomorrow.
        assertEquals(at.getTimeInMillis() / 60000 + 24 * 60, alarm.triggerAtTime / 60000);
    }
}
