/*
 * Stand-in server (see StandInServer): what the call and payment screens ask besides LegacyApi,
 * NewApi and Account: the driving route that R.string.map_route names (directions/v5/mapbox/driving/),
 * its length and time that R.string.distance_url serves (maps/api/distancematrix/json),
 * choosing the driver of a call (the legacy call_v2 posts results_to_select_driver and
 * select_driver), and the card payment pages under <paymentsURL>/Cards/ (UserPay → UserCardPay →
 * PaymentError, or PaymentOK and a paid call only when a test sets State.billingPays; UserCards →
 * AddCard), which keep the cards;
 * and the trip mail (SendMail.aspx, a form post of mlrec, mltit and the Base64 HTML mlmsg).
 */
package server;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.State.Call;
import server.State.Mark;
import server.State.Taxi;
import server.State.User;

import static server.State.map;

class CallsPages {
    static final String ROUTE = "directions/v5/mapbox/driving/", DISTANCES = "maps/api/distancematrix/json", CARDS = "Payments/Cards/";

    /** Metres along the street grid, first east or west, then north or south. */
    static double grid(double fromLat, double fromLng, double toLat, double toLng) {
        return State.distance(fromLat, fromLng, fromLat, toLng) + State.distance(fromLat, toLng, toLat, toLng);
    }

    static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    static void register(StandInServer server) {
        State state = server.state;
        Map<Integer, List<String>> cards = new HashMap<>();

        // {fromLng},{fromLat};{toLng},{toLat}.json: a route along the street grid, first east or
        // west, then north or south, as GeoJSON coordinates [lng, lat].
        server.page(ROUTE, req -> {
            String[] ends = req.path.substring(ROUTE.length()).replace(".json", "").split(";");
            String[] from = ends[0].split(","), to = ends[1].split(",");
            double fromLng = Double.parseDouble(from[0]), fromLat = Double.parseDouble(from[1]);
            double toLng = Double.parseDouble(to[0]), toLat = Double.parseDouble(to[1]);
            double meters = grid(fromLat, fromLng, toLat, toLng);
            // Where the Mapbox Directions API follows the road network and also returns legs and
            // waypoints, this always gives one route of exactly three coordinates, turning at the
            // destination's longitude on the origin's latitude; from 23.7,37.9 to 23.8,38.0 the
            // corner is 23.8,37.9.
            List<double[]> points = List.of(new double[]{fromLng, fromLat}, new double[]{toLng, fromLat}, new double[]{toLng, toLat});
            // The duration is the grid length divided by the fixed State.SPEED, with none of the
            // traffic or road profile the real service applies, and the request's query options
            // are ignored.
            return map("code", "Ok", "routes", List.of(map("distance", meters, "duration", meters / State.SPEED,
                    "geometry", map("type", "LineString", "coordinates", points))));
        });

        // origins=lat,lng|...&destinations=lat,lng|...: a row per origin, an element per destination,
        // with the length (m) and time (s) of the same street-grid route and their texts ("1.4 km",
        // "12 mins", "1 hour 5 mins"); the addresses are the points as given.
        server.page(DISTANCES, req -> {
            // Google's Distance Matrix also takes addresses or place IDs and refuses a missing key
            // with REQUEST_DENIED; here each origin and destination must be a numeric lat,lng pair
            // and any key is ignored, and an empty or malformed entry makes Double.parseDouble
            // throw instead of giving an INVALID_REQUEST status.
            String[] origins = req.param("origins", "").split("\\|"), destinations = req.param("destinations", "").split("\\|");
            List<Object> rows = new ArrayList<>();
            for (String origin : origins) {
                List<Object> elements = new ArrayList<>();
                for (String destination : destinations) {
                    String[] from = origin.split(","), to = destination.split(",");
                    long meters = Math.round(grid(Double.parseDouble(from[0]), Double.parseDouble(from[1]), Double.parseDouble(to[0]), Double.parseDouble(to[1])));
                    long seconds = Math.round(meters / State.SPEED), mins = Math.max(1, Math.round(seconds / 60.0));
                    String time = (mins >= 60 ? plural(mins / 60, "hour") + (mins % 60 > 0 ? " " : "") : "") + (mins % 60 > 0 ? plural(mins % 60, "min") : "");
                    // Every element is OK, where the real service can report NOT_FOUND or
                    // ZERO_RESULTS when no route exists.
                    elements.add(map("status", "OK", "distance", map("text", meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0), "value", meters),
                            "duration", map("text", time, "value", seconds)));
                }
                rows.add(map("elements", elements));
            }
            return map("status", "OK", "origin_addresses", List.of(origins), "destination_addresses", List.of(destinations), "rows", rows);
        });

