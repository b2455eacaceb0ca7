/*
 * Started by the alarm broadcast, it asks AsyncLoader for a refresh and receives the result as a
 * LoaderCallback. On success it raises one notification per qualifying entry in myList plus a
 * group summary, marks those entries as notified, and writes myList to a private file. It then
 * broadcasts a widget update and stops itself. On failure it only stops.
 */
package de.bellerio.dsbreminder.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.activities.MainActivity;
import de.bellerio.dsbreminder.model.EntityBase;
import de.bellerio.dsbreminder.model.SubstitutionEntity;
import de.bellerio.dsbreminder.model.TimetablePageParser;
import de.bellerio.dsbreminder.widget.ListWidgetProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Collections;

public class UpdateService extends Service implements LoaderCallback {

    /**
     * Static, so it keeps counting across service instances; the "num" extra makes each widget
     * update intent different.
     */
    private static int updateCounter = 1;
    NotificationManager mNM;

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Without stored credentials no load starts, no callback follows, and the service stops.
        if (sp.contains("kennung") && sp.contains("pass"))
            AsyncLoader.refresh(this);
        else
            stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLoadFinished() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 turns notifications off. 0 notifies each entry once, while lastNotified is still 0. 1
        // notifies each entry at most once per day.
        int showNotification = Integer.parseInt(sp.getString("notifications", "0"));

        Intent viewIntent = new Intent(this, MainActivity.class);
        viewIntent.putExtra("notification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, viewIntent, 0);

        // A fixed ID, so each new summary replaces the previous one.
        final int notificationID = 65432;
        if (showNotification != -1) {
            // Create notification with lastNotified times according to user setting
            Collections.sort(TimetablePageParser.myList);
            int nots = 0;
            NotificationCompat.Builder builder;
            String notText = "";
            Calendar cal = Calendar.getInstance();
            // Minutes since 08:00, rounded up to a lesson number. At 10:15 that is 135 minutes,
            // and ceil(2.25) = 3; at 07:30 the result is 0.
            int timeInMinutes = (cal.get(Calendar.HOUR_OF_DAY) - 8) * 60 + cal.get(Calendar.MINUTE);
            int curStd = (int) Math.ceil(timeInMinutes / 60.0);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            BitmapFactory.decodeResource(this.getResources(), R.drawable.watch_background);

            for (SubstitutionEntity s : TimetablePageParser.myList) {
                // && binds tighter than ||, so each mode is paired with its own lastNotified test.
                if (s.lastNotified == 0 && showNotification == 0 || s.lastNotified < EntityBase.today && showNotification == 1) {
                    // An entry for today is skipped once its last lesson is before the current
                    // one, unless stdEnd is 0. Entries dated before today are skipped.
                    if (s.date != EntityBase.today || s.stdEnd >= curStd || s.stdEnd == 0)
                        if (s.date >= EntityBase.today) {
                            String text = s.toShortString();

                            builder = new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(s.getShortTime())
                                    .setContentText(s.getShortDesc())
                                    .setContentIntent(contentIntent)
                                    .setGroup("group_key_update");

                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            // Child IDs start again at 0 on every run, so they replace the
                            // previous run's child notifications.
                            notificationManager.notify(nots, builder.build());

                            // The collapsed text shows the first entry, and "..." is added when
                            // there is more than one.
                            if (nots == 0)
                                notText = text;
                            if (nots == 1)
                                notText += "...";

                            inboxStyle.addLine(text);

                            nots++;
                            // The mark is made only in memory; the file written below holds it.
                            s.lastNotified = EntityBase.today;
                        }
                }
            }

            if (nots > 0) {
                String title = EntityBase.getTitle(nots);
                inboxStyle.setBigContentTitle(title).setSummaryText(getString(R.string.app_name));
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(notText)
                        .setContentIntent(contentIntent)
                        .setNumber(nots)
                        .setStyle(inboxStyle)
                        .setGroup("group_key_update")
                        .setGroupSummary(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .build();
                notification.ledARGB = sp.getInt("color", 0xff00aa00);
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledOnMS = 100;
                notification.ledOffMS = 100;
                // Overwriting defaults drops the lights default from DEFAULT_ALL, so the custom
                // LED colour and timing above take effect.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

                mNM.notify(notificationID, notification);
            }

            // Write device-local save
            try {
                // Serializes myList with Java serialization into the app-private file "list". This
                // happens only when notifications are enabled, and write errors are ignored.
                FileOutputStream outputStream = openFileOutput("list", Context.MODE_PRIVATE);
                ObjectOutputStream buf = new ObjectOutputStream(outputStream);
                buf.writeObject(TimetablePageParser.myList);
                buf.close();
            } catch (IOException ignored) {
            }
        }

        // Tell the widgets to update
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ComponentName cm = new ComponentName(this, ListWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            int[] ids = manager.getAppWidgetIds(cm);

            //Create intent and update widgets
            Intent intent = new Intent(this, ListWidgetProvider.class);
            intent.putExtra("num", updateCounter++);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
        }
        stopSelf();
    }

    @Override
    public void onLoadFailed(int fail) {
        stopSelf();
    }
}
