package com.example.kostas.iqtaxi;

import static com.example.kostas.iqtaxi.Trip.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.braintreepayments.api.DropInActivity;
import com.braintreepayments.api.models.PaymentMethodNonce;

import data.Await;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.State;

/**
 * C7 with paying the driver (also on a trip resumed before the phone had a fix), D1 and D3: the
 * trip mail, the in-app payment dialog and the cards page.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Trip trip;

    @After
    public void stop() {
        trip.server.stop();
    }

    /**
     * Each test makes a single call, so the first recorded call is the one under test.
     */
    private State.Call call() {
        return trip.server.state.calls.get(0);
    }

    private void callAndConfirm() throws Exception {
        trip.callDialog(true).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
    }

    @Test
    public void payingTheDriverEndsTheTripAndMailsIt() throws Exception {
        trip = new Trip(false);
        trip.mailTrips();

        callAndConfirm();
        trip.rideToTheEnd();
        trip.app.findViewById(R.id.complete_call_pay_driver).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Paying the driver is confirmed through this alert before anything is sent.
        assertEquals("Will you pay the driver directly?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        trip.until(() -> !trip.app.findViewById(R.id.passenger_board).isShown());
        // The server records the choice to pay directly, and the call's payment status stays
        // unpaid.
        assertTrue(call().payDirect);
        assertEquals(0, call().paymentStatus);
        trip.mailed();
    }

    @Test
    public void aTripResumedBeforeTheFirstFixPaysTheDriver() throws Exception {
        trip = new Trip(false);
        callAndConfirm();
        // Waits until the call's row shows the taxi assigned to it, Taxi 101.
        trip.until(() -> trip.rowText(0).startsWith("Taxi 101"));
        // no fix comes after the app is started again
        trip.killAndStartAgain();
        Phone.idle(3000);
        // The restarted app shows a dialog, which the test answers with its negative button.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTaxiNegativeButton).performClick();
        // The restart made a new activity, so the trip's map reference is fetched again.
        trip.map = trip.map();
        trip.rideToTheEnd();

        trip.app.findViewById(R.id.complete_call_pay_driver).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        trip.until(() -> !trip.app.findViewById(R.id.passenger_board).isShown());
        assertTrue(call().payDirect);
    }

    /**
     * D1. Nothing in the app asks for the call details with the mail flag off, which is what opens
     * the pay dialog; the test makes that request while the passenger is on board, when the fare is
     * not known yet and is typed by hand.
     */
    @Test
    public void theFareTypedOnBoardWithATipIsPaidThroughTheDropIn() throws Exception {
        trip = new Trip(false);
        callAndConfirm();
        trip.longRide();
        trip.until(() -> trip.rowText(0).endsWith("on board"));
        // Asks for the call details with an empty argument; the pay dialog that opens shows manual
        // fare input because the fare is not known yet.
        trip.map.send_mail("");
        Await.until(() -> trip.dialog("pay_dialog") != null);
        Dialog pay = trip.dialog("pay_dialog").getDialog();
        assertTrue(pay.findViewById(R.id.manual_input_scroll).isShown());

        pay.findViewById(R.id.manual_ok_button).performClick();
        // OK with no fare typed only shows an alert asking for the cost.
        assertEquals(trip.app.getString(R.string.enter_cost_of_call), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        RadioGroup tips = pay.findViewById(R.id.pay_tip_radio_group);
        assertEquals(4, tips.getChildCount()); // 0% and the server's 5%, 10%, 15%
        tips.check(1);
        ((EditText) pay.findViewById(R.id.pay_amount)).setText("20");
        pay.findViewById(R.id.manual_ok_button).performClick();
        String summary = shadowOf((WebView) pay.findViewById(R.id.detailed_payment_webview)).getLastLoadDataWithBaseURL().data;
        // A fare of 20 plus a tip of 2.00 gives the 22.00 EUR total the summary must show.
        assertTrue(summary, summary.contains("Fare: 20.00") && summary.contains("Tip: 2.00") && summary.contains("22.00 EUR"));

        pay.findViewById(R.id.pay_button).performClick();
        // The pay button starts the drop-in for a result, possibly after a server round trip, so
        // the test waits for that request.
        Await.until(() -> shadowOf(trip.app).peekNextStartedActivityForResult() != null);
        Intent dropInIntent = shadowOf(trip.app).getNextStartedActivityForResult().intent;
        Activity dropIn = Robolectric.buildActivity(DropInActivity.class, dropInIntent).setup().get();
        ShadowActivity unpaid = shadowOf(dropIn);
        // The drop-in finishes at once, so its result carries no nonce.
        assertTrue(dropIn.isFinishing());
        shadowOf(trip.app).receiveResult(dropInIntent, unpaid.getResultCode(), unpaid.getResultIntent());
        Phone.idle(500);
        // A result without a nonce pays nothing and leaves the pay dialog open.
        assertEquals(0, call().paymentStatus);
        assertTrue(pay.isShowing());

        // a drop-in with a nonce, which only a test delivers: billing refuses it until the test lets it pay
        Intent nonce = new Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE", new PaymentMethodNonce("test-nonce"));
        shadowOf(trip.app).receiveResult(dropInIntent, Activity.RESULT_OK, nonce);
        // Billing refuses the nonce, and the app reports this with the payment_problem alert.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && trip.app.getString(R.string.payment_problem).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(0, call().paymentStatus);
        trip.server.state.billingPays = true;
        // The same nonce is delivered again, and this time billing accepts it.
        shadowOf(trip.app).receiveResult(dropInIntent, Activity.RESULT_OK, nonce);
        Await.until(() -> call().paymentStatus == 1);
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Thank you, the trip is paid.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void theSideBarOpensTheCardsPageWhereACardIsAdded() throws Exception {
        // The side bar's payment cards entry opens the UserCards page with the user's token.
        trip = new Trip(true);
        trip.app.findViewById(R.id.bottom_bar_show).performClick();
        trip.app.findViewById(R.id.side_bar_payment_cards).performClick();
        Await.until(() -> trip.dialog("presentation_dialog_fragment") != null);
        WebView web = trip.dialog("presentation_dialog_fragment").getDialog().findViewById(R.id.presentation_web_view);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(trip.server.url() + "Payments/Cards/UserCards?token="));

        // The URL that submitCard ends on is the cards page after the card is added.
        String end = Trip.submitCard(web, page, "4111111111111111");
        // An added card is listed by its last four digits.
        assertTrue(Trip.get(end).contains("•••• 1111"));
        // A number differing only in its last digit is not added.
        assertFalse(Trip.get(Trip.submitCard(web, end, "4111111111111112")).contains("•••• 1112"));
    }
}
