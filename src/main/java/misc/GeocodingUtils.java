package misc;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The app's one Geocoder, made by the first Init with the app's context; the map screen and the
 * address search fields share it.
 */
public class GeocodingUtils {
    private static GeocodingUtils instance;
    private final Geocoder geocoder;

    private GeocodingUtils(Context context) {
        geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
    }

    public static void Init(Context context) {
        if (instance == null)
            instance = new GeocodingUtils(context);
    }

    public static GeocodingUtils getInstance() {
        return instance;
    }

    public Geocoder getGeocoder() {
        return geocoder;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return geocoder.getFromLocation(latitude, longitude, maxResults);
    }

    /**
     * "Road number, town", or the address's first line when it has no road.
     */
    public static String formatAddress(Address address) {
        if (address.getThoroughfare() == null)
            return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
        String text = address.getThoroughfare();
        if (address.getSubThoroughfare() != null) text += " " + address.getSubThoroughfare();
        if (address.getLocality() != null) text += ", " + address.getLocality();
        return text;
    }
}
