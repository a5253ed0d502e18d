package PelteVex.Models.Vehicles;

/**
 * An area of service; area is its outline as an encoded polyline.
 */
public class AreaDesc {
    private Integer id;
    private String name;
    private String area;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArea() {
        return area;
    }
}
