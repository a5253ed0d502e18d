package PelteVex.Models.Drivers;

import com.google.gson.annotations.SerializedName;

/**
 * How the passenger marked a driver. The ids are the legacy UserDriverFav types.
 */
public enum RestrictType {
    @SerializedName("0")
    unmarked(0),
    @SerializedName("10")
    blocked(10),
    @SerializedName("11")
    favorite(11);
    int id;

    RestrictType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
