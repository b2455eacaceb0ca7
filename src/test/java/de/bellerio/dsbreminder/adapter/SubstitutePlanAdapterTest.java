/*
 * Checks SubstitutePlanAdapter on its own. Entities are grouped by day, the days are sorted, and
 * insertion order is kept within a day. Each child row gets the right subject text, room, comment,
 * visibility and background color for a cancellation, a substitution, a room change and a
 * text-only message.
 */
package de.bellerio.dsbreminder.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.SubstitutionEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SubstitutePlanAdapterTest {
    /**
     * JUnit creates a new test object for each test method, so every test starts with a fresh
     * adapter.
     */
    private final SubstitutePlanAdapter adapter = new SubstitutePlanAdapter(RuntimeEnvironment.getApplication());

    @Test
    public void groupsByDayInDateOrder() {
        SubstitutionEntity a = new SubstitutionEntity(2000, "7b", "4", "M", "---", "---", "");
        SubstitutionEntity b = new SubstitutionEntity(1000, "7b", "1", "D", "E", "1", "");
        SubstitutionEntity c = new SubstitutionEntity(2000, "7b", "2", "E", "E", "2", "");
        adapter.setEntities(new ArrayList<>(Arrays.asList(a, b, c)));
        // Two days, 1000 and 2000, give two groups.
        assertEquals(2, adapter.getGroupCount());
        // Day 1000 comes first although its entity b was added second.
        assertEquals(1000L, adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(1));
        // Within day 2000, a and c keep the order in which they were added.
        assertEquals(a, adapter.getChild(1, 0));
        assertEquals(c, adapter.getChild(1, 1));
    }

    private View child(SubstitutionEntity e) {
        // A one-entity list puts that entity at group 0, child 0.
        adapter.setEntities(new ArrayList<>(Arrays.asList(e)));
        // The FrameLayout serves only as a parent for inflation.
        return adapter.getChildView(0, 0, true, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void childShowsKindOfChange() {
        int canceled = RuntimeEnvironment.getApplication().getColor(R.color.colorCanceled);
        int substitution = RuntimeEnvironment.getApplication().getColor(R.color.colorSubstitution);
        int hint = RuntimeEnvironment.getApplication().getColor(R.color.colorHint);

        // Subject and room "---" mark a cancellation; a course code such as m1 is appended to the
        // subject name.
        View v = child(new SubstitutionEntity(0, "Q11", "3", "m1", "---", "---", ""));
        assertEquals("Mathematik(m1) entfällt", text(v, R.id.subject));
        assertEquals(canceled, color(v));
        // A different replacement subject with a room counts as a substitution and shows its room
        // and comment.
        v = child(new SubstitutionEntity(0, "7b", "3", "D", "E", "101", "Heft"));
        assertEquals("Englisch statt Deutsch", text(v, R.id.subject));
        assertEquals("in Raum 101", text(v, R.id.room));
        assertEquals("Heft", text(v, R.id.comment));
        assertEquals(substitution, color(v));
        // The same subject with another room is a room change, and the empty comment is hidden.
        v = child(new SubstitutionEntity(0, "7b", "3", "E", "E", "T1", ""));
        assertEquals("Englisch Raumänderung", text(v, R.id.subject));
        assertEquals(View.GONE, v.findViewById(R.id.comment).getVisibility());
        assertEquals(hint, color(v));
        // The one-text constructor makes a message row: the subject is hidden and the text shows
        // as the comment.
        v = child(new SubstitutionEntity(0, "Unterricht endet früher"));
        assertEquals(View.GONE, v.findViewById(R.id.subject).getVisibility());
        assertEquals("Unterricht endet früher", text(v, R.id.comment));
    }
}
