// Stand-in for the old Mapbox Directions client (not served here): a route point, longitude first.
package com.mapbox.directions.service.models;

public class Waypoint {

    private final double longitude;
    private final double latitude;

    public Waypoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
