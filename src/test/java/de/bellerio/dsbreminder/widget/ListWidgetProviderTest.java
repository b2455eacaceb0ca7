package de.bellerio.dsbreminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.EntityBase;
import de.bellerio.dsbreminder.model.SubstitutionEntity;
import de.bellerio.dsbreminder.model.TimetablePageParser;
import de.bellerio.dsbreminder.util.SaveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetProviderTest {

    @Test
    public void showsStoredOwnChanges() {
        Context context = RuntimeEnvironment.getApplication();
        EntityBase.updateToday(context);
        TimetablePageParser.myList = new ArrayList<>(Arrays.asList(
                new SubstitutionEntity(EntityBase.today, "7b", "3", "M", "---", "---", ""),
                new SubstitutionEntity(EntityBase.today + 86400000L, "7b", "5", "E", "E", "Bib", "")));
        TimetablePageParser.fullList = new ArrayList<>();
        SaveManager.saveLists(context);
        TimetablePageParser.myList = null;

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(ListWidgetProvider.class, R.layout.widget_list);
        TextView text = (TextView) widgets.getViewFor(id).findViewById(R.id.widget_text);
        assertEquals("Heute: Mathematik entfällt\nMorgen: Englisch in Bibliothek", text.getText().toString());
    }
}
