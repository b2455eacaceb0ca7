/*
 * Stores the static substitution and canteen lists as Gson JSON strings in the default
 * SharedPreferences, under "my_list", "full_list" and "mensa_list". Each load method acts only
 * when its static field is null, so a list already in memory wins over the stored one. A missing
 * key, a stored "null" or a parse error all leave an empty list.
 */
package de.bellerio.dsbreminder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.bellerio.dsbreminder.model.FoodEntry;
import de.bellerio.dsbreminder.model.MensaPageParser;
import de.bellerio.dsbreminder.model.SubstitutionEntity;
import de.bellerio.dsbreminder.model.TimetablePageParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SaveManager {

    /**
     * Loads the myList from the shared preferences
     */
    public static void loadMyList(Context context) {
        // The anonymous TypeToken subclass captures the generic type List<SubstitutionEntity> for
        // Gson, which plain class literals cannot express.
        Type listOfEntities = new TypeToken<List<SubstitutionEntity>>() {
        }.getType();
        if (TimetablePageParser.myList == null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String list = prefs.getString("my_list", null);
                // A missing key yields null, which Gson turns into a null result; the null check
                // below then replaces it with an empty list.
                TimetablePageParser.myList = new Gson().fromJson(list, listOfEntities);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TimetablePageParser.myList == null)
                TimetablePageParser.myList = new ArrayList<>();
        }
    }

    /**
     * Loads the fullList from the shared preferences
     */
    public static void loadFullList(Context context) {
        Type listOfEntities = new TypeToken<List<SubstitutionEntity>>() {
        }.getType();
        if (TimetablePageParser.fullList == null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String list = prefs.getString("full_list", null);
                TimetablePageParser.fullList = new Gson().fromJson(list, listOfEntities);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TimetablePageParser.fullList == null)
                TimetablePageParser.fullList = new ArrayList<>();
        }
    }

    /**
     * Saves the lists to the shared preferences
     */
    public static void saveLists(Context context) {
        Type listOfEntities = new TypeToken<List<SubstitutionEntity>>() {
        }.getType();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        // A null list serializes to "null", which loads back as null and then becomes an empty
        // list.
        String my = new Gson().toJson(TimetablePageParser.myList, listOfEntities);
        String full = new Gson().toJson(TimetablePageParser.fullList, listOfEntities);
        e.putString("my_list", my);
        e.putString("full_list", full);
        // commit writes both keys in one synchronous edit; AsyncLoader calls this from its
        // background thread.
        e.commit();
    }

    public static void saveMensa(Context context) {
        Type listOfEntities = new TypeToken<List<FoodEntry>>() {
        }.getType();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        // A null canteen list, left after a failed fetch, would be stored as "null".
        String mensa = new Gson().toJson(MensaPageParser.list, listOfEntities);
        e.putString("mensa_list", mensa);
        e.commit();
    }

    public static void loadMensa(Context context) {
        Type listOfEntities = new TypeToken<List<FoodEntry>>() {
        }.getType();
        if (MensaPageParser.list == null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String list = prefs.getString("mensa_list", null);
                MensaPageParser.list = new Gson().fromJson(list, listOfEntities);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (MensaPageParser.list == null)
                MensaPageParser.list = new ArrayList<>();
        }
    }
}
