/*
 * Checks the German texts SubstitutionEntity builds for lessons, days, subjects and changes, how
 * entities sort, and how EntityBase merges fresh entries into TimetablePageParser.myList and drops
 * the rest. Every test builds entities through entity(), which fixes the form to 7b and the
 * comment to empty. The day words depend on the static EntityBase.today, which the @Before step
 * refreshes.
 */
package de.bellerio.dsbreminder.model;

import de.bellerio.dsbreminder.util.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SubstitutionEntityTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void today() {
        // today is static and dayTexts overwrites it, so it is reset before every test.
        EntityBase.updateToday(RuntimeEnvironment.getApplication());
    }

    /**
     * Argument order is date, lesson, original subject, new subject, room. "---" as both new
     * subject and room marks a cancellation, as the descriptions test shows.
     */
    private static SubstitutionEntity entity(long date, String std, String subject, String changed, String room) {
        return new SubstitutionEntity(date, "7b", std, subject, changed, room, "");
    }

    @Test
    public void lessonTexts() {
        // Each row holds the raw lesson cell, the short text and the long text. "MP" stays as it
        // is, a number gains ". Std" or ". Stunde", and a range joins both ends.
        String[][] cases = {
                {"3", "3. Std", "3. Stunde"},
                {"3 - 4", "3.-4. Std", "3. - 4. Stunde"},
                {"MP", "MP", "MP"},
                {"5 - MP", "5. Std-MP", "5. Stunde - MP"},
                {"MP - 2", "MP-2. Std", "MP - 2. Stunde"}};
        for (String[] c : cases) {
            SubstitutionEntity e = entity(0, c[0], "M", "M", "1");
            assertEquals(c[1], e.getLessonShortString());
            assertEquals(c[2], e.getLessonLongString());
        }
    }

    @Test
    public void dayTexts() {
        long today = EntityBase.today;
        assertEquals("Heute", entity(today, "1", "M", "M", "1").getShortTime());
        assertEquals("Morgen", entity(today + DAY, "1", "M", "M", "1").getShortTime());
        assertEquals("Gestern", entity(today - DAY, "1", "M", "M", "1").getShortTime());
        // GregorianCalendar months start at 0, so 11 is December; 21 December 2026 is a Monday.
        long monday = new GregorianCalendar(2026, 11, 21).getTimeInMillis();
        // Three days ahead the entity shows the weekday name instead of a relative word.
        EntityBase.today = monday - 3 * DAY;
        assertEquals("Montag", entity(monday, "1", "M", "M", "1").getShortTime());
        assertEquals("Am Montag findet Mathematik in Raum 1 statt", entity(monday, "1", "M", "M", "1").toString());
        // Seven days ahead it shows the date as dd.MM. instead of the weekday.
        EntityBase.today = monday - 7 * DAY;
        assertEquals("21.12.", entity(monday, "1", "M", "M", "1").getShortTime());
        assertEquals("Am Montag  den 21.12. entfällt Mathematik", entity(monday, "1", "M", "---", "---").toString());
    }

    @Test
    public void subjectNames() {
        SubstitutionEntity e = entity(0, "1", "M", "M", "1");
        // The trailing course number is dropped and case is ignored, so "m12" still gives
        // Mathematik. "Nt/Ph" maps to Physik, and an unknown code comes back unchanged.
        assertEquals("Mathematik", e.fachToStr("M1"));
        assertEquals("Mathematik", e.fachToStr("m12"));
        assertEquals("Physik", e.fachToStr("Nt/Ph"));
        assertEquals("Xy3", e.fachToStr("Xy3"));
    }

    @Test
    public void descriptions() {
        long d = EntityBase.today;
        // "---" in both the new subject and the room reads as a cancellation of the original
        // subject.
        assertEquals("Mathematik entfällt", entity(d, "3", "M1", "---", "---").getShortDesc());
        assertEquals("Heute entfällt Mathematik", entity(d, "3", "M1", "---", "---").toString());
        // "Betr" becomes a supervision text that names the lesson.
        assertEquals("Betreuung 3. Std", entity(d, "3", "Betr", "---", "---").getShortDesc());
        assertEquals("Heute Betreuung in der 3. Stunde", entity(d, "3", "Betr", "---", "---").toString());
        // Room "Bib" is spelled out as Bibliothek, and room "???" becomes "einem anderen Raum".
        assertEquals("Englisch in Bibliothek", entity(d, "3", "E", "E", "Bib").getShortDesc());
        assertEquals("Heute findet Englisch in einem anderen Raum statt", entity(d, "3", "E", "E", "???").toString());
        assertEquals("Englisch statt Deutsch in Raum 101", entity(d, "3", "D", "E", "101").getShortDesc());
        // An empty original subject ("&nbsp;") leaves only the new subject in the text.
        assertEquals("Heute Englisch", entity(d, "3", "&nbsp;", "E", "???").toString());
        // The two-argument constructor makes a news entry; the HTML tags in its text are removed.
        assertEquals("Heute Aula gesperrt", new SubstitutionEntity(d, "<b>Aula</b> gesperrt").toString());
    }

    @Test
    public void orderByDayThenLesson() {
        long d = EntityBase.today;
        // The earlier day sorts first even though its lesson is later; on the same day the lower
        // lesson sorts first.
        assertEquals(true, entity(d, "5", "M", "E", "1").compareTo(entity(d + DAY, "1", "M", "E", "1")) < 0);
        assertEquals(true, entity(d, "5", "M", "E", "1").compareTo(entity(d, "2", "M", "E", "1")) > 0);
    }

    @Test
    public void mergeKeepsNotifiedTimeAndCleanUpDropsVanished() {
        long d = EntityBase.today;
        SubstitutionEntity same = entity(d, "3", "M", "E", "101");
        SubstitutionEntity moved = entity(d, "4", "M", "E", "101");
        // Both entries carry today as their notified time, so the test can see which of them keeps
        // it through a merge.
        same.lastNotified = moved.lastNotified = d;
        TimetablePageParser.myList = new ArrayList<>(Arrays.asList(
                same, moved, entity(d + DAY, "1", "D", "---", "---"), entity(d - DAY, "1", "D", "---", "---")));
        SaveManager.saveLists(RuntimeEnvironment.getApplication());
        // With myList null, updateToday fills it again from the saved lists. Of the four entries
        // saved, the one from yesterday is not among the three.
        TimetablePageParser.myList = null;
        EntityBase.updateToday(RuntimeEnvironment.getApplication());
        assertEquals(3, TimetablePageParser.myList.size());

        // This entry equals "same" and keeps its lastNotified. The lesson 4 entry comes back with
        // room 102, so it replaces "moved" and starts again at lastNotified 0.
        EntityBase.mergeToMyList(entity(d, "3", "M", "E", "101"));
        EntityBase.mergeToMyList(entity(d, "4", "M", "E", "102"));
        EntityBase.mergeToMyList(entity(d - DAY, "2", "M", "---", "---"));
        // cleanUp leaves two entries: tomorrow's D entry, which no merge named again, is gone, and
        // so is the entry dated yesterday.
        EntityBase.cleanUp();
        assertEquals(2, TimetablePageParser.myList.size());
        assertEquals(d, TimetablePageParser.myList.get(0).lastNotified);
        assertEquals("102", TimetablePageParser.myList.get(1).room);
        assertEquals(0, TimetablePageParser.myList.get(1).lastNotified);
    }
}
