/*
 * Stand-in server (see StandInServer): the legacy API, GETs on the postfix page by calltype/tp
 * (and the call_v2 JSON posts), UserDriverFav.aspx, and the legacy messages and favourites.
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.State.Call;
import server.State.Mark;
import server.State.Message;
import server.State.Place;
import server.State.Taxi;
import server.State.User;

import static server.State.e6;
import static server.State.map;

class LegacyApi {
    static final Map<String, Object> TOKEN_ERROR = map("error_code", 1, "resultCode", 1, "Result", "ERROR: token", "result", "ERROR: token");

    static void register(StandInServer server) {
        State state = server.state;
        server.legacy("call", "near_json", req -> {
            if (req.user() == null) return TOKEN_ERROR;
            double lat = req.number("posY", 0) / 1e6, lng = req.number("posX", 0) / 1e6;
            List<Taxi> near = state.nearby(lat, lng, (int) req.number("vehType", -1), (int) req.number("topCount", 30));
            List<Object> taxis = new ArrayList<>();
            for (Taxi t : near)
                taxis.add(map("taxino", String.valueOf(t.taxiNo), "lat", e6(t.lat), "lng", e6(t.lng), "date", State.date(t.timeStamp),
                        "orient", t.heading, "mask", State.vehicleStatus(t), "vehType", String.valueOf(t.vehType),
                        "estTime", String.valueOf(State.eta(t, lat, lng)), "linuxTime", t.timeStamp, "valid", true, "poly", State.path(t)));
            Map<String, Object> answer = map("Result", near.isEmpty() ? "ERROR: no taxis near" : "OK", "taxis", taxis);
            if ("true".equals(req.param("get_vehtypes"))) {
                double[] b = Account.bounds(state);
                List<Object> areas = new ArrayList<>(), cartypes = new ArrayList<>(), drvTypes = new ArrayList<>();
                for (State.Area a : state.seed.areas)
                    areas.add(map("id", a.id, "name", a.name, "poly", State.encode(List.of(a.points))));
                for (State.CarType c : state.seed.carTypes)
                    cartypes.add(map("vehType", c.id, "name", c.name, "picker_image", server.url() + "Images/cartype_" + c.id + ".png",
                            "areas_allow", c.areasAllow, "areas_reject", c.areasReject));
                for (State.DriverType d : state.seed.driverTypes)
                    drvTypes.add(map("drv_id", d.id, "name", d.name, "image_url", server.url() + "Images/drvtype_" + d.id + ".png"));
                answer.put("carTypes", map("areas", areas, "cartypes", cartypes, "min_lng", e6(b[1]), "min_lat", e6(b[0]), "max_lng", e6(b[3]), "max_lat", e6(b[2])));
                answer.put("drvTypes", drvTypes);
            }
            return answer;
        });
        server.legacy("call_v2", null, req -> {
            User u = req.user();
            if (u == null) return TOKEN_ERROR;
            JsonObject body = req.json();
            if (body.has("callid")) {
                Call c = state.call((int) req.number("callid", 0));
                if (c != null) state.dispatch(c);
                return map("error_code", c == null ? 1 : 0, "result", map("completed", c != null && c.status == State.FOUND));
            }
            double lat = req.number("gy", 0) / 1e6, lng = req.number("gx", 0) / 1e6;
            if (lat == 0 && lng == 0) return map("error_code", 2, "result", map("error", "no pickup position"));
            Call c = state.register(u, lat, lng);
            c.address = req.param("rnm", "");
            c.municipality = req.param("mn", "");
            c.roadNo = req.param("rn", "0");
            c.comments = req.param("cm", "");
            c.destination = req.param("dn", "");
            c.taxisNo = (int) req.number("tn", 1);
            c.vehType = (int) req.number("vt", -1);
            c.passengers = (int) req.number("pass_no", 1);
            c.destLat = req.number("dest_lat", 0);
            c.destLng = req.number("dest_lng", 0);
            c.estCost = req.number("estCost", 0);
            return map("error_code", 0, "result", map("callid", c.id));
        });
        server.legacy("call", "cr_json", req -> {
            Call c = state.call((int) req.number("cids", 0));
            if (req.user() == null || c == null) return map("response", 0);
            state.dispatch(c);
            List<Object> results = new ArrayList<>();
            if (c.status != State.FOUND) results.add(map("call_res", c.status, "taxi", ""));
            for (Taxi t : c.rides.keySet())
                results.add(map("call_res", c.status, "taxi", String.valueOf(t.taxiNo), "lic_no", t.licNo, "model", t.model,
                        "call_ID", String.valueOf(c.id), "driverid", String.valueOf(t.driverId), "DriverImage", "Images/Driver_" + t.driverId + ".png",
                        "FName", t.firstname, "LName", t.lastname, "phone", t.phone));
            return map("response", 1, "Results", results);
        });
        server.legacy("call", "gp_json", req -> {
            if (req.user() == null) return TOKEN_ERROR;
            List<Object> taxis = new ArrayList<>();
            boolean known = false, running = false;
            for (String id : req.param("CallID", "").split(",")) {
                Call c = id.isEmpty() ? null : state.call(Integer.parseInt(id.trim()));
                if (c == null) continue;
                known = true;
                running |= c.status == State.FOUND;
                state.advance(c);
                for (Map.Entry<Taxi, Integer> ride : c.rides.entrySet()) {
                    Taxi t = ride.getKey();
                    taxis.add(map("taxino", String.valueOf(t.taxiNo), "lat", e6(t.lat), "lng", e6(t.lng), "orient", t.heading,
                            "date", State.date(t.timeStamp), "callStatus", c.status, "taxiStatus", settled(c, ride.getValue()), "PhoneNumber", t.phone,
                            "poly", State.path(t), "linuxTime", t.timeStamp, "valid", true));
                }
            }
            return map("result", known ? "OK" : "ERROR: no such call", "callStatus", running ? "OK" : "CANCELLED", "taxis", taxis);
        });
        server.legacy("call", "cc", req -> {
            Call c = state.call((int) req.number("CallID", 0));
            if (req.user() == null || c == null) return "ERROR: no such call";
            state.cancel(c, (int) req.number("driver_id", 0));
            return "OK";
        });
        server.legacy("call", "ci_json", req -> {
            if (req.user() == null) return TOKEN_ERROR;
            List<Object> info = new ArrayList<>();
            for (String id : req.param("cids", "").split(",")) {
                Call c = id.isEmpty() ? null : state.call(Integer.parseInt(id.trim()));
                if (c == null) continue;
                Taxi t = c.rides.isEmpty() ? null : c.rides.keySet().iterator().next();
                int taxiStatus = t == null ? 0 : c.rides.get(t);
                info.add(map("CallID", c.id, "callStatus", c.status, "msgResponse", taxiStatus == State.DONE ? 8 : taxiStatus,
                        "Latitude", e6(c.lat), "Longitude", e6(c.lng), "payment_status", c.paymentStatus, "taxiStatus", taxiStatus,
                        "Amount", c.fare, "Extras", 0, "Tips", 0, "Wait", 0, "taxes", 0, "Currency", state.seed.settings.get("currency").getAsString(),
                        "driverID", t == null ? 0 : t.driverId, "custID", c.userId, "RoadName", c.address, "Destination", c.destination));
            }
            return map("callInfo", info);
        });
        server.legacy("call", "cost_json", req -> {
            double dist = req.number("dist", 0);
            if (dist <= 0 && req.number("endX", 0) != 0)
                dist = 1.3 * State.distance(req.number("startY", 0) / 1e6, req.number("startX", 0) / 1e6, req.number("endY", 0) / 1e6, req.number("endX", 0) / 1e6);
            return map("cost", dist <= 0 ? "-1.00" : String.format(Locale.US, "%.2f", State.fare(dist / 1000)),
                    "Info", map("minCost", 3.44, "Price_MIN_Range", 10, "Price_MAX_Range", 10));
        });
        server.legacy("centers_json", null, req -> {
            List<Object> centers = new ArrayList<>();
            for (State.Center c : state.seed.centers)
                centers.add(map("id", c.id, "city", c.city, "phoneno", c.phoneno, "email", c.email, "support_sms", c.support_sms,
                        "support_contact_driver", c.support_contact_driver, "support_internet", c.support_internet,
                        "contact_us_url", server.url() + "Centers/" + c.id));
            return map("resultCode", 0, "Centers", centers);
        });
        server.legacy("rate", null, req -> {
            Call c = state.call((int) req.number("callid", 0));
            if (req.user() == null || c == null || !"get".equals(req.param("action"))) return "ERROR";
            StringBuilder text = new StringBuilder("OK");
            for (Taxi t : c.rides.keySet())
                text.append("\r\n").append(t.driverId).append('~').append(t.lastname).append(' ').append(t.firstname).append('~')
                        .append(t.taxiNo).append('~').append(t.rating).append('~').append(t.rating);
            return text.toString().equals("OK") ? "ERROR: no driver on the call" : text.toString();
        });
        server.page("UserDriverFav.aspx", req -> {
            User u = req.user();
            if (u == null) return TOKEN_ERROR;
            if ("upd".equals(req.param("tp"))) {
                int driverId = (int) req.number("DriverID", 0);
                if (state.taxiByDriver(driverId) == null) return map("error_code", 2, "error", "no such driver");
                mark(state, u, driverId, (int) req.number("type", 0), req.param("alias", ""), req.param("cmnt", ""));
                return map("error_code", 0);
            }
            List<Object> drivers = new ArrayList<>();
            for (Mark m : state.marks) {
                Taxi t = state.taxiByDriver(m.driverId);
                if (m.userId == u.id)
                    drivers.add(map("restrict_type", m.type, "TaxiNo", t.taxiNo, "DriverID", m.driverId, "TaxiShift", t.shift,
                            "alias", m.alias, "FName", t.firstname, "LName", t.lastname));
            }
            return map("error_code", 0, "drivers", drivers);
        });
        server.legacy("messages", null, req -> {
            User u = req.user();
            if (u == null) return TOKEN_ERROR;
            if ("read".equals(req.param("tp"))) markRead(state, u, req.param("ids", "").split(","));
            return map("resultCode", 0, "messages", state.messages(u, "true".equals(req.param("all"))));
        });
        server.legacy("message", "send", req -> {
            User u = req.user();
            if (u == null) return TOKEN_ERROR;
            for (Taxi t : state.seed.taxis)
                if (String.valueOf(t.taxiNo).equals(req.param("taxi"))) {
                    state.message(u.id, "3", "Taxi " + t.taxiNo + ": got your message \"" + req.param("msg", "") + "\".", t, t.call);
                    return map("resultCode", 0, "result", "OK");
                }
            return map("resultCode", 1, "result", "ERROR: no such taxi");
        });
        server.legacy("favorites", null, req -> {
            User u = req.user();
            if (u == null) return TOKEN_ERROR;
            String tp = req.param("tp", "get");
            if (tp.equals("get")) return map("resultCode", 0, "favorites", state.places(u));
            Place p = tp.equals("add") ? null : place(state, u, (int) req.number("id", 0));
            if (tp.equals("upd") && p == null) return map("resultCode", 1, "result", "ERROR: no such place");
            p = save(state, u, p, (int) req.number("lat", 0), (int) req.number("lng", 0), req.param("descr", ""), req.param("address", ""), (int) req.number("category", 0));
            return map("resultCode", 0, "favorites", "true".equals(req.param("all")) ? state.places(u) : List.of(p));
        });
    }

    /** A finished ride whose fare is paid (in the app or to the driver) is settled: 8. */
    static int settled(Call c, int taxiStatus) {
        return taxiStatus == State.DONE && (c.paymentStatus == 1 || c.payDirect) ? 8 : taxiStatus;
    }

    /** Marks the driver for the passenger (10 blocked, 11 favourite); type 0 takes the mark away. */
    static void mark(State state, User u, int driverId, int type, String alias, String comment) {
        Mark m = state.mark(u.id, driverId);
        if (m == null) {
            m = new Mark();
            m.userId = u.id;
            m.driverId = driverId;
            state.marks.add(m);
        }
        if (type == 0) state.marks.remove(m);
        m.type = type;
        m.alias = alias;
        m.comment = comment;
    }

    static void markRead(State state, User u, String[] ids) {
        for (String id : ids)
            for (Message m : state.messages)
                if (m.userId == u.id && String.valueOf(m.id).equals(id.trim())) m.read = true;
    }

    static Place place(State state, User u, int id) {
        for (Place p : state.places(u)) if (p.id == id) return p;
        return null;
    }

    /** Adds a place (p null) or changes p. */
    static Place save(State state, User u, Place p, int lat, int lng, String descr, String address, int category) {
        if (p == null) {
            p = new Place();
            p.id = state.nextId();
            p.userId = u.id;
            p.dateCreated = Map.of("date", State.date(System.currentTimeMillis()));
            state.places.add(p);
        }
        p.lat = lat;
        p.lng = lng;
        p.descr = descr;
        p.address = address;
        p.category = category;
        return p;
    }
}
