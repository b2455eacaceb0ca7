/*
 * Feeds TimetablePageParser one plan page and checks which rows go into fullList and which into
 * the own list myList, for the form setting "7 ;b ; m1,e2,l". forms() turns either list into short
 * strings, so a failed assertion prints the whole list.
 */
package de.bellerio.dsbreminder.model;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimetablePageParserTest {
    private static final long DAY = 86400000L;

    /**
     * Builds one plan row. Cells follow the header order: date, form, lesson, subject, substitute,
     * room, text.
     */
    private static String row(String... cells) {
        StringBuilder b = new StringBuilder("<tr class='list'>");
        for (String c : cells)
            b.append("<td class=\"list\" align=\"center\">").append(c).append("</td>");
        return b.append("</tr>\n").toString();
    }

    private static List<String> forms(List<SubstitutionEntity> list) {
        List<String> out = new ArrayList<>();
        for (SubstitutionEntity e : list)
            out.add(e.isNews ? e.comment : e.form + " " + e.subjectCanceled);
        return out;
    }

    @Test
    public void keepsOwnFormAndCoursesOfFutureDays() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("form", "7 ;b ; m1,e2,l").commit();
        TimetablePageParser.myList = null;
        EntityBase.updateToday(context);
        // fullList is reset, so only this page's rows count.
        TimetablePageParser.fullList = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.");
        // Rows carry today's date in the dd.MM. form the page uses.
        String today = fmt.format(EntityBase.today);
        String n = "&nbsp;";
        String html = "<div class=\"mon_title\">Plan</div>\n<table class=\"info\" >\n<tr><th class=\"info\">Nachrichten</th></tr>\n"
                + "<tr class='info'><td class='info' colspan=\"2\">Aula gesperrt</td></tr>\n</table>\n"
                + "<table class=\"mon_list\" >\n<tr><th class=\"list\">Datum</th></tr>\n"
                + row(today, "7b", "1", "M1", "---", "---", n)
                + row(today, "7b", "2", "D", "E", "101", n)
                + row(today, "7b_ev", "3", "M1", "---", "---", n)
                + row(today, "7a", "4", "L", "L", "115", n)
                + row(n, "7b", n, n, n, n, n)
                + row(today, "7ab", "5", n, "E2", "101", n)
                + row(today, "7b", "6", n, "---", "---", "m1")
                + row(today, "8a", "1", "M1", "---", "---", n)
                + row(fmt.format(EntityBase.today - DAY), "7b", "1", "M1", "---", "---", n)
                + row(today, n, n, n, n, n, "Aula gesperrt")
                + row(today, n, n, n, n, n, "Wandertag")
                + "</table>\n";
        new TimetablePageParser(context).parsePage(html);

        // The message prints the whole list, so a wrong count shows which rows were kept.
        assertEquals(forms(TimetablePageParser.fullList).toString(), 9, TimetablePageParser.fullList.size());
        assertEquals("Wandertag", TimetablePageParser.fullList.get(8).comment);
        // Four own entries are expected. They are the 7b M1 row, the 7a row joined with the
        // dateless 7b row after it, the 7ab row whose new subject is E2, and the 7b row whose text
        // names m1. The 7b D row, the 7b_ev row, 8a and yesterday's row are left out.
        assertEquals("[7b M1, 7a7b L, 7ab , 7b m1]", forms(TimetablePageParser.myList).toString());
        // The 7b row that matched through its text cell "m1" keeps an empty comment.
        assertEquals("", TimetablePageParser.myList.get(3).comment);
    }
}
