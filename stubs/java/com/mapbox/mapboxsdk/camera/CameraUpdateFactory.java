// Stand-in for the Mapbox map SDK (its native renderer can't load here): the camera moves the app asks for.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return new CameraPosition(latLng, mapboxMap.getCameraPosition().zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return new CameraPosition(latLng, Math.max(0, Math.min(MapboxMap.MAX_ZOOM, zoom)));
            }
        };
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in the map view less the padding on
     * every side (at least one pixel is left, so a padding wider than the view gives a far zoom).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                Projection projection = mapboxMap.getProjection();
                double west = Projection.worldX(bounds.getLonWest());
                double east = Projection.worldX(bounds.getLonEast());
                double north = Projection.worldY(bounds.getLatNorth());
                double south = Projection.worldY(bounds.getLatSouth());
                double scale = Math.min(Math.max(1, projection.getWidth() - 2 * padding) / (east - west),
                        Math.max(1, projection.getHeight() - 2 * padding) / (south - north));
                double zoom = Math.log(scale / projection.getTileSize()) / Math.log(2);
                LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
                return new CameraPosition(center, Math.max(0, Math.min(MapboxMap.MAX_ZOOM, zoom)));
            }
        };
    }
}
