// Stand-in for the Mapbox map SDK (its native renderer can't load here): Web Mercator between degrees and
// the pixels of the map view, for the map's current camera. A zoom step doubles the scale; at zoom 0 the
// world is one tile of 256 dp.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    private final MapboxMap mapboxMap;

    Projection(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = scale(camera);
        return new PointF(
                (float) ((worldX(location.getLongitude()) - worldX(camera.target.getLongitude())) * scale + getWidth() / 2.0),
                (float) ((worldY(location.getLatitude()) - worldY(camera.target.getLatitude())) * scale + getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = scale(camera);
        return new LatLng(
                latitude(worldY(camera.target.getLatitude()) + (point.y - getHeight() / 2.0) / scale),
                longitude(worldX(camera.target.getLongitude()) + (point.x - getWidth() / 2.0) / scale));
    }

    public int getWidth() {
        return mapboxMap.getMapView().getWidth();
    }

    public int getHeight() {
        return mapboxMap.getMapView().getHeight();
    }

    /** The world's size in pixels at zoom 0. */
    public double getTileSize() {
        return 256 * mapboxMap.getMapView().getResources().getDisplayMetrics().density;
    }

    private double scale(CameraPosition camera) {
        return getTileSize() * Math.pow(2, camera.zoom);
    }

    /** Longitude as a share of the world's width from the antimeridian, 0 to 1. */
    public static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a Mercator share of the world's height from the top, 0 to 1. */
    public static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    public static double latitude(double worldY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - worldY) * 2 * Math.PI))) - 90;
    }
}
