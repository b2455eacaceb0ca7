/*
 * Shows the user's own changes, the full substitution plan and the canteen menu as three swipeable
 * list pages, each an ExpandableListViewFragment fed by its own adapter. Without a stored "form"
 * preference, onCreate hands over to FormDialog at once and builds nothing. While the activity is
 * resumed it is registered with AsyncLoader. A swipe calls refresh(), which starts UpdateService.
 * The result returns through onLoadFinished, which reloads all three lists from storage, or
 * through onLoadFailed, which shows a message; both end by turning the refresh indicators off.
 */
package de.bellerio.dsbreminder.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.adapter.MensaAdapter;
import de.bellerio.dsbreminder.adapter.SubstitutePlanAdapter;
import de.bellerio.dsbreminder.dialogs.FormDialog;
import de.bellerio.dsbreminder.fragments.ExpandableListViewFragment;
import de.bellerio.dsbreminder.model.MensaPageParser;
import de.bellerio.dsbreminder.model.TimetablePageParser;
import de.bellerio.dsbreminder.util.AsyncLoader;
import de.bellerio.dsbreminder.util.LoaderCallback;
import de.bellerio.dsbreminder.util.SaveManager;
import de.bellerio.dsbreminder.util.UpdateService;

/**
 * Launcher. Opens the first-run screen while no form is stored; otherwise shows the own changes,
 * the full plan and the canteen menu, one page each, and refreshes them through UpdateService on a
 * swipe.
 */
public class MainActivity extends ActionBarActivity
        implements ExpandableListViewFragment.RefreshListener, LoaderCallback {

    /**
     * Page titles in page order. The length also fixes the page count and the size of mFragments,
     * and the order must match the adapters array built in onCreate.
     */
    private static final String[] TITLES = {"Meine Änderungen", "Vertretungsplan", "Mensa"};

    private SubstitutePlanAdapter mMyAdapter;
    private SubstitutePlanAdapter mFullAdapter;
    private MensaAdapter mMensaAdapter;
    /**
     * Filled by instantiateItem as the pager creates or restores pages. An entry stays null until
     * then, so every loop over it checks for null.
     */
    private final ExpandableListViewFragment[] mFragments = new ExpandableListViewFragment[TITLES.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves the adapters null, which is why onResume bails
        // out when isFinishing() is true; without that check, showLists would dereference a null
        // adapter.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("form")) {
            startActivity(new Intent(this, FormDialog.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        mMyAdapter = new SubstitutePlanAdapter(this);
        mFullAdapter = new SubstitutePlanAdapter(this);
        mMensaAdapter = new MensaAdapter(this);
        // Index i of this array is the adapter for page i, in the same order as TITLES.
        final BaseExpandableListAdapter[] adapters = {mMyAdapter, mFullAdapter, mMensaAdapter};

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // With three titles this is 2, so every page stays alive while the others are shown. All
        // fragments stay in mFragments and can be expanded and have their indicator stopped from
        // any page.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns a bare fragment; instantiateItem attaches the adapter, because getItem
                // is skipped when the fragment manager restores an existing fragment.
                return new ExpandableListViewFragment();
            }

            // Also reached for fragments the manager restored, so each page gets its adapter.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                mFragments[position] = (ExpandableListViewFragment) super.instantiateItem(container, position);
                mFragments[position].setAdapter(adapters[position]);
                mFragments[position].expandAll();
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached after onCreate has sent the user to FormDialog and called finish(); the adapters
        // are null then.
        if (isFinishing())
            return;
        // The activity is handed to AsyncLoader only between onResume and onPause; onPause clears
        // it again with null.
        AsyncLoader.setMainActivity(this);
        showLists();
    }

    @Override
    protected void onPause() {
        AsyncLoader.setMainActivity(null);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Einstellungen");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one item is added in onCreateOptionsMenu, so any selected item opens the settings.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    private void showLists() {
        // Each call reloads from storage into the static lists of TimetablePageParser and
        // MensaPageParser before they are given to the adapters, so results saved by UpdateService
        // show up here.
        SaveManager.loadMyList(this);
        SaveManager.loadFullList(this);
        SaveManager.loadMensa(this);
        mMyAdapter.setEntities(TimetablePageParser.myList);
        mFullAdapter.setEntities(TimetablePageParser.fullList);
        mMensaAdapter.setFood(MensaPageParser.list);
        // Expands again after the data has been replaced, so groups for new days open as well.
        for (ExpandableListViewFragment f : mFragments)
            if (f != null)
                f.expandAll();
    }

    private void stopRefreshing() {
        // Fragments without a view are skipped, since their indicator has no layout yet.
        for (ExpandableListViewFragment f : mFragments)
            if (f != null && f.getView() != null)
                f.setRefreshing(false);
    }

    @Override
    public void refresh() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Without both credentials no load is started. The swipe has already switched the
        // indicator on, so it has to be stopped here.
        if (!sp.contains("kennung") || !sp.contains("pass")) {
            Toast.makeText(this, "Bitte Kennung und Passwort in den Einstellungen eintragen!", Toast.LENGTH_LONG).show();
            stopRefreshing();
            return;
        }
        // Starts the load only; the outcome arrives later through onLoadFinished or onLoadFailed.
        startService(new Intent(this, UpdateService.class));
    }

    @Override
    public void onLoadFinished() {
        showLists();
        stopRefreshing();
    }

    /**
     * error is -4 for a load blocked by the Wi-Fi setting, otherwise (timetable << 4) + mensa with
     * the loaders' result codes, so a timetable result of -3 means a rejected log-in.
     */
    @Override
    public void onLoadFailed(int error) {
        String text;
        // Subtracting the remainder strips a mensa code between -15 and 0. For example, timetable
        // -3 with mensa -1 gives -49, and -49 - (-49 % 16) = -49 + 1 = -48, which equals -3 << 4.
        if (error == -4)
            text = "Laden nur über WLAN erlaubt!";
        else if (error - error % 16 == -3 << 4)
            text = "Kennung oder Passwort falsch!";
        else
            text = "Laden fehlgeschlagen: keine Antwort vom Server!";
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        stopRefreshing();
    }
}
