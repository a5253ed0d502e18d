// Stand-in for the Mapbox map SDK (its native renderer can't load here): a picture pinned to a point of
// the map, centred on it. Changes are drawn by the map it was added to.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {

    private LatLng position;
    private Icon icon;
    private final String snippet;
    private MapboxMap mapboxMap;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        snippet = options.snippet;
    }

    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        if (mapboxMap != null) mapboxMap.updateMarker(this);
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        if (mapboxMap != null) mapboxMap.updateMarker(this);
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        if (mapboxMap != null) mapboxMap.removeMarker(this);
    }
}
