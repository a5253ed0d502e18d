package com.example.kostas.iqtaxi;

import static com.example.kostas.iqtaxi.Trip.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import data.Await;

import dialogs.ArriveTaxiDialog;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy API's coming taxi, whose distance to the pickup the map asks with its alert on. */
@RunWith(RobolectricTestRunner.class)
public class ArriveTaxiTest {
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    @Test
    public void theTaxisArrivalShowsFromItsRouteToThePickup() throws Exception {
        Trip trip = new Trip(false);
        try {
            trip.callDialog(true).getDialog().findViewById(R.id.call_taxi_confirm).performClick();
            // once taken, the taxi is put farther off, so that its polls don't bring it to the pickup yet
            trip.until(() -> !trip.server.state.calls.isEmpty() && !trip.server.state.calls.get(0).rides.isEmpty());
            trip.server.state.taxiByDriver(11).lat += 0.006;
            trip.until(() -> trip.rowText(0).startsWith("Taxi 101"));
            // the distance asked as the taxi's first position came
            Await.until(() -> trip.last(ArriveTaxiDialog.class) != null);
            Dialog arrive = trip.last(ArriveTaxiDialog.class).getDialog();
            String time = text(arrive, R.id.taxi_coming_time);
            Matcher shown = Pattern.compile("Arrives at: (\\d\\d:\\d\\d) \\((\\d+) mins?\\)").matcher(time);
            assertTrue(time, shown.matches());
            // the clock plus the stand-in's duration, computed now or in the minute before
            LocalTime expected = LocalTime.now().plusMinutes(Integer.parseInt(shown.group(2)));
            assertTrue(time, List.of(expected.format(HH_MM), expected.minusMinutes(1).format(HH_MM)).contains(shown.group(1)));
            assertEquals("Estimated cost: 3.44 - 3.80 EUR", text(arrive, R.id.taxi_coming_cost));
            // the coming taxi's row, as the list's adapter draws it at once
            ListView rows = trip.app.findViewById(R.id.call_results_list);
            String row = text(rows.getAdapter().getView(0, null, rows), R.id.coming_car_info);
            assertTrue(row, row.endsWith(" · on the way · arrives " + shown.group(1)));
        } finally {
            trip.server.stop();
        }
    }
}
