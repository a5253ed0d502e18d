/*
 * Stand-in server (see StandInServer): login with the passenger's profile and ServerInfo,
 * forgotten password, payment information, Braintree (its pay refused unless a test sets
 * State.billingPays), and the pictures and centre pages.
 *
 * Login: GET <server_url><postfix_url>?calltype=login&prefix=<+30>&phone=<number>&pass=<MD5 of
 * the password>[&lang=..&gcm=..] answers {error:0, result:"OK", resultCode:0, token, info{...},
 * ServerInfo{...}} (plus calls_boundaries when the newer API is on), or error/resultCode 1.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import server.State.Call;
import server.State.User;

import static server.State.map;

class Account {
    static void register(StandInServer server) {
        State state = server.state;
        server.legacy("login", null, req -> {
            for (User u : state.seed.users)
                if (u.prefix.equals(req.param("prefix")) && u.phone.equals(req.param("phone")) && md5(u.password).equalsIgnoreCase(req.param("pass", "")))
                    return profile(state, u);
            return map("error", 1, "result", "ERROR: wrong phone or password", "resultCode", 1);
        });
        server.legacy("forgotV2", null, req -> {
            for (User u : state.seed.users)
                if (u.prefix.equals(req.param("prefix")) && u.phone.equals(req.param("phone"))) {
                    u.resetRequests++;
                    return map("resultCode", 0, "result", "OK: a new password was sent to " + ("true".equals(req.param("email")) ? u.email : u.prefix + u.phone));
                }
            return map("resultCode", 1, "result", "ERROR: no passenger with this phone");
        });
        server.legacy("get_payment_info2", null, req -> map("resultCode", 0, "paymentsURL", server.url() + "Payments"));
        server.legacy("payment_info", null, req -> {
            User u = req.user();
            if (u == null) return map("resultCode", 1, "result", "ERROR: token");
            return paymentInfo(state, (int) req.number("callid", -1), "1".equals(req.param("direct")));
        });
        server.legacy("braintree", "client_token", req -> req.user() == null ? map("resultCode", 1, "result", "ERROR: token")
                : map("resultCode", 0, "BrainTree_ClientID", "standin-client-" + req.user().id));
        server.legacy("braintree", "pay", req -> {
            Call c = state.call((int) req.number("callID", 0));
            if (c == null || !state.billingPays || req.param("nonce", "").isEmpty() || req.number("amount", 0) <= 0)
                return map("resultCode", 1, "result", "ERROR: payment refused");
            c.paymentStatus = 1;
            return map("resultCode", 0, "result", "OK", "transaction", "tr" + c.id, "amount", req.number("amount", 0));
        });
        server.page("Images/", req -> picture(req.path));
        server.page("Centers/", req -> {
            for (State.Center c : state.seed.centers)
                if (req.path.equals("Centers/" + c.id))
                    return new StandInServer.Reply(200, "text/html; charset=utf-8", "<html><body><h1>" + c.city + "</h1><p>" + c.phoneno + "</p><p>" + c.email + "</p></body></html>");
            return new StandInServer.Reply(404, "text/plain", "no such centre");
        });
    }

    /** The login answer. The newer API names some profile fields differently. */
    static Map<String, Object> profile(State state, User u) {
        boolean newApi = state.server.newApi;
        double[] b = bounds(state);
        Map<String, Object> info = map("userID", u.id, "email", u.email, "pass", md5(u.password),
                newApi ? "firstname" : "fname", u.firstname, newApi ? "surname" : "sname", u.surname,
                "address", u.address, "city", u.city, "country", u.country, "countryCode", u.countryCode,
                "mobile", u.phone, "serverid", 1, "dateReg", "2020-01-01T00:00:00", "activated", true, "canceledCalls", 0,
                "dateLastCall", "", "userComment", "", "user_type", 0,
                "geoX", state.seed.settings.get("DefaultGeoX").getAsInt(), "geoY", state.seed.settings.get("DefaultGeoY").getAsInt(),
                "DateTimeFormat", "dd/MM/yyyy HH:mm", newApi ? "distanceUnits" : "DistanceUnits", "km", "Currency", u.currency,
                "CallCenterGetCost", true, "promoCode", "", "google_key", "standin-google-key",
                newApi ? "allowCallsForSelectDrivers" : "allow_calls_for_select_drivers", true,
                newApi ? "allowCallsForFavorDrivers" : "allow_calls_for_favor_drivers", true);
        Map<String, Object> profile = map("error", 0, "result", "OK", "resultCode", 0, "token", u.token, "info", info, "ServerInfo", state.serverInfo());
        if (newApi) profile.put("calls_boundaries", map("north", b[2], "west", b[1], "east", b[3], "south", b[0]));
        else info.put("calls_boundaries", map("North", b[2], "West", b[1], "East", b[3], "South", b[0]));
        return profile;
    }

    /** South, west, north, east of the areas served. */
    static double[] bounds(State state) {
        double[] b = {90, 180, -90, -180};
        for (State.Area a : state.seed.areas)
            for (double[] p : a.points) {
                b[0] = Math.min(b[0], p[0]);
                b[1] = Math.min(b[1], p[1]);
                b[2] = Math.max(b[2], p[0]);
                b[3] = Math.max(b[3], p[1]);
            }
        return b;
    }

    /**
     * What the passenger owes for a call: the fare once the trip is done and unpaid (0 when the
     * driver is paid directly), -1 before there is a call; and the ways to pay.
     */
    static Map<String, Object> paymentInfo(State state, int callId, boolean payDirect) {
        Call c = state.call(callId);
        if (c != null && payDirect) c.payDirect = true;
        double cost = c == null ? -1 : (c.fare > 0 && c.paymentStatus == 0 ? c.fare : 0);
        List<Map<String, Object>> types = new ArrayList<>();
        types.add(map("id", 0, "drvType", 0, "desc", "Cash", "payInApp", false));
        types.add(map("id", 1, "drvType", 4, "desc", "Card", "payInApp", true));
        return map("resultCode", 0, "cost", cost, "paymentsURL", state.server.url() + "Payments", "method", c != null && c.payDirect ? "direct" : "card",
                "area", state.seed.centers.get(0).city, "supportsPairAndPay", false, "paytypes", types);
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain square picture whose colour comes from its name. */
    static byte[] picture(String name) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
