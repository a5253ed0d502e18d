package map;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

/** Between map points and pixels of the map view, for the camera at the time of the call. */
public class ProjectionWrapper {

    private final Projection projection;

    ProjectionWrapper(Projection projection) {
        this.projection = projection;
    }

    public PointF toScreenLocation(LatLng location) {
        return projection.toScreenLocation(MapWrapper.toMapbox(location));
    }

    public LatLng fromScreenLocation(PointF point) {
        return MapWrapper.fromMapbox(projection.fromScreenLocation(point));
    }
}
