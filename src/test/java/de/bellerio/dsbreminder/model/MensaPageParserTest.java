/*
 * Checks that MensaPageParser turns a canteen week page into FoodEntry items, one per dish, each
 * dated by the week header plus the position of its day table. The test builds the HTML with
 * dish(), re-encodes it as the loader sees it, and parses it into the static MensaPageParser.list.
 * It then reads back the name, the full name, the price with "Eur" shown as "€", and the dates.
 */
package de.bellerio.dsbreminder.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MensaPageParserTest {

    /**
     * Builds one dish row in the markup the parser reads: name, an empty kennz div, the full name
     * in getrennt and the price in preis.
     */
    private static String dish(String name, String fullName, String price) {
        return "<tr><td class='speiseplan-tag'>\n<div class='name'>" + name + "</div><div class='kennz'></div><div class='getrennt'>"
                + fullName + "</div><div class='preis'>" + price + "</div>\n</td></tr>\n";
    }

    @Test
    public void dishesByDayFromTheHeaderDate() {
        // Twenty days ahead, so the header may fall into the next year.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, 20);
        // Each table of this class is one day, counted from the header's Monday. The second table
        // is empty, so Pizza in the third falls two days after the header date.
        String table = "<table class='speiseplan-tag'>\n";
        String html = "<td class='speiseplan-head'>Woche ab Montag, " + new SimpleDateFormat("dd.MM.").format(first.getTime())
                + "</td>\n" + table + dish("Suppe", "Kartoffelsuppe", "2,90 Eur") + dish("Curry", "Hähnchencurry", "3,80 Eur")
                + "</table>\n" + table + "</table>\n" + table + dish("Pizza", "Pizza Margherita", "3,40 Eur") + "</table>\n";
        // The list is static, so it is reset here; otherwise entries left by earlier runs would
        // count.
        MensaPageParser.list = new ArrayList<>();
        // The site sends UTF-8, which the loader reads as ISO-8859-1.
        html = new String(html.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        new MensaPageParser(RuntimeEnvironment.getApplication()).parsePage(html);

        // Three dishes in all; the empty day table adds no entry.
        assertEquals(3, MensaPageParser.list.size());
        FoodEntry curry = MensaPageParser.list.get(1);
        assertEquals("Curry", curry.name);
        assertEquals("Hähnchencurry", curry.fullName);
        // The price text "3,80 Eur" is expected back as "3,80 €".
        assertEquals("3,80 €", curry.price);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(curry.date);
        // Only year and day of year are compared, so the time of day held in date does not matter.
        assertEquals(first.get(Calendar.YEAR), day.get(Calendar.YEAR));
        assertEquals(first.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        day.setTimeInMillis(MensaPageParser.list.get(2).date);
        // Pizza is in the third day table, so its date minus two days must be the header date: a
        // header of 10.03. gives Pizza 12.03.
        day.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(first.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
    }
}
