/*
 * Carries one route result: both ends as an address and coordinates, and the length and duration
 * each twice, as display text and as a number. The values come either all at once through the long
 * constructor or piece by piece through the empty one and the setters. The distance text and
 * distance_value are set separately, so nothing keeps them in agreement.
 */
package objects;

/**
 * The route of a trip: its ends, its length (text and metres), its duration (text and seconds)
 * and the clock time of arrival.
 */
public class RouteInfo {
    private String destination_address;
    private String origin_address;
    private double dest_lat;
    private double dest_lng;
    private double origin_lat;
    private double origin_lng;
    private String distance;
    private int distance_value;
    private String duration;
    private int duration_value;
    private String arrive_time;

    /**
     * This leaves the strings null and the numbers 0 until the setters are called.
     */
    public RouteInfo() {
    }

    /**
     * Destination values come before origin values in the parameter order.
     */
    public RouteInfo(String destination_address, String origin_address, double dest_lat, double dest_lng, double origin_lat, double origin_lng, String distance, int distance_value, String duration, int duration_value, String arrive_time) {
        this.destination_address = destination_address;
        this.origin_address = origin_address;
        this.dest_lat = dest_lat;
        this.dest_lng = dest_lng;
        this.origin_lat = origin_lat;
        this.origin_lng = origin_lng;
        this.distance = distance;
        this.distance_value = distance_value;
        this.duration = duration;
        this.duration_value = duration_value;
        this.arrive_time = arrive_time;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getDistance_value() {
        return distance_value;
    }

    public void setDistance_value(int distance_value) {
        this.distance_value = distance_value;
    }

    public String getDuration() {
        return duration;
    }

    public String getArrive_time() {
        return arrive_time;
    }
}
