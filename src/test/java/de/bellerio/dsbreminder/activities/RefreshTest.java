/*
 * Runs a full refresh from a swipe on the own-changes page and checks the outcome. The swipe goes
 * to MainActivity.refresh. The UpdateService intent it records is run by hand. The main looper is
 * then idled until the indicator turns off. Each test starts with cleared static lists and fixed
 * preferences, then changes one setting to reach a different result: the loaded lists, the
 * rejected log-in message or the Wi-Fi-only message.
 */
package de.bellerio.dsbreminder.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.Screen;
import de.bellerio.dsbreminder.StandInProcess;
import de.bellerio.dsbreminder.fragments.ExpandableListViewFragment;
import de.bellerio.dsbreminder.model.MensaPageParser;
import de.bellerio.dsbreminder.model.TimetablePageParser;
import de.bellerio.dsbreminder.util.AsyncLoader;
import de.bellerio.dsbreminder.util.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A swipe on the main screen loads from the stand-in servers (stubs/) through UpdateService and
 * AsyncLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before the static state is cleared; it returns at once when the servers already
        // answer from an earlier test.
        StandInProcess.start();
        TimetablePageParser.myList = null;
        TimetablePageParser.fullList = null;
        MensaPageParser.list = null;
        // Static, so it would otherwise keep the value left by an earlier test in the same JVM.
        AsyncLoader.lastLoadTimetable = 0;
        // Form 7b with courses m, f and l, both credentials present so refresh() starts the
        // service, and onlyWLAN off so the load is not blocked with error -4.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("form", "7 ;b ; m,f,l")
                .putString("kennung", "schueler").putString("pass", "geheim/#?").putBoolean("onlyWLAN", false).commit();
    }

    /** Swipes the own-changes page as a user does and waits until the indicator stops. */
    private MainActivity swipe() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListViewFragment own = (ExpandableListViewFragment) Screen.pageFragment(main, 0);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) own.getView().findViewById(R.id.swipe_container);
        // onRefresh is called directly, so the indicator is switched on as the layout would do on
        // a real swipe.
        layout.setRefreshing(true);
        own.onRefresh();
        // Robolectric only records startService, so the test builds the service from the recorded
        // intent and runs its start command itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        // Polls for at most 300 × 100 ms = 30 s. Idling the main looper lets the posted result
        // callbacks run and stop the indicator.
        for (int i = 0; i < 300 && layout.isRefreshing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Success and failure both end with stopRefreshing, so this holds for every test in this
        // class.
        assertFalse(layout.isRefreshing());
        return main;
    }

    @Test
    public void swipeShowsStandInPlanAndMenu() throws Exception {
        MainActivity main = swipe();
        List<String> own = Screen.page(main, 0);
        // Lessons of 7b in the chosen courses appear on the own page, while Englisch and form 8a
        // appear only on the full page.
        assertTrue(own.toString(), own.containsAll(Arrays.asList(
                "Mathematik entfällt", "Französisch entfällt", "7a7b", "Latein Raumänderung")));
        assertFalse(own.contains("Englisch Raumänderung"));
        assertFalse(own.contains("8a"));
        List<String> full = Screen.page(main, 1);
        assertTrue(full.toString(), full.containsAll(Arrays.asList(
                "Englisch Raumänderung", "Physik entfällt", "Biologie entfällt", "Kunst statt Deutsch", "Aufgaben im Buch")));
        List<String> menu = Screen.page(main, 2);
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList(
                "Spaghetti Bolognese", "Spaghetti mit Hackfleischsauce und Reibekäse", "3,50 €", "Milchreis")));
        // The parsed menu holds exactly 14 dishes.
        assertEquals(14, MensaPageParser.list.size());
    }

    @Test
    public void wrongPasswordSaysSo() throws Exception {
        // The wrong password should make onLoadFailed receive a timetable code of -3 and show the
        // log-in message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pass", "falsch").commit();
        swipe();
        assertEquals("Kennung oder Passwort falsch!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offWifiOnlyWlanSaysSo() throws Exception {
        // With Wi-Fi-only set, the test expects the load to be refused with the -4 message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("onlyWLAN", true).commit();
        swipe();
        assertEquals("Laden nur über WLAN erlaubt!", ShadowToast.getTextOfLatestToast());
    }
}
