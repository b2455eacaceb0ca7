/*
 * Renders each substitution entry as a list row, choosing text, visibility and background colour
 * from the entry's fields. getChildView reuses rows through the ViewHolder kept in the view tag.
 * It then branches: news entries show only their comment. Otherwise, entries with both held
 * subject and room set to "---" become a cancellation or a "Betr" supervision, an unchanged
 * subject becomes a room change, and anything else becomes a substitution. qExtra adds the subject
 * in parentheses for forms starting with "Q".
 */
package de.bellerio.dsbreminder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bellerio.dsbreminder.R;
import de.bellerio.dsbreminder.model.EntityBase;

public class SubstitutePlanAdapter extends BaseSubstitutePlanAdapter {

    public SubstitutePlanAdapter(Context context) {
        super(context);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row and holder are built only when nothing is recycled, and recycled rows bring
        // their holder in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.substitution_view, parent, false);
            holder = new ViewHolder();
            holder.form = ((TextView) convertView.findViewById(R.id.form));
            holder.lesson = ((TextView) convertView.findViewById(R.id.lesson));
            holder.subject = ((TextView) convertView.findViewById(R.id.subject));
            holder.room = ((TextView) convertView.findViewById(R.id.room));
            holder.comment = ((TextView) convertView.findViewById(R.id.comment));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EntityBase item = (EntityBase) getChild(groupPosition, childPosition);
        // Visibility is reset on every bind because a recycled row may last have shown the other
        // kind of entry.
        int vis = item.isNews ? View.GONE : View.VISIBLE;
        holder.form.setVisibility(vis);
        holder.lesson.setVisibility(vis);
        holder.subject.setVisibility(vis);
        holder.room.setVisibility(vis);
        if (item.isNews) {
            convertView.setBackgroundResource(R.color.colorHint);
            holder.comment.setText(item.comment);
            // The comment view is shown explicitly because a recycled row may have hidden it.
            holder.comment.setVisibility(View.VISIBLE);
        } else {
            holder.form.setText(item.form);
            holder.lesson.setText(item.getLessonShortString());
            String info;
            // Both held subject and room are "---", meaning no regular lesson takes place.
            if (item.subjectHold.equals("---") && item.room.equals("---")) {
                // A canceled subject of "Betr" is shown as supervision with a room, not as a
                // cancellation.
                if (item.subjectCanceled.equals("Betr")) {
                    info = "Betreuung " + item.getLessonShortString();
                    convertView.setBackgroundResource(R.color.colorHint);
                    holder.room.setText("in " + item.getRoomString(true));
                } else {
                    info = item.getSubjectCanceledString();
                    // For example, form "Q11" with canceled subject "m1" yields
                    // getSubjectCanceledString() + "(m1)" + " entfällt".
                    info += qExtra(item.form, item.subjectCanceled);
                    info += " entfällt";
                    convertView.setBackgroundResource(R.color.colorCanceled);
                    // Cleared so a recycled row does not keep an older room text.
                    holder.room.setText("");
                }
            } else {
                // The same subject is held in another room, so only the room changed.
                if (item.subjectCanceled.equals(item.subjectHold)) {
                    info = item.getSubjectCanceledString();
                    info += qExtra(item.form, item.subjectCanceled);
                    info += " Raumänderung";
                    convertView.setBackgroundResource(R.color.colorHint);
                } else {
                    info = item.getSubjectHoldString();
                    info += qExtra(item.form, item.subjectHold);
                    // The "statt" part is added only when a canceled subject is present.
                    if (!item.subjectCanceled.equals("")) {
                        info += " statt " + item.getSubjectCanceledString();
                        info += qExtra(item.form, item.subjectCanceled);
                    }
                    convertView.setBackgroundResource(R.color.colorSubstitution);
                }
                holder.room.setText("in " + item.getRoomString(true));
            }
            holder.subject.setText(info);
            // A comment of only whitespace hides the comment view.
            if (item.comment.trim().equals(""))
                holder.comment.setVisibility(View.GONE);
            else {
                holder.comment.setVisibility(View.VISIBLE);
                holder.comment.setText(item.comment);
            }
        }
        return convertView;
    }

    public String qExtra(String form, String subj) {
        // && binds before ?:, and the ! covers the whole or-expression. For example, ("Q12", "ph")
        // gives "(ph)", ("Q12", "Betr") gives "", and ("7a", "ph") gives "".
        return form.startsWith("Q") && !(subj.equals("Aufs.") || subj.equals("Betr")) ? "(" + subj + ")" : "";
    }


}
