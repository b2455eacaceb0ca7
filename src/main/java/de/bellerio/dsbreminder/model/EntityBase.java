/*
 * Base for one timetable change entry, with Gson-mapped fields, parsing of the lesson range,
 * German texts relative to today, and upkeep of the shared static list TimetablePageParser.myList.
 * The calls must run in order: updateToday loads the saved list, clears stillThere on each entry
 * and drops past days. The parser then calls mergeToMyList for each entry of the user, which
 * replaces an equal old entry. Finally cleanUp removes every entry not seen again. Subclasses
 * supply the descriptions and equalsCompletely.
 */
package de.bellerio.dsbreminder.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import de.bellerio.dsbreminder.util.SaveManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public abstract class EntityBase implements Serializable, Comparable<EntityBase> {
    /**
     * Room codes with their display names for getRoomString; any other code is shown as "Raum "
     * plus the code.
     */
    protected static HashMap<String, String> specialRoom = new HashMap<>();

    static {
        specialRoom.put("ASpA", "Außensportanlage");
        specialRoom.put("Bib", "Bibliothek");
        specialRoom.put("T1", "Turnhalle 1");
        specialRoom.put("T2", "Turnhalle 2");
        specialRoom.put("T3", "Turnhalle 3");
    }

    /**
     * Keys are lower-case abbreviations, because fachToStr lower-cases the subject and strips
     * trailing digits before the lookup.
     */
    protected static HashMap<String, String> subjects = new HashMap<>();

    static {
        subjects.put("d", "Deutsch");
        subjects.put("m", "Mathematik");
        subjects.put("ph", "Physik");
        subjects.put("eth", "Ethik");
        subjects.put("geo", "Geographie");
        subjects.put("f", "Französisch");
        subjects.put("e", "Englisch");
        subjects.put("inf", "Informatik");
        subjects.put("mu", "Musik");
        subjects.put("c", "Chemie");
        subjects.put("ku", "Kunst");
        subjects.put("g", "Geschichte");
        subjects.put("wr", "Wirtschaft und Recht");
        subjects.put("sk", "Sozialkunde");
        subjects.put("b", "Biologie");


        subjects.put("mint", "Mathematik Int.");
        subjects.put("dint", "Deutsch Int.");
        subjects.put("eint", "Englisch Int.");
        subjects.put("fint", "Französisch Int.");
        subjects.put("lint", "Latein Int.");

        subjects.put("k", "Religion");
        subjects.put("ev", "Evangelisch");
        subjects.put("l", "Latein");
        subjects.put("spo", "Sport");
        subjects.put("sm", "Sport (männlich)");
        subjects.put("sw", "Sport (weiblich)");
        subjects.put("aufs.", "Aufsicht");
        subjects.put("vok", "Chor");
        subjects.put("na", "Naturwiss. Arbeiten");
        subjects.put("betr", "Betreuung");
        subjects.put("rhe", "Rhetorik");
        subjects.put("sps", "Spanisch");
        subjects.put("bc", "Biochemie");
        subjects.put("spr", "Spr");

        subjects.put("dmod", "Deutsch Modul");
        subjects.put("psy", "Psychologie");
        subjects.put("nut", "Natur und Technik");
        subjects.put("nt/ph", "Physik");
        subjects.put("fs", "Französisch");
        subjects.put("präs.", "Präs.");
        subjects.put("bph", "Biophysik");

        subjects.put("stdz", "Studierzeit");
    }

    public static int year;
    /**
     * Midnight of the current day in milliseconds, set by updateToday; every day difference in
     * this class is measured from it.
     */
    public static long today;

    @SerializedName("date")
    public long date;
    @SerializedName("form")
    public String form;
    @SerializedName("std_start")
    public int stdStart;
    @SerializedName("std_end")
    public int stdEnd;
    @SerializedName("subject_canceled")
    public String subjectCanceled;
    @SerializedName("subject_hold")
    public String subjectHold;
    @SerializedName("room")
    public String room;
    @SerializedName("comment")
    public String comment;
    @SerializedName("art")
    public String art;
    @SerializedName("isNews")
    public boolean isNews = false;
    @SerializedName("lastNotified")
    public long lastNotified;

    /**
     * Cleared for each loaded entry in updateToday and true for entries built by the full
     * constructor; cleanUp drops entries where it is still false.
     */
    public boolean stillThere;


    public EntityBase() {
    }

    /**
     * New entries start with stillThere true and lastNotified 0; removeDuplicate may later copy
     * lastNotified from an old entry.
     */
    public EntityBase(long date, String form, String std, String subjectCanceled, String subjectHold,
                      String room, String comment, String art) {
        stillThere = true;
        lastNotified = 0;
        this.form = form;
        this.date = date;
        setStd(std);
        this.subjectCanceled = subjectCanceled;
        this.subjectHold = subjectHold;
        this.room = room;
        this.comment = comment;
        this.art = art;
    }

    /**
     * Turns the lesson cell into stdStart and stdEnd, with "MP" stored as 0. For example, "3 - 5"
     * gives 3 and 5, "MP - 2" gives 0 and 2, and "4" gives 4 and 4. A range needs exactly one
     * space on each side of the hyphen. Other text reaches Integer.parseInt and throws
     * NumberFormatException.
     */
    protected void setStd(String std) {
        if (std.matches("[0-9MP]+ \\- [0-9MP]+")) {
            int minus = std.indexOf("-");

            String beg = std.substring(0, minus).trim();
            String end = std.substring(minus + 1).trim();

            if (beg.trim().equals("MP")) {
                stdStart = 0;
            } else {
                stdStart = Integer.parseInt(beg);
            }

            if (end.trim().equals("MP")) {
                stdEnd = 0;
            } else {
                stdEnd = Integer.parseInt(end);
            }
        } else {
            if (std.trim().equals("MP")) {
                stdStart = 0;
            } else {
                stdStart = Integer.parseInt(std);
            }
            stdEnd = stdStart;
        }
    }

    /**
     * Called by the parser for each entry that matches the user's class and courses.
     */
    public static void mergeToMyList(SubstitutionEntity e) {
        // Whole days from today, rounded so that a day of 23 or 25 hours across a clock change
        // still counts as one. For example, a date two midnights ahead gives 2.
        int diffDay = (int) Math.round((e.date - today) / (1000 * 60 * 60 * 24.0));
        // Only store future values
        if (diffDay >= 0) {
            // Removing the equal old entry first keeps one entry per match in the list.
            e.removeDuplicate();
            TimetablePageParser.myList.add(e);
        }
    }

    /**
     * Finds the first list entry for which the subclass equals holds and removes it. The loop
     * stops right after the removal, so the iteration never continues over the changed list. If
     * both entries are also equal by equalsCompletely, the new entry keeps the old lastNotified;
     * otherwise it keeps 0.
     */
    protected void removeDuplicate() {
        for (EntityBase e : TimetablePageParser.myList) {
            if (equals(e)) {
                e.stillThere = true;
                TimetablePageParser.myList.remove(e);
                if (this.equalsCompletely(e)) {
                    lastNotified = e.lastNotified;
                }
                break;
            }
        }
    }

    /**
     * today is built from year, month and day only, so it falls at local midnight. Must run before
     * parsing, since mergeToMyList and cleanUp work on the list it loads.
     */
    public static void updateToday(Context context) {
        Calendar tmp = Calendar.getInstance();
        year = tmp.get(Calendar.YEAR);
        today = new GregorianCalendar(year, tmp.get(Calendar.MONTH),
                tmp.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        SaveManager.loadMyList(context);
        for (int i = 0; i < TimetablePageParser.myList.size(); i++) {
            TimetablePageParser.myList.get(i).stillThere = false;
            int diffDay = (int) Math.round((TimetablePageParser.myList.get(i).date - today) / (1000 * 60 * 60 * 24.0));
            // Remove old values
            if (diffDay < 0) {
                TimetablePageParser.myList.remove(i);
                // Stepping back lets the element that moved into index i after the removal be
                // checked too.
                i--;
            }
        }
    }

    /**
     * Run after parsing to drop saved entries that the current page no longer contains; i-- keeps
     * the shifted element from being skipped.
     */
    public static void cleanUp() {
        for (int i = 0; i < TimetablePageParser.myList.size(); i++) {
            if (!TimetablePageParser.myList.get(i).stillThere) {
                TimetablePageParser.myList.remove(i);
                i--;
            }
        }
    }

    @Override
    public String toString() {
        return getLongDateDesc() + getLongEntityDescString();
    }

    /**
     * An empty room or "???" gives "einem anderen Raum" when alloc is true and null otherwise.
     * "T1" gives "Turnhalle 1" and "204" gives "Raum 204".
     */
    public String getRoomString(boolean alloc) {
        return (room.equals("???") || TextUtils.isEmpty(room)) ?
                (alloc ? "einem anderen Raum" : null) :
                (specialRoom.containsKey(room) ? specialRoom.get(room) : "Raum " + room);
    }

    /**
     * Text placed after the date prefix in toString.
     */
    protected abstract String getLongEntityDescString();

    /**
     * A difference of -1, 0 or 1 day gives a word. Any other value gives "Am " and the weekday.
     * From 7 days on, the date is added too, so 9 days ahead reads "Am <weekday>  den dd.MM. ".
     */
    private String getLongDateDesc() {
        int diffDay = (int) Math.round((date - today) / (1000 * 60 * 60 * 24.0));
        String info;
        switch (diffDay) {
            case -1:
                info = "Gestern ";
                break;
            case 0:
                info = "Heute ";
                break;
            case 1:
                info = "Morgen ";
                break;
            default:
                SimpleDateFormat fmt = new SimpleDateFormat("EEEE ", Locale.GERMANY);
                info = "Am " + fmt.format(date);
                if (diffDay >= 7) {
                    fmt = new SimpleDateFormat("dd.MM. ", Locale.GERMANY);
                    info += " den " + fmt.format(date);
                }
                break;
        }

        return info;
    }

    public String toShortString() {
        return getShortTime() + ": " + getShortDesc();
    }

    public abstract String getShortDesc();

    /**
     * Short form for toShortString: a word for -1, 0 or 1 day, the weekday from 2 to 6 days, and
     * "dd.MM." from 7 days on. A day more than one day in the past also shows the weekday.
     */
    public String getShortTime() {
        int diffDay = (int) Math.round((date - today) / (1000 * 60 * 60 * 24.0));
        String s;
        switch (diffDay) {
            case -1:
                s = "Gestern";
                break;
            case 0:
                s = "Heute";
                break;
            case 1:
                s = "Morgen";
                break;
            default:
                SimpleDateFormat fmt;
                if (diffDay >= 7) {
                    fmt = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
                } else {
                    fmt = new SimpleDateFormat("EEEE", Locale.GERMANY);
                }
                s = fmt.format(date);
                break;
        }
        return s;
    }

    /**
     * Example: "M12" becomes "m12", then "m1", then "m", which maps to "Mathematik". An unknown
     * subject returns the input with its original case. Keys such as "nt/ph" do not fit the
     * letters-then-digits pattern and are looked up unchanged.
     */
    public String fachToStr(String fach) {
        String f = fach.toLowerCase(Locale.GERMANY);
        // Strip trailing course numbers, e.g. "m1" -> "m"
        while (f.matches("[a-z]+[0-9]+")) {
            f = f.substring(0, f.length() - 1);
        }
        return subjects.containsKey(f) ? subjects.get(f) : fach;
    }

    /**
     * Sorts by the sum of the date in milliseconds and the start lesson.
     */
    @Override
    public int compareTo(@NonNull EntityBase another) {
        return Long.compare(date + stdStart, another.date + another.stdStart);
    }


    /**
     * 0 gives "Keine Änderungen", 1 gives "Eine Änderung", 3 gives "3 Änderungen".
     */
    public static String getTitle(int nots) {
        return nots == 0 ? "Keine Änderungen" : (nots == 1 ? "Eine Änderung" : nots + " Änderungen");
    }

    public String getSubjectCanceledString() {
        return fachToStr(subjectCanceled);
    }

    public String getSubjectHoldString() {
        return fachToStr(subjectHold);
    }

    /**
     * 0 stands for "MP", as set by setStd. (0,0) gives "MP", (3,3) gives "3. Std", (3,0) gives "3.
     * Std-MP", (0,4) gives "MP-4. Std" and (3,5) gives "3.-5. Std".
     */
    public String getLessonShortString() {
        return (stdStart == 0 && stdStart == stdEnd)
                ? "MP" :
                (stdStart == stdEnd
                        ? stdStart + ". Std"
                        : (stdEnd == 0
                        ? stdStart + ". Std-MP"
                        : (stdStart == 0
                        ? "MP-" + stdEnd + ". Std"
                        : stdStart + ".-" + stdEnd + ". Std")));
    }

    /**
     * Same cases as getLessonShortString with longer words, e.g. (3,5) gives "3. - 5. Stunde".
     */
    public String getLessonLongString() {
        return (stdStart == 0 && stdStart == stdEnd)
                ? "MP" :
                (stdStart == stdEnd
                        ? stdStart + ". Stunde"
                        : (stdEnd == 0
                        ? stdStart + ". Stunde - MP"
                        : (stdStart == 0
                        ? "MP - " + stdEnd + ". Stunde"
                        : stdStart + ". - " + stdEnd + ". Stunde")));
    }

    /**
     * Used by removeDuplicate to decide whether a replaced entry passes its lastNotified on.
     */
    protected abstract boolean equalsCompletely(EntityBase e);
}
