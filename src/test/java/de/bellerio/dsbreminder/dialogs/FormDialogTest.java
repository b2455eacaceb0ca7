/*
 * Checks the first-run form dialog, which is built anew before each test. A valid form and course
 * list are normalized, stored with default settings and an alarm, and then MainActivity opens. Q11
 * switches the course label and takes no letter. An invalid form or course list shows an error on
 * its field, and nothing is stored.
 */
package de.bellerio.dsbreminder.dialogs;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormDialogTest {
    private FormDialog dialog;
    private SharedPreferences prefs;

    @Before
    public void open() {
        dialog = Robolectric.buildActivity(FormDialog.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(dialog);
    }

    private void enter(String form, String courses) {
        ((EditText) dialog.findViewById(R.id.klasse)).setText(form);
        ((EditText) dialog.findViewById(R.id.kurse)).setText(courses);
        // This dialog is an activity with its own save button, unlike the AlertDialog in
        // SettingsActivityTest.
        dialog.findViewById(R.id.save).performClick();
    }

    @Test
    public void validInputStoresSettingsSetsAlarmAndOpensMainScreen() {
        // Spaces are trimmed and the form is split into number and letter, while the courses are
        // lower-cased and joined without spaces, giving "10 ;c ; m1,e2".
        enter(" 10 c ", "M1, e2");
        assertEquals("10 ;c ; m1,e2", prefs.getString("form", null));
        // A first save also writes default values for the other settings.
        assertEquals("0", prefs.getString("notifications", null));
        assertEquals("60", prefs.getString("updateInterval", null));
        assertTrue(prefs.getBoolean("onlyWLAN", false));
        assertEquals("18:00", prefs.getString("refreshTime", null));
        assertNotNull(shadowOf((AlarmManager) dialog.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(MainActivity.class.getName(),
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void q11SwitchesToCourseLabelsAndHasNoLetter() {
        TextView label = (TextView) dialog.findViewById(R.id.kurseLabel);
        // Before any input the label reads as electives.
        assertEquals(dialog.getString(R.string.elective), label.getText().toString());
        // "q 11" is upper-cased and joined to Q11, and it is stored with an empty letter field.
        enter("q 11", "m1");
        assertEquals(dialog.getString(R.string.courses), label.getText().toString());
        assertEquals("Q11 ; ; m1", prefs.getString("form", null));
    }

    @Test
    public void badFormOrCourseListShowsErrorAndStoresNothing() {
        // 11 with a letter is rejected, unlike Q11.
        enter("11b", "m1");
        assertEquals("Ungültiger Klassenname!", String.valueOf(((EditText) dialog.findViewById(R.id.klasse)).getError()));
        enter("7b", "m1;e2");
        assertEquals("Ungültige Kursliste!", String.valueOf(((EditText) dialog.findViewById(R.id.kurse)).getError()));
        // After both rejected inputs nothing is stored, no activity is started and the dialog
        // stays open.
        assertFalse(prefs.contains("form"));
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertFalse(dialog.isFinishing());
    }
}
