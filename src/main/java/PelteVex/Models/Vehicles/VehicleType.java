package PelteVex.Models.Vehicles;

/**
 * A car type, its picture and the areas (AreaDesc ids) where it may and may not be called.
 */
public class VehicleType {
    private Integer id;
    private String desc;
    private String imageUrl;
    private int[] areasAllow = new int[0];
    private int[] areasReject = new int[0];

    public Integer getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int[] getAreasAllow() {
        return areasAllow;
    }

    public int[] getAreasReject() {
        return areasReject;
    }
}
