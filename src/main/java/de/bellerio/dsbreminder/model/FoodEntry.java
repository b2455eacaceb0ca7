package de.bellerio.dsbreminder.model;

import com.google.gson.annotations.SerializedName;

/**
 * One dish for one day. Gson maps the fields through their SerializedName keys.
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

    public FoodEntry(long date, String name, String fullName, String price) {
        this.date = date;
        this.name = name;
        this.fullName = fullName;
        this.price = price;
    }
}
