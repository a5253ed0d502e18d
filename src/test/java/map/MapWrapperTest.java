package map;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapWrapperTest {

    private Activity activity;
    private MapWrapperMapFragment fragment;
    private final List<MapWrapper> ready = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private MapWrapper map;

    /** As the map screen does: the listener is given before the fragment's view exists. */
    @Before
    public void showMap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(View.generateViewId());
        activity.setContentView(frame);
        MapWrapper.Init(activity, MapWrapper.MapType.MAPBOX, "token");
        fragment = MapWrapperMapFragment.newInstance(activity);
        activity.getFragmentManager().beginTransaction().replace(frame.getId(), fragment.getFragment()).commit();
        fragment.getMapAsync(new MapWrapperMapFragment.OnMapReadyListener() {
            @Override
            public void onMapReady(MapWrapper map) {
                ready.add(map);
                map.setOnMapLoadedCallback(new MapWrapper.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        events.add("loaded");
                    }
                });
                map.setOnCameraMoveStartedListener(new MapWrapper.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        events.add("moved" + reason);
                    }
                });
                map.setOnCameraIdleListener(new MapWrapper.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        events.add("idle");
                    }
                });
            }
        });
        idle();
        map = ready.get(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    private void touch(int action, float x, float y) {
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void fragmentHandsOutOneWorkingMapThenReportsItLoaded() {
        assertEquals(1, ready.size());
        assertEquals("[loaded]", events.toString());
        assertTrue(fragment.getView().getWidth() > 0);
        fragment.getMapAsync(new MapWrapperMapFragment.OnMapReadyListener() {
            @Override
            public void onMapReady(MapWrapper map) {
                ready.add(map);
            }
        });
        idle();
        assertSame(ready.get(0), ready.get(1));
        assertEquals("[loaded]", events.toString());
    }

    @Test
    public void cameraAnimatesToItsTargetAndTheLatestMoveWins() {
        events.clear();
        LatLng athens = new LatLng(37.975, 23.735);
        map.animateCamera(athens);
        assertNear(new LatLng(0, 0), map.getCameraPosition().getTarget());
        idle();
        assertNear(athens, map.getCameraPosition().getTarget());
        assertEquals("[moved2, idle]", events.toString());

        final List<String> callbacks = new ArrayList<>();
        LatLng piraeus = new LatLng(37.942, 23.646);
        map.animateCamera(piraeus, 17, 0, 0, new MapWrapper.CancelableCallback() {
            @Override
            public void onCancel() {
                callbacks.add("cancel");
            }

            @Override
            public void onFinish() {
                callbacks.add("finish");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        map.animateCamera(athens, 16, 0, 0, new MapWrapper.CancelableCallback() {
            @Override
            public void onCancel() {
                callbacks.add("cancel2");
            }

            @Override
            public void onFinish() {
                callbacks.add("finish2");
            }
        });
        idle();
        assertEquals("[cancel, finish2]", callbacks.toString());
        assertNear(athens, map.getCameraPosition().getTarget());

        // zoom 16: 256 px * 2^16 for the world's 360 degrees
        ProjectionWrapper projection = map.getProjection();
        PointF centre = projection.toScreenLocation(athens);
        PointF east = projection.toScreenLocation(new LatLng(athens.latitude, athens.longitude + 0.001));
        assertEquals(fragment.getView().getWidth() / 2f, centre.x, 0.01);
        assertEquals(fragment.getView().getHeight() / 2f, centre.y, 0.01);
        assertEquals(256 * 65536 * 0.001 / 360, east.x - centre.x, 0.01);
        assertTrue(projection.toScreenLocation(new LatLng(athens.latitude + 0.001, athens.longitude)).y < centre.y);
        assertNear(piraeus, projection.fromScreenLocation(projection.toScreenLocation(piraeus)));

        // the box fits inside the padding, touching it on one side
        LatLng southWest = new LatLng(37.90, 23.60);
        LatLng northEast = new LatLng(38.05, 23.80);
        map.animateCamera(new LatLngBounds(southWest, northEast), 40);
        idle();
        PointF sw = map.getProjection().toScreenLocation(southWest);
        PointF ne = map.getProjection().toScreenLocation(northEast);
        View view = fragment.getView();
        assertTrue(sw.x >= 39.9 && ne.x <= view.getWidth() - 39.9 && ne.y >= 39.9 && sw.y <= view.getHeight() - 39.9);
        assertTrue(Math.abs(sw.x - 40) < 0.5 || Math.abs(ne.y - 40) < 0.5);
    }

    @Test
    public void draggingMovesTheMapUnderTheFingerUnlessGesturesAreOff() {
        final List<LatLng> clicks = new ArrayList<>();
        map.setOnMapClickListener(new MapWrapper.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                clicks.add(latLng);
            }
        });
        events.clear();
        LatLng grabbed = map.getProjection().fromScreenLocation(new PointF(100, 100));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 110);
        touch(MotionEvent.ACTION_MOVE, 160, 140);
        touch(MotionEvent.ACTION_UP, 160, 140);
        assertNear(grabbed, map.getProjection().fromScreenLocation(new PointF(160, 140)));
        assertEquals("[moved1, idle]", events.toString());
        assertTrue(clicks.isEmpty());

        map.getUiSettings().setAllGesturesEnabled(false);
        LatLng target = map.getCameraPosition().getTarget();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 140);
        touch(MotionEvent.ACTION_UP, 160, 140);
        assertNear(target, map.getCameraPosition().getTarget());

        touch(MotionEvent.ACTION_DOWN, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 60);
        assertEquals(1, clicks.size());
        assertNear(map.getProjection().fromScreenLocation(new PointF(50, 60)), clicks.get(0));
    }

    @Test
    public void markersAnswerTapsAndTheirInfoWindowTakesClicks() {
        final List<MapWrapperMarker> tapped = new ArrayList<>();
        final TextView window = new TextView(activity);
        window.setText("3-5 min");
        map.setOnMarkerClickListener(new MapWrapper.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(MapWrapperMarker marker) {
                tapped.add(marker);
                return true;
            }
        });
        map.setInfoWindowAdapter(new MapWrapper.InfoWindowAdapter() {
            @Override
            public View getInfoContents(MapWrapperMarker marker) {
                return window;
            }

            @Override
            public View getCenterMarker() {
                return null;
            }

            @Override
            public View getInfoWindow(MapWrapperMarker marker) {
                return null;
            }
        });
        map.setOnInfoWindowClickListener(new MapWrapper.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(MapWrapperMarker marker) {
                tapped.add(marker);
            }
        });
        LatLng target = map.getCameraPosition().getTarget();
        MapWrapperMarker marker = map.addMarker(new MapWrapperMarkerOptions().position(target)
                .icon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)).anchor(0.5f, 0.5f));
        View view = fragment.getView();
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f + 5, view.getHeight() / 2f - 5);
        touch(MotionEvent.ACTION_UP, view.getWidth() / 2f + 5, view.getHeight() / 2f - 5);
        assertEquals(1, tapped.size());
        assertTrue(marker.equalsToMarker(tapped.get(0)));
        assertNull(window.getParent());

        marker.showInfoWindow();
        idle();
        assertSame(view, window.getParent());
        assertTrue(window.getY() + window.getHeight() <= view.getHeight() / 2f);
        window.performClick();
        assertEquals(2, tapped.size());
        assertTrue(marker.equalsToMarker(tapped.get(1)));

        marker.setPosition(new LatLng(target.latitude + 1, target.longitude));
        assertNear(new LatLng(target.latitude + 1, target.longitude), marker.getPosition());
        marker.remove();
        assertNull(window.getParent());
        assertTrue(marker.equalsToMarker(marker));
        assertFalse(marker.equalsToMarker(null));
    }

    @Test
    public void myLocationIsFollowedOnlyWithThePermission() {
        final List<Location> fixes = new ArrayList<>();
        map.setOnMyLocationChangeListener(new MapWrapper.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                fixes.add(location);
            }
        });
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.97);
        fix.setLongitude(23.73);
        LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);

        map.setMyLocationEnabled(true);
        shadowOf(manager).simulateLocation(fix);
        idle();
        assertTrue(fixes.isEmpty());
        assertNear(new LatLng(0, 0), map.getMyLocation());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.setMyLocationEnabled(true);
        shadowOf(manager).simulateLocation(fix);
        idle();
        assertEquals(1, fixes.size());
        assertNear(new LatLng(37.97, 23.73), map.getMyLocation());

        map.setMyLocationEnabled(false);
        shadowOf(manager).simulateLocation(fix);
        idle();
        assertEquals(1, fixes.size());
    }

    @Test
    public void negligentMovementIgnoresOnlyTinyMovesFromAKnownTarget() {
        LatLng target = new LatLng(37.975, 23.735);
        assertFalse(MapWrapper.negligentMovement(target, null));
        assertFalse(MapWrapper.negligentMovement(target, new LatLng(0, 0)));
        assertTrue(MapWrapper.negligentMovement(target, new LatLng(37.97503, 23.735)));   // ~3 m
        assertFalse(MapWrapper.negligentMovement(target, new LatLng(37.9755, 23.735)));   // ~55 m
    }

    @Test
    public void hiddenPolygonKeepsItsPointsForInsideTests() {
        LatLng a = new LatLng(38, 23.6), b = new LatLng(38, 23.8), c = new LatLng(37.9, 23.8);
        PolygonWrapper box = map.addPolygon(new PolygonOptionsWrapper().addPoints(a, b, c, a).strokeColor(0x3cff0001));
        box.setVisible(false);
        assertEquals(4, box.getPoints().size());
        assertSame(c, box.getPoints().get(2));
        PolygonOptionsWrapper area = new PolygonOptionsWrapper();
        area.add(a);
        area.add(c);
        PolygonWrapper added = map.addPolygon(area);
        area.add(b);
        assertEquals(2, added.getPoints().size());
        box.getPoints().clear();
        box.remove();
        map.clear();
        assertEquals(2, added.getPoints().size());
    }
}
