// Stand-in for the Mapbox map SDK (its native renderer can't load here): the map styles the app switches
// between. The stand-in map paints each in its own plain colour.
package com.mapbox.mapboxsdk.constants;

public class Style {

    public static final String MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v10";
    public static final String SATELLITE_STREETS = "mapbox://styles/mapbox/satellite-streets-v10";
}
