package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import server.State;

/** D2: "Pay in the app" after the trip opens the payment page, with either server API. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PaymentPageTest {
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
        trip.server.stop();
    }

    @Test
    public void theFareIsPaidOnThePaymentPageAfterARefusedCard() throws Exception {
        trip = new Trip(newApi);
        trip.callDialog(true).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        trip.rideToTheEnd();
        State.Call call = trip.server.state.calls.get(0);
        trip.app.findViewById(R.id.complete_call_pay_app).performClick();
        Phone.idle(1000);
        Dialog page = trip.dialog("presentation_dialog_fragment").getDialog();
        WebView web = page.findViewById(R.id.presentation_web_view);
        String pay = shadowOf(web).getLastLoadedUrl();
        assertTrue(pay, pay.startsWith(trip.server.url() + "Payments/Cards/UserPay?amount=344&tripID=" + call.id + "&token="));

        assertTrue(Trip.submitCard(web, pay, "4111111111111111").contains("PaymentError")); // billing answers unpaid
        assertEquals(0, call.paymentStatus);
        assertTrue(trip.app.findViewById(R.id.payOptions).isShown());

        trip.server.state.billingPays = true;
        assertTrue(Trip.submitCard(web, pay, "4111111111111111").contains("PaymentOK"));
        assertEquals(1, call.paymentStatus);
        assertFalse(trip.app.findViewById(R.id.payOptions).isShown());
        page.findViewById(R.id.presentation_cancel_button).performClick();
        Phone.idle(500);
        assertFalse(page.isShowing());
        // the legacy server then reports the fare settled (8), which shows Finish
        if (!newApi) trip.until(() -> trip.app.findViewById(R.id.complete_call_finish).isShown());
    }
}
