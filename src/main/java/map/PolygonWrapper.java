package map;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Polygon;

import java.util.ArrayList;
import java.util.List;

/** An area on a MapWrapper; its points stay readable, hidden or not, for point-in-area tests. */
public class PolygonWrapper {

    private final Polygon polygon;
    private final List<LatLng> points;

    PolygonWrapper(Polygon polygon, List<LatLng> points) {
        this.polygon = polygon;
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setStrokeColor(int color) {
        polygon.setStrokeColor(color);
    }

    /** Mapbox polygons have no visibility of their own: a hidden one is fully transparent. */
    public void setVisible(boolean visible) {
        polygon.setAlpha(visible ? 1f : 0f);
    }

    public void remove() {
        polygon.remove();
    }
}
