package PelteVex.Models.Vehicles;

/**
 * Asks for the taxis near a point (degrees) of a car type (-1 = any), and with returnVehTypes
 * also for the car types and areas served there.
 */
public class NearByRequest {
    private double lat;
    private double lng;
    private int vehType;
    private String lang;
    private boolean returnVehTypes;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setVehType(int vehType) {
        this.vehType = vehType;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setReturnVehTypes(boolean returnVehTypes) {
        this.returnVehTypes = returnVehTypes;
    }
}
