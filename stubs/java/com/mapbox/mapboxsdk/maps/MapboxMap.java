// Stand-in for the Mapbox map SDK (its native renderer can't load here): the map's state. It keeps the
// camera, markers, lines, areas and listeners, moves the camera (animated moves step along for 300 ms on
// the main looper), follows the phone's location when asked and calls the listeners back; its MapView
// draws it and turns touches into drags and taps.
package com.mapbox.mapboxsdk.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.constants.Style;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    public static final double MAX_ZOOM = 20;
    private static final long ANIMATION_MS = 300;
    private static final long FRAME_MS = 16;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private String styleUrl = Style.MAPBOX_STREETS;

    private Runnable animation;
    private CancelableCallback animationCallback;

    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            mapView.invalidate();
            if (onMyLocationChangeListener != null) onMyLocationChangeListener.onMyLocationChange(location);
        }
    };

    Marker selectedMarker;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    MapView getMapView() {
        return mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    /**
     * Here the map only repaints in the new colour. The SDK loads the new style and reports its
     * loading through the map-changed listeners.
     */
    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
        mapView.invalidate();
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /* Annotations */

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void updateMarker(Marker marker) {
        mapView.invalidate();
        if (marker == selectedMarker) mapView.placeInfoWindow();
    }

    public void removeMarker(Marker marker) {
        if (marker == selectedMarker) deselectMarker(marker);
        marker.setMapboxMap(null);
        markers.remove(marker);
        mapView.invalidate();
    }

    /**
     * This gives back nothing, unlike the SDK, whose addPolyline returns the Polyline it adds.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        mapView.invalidate();
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = options.getPolygon();
        polygon.setMapboxMap(this);
        polygons.add(polygon);
        mapView.invalidate();
        return polygon;
    }

    public void updatePolygon(Polygon polygon) {
        mapView.invalidate();
    }

    public void removePolygon(Polygon polygon) {
        polygon.setMapboxMap(null);
        polygons.remove(polygon);
        mapView.invalidate();
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) removeMarker(marker);
        for (Polygon polygon : new ArrayList<>(polygons)) removePolygon(polygon);
        polylines.clear();
        mapView.invalidate();
    }

    /** Shows the marker's info window, from the adapter, in place of any other. */
    public void selectMarker(Marker marker) {
        selectedMarker = marker;
        // With no adapter set, no window is shown here. The SDK shows its own default window built
        // from the marker's title and snippet.
        mapView.showInfoWindow(infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker));
    }

    public void deselectMarker(Marker marker) {
        if (marker != selectedMarker) return;
        selectedMarker = null;
        mapView.showInfoWindow(null);
    }

    /* Camera */

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        CameraPosition target = update.getCameraPosition(this);
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCameraPosition(target);
        notifyIdle();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves the camera there in ANIMATION_MS; a later move or a drag cancels it. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition from = cameraPosition;
        final CameraPosition to = update.getCameraPosition(this);
        final long start = SystemClock.uptimeMillis();
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        animationCallback = callback;
        animation = new Runnable() {
            @Override
            public void run() {
                double t = Math.min(1, (SystemClock.uptimeMillis() - start) / (double) ANIMATION_MS);
                double x = Projection.worldX(from.target.getLongitude());
                double y = Projection.worldY(from.target.getLatitude());
                x += t * (Projection.worldX(to.target.getLongitude()) - x);
                y += t * (Projection.worldY(to.target.getLatitude()) - y);
                setCameraPosition(new CameraPosition(new LatLng(Projection.latitude(y), Projection.longitude(x)),
                        from.zoom + t * (to.zoom - from.zoom)));
                if (t < 1) {
                    handler.postDelayed(this, FRAME_MS);
                    return;
                }
                animation = null;
                CancelableCallback finished = animationCallback;
                animationCallback = null;
                if (finished != null) finished.onFinish();
                notifyIdle();
            }
        };
        handler.post(animation);
    }

    void cancelAnimation() {
        if (animation == null) return;
        handler.removeCallbacks(animation);
        animation = null;
        CancelableCallback cancelled = animationCallback;
        animationCallback = null;
        if (cancelled != null) cancelled.onCancel();
    }

    private void setCameraPosition(CameraPosition position) {
        cameraPosition = position;
        mapView.invalidate();
        mapView.placeInfoWindow();
    }

    /* Touches, from the MapView */

    void onDragStarted() {
        cancelAnimation();
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE);
    }

    /** The map follows the finger: the point under it stays under it. */
    void onDrag(float dx, float dy) {
        Projection projection = getProjection();
        LatLng target = projection.fromScreenLocation(new PointF(projection.getWidth() / 2f - dx, projection.getHeight() / 2f - dy));
        setCameraPosition(new CameraPosition(target, cameraPosition.zoom));
    }

    void onDragEnded() {
        notifyIdle();
    }

    /** A tap on a marker goes to the marker listener, which may stop its info window; else to the map. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (markerBounds(marker, projection).contains(x, y)) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) selectMarker(marker);
                return;
            }
        }
        if (selectedMarker != null) deselectMarker(selectedMarker);
        if (onMapClickListener != null) onMapClickListener.onMapClick(projection.fromScreenLocation(new PointF(x, y)));
    }

    void onInfoWindowClick() {
        // The listener's boolean is ignored here, so the window stays open. In the SDK, returning
        // false closes the info window.
        if (onInfoWindowClickListener != null && selectedMarker != null) onInfoWindowClickListener.onInfoWindowClick(selectedMarker);
    }

    /** Where the marker's icon lies on screen (a 20-pixel square for a marker without one). */
    RectF markerBounds(Marker marker, Projection projection) {
        PointF point = projection.toScreenLocation(marker.getPosition());
        float halfWidth = marker.getIcon() == null ? 10 : marker.getIcon().getBitmap().getWidth() / 2f;
        float halfHeight = marker.getIcon() == null ? 10 : marker.getIcon().getBitmap().getHeight() / 2f;
        return new RectF(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight);
    }

    /* My location */

    /** Follows the phone's location providers while enabled; without a location permission it stays off. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mapView.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myLocationEnabled = true;
            for (String provider : manager.getProviders(true)) {
                // the passive provider would hand back the others' fixes a second time
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                    manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        } else if (!enabled && myLocationEnabled) {
            myLocationEnabled = false;
            manager.removeUpdates(locationListener);
            mapView.invalidate();
        }
    }

    /** The last location reported while enabled, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    void onDestroy() {
        cancelAnimation();
        setMyLocationEnabled(false);
    }

    /* Listeners */

    private void notifyMoveStarted(int reason) {
        if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    private void notifyIdle() {
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
