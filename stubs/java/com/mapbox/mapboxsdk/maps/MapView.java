// Stand-in for the Mapbox map SDK, whose native renderer can't load here: the map's view. It paints a
// plain background in the style's colour with a grid that moves with the camera, the visible areas, the
// lines, the markers and the phone's location, and holds the open info window. Dragging moves the camera
// (unless gestures are off); a tap goes to the marker under it or to the map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.constants.Style;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    public static final int DID_FINISH_LOADING_MAP = 6;
    private static final float GRID_DP = 64;

    private final MapboxMap mapboxMap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapChangedListener> onMapChangedListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private boolean loaded;
    private View infoWindow;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mapboxMap = new MapboxMap(this);
    }

    /** Calls back on the main looper; the first time, the map then reports it has finished loading. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapboxMap);
                // Only the first callback leads to DID_FINISH_LOADING_MAP, and no other change is
                // ever sent here. The SDK reports loading when its style has loaded, and it also
                // reports camera and region changes through the same listeners.
                if (loaded) return;
                loaded = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnMapChangedListener listener : new ArrayList<>(onMapChangedListeners)) {
                            listener.onMapChanged(DID_FINISH_LOADING_MAP);
                        }
                    }
                });
            }
        });
    }

    public void addOnMapChangedListener(OnMapChangedListener listener) {
        onMapChangedListeners.add(listener);
    }

    public interface OnMapChangedListener {
        void onMapChanged(int change);
    }

    /* Lifecycle: the stand-in holds no surface, so only onDestroy has work to do. */

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        mapboxMap.onDestroy();
    }

    /* Info window */

    void showInfoWindow(View view) {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = view;
        if (view == null) return;
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapboxMap.onInfoWindowClick();
            }
        });
        placeInfoWindow();
    }

    /** The window stands centred above the selected marker's icon. */
    void placeInfoWindow() {
        if (infoWindow == null || mapboxMap.selectedMarker == null) return;
        RectF icon = mapboxMap.markerBounds(mapboxMap.selectedMarker, mapboxMap.getProjection());
        infoWindow.setTranslationX(icon.centerX() - infoWindow.getWidth() / 2f);
        infoWindow.setTranslationY(icon.top - infoWindow.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
    }

    /* Drawing */

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = mapboxMap.getProjection();
        boolean satellite = Style.SATELLITE_STREETS.equals(mapboxMap.getStyleUrl());
        canvas.drawColor(satellite ? Color.rgb(52, 84, 52) : Color.rgb(238, 234, 226));

        // grid lines fixed to the ground, so that a moved camera shows
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(satellite ? Color.rgb(80, 112, 80) : Color.rgb(214, 208, 196));
        PointF origin = projection.toScreenLocation(new LatLng(0, 0));
        float step = GRID_DP * density;
        for (float x = ((origin.x % step) + step) % step; x < getWidth(); x += step) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = ((origin.y % step) + step) % step; y < getHeight(); y += step) canvas.drawLine(0, y, getWidth(), y, paint);

        for (Polygon polygon : mapboxMap.polygons) {
            if (polygon.getAlpha() <= 0 || polygon.getPoints().isEmpty()) continue;
            Path path = new Path();
            for (LatLng point : polygon.getPoints()) {
                PointF p = projection.toScreenLocation(point);
                if (path.isEmpty()) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            path.close();
            paint.setColor(polygon.getStrokeColor());
            paint.setAlpha((int) (Color.alpha(polygon.getStrokeColor()) * polygon.getAlpha()));
            paint.setStrokeWidth(2 * density);
            canvas.drawPath(path, paint);
        }

        for (PolylineOptions line : mapboxMap.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth() * density);
            PointF last = null;
            for (LatLng point : line.getPoints()) {
                PointF p = projection.toScreenLocation(point);
                if (last != null) canvas.drawLine(last.x, last.y, p.x, p.y, paint);
                last = p;
            }
        }

        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : mapboxMap.markers) {
            RectF bounds = mapboxMap.markerBounds(marker, projection);
            if (marker.getIcon() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(), bounds.left, bounds.top, null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
            }
        }

        if (mapboxMap.getMyLocation() != null) {
            PointF me = projection.toScreenLocation(new LatLng(mapboxMap.getMyLocation().getLatitude(), mapboxMap.getMyLocation().getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(me.x, me.y, 9 * density, paint);
            paint.setColor(Color.rgb(30, 120, 230));
            canvas.drawCircle(me.x, me.y, 6 * density, paint);
        }
    }

    /* Touches */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one finger's drag or tap is followed here. Pinches, double taps and flings do
        // nothing, whereas the SDK zooms, rotates, tilts and glides the map with them.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && mapboxMap.getUiSettings().isScrollGesturesEnabled()
                        && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    mapboxMap.onDragStarted();
                }
                if (dragging) mapboxMap.onDrag(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) mapboxMap.onDragEnded();
                else if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) mapboxMap.onTap(event.getX(), event.getY());
                break;
        }
        return true;
    }
}
