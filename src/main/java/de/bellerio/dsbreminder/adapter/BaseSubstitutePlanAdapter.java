/*
 * Groups substitution entries by their date field for an expandable list, with one group per
 * distinct date in ascending order and one child per entry of that date. setEntities rebuilds both
 * the sorted date list and the date-to-entries map, then notifies the list. Every other method
 * reads those two structures. When there are no dates, a single placeholder group with no children
 * is shown. Subclasses build the child rows.
 */
package de.bellerio.dsbreminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.SubstitutionEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public abstract class BaseSubstitutePlanAdapter extends BaseExpandableListAdapter {

    protected ArrayList<Long> dateList = new ArrayList<>();
    /**
     * Stays null until setEntities runs. Before that, dateList is empty, so getChildrenCount never
     * reaches this map.
     */
    HashMap<Long, ArrayList<SubstitutionEntity>> substitutions;
    protected DateFormat mDateFormat = new SimpleDateFormat("dd.MM., EEEE");
    protected LayoutInflater mInflater;

    public BaseSubstitutePlanAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        // Reports at least one group so the "Keine Einträge!" placeholder row can appear when
        // there are no dates.
        return Math.max(1, dateList.size());
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size;
        // The placeholder group has no children, and this check keeps the empty dateList from
        // being indexed.
        if (dateList.size() == 0) {
            size = 0;
        } else {
            long date = dateList.get(groupPosition);
            size = substitutions.get(date).size();
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dateList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return substitutions.get(dateList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The placeholder group gets id 0, and real groups use their date value.
        return dateList.size() == 0 ? 0 : dateList.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Here + binds tighter than <<, so the date is shifted left by childPosition + 5. For
        // example, date 1000 with child 2 gives 1000 << 7 = 128000.
        return dateList.get(groupPosition) << childPosition + 5;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (dateList.size() == 0) {
            // The placeholder row is inflated fresh each time instead of reusing convertView.
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView tv = ((TextView) convertView.findViewById(android.R.id.text1));
            tv.setText("Keine Einträge!");
        } else {
            // A recycled "no entries" view has no date field and must not be reused here
            if (convertView == null || convertView.findViewById(R.id.date) == null)
                convertView = mInflater.inflate(R.layout.date_view, parent, false);
            TextView date = ((TextView) convertView.findViewById(R.id.date));
            long item = dateList.get(groupPosition);
            date.setText(mDateFormat.format(new Date(item)));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * The first entry seen for a date creates that date's list. Entries keep their input order
     * within a date, and dates are then sorted as Long values. An empty input leaves only the
     * placeholder group.
     */
    public void setEntities(ArrayList<SubstitutionEntity> list) {
        dateList = new ArrayList<>();
        substitutions = new HashMap<>();
        for (SubstitutionEntity entry : list) {
            if (!substitutions.containsKey(entry.date)) {
                substitutions.put(entry.date, new ArrayList<SubstitutionEntity>());
                dateList.add(entry.date);
            }
            substitutions.get(entry.date).add(entry);
        }
        Collections.sort(dateList);
        // Makes the list re-query group and child counts from the new structures.
        notifyDataSetChanged();
    }

    /**
     * Caches a child row's text views. A subclass stores it as the row's tag so recycled rows skip
     * the findViewById calls.
     */
    public class ViewHolder {
        public TextView form;
        public TextView lesson;
        public TextView subject;
        public TextView room;
        public TextView comment;
    }
}
