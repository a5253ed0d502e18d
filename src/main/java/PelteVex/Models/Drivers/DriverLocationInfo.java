package PelteVex.Models.Drivers;

/**
 * Where a taxi is: lat/lng in degrees x 1e6, heading, the path it drove since the last report
 * (encoded polyline, may be null), vehicle status (see misc.VehtypeMask), and its ETA to the
 * asked point in seconds.
 */
public class DriverLocationInfo {
    private int taxiNo;
    private double lat;
    private double lng;
    private String date;
    private Integer heading;
    private int vehicleStatus;
    private int vehType;
    private int eta;
    private Long timeStamp;
    private Boolean valid;
    private String polyline;
    private String phoneNumber;

    public int getTaxiNo() {
        return taxiNo;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getDate() {
        return date;
    }

    public Integer getHeading() {
        return heading;
    }

    public int getVehicleStatus() {
        return vehicleStatus;
    }

    public int getVehType() {
        return vehType;
    }

    public int getEta() {
        return eta;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public Boolean isValid() {
        return valid;
    }

    public String getPolyline() {
        return polyline;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
