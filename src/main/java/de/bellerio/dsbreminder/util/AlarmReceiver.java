/*
 * Schedules a repeating wake-up alarm whose broadcast arrives in onReceive, which starts
 * UpdateService. setAlarm reads the preferences and picks either a fixed daily time or a repeat
 * every "updateInterval" minutes. It also delays the first run when the last successful load is
 * still recent. cancelAlarm rebuilds the same PendingIntent to remove it.
 */
package de.bellerio.dsbreminder.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent updateIntent = new Intent(context, UpdateService.class);
        context.startService(updateIntent);
    }

    public static void setAlarm(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Intent downloader = new Intent(context, AlarmReceiver.class);
        // Request code 0 and the same target class must match cancelAlarm. FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent.
        PendingIntent recurringDownload = PendingIntent.getBroadcast(
                context, 0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String value = sp.getString("updateInterval", "60");
        // The setting is in minutes: the default "60" gives 3,600,000 ms.
        long interval = Integer.parseInt(value) * 60 * 1000;
        long trigger;
        boolean timeActive = sp.getBoolean("refreshTimeActive", false);
        if (timeActive) {
            //Extract time
            String time = sp.getString("refreshTime", "18:00");
            int colon = time.indexOf(":");
            int hour = Integer.parseInt(time.substring(0, colon));
            int min = Integer.parseInt(time.substring(colon + 1));
            //Set alarm to specific time
            Calendar cal = Calendar.getInstance();
            // Seconds stay at their current values. The time is set for today, even when that
            // moment has already passed.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            trigger = cal.getTimeInMillis();
            interval = AlarmManager.INTERVAL_DAY;
            // If the slot is 18:00 and the last successful load was yesterday at 19:00, then
            // lastLoad + 24h is today at 19:00, which is later than 18:00. The first alarm
            // therefore moves to tomorrow at 18:00.
            if (AsyncLoader.lastLoadTimetable + interval > trigger && AsyncLoader.lastSuccessful())
                trigger += interval;
        } else {
            trigger = System.currentTimeMillis();
            //If the last successful refresh lies within the interval, wait until the interval
            // has passed since then
            if (AsyncLoader.lastLoadTimetable + interval > trigger && AsyncLoader.lastSuccessful())
                trigger = AsyncLoader.lastLoadTimetable + interval;
        }
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, recurringDownload);
    }

    public static void cancelAlarm(Context context) {
        Intent downloader = new Intent(context, AlarmReceiver.class);
        PendingIntent recurringDownload = PendingIntent.getBroadcast(
                context, 0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(recurringDownload);
    }
}
