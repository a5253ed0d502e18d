package PelteVex.Models.Calls;

/**
 * Asks the fare of a trip: start and end in degrees and the route's length in km.
 */
public class CostRequest {
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    private double distance;

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
