/*
 * Tests the past calls screen, CallsActivity, after trips that are placed and driven through the
 * app's own request code, once for each server API. call registers a trip from PICK_LAT/PICK_LNG
 * to the phone's position and asks for its first result, and drive polls the taxi until its status
 * reaches 9. twoTrips does both steps twice, so two taxis hold the two calls. history opens the
 * screen from the side bar and keeps the activity in calls, and saved swaps in a new one when the
 * list restarts itself. The tests tap rows and their buttons, then check the rows, the dialogs,
 * and the server's calls, ratings, marks, messages and places.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Handlers.DriversHandler;
import PelteVex.Models.Calls.CallStatusInfoRequest;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.Calls.RegisterCallInfo;
import PelteVex.Models.Calls.RegisterCallResult;
import PelteVex.Models.Drivers.DriverInCallRequest;
import PelteVex.Models.Drivers.DriverInCallResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.mapbox.mapboxsdk.geometry.LatLng;

import data.Await;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.List;

import misc.BaseServiceHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import server.State;

/**
 * E1-E7: the past calls screen as the side bar opens it, after trips driven the way the app's
 * calls drive the stand-in (register, first result, position polls until the trip is done).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Each test runs once with the legacy API (false) and once with the newer one (true).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        return List.of(new Object[]{false}, new Object[]{true});
    }

    /** The trips' pickup, away from where the phone is (their destination). */
    private static final double PICK_LAT = 37.9715, PICK_LNG = 23.7267;
    private final boolean newApi;
    private StandInServer server;
    private ActivityController<MapActivity> map;
    private MapActivity app;
    /**
     * Holds the CallsActivity that history opened most recently; saved replaces it with the
     * restarted one.
     */
    private Activity calls;

    public HistoryTest(boolean newApi) {
        this.newApi = newApi;
    }

    @Before
    public void showMap() throws Exception {
        // Trip brings up the signed-in map against the server. Only its server, controller and
        // activity are kept.
        Trip phone = new Trip(newApi);
        server = phone.server;
        // The controller is kept so that a test can hand the map a new intent.
        map = phone.controller;
        app = phone.app;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pastCallsAreListedNewestFirstWithAddressesTaxiPriceAndRating() throws Exception {
        // With no trips yet, the screen shows the no_calls text.
        history();
        assertEquals(app.getString(R.string.no_calls), text(calls, R.id.calls_empty));

        // The empty screen is finished before a second one opens over the same map.
        calls.finish();
        twoTrips();
        history();
        ListView list = calls.findViewById(R.id.calls_list);
        assertEquals(2, list.getCount());
        // The two rows were driven by different taxis.
        assertNotSame(taxi(0), taxi(1));
        View newest = row(0);
        // The server's date starts in yyyy-MM-dd form. Splitting its first 10 characters on "-"
        // leaves the day, and the row's date must start with that day followed by /MM/yyyy HH:mm.
        String day = server.state.calls.get(1).date.substring(0, 10).split("-")[2];
        assertTrue(text(newest, R.id.call_date).matches(day + "/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals("Dionysiou Areopagitou Athens", text(newest, R.id.call_pick_address));
        assertEquals("Destination: Ermou 2", text(newest, R.id.call_destination));
        assertEquals("Taxis: Taxi " + taxi(0).taxiNo, text(newest, R.id.call_taxis));
        assertEquals("Taxis: Taxi " + taxi(1).taxiNo, text(row(1), R.id.call_taxis));
        // The price shown is the estimate sent with the call, 3.87.
        assertEquals("Estimated cost: 3.87EUR", text(newest, R.id.call_price));
        assertEquals("Rating: -", text(newest, R.id.call_rating));
        // A row's buttons stay invisible until that row is selected.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.call_row_buttons).getVisibility());

        select(0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.call_row_buttons).getVisibility());
        // Selecting the row shows its buttons, and both block and favourite are enabled because no
        // mark exists yet.
        assertTrue(row(0).findViewById(R.id.blocked).isEnabled() && row(0).findViewById(R.id.favorite).isEnabled());
    }

    @Test
    public void redrawingTheRowsStartsNoNewRequestQueues() throws Exception {
        twoTrips();
        history();
        // Counts the Volley dispatcher threads once the list is drawn. Selecting rows redraws
        // them, and the count must stay the same.
        long running = volleyThreads();
        select(0);
        select(1);
        assertEquals(running, volleyThreads());
    }

    @Test
    public void aProfileWithoutTheFavouriteDriversSettingShowsTheRowWithoutBlockOrFavourite() throws Exception {
        drive(call());
        JSONObject profile = UserProfileHandler.user_profile(app);
        // The profile key differs between the two APIs. Removing it from the saved profile before
        // opening history hides both block and favourite (GONE), while the row's other buttons
        // still show.
        profile.getJSONObject("info").remove(newApi ? "allowCallsForFavorDrivers" : "allow_calls_for_favor_drivers");
        UserProfileHandler.save_user_profile(app, profile);
        history();
        select(0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.call_row_buttons).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.blocked).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void repeatingACallPlacesItAgainAndTheMapWaitsForTheTaxi() throws Exception {
        twoTrips();
        history();
        select(1);
        // Repeating the older call asks first and names its pickup. The positive button starts the
        // map with change_to_wait set to yes.
        row(1).findViewById(R.id.call_row_repeat_call).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(text(ask.getWindow().getDecorView(), R.id.msg).contains("Dionysiou Areopagitou Athens"));
        ask.findViewById(R.id.cancelTaxiPositiveButton).performClick();

        Intent repeat = shadowOf(calls).getNextStartedActivity();
        assertEquals("yes", repeat.getStringExtra("change_to_wait"));
        // Hands the repeat intent to the running map through newIntent.
        map.newIntent(repeat);
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        // Waits up to 240 × 250 ms, 60 s in all, for the coming car row to appear.
        for (int i = 0; i < 240 && app.findViewById(R.id.coming_car_number) == null; i++) Phone.idle(250);
        // calls.get(2) is the third call, the repeat, and it is placed at the old pickup.
        State.Call again = server.state.calls.get(2);
        assertEquals(PICK_LAT, again.lat, 1e-5);
        assertEquals("Dionysiou Areopagitou", again.address);
        State.Taxi coming = again.rides.keySet().iterator().next();
        assertEquals("Taxi " + coming.taxiNo, text(app, R.id.coming_car_number));
        // While it waits for the taxi, the map hides iq_marker.
        assertEquals(View.GONE, app.findViewById(R.id.iq_marker).getVisibility());
    }

    @Test
    public void aDriverIsRatedOnceAndTheRatingShowsInTheList() throws Exception {
        twoTrips();
        history();
        select(0);
        row(0).findViewById(R.id.call_row_rate_call).performClick();
        Phone.idle(1000);
        // The rate button first lists the call's taxi number. Tapping that number opens the rate
        // dialog tagged rate_dialog.
        Dialog pick = ShadowDialog.getLatestDialog();
        assertEquals(String.valueOf(taxi(0).taxiNo), text(pick.getWindow().getDecorView(), R.id.msg));
        pick.findViewById(R.id.msg).performClick();
        Phone.idle(300);
        View rate = ((DialogFragment) calls.getFragmentManager().findFragmentByTag("rate_dialog")).getView();
        assertEquals("Taxi " + taxi(0).taxiNo, text(rate, R.id.rate_taxi_no));
        ((RatingBar) rate.findViewById(R.id.rate_driver_bar)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.rate_taxi_bar)).setRating(5);
        rate.findViewById(R.id.rate_send_button).performClick();
        Phone.idle(1500);
        assertEquals(app.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals("Rating: Car 5\u2606 Driver 4\u2606", text(row(0), R.id.call_rating));
        // The server keeps the driver rating, 4 and not the car's 5, under the driver's id in the
        // newer call, calls.get(1).
        assertEquals(4.0, server.state.calls.get(1).ratings.get(taxi(0).driverId), 0);

        // once per driver and call: the newer API says so, the legacy row stops offering it
        if (newApi) {
            row(0).findViewById(R.id.call_row_rate_call).performClick();
            Phone.idle(1000);
            ShadowDialog.getLatestDialog().findViewById(R.id.msg).performClick();
            assertEquals("You have already rate this driver on this call", ShadowToast.getTextOfLatestToast());
        } else
            assertFalse(row(0).findViewById(R.id.call_row_rate_call).isEnabled());
    }

    @Test
    public void theDriverOfAPastCallIsSentAMessage() throws Exception {
        twoTrips();
        history();
        select(1);
        // Contacting the driver of the older row lists its taxi. Choosing the taxi finishes the
        // history and opens the message dialog on the map.
        row(1).findViewById(R.id.call_row_contact_driver).performClick();
        Phone.idle(1000);
        Dialog pick = ShadowDialog.getLatestDialog();
        assertEquals(String.valueOf(taxi(1).taxiNo), text(pick.getWindow().getDecorView(), R.id.msg));
        pick.findViewById(R.id.msg).performClick();
        Phone.idle(300);
        assertTrue(calls.isFinishing());

        View message = ((DialogFragment) app.getFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals(app.getString(R.string.message_to_driver_title, String.valueOf(taxi(1).taxiNo)), text(message, R.id.message_to_driver_title));
        ((TextView) message.findViewById(R.id.message_to_driver_text)).setText("I left my umbrella");
        message.findViewById(R.id.message_to_driver_send).performClick();
        Phone.idle(1000);
        assertEquals(app.getString(R.string.message_to_driver_sent), ShadowToast.getTextOfLatestToast());
        // The newest message in the server is addressed to that taxi number and contains the typed
        // text.
        State.Message answer = server.state.messages.get(server.state.messages.size() - 1);
        assertEquals(String.valueOf(taxi(1).taxiNo), answer.taxiid);
        assertTrue(answer.message.contains("I left my umbrella"));
    }

    @Test
    public void aCallWhoseDriversTheServerNoLongerGivesCannotBeContacted() throws Exception {
        drive(call());
        history();
        select(0);
        // The rides are cleared after the row is selected but before contact is tapped, so the
        // server's answer names no driver. The app says so and keeps the history open.
        server.state.calls.get(0).rides.clear();
        row(0).findViewById(R.id.call_row_contact_driver).performClick();
        Phone.idle(1000);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.call_not_available_for_contact), shadowOf(none).getMessage().toString());
        assertFalse(calls.isFinishing());
    }

    @Test
    public void aPastPickupIsSavedAsAFavouritePlace() throws Exception {
        twoTrips();
        history();
        select(0);
        // Saving the pickup as a place finishes the history and moves the map camera to the
        // pickup, where the favourite name field is shown.
        row(0).findViewById(R.id.call_row_favorite_call).performClick();
        Phone.idle(1500);
        assertTrue(calls.isFinishing());

        MapContainerFragment screen = (MapContainerFragment) app.getFragmentManager().findFragmentByTag("map_container_fragment");
        assertEquals(PICK_LAT, screen.map.getCameraPosition().getTarget().latitude, 1e-5);
        TextView name = app.findViewById(R.id.favoriteNameEditText);
        assertTrue(name.isShown());
        name.setText("Acropolis");
        app.findViewById(R.id.favoriteButtonsPositiveButton).performClick();
        Phone.idle(2000);
        State.Place saved = server.state.places.get(server.state.places.size() - 1);
        assertEquals("Acropolis", saved.descr);
        // The server stores the place's latitude in State.e6 form.
        assertEquals(State.e6(PICK_LAT), saved.lat);
    }

    @Test
    public void aDriverIsBlockedOnlyWithACommentAndThenMadeAFavourite() throws Exception {
        twoTrips();
        history();
        select(1);
        row(1).findViewById(R.id.blocked).performClick();
        Phone.idle(1000);
        Dialog block = ShadowDialog.getLatestDialog();
        TextView alias = block.findViewById(R.id.com), comment = block.findViewById(R.id.com3);
        // The alias field starts with the taxi number and an underscore, and the typed name is
        // appended after it.
        assertEquals(taxi(1).taxiNo + "_", alias.getText().toString());
        alias.append("Speedy");
        // Without a comment the dialog stays open, the comment field shows "Fill this field", and
        // no mark reaches the server.
        block.findViewById(R.id.cancelTaxiPositiveButton).performClick();
        Phone.idle(500);
        assertTrue(block.isShowing());
        assertEquals("Fill this field", comment.getError().toString());
        assertTrue(server.state.marks.isEmpty());

        comment.setText("Drove too fast");
        block.findViewById(R.id.cancelTaxiPositiveButton).performClick();
        saved();
        State.Mark mark = server.state.marks.get(0);
        assertEquals(taxi(1).driverId, mark.driverId);
        // The stored mark has type 10 and the full alias, and the row's block button is then
        // disabled.
        assertEquals(10, mark.type);
        assertEquals(taxi(1).taxiNo + "_Speedy", mark.alias);
        assertEquals("Drove too fast", mark.comment);
        assertFalse(row(1).findViewById(R.id.blocked).isEnabled());

        // the favourite dialog starts from the alias the driver already has
        row(1).findViewById(R.id.favorite).performClick();
        Phone.idle(1000);
        Dialog favour = ShadowDialog.getLatestDialog();
        assertEquals(taxi(1).taxiNo + "_Speedy", ((TextView) favour.findViewById(R.id.com)).getText().toString());
        ((TextView) favour.findViewById(R.id.com3)).setText("Safe after all");
        favour.findViewById(R.id.cancelTaxiPositiveButton).performClick();
        saved();
        // After the favourite is saved, the same Mark object read earlier has type 11.
        assertEquals(11, mark.type);

        // A fresh history shows favourite disabled and block enabled again.
        calls.finish();
        history();
        select(1);
        assertFalse(row(1).findViewById(R.id.favorite).isEnabled());
        assertTrue(row(1).findViewById(R.id.blocked).isEnabled());
    }

    @Test
    public void tripInfoDrawsTheTracksOfTheTrip() throws Exception {
        twoTrips();
        history();
        select(0);
        // The first tap selects row 0, and a tap on the already selected row opens its trip info.
        select(0);
        Phone.idle(3000);
        CallTripInfo info = (CallTripInfo) calls.getFragmentManager().findFragmentByTag("trip_info");
        assertEquals("Ermou 2", text(info.getView(), R.id.end));
        assertEquals("Dionysiou Areopagitou Athens", text(info.getView(), R.id.start));
        // temp_points is the track to the pickup and points is the track onward from it. So the
        // first must end at PICK_LAT, the second must start there, and the second must end at the
        // phone's latitude, which is the destination.
        LatLng[] toPickup = info.temp_points, toDestination = info.points;
        assertEquals(PICK_LAT, toPickup[toPickup.length - 1].getLatitude(), 1e-5);
        assertEquals(PICK_LAT, toDestination[0].getLatitude(), 1e-5);
        assertEquals(Phone.LAT, toDestination[toDestination.length - 1].getLatitude(), 1e-5);
    }

    @Test
    public void tripInfoClosedBeforeItsTracksOrRouteAnswerLeavesThePastCalls() throws Exception {
        twoTrips();
        history();
        select(0);
        closeTripInfoAtOnce(); // the tracks answer a closed screen
        // From the second close on, the server answers the track pages and the Mapbox directions
        // with 404, so the second close meets both failures.
        server.page("Tracks/", req -> new StandInServer.Reply(404, "text/plain", "no such track"));
        server.page("directions/v5/mapbox/driving/", req -> new StandInServer.Reply(404, "text/plain", "no route"));
        closeTripInfoAtOnce(); // and so do the failures of both tracks and of the route
        // The history must survive both closes with its two rows still listed.
        assertEquals(2, ((ListView) calls.findViewById(R.id.calls_list)).getCount());
    }

    /** Opens the selected call's trip info and closes it before any answer comes. */
    private void closeTripInfoAtOnce() throws Exception {
        ListView list = calls.findViewById(R.id.calls_list);
        // Clicks row 0, which is already selected, to open the trip info.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Idles only the main looper, which is enough to show the dialog before the requests are
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) calls.getFragmentManager().findFragmentByTag("trip_info")).dismiss();
        // Carries out the dismissal immediately, so the fragment is removed before any answer
        // comes.
        calls.getFragmentManager().executePendingTransactions();
        // 3 s of idle then lets the answers or failures arrive while the screen is closed.
        Phone.idle(3000);
    }

    /** The side bar's history entry: CallsActivity as it starts it. */
    private void history() throws Exception {
        // Opens the side bar with the bottom bar button before tapping the history entry.
        app.findViewById(R.id.bottom_bar_show).performClick();
        Phone.idle(500);
        app.findViewById(R.id.side_bar_history).performClick();
        // Robolectric only records the started intent, so CallsActivity is built from that intent
        // and set up here.
        calls = Robolectric.buildActivity(CallsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Phone.idle(1500);
    }

    /** Confirms the saved mark; the list comes back as CallsAdapter restarts it. */
    private void saved() throws Exception {
        Phone.idle(1000);
        Dialog done = ShadowDialog.getLatestDialog();
        // The confirmation must read saved_fav_block_confirm. Its positive button restarts the
        // list: the old activity finishes and the new intent builds the next one.
        assertEquals(app.getString(R.string.saved_fav_block_confirm), text(done.getWindow().getDecorView(), R.id.msg));
        done.findViewById(R.id.cancelTaxiPositiveButton).performClick();
        Phone.idle(1000);
        assertTrue(calls.isFinishing());
        calls = Robolectric.buildActivity(CallsActivity.class, shadowOf(calls).getNextStartedActivity()).setup().get();
        Phone.idle(1500);
    }

    /** The taxi that drove the trip a row shows (newest first). */
    private State.Taxi taxi(int row) {
        // Row 0, the newest, is the second call placed, calls.get(1); row 1 is calls.get(0). Only
        // the first ride's taxi is read.
        return server.state.calls.get(1 - row).rides.keySet().iterator().next();
    }

    /** The live threads of the app's Volley request queues. */
    private static long volleyThreads() {
        // Counts the threads of every Volley queue in the process, so each new request queue adds
        // its dispatchers to the total.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    private void select(int position) throws Exception {
        ListView list = calls.findViewById(R.id.calls_list);
        // Passes the visible child at this position, so only rows shown on screen can be selected.
        list.performItemClick(list.getChildAt(position), position, position);
        Phone.idle(300);
    }

    private View row(int position) {
        return ((ListView) calls.findViewById(R.id.calls_list)).getChildAt(position);
    }

    private static String text(Object in, int id) {
        // Accepts an activity or a view; anything else fails the cast.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Two trips from Dionysiou Areopagitou 15 to Ermou 2, called one after the other (so two taxis
     * take them) and each driven until the fare is registered.
     */
    private void twoTrips() throws Exception {
        // Both calls are registered before either is driven, so the first call still holds its
        // taxi while the second one is taken.
        int first = call(), second = call();
        drive(first);
        drive(second);
    }

    /** Registers a call and asks for its first result: the nearest free taxi takes it. */
    private int call() throws Exception {
        if (!newApi) {
            // The legacy call is a JSON body with the pickup as State.e6 values and the phone's
            // position as the destination.
            JSONObject call = new JSONObject().put("calltype", "call_v2").put("tp", "sc").put("token", UserProfileHandler.token(app))
                    .put("gx", State.e6(PICK_LNG)).put("gy", State.e6(PICK_LAT)).put("rnm", "Dionysiou Areopagitou").put("mn", "Athens").put("rn", "15")
                    .put("tn", 1).put("vt", "-1").put("pass_no", 1).put("dn", "Ermou 2").put("dest_lat", Phone.LAT).put("dest_lng", Phone.LNG).put("estCost", 3.87);
            String url = ServerSettingHandler.web_server_url(app) + ServerSettingHandler.postfix_url(app) + "?calltype=call_v2";
            // postJsonObject from a new CallTaxiDialogFragment posts the body the same way the app
            // does. The call id comes back in result.callid.
            int id = new CallTaxiDialogFragment().postJsonObject(url, call).getJSONObject("result").getInt("callid");
            // The token is URL-encoded for the query string.
            legacy("?calltype=call&tp=cr_json&cids=" + id + "&token=" + Uri.encode(UserProfileHandler.token(app)));
            return id;
        }
        // The newer API receives the same call as a RegisterCallInfo with one taxi and vehicle
        // type -1.
        RegisterCallInfo info = new RegisterCallInfo();
        info.setLatitude(PICK_LAT);
        info.setLongitude(PICK_LNG);
        info.setRoadName("Dionysiou Areopagitou");
        info.setRoadNo(15);
        info.setMunicipality("Athens");
        info.setDestination("Ermou 2");
        info.setDestLatitude(Phone.LAT);
        info.setDestLongitude(Phone.LNG);
        info.setTaxisNo(1);
        info.setVehType(-1);
        info.setCostEstimated(3.87);
        // The handler delivers its answer to Await, and get returns the registered call, whose id
        // is read here.
        Await<RegisterCallResult.RegisterCall_Response> registered = new Await<>();
        CallsHandler.sharedInstance(app).register(info, registered);
        CallStatusInfoRequest result = new CallStatusInfoRequest();
        // The only id in the status request is the one the register returned.
        result.callIds = new int[]{registered.get().getId()};
        Await<CallStatusInfoResult.CallStatusInfo_Response> taken = new Await<>();
        CallsHandler.sharedInstance(app).getInfo(result, taken);
        // The first result is only waited for; its contents are not checked.
        taken.get();
        return result.callIds[0];
    }

    /** Polls the taxi's position, as the waiting map does, until the trip's fare is registered. */
    private void drive(int id) throws Exception {
        // One poll request naming the call and driver id 0 is reused for every round.
        DriverInCallRequest poll = new DriverInCallRequest();
        poll.setCallIds(new int[]{id});
        poll.setDriverIds(new int[]{0});
        // Loops until the status it reads is 9, with no limit on the number of rounds.
        for (int driver = 0; driver != 9; ) {
            if (newApi) {
                Await<DriverInCallResult.DriverInCall_Response> position = new Await<>();
                DriversHandler.sharedInstance(app).getDriverInCallInfo(poll, position);
                // The newer API returns the driver status id of the first call in its answer.
                driver = position.get().getCalls()[0].getDriverStatus().getId();
            } else
                driver = legacy("?calltype=call&tp=gp_json&CallID=" + id + "&token=" + Uri.encode(UserProfileHandler.token(app)))
                        .getJSONArray("taxis").getJSONObject(0).getInt("taxiStatus");
        }
    }

    private JSONObject legacy(String params) {
        // A one-element array lets the anonymous listener pass the answer out.
        final JSONObject[] answer = {null};
        BaseServiceHandler.getLegacy(app, params, new BaseServiceHandler.JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                answer[0] = json;
            }

            @Override
            public void onError(String error) {
                // An error reported by the listener becomes an AssertionError.
                throw new AssertionError(error);
            }
        });
        // Polls until the listener has stored an answer.
        Await.until(() -> answer[0] != null);
        return answer[0];
    }
}
