/*
 * Stand-in server's state (see StandInServer): the passengers, taxis, calls, messages, places,
 * marks and centres, seeded from stubs/server/data/standin.json and changed by the requests.
 * A call is taken by the nearest free taxis when its result is first asked for, and each
 * position poll moves its taxis one step: to the pickup, arrived, boarded, to the destination,
 * trip done with the fare registered.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class State {
    /** Driver states of a taxi on a call (the newer API's codes; the legacy taxiStatus is the same). */
    public static final int ON_ROUTE = 1, ARRIVED = 2, PICKED_UP = 3, DONE = 9;
    /** Call states. */
    public static final int PENDING = 0, FOUND = 10, NO_CARS = 20, CANCELLED = 30;
    static final double SPEED = 8.33;           // m/s, for ETAs
    static final double STEP_TO_PICKUP = 60;    // m per position poll
    static final double STEP_TO_DEST = 1500;

    public static class User {
        public int id;
        public String prefix, phone, password, email, firstname, surname, token, address, city, country, countryCode, currency;
        public int resetRequests;
    }

    public static class Taxi {
        public int taxiNo, driverId, vehType, heading;
        public String firstname, lastname, phone, licNo, model, shift = " ";
        public double lat, lng, rating;
        public boolean onBreak;
        transient List<double[]> path = new ArrayList<>();
        transient long timeStamp = System.currentTimeMillis();
        transient Call call;
    }

    public static class CarType {
        public int id;
        public String name;
        public int[] areasAllow = new int[0], areasReject = new int[0];
    }

    public static class DriverType {
        public int id;
        public String name;
    }

    public static class Area {
        public int id;
        public String name;
        public double[][] points;
    }

    public static class Center {
        public int id, support_contact_driver;
        public String city, phoneno, email;
        public boolean support_sms, support_internet;
    }

    public static class Call {
        public int id, userId, taxisNo = 1, vehType = -1, passengers = 1, resultType, paymentStatus;
        public double lat, lng, destLat, destLng, estCost, fare;
        public String address = "", municipality = "", roadNo = "0", destination = "", comments = "", date;
        public int status = PENDING;
        public boolean payDirect;
        /** The taxis that took the call, with their driver state. */
        public Map<Taxi, Integer> rides = new LinkedHashMap<>();
        public Map<Integer, Double> ratings = new HashMap<>(), taxiRatings = new HashMap<>();
        /** The way its first taxi drove: to the pickup, and from there to the destination. */
        public List<double[]> trackToPickup = new ArrayList<>(), trackToDest = new ArrayList<>();
    }

    public static class Message {
        public long id;
        public int userId;
        public String msgtype, message, title, taxiid, callid, from;
        public boolean read;
    }

    public static class Place {
        public int id, userId, lat, lng, category;
        public String descr, address;
        public Map<String, String> dateCreated;
    }

    public static class Mark {
        public int userId, driverId, type;
        public String alias, comment;
    }

    /** The seed file's content. */
    static class Seed {
        JsonObject settings;
        List<User> users;
        List<Taxi> taxis;
        List<CarType> carTypes;
        List<DriverType> driverTypes;
        List<Area> areas;
        List<Center> centers;
        List<Message> messages = new ArrayList<>();
        List<Place> places = new ArrayList<>();
    }

    public final StandInServer server;
    public final Seed seed;
    public final List<Call> calls = new ArrayList<>();
    public final List<Message> messages;
    public final List<Place> places;
    public final List<Mark> marks = new ArrayList<>();
    /** The trip mails the app asked to send: recipient, title and the decoded HTML. */
    public final List<String[]> mails = new ArrayList<>();
    public final Map<String, User> accessTokens = new HashMap<>();
    /** Billing (the card payment page and Braintree's pay) answers unpaid unless a test sets this. */
    public boolean billingPays;
    private int nextId = 5000;

    private State(StandInServer server, Seed seed) {
        this.server = server;
        this.seed = seed;
        messages = seed.messages;
        places = seed.places;
        for (Message m : messages) m.id = nextId++;
        for (Place p : places) p.id = nextId++;
    }

    static State seed(StandInServer server) {
        try (InputStreamReader in = new InputStreamReader(State.class.getResourceAsStream("/standin.json"), StandardCharsets.UTF_8)) {
            return new State(server, new Gson().fromJson(in, Seed.class));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in seed", e);
        }
    }

    public int nextId() {
        return nextId++;
    }

    public String postfix() {
        return seed.settings.get("postfix_url").getAsString();
    }

    /** The ServerInfo settings, with this server's own addresses. */
    public JsonObject serverInfo() {
        JsonObject info = seed.settings.deepCopy();
        info.addProperty("web_server_url", server.url());
        info.addProperty("customer_tutorial_url", server.url() + "Tutorial/");
        info.addProperty("api_url", server.newApi ? server.url() + "api/" : "");
        return info;
    }

    public User userByToken(String token) {
        for (User u : seed.users) if (u.token.equals(token)) return u;
        return null;
    }

    public Taxi taxiByDriver(int driverId) {
        for (Taxi t : seed.taxis) if (t.driverId == driverId) return t;
        return null;
    }

    public Call call(int id) {
        for (Call c : calls) if (c.id == id) return c;
        return null;
    }

    public Mark mark(int userId, int driverId) {
        for (Mark m : marks) if (m.userId == userId && m.driverId == driverId) return m;
        return null;
    }

    /** The taxis within 10 km of the point, of the car type (-1 = any), nearest first. */
    public List<Taxi> nearby(double lat, double lng, int vehType, int count) {
        List<Taxi> near = new ArrayList<>();
        for (Taxi t : seed.taxis)
            if ((vehType < 0 || t.vehType == vehType) && distance(lat, lng, t.lat, t.lng) < 10000) near.add(t);
        near.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
        return near.subList(0, Math.min(count, near.size()));
    }

    /** 0 free, 1 busy, 2 on a break, with the car type in the higher bits (see misc.VehtypeMask). */
    public static int vehicleStatus(Taxi t) {
        return t.vehType << 8 | (t.call != null ? 1 : t.onBreak ? 2 : 0);
    }

    public static int eta(Taxi t, double lat, double lng) {
        return (int) Math.round(distance(lat, lng, t.lat, t.lng) / SPEED);
    }

    /** Fare for a trip of km kilometres. */
    public static double fare(double km) {
        return Math.round(Math.max(3.44, 1.30 + 0.80 * km) * 100) / 100.0;
    }

    public Call register(User user, double lat, double lng) {
        Call c = new Call();
        c.id = nextId();
        c.userId = user.id;
        c.lat = lat;
        c.lng = lng;
        c.date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
        calls.add(c);
        return c;
    }

    /** The call's first result: the nearest free taxis of its car type, not blocked by the passenger. */
    public void dispatch(Call c) {
        if (c.status != PENDING) return;
        for (Taxi t : nearby(c.lat, c.lng, c.vehType, 50)) {
            Mark m = mark(c.userId, t.driverId);
            if (c.rides.size() == c.taxisNo || t.call != null || t.onBreak || (m != null && m.type == 10)) continue;
            t.call = c;
            c.rides.put(t, ON_ROUTE);
        }
        c.status = c.rides.isEmpty() ? NO_CARS : FOUND;
    }

    /** A position poll: each taxi of the call moves one step on. */
    public void advance(Call c) {
        if (c.status != FOUND) return;
        for (Map.Entry<Taxi, Integer> ride : c.rides.entrySet()) {
            Taxi t = ride.getValue() == DONE ? null : ride.getKey();
            if (t == null) continue;
            t.path = new ArrayList<>();
            t.path.add(new double[]{t.lat, t.lng});
            int leg = ride.getValue();
            if (ride.getValue() == ON_ROUTE) {
                if (moveTowards(t, c.lat, c.lng, STEP_TO_PICKUP)) {
                    ride.setValue(ARRIVED);
                    message(c.userId, "3", "Taxi " + t.taxiNo + " is waiting for you.", t, c);
                }
            } else if (ride.getValue() == ARRIVED) {
                ride.setValue(PICKED_UP);
            } else if (c.destLat == 0 || moveTowards(t, c.destLat, c.destLng, STEP_TO_DEST)) {
                ride.setValue(DONE);
                c.fare = fare(c.destLat == 0 ? 0 : 1.3 * distance(c.lat, c.lng, c.destLat, c.destLng) / 1000);
                t.call = null;
            }
            if (leg != ARRIVED && t == c.rides.keySet().iterator().next())
                (leg == ON_ROUTE ? c.trackToPickup : c.trackToDest).addAll(t.path);
        }
    }

    /** Cancels the call, or only the taxi of driverId; a call with no taxi left is cancelled. */
    public void cancel(Call c, int driverId) {
        for (Taxi t : new ArrayList<>(c.rides.keySet())) {
            if (driverId > 0 && t.driverId != driverId) continue;
            if (t.call == c) t.call = null;
            c.rides.remove(t);
        }
        if (c.rides.isEmpty()) c.status = CANCELLED;
    }

    /** Steps t at most meters towards the point; true when it got there. */
    static boolean moveTowards(Taxi t, double lat, double lng, double meters) {
        double d = distance(t.lat, t.lng, lat, lng);
        double f = d <= meters ? 1 : meters / d;
        t.heading = (int) Math.round((Math.toDegrees(Math.atan2((lng - t.lng) * Math.cos(Math.toRadians(t.lat)), lat - t.lat)) + 360) % 360);
        for (int i = 1; i <= 4; i++)
            t.path.add(new double[]{t.lat + (lat - t.lat) * f * i / 4, t.lng + (lng - t.lng) * f * i / 4});
        t.lat += (lat - t.lat) * f;
        t.lng += (lng - t.lng) * f;
        t.timeStamp = System.currentTimeMillis();
        return d <= meters;
    }

    public Message message(int userId, String msgtype, String text, Taxi t, Call c) {
        Message m = new Message();
        m.id = nextId();
        m.userId = userId;
        m.msgtype = msgtype;
        m.message = text;
        m.from = t == null ? "center" : "driver";
        m.taxiid = t == null ? "" : String.valueOf(t.taxiNo);
        m.callid = c == null ? "" : String.valueOf(c.id);
        messages.add(m);
        return m;
    }

    public List<Message> messages(User user, boolean all) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.userId == user.id && (all || !m.read)) list.add(m);
        return list;
    }

    public List<Place> places(User user) {
        List<Place> list = new ArrayList<>();
        for (Place p : places) if (p.userId == user.id) list.add(p);
        return list;
    }

    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's encoded polyline (precision 1e5) of the points. */
    public static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    /** The path of a taxi on a call since its last step, ending where it is. */
    public static String path(Taxi t) {
        List<double[]> points = new ArrayList<>(t.path);
        if (points.isEmpty() || t.call == null) points = List.of(new double[]{t.lat, t.lng});
        return encode(points);
    }

    public static int e6(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** A JSON object from name, value pairs, in order. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
