/*
 * Adapts a MapboxMap to a Google-style API: positions go in and out as Google LatLng, converted by
 * toMapbox and fromMapbox, and listeners get MapWrapperMarker objects instead of Mapbox markers. A
 * HashMap from each Mapbox marker to its wrapper is the shared state that lets the click,
 * info-window and adapter callbacks hand back the wrapper made in addMarker; removeMarker and
 * clear keep it in step. Init must run before any map is built. The map-loaded callback is stored
 * here and fired from the MapView's change events rather than given to Mapbox.
 */
package map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.constants.Style;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.HashMap;

/**
 * The app's map, over the Mapbox SDK, in the shape of Google's map: it takes and gives Google's LatLng.
 * A MapWrapperMapFragment hands it out through its OnMapReadyListener.
 */
public class MapWrapper {

    /**
     * Only one value exists; Init accepts it but does not read it.
     */
    public enum MapType {
        MAPBOX
    }

    /** Camera targets closer than this to the previous one count as the same place. */
    public static final float NEGLIGENT_MOVEMENT_METRES = 10;

    private final MapboxMap map;
    private final Context context;
    private final UiSettingsWrapper uiSettings;
    /**
     * Filled only by addMarker; a Mapbox marker added some other way has no entry, and listeners
     * get null for it.
     */
    private final HashMap<Marker, MapWrapperMarker> markers = new HashMap<>();
    /**
     * Stored here instead of on Mapbox; the constructor's change listener calls it.
     */
    private OnMapLoadedCallback onMapLoadedCallback;

    /**
     * Built by MapWrapperMapFragment once its MapView's map is ready; the view supplies the
     * context used for marker icons.
     */
    MapWrapper(MapboxMap map, MapView mapView) {
        this.map = map;
        this.context = mapView.getContext();
        this.uiSettings = new UiSettingsWrapper(map.getUiSettings());
        mapView.addOnMapChangedListener(new MapView.OnMapChangedListener() {
            @Override
            public void onMapChanged(int change) {
                // Only the finished-loading change fires the callback; every other map change is
                // ignored.
                if (change == MapView.DID_FINISH_LOADING_MAP && onMapLoadedCallback != null)
                    onMapLoadedCallback.onMapLoaded();
            }
        });
    }

    /** Makes the map library ready; it must run before any map is made. MAPBOX is the only type. */
    public static void Init(Activity activity, MapType mapType, String mapboxToken) {
        // Registers the access token with Mapbox for the whole app; mapType is not used.
        Mapbox.getInstance(activity, mapboxToken);
    }

    /** Only a Google map would need the Google Maps app; the Mapbox map draws itself. */
    public static boolean isGoogleMapsInstalled(Context context) {
        return true;
    }

    /** True when the camera moved less than NEGLIGENT_MOVEMENT_METRES from the previous target (none: false). */
    public static boolean negligentMovement(LatLng target, LatLng previousTarget) {
        if (previousTarget == null)
            return false;
        float[] distance = new float[1];
        // Example: a target 5 m from the previous one gives true, while exactly 10 m or more gives
        // false, since the test is strict.
        Location.distanceBetween(previousTarget.latitude, previousTarget.longitude, target.latitude, target.longitude, distance);
        return distance[0] < NEGLIGENT_MOVEMENT_METRES;
    }

