/*
 * Holds one taxi assigned to the passenger's call. All twelve values are set once by the
 * constructor and only read through getters. There are no setters, so a changed value needs a new
 * object.
 */
package objects;

/**
 * A taxi that took the passenger's call: its number, plate, type, distance text, status, the
 * call id it serves, and its driver.
 */
public class CallResult {
    private String taxi_no;
    private String plate_no;
    private String taxi_type;
    private String distance;
    /**
     * Boxed, so it can be null. Compare it with equals rather than ==, because boxed values above
     * 127 are not shared instances.
     */
    private Integer status;
    private String taxi_call_id;
    private String driver_image_url;
    private String car_image_url;
    private String driver_fname;
    private String driver_lname;
    private String driver_phone;
    private String driver_id;

    /**
     * Arguments go in field order. All but status are Strings, so two swapped arguments still
     * compile, and the order must be matched by hand.
     */
    public CallResult(String taxi_no, String plate_no, String taxi_type, String distance, Integer status, String taxi_call_id, String driver_image_url, String car_image_url, String driver_fname, String driver_lname, String driver_phone, String driver_id) {
        this.taxi_no = taxi_no;
        this.plate_no = plate_no;
        this.taxi_type = taxi_type;
        this.distance = distance;
        this.status = status;
        this.taxi_call_id = taxi_call_id;
        this.driver_image_url = driver_image_url;
        this.car_image_url = car_image_url;
        this.driver_fname = driver_fname;
        this.driver_lname = driver_lname;
        this.driver_phone = driver_phone;
        this.driver_id = driver_id;
    }

    public String getTaxi_no() {
        return taxi_no;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public String getTaxi_type() {
        return taxi_type;
    }

    public String getDistance() {
        return distance;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTaxi_call_id() {
        return taxi_call_id;
    }

    public String getDriver_image_url() {
        return driver_image_url;
    }

    public String getCar_image_url() {
        return car_image_url;
    }

    public String getDriver_fname() {
        return driver_fname;
    }

    public String getDriver_lname() {
        return driver_lname;
    }

    public String getDriver_phone() {
        return driver_phone;
    }

    public String getDriver_id() {
        return driver_id;
    }
}
