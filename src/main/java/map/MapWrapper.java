package map;

public class MapWrapper {

    public enum MapType {
        MAPBOX
    }
}