    /**
     * Both conversions copy only latitude and longitude.
     */
    static com.mapbox.mapboxsdk.geometry.LatLng toMapbox(LatLng latLng) {
        return new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude);
    }

    static LatLng fromMapbox(com.mapbox.mapboxsdk.geometry.LatLng latLng) {
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }

    /* Location */

    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    /** The phone's last location, or 0,0 while there is none. */
    public LatLng getMyLocation() {
        Location location = map.getMyLocation();
        return location == null ? new LatLng(0, 0) : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /* Camera */

    public CameraPositionWrapper getCameraPosition() {
        // A new snapshot on each call; it does not follow later camera moves.
        return new CameraPositionWrapper(map.getCameraPosition());
    }

    public void animateCamera(LatLng target) {
        map.animateCamera(CameraUpdateFactory.newLatLng(toMapbox(target)));
    }

    /** The Mapbox map is flat and north-up: tilt and bearing are not applied. */
    public void animateCamera(LatLng target, float zoom, float tilt, float bearing, CancelableCallback callback) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(toMapbox(target), zoom), callback);
    }

    public void animateCamera(LatLngBounds bounds, int padding) {
        // Rebuilds the Google bounds from its two corners; padding is passed through unchanged.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(new com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder()
                .include(toMapbox(bounds.southwest))
                .include(toMapbox(bounds.northeast))
                .build(), padding));
    }

    public ProjectionWrapper getProjection() {
        return new ProjectionWrapper(map.getProjection());
    }

    /* Look */

    /** 0: streets, 1: satellite. */
    public int getMapMode() {
        // Any style other than satellite-streets, including a custom one, reads as 0.
        return Style.SATELLITE_STREETS.equals(map.getStyleUrl()) ? 1 : 0;
    }

    public void setMapMode(int mode) {
        // Any mode but 1 selects streets.
        map.setStyleUrl(mode == 1 ? Style.SATELLITE_STREETS : Style.MAPBOX_STREETS);
    }

    public UiSettingsWrapper getUiSettings() {
        return uiSettings;
    }

    /* Shapes and markers */

    public PolygonWrapper addPolygon(PolygonOptionsWrapper options) {
        return new PolygonWrapper(map.addPolygon(options.toMapbox()), options.getPoints());
    }

    public MapWrapperMarker addMarker(MapWrapperMarkerOptions options) {
        // A null bitmap in the options gives a null icon, leaving Mapbox to draw its default
        // marker.
        Marker marker = map.addMarker(new com.mapbox.mapboxsdk.annotations.MarkerOptions()
                .position(toMapbox(options.getPosition()))
                .icon(options.makeIcon(context))
                .snippet(options.getSnippet()));
        MapWrapperMarker wrapper = new MapWrapperMarker(this, marker, options);
        // Registered so that later callbacks for this Mapbox marker return this same wrapper.
        markers.put(marker, wrapper);
        return wrapper;
    }

    void removeMarker(MapWrapperMarker wrapper) {
        // Dropped from the lookup before the Mapbox marker is removed from the map.
        markers.remove(wrapper.getMarker());
        wrapper.getMarker().remove();
    }

    Context getContext() {
        return context;
    }

    public void clear() {
        // Both are emptied together so no wrapper is left for a marker the map no longer holds.
        map.clear();
        markers.clear();
    }

    /* Listeners */

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        map.setOnMyLocationChangeListener(listener);
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        map.setOnCameraMoveStartedListener(listener);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        map.setOnCameraIdleListener(listener);
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        map.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The listener's return value goes straight back to Mapbox.
                return listener.onMarkerClick(markers.get(marker));
            }
        });
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        map.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.mapbox.mapboxsdk.geometry.LatLng point) {
                listener.onMapClick(fromMapbox(point));
            }
        });
    }

    /** The marker's window is the adapter's getInfoWindow, or else its getInfoContents. */
    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        map.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View window = adapter.getInfoWindow(markers.get(marker));
                // Example: an adapter that returns null from getInfoWindow gets its
                // getInfoContents view shown as the whole window.
                return window != null ? window : adapter.getInfoContents(markers.get(marker));
            }
        });
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        map.setOnInfoWindowClickListener(new MapboxMap.OnInfoWindowClickListener() {
            @Override
            public boolean onInfoWindowClick(Marker marker) {
                listener.onInfoWindowClick(markers.get(marker));
                // The click is always reported to Mapbox as handled.
                return true;
            }
        });
    }

    MapboxMap getMapboxMap() {
        return map;
    }

    /**
     * These extend the Mapbox interfaces, so the setters can hand them to MapboxMap unchanged.
     */
    public interface CancelableCallback extends MapboxMap.CancelableCallback {
    }

    public interface OnMyLocationChangeListener extends MapboxMap.OnMyLocationChangeListener {
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraMoveStartedListener extends MapboxMap.OnCameraMoveStartedListener {
    }

    public interface OnCameraIdleListener extends MapboxMap.OnCameraIdleListener {
    }

    public interface OnMarkerClickListener {
        /** True keeps the marker's info window shut. */
        boolean onMarkerClick(MapWrapperMarker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        /**
         * Used only when getInfoWindow returns null for the same marker.
         */
        View getInfoContents(MapWrapperMarker marker);

        /** The view that marks the map's centre on the screen. */
        View getCenterMarker();

        View getInfoWindow(MapWrapperMarker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(MapWrapperMarker marker);
    }

    /** Mapbox draws no my-location button and no zoom controls: those two switches have nothing to turn. */
    public static class UiSettingsWrapper {

        private final com.mapbox.mapboxsdk.maps.UiSettings settings;

        UiSettingsWrapper(com.mapbox.mapboxsdk.maps.UiSettings settings) {
            this.settings = settings;
        }

        public void setAllGesturesEnabled(boolean enabled) {
            settings.setAllGesturesEnabled(enabled);
        }

        public void setCompassEnabled(boolean enabled) {
            settings.setCompassEnabled(enabled);
        }

        public void setMyLocationButtonEnabled(boolean enabled) {
        }

        public void setZoomControlsEnabled(boolean enabled) {
        }
    }
}
