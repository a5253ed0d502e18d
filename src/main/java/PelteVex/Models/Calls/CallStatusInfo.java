/*
 * Holds one taxi call's status as private fields with sentinel defaults and getters, while also
 * being a JSONObject whose own key map stays separate from those fields until legacy() copies a
 * few of them in. Ids start at -1, states at undefined or none, money and coordinates at 0, and
 * timestamps and ratings at null, so a field that is never assigned keeps a recognisable value.
 * Only callID and the two date strings have setters here. The nested enums map numeric codes
 * through Gson's @SerializedName, so a JSON value "10" becomes completedOk and a "1" driver status
 * becomes onRoute.
 */
package PelteVex.Models.Calls;

import PelteVex.Models.PaymentMethod;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class CallStatusInfo extends JSONObject {
    private int callID = -1;
    private int parentCallID = -1;
    private int reservationID = -1;
    /**
     * Timestamps are boxed Long, so an unset time reads as null rather than 0; coordinates, by
     * contrast, default to 0 and cannot tell an unset position from 0,0.
     */
    private Long receivedTimeStamp = null;
    private Long reservationTimeStamp = null;
    private CallState callStatus = CallState.undefined;
    private CallState reservationStatus = CallState.undefined;
    private int driverId = -1;
    private String taxiNo = "";
    private int vehType = 0;
    private int callType = 0;
    private DriverState driverStatus = DriverState.none;
    private double cost = 0;
    /**
     * The currency is "EUR" unless the record is filled with another value.
     */
    private String currency = "EUR";
    private double parking = 0;
    private double waiting = 0;
    private double taxes = 0;
    private double tolls = 0;
    private double tip = 0;
    private int stops = 0;
    private int pax = 0;
    private String pickupAddress = "";
    private double pickupLat = 0;
    private double pickupLng = 0;
    /**
     * Without an initializer this is null, like realDropOffTimeStamp below.
     */
    private Long realPickupTimeStamp;
    private double realPickupLat = 0;
    private double realPickupLng = 0;
    private String destination = "";
    private double destLat = 0;
    private double destLng = 0;
    private Long realDropOffTimeStamp;
    private double realDestLat = 0;
    private double realDestLng = 0;
    private String comments = "";
    private PaymentMethod paymentMethod = PaymentMethod.Cash;
    /**
     * The ratings are boxed and start at null, so a missing rating stays distinct from a rating of
     * 0.
     */
    private Double ratingDriver = null;
    private Double ratingRide = null;
    private Integer poiID = null;
    /**
     * This is the value legacy() writes under payment_status.
     */
    private Integer paymentStatus = 0;
    private String realPickupDate = "";

    /**
     * receivedDate has a getter but no setter here, so it keeps "" unless filled from outside this
     * class.
     */
    public String getReceivedDate() {
        return receivedDate;
    }

    private String receivedDate = "";

    public String getReservationDate() {
        return reservationDate;
    }

    public void setReservationDate(String reservationDate) {
        this.reservationDate = reservationDate;
    }

    /**
     * Unlike the other date strings this has no initializer, so getReservationDate() returns null
     * until it is set, not "".
     */
    private String reservationDate;

    public String getRealPickupDate() {
        return realPickupDate;
    }

    public void setRealPickupDate(String realPickupDate) {
        this.realPickupDate = realPickupDate;
    }

    public void setCallID(int callID) {
        this.callID = callID;
    }

    public int getCallID() {
        return callID;
    }

    public int getParentCallID() {
        return parentCallID;
    }

    public int getReservationID() {
        return reservationID;
    }

    public Long getReceivedTimeStamp() {
        return receivedTimeStamp;
    }

    public Long getReservationTimeStamp() {
        return reservationTimeStamp;
    }

    public CallState getCallStatus() {
        return callStatus;
    }

    public CallState getReservationStatus() {
        return reservationStatus;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getTaxiNo() {
        return taxiNo;
    }

    public int getVehType() {
        return vehType;
    }

    public int getCallType() {
        return callType;
    }

    public DriverState getDriverStatus() {
        return driverStatus;
    }

    public double getCost() {
        return cost;
    }

    public String getCurrency() {
        return currency;
    }

    public double getParking() {
        return parking;
    }

    public double getWaiting() {
        return waiting;
    }

    public double getTaxes() {
        return taxes;
    }

    public double getTolls() {
        return tolls;
    }

    public double getTip() {
        return tip;
    }

    public int getStops() {
        return stops;
    }

    public int getPax() {
        return pax;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public double getPickupLat() {
        return pickupLat;
    }

    public double getPickupLng() {
        return pickupLng;
    }

    public Long getRealPickupTimeStamp() {
        return realPickupTimeStamp;
    }

    public double getRealPickupLat() {
        return realPickupLat;
    }

    public double getRealPickupLng() {
        return realPickupLng;
    }

    public String getDestination() {
        return destination;
    }

    public double getDestLat() {
        return destLat;
    }

    public double getDestLng() {
        return destLng;
    }

    public Long getRealDropOffTimeStamp() {
        return realDropOffTimeStamp;
    }

    public double getRealDestLat() {
        return realDestLat;
    }

    public double getRealDestLng() {
        return realDestLng;
    }

    public String getComments() {
        return comments;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public Double getRatingDriver() {
        return ratingDriver;
    }

    public Double getRatingRide() {
        return ratingRide;
    }

    public Integer getPoiID() {
        return poiID;
    }

    public Integer getPaymentStatus() {
        return paymentStatus;
    }

    /**
     * Puts this call's fields into this object under the legacy ci_json names, for the handlers
     * both APIs share (the trip mail, paying a call). Latitude and Longitude are microdegrees.
     */
    public CallStatusInfo legacy() throws JSONException {
        // Each put returns the same object, so the chain writes all seven keys into this instance,
        // and a second call overwrites them. The int cast truncates toward zero, so 37.5 becomes
        // 37500000 and -1.5 becomes -1500000, and a product such as 37983799.9999 becomes
        // 37983799. If driverStatus is null, getId() throws NullPointerException before the
        // coordinates are written.
        put("CallID", callID).put("RoadName", pickupAddress).put("Destination", destination)
                .put("payment_status", paymentStatus).put("taxiStatus", driverStatus.getId())
                .put("Latitude", (int) (pickupLat * 1e6)).put("Longitude", (int) (pickupLng * 1e6));
        return this;
    }

    public enum CallState {
        @SerializedName("-2")
        invalidID(-2),
        @SerializedName("-1")
        undefined(-1),
        @SerializedName("0")
        pending(0),
        @SerializedName("1")
        inProcess(1),
        @SerializedName("10")
        completedOk(10),
        @SerializedName("20")
        noCarsFound(20),
        @SerializedName("30")
        cancelled(30),
        @SerializedName("40")
        cancelledByDriver(40);
        int id = 0;

        CallState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The codes jump from 4 to 8. An unmapped code in between gives a null driverStatus instead of
     * the none default.
     */
    public enum DriverState {
        @SerializedName("0")
        none(0),
        @SerializedName("1")
        onRoute(1),
        @SerializedName("2")
        arrived(2),
        @SerializedName("3")
        pickedUp(3),
        @SerializedName("4")
        droppedOff(4),
        @SerializedName("8")
        paymentSettled(8),
        @SerializedName("9")
        paymentRegistered(9);
        int id = 0;

        DriverState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
