/*
 * Drives a passenger's taxi call from start to finish on a Robolectric phone, once for each server
 * API that the newApi parameter selects. showMap builds a fresh Trip for each test, which brings
 * up the map against a StandInServer, and stop shuts that server down afterwards. Each test works
 * through the app's dialogs and list rows. It then checks the screen and also the state the server
 * recorded: its calls, their rides and their statuses. call() gives the newest call and taxiOf
 * gives that call's taxi. Answers arrive asynchronously, so every wait goes through trip.until or
 * Phone.idle.
 */
package com.example.kostas.iqtaxi;

import static com.example.kostas.iqtaxi.Trip.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import misc.GeocodingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import server.State;

import views.LocationSearchView;

/** C1, C2, C4, C5 and C6 from the map's estimate window, registering and polling with either server API. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CallTaxiTest {
    /**
     * The runner runs every test once per entry: false for the legacy server API and true for the
     * newer one. The name puts that value in each test's report line.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        return List.of(new Object[]{false}, new Object[]{true});
    }

    /**
     * Handed to Trip, so that the server and the app use the same API for the whole test.
     */
    private final boolean newApi;
    /**
     * Rebuilt before each test. It holds the server, the activity and the current map, which the
     * helpers below read.
     */
    private Trip trip;

    public CallTaxiTest(boolean newApi) {
        this.newApi = newApi;
    }

    @Before
    public void showMap() throws Exception {
        // a new app process: the cost range of an earlier test's legacy server is not kept
        CallTaxiDialogFragment.minPercentCost = CallTaxiDialogFragment.maxPercentCost = 0;
        // The Trip is built only after the static cost range is cleared, so the new screens start
        // from zero.
        trip = new Trip(newApi);
    }

    @After
    public void stop() {
        // As an @After method, this runs even when the test failed, so the server is always
        // stopped.
        trip.server.stop();
    }

    /**
     * Returns the last call in the server's list, which is the call the test placed most recently.
     * It throws if the test placed no call.
     */
    private State.Call call() {
        return trip.server.state.calls.get(trip.server.state.calls.size() - 1);
    }

    /**
     * Reads the taxi number of the first ride key. That is the call's taxi when the call has one
     * ride, and it throws when no taxi has taken the call yet.
     */
    private int taxiOf(State.Call call) {
        return call.rides.keySet().iterator().next().taxiNo;
    }

    @Test
    public void theNearestTaxiIsCalledWithItsEtaAndCostAndFollowedToTheEndOfTheTrip() throws Exception {
        // The dialog opens with the nearest taxi's ETA, the trip's cost and the trip time already
        // filled in from the server.
        Dialog dialog = trip.callDialog(true).getDialog();
        assertEquals("Dionysiou Areopagitou 15, Athens", text(dialog, R.id.end));
        assertEquals("Nearest taxi: 1 ~ 3 min", text(dialog, R.id.confirm_taxi_number_text));
        // the server's cost of the trip, its least fare, with the legacy server's range of +10%
        // and -10% (not below the least fare)
        assertEquals(newApi ? "Estimated cost: 3.44 EUR" : "Estimated cost: 3.44 ~ 3.80 EUR", text(dialog, R.id.confirm_taxi_cost_text));
        // asked with the distance of the stand-in's route: 1.4 km of street grid at its 30 km/h
        assertEquals("Trip time: 2 min", text(dialog, R.id.confirm_taxi_esttime_text));

        // Confirming registers the call. The value that longRide returns is kept because the
        // call's destLat is set back to it further down.
        dialog.findViewById(R.id.call_taxi_confirm).performClick();
        double destLat = trip.longRide();
        assertEquals(Trip.DEST_LAT, destLat, 1e-6);
        // Waits until the first row of the coming taxis list names taxi 101. It then checks that
        // the server gave the call to that same taxi and that the map drew a marker for it.
        trip.until(() -> trip.rowText(0).startsWith("Taxi 101"));
        assertEquals(101, taxiOf(call()));
        assertNotNull(trip.map.coming_taxi_array_list.get(0).getMarker());

        // Waits for the row to end in "on board" before the ride is finished.
        trip.until(() -> trip.rowText(0).endsWith("on board"));
        call().destLat = destLat; // the trip's own destination again, for its fare
        trip.rideToTheEnd();
        // the taxi at the pickup was notified once, though the list is rebuilt on every poll
        NotificationManager notices = (NotificationManager) trip.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keeps only the notifications whose title and text start with "Taxi ", so other notices
        // the app posts don't count. Exactly one waiting notice for taxi 101 must be left.
        assertEquals(List.of("Taxi 101: waiting for you"), shadowOf(notices).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT))
                .filter(notice -> notice.startsWith("Taxi ")).collect(Collectors.toList()));
        // Once the ride is over, the completion screen shows a fare of 3.44 EUR, the same as the
        // low end of the estimate, together with the pay-driver button.
        assertEquals("Trip completed", text(trip.app, R.id.passenger_board));
        assertEquals("Payment 3.44EUR", text(trip.app, R.id.total_amount_txt));
        assertTrue(trip.app.findViewById(R.id.complete_call_pay_driver).isShown());
    }

    @Test
    public void aCostTheServerDoesNotGiveIsToldAndTheCallDialogStillFillsIn() throws Exception {
        // Each API fails in its own way: the newer one throws an ApiError on Calls/Cost, and the
        // legacy one replies with the plain text ERROR to cost_json. The test expects the same
        // screen from both.
        if (newApi)
            trip.server.api("Calls/Cost", req -> {
                throw new StandInServer.ApiError(1, "no cost");
            });
        else
            trip.server.legacy("call", "cost_json", req -> "ERROR");
        Dialog dialog = trip.callDialog(true).getDialog();
        // The failure is reported in a toast. The taxi line still fills in, the cost line stays
        // hidden, and the confirm button offers a plain call.
        assertEquals(trip.app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("Nearest taxi: 1 ~ 3 min", text(dialog, R.id.confirm_taxi_number_text));
        assertFalse(dialog.findViewById(R.id.confirm_taxi_cost_text).isShown());
        assertEquals(trip.app.getString(R.string.place_call), text(dialog, R.id.call_taxi_confirm));
    }

    @Test
    public void choosingTheDriverInTheCallDialogSendsTheTaxiChosen() throws Exception {
        DialogFragment call = trip.callDialog(false);
        // menu2 opens an alert dialog. Tapping check_select and then ok turns on driver choice,
        // after which the confirm button reads Next instead of placing the call.
        call.getDialog().findViewById(R.id.menu2).performClick();
        Phone.idle(300);
        Dialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.findViewById(R.id.check_select).performClick();
        menu.findViewById(R.id.ok).performClick();
        assertEquals("Next", text(call.getDialog(), R.id.call_taxi_confirm));
        call.getDialog().findViewById(R.id.call_taxi_confirm).performClick();

        Phone.idle(1000);
        // After Next, the driver chooser lists three drivers once they load, and the second row,
        // Eleni Pappa, is tapped.
        ListView drivers = trip.last(DriverChooseFragment.class).getDialog().findViewById(R.id.driver_choose_list);
        trip.until(() -> drivers.getChildCount() == 3);
        assertEquals("Eleni Pappa", text(drivers.getChildAt(1), R.id.driver_choose_name));
        shadowOf(drivers).performItemClick(1);

        // The chosen driver's taxi 102 takes the call instead of the nearest taxi, 101, and the
        // server marks the call FOUND.
        trip.until(() -> trip.rowText(0).startsWith("Taxi 102"));
        assertEquals(102, taxiOf(call()));
        assertEquals(State.FOUND, call().status);
    }

    @Test
    public void aPickupOnAnUnnamedRoadIsQuestionedBeforeTheCall() throws Exception {
        // the phone's geocoder names no road and no town here
        Address unnamed = new Address(Locale.US);
        // The address carries only a feature name and an address line. No thoroughfare or locality
        // is set on it.
        unnamed.setFeatureName("Unnamed Road");
        unnamed.setAddressLine(0, "Unnamed Road");
        unnamed.setLatitude(Phone.LAT);
        unnamed.setLongitude(Phone.LNG);
        // The geocoder shadow returns this single address for location lookups, so the
        // return-to-location tap resolves to it.
        shadowOf(GeocodingUtils.getInstance().getGeocoder()).setFromLocation(List.of(unnamed));
        trip.app.findViewById(R.id.mapContainerReturnToLocationItem).performClick();
        // Both conditions must hold: the pickup field shows the unnamed road and the estimate view
        // exists. That ensures the map has finished its lookup before the call dialog is
        // requested.
        trip.until(() -> ((LocationSearchView) trip.app.findViewById(R.id.mapContainerPickupAddressLocationSearchView)).getText().toString().equals("Unnamed Road")
                && trip.app.findViewById(R.id.est_min_num) != null);

        // the passenger is asked for the address, with nothing typed yet
        trip.callDialog(false);
        // The call dialog's own contents are not checked. The test reads the latest alert dialog
        // instead, which asks for a correction.
        Dialog correct = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(trip.app.getString(R.string.correct_mistake), text(correct, R.id.title));
        assertEquals("", text(correct, R.id.msg));
    }

    @Test
    public void cancellingTheTaxiAsksWhyAndFreesIt() throws Exception {
        trip.callDialog(false).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        trip.until(() -> trip.rowText(0).startsWith("Taxi 101"));
        trip.row(0).findViewById(R.id.coming_car_cancel).performClick();
        Phone.idle(300);
        Dialog cancel = trip.dialog("cancel_taxi_dialog_fragment").getDialog();
        assertEquals("Cancel taxi 101? Please tell us why.", text(cancel, R.id.cancelCallTaxiMessageTextView));
        // The first confirm carries no comment, so the dialog stays open. Only the second confirm,
        // after a reason has been typed, cancels the call.
        cancel.findViewById(R.id.cancelTaxiPositiveButton).performClick();
        assertTrue(cancel.isShowing());
        ((TextView) cancel.findViewById(R.id.cancelTaxiCommentsTextView)).setText("Too far");
        cancel.findViewById(R.id.cancelTaxiPositiveButton).performClick();

        // The server marks the call CANCELLED and drops its rides, which frees the taxi. The map
        // goes back to its estimate view and the results list is hidden.
        trip.until(() -> call().status == State.CANCELLED);
        assertTrue(call().rides.isEmpty());
        trip.until(() -> trip.app.findViewById(R.id.est_min_num) != null && trip.app.findViewById(R.id.est_min_num).isShown());
        assertFalse(trip.app.findViewById(R.id.call_results_list).isShown());
    }

    @Test
    public void aCallLeftByAKilledAppIsOfferedAndResumed() throws Exception {
        trip.callDialog(true).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        trip.until(() -> trip.rowText(0).startsWith("Taxi 101"));
        // killAndStartAgain ends the app while a taxi is on its way. A new GPS fix followed by 3 s
        // of idle lets the restarted map find the open call and ask about it.
        trip.killAndStartAgain();
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        Phone.idle(3000);
        Dialog resume = ShadowDialog.getLatestDialog();
        // The message names the pickup, the destination and the taxi count of the call that was
        // left open.
        assertTrue(text(resume, R.id.msg).endsWith("from Ermou 2, Athens  to Dionysiou Areopagitou 15, Athens (taxis: 1) is still open. Cancel it?"));
        // The negative button keeps the call rather than cancelling it.
        resume.findViewById(R.id.cancelTaxiNegativeButton).performClick();

        // The restarted app has a new map, so the Trip's map reference is refreshed before its row
        // helpers are used.
        trip.map = trip.map();
        trip.until(() -> trip.rowText(0).startsWith("Taxi 101"));
        trip.rideToTheEnd();
        // The ride's value in the server is the taxi's status, which is DONE after rideToTheEnd.
        assertEquals(State.DONE, (int) call().rides.values().iterator().next());
    }

    @Test
    public void theDriversMessageIsAnsweredAndTheReplyNotified() throws Exception {
        trip.callDialog(false).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        // Waits for the server's message from taxi 101 to appear in an incoming message dialog.
        // Its answer button opens the message dialog tagged "dialog".
        trip.until(() -> trip.last(IncomingMessageDialogFragment.class) != null
                && text(trip.last(IncomingMessageDialogFragment.class).getView(), R.id.incoming_message).equals("Taxi 101 is waiting for you."));
        trip.last(IncomingMessageDialogFragment.class).getView().findViewById(R.id.incoming_message_answer).performClick();
        Phone.idle(300);

        Dialog message = trip.dialog("dialog").getDialog();
        assertEquals("Message to taxi 101", text(message, R.id.message_to_driver_title));
        TextView typed = message.findViewById(R.id.message_to_driver_text);
        // Sending an empty text sets an error on the field. After text is typed, sending closes
        // the dialog and a toast confirms it.
        message.findViewById(R.id.message_to_driver_send).performClick();
        assertNotNull(typed.getError());
        typed.setText("I am at the kiosk");
        message.findViewById(R.id.message_to_driver_send).performClick();
        trip.until(() -> !message.isShowing());
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());

        // The server's reply quotes the sent text back and appears as a new incoming message
        // titled with the taxi's number.
        trip.until(() -> text(trip.last(IncomingMessageDialogFragment.class).getView(), R.id.incoming_message)
                .equals("Taxi 101: got your message \"I am at the kiosk\"."));
        View shown = trip.last(IncomingMessageDialogFragment.class).getView();
        assertEquals("Message from taxi 101", text(shown, R.id.incoming_message_title));
    }
}
