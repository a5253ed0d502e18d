package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.State;
import server.StandInServer;

/** B4 favourite places, from the side bar of the map screen, with either server API. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SideBarPlacesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        return List.of(new Object[]{false}, new Object[]{true});
    }

    private final boolean newApi;
    private StandInServer server;
    private MapActivity app;
    private MapContainerFragment map;

    public SideBarPlacesTest(boolean newApi) {
        this.newApi = newApi;
    }

    @Before
    public void showMap() throws Exception {
        NavigationDrawerFragment.lock_unlock(0); // a new app process: no call or editor locks the side bar
        server = StandInServer.start(8088, newApi);
        app = Phone.map();
        map = (MapContainerFragment) app.getFragmentManager().findFragmentByTag("map_container_fragment");
    }

    @After
    public void stop() throws Exception {
        // The map's address toast is a 500 ms timer: let it fire within this test, not the next.
        Thread.sleep(600);
        // Runs the main looper so that the timer fires before the server stops.
        Phone.idle(100);
        server.stop();
    }

    private void tap(int id) throws Exception {
        app.findViewById(id).performClick();
        // Every tap waits a second for animations and server answers.
        Phone.idle(1000);
    }

    private void sideBar() throws Exception {
        tap(R.id.bottom_bar_show);
        assertTrue(app.findViewById(R.id.side_bar_outside).isShown());
    }

    /**
     * Reads each child of the list as a TextView, in the order the side bar shows them.
     */
    private List<String> listed(int id) {
        List<String> names = new ArrayList<>();
        LinearLayout list = app.findViewById(id);
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        return names;
    }

    private EditText name() {
        return app.findViewById(R.id.favoriteNameEditText);
    }

    /** The map is locked until the passenger unlocks it with its button. */
    private void unlockMap() throws Exception {
        tap(R.id.mapContainerSelectUnlockMapButton);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancelTaxiPositiveButton).performClick();
        Phone.idle(500);
    }

    /** The passenger drags the map by (dx, dy) pixels. */
    private void drag(float dx, float dy) throws Exception {
        // The MapView is found by a depth-first search of the window's views.
        MapView mapView = find(app.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        // One drag is a down, a move and an up from the view's centre, 50 ms apart; the map reads
        // the gesture from these touch events.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Phone.idle(1000);
    }

    private static MapView find(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                MapView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        // Null only when no MapView is found in the tree.
        return null;
    }

    private State.Place place(String name) {
        // Matches the exact name, and an unmatched name fails the test at once.
        for (State.Place p : server.state.places) if (p.descr.equals(name)) return p;
        throw new AssertionError("no place " + name);
    }

    @Test
    public void placeAddedAtTheMapCentreAndEditedFromTheListIsSavedAndListed() throws Exception {
        unlockMap();
        // The map must be unlocked before a drag can move it.
        drag(-120, 80);
        LatLng chosen = map.map.getCameraPosition().getTarget();
        assertNotEquals(Phone.LAT, chosen.latitude, 1e-4);
        sideBar();
        // The signed-in user already has one place, Home.
        assertEquals(List.of("Home"), listed(R.id.side_bar_favorites_list));
        tap(R.id.side_bar_add_favorite);
        assertTrue(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
        assertFalse(app.findViewById(R.id.side_bar_outside).isShown());

        name().setText("Gym");
        tap(R.id.favoriteButtonsPositiveButton);
        State.Place gym = place("Gym");
        // The server keeps coordinates as rounded millionths of a degree, e.g. 37.9838 becomes
        // 37983800.
        assertEquals(Math.round(chosen.latitude * 1e6), gym.lat);
        assertEquals(Math.round(chosen.longitude * 1e6), gym.lng);
        // The address comes from the stubbed geocoder, whose first entry is Ermou 2, whatever the
        // location.
        assertEquals("Ermou 2, Athens", gym.address);
        // saved: the editor closes and the side bar shows the list again
        assertFalse(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
        assertEquals(List.of("Home", "Gym"), listed(R.id.side_bar_favorites_list));

        // a tap on it edits it where it is
        tap(R.id.side_bar_outside);
        // Dragging away first shows that tapping the place moves the map back to it.
        drag(200, 200);
        sideBar();
        ((LinearLayout) app.findViewById(R.id.side_bar_favorites_list)).getChildAt(1).performClick();
        Phone.idle(1000);
        assertEquals("Gym", name().getText().toString());
        // Dividing by 1e6 turns the stored value back into degrees.
        assertEquals(gym.lat / 1e6, map.map.getCameraPosition().getTarget().latitude, 1e-5);
        name().setText("Gym in Plaka");
        tap(R.id.favoriteButtonsPositiveButton);
        assertEquals("Gym in Plaka", place("Gym in Plaka").descr);
        // Editing replaces the place instead of adding a second one.
        assertEquals(2, server.state.places.size());
        assertEquals(List.of("Home", "Gym in Plaka"), listed(R.id.side_bar_favorites_list));
    }

    @Test
    public void newPlaceNamedLikeAnotherIsRefusedButAPlaceKeepsItsOwnName() throws Exception {
        sideBar();
        tap(R.id.side_bar_add_favorite);
        name().setText("HOME");
        tap(R.id.favoriteButtonsPositiveButton);
        // "HOME" is refused beside "Home", so the duplicate check ignores letter case.
        assertEquals(app.getString(R.string.invalid_favorite_name_already_exists), name().getError());
        assertTrue(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
        // A refused name saves nothing on the server.
        assertEquals(1, server.state.places.size());

        name().setText("");
        tap(R.id.favoriteButtonsPositiveButton);
        // An empty name gets its own invalid-name error.
        assertEquals(app.getString(R.string.invalid_favorite_name), name().getError());
        tap(R.id.favoriteButtonsCancelButton);
        assertEquals(List.of("Home"), listed(R.id.side_bar_favorites_list));

        // editing Home under its own name is no duplicate
        unlockMap();
        ((LinearLayout) app.findViewById(R.id.side_bar_favorites_list)).getChildAt(0).performClick();
        Phone.idle(1000);
        drag(0, 150);
        assertNotEquals(37.9755, map.map.getCameraPosition().getTarget().latitude, 1e-4);
        tap(R.id.favoriteButtonsPositiveButton);
        // Home is saved at the dragged centre under its unchanged name.
        assertEquals(Math.round(map.map.getCameraPosition().getTarget().latitude * 1e6), place("Home").lat);
        assertFalse(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
    }
}
