package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import objects.Taxi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.AppSession;
import server.State;
import server.StandInServer;

/**
 * A8 with F3, F4 and B5: each entry of the side bar opens its screen, and Back or its close button
 * returns to the map, whose taxis go on refreshing; with either server API.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screens draw as on a phone: a drawing that never ends hangs the walk
public class SideBarWalkTest {
    /**
     * Two runs of every test, newApi false and then true; the name puts the value into each test's
     * report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        return List.of(new Object[]{false}, new Object[]{true});
    }

    private final boolean newApi;
    private StandInServer server;
    private ActivityController<MapActivity> phone;
    private MapActivity app;
    /**
     * The mask of taxi 101 last seen; each mapRefreshes call requires a different one and then
     * stores it for the next call.
     */
    private Integer mask;

    public SideBarWalkTest(boolean newApi) {
        this.newApi = newApi;
    }

    @Before
    public void showMap() throws Exception {
        NavigationDrawerFragment.lock_unlock(0);
        // The port is fixed, so the server is stopped in stop() after each test to let the next
        // one bind it again.
        server = StandInServer.start(8088, newApi);
        phone = Phone.launch();
        app = phone.get();
        Phone.signIn(app, AppSession.PASSWORD);
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        // Gives the map time for its first taxi answers, since taxi101() just below throws when
        // taxi 101 is not yet in the list.
        Phone.idle(12000);
        mask = taxi101().getMask();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the entry in the side bar (opened first, unless a screen was left with it open). */
    private void entry(int id) throws Exception {
        entry(id, -1);
    }

    /** The row of a list in the side bar (a city, a favourite place), or with row -1 the entry id. */
    private void entry(int id, int row) throws Exception {
        if (!app.findViewById(R.id.side_bar_outside).isShown())
            app.findViewById(R.id.bottom_bar_show).performClick();
        Phone.idle(500);
        (row < 0 ? app.findViewById(id) : ((LinearLayout) app.findViewById(id)).getChildAt(row)).performClick();
        Phone.idle(1000);
    }

    private Dialog dialog(String tag) {
        // When no fragment has the tag, the null result fails the test with a NullPointerException
        // instead of returning null.
        return ((DialogFragment) app.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Back on a screen in the map's place: the phone pops the back stack (Robolectric's Back only finishes). */
    private void back() {
        // popBackStackImmediate returns false when nothing was popped, so this fails if the screen
        // was not put on the back stack.
        assertTrue(app.getFragmentManager().popBackStackImmediate());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Taxi taxi101() {
        MapContainerFragment map = (MapContainerFragment) app.getFragmentManager().findFragmentByTag("map_container_fragment");
        // The first taxi whose number is the string "101" is returned.
        for (Taxi taxi : map.taxi_array_list) if (taxi.getTaxino().equals("101")) return taxi;
        throw new AssertionError("no taxi 101");
    }

    /** The map is in front, and its next refresh shows taxi 101 going on (or off) a break. */
    private void mapRefreshes(String after) throws Exception {
        Phone.idle(500);
        // The screen just closed is the assertion message, so a failure names it.
        assertTrue(after, app.findViewById(R.id.bottom_bar_show).isShown());
        State.Taxi taxi = server.state.taxiByDriver(11);
        // Toggling rather than setting means successive calls alternate on and off a break, so
        // each one yields a new mask.
        taxi.onBreak = !taxi.onBreak;
        Phone.idle(11000);
        // At most 80 extra waits of 250 ms, 20 s beyond the first 11 s; the loop ends as soon as
        // the mask differs.
        for (int i = 0; i < 80 && mask.equals(taxi101().getMask()); i++) Phone.idle(250); // an answer that a busy machine slowed
        assertNotEquals(after, mask, taxi101().getMask());
        mask = taxi101().getMask();
    }

    /** My calls, in front of the map until Back. */
    private void myCallsAndBack() throws Exception {
        entry(R.id.side_bar_history);
        // Robolectric does not start the next activity by itself: the map is paused and stopped as
        // a covered screen would be, and CallsActivity is built from the intent the map started.
        phone.pause().stop();
        ActivityController<CallsActivity> calls = Robolectric.buildActivity(CallsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Phone.idle(1500);
        // The calls list is expected to be empty and to show the no_calls text.
        assertEquals(app.getString(R.string.no_calls), ((TextView) calls.get().findViewById(R.id.calls_empty)).getText().toString());
        calls.get().onBackPressed();
        calls.pause().stop().destroy();
        // Restarting and resuming the same controller brings the map back in front as Back would.
        phone.restart().start().resume();
    }

    @Test
    public void aPlaceIsAddedOnTheMapThatALanguageChangeStartedAnew() throws Exception {
        myCallsAndBack();
        entry(R.id.side_bar_settings);
        app.findViewById(R.id.settings_language).performClick();
        CountryTest.pick(app, "GR");
        app.findViewById(R.id.settings_save).performClick();
        // Saving a new language finishes the map activity, which has started another one.
        assertTrue(app.isFinishing());
        // The new map is built from the intent the old one started, and only then is the old one
        // destroyed.
        ActivityController<MapActivity> again = Robolectric.buildActivity(MapActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        phone.pause().stop().destroy();
        phone = again;
        app = again.get();
        // The new activity needs its own GPS fix before its map can show taxis.
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        Phone.idle(3000);
        // the first map screen, whose view is gone, takes no part
        entry(R.id.side_bar_add_favorite);
        assertTrue(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
        app.findViewById(R.id.favoriteButtonsCancelButton).performClick();
        // Taxi 101 must refresh on the new map screen, not the destroyed one.
        mapRefreshes("the new map screen");
    }

    @Test
    public void everyEntryOpensItsScreenAndReturnsToTheRefreshingMap() throws Exception {
        myCallsAndBack();
        mapRefreshes("my calls");

        entry(R.id.side_bar_payment_cards);
        Dialog cards = dialog("presentation_dialog_fragment");
        // The payment cards page is expected to be loaded with a token in its query.
        assertTrue(shadowOf((WebView) cards.findViewById(R.id.presentation_web_view)).getLastLoadedUrl().contains("/Cards/UserCards?token="));
        cards.onBackPressed();
        mapRefreshes("payment cards");

        // Pairs of an entry and a view its screen must show, walked two at a time: i = 2 taps
        // side_bar_settings and checks settings_save.
        int[] screens = {R.id.side_bar_account, R.id.account_fname, R.id.side_bar_settings, R.id.settings_save, R.id.side_bar_contact_us, R.id.contact_us_phone_list};
        for (int i = 0; i < screens.length; i += 2) {
            entry(screens[i]);
            assertTrue(app.findViewById(screens[i + 1]).isShown());
            back();
            // getResourceEntryName turns the entry id into a readable message such as
            // "side_bar_account".
            mapRefreshes(app.getResources().getResourceEntryName(screens[i]));
        }

        entry(R.id.side_bar_campaigns);
        dialog("campaigns_list_dialog_fragment").findViewById(R.id.campaigns_list_close).performClick();
        mapRefreshes("campaigns");

        entry(R.id.side_bar_tutorial);
        Dialog tutorial = dialog("presentation_dialog_fragment");
        WebView tutorialPage = tutorial.findViewById(R.id.presentation_web_view);
        assertEquals(server.url() + "Tutorial/index.aspx?lang=en_US", shadowOf(tutorialPage).getLastLoadedUrl());
        // A height above zero shows the page was laid out and drawn, which needs the native
        // graphics mode.
        assertTrue(tutorialPage.getMeasuredHeight() > 0);
        tutorial.findViewById(R.id.presentation_cancel_button).performClick();
        mapRefreshes("how it works");

        entry(R.id.side_bar_about);
        Dialog about = dialog("application_info_dialog_fragment");
        assertEquals("Taxi passenger 1.0", text(about, R.id.app_info_full_name_version));
        about.findViewById(R.id.app_information_close).performClick();
        mapRefreshes("about");

        String[] cities = {"Athens", "Thessaloniki"};
        for (int i = 0; i < cities.length; i++) {
            entry(R.id.side_bar_cities_list, i);
            Dialog city = dialog("city_dialog_fragment");
            assertEquals(cities[i], text(city, R.id.city_title));
            WebView cityPage = city.findViewById(R.id.city_webview);
            // Row i of the cities list loads center i + 1: Athens at row 0 gives Centers/1,
            // Thessaloniki at row 1 gives Centers/2.
            assertEquals(server.url() + "Centers/" + (i + 1), shadowOf(cityPage).getLastLoadedUrl());
            assertTrue(cityPage.getMeasuredHeight() > 0);
            city.findViewById(R.id.back_button).performClick();
            mapRefreshes(cities[i]);
        }

        entry(R.id.side_bar_favorites_list, 0);
        // The first favourite opens its edit form with the name "Home" filled in.
        assertEquals("Home", ((EditText) app.findViewById(R.id.favoriteNameEditText)).getText().toString());
        app.findViewById(R.id.favoriteButtonsCancelButton).performClick();
        // Cancel must hide the form again before the map is checked.
        assertFalse(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
        mapRefreshes("Home");

        entry(R.id.side_bar_add_favorite);
        assertTrue(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
        app.findViewById(R.id.favoriteButtonsCancelButton).performClick();
        assertFalse(app.findViewById(R.id.mapContainerFavoritesContainer).isShown());
        mapRefreshes("add this place");
    }
}
