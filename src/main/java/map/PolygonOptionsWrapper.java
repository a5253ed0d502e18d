/*
 * Collects an outline's corners and stroke colour through chained setters, each returning the same
 * builder. The colour is black unless strokeColor is called. getPoints hands the package the live
 * list, not a copy.
 */
package map;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An area to outline on a MapWrapper, in the shape of Google's PolygonOptions. */
public class PolygonOptionsWrapper {

    private final List<LatLng> points = new ArrayList<>();
    private int strokeColor = Color.BLACK;

    public PolygonOptionsWrapper addPoints(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptionsWrapper add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptionsWrapper strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    List<LatLng> getPoints() {
        return points;
    }

    /**
     * Converts each point in the order add and addPoints supplied it, so the outline keeps its
     * corner order.
     */
    PolygonOptions toMapbox() {
        List<com.mapbox.mapboxsdk.geometry.LatLng> mapboxPoints = new ArrayList<>();
        for (LatLng point : points)
            mapboxPoints.add(MapWrapper.toMapbox(point));
        return new PolygonOptions().addAll(mapboxPoints).strokeColor(strokeColor);
    }
}
