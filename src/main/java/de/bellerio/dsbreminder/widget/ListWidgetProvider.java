/*
 * Fills each home-screen widget with the stored own-change list, one short line per entry, or a
 * fixed message when the list is empty. Every widget shows the same text and opens MainActivity
 * when tapped.
 */
package de.bellerio.dsbreminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.activities.MainActivity;
import de.bellerio.dsbreminder.model.SubstitutionEntity;
import de.bellerio.dsbreminder.model.TimetablePageParser;
import de.bellerio.dsbreminder.util.SaveManager;

import java.util.ArrayList;

/**
 * Home-screen widget listing the user's own changes, one per line. UpdateService asks it to
 * update after each load; a tap opens the main screen.
 */
public class ListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loads from storage first, so the list is current even when no activity has filled
        // TimetablePageParser.myList in this process.
        SaveManager.loadMyList(context);
        ArrayList<String> lines = new ArrayList<>();
        for (SubstitutionEntity s : TimetablePageParser.myList)
            lines.add(s.toShortString());
        // Two entries, for example, give their two short strings joined by a single newline.
        String text = lines.isEmpty() ? "Keine Einträge!" : TextUtils.join("\n", lines);

        // One PendingIntent with request code 0 is built once and reused for every widget id.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        // Each id gets its own RemoteViews, but the text and the tap target are the same for all
        // of them.
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
            views.setTextViewText(R.id.widget_text, text);
            views.setOnClickPendingIntent(R.id.widget_text, open);
            appWidgetManager.updateAppWidget(id, views);
        }
    }
}
