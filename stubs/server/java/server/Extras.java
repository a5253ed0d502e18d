/*
 * Stand-in server (see StandInServer): campaigns with the passenger's rank and points
 * (Campains.aspx: tp=get, credit for a trip, claim), their pages and the tutorial page, the areas'
 * polygons with their notices (calltype=polygons), registration with its referrals
 * (calltype=register, referrals) and the account update (calltype=upd_profile). Seeded from
 * stubs/server/data/extras.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.State.Call;
import server.State.User;

import static server.State.map;

class Extras {
    static void register(StandInServer server) {
        State state = server.state;
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(Extras.class.getResourceAsStream("/extras.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in extras seed", e);
        }
        // Per passenger id: points won, points spent, claimed campaign ids; and the calls credited
        Map<Integer, Integer> won = new HashMap<>(), spent = new HashMap<>();
        Map<Integer, List<Integer>> claims = new HashMap<>();
        Set<Integer> credited = new HashSet<>();
        for (Map.Entry<String, JsonElement> p : seed.getAsJsonObject("points").entrySet())
            won.put(Integer.parseInt(p.getKey()), p.getValue().getAsInt());

        server.page("Campains.aspx", req -> {
            User u = req.user();
            if (u == null) return LegacyApi.TOKEN_ERROR;
            List<Integer> mine = claims.computeIfAbsent(u.id, id -> new ArrayList<>());
            String tp = req.param("tp", "");
            if (tp.equals("credit")) {
                Call c = state.call((int) req.number("acID", 0));
                if (c == null || c.userId != u.id || c.fare <= 0 || !credited.add(c.id))
                    return map("resultCode", 1, "result", "ERROR: no finished trip to credit");
                int pts = 10 + (int) c.fare;
                won.merge(u.id, pts, Integer::sum);
                return map("resultCode", 0, "pts", pts);
            }
            if (tp.equals("claim")) {
                JsonObject c = campaign(seed, (int) req.number("id", 0));
                int total = won.getOrDefault(u.id, 0), used = spent.getOrDefault(u.id, 0), cost = Math.max(0, c == null ? 0 : c.get("pointsCost").getAsInt());
                int max = c == null || !c.has("MultiClaimMaxCount") ? 0 : c.get("MultiClaimMaxCount").getAsInt();
                int times = 0;
                for (int id : mine) if (c != null && id == c.get("id").getAsInt()) times++;
                if (c == null || !c.get("active").getAsBoolean()) return map("resultCode", 1, "result", "ERROR: no such campaign");
                if (max > 0 && times >= max) return map("resultCode", 2, "result", "ERROR: you already take part");
                if (total - used < cost || (c.has("pointsToActivate") && total < c.get("pointsToActivate").getAsInt()))
                    return map("resultCode", 3, "result", "ERROR: not enough points");
                mine.add(c.get("id").getAsInt());
                spent.put(u.id, used + cost);
                return map("resultCode", 0, "result", "OK", "points_total", total, "points_used", used + cost);
            }
            if (!tp.equals("get")) return map("resultCode", 1, "result", "ERROR: tp");
            int total = won.getOrDefault(u.id, 0);
            JsonObject rank = null;
            for (JsonElement r : seed.getAsJsonArray("ranks")) {
                JsonObject o = r.getAsJsonObject();
                if (total >= o.get("pointsMin").getAsInt() && total <= o.get("pointsMax").getAsInt()) rank = o.deepCopy();
            }
            rank.addProperty("image_url", server.url() + "Images/rank_" + rank.get("id").getAsInt() + ".png");
            JsonArray campaigns = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("campaigns")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                int id = c.get("id").getAsInt();
                JsonObject loc = (JsonObject) c.remove(req.param("lang", "en"));
                c.remove("el");
                if (loc != null) for (Map.Entry<String, JsonElement> l : loc.entrySet()) c.add(l.getKey(), l.getValue());
                c.addProperty("CampaignURL", server.url() + "Campaigns/" + id);
                c.addProperty("CampaignImg", server.url() + "Images/campaign_" + id + ".png");
                JsonArray claimed = new JsonArray();
                for (int claim : mine) if (claim == id) claimed.add(id);
                c.add("claims", claimed);
                campaigns.add(c);
            }
            return map("resultCode", 0, "rank", rank, "points_total", total, "points_used", spent.getOrDefault(u.id, 0), "campaigns", campaigns);
        });
        server.page("Campaigns/", req -> {
            JsonObject c = campaign(seed, Integer.parseInt(req.path.substring("Campaigns/".length())));
            if (c == null) return new StandInServer.Reply(404, "text/plain", "no such campaign");
            return new StandInServer.Reply(200, "text/html; charset=utf-8", "<html><body><h1>" + c.get("CampaignName").getAsString()
                    + "</h1><p>" + c.get("CampaignTerms").getAsString() + "</p></body></html>");
        });
        server.page("Tutorial/", req -> new StandInServer.Reply(200, "text/html; charset=utf-8",
                "<html><body><h1>Taxi (" + req.param("lang", "en_US") + ")</h1><p>1. Move the map to your pickup.</p>"
                        + "<p>2. Tap call.</p><p>3. Follow your taxi as it comes.</p></body></html>"));

        server.legacy("polygons", null, req -> {
            if (req.user() == null) return LegacyApi.TOKEN_ERROR;
            List<Object> polygons = new ArrayList<>();
            JsonObject notices = seed.getAsJsonObject("notices");
            for (State.Area a : state.seed.areas)
                if (notices.has(String.valueOf(a.id)))
                    polygons.add(map("id", a.id, "name", a.name, "poly", State.encode(List.of(a.points)), "message", notices.get(String.valueOf(a.id)).getAsString()));
            return map("resultCode", 0, "polygons", polygons);
        });

        server.legacy("referrals", null, req -> {
            List<Object> referrals = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("referrals")) {
                String country = e.getAsJsonObject().get("country").getAsString();
                if (country.isEmpty() || country.equalsIgnoreCase(req.param("country", "")))
                    referrals.add(map("id", e.getAsJsonObject().get("id").getAsInt(), "name", e.getAsJsonObject().get("name").getAsString()));
            }
            return map("resultCode", 0, "referrals", referrals);
        });

        server.legacy("register", null, req -> {
            String prefix = req.param("prefix", ""), phone = req.param("phone", "");
            if (prefix.isEmpty() || phone.isEmpty() || req.param("password", "").isEmpty())
                return map("resultCode", 1, "result", "ERROR: phone and password are needed");
            if (byPhone(state, prefix, phone) != null) return map("resultCode", 2, "result", "ERROR: this phone is already registered");
            User u = new User();
            u.id = state.nextId();
            u.token = "tok-" + UUID.randomUUID();
            u.password = req.param("password");
            u.currency = "EUR";
            u.address = "";
            u.city = "";
            details(u, req, "phone");
            state.seed.users.add(u);
            return map("resultCode", 0, "result", "OK", "userID", u.id);
        });

        server.legacy("upd_profile", null, req -> {
            User u = req.user();
            if (u == null) return LegacyApi.TOKEN_ERROR;
            User other = byPhone(state, req.param("prefix", u.prefix), req.param("mobile", u.phone));
            if (other != null && other != u) return map("resultCode", 2, "result", "ERROR: this phone is already registered");
            details(u, req, "mobile");
            return map("resultCode", 0, "result", "OK");
        });
    }

    /** Names, e-mail, phone and country from the request, keeping what it leaves out. */
    static void details(User u, StandInServer.Req req, String phone) {
        u.firstname = req.param("fname", u.firstname == null ? "" : u.firstname);
        u.surname = req.param("sname", u.surname == null ? "" : u.surname);
        u.email = req.param("email", u.email == null ? "" : u.email);
        u.prefix = req.param("prefix", u.prefix);
        u.phone = req.param(phone, u.phone);
        u.countryCode = req.param("country", u.countryCode == null ? "GR" : u.countryCode).toUpperCase(Locale.US);
        u.country = new Locale("", u.countryCode).getDisplayCountry(Locale.US);
    }

    static User byPhone(State state, String prefix, String phone) {
        for (User u : state.seed.users) if (u.prefix.equals(prefix) && u.phone.equals(phone)) return u;
        return null;
    }

    static JsonObject campaign(JsonObject seed, int id) {
        for (JsonElement e : seed.getAsJsonArray("campaigns"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }
}
