/*
 * A substitution entry that is either a notice, with isNews set and HTML in comment, or a lesson
 * change. It builds the German long and short texts by choosing between cancellation, a change of
 * room or teacher, and a different subject. Its equals and equalsCompletely decide how
 * removeDuplicate pairs a new entry with a saved one.
 */
package de.bellerio.dsbreminder.model;

import android.text.Html;
import android.text.TextUtils;

public class SubstitutionEntity extends EntityBase {

    /**
     * Notice entry: subjects and room stay null, so both description methods must take the isNews
     * branch before reading them.
     */
    public SubstitutionEntity(long ld, String comment) {
        date = ld;
        isNews = true;
        this.comment = comment;
    }

    public SubstitutionEntity(long date, String form, String std, String subject, String changed, String room, String comment) {
        super(date, form, std, subject, changed, room, comment, null);
    }

    /**
     * "---" as both held subject and room marks a cancellation. The same subject in both subject
     * fields means the lesson takes place with changes. Anything else is a replacement. Example:
     * canceled "m", held "d", room "204" gives "Deutsch statt Mathematik in Raum 204". A room of
     * "???" adds nothing here, because getRoomString(false) returns null.
     */
    @Override
    protected String getLongEntityDescString() {
        String info;
        if (isNews) {
            info = Html.fromHtml(comment).toString();
        } else if (subjectHold.equals("---") && room.equals("---")) {
            if (subjectCanceled.equals("Betr")) {
                info = "Betreuung in der " + getLessonLongString();
            } else {
                info = "entfällt " + fachToStr(subjectCanceled);
            }
        } else if (subjectCanceled.equals(subjectHold)) {
            info = "findet " + fachToStr(subjectCanceled);
            String roomString = getRoomString(true);
            if(!TextUtils.isEmpty(roomString)) {
                info += " in " + roomString;
            }
            info += " statt";
        } else {
            info = fachToStr(subjectHold);
            // "&nbsp;" is an empty cell, so no "statt" part is added.
            if (!subjectCanceled.equals("&nbsp;")) {
                info += " statt " + fachToStr(subjectCanceled);
            }
            String r = getRoomString(false);
            if (!TextUtils.isEmpty(r)) {
                info += " in " + r;
            }
        }
        return info;
    }

    /**
     * Matches entries with the same date and lesson range when either the canceled or the held
     * subject agrees, so a saved entry can still be paired after one of them changed.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof EntityBase) {
            EntityBase e = (EntityBase) o;
            if (e.date == date && e.stdStart == stdStart && e.stdEnd == stdEnd &&
                    (e.subjectCanceled.equals(subjectCanceled) || e.subjectHold.equals(subjectHold))) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Held subject and room agree, so the displayed change is the same and the old notification
     * time is kept.
     */
    @Override
    public boolean equalsCompletely(EntityBase e) {
        return e.subjectHold.equals(subjectHold) && e.room.equals(room);
    }

    /**
     * Same branches as the long text, but worded shorter, e.g. "Mathematik entfällt". With the
     * same subject in both fields, a room of "???" becomes "in einem anderen Raum".
     */
    @Override
    public String getShortDesc() {
        String info;
        if(isNews) {
            info = Html.fromHtml(comment).toString();
        } else if (subjectHold.equals("---") && room.equals("---")) { //So it's canceled :(
            if (subjectCanceled.equals("Betr")) {
                info = "Betreuung " + getLessonShortString();
            } else {
                info = fachToStr(subjectCanceled) + " entfällt";
            }
        } else if (subjectCanceled.equals(subjectHold)) { //Something changed except for the subject?
            // Possibilities: Raumwechsel, Vertretungsstunde
            info = fachToStr(subjectCanceled);
            String r = getRoomString(true);
            if (!TextUtils.isEmpty(r)) {
                info += " in " + r;
            }
        } else { //so it guess someone is sick
            info = fachToStr(subjectHold);
            if (!subjectCanceled.equals("&nbsp;")) {
                info += " statt " + fachToStr(subjectCanceled);
            }
            String r = getRoomString(false);
            if (!TextUtils.isEmpty(r)) {
                info += " in " + r;
            }
        }
        return info;
    }
}
