/*
 * Checks the settings screen. open() reaches it the way a user does, through MainActivity's menu
 * item. The first test edits the form through its dialog, covering both rejected inputs, a cancel
 * and a valid save that rewrites the form and empties the own list. The second test checks that
 * changing the interval or the daily-time switch schedules the alarm again.
 */
package de.bellerio.dsbreminder.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.TimetablePageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Callers store a form first; otherwise MainActivity would finish and send the user to
     * FormDialog.
     */
    private SettingsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // RoboMenu stands in for the menu the framework would pass, so the item added by
        // onCreateOptionsMenu can be read and selected.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Einstellungen", menu.getItem(0).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(0));
        // The settings activity is built from the recorded intent, since startActivity does not
        // run it.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    private static void enter(AlertDialog dialog, String form, String courses) {
        ((EditText) dialog.findViewById(R.id.klasse)).setText(form);
        ((EditText) dialog.findViewById(R.id.kurse)).setText(courses);
        // Idling lets work posted by the click run before the test checks the result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formIsEditedThroughItsDialog() {
        // The stored form has the shape form ; letter ; courses; Q11 has no letter.
        prefs.edit().putString("form", "Q11 ; ; m1").commit();
        // Set to null so the final check can show that a saved form replaces the list with an
        // empty one.
        TimetablePageParser.myList = null;
        SettingsActivity settings = open();
        // Position 0 is the first preference, which opens the form dialog.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Q11", ((EditText) dialog.findViewById(R.id.klasse)).getText().toString());
        // For Q11 the label reads as courses; for other forms it reads as electives (see
        // FormDialogTest).
        assertEquals(context.getString(R.string.courses), ((TextView) dialog.findViewById(R.id.kurseLabel)).getText().toString());

        // A semicolon in the course list is rejected, and the dialog stays open.
        enter(dialog, "8c", "m1;e2");
        assertEquals("Ungültige Kursliste!", String.valueOf(((EditText) dialog.findViewById(R.id.kurse)).getError()));
        assertTrue(dialog.isShowing());
        enter(dialog, "13x", "m1");
        assertEquals("Ungültiger Klassenname!", String.valueOf(((EditText) dialog.findViewById(R.id.klasse)).getError()));
        assertTrue(dialog.isShowing());
        // Neither rejected input has changed the stored form.
        assertEquals("Q11 ; ; m1", prefs.getString("form", null));
        // Canceled, the dialog opens again with the stored value.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Q11", ((EditText) dialog.findViewById(R.id.klasse)).getText().toString());

        // "E2, f" is stored lower-case without spaces, and the form 8c is split into "8 ;c".
        enter(dialog, "8c", "E2, f");
        assertEquals("8 ;c ; e2,f", prefs.getString("form", null));
        assertEquals(new ArrayList<>(), TimetablePageParser.myList);
    }

    @Test
    public void changedRefreshSettingSetsTheAlarmAgain() {
        prefs.edit().putString("form", "7 ;b ; ").commit();
        SettingsActivity settings = open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // No alarm exists yet, since the form was written straight into the preferences.
        assertNull(alarms.getNextScheduledAlarm());
        ((ListPreference) settings.findPreference("updateInterval")).setValue("30");
        // An interval of "30" is in minutes: 30 × 60000 = 1,800,000 ms.
        assertEquals(30 * 60000, alarms.getNextScheduledAlarm().interval);
        ((CheckBoxPreference) settings.findPreference("refreshTimeActive")).setChecked(true);
        // Turning the daily refresh time on switches the repeat interval to one day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().interval);
    }
}
