/*
 * Represents one saved place, built from either a map position or a description, given a category
 * and a creation time of now, and then completed through setters. Coordinates are held as ints, so
 * setLatitude and setLongitude round, and the getters divide back. Parcelling moves the same seven
 * fields in the same order in writeToParcel and in the Parcel constructor, and CREATOR rebuilds
 * through that constructor.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import gr.iqs.welift_client.R;

/**
 * A favourite place of the passenger. Its JSON form (stored and sent to the servers) has lat/lng
 * in degrees x 1e6, descr, address, category (a FavoriteType id) and dateCreated.
 */
public class Favorite implements Parcelable {
    /**
     * Each category pairs the id stored in category with the drawable for it; getType maps ids
     * back through values().
     */
    public enum FavoriteType {
        GENERAL(0, R.drawable.favorite_general),
        HOME(1, R.drawable.favorite_home),
        WORK(2, R.drawable.favorite_work);
        int id;
        int drawable;

        FavoriteType(int id, int drawable) {
            this.id = id;
            this.drawable = drawable;
        }

        public int getId() {
            return id;
        }

        public int getDrawable() {
            return drawable;
        }
    }

    private int id;
    /**
     * Plus or minus 180 degrees becomes plus or minus 180,000,000, which is well within int range.
     */
    private int lat;
    private int lng;
    private String descr = "";
    private String address = "";
    private int category;
    private ISODate dateCreated;

    /**
     * The position constructor leaves descr and address as "" and id as 0.
     */
    public Favorite(LatLng position, FavoriteType type) {
        setLatitude(position.latitude);
        setLongitude(position.longitude);
        category = type.getId();
        dateCreated = new ISODate();
    }

    /**
     * This constructor leaves lat and lng at 0, so isSet stays false until a position is set.
     */
    public Favorite(String description, FavoriteType type) {
        descr = description;
        category = type.getId();
        dateCreated = new ISODate();
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return lat / 1e6;
    }

    public void setLatitude(double latitude) {
        // Math.round returns a long, which is cast to int; for example, 37.9838 is stored as
        // 37983800, and precision below a millionth of a degree is lost.
        lat = (int) Math.round(latitude * 1e6);
    }

    public double getLongitude() {
        return lng / 1e6;
    }

    public void setLongitude(double longitude) {
        lng = (int) Math.round(longitude * 1e6);
    }

    public String getDescription() {
        return descr;
    }

    public void setDescription(String description) {
        descr = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public FavoriteType getType() {
        for (FavoriteType type : FavoriteType.values())
            if (type.getId() == category) return type;
        // An unknown category, such as 7, reads as GENERAL, but the stored category keeps its
        // value.
        return FavoriteType.GENERAL;
    }

    public void setDateCreated(ISODate dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * A place is set once it has a position.
     */
    public boolean isSet() {
        // A place at exactly 0,0 counts as unset.
        return lat != 0 || lng != 0;
    }

    /**
     * This reads in exactly the order writeToParcel writes, so adding a field means changing both
     * in step.
     */
    protected Favorite(Parcel in) {
        id = in.readInt();
        lat = in.readInt();
        lng = in.readInt();
        descr = in.readString();
        address = in.readString();
        category = in.readInt();
        // A null date written out comes back as an ISODate holding a null date, not as a null
        // dateCreated.
        dateCreated = new ISODate(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(lat);
        dest.writeInt(lng);
        dest.writeString(descr);
        dest.writeString(address);
        dest.writeInt(category);
        dest.writeString(dateCreated == null ? null : dateCreated.date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
}
