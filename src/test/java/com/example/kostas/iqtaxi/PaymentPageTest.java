/*
 * Tests that paying in the app opens the server's card payment page in a WebView dialog. The
 * parameters run each test twice, once with newApi false and once with it true. The first test
 * reaches the page after a completed trip and submits a card twice. Billing refuses the first
 * attempt and accepts the second once the server's billingPays flag is set. The test then checks
 * the payment status, the pay options and the finish step. The second test reaches the same page
 * from the history list's pay action.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.State;

/** D2: "Pay in the app" after the trip, or a past call's pay action, opens the payment page, with either server API. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PaymentPageTest {
    /**
     * Each test runs once per value, and the value goes to the Trip constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        return List.of(new Object[]{false}, new Object[]{true});
    }

    private final boolean newApi;
    private Trip trip;

    public PaymentPageTest(boolean newApi) {
        this.newApi = newApi;
    }

    @After
    public void stop() {
        // Each test creates its own Trip, so the server to stop is the one that trip started.
        trip.server.stop();
    }

    @Test
    public void theFareIsPaidOnThePaymentPageAfterARefusedCard() throws Exception {
        trip = new Trip(newApi);
        trip.mailTrips();
        // Confirms the taxi call from the call dialog, and the trip then runs to its end.
        trip.callDialog(true).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        trip.rideToTheEnd();
        State.Call call = trip.server.state.calls.get(0);
        trip.app.findViewById(R.id.complete_call_pay_app).performClick();
        Phone.idle(1000);
        Dialog page = trip.dialog("presentation_dialog_fragment").getDialog();
        WebView web = page.findViewById(R.id.presentation_web_view);
        String pay = shadowOf(web).getLastLoadedUrl();
        // The page URL carries the amount, the call's id as tripID, and a token after them, so
        // only its start is compared.
        assertTrue(pay, pay.startsWith(trip.server.url() + "Payments/Cards/UserPay?amount=344&tripID=" + call.id + "&token="));

        // With billingPays still false the page answers with an error, and the call stays unpaid.
        assertTrue(Trip.submitCard(web, pay, "4111111111111111").contains("PaymentError")); // billing answers unpaid
        assertEquals(0, call.paymentStatus);
        // The pay options stay on screen while the call is unpaid.
        assertTrue(trip.app.findViewById(R.id.payOptions).isShown());

        trip.server.state.billingPays = true;
        assertTrue(Trip.submitCard(web, pay, "4111111111111111").contains("PaymentOK"));
        assertEquals(1, call.paymentStatus);
        // Once the call is paid, the pay options are hidden.
        assertFalse(trip.app.findViewById(R.id.payOptions).isShown());
        page.findViewById(R.id.presentation_cancel_button).performClick();
        Phone.idle(500);
        assertFalse(page.isShowing());
        // the server then reports the fare settled (8), which shows Finish; it returns to the idle map
        trip.until(() -> trip.app.findViewById(R.id.complete_call_finish).isShown());
        trip.app.findViewById(R.id.complete_call_finish).performClick();
        trip.until(() -> !trip.app.findViewById(R.id.passenger_board).isShown());
        // The trip mail, asked for by mailTrips at the start, is checked last.
        trip.mailed();
    }

    @Test
    public void anUnpaidPastCallsPayActionOpensThePaymentPage() throws Exception {
        trip = new Trip(newApi);
        trip.callDialog(false).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        trip.rideToTheEnd();
        trip.app.findViewById(R.id.bottom_bar_show).performClick();
        Phone.idle(500);
        trip.app.findViewById(R.id.side_bar_history).performClick();
        // Tapping history only records an intent, so the test builds CallsActivity from that
        // intent itself.
        Activity calls = Robolectric.buildActivity(CallsActivity.class, shadowOf(trip.app).getNextStartedActivity()).setup().get();
        Phone.idle(1500);
        ListView list = calls.findViewById(R.id.calls_list);
        // Tapping the first row opens it, so that its pay button can be reached.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Phone.idle(300);
        list.getChildAt(0).findViewById(R.id.call_row_pay_call).performClick();
        Phone.idle(1000);
        // the new API's details ask which call to pay
        if (newApi) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.idle(1000);
        // The page belongs to CallsActivity here, so it is looked up on that activity's fragment
        // manager.
        DialogFragment page = (DialogFragment) calls.getFragmentManager().findFragmentByTag("presentation_dialog_fragment");
        String pay = shadowOf((WebView) page.getDialog().findViewById(R.id.presentation_web_view)).getLastLoadedUrl();
        // The URL starts the same way as after a trip, with the only call's id.
        assertTrue(pay, pay.startsWith(trip.server.url() + "Payments/Cards/UserPay?amount=344&tripID=" + trip.server.state.calls.get(0).id + "&token="));
        page.getDialog().findViewById(R.id.presentation_cancel_button).performClick();
        Phone.idle(300);
    }
}
