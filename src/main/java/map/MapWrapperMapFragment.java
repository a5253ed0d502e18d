package map;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment that shows the map. getMapAsync hands its MapWrapper, the same one for the life of the
 * view, to the listener on the main looper; a listener given before the view exists waits for it.
 */
public class MapWrapperMapFragment extends Fragment {

    /** A new map starts at this zoom, a few streets across. */
    public static final double START_ZOOM = 15;

    public interface OnMapReadyListener {
        void onMapReady(MapWrapper map);
    }

    private MapView mapView;
    private MapWrapper mapWrapper;
    private final List<OnMapReadyListener> waiting = new ArrayList<>();

    public static MapWrapperMapFragment newInstance(Context context) {
        return new MapWrapperMapFragment();
    }

    public Fragment getFragment() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        for (OnMapReadyListener listener : waiting)
            getMapAsync(listener);
        waiting.clear();
        return mapView;
    }

    public void getMapAsync(final OnMapReadyListener listener) {
        if (mapView == null) {
            waiting.add(listener);
            return;
        }
        final MapView view = mapView;
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                if (view != mapView)
                    return;
                if (mapWrapper == null) {
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapboxMap.getCameraPosition().target, START_ZOOM));
                    mapWrapper = new MapWrapper(mapboxMap, view);
                }
                listener.onMapReady(mapWrapper);
            }
        });
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        mapView = null;
        mapWrapper = null;
        super.onDestroyView();
    }
}
