package de.bellerio.dsbreminder.model;

import com.google.gson.annotations.SerializedName;

/**
 * One dish for one day. Gson maps the fields through their SerializedName keys, and getrennt is
 * stored as fullName.
 */
public class FoodEntry {
    @SerializedName("date")
    public long date;

    @SerializedName("name")
    public String name;

    @SerializedName("full_name")
    public String fullName;

    @SerializedName("price")
    public String price;

    public FoodEntry(long date, String name, String getrennt, String price) {
        this.date = date;
        this.name = name;
        this.fullName = getrennt;
        this.price = price;
    }
}
