/*
 * Reads the user's form and course list from the "form" preference once, at construction, and
 * gives subclasses course matching and date parsing. The parsed lists live in the static fields,
 * which are shared by every instance, and save() writes them out.
 */
package de.bellerio.dsbreminder.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.bellerio.dsbreminder.util.SaveManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class TimetablePageParserBase {

    public static ArrayList<SubstitutionEntity> myList;
    public static ArrayList<SubstitutionEntity> fullList;
    private final Context mContext;

    /**
     * User configuration
     */
    protected String usr_klasse;
    protected String usr_kl_ch;
    protected String[] usr_courses;


    public TimetablePageParserBase(Context context) {

        // Compile user settings
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value has the layout "number;letter;courses", for example "10;b;pk1,bi1". The
        // default "5;a; " leaves the courses as the single entry "".
        String[] valArray = pref.getString("form", "5;a; ").split(";");
        usr_klasse = valArray[0].trim(); // e.g. 10
        usr_kl_ch = valArray[1].trim();  // e.g. b
        // user courses, e.g. pk1,pk2,bi1,ch2
        usr_courses = valArray[2].trim().split(",");
        mContext = context;
    }

    public void save() {
        // EntityBase.cleanUp runs before serializing, so whatever it changes in the lists is what
        // gets saved.
        EntityBase.cleanUp();
        SaveManager.saveLists(mContext);
    }

    /**
     * Matching is exact and case-sensitive. With the default setting the only course is "", so
     * only an empty string matches.
     */
    protected boolean isOnMyCoursesList(String toMatch) {
        for (String c : usr_courses)
            if (c.equals(toMatch))
                return true;
        return false;
    }


    /**
     * @param dateStr date string to parse
     * @param pattern String describing the date layout
     * @return time in milliseconds
     */
    protected long extractDate(String dateStr, String pattern) {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // A pattern with no year gets the current year appended. For example, "24.12." with
        // "dd.MM." becomes "24.12. <year>" with "dd.MM. yyyy".
        if (!pattern.contains("yyyy")) {
            dateStr += " " + year;
            pattern += " yyyy";
        }
        long time = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            Date date = format.parse(dateStr);
            long todayMillis = new GregorianCalendar(year, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
            time = date.getTime();
            // Days between today's midnight and the parsed date. If today is 20 December and the
            // date is "03.01.", the gap is about -351 days, so the date is moved to January of
            // next year.
            int daysDiff = (int) ((time - todayMillis) / 86400000L);
            // Dates far in the past belong to the next year
            if (daysDiff < -300) {
                time = new GregorianCalendar(year + 1, date.getMonth(), date.getDate()).getTimeInMillis();
            }
        } catch (ParseException e) {
            // On a parse failure the method returns 0.
            e.printStackTrace();
        }
        return time;
    }
}