        // The drivers offered for a call that asks to choose the driver; none left ends the call.
        server.legacy("call_v2", "results_to_select_driver", req -> {
            if (req.user() == null) return LegacyApi.TOKEN_ERROR;
            Call c = state.call((int) req.number("callid", 0));
            if (c == null) return map("error_code", 1, "result", map("completed", true));
            List<Object> drivers = new ArrayList<>();
            if (c.status == State.PENDING)
                for (Taxi t : offers(state, c)) {
                    String[] model = t.model.split(" ", 2);
                    drivers.add(map("driverid", t.driverId, "fname", t.firstname, "lname", t.lastname,
                            "driver_image", "Images/Driver_" + t.driverId + ".png", "taxi_image", "Images/Taxi_" + t.taxiNo + ".jpg",
                            "carmake", model[0], "taxi_model", model.length > 1 ? model[1] : "", "rate", t.rating,
                            "taxi_no", t.taxiNo, "lic_no", t.licNo, "features", List.of(carType(state, t.vehType))));
                }
            if (c.status == State.PENDING && drivers.isEmpty()) c.status = State.NO_CARS;
            return map("error_code", 0, "result", map("completed", drivers.isEmpty(), "callid", c.id, "drivers", drivers));
        });

        // The passenger's choice: that taxi takes the call, if it still may.
        server.legacy("call_v2", "select_driver", req -> {
            if (req.user() == null) return LegacyApi.TOKEN_ERROR;
            Call c = state.call((int) req.number("callid", 0));
            Taxi t = state.taxiByDriver((int) req.number("driverid", 0));
            if (c == null || t == null || c.status != State.PENDING || !offers(state, c).contains(t))
                return map("error_code", 3, "result", map("error", "driver not available"));
            t.call = c;
            c.rides.put(t, State.ON_ROUTE);
            c.status = State.FOUND;
            return map("error_code", 0, "result", map("callid", c.id));
        });

