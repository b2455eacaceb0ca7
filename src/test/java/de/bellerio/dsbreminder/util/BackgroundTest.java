/*
 * Runs the whole background path in one test. The test sends the scheduled alarm, builds the
 * UpdateService that the alarm started, and polls until notifications appear. It then checks the
 * group summary, the small icon, the saved list file and the widget text.
 */
package de.bellerio.dsbreminder.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.StandInProcess;
import de.bellerio.dsbreminder.model.TimetablePageParser;
import de.bellerio.dsbreminder.widget.ListWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm starts UpdateService, which loads from the stand-in servers (stubs/), notifies of the
 * new own changes and updates the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void alarmLoadsNotifiesAndUpdatesWidget() throws Exception {
        StandInProcess.start();
        Context context = RuntimeEnvironment.getApplication();
        // The settings are for a 7b pupil with courses m, f and l, loading also without WLAN, in
        // notification mode "0". The password holds "/", "#" and "?", so it only matches if the
        // app percent-encodes it as a path segment.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("form", "7 ;b ; m,f,l")
                .putString("kennung", "schueler").putString("pass", "geheim/#?").putBoolean("onlyWLAN", false)
                .putString("notifications", "0").commit();
        // Static state from other tests is cleared: no own list, no last load, and no activity to
        // update.
        TimetablePageParser.myList = null;
        AsyncLoader.lastLoadTimetable = 0;
        AsyncLoader.setMainActivity(null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // A widget instance lets the test read what the provider shows.
        int widget = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_list);

        AlarmReceiver.setAlarm(context);
        // Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper
        // runs the receiver, which is expected to start UpdateService.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds and starts it with the
        // recorded intent.
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The load finishes on another thread. The test waits up to 300 × 100 ms, 30 s, idling the
        // main looper on each try so that posted work runs.
        for (int i = 0; i < 300 && notifications.size() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The summary is looked up by its id 65432 and must carry the group summary flag.
        Notification summary = notifications.getNotification(65432);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(R.drawable.ic_notification, notifications.getNotification(0).getSmallIcon().getResId());
        // Every notification except the summary counts as one change.
        int changes = notifications.size() - 1;
        // One change gives the singular title; n changes give "n Änderungen".
        assertEquals(changes == 1 ? "Eine Änderung" : changes + " Änderungen", summary.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(changes >= 2);
        // The own list has been written to the app's "list" file.
        assertTrue(context.getFileStreamPath("list").exists());
        String shown = ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_text)).getText().toString();
        // The widget is expected to show tomorrow's French cancellation.
        assertTrue(shown, shown.contains("Morgen: Französisch entfällt"));
    }
}
