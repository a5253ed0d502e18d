package objects;

/**
 * A past call of the passenger as the calls list shows it. date is "yyyy-MM-ddTHH:mm:ss.fff";
 * result names the taxis ("Taxi 125") or the cancellation; payment is "" or text or the payment
 * JSON; GeoX/GeoY are the pickup's longitude/latitude in degrees; paymentStatus 0 = unpaid.
 */
public class Call {
    private String callID;
    private String date;
    private String roadName;
    private Integer roadNo;
    private String municipality;
    private String destination;
    private String result;
    private String payment;
    private double estimatedCost;
    private String rating_taxi;
    private String rating_driver;
    private String GeoX;
    private String GeoY;
    private Integer paymentStatus;

    public String getCallID() {
        return callID;
    }

    public String getDate() {
        return date;
    }

    public String getRoadName() {
        return roadName;
    }

    public Integer getRoadNo() {
        return roadNo;
    }

    public String getMunicipality() {
        return municipality;
    }

    public String getDestination() {
        return destination;
    }

    public String getResult() {
        return result;
    }

    public String getPayment() {
        return payment;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    public String getRating_taxi() {
        return rating_taxi;
    }

    public String getRating_driver() {
        return rating_driver;
    }

    public String getGeoX() {
        return GeoX;
    }

    public String getGeoY() {
        return GeoY;
    }

    public Integer getPaymentStatus() {
        return paymentStatus;
    }
}
