/*
 * Reads a substitution HTML page into entries. It first keeps the rows of an optional news table.
 * Each pass through the main loop then reads one list row and processes the row before it, so that
 * a following continuation row can add its text first. Notice rows become news entities unless
 * their text is already in the news table. Lesson rows are checked against the user's class and
 * courses and merged into myList. Every row with a date goes to fullList.
 */
package de.bellerio.dsbreminder.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class TimetablePageParser extends TimetablePageParserBase {

    public TimetablePageParser(Context context) {
        super(context);
    }

    public void parsePage(String html) {
        int anchor = 0;
        int end = 0;
        String beg = "<div class=\"mon_title\">";

        String newsStart = "<table class=\"info\" >";
        String mon_list = "<table class=\"mon_list\" >";

        anchor = html.indexOf(beg);
        // Later searches start at end, after the title block.
        end = html.indexOf("</div>", anchor);

        String lastline = null;
        String line = null;
        String[] lastcol = null;
        String[] col = null;

        // Check for news section
        String news = "";
        anchor = html.indexOf(newsStart, end);
        if (anchor != -1) {
            // Skips the news table's first row; news keeps the remaining rows' HTML, which serves
            // below to find notices already listed there.
            anchor = html.indexOf("</tr>", anchor + 23);
            end = html.indexOf("</table>", anchor);
            news = html.substring(anchor + "</tr>".length(), end);
            news = news.replace("colspan=\"2\"", "colspan=\"6\"");
            news = news.replace("class='info'", "class='info line'");
        }

        anchor = html.indexOf(mon_list, end);
        // On the last pass no row is found, but the previous row has just moved into lastcol, so
        // it is still processed before the loop ends. On the first pass lastcol is null and
        // nothing is processed.
        while (anchor != -1) {

            lastcol = col;
            lastline = line;
            anchor = html.indexOf("<td class=\"list\"", anchor);
            if (anchor != -1) {
                end = html.indexOf("</tr>", anchor);
                line = html.substring(anchor, end);
                // The line starts with a tag, so col[0] is empty; cells follow as date, form,
                // lesson, subject, changed subject, room and comment in col[1] to col[7].
                col = line.split("(<[^>]*>)+");
                // Continuation line: append its text to the previous entry
                if (col[1].equals("&nbsp;") && !col[2].equals("&nbsp;")) {
                    assert lastcol != null;
                    // The continuation row stays in col and is handled in the next pass. It is
                    // skipped there because its date cell is empty once "&nbsp;" is removed.
                    lastcol[2] += col[2];
                    lastline += "</tr><tr>" + line;
                }
                anchor = end;
            }

            if (lastcol != null) {

                // "&nbsp;" marks an empty cell. Removing it lets TextUtils.isEmpty detect such
                // cells.
                for (int i = 0; i < lastcol.length; i++) {
                    // Works on lastcol, so a continuation text already added to lastcol[2] is
                    // cleaned as well.
                    lastcol[i] = lastcol[i].replace("&nbsp;", "");
                }

                // Skip if date empty
                long ld = extractDate(lastcol[1], "dd.MM.");
                if (!TextUtils.isEmpty(lastcol[1])) {
                    SubstitutionEntity e;
                    // Is News/Notice
                    if (isNoteLine(lastcol)) {

                        // noteline is the raw HTML of the row's last cell, the comment that holds
                        // the notice.
                        int b = lastline.indexOf('>', lastline.lastIndexOf("<td"));
                        int en = lastline.indexOf("</td>", b + 1);
                        String noteline = lastline.substring(b + 1, en);

                        // News line should only be added once
                        if (news.contains(noteline)) {
                            // A notice already in the news table is skipped and not added to
                            // fullList.
                            continue;
                        } else {
                            e = new SubstitutionEntity(ld, noteline);
                        }
                    } else {
                        e = new SubstitutionEntity(ld, lastcol[2], lastcol[3],
                                lastcol[4], lastcol[5], lastcol[6], lastcol[7]);

                        // May rewrite e through isMyCourse before it is stored in fullList.
                        matchToMyList(e);
                    }

                    fullList.add(e);
                }
            }
        }
    }

    private void matchToMyList(SubstitutionEntity e) {
        // An entry is merged only if its form matches the user's class and its course is one of
        // the user's.
        boolean formMatches = matches(e.form, usr_klasse, usr_kl_ch);
        if (formMatches && isMyCourse(e)) {
            SubstitutionEntity.mergeToMyList(e);
        }
    }

    /**
     * With no courses set, every entry counts as the user's. Otherwise the course comes from
     * subjectCanceled or, if that is empty, from subjectHold when it is letters with optional
     * digits. Failing that, it comes from a comment of letters followed by digits; the comment
     * then moves into subjectCanceled and is cleared. If none of these applies, the entry counts
     * as the user's. The course is lower-cased before isOnMyCoursesList.
     */
    private boolean isMyCourse(SubstitutionEntity e) {
        boolean result = true;
        if (!TextUtils.isEmpty(usr_courses[0])) {
            String entityCourse = "";
            result = false;
            if(TextUtils.isEmpty(e.subjectCanceled)) {
                if(e.subjectHold.matches("[A-Za-z_]+[0-9]*")) {
                    entityCourse = e.subjectHold;
                } else if(e.comment.matches("[A-Za-z_]+[0-9]+")) {
                    entityCourse = e.comment;
                    e.subjectCanceled = e.comment;
                    e.comment = "";
                } else {
                    result = true;
                }
            } else {
                entityCourse = e.subjectCanceled;
            }

            entityCourse = entityCourse.toLowerCase(Locale.GERMANY);

            if(!result)
                result = isOnMyCoursesList(entityCourse);
        }
        return result;
    }


    /**
     * Cells 2 to 6 must all be empty after the "&nbsp;" removal; the comment cell is not checked,
     * since it carries the notice.
     */
    protected boolean isNoteLine(String[] col) {
        boolean result = true;
        for (int i = 2; i < 7; i++) {
            if (!TextUtils.isEmpty(col[i])) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * When ch_kl contains "_", any occurrence within form is enough. Otherwise an occurrence
     * counts only if the character after its first character is not "_". For example, with ch_kl
     * "b", "6ab" matches, because the occurrence ends the string. "6a_b" with ch_kl "a" fails,
     * because "_" follows.
     */
    protected boolean matches(String form, String klasse, String ch_kl) {
        boolean result = false;
        if (form.startsWith(klasse)) { //e.g. 6a matches 6abcdefg
            if (ch_kl.contains("_") && form.contains(ch_kl)) {
                result = true;
            } else {
                for (int position = form.indexOf(ch_kl); position > -1; position = form.indexOf(ch_kl, position)) {
                    position++;
                    // check if next character isn't underscore then the form matches
                    if (form.length() == position || form.charAt(position) != '_') {
                        return true;
                    }
                }
            }
        }
        return result;
    }
}