        server.page("SendMail.aspx", req -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : req.body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            if (!form.containsKey("mlrec") || !form.containsKey("mlmsg")) return new StandInServer.Reply(400, "text/plain", "ERROR: no mail");
            state.mails.add(new String[]{form.get("mlrec"), form.get("mltit"), new String(Base64.getMimeDecoder().decode(form.get("mlmsg")), StandardCharsets.UTF_8)});
            return "OK";
        });

        server.page(CARDS, req -> {
            String page = req.path.substring(CARDS.length());
            String token = req.param("token", "");
            User u = state.accessTokens.containsKey(token) ? state.accessTokens.get(token) : state.userByToken(token);
            String back = "token=" + enc(token) + "&lang=" + enc(req.param("lang", ""));
            List<String> saved = u == null ? new ArrayList<>() : cards.computeIfAbsent(u.id, id -> new ArrayList<>());
            Call c = state.call((int) req.number("tripID", 0));
            long cents = Math.round(req.number("amount", 0));
            String trip = "tripID=" + (c == null ? 0 : c.id) + "&amount=" + cents;
            switch (page) {
                case "UserPay": {
                    if (u == null || c == null || c.userId != u.id) return go(server, "PaymentError?" + trip + "&reason=trip");
                    StringBuilder form = new StringBuilder("<form action=\"UserCardPay\" method=\"get\">")
                            .append(hidden("token", token)).append(hidden("tripID", String.valueOf(c.id))).append(hidden("amount", String.valueOf(cents)));
                    for (String card : saved)
                        form.append("<p><label><input type=\"radio\" name=\"card\" value=\"").append(card).append("\">").append(mask(card)).append("</label></p>");
                    form.append("<p>Card number <input name=\"card\" inputmode=\"numeric\"></p><p><input type=\"submit\" value=\"Pay\"></p></form>");
                    return html("Pay trip " + c.id, String.format(Locale.US, "<p>Amount: %.2f %s</p>", cents / 100.0,
                            state.seed.settings.get("currency").getAsString()) + form);
                }
                case "UserCardPay": {
                    String card = req.param("card", "").replace(" ", "");
                    if (u == null || c == null || c.userId != u.id || c.paymentStatus != 0 || cents <= 0 || !valid(card) || !state.billingPays)
                        return go(server, "PaymentError?" + trip);
                    c.paymentStatus = 1;
                    if (!saved.contains(card)) saved.add(card);
                    return go(server, "PaymentOK?" + trip);
                }
                case "PaymentOK":
                    return html("Paid", "<p>Trip " + (c == null ? "" : c.id) + " is paid.</p>");
                case "PaymentError":
                    return html("Not paid", "<p>The card was refused; trip " + (c == null ? "" : c.id) + " is not paid.</p>");
                case "UserCards": {
                    if (u == null) return html("Cards", "<p>Unknown passenger.</p>");
                    StringBuilder list = new StringBuilder(req.param("refused") != null ? "<p>That card was refused.</p>" : "");
                    for (String card : saved) list.append("<p>").append(mask(card)).append("</p>");
                    list.append("<form action=\"AddCard\" method=\"get\">").append(hidden("token", token)).append(hidden("lang", req.param("lang", "")))
                            .append("<p>Card number <input name=\"card\" inputmode=\"numeric\"></p><p><input type=\"submit\" value=\"Add card\"></p></form>");
                    return html("Cards", list.toString());
                }
                case "AddCard": {
                    String card = req.param("card", "").replace(" ", "");
                    if (u == null || !valid(card)) return go(server, "UserCards?" + back + "&refused=1");
                    if (!saved.contains(card)) saved.add(card);
                    return go(server, "UserCards?" + back);
                }
                default:
                    return new StandInServer.Reply(404, "text/plain", "no such page");
            }
        });
    }

    /** The free taxis near the call's pickup, of its car type and not blocked by the passenger. */
    static List<Taxi> offers(State state, Call c) {
        List<Taxi> offers = new ArrayList<>();
        for (Taxi t : state.nearby(c.lat, c.lng, c.vehType, 50)) {
            Mark m = state.mark(c.userId, t.driverId);
            if (offers.size() < 5 && t.call == null && !t.onBreak && (m == null || m.type != 10)) offers.add(t);
        }
        return offers;
    }

    static String carType(State state, int id) {
        for (State.CarType type : state.seed.carTypes) if (type.id == id) return type.name;
        return "";
    }

    /** A card number is taken when it has 12 to 19 digits and passes the Luhn check. */
    static boolean valid(String card) {
        if (!card.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int d = card.charAt(card.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    static String mask(String card) {
        return "•••• " + card.substring(card.length() - 4);
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value.replace("\"", "&quot;") + "\">";
    }

    static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static StandInServer.Reply html(String title, String body) {
        return new StandInServer.Reply(200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>");
    }

    /** A page that goes on to the next page of the flow at once (the app watches the URLs). */
    static StandInServer.Reply go(StandInServer server, String next) {
        String url = server.url() + CARDS + next;
        return new StandInServer.Reply(200, "text/html; charset=utf-8", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + url
                + "\"></head><body><a href=\"" + url + "\">" + next.substring(0, next.indexOf('?')) + "</a></body></html>");
    }
}
