package PelteVex.Models.Drivers;

/**
 * A driver the passenger blocked or favoured. taxiShift is " " when the taxi has no shift.
 */
public class MarkedDriverInfo {
    private RestrictType markType;
    private int taxiNo;
    private int driverId;
    private String taxiShift;
    private String alias;
    private String firstName;
    private String lastName;

    public RestrictType getMarkType() {
        return markType;
    }

    public int getTaxiNo() {
        return taxiNo;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getTaxiShift() {
        return taxiShift;
    }

    public String getAlias() {
        return alias;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
