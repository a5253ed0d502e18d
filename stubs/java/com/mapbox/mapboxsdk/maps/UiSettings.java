// Stand-in for the Mapbox map SDK (its native renderer can't load here): the map's gesture and control
// switches. The stand-in draws no compass; its only gesture is dragging the map.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean scrollGesturesEnabled = true;

    public void setCompassEnabled(boolean compassEnabled) {
        // no compass is drawn
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
