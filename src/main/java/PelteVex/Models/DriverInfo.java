package PelteVex.Models;

/**
 * A driver as the newer API describes one: who drives which taxi, the driver's and the taxi's
 * average ratings, and the passenger's rating for the call asked about (0 = not rated yet).
 */
public class DriverInfo {
    private int driverId;
    private String firstname;
    private String lastname;
    private int taxiNo;
    private String taxiModel;
    private String driverImageUrl;
    private String taxiImageUrl;
    private double avgRateDrv;
    private double avgRateTaxi;
    private double rateForSpecificCall;

    public int getDriverId() {
        return driverId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public int getTaxiNo() {
        return taxiNo;
    }

    public String getTaxiModel() {
        return taxiModel;
    }

    public String getDriverImageUrl() {
        return driverImageUrl;
    }

    public String getTaxiImageUrl() {
        return taxiImageUrl;
    }

    public double getAvgRateDrv() {
        return avgRateDrv;
    }

    public double getAvgRateTaxi() {
        return avgRateTaxi;
    }

    public double getRateForSpecificCall() {
        return rateForSpecificCall;
    }
}
