package de.bellerio.dsbreminder;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.bellerio.dsbreminder.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user sees: the texts of a view tree, top to bottom (an empty field shows its hint in
 * brackets), and the rows of the main screen's pages.
 */
public class Screen {

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0)
                out.add(t.getText().toString());
            else if (t.getHint() != null)
                out.add("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static Fragment pageFragment(MainActivity main, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The texts of every row of a page's list, scrolled through, with the open groups' children. */
    public static List<String> page(MainActivity main, int position) {
        ExpandableListView list = (ExpandableListView) pageFragment(main, position).getView().findViewById(R.id.listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            out.addAll(texts(adapter.getGroupView(g, list.isGroupExpanded(g), null, list)));
            for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++)
                out.addAll(texts(adapter.getChildView(g, c, false, null, list)));
        }
        return out;
    }
}
