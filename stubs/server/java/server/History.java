/*
 * Stand-in server (see StandInServer): the passenger's past calls, the rating of a driver and the
 * recorded tracks of a trip. The drivers of a call (calltype=rate&action=get, Drivers/FromCall)
 * and the marks (UserDriverFav.aspx, Drivers/Mark, Drivers/Marked) are in LegacyApi and NewApi.
 *
 * GET <postfix>?calltype=call&tp=history_json&token=.. answers {resultCode:0, calls:[..]} with the
 * fields of objects.Call, newest first.
 * GET <postfix>?calltype=rate&tp=set&token=..&callid=..&driverid=..&rate_driver=1-5&rate_taxi=1-5
 * answers {resultCode:0, result:"OK"} or resultCode 1 (token), 2 (no such driver of the call),
 * 3 (already rated), 4 (rating out of 1..5).
 * GET Tracks/<yyyy>/<M>/<d>/<callid>_p.txt (to the pickup) or _d.txt (to the destination) answers
 * the encoded polyline of the way the call's first taxi drove, or 404.
 */
package server;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import server.State.Call;
import server.State.Taxi;
import server.State.User;

import static server.State.map;

class History {
    static void register(StandInServer server) {
        State state = server.state;
        server.legacy("call", "history_json", req -> {
            User u = req.user();
            if (u == null) return LegacyApi.TOKEN_ERROR;
            List<Object> calls = new ArrayList<>();
            for (Call c : state.calls)
                if (c.userId == u.id) calls.add(0, row(c));
            return map("resultCode", 0, "calls", calls);
        });
        server.legacy("rate", "set", req -> {
            User u = req.user();
            Call c = state.call((int) req.number("callid", 0));
            if (u == null || c == null || c.userId != u.id) return map("resultCode", 1, "result", "ERROR: token");
            int driverId = (int) req.number("driverid", 0);
            double driver = req.number("rate_driver", 0), taxi = req.number("rate_taxi", 0);
            Taxi t = state.taxiByDriver(driverId);
            if (t == null || !c.rides.containsKey(t)) return map("resultCode", 2, "result", "ERROR: no such driver on the call");
            if (c.ratings.containsKey(driverId)) return map("resultCode", 3, "result", "ERROR: already rated");
            if (driver < 1 || driver > 5 || taxi < 1 || taxi > 5) return map("resultCode", 4, "result", "ERROR: rating out of range");
            c.ratings.put(driverId, driver);
            c.taxiRatings.put(driverId, taxi);
            return map("resultCode", 0, "result", "OK");
        });
        server.page("Tracks/", req -> {
            String[] parts = req.path.split("/");
            if (parts.length == 5 && parts[4].matches("\\d+_[pd]\\.txt")) {
                Call c = state.call(Integer.parseInt(parts[4].substring(0, parts[4].indexOf('_'))));
                List<double[]> track = c == null ? null : parts[4].contains("_p") ? c.trackToPickup : c.trackToDest;
                if (track != null && !track.isEmpty() && day(c).equals(parts[1] + "/" + parts[2] + "/" + parts[3]))
                    return State.encode(track);
            }
            return new StandInServer.Reply(404, "text/plain", "no such track");
        });
    }

    /** The call as the history list shows it (objects.Call). */
    static Object row(Call c) {
        List<String> taxis = new ArrayList<>();
        for (Taxi t : c.rides.keySet()) taxis.add(String.valueOf(t.taxiNo));
        String result = c.status == State.CANCELLED ? "Cancelled" : c.status == State.NO_CARS ? "No taxi found"
                : taxis.isEmpty() ? "" : "Taxi " + String.join(" ", taxis);
        Taxi first = c.rides.isEmpty() ? null : c.rides.keySet().iterator().next();
        Double driver = first == null ? null : c.ratings.get(first.driverId), taxi = first == null ? null : c.taxiRatings.get(first.driverId);
        String payment = c.paymentStatus == 1 ? new Gson().toJson(map("amount", c.fare, "tips", 0, "amountTotal", c.fare)) : "";
        int roadNo;
        try {
            roadNo = Integer.parseInt(c.roadNo.trim());
        } catch (NumberFormatException e) {
            roadNo = 0;
        }
        return map("callID", String.valueOf(c.id), "date", c.date, "roadName", c.address, "roadNo", roadNo, "municipality", c.municipality,
                "destination", c.destination, "result", result, "payment", payment, "estimatedCost", c.estCost,
                "rating_taxi", taxi == null ? "" : String.valueOf(taxi), "rating_driver", driver == null ? "" : String.valueOf(driver),
                "GeoX", String.format(Locale.US, "%.6f", c.lng), "GeoY", String.format(Locale.US, "%.6f", c.lat), "paymentStatus", c.paymentStatus);
    }

    /** The call's day as the track paths spell it: year/month/day without leading zeros. */
    static String day(Call c) {
        String[] ymd = c.date.substring(0, 10).split("-");
        return Integer.parseInt(ymd[0]) + "/" + Integer.parseInt(ymd[1]) + "/" + Integer.parseInt(ymd[2]);
    }
}
