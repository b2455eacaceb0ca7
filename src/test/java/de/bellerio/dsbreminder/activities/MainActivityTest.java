/*
 * Checks the main screen's start-up. Without a form it moves on to FormDialog. With a form and
 * lists stored through SaveManager, it shows those lists on their pages, grouped by day. With a
 * form but nothing stored, both plan pages show the empty message.
 */
package de.bellerio.dsbreminder.activities;

import android.content.Context;
import android.preference.PreferenceManager;

import de.bellerio.dsbreminder.Screen;
import de.bellerio.dsbreminder.dialogs.FormDialog;
import de.bellerio.dsbreminder.model.SubstitutionEntity;
import de.bellerio.dsbreminder.model.TimetablePageParser;
import de.bellerio.dsbreminder.util.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // The lists are static, so they are cleared before each test; otherwise lists could reach
        // the screen without going through storage.
        TimetablePageParser.myList = null;
        TimetablePageParser.fullList = null;
    }

    @Test
    public void withoutFormOpensFirstRunScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FormDialog.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsStoredListsGroupedByDay() {
        // A stored form keeps MainActivity from switching to FormDialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("form", "7 ;b ; ").commit();
        // The month is zero-based, so 11 is December; day1 falls one day before day2.
        long day1 = new GregorianCalendar(2026, 11, 17).getTimeInMillis();
        long day2 = new GregorianCalendar(2026, 11, 18).getTimeInMillis();
        SubstitutionEntity mine = new SubstitutionEntity(day2, "7b", "3", "M", "---", "---", "");
        SubstitutionEntity other = new SubstitutionEntity(day1, "8a", "1 - 2", "D", "E", "101", "Aufgaben");
        TimetablePageParser.myList = new ArrayList<>(Arrays.asList(mine));
        TimetablePageParser.fullList = new ArrayList<>(Arrays.asList(mine, other));
        // The lists are saved and then reset to null, so the activity can only show them by
        // loading them back through SaveManager.
        SaveManager.saveLists(context);
        reset();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM., EEEE");
        // The own page holds only the 7b entry. A single lesson "3" appears as "3. Std", and M
        // with "---" appears as a cancellation.
        assertEquals(Arrays.asList(fmt.format(day2), "7b", "3. Std", "Mathematik entfällt"), Screen.page(main, 0));
        // The full page lists day1 first although it was added second, showing that the days are
        // sorted. A substitution row also shows its room and comment.
        assertEquals(Arrays.asList(fmt.format(day1), "8a", "1.-2. Std", "Englisch statt Deutsch", "in Raum 101", "Aufgaben",
                fmt.format(day2), "7b", "3. Std", "Mathematik entfällt"), Screen.page(main, 1));
    }

    @Test
    public void emptyListsSayNoEntries() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("form", "7 ;b ; ").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, each plan page shows a single row with the empty-list text.
        assertEquals(Arrays.asList("Keine Einträge!"), Screen.page(main, 0));
        assertEquals(Arrays.asList("Keine Einträge!"), Screen.page(main, 1));
    }
}
