/*
 * Checks call and payment rules without the server. Cancel permission and call ending are worked
 * out from fragments holding only lists of coming taxis, and calc_time is tested against the
 * clock. A fare summary is computed in a payment dialog shown from a bare activity, first from the
 * call's amounts and then from a typed amount.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import definitions.ServerSettingHandler;

import objects.Taxi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the call and payment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * Only the call status and taxi status vary; every other field is a fixed empty value that the
     * rules under test do not read.
     */
    private static Taxi taxi(int callStatus, int taxiStatus) {
        return new Taxi("101", 0, 0, 0, "", 0, "", 0, 0L, true, "", new ArrayList<>(), null, null, callStatus, taxiStatus, "");
    }

    /**
     * The fragment is never attached; setting its coming-taxi list is enough for allowCancel and
     * boarding_or_fault.
     */
    private static MapContainerFragment coming(Taxi... taxis) {
        MapContainerFragment map = new MapContainerFragment();
        map.coming_taxi_array_list = new ArrayList<>(List.of(taxis));
        return map;
    }

    @Test
    public void aTaxiOnBoardOrDoneCannotBeCancelledAndEightOrNineEndTheCall() {
        // taxi status 1 on the way, 2 arrived: cancel shown, the call goes on
        MapContainerFragment map = coming(taxi(10, 1), taxi(10, 2));
        assertTrue(map.allowCancel());
        // 0 means no taxi or call has reached a status that ends the call.
        assertEquals(0, map.boarding_or_fault());
        // one taxi with the passenger on board (3, or 254) hides cancel for the call
        for (int onBoard : new int[]{3, 254}) {
            assertFalse(coming(taxi(10, 1), taxi(10, onBoard)).allowCancel());
            assertFalse(coming(taxi(onBoard, 1)).allowCancel());
        }
        // a taxi or call at 9 (fare registered, paid online) or 8 (settled) ends the call
        assertEquals(9, coming(taxi(10, 3), taxi(10, 9)).boarding_or_fault());
        assertEquals(8, coming(taxi(10, 3), taxi(8, 1)).boarding_or_fault());
        assertFalse(coming(taxi(10, 8)).allowCancel());
        // With no coming taxis, cancelling is allowed.
        assertTrue(coming().allowCancel());
    }

    @Test
    public void theArrivalClockAddsHoursAndMinutesOfTheDuration() {
        MapContainerFragment map = new MapContainerFragment();
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        long now;
        String hour, both, mins;
        // All three times are computed within one clock minute, so the expected values below use
        // the same now.
        do { // again if the minute turned meanwhile
            now = System.currentTimeMillis();
            hour = map.calc_time("1 hour");
            both = map.calc_time("1 hour 5 mins");
            mins = map.calc_time("12 mins");
        } while (!clock.format(new Date(now)).equals(clock.format(new Date())));
        assertEquals(clock.format(new Date(now + 3600_000)), hour);
        // "1 hour 5 mins" is 65 minutes, or 3,900,000 ms; "12 mins" is 720,000 ms.
        assertEquals(clock.format(new Date(now + 3900_000)), both);
        assertEquals(clock.format(new Date(now + 720_000)), mins);
    }

    @Test
    public void theFareShownIsTheSumOfItsPartsAndTheTypedAmountTakesTheTip() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty tips list means no tip is offered, so a typed amount's tip comes out as 0.
        ServerSettingHandler.save_server_settings(activity, new JSONObject().put("ServerInfo", new JSONObject().put("tipsArray", new JSONArray())));
        PayDialogFragment pay = new PayDialogFragment();
        Bundle args = new Bundle();
        // The summary's total is the sum of the parts: 10 + 1.5 + 0 + 2 + 0.5 = 14.00 EUR.
        args.putString("call_details", new JSONObject().put("Amount", 10).put("Extras", 1.5).put("Tips", 0).put("Wait", 2)
                .put("taxes", 0.5).put("Currency", "EUR").put("driverID", "11").put("custID", "1").put("CallID", "5000").toString());
        pay.setArguments(args);
        pay.show(activity.getFragmentManager(), "pay_dialog");
        // Runs the main looper so that the dialog shows and the WebView loads its summary before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView summary = pay.getDialog().findViewById(R.id.detailed_payment_webview);
        String shown = shadowOf(summary).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Extras: 1.50") && shown.contains("Total: 14.00 EUR"));
        assertTrue(pay.getDialog().findViewById(R.id.summary_payment_scroll).isShown());

        // the passenger types the fare instead: a lone point is asked again, then with no tips
        // offered, the total is the amount
        pay.getDialog().findViewById(R.id.edit_payment_button).performClick();
        android.widget.EditText amount = pay.getDialog().findViewById(R.id.pay_amount);
        amount.setText(".");
        pay.getDialog().findViewById(R.id.manual_ok_button).performClick();
        assertEquals(activity.getString(R.string.enter_cost_of_call), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the rejected lone point the amount field stays on screen, ready for another try.
        assertTrue(amount.isShown());
        amount.setText("12.5");
        pay.getDialog().findViewById(R.id.manual_ok_button).performClick();
        shown = shadowOf(summary).getLastLoadDataWithBaseURL().data;
        // 12.5 typed with no tip gives Tip 0.00 and a total equal to the amount, 12.50 EUR.
        assertTrue(shown, shown.contains("Tip: 0.00") && shown.contains("Total: 12.50 EUR"));
    }
}
