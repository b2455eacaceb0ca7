/*
 * Adapts the canteen menu to an expandable list. setFood groups the FoodEntry list into one group
 * per day, kept as the sorted dateList, and maps each day to its dishes in mFood. The child
 * methods read from these two structures, and getChildView binds one dish to R.layout.food_view.
 */
package de.bellerio.dsbreminder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.FoodEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The canteen menu. Groups are days, as in the plans, and children are that day's dishes with
 * name, full name and price.
 */
public class MensaAdapter extends BaseSubstitutePlanAdapter {

    /**
     * Maps a day, the entry's date value, to that day's dishes. Each key also appears once in
     * dateList.
     */
    private HashMap<Long, ArrayList<FoodEntry>> mFood = new HashMap<>();

    public MensaAdapter(Context context) {
        super(context);
    }

    /**
     * Groups the dishes by day, keeping their order within a day, and sorts the days ascending.
     */
    public void setFood(ArrayList<FoodEntry> list) {
        // New objects replace the old ones instead of being cleared, so a list handed out earlier
        // is never changed in place.
        dateList = new ArrayList<>();
        mFood = new HashMap<>();
        for (FoodEntry entry : list) {
            // A day is added to dateList only the first time it appears. For example, dishes dated
            // 2000, 1000 and 2000 give dateList [1000, 2000] after sorting, with two dishes under
            // 2000 in their original order.
            if (!mFood.containsKey(entry.date)) {
                mFood.put(entry.date, new ArrayList<FoodEntry>());
                dateList.add(entry.date);
            }
            mFood.get(entry.date).add(entry);
        }
        Collections.sort(dateList);
        notifyDataSetChanged();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no days stored, this returns 0 for any group position instead of indexing an empty
        // dateList.
        return dateList.size() == 0 ? 0 : mFood.get(dateList.get(groupPosition)).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mFood.get(dateList.get(groupPosition)).get(childPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. A new one is inflated against parent for its layout
        // parameters but is not attached, since the list does that itself.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.food_view, parent, false);
        FoodEntry item = (FoodEntry) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.full_name)).setText(item.fullName);
        ((TextView) convertView.findViewById(R.id.price)).setText(item.price);
        return convertView;
    }
}
