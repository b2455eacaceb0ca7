/*
 * Checks which own entries UpdateService.onLoadFinished notifies under each "notifications" mode,
 * and that a notification stamps today into lastNotified. The list holds one entry for tomorrow,
 * one for today at MP and one for yesterday.
 */
package de.bellerio.dsbreminder.util;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import de.bellerio.dsbreminder.model.EntityBase;
import de.bellerio.dsbreminder.model.SubstitutionEntity;
import de.bellerio.dsbreminder.model.TimetablePageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private static final long DAY = 86400000L;

    @Test
    public void notificationModes() {
        UpdateService service = Robolectric.setupService(UpdateService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shown = shadowOf(manager);
        EntityBase.updateToday(service);
        SubstitutionEntity tomorrow = new SubstitutionEntity(EntityBase.today + DAY, "7b", "3", "M", "---", "---", "");
        SubstitutionEntity midday = new SubstitutionEntity(EntityBase.today, "7b", "MP", "M", "---", "---", "");
        SubstitutionEntity past = new SubstitutionEntity(EntityBase.today - DAY, "7b", "3", "M", "---", "---", "");
        TimetablePageParser.myList = new ArrayList<>(Arrays.asList(tomorrow, midday, past));

        // Mode -1 shows nothing. Mode 0 shows three the first time and nothing on a repeat,
        // because the entries now carry today. Mode 1 shows three again once lastNotified is moved
        // back to yesterday, then nothing on a repeat.
        String[] modes = {"-1", "0", "0", "1", "1"};
        int[] expected = {0, 3, 0, 3, 0};
        for (int i = 0; i < modes.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(service).edit().putString("notifications", modes[i]).commit();
            // Mode 1 notifies again of what was last notified on an earlier day.
            if (i == 3)
                tomorrow.lastNotified = midday.lastNotified = EntityBase.today - DAY;
            // Clearing first makes size() count only what this run shows.
            manager.cancelAll();
            service.onLoadFinished();
            assertEquals("mode " + modes[i] + ", run " + i, expected[i], shown.size());
        }
        // Notified entries carry today as their last notified time.
        assertEquals(EntityBase.today, tomorrow.lastNotified);
        // The past entry is never notified, so its lastNotified stays 0.
        assertEquals(0, past.lastNotified);
    }
}
