/*
 * Wraps one Mapbox marker together with the options it was made from and the MapWrapper that owns
 * it. Position reads and writes convert between Google and Mapbox LatLng, and the info-window
 * calls go through the owner's MapboxMap.
 */
package map;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Marker;

/** A marker on a MapWrapper; the map's listeners hand back this same object. */
public class MapWrapperMarker {

    private final MapWrapper map;
    private final Marker marker;
    private final MapWrapperMarkerOptions options;

    MapWrapperMarker(MapWrapper map, Marker marker, MapWrapperMarkerOptions options) {
        this.map = map;
        this.marker = marker;
        this.options = options;
    }

    Marker getMarker() {
        return marker;
    }

    public LatLng getPosition() {
        return MapWrapper.fromMapbox(marker.getPosition());
    }

    public void setPosition(LatLng position) {
        marker.setPosition(MapWrapper.toMapbox(position));
    }

    /**
     * The stored options are updated and the whole icon is redrawn, so rotation, anchor and alpha
     * carry over to the new bitmap.
     */
    public void setIcon(Activity activity, Bitmap icon) {
        options.icon(icon);
        marker.setIcon(options.makeIcon(activity));
    }

    /**
     * Fading redraws the icon from the options, using the owner's context.
     */
    public void setAlpha(float alpha) {
        options.alpha(alpha);
        marker.setIcon(options.makeIcon(map.getContext()));
    }

    public void showInfoWindow() {
        map.getMapboxMap().selectMarker(marker);
    }

    public void hideInfoWindow() {
        map.getMapboxMap().deselectMarker(marker);
    }

    /** Same Mapbox marker; a removed marker still equals itself. */
    public boolean equalsToMarker(MapWrapperMarker other) {
        return other != null && other.marker == marker;
    }

    /**
     * Goes through the owner so that its lookup entry is dropped too.
     */
    public void remove() {
        map.removeMarker(this);
    }
}
