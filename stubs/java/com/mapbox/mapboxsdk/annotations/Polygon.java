// Stand-in for the Mapbox map SDK (its native renderer can't load here): an area outlined on the map;
// alpha 0 hides it.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private int strokeColor;
    private float alpha = 1;
    private MapboxMap mapboxMap;

    Polygon(PolygonOptions options) {
        points = options.points;
        strokeColor = options.strokeColor;
    }

    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        if (mapboxMap != null) mapboxMap.updatePolygon(this);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if (mapboxMap != null) mapboxMap.updatePolygon(this);
    }

    public void remove() {
        if (mapboxMap != null) mapboxMap.removePolygon(this);
    }
}
