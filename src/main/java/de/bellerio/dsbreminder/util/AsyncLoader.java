/*
 * Downloads the timetable pages and canteen menus on a background thread. refresh merges
 * overlapping requests: callers queue in mParents, only one task runs at a time, and onPostExecute
 * reports one combined result to the queued callers and to the main activity. lastLoadTimetable
 * and lastResult are static so that AlarmReceiver can check how recent and how successful the last
 * load was.
 */
package de.bellerio.dsbreminder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.EntityBase;
import de.bellerio.dsbreminder.model.MensaPageParser;
import de.bellerio.dsbreminder.model.TimetablePageParser;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class AsyncLoader extends AsyncTask<Void, Integer, Integer> {
    /**
     * Set when a load starts, not when it ends.
     */
    public static long lastLoadTimetable = 0;
    public static long lastLoadMensa = 0;

    private SharedPreferences mPrefs;
    private Context mContext;

    private TimetablePageParser mTimetableParser;
    private MensaPageParser mMensaParser;
    /**
     * Both the list of callers waiting for the running task and the lock that guards isLoading.
     */
    private static final ArrayList<LoaderCallback> mParents = new ArrayList<>();
    private static LoaderCallback mMain = null;
    private static boolean isLoading;
    private static int lastResult = 0;

    public static void setMainActivity(LoaderCallback main) {
        mMain = main;
    }

    public static void refresh(UpdateService context) {
        long now = System.currentTimeMillis();
        //Prevent unnecessary reloading if last load is recent or in progress
        synchronized (mParents) {
            // A successful load that ended less than 120000 ms (2 minutes) ago is reused, but only
            // when no load is running.
            if (now < lastLoadTimetable + 120000 && !isLoading && lastSuccessful()) {
                if (mMain != null)
                    mMain.onLoadFinished();
                context.onLoadFinished();
                return;
            }
            if (!Utils.loadingAllowed(context)) {
                // The -4 result goes to the main activity only; the service passed in gets no
                // callback.
                lastResult = -4;
                if (mMain != null)
                    mMain.onLoadFailed(-4);
                return;
            }
            // Callers are queued before the isLoading check, so one joining a load already running
            // still gets that load's result.
            mParents.add(context);
            if (isLoading)
                return;
            isLoading = true;
        }
        lastLoadTimetable = now;
        new AsyncLoader(context).execute();
    }

    public AsyncLoader(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The application context is kept so the task does not hold on to the calling service.
        mContext = context.getApplicationContext();
        mTimetableParser = new TimetablePageParser(mContext);
        mMensaParser = new MensaPageParser(mContext);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int timetable = loadTimetable();
        int mensa = loadMensa();

        // Packs both codes into one value; any nonzero value counts as a failure. Timetable -1
        // with canteen 0 gives -16, and timetable 0 with canteen -2 gives -2.
        return (timetable << 4) + (mensa << 0);
    }

    /**
     * Result codes: 0 success, -1 no login response, -2 timetable list or a page unreadable, -3
     * rejected credentials.
     */
    protected Integer loadTimetable() {
        // Load user settings
        String usr = mPrefs.getString("kennung", "");
        String pass = mPrefs.getString("pass", "");
        EntityBase.updateToday(mContext);

        String authid;

        // Log-In
        String str = Utils.getUrlData(
                String.format("https://iphone.dsbcontrol.de/iPhoneService.svc/DSB/authid/%s/%s", Uri.encode(usr), Uri.encode(pass)));
        // The login response is a quoted JSON string; the quotes are removed to get the raw id.
        if (str != null)
            str = str.replace("\"", "").trim();

        if (str == null || str.length() == 0)
            // If no response from the server, return.
            return -1;
        else if (str.equals("00000000-0000-0000-0000-000000000000"))
            // Wrong login credentials
            return -3;
        authid = str;

        str = Utils.getUrlData(String.format("https://iphone.dsbcontrol.de/iPhoneService.svc/DSB/timetables/%s", authid));
        JSONArray result;
        try {
            // A null or non-JSON response throws here, and the catch returns -2.
            result = new JSONArray(str);
            if (str == null)
                return -2;
        } catch (Exception e) {
            return -2;
        }
        try {
            // fullList is replaced before parsing. If a page fails, the partial list is still
            // saved by the finally block, and the load reports -2.
            TimetablePageParser.fullList = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                try {
                    // A page that fails to download (null) is skipped without error. A malformed
                    // entry is logged and skipped. Any other exception ends the loop with -2.
                    str = Utils.getUrlData(result.getJSONObject(i).getString("timetableurl"));
                    if (str != null) {
                        str = Utils.decodeHTMLSpecialCharacters(str);
                        mTimetableParser.parsePage(str);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            // Runs on both the success path and the -2 path, so whatever was parsed is persisted
            // either way.
            if (mTimetableParser != null)
                mTimetableParser.save();
        }
        return 0;
    }

    public int loadMensa() {
        Date now = new Date();
        // The list is replaced before fetching, so menus from an earlier load are dropped.
        MensaPageParser.list = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            // i = 0 is now and i = 1 is 604,800,000 ms later. The timestamp is passed in
            // milliseconds.
            long date = now.getTime() + i * 7 * 24 * 60 * 60 * 1000; // i weeks ahead
            String url = String.format("https://secure.swe-hosting.de/mp%s/speiseplan.cmd?action=show&date=%d", mContext.getString(R.string.mensaId), date);
            String str = Utils.getUrlData(url);
            if (str == null) {
                // Either failed week sets the list to null and skips saving, so
                // SaveManager.loadMensa will later reload the last saved list.
                MensaPageParser.list = null;
                return -2;
            } else
                mMensaParser.parsePage(str);
        }
        mMensaParser.save();
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Set before the callbacks run, so lastSuccessful() already reflects this load inside
        // them.
        lastResult = result;
        synchronized (mParents) {
            // The main activity is added only for this round; clear() removes it again together
            // with the queued callers.
            if (mMain != null)
                mParents.add(mMain);
            isLoading = false;
            for (LoaderCallback l : mParents) {
                if (result != 0)
                    l.onLoadFailed(result);
                else
                    l.onLoadFinished();
            }
            mParents.clear();
        }
    }

    public static boolean lastSuccessful() {
        return lastResult == 0;
    }

}
