package de.bellerio.dsbreminder.model;

import android.content.Context;
import android.text.Html;

import de.bellerio.dsbreminder.util.SaveManager;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Appends to the shared static list, which parsePage never creates. It must be initialised before
 * parsing.
 */
public class MensaPageParser {
    public static ArrayList<FoodEntry> list;
    /**
     * The pattern has no year, so the parsed date lacks one. The year is set below.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.");
    private Context mContext;

    public MensaPageParser(Context context) {
        mContext = context;
    }

    public void parsePage(String html) {
        // 28 is the length of the head cell tag. The date is read from after the first comma up to
        // the next tag.
        int anchor = html.indexOf("<td class='speiseplan-head'>") + 28;
        anchor = html.indexOf(",", anchor) + 1;
        int end = html.indexOf("<", anchor);
        String dateStr = html.substring(anchor, end).trim();

        Date date = new Date();
        // If parsing fails, the current date stays as the fallback.
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A date more than 14 days before today is moved to next year. For example, "02.01." read
        // on 28 December lands in January of the next year. A date more than half a year ahead is
        // moved to last year: "29.12." read on 2 January lands in December of the year before.
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        today.add(Calendar.DAY_OF_MONTH, -14);
        Calendar current = Calendar.getInstance();
        current.setTime(date);
        current.set(Calendar.YEAR, year);
        if (current.before(today)) {
            current.add(Calendar.YEAR, 1);
        } else {
            today.add(Calendar.MONTH, 6);
            if (current.after(today))
                current.add(Calendar.YEAR, -1);
        }

        String tag = "<table class='speiseplan-tag'>";
        anchor = html.indexOf(tag, end);
        while (anchor != -1) {
            // nextAnchor bounds the cells that belong to this day's table; the last table
            // (nextAnchor -1) runs to the end of the page.
            int nextAnchor = html.indexOf(tag, anchor + tag.length());
            anchor = html.indexOf("<td class='speiseplan-tag'>", anchor + tag.length());
            while (anchor != -1 && (anchor < nextAnchor || nextAnchor == -1)) {
                end = html.indexOf("</td>", anchor + 27);
                String gerichtAll = html.substring(anchor + 28, end);
                // Splits the cell at div boundaries. Parts 1, 3 and 4 become name, full name and
                // price, so a cell with fewer than five parts throws.
                String[] col = gerichtAll.split("\\s*(</div>\\s*<div[^>]*>|<div[^>]*>|</div>)\\s*");
                for (int i = 0; i < col.length; i++) {
                    try {
                        col[i] = new String(Html.fromHtml(col[i]).toString().getBytes("Windows-1252"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                list.add(new FoodEntry(current.getTimeInMillis(), col[1], col[3], col[4].replace("Eur", "€")));
                anchor = html.indexOf("<td class='speiseplan-tag'>", end + 5);
            }
            // Each table is one day, counting on from the header date.
            current.add(Calendar.DAY_OF_MONTH, 1);
            anchor = nextAnchor;
        }
    }

    public void save() {
        SaveManager.saveMensa(mContext);
    }
}
