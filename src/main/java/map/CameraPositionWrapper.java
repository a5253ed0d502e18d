/*
 * Keeps only a Mapbox camera position's target, converted once to Google's LatLng when the wrapper
 * is made.
 */
package map;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.camera.CameraPosition;

/** Where a MapWrapper's camera looks. */
public class CameraPositionWrapper {

    private final LatLng target;

    CameraPositionWrapper(CameraPosition position) {
        target = MapWrapper.fromMapbox(position.target);
    }

    public LatLng getTarget() {
        return target;
    }
}
