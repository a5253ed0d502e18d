/*
 * Stand-in for the taxi company's server, which can't be had here: a small HTTP server (JDK
 * com.sun.net.httpserver) that answers the app's requests from in-memory state seeded from
 * stubs/server/data/standin.json. Routes.java lists the files that register its endpoints.
 *
 * Start: StandInServer.start(port, newApi) (port 0 = any free port), or from the command line
 *   java -cp target/test-classes:<deps> server.StandInServer [port] [legacy|new]
 * With newApi false it serves only the legacy API (its ServerInfo has an empty api_url).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {
    /** Answers a request; returns a String (text), byte[] (PNG), Reply, or an object sent as JSON. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A reply with its own status and content type. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** An error of the newer API: answered as {"errorCode": code, "errorMessage": message}. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final State state;
    public final boolean newApi;
    private final HttpServer http;
    private final Map<String, Handler> legacy = new HashMap<>();
    private final Map<String, Handler> api = new HashMap<>();
    private final Map<String, Handler> pages = new LinkedHashMap<>();

    private StandInServer(int port, boolean newApi) throws IOException {
        this.newApi = newApi;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        state = State.seed(this);
        http.createContext("/", this::exchange);
        Routes.register(this);
    }

    public static StandInServer start(int port, boolean newApi) throws IOException {
        StandInServer server = new StandInServer(port, newApi);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's own address, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A legacy request on the postfix page: calltype, and tp when the calltype has several. */
    public void legacy(String calltype, String tp, Handler handler) {
        legacy.put(tp == null ? calltype : calltype + "/" + tp, handler);
    }

    /** A request of the newer API, POSTed to api_url + path. */
    public void api(String path, Handler handler) {
        api.put(path, handler);
    }

    /** Any other page, by the start of its path (e.g. "UserDriverFav.aspx", "Images/"). */
    public void page(String prefix, Handler handler) {
        pages.put(prefix, handler);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            Req req = new Req(this, exchange);
            synchronized (state) {
                answer = dispatch(req);
            }
        } catch (ApiError e) {
            answer = State.map("errorCode", e.code, "errorMessage", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Reply(500, "text/plain", String.valueOf(e));
        }
        Reply reply;
        if (answer instanceof Reply) reply = (Reply) answer;
        else if (answer instanceof byte[]) reply = new Reply(200, "image/png", "");
        else if (answer instanceof String) reply = new Reply(200, "text/plain; charset=utf-8", (String) answer);
        else reply = new Reply(200, "application/json; charset=utf-8", new Gson().toJson(answer));
        byte[] body = answer instanceof byte[] ? (byte[]) answer : reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object dispatch(Req req) throws Exception {
        String path = req.path;
        if (path.equals(state.postfix())) {
            String calltype = req.param("calltype");
            Handler handler = legacy.get(calltype + "/" + req.param("tp"));
            if (handler == null) handler = legacy.get(calltype);
            if (handler != null) return handler.handle(req);
        } else if (path.startsWith("api/")) {
            Handler handler = newApi ? api.get(path.substring(4)) : null;
            if (handler != null) {
                if (!path.equals("api/Token") && req.user() == null)
                    return new Reply(401, "text/plain", "unknown access token");
                return State.map("errorCode", 0, "errorMessage", "", "response", handler.handle(req));
            }
        } else {
            for (Map.Entry<String, Handler> page : pages.entrySet())
                if (path.startsWith(page.getKey())) return page.getValue().handle(req);
        }
        return new Reply(404, "text/plain", "no such request: " + req.query);
    }

    /** A request: its path (without the leading "/"), query parameters and body. */
    public static class Req {
        public final String path;
        public final String query;
        public final String method;
        public final String body;
        private final Map<String, String> params = new HashMap<>();
        private final StandInServer server;
        private final String authorization;

        Req(StandInServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            path = exchange.getRequestURI().getPath().substring(1);
            query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            method = exchange.getRequestMethod();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        /** A query parameter, or a member of a JSON body; null when absent. */
        public String param(String name) {
            if (params.containsKey(name)) return params.get(name);
            JsonObject json = json();
            return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
        }

        public String param(String name, String fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        public double number(String name, double fallback) {
            String value = param(name);
            try {
                return value == null || value.isEmpty() ? fallback : Double.parseDouble(value.replace(',', '.'));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The JSON body ({} when there is none). */
        public JsonObject json() {
            if (body.isEmpty() || !body.trim().startsWith("{")) return new JsonObject();
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** The JSON body read as a class of the handler. */
        public <T> T json(Class<T> type) {
            return new Gson().fromJson(body.isEmpty() ? "{}" : body, type);
        }

        /** The passenger: by the access token of the newer API, else by the "token" parameter. */
        public State.User user() {
            if (path.startsWith("api/"))
                return authorization == null ? null : server.state.accessTokens.get(authorization.replace("Bearer ", ""));
            return server.state.userByToken(param("token"));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        boolean newApi = args.length < 2 || args[1].equals("new");
        StandInServer server = start(port, newApi);
        System.out.println("Stand-in server at " + server.url() + (newApi ? " (legacy and new API)" : " (legacy API only)"));
    }
}
