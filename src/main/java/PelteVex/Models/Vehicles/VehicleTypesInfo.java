package PelteVex.Models.Vehicles;

/**
 * The car types and areas served around the asked point, with the bounds (degrees) of the
 * served region.
 */
public class VehicleTypesInfo {
    private double minLng;
    private double minLat;
    private double maxLng;
    private double maxLat;
    private AreaDesc[] areas = new AreaDesc[0];
    private VehicleType[] vehicleTypes = new VehicleType[0];

    public int getVehTypesCount() {
        return vehicleTypes.length;
    }

    public double getMinLng() {
        return minLng;
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public int getAreasCount() {
        return areas.length;
    }

    public AreaDesc[] getAreas() {
        return areas;
    }

    public VehicleType[] getVehicleTypes() {
        return vehicleTypes;
    }
}
