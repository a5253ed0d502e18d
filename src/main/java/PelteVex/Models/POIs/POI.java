package PelteVex.Models.POIs;

import objects.Favorite;

/**
 * A favourite place as the newer API stores it; without an id it is a new one.
 */
public class POI {
    private Integer id;
    private int lat;
    private int lng;
    private String descr;
    private String address;
    private int category;

    public POI(Favorite favorite) {
        lat = (int) Math.round(favorite.getLatitude() * 1e6);
        lng = (int) Math.round(favorite.getLongitude() * 1e6);
        descr = favorite.getDescription();
        address = favorite.getAddress();
        category = favorite.getType().getId();
    }

    public POI(Favorite favorite, int id) {
        this(favorite);
        this.id = id;
    }
}
