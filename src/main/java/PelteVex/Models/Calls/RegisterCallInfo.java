/*
 * Body of Calls/Register, describing a new call. It has only setters: the caller fills in the
 * fields and hands the object to CallsHandler.register. Any field left unset goes out as its Java
 * default, so 0 for numbers, false for byPassZone and null for strings and remoteStatus.
 */
package PelteVex.Models.Calls;

/**
 * A new call: pickup (degrees), optional destination, how many taxis and passengers, the car
 * type (-1 = any) and whether the passenger chooses the driver (resultType 1).
 */
public class RegisterCallInfo {
    private String dev;
    private String callerPhone;
    private String roadName;
    private String municipality;
    private int roadNo;
    private String comments;
    /**
     * Integer rather than int, so it can be left null when other fields fall back to 0.
     */
    private Integer remoteStatus;
    /**
     * Pickup coordinates in degrees, unlike DriverLocationInfo's degrees x 1e6.
     */
    private double latitude;
    private double longitude;
    /**
     * How many taxis are asked for; ComingTaxisAdapter shows one row for each taxi that answers.
     */
    private int taxisNo;
    private String destination;
    private String customerName;
    /**
     * Set to -1 to accept any car type.
     */
    private int vehType;
    private int customerId;
    private int passengersNo;
    private boolean byPassZone;
    /**
     * A fare can be taken from a Calls/Cost answer, where -1 means the server gave no price.
     */
    private double costEstimated;
    /**
     * Destination coordinates only matter when a destination is given; unset they stay 0, 0.
     */
    private double destLatitude;
    private double destLongitude;
    /**
     * 1 when the passenger picks the driver from those offered.
     */
    private int resultType;

    public void setDev(String dev) {
        this.dev = dev;
    }

    public void setCallerPhone(String callerPhone) {
        this.callerPhone = callerPhone;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public void setRoadNo(int roadNo) {
        this.roadNo = roadNo;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setRemoteStatus(Integer remoteStatus) {
        this.remoteStatus = remoteStatus;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTaxisNo(int taxisNo) {
        this.taxisNo = taxisNo;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setVehType(int vehType) {
        this.vehType = vehType;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setPassengersNo(int passengersNo) {
        this.passengersNo = passengersNo;
    }

    public void setByPassZone(boolean byPassZone) {
        this.byPassZone = byPassZone;
    }

    public void setCostEstimated(double costEstimated) {
        this.costEstimated = costEstimated;
    }

    public void setDestLatitude(double destLatitude) {
        this.destLatitude = destLatitude;
    }

    public void setDestLongitude(double destLongitude) {
        this.destLongitude = destLongitude;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }
}
