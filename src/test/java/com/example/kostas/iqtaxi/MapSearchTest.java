package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import misc.GeocodingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

import views.LocationSearchView;

/** B3 and B1's lock: the pickup and destination fields and the map lock button, on the phone's geocoder. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
    private StandInServer server;
    private MapActivity app;

    @Before
    public void showMap() throws Exception {
        // 8088 is the port the app's server URL points to, as Phone notes; any other port leaves
        // the app talking to nothing.
        server = StandInServer.start(8088, true);
        app = Phone.map();
    }

    @After
    public void stop() {
        server.stop();
    }

    private LocationSearchView field(int id) {
        return app.findViewById(id);
    }

    private void search(int id, String text) throws Exception {
        // Relies on the EditText being the LocationSearchView's first child; any other layout
        // makes one of the casts fail.
        EditText typed = (EditText) ((ViewGroup) field(id)).getChildAt(0);
        typed.setText(text);
        // Acts like the keyboard's search key; the 200 ms idle gives the geocoder lookup and the
        // results dialog time to appear.
        typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Phone.idle(200);
    }

    @Test
    public void pickupIsTheMapCentreAndSearchesSetPickupAndDestination() throws Exception {
        LocationSearchView pickup = field(R.id.mapContainerPickupAddressLocationSearchView);
        LocationSearchView destination = field(R.id.mapContainerDestinationLocationSearchView);
        // Before any search the pickup shows the first stubbed address, Ermou 2, for the map
        // centre.
        assertEquals("Ermou 2, Athens", pickup.getText().toString());

        search(R.id.mapContainerDestinationLocationSearchView, "Dionysiou Areopagitou");
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        // Both stubbed addresses are offered, so item 1 is the second one, Dionysiou Areopagitou
        // 15.
        assertEquals(2, results.getListView().getCount());
        shadowOf(results).clickOnItem(1);
        Phone.idle(200);
        assertEquals("Dionysiou Areopagitou 15, Athens", destination.getText().toString());
        // 37.9715 is the latitude given to that address in Phone.launch.
        assertEquals(37.9715, destination.getAddress().getLatitude(), 1e-9);
        // Choosing a destination must leave the pickup as it was.
        assertEquals("Ermou 2, Athens", pickup.getText().toString());

        // a searched pickup moves the map there
        search(R.id.mapContainerPickupAddressLocationSearchView, "Dionysiou Areopagitou");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The longer idle lets the camera move finish before its target is read.
        Phone.idle(2000);
        MapContainerFragment map = (MapContainerFragment) app.getFragmentManager().findFragmentByTag("map_container_fragment");
        assertEquals(37.9715, map.map.getCameraPosition().getTarget().latitude, 1e-5);

        // a place the geocoder doesn't know marks the field
        shadowOf(GeocodingUtils.getInstance().getGeocoder()).setFromLocation(List.of());
        search(R.id.mapContainerDestinationLocationSearchView, "Nowhere 1");
        // A failed search clears the field's address and sets the invalid-location error.
        assertNull(destination.getAddress());
        assertEquals(app.getString(R.string.location_search_invalid), destination.getError());
    }

    @Test
    public void lockedMapAsksBeforeUnlockingAndLocksAtOnce() throws Exception {
        View lock = app.findViewById(R.id.mapContainerSelectUnlockMapButton);
        // The map starts locked, so this tap asks before unlocking.
        lock.performClick();
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unlock.isShowing());
        // The dialog's positive button confirms the unlock.
        unlock.findViewById(R.id.cancelTaxiPositiveButton).performClick();
        Phone.idle(100);

        lock.performClick();
        // Locking an unlocked map shows no dialog, so the latest dialog is still the unlock one.
        assertSame(unlock, ShadowAlertDialog.getLatestAlertDialog());
        lock.performClick();
        // On the locked map the tap asks again, which builds a new dialog.
        assertNotSame(unlock, ShadowAlertDialog.getLatestAlertDialog());
    }
}
