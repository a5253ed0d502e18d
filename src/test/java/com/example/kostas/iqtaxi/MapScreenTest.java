/*
 * Runs every test twice, once for each server API flag, against the map screen that Phone.map
 * opens. The StandInServer is started with that flag before the activity is opened, and
 * MapContainerFragment is found by tag so its map and taxi list can be read directly. The tests
 * check the camera centre, the taxis placed around it and the nearest ETA. They also check how the
 * side bar opens, closes and stays locked.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.TreeSet;

import objects.Taxi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import server.StandInServer;

/** B1, B2 and A8 on the map screen reached from the launcher, with either server API. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        // Each Object[] is one run, and its single value reaches newApi through the constructor.
        return List.of(new Object[]{false}, new Object[]{true});
    }

    private final boolean newApi;
    private StandInServer server;
    private MapActivity app;
    private MapContainerFragment map;

    public MapScreenTest(boolean newApi) {
        this.newApi = newApi;
    }

    @Before
    public void showMap() throws Exception {
        server = StandInServer.start(8088, newApi);
        app = Phone.map();
        map = (MapContainerFragment) app.getFragmentManager().findFragmentByTag("map_container_fragment");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void nearbyTaxisOfTheStandInAreShownAroundTheFixWithTheNearestEta() {
        // The camera must sit on Phone.LAT and Phone.LNG within 1e-5 degrees.
        LatLng centre = map.map.getCameraPosition().getTarget();
        assertEquals(Phone.LAT, centre.latitude, 1e-5);
        assertEquals(Phone.LNG, centre.longitude, 1e-5);

        TreeSet<String> shown = new TreeSet<>();
        for (Taxi taxi : map.taxi_array_list) {
            shown.add(taxi.getTaxino());
            LatLng at = taxi.getMarker().getPosition();
            // Each marker must lie within 0.01 degrees of latitude and 0.02 degrees of longitude
            // of the fix.
            assertTrue(Math.abs(at.latitude - Phone.LAT) < 0.01 && Math.abs(at.longitude - Phone.LNG) < 0.02);
        }
        // the chosen car type (Sedan, the first the server names) leaves out the van 103
        assertEquals(new TreeSet<>(List.of("101", "102", "104", "105")), shown);
        // est_min_num shows the nearest ETA as a range, here 1-3.
        assertEquals("1-3", ((TextView) app.findViewById(R.id.est_min_num)).getText().toString());
    }

    @Test
    public void sideBarOpensWithTheFavouritesClosesAndStaysShutWhileLocked() throws Exception {
        View sideBar = app.findViewById(R.id.side_bar_outside);
        app.findViewById(R.id.bottom_bar_show).performClick();
        Phone.idle(1000);
        assertTrue(sideBar.isShown());
        LinearLayout favourites = app.findViewById(R.id.side_bar_favorites_list);
        assertEquals("Home", ((TextView) favourites.getChildAt(0)).getText().toString());

        sideBar.performClick();
        assertFalse(sideBar.isShown());

        // While locked with 1, the show button leaves the side bar shut, and unlocking with 0 lets
        // it open again.
        NavigationDrawerFragment.lock_unlock(1);
        app.findViewById(R.id.bottom_bar_show).performClick();
        assertFalse(sideBar.isShown());
        NavigationDrawerFragment.lock_unlock(0);
        app.findViewById(R.id.bottom_bar_show).performClick();
        assertTrue(sideBar.isShown());
        // Back closes the open side bar and does not finish the activity.
        app.onBackPressed();
        assertFalse(sideBar.isShown());
        assertFalse(app.isFinishing());
    }
}
