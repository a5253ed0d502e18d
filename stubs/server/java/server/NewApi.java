/*
 * Stand-in server (see StandInServer): the newer API, JSON POSTs under api/ (served only when the
 * server is started with the newer API). The names are the Java field names of the app's
 * PelteVex.Models classes.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.StandInServer.ApiError;
import server.State.Call;
import server.State.Mark;
import server.State.Place;
import server.State.Taxi;
import server.State.User;

import static server.State.e6;
import static server.State.map;

class NewApi {
    static void register(StandInServer server) {
        State state = server.state;
        server.api("Token", req -> {
            User u = state.userByToken(req.param("token"));
            if (u == null) throw new ApiError(1, "unknown login token");
            String token = UUID.randomUUID().toString();
            state.accessTokens.put(token, u);
            return map("accessToken", token);
        });
        server.api("Calls/Register", req -> {
            double lat = req.number("latitude", 0), lng = req.number("longitude", 0);
            if (lat == 0 && lng == 0) throw new ApiError(2, "no pickup position");
            Call c = state.register(req.user(), lat, lng);
            c.address = req.param("roadName", "");
            c.municipality = req.param("municipality", "");
            c.roadNo = req.param("roadNo", "0");
            c.comments = req.param("comments", "");
            c.destination = req.param("destination", "");
            c.taxisNo = Math.max(1, (int) req.number("taxisNo", 1));
            c.vehType = (int) req.number("vehType", -1);
            c.passengers = (int) req.number("passengersNo", 1);
            c.destLat = req.number("destLatitude", 0);
            c.destLng = req.number("destLongitude", 0);
            c.estCost = req.number("costEstimated", 0);
            c.resultType = (int) req.number("resultType", 0);
            return map("id", c.id);
        });
        server.api("Calls/Info", req -> {
            List<Object> infos = new ArrayList<>();
            for (int id : ints(req.json().get("callIds"))) {
                Call c = state.call(id);
                if (c == null) {
                    infos.add(map("callID", id, "callStatus", -2));
                    continue;
                }
                state.dispatch(c);
                Taxi t = c.rides.isEmpty() ? null : c.rides.keySet().iterator().next();
                infos.add(map("callID", c.id, "callStatus", c.status, "driverId", t == null ? -1 : t.driverId,
                        "taxiNo", t == null ? "" : String.valueOf(t.taxiNo), "driverStatus", t == null ? 0 : c.rides.get(t),
                        "vehType", Math.max(c.vehType, 0), "cost", c.fare, "currency", state.seed.settings.get("currency").getAsString(),
                        "pickupAddress", c.address, "pickupLat", c.lat, "pickupLng", c.lng, "destination", c.destination,
                        "destLat", c.destLat, "destLng", c.destLng, "paymentStatus", c.paymentStatus, "receivedDate", c.date));
            }
            return map("callsInfo", infos);
        });
        server.api("Calls/Cost", req -> {
            double km = req.number("distance", 0);
            if (km <= 0) km = 1.3 * State.distance(req.number("startLat", 0), req.number("startLng", 0), req.number("endLat", 0), req.number("endLng", 0)) / 1000;
            return map("cost", req.number("endLat", 0) == 0 && req.number("endLng", 0) == 0 ? -1 : State.fare(km));
        });
        server.api("Calls/Cancel", req -> {
            int id = (int) req.number("callId", 0);
            Call c = state.call(id);
            if (id <= 0) return map("actionResult", 1);
            if (c == null || c.status == State.CANCELLED || c.fare > 0) return map("actionResult", 2);
            state.cancel(c, (int) req.number("driverID", 0));
            return map("actionResult", 0);
        });
        server.api("Drivers/FromCall", req -> {
            Call c = state.call((int) req.number("id", 0));
            if (c == null) throw new ApiError(2, "no such call");
            List<Object> drivers = new ArrayList<>();
            for (Taxi t : c.rides.keySet()) drivers.add(driver(server, t, c));
            return map("driverInfos", drivers);
        });
        server.api("Drivers/Info", req -> {
            Taxi t = state.taxiByDriver((int) req.number("id", 0));
            if (t == null) throw new ApiError(2, "no such driver");
            return map("licNo", t.licNo, "driver", driver(server, t, null));
        });
        server.api("Drivers/Mark", req -> {
            int driverId = (int) req.number("driverId", 0);
            if (state.taxiByDriver(driverId) == null) throw new ApiError(2, "no such driver");
            LegacyApi.mark(state, req.user(), driverId, (int) req.number("markType", 0), req.param("alias", ""), req.param("comments", ""));
            return map();
        });
        server.api("Drivers/Marked", req -> {
            List<Object> drivers = new ArrayList<>();
            for (Mark m : state.marks) {
                Taxi t = state.taxiByDriver(m.driverId);
                if (m.userId == req.user().id)
                    drivers.add(map("markType", m.type, "taxiNo", t.taxiNo, "driverId", m.driverId, "taxiShift", t.shift,
                            "alias", m.alias, "firstName", t.firstname, "lastName", t.lastname));
            }
            return map("drivers", drivers);
        });
        server.api("Drivers/InCall", req -> {
            List<Object> locations = new ArrayList<>(), calls = new ArrayList<>();
            int[] driverIds = ints(req.json().get("driverIds"));
            int[] callIds = ints(req.json().get("callIds"));
            for (int i = 0; i < callIds.length; i++) {
                Call c = state.call(callIds[i]);
                if (c == null) continue;
                state.advance(c);
                for (Map.Entry<Taxi, Integer> ride : c.rides.entrySet()) {
                    Taxi t = ride.getKey();
                    if (i < driverIds.length && driverIds[i] != 0 && driverIds[i] != t.driverId) continue;
                    locations.add(location(t, c.lat, c.lng));
                    calls.add(map("callStatus", c.status, "driverStatus", LegacyApi.settled(c, ride.getValue())));
                }
                if (c.status == State.CANCELLED) calls.add(map("callStatus", c.status, "driverStatus", 0));
            }
            return map("locations", locations, "calls", calls);
        });
        server.api("Vehicles/NearBy", req -> {
            double lat = req.number("lat", 0), lng = req.number("lng", 0);
            List<Object> locations = new ArrayList<>();
            for (Taxi t : state.nearby(lat, lng, (int) req.number("vehType", -1), 30)) locations.add(location(t, lat, lng));
            Map<String, Object> answer = map("locations", locations);
            if ("true".equals(req.param("returnVehTypes"))) {
                double[] b = Account.bounds(state);
                List<Object> areas = new ArrayList<>(), types = new ArrayList<>();
                for (State.Area a : state.seed.areas) areas.add(map("id", a.id, "name", a.name, "area", State.encode(List.of(a.points))));
                for (State.CarType c : state.seed.carTypes)
                    types.add(map("id", c.id, "desc", c.name, "imageUrl", server.url() + "Images/cartype_" + c.id + ".png",
                            "areasAllow", c.areasAllow, "areasReject", c.areasReject));
                answer.put("vehicleTypes", map("minLng", b[1], "minLat", b[0], "maxLng", b[3], "maxLat", b[2], "areas", areas, "vehicleTypes", types));
            }
            return answer;
        });
        server.api("Messages/List", req -> map("msgs", state.messages(req.user(), false)));
        server.api("Messages/Mark", req -> {
            JsonArray ids = req.json().getAsJsonArray("messageIDs");
            List<String> list = new ArrayList<>();
            if (ids != null) for (JsonElement id : ids) list.add(id.getAsString());
            LegacyApi.markRead(state, req.user(), list.toArray(new String[0]));
            return map();
        });
        server.api("Pois/Get", req -> map("fav", state.places(req.user())));
        server.api("Pois/Set", req -> {
            Place p = null;
            if (req.param("id") != null) {
                p = LegacyApi.place(state, req.user(), (int) req.number("id", 0));
                if (p == null) throw new ApiError(2, "no such place");
            }
            LegacyApi.save(state, req.user(), p, (int) req.number("lat", 0), (int) req.number("lng", 0), req.param("descr", ""), req.param("address", ""), (int) req.number("category", 0));
            return map();
        });
        server.api("Server/Centers18300", req -> {
            List<Object> centers = new ArrayList<>();
            for (State.Center c : state.seed.centers)
                centers.add(map("id", c.id, "city", c.city, "phoneno", c.phoneno, "email", c.email, "support_sms", c.support_sms,
                        "support_contact_driver", String.valueOf(c.support_contact_driver), "support_internet", c.support_internet,
                        "contact_us_url", server.url() + "Centers/" + c.id));
            return map("centers18300", centers);
        });
        server.api("Payments/ClientInfo", req -> Account.paymentInfo(state, (int) req.number("callId", -1), "true".equals(req.param("payDirect"))));
    }

    static Map<String, Object> driver(StandInServer server, Taxi t, Call c) {
        Double rated = c == null ? null : c.ratings.get(t.driverId);
        return map("driverId", t.driverId, "firstname", t.firstname, "lastname", t.lastname, "taxiNo", t.taxiNo, "taxiModel", t.model,
                "driverImageUrl", server.url() + "Images/Driver_" + t.driverId + ".png", "taxiImageUrl", server.url() + "Images/Taxi_" + t.taxiNo + ".jpg",
                "avgRateDrv", t.rating, "avgRateTaxi", t.rating, "rateForSpecificCall", rated == null ? 0 : rated);
    }

    /** Where the taxi is, with its ETA to the point. */
    static Map<String, Object> location(Taxi t, double lat, double lng) {
        return map("taxiNo", t.taxiNo, "lat", e6(t.lat), "lng", e6(t.lng), "date", State.date(t.timeStamp), "heading", t.heading,
                "vehicleStatus", State.vehicleStatus(t), "vehType", t.vehType, "eta", State.eta(t, lat, lng), "timeStamp", t.timeStamp,
                "valid", true, "polyline", State.path(t), "phoneNumber", t.phone);
    }

    static int[] ints(JsonElement array) {
        if (array == null || !array.isJsonArray()) return new int[0];
        int[] ints = new int[array.getAsJsonArray().size()];
        for (int i = 0; i < ints.length; i++) ints[i] = array.getAsJsonArray().get(i).getAsInt();
        return ints;
    }
}
