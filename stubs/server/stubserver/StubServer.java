/*
 * Stand-in for the app's backend (the REST API, the payment gateway and the report server),
 * which can't be had here. Plain Java on the JDK's HttpServer with an in-memory store filled
 * from seed.json. It serves three bases on 127.0.0.1: api/ (the web API), pg/ (the payment
 * gateway, answering unpaid) and report/ (report pages as small PDFs).
 * Start it alone with: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 18080;

    /** A route's work: returns a JSONObject (200), null (204) or a Reply. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An answer with a status other than 200, or bytes that are not JSON. */
    public static class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        public Reply(int status, JSONObject body) {
            this(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** An error answered as {"Message": ...} with its status. */
    public static class ApiError extends RuntimeException {
        final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Route {
        final String method;
        final String base;
        final String[] segments;
        final boolean auth;
        final Handler handler;

        Route(String method, String base, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.base = base;
            this.segments = pattern.split("/");
            this.auth = auth;
            this.handler = handler;
        }
    }

    static class Session {
        final int userId;
        final long expiresAt;

        Session(int userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Every record lives only in this in-memory Store, which start() and reset() reload from the
     * seed files, so nothing written through the routes outlasts the process.
     */
    public final Store store = new Store();
    /** Setting: how long a login token lives (system property stub.tokenSeconds). */
    public long tokenLifetimeMillis = Long.getLong("stub.tokenSeconds", 3600L) * 1000L;
    /** Setting: whether the payment gateway settles charges; it answers unpaid unless a test sets it. */
    public boolean gatewayPays = false;

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** How many times each "METHOD /path" has been answered since the last reset. */
    private final Map<String, Integer> served = new ConcurrentHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final int port;
    private HttpServer http;

    public StubServer(int port) {
        this.port = port;
        Shell.register(this);
        Lookups.register(this);
        Carriers.register(this);
        Drivers.register(this);
        Runs.register(this);
        TimeCards.register(this);
        RunAds.register(this);
        Gateway.register(this);
        Reports.register(this);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = new StubServer(port);
        server.start();
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ (api/, pg/, report/)");
    }

    public void start() throws IOException {
        store.load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** Puts the store back to the seed and drops every session. */
    public void reset() {
        store.load();
        sessions.clear();
        served.clear();
        gatewayPays = false;
        tokenLifetimeMillis = Long.getLong("stub.tokenSeconds", 3600L) * 1000L;
    }

    public void api(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "api", pattern, true, handler));
    }

    public void publicApi(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "api", pattern, false, handler));
    }

    public void gateway(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "pg", pattern, false, handler));
    }

    public void report(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "report", pattern, false, handler));
    }

    public int served(String request) {
        return served.getOrDefault(request, 0);
    }

    String newToken(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(userId, System.currentTimeMillis() + tokenLifetimeMillis));
        return token;
    }

    /** Ends every session's lifetime now, as if the tokens had expired. */
    public void expireTokens() {
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            e.setValue(new Session(e.getValue().userId, 0));
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (ApiError e) {
            reply = new Reply(e.status, Json.obj("Message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, Json.obj("Message", "An error has occurred. " + e));
        }
        if (reply instanceof Shell.TokenReply) {
            exchange.getResponseHeaders().set("Token", ((Shell.TokenReply) reply).token);
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
        served.merge(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), 1, Integer::sum);
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String rawPath = exchange.getRequestURI().getRawPath();
        List<String> parts = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                parts.add(Request.decode(s));
            }
        }
        if (parts.isEmpty()) {
            throw new ApiError(404, "No resource at " + rawPath);
        }
        String base = parts.remove(0);
        String method = exchange.getRequestMethod();
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!route.base.equals(base) || route.segments.length != parts.size()) {
                continue;
            }
            Map<String, String> params = new java.util.HashMap<>();
            if (!matches(route.segments, parts, params)) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            Request request = new Request(this, exchange, params, readAll(exchange.getRequestBody()));
            if (route.auth) {
                authenticate(request);
            }
            // one request at a time, holding the store: what a reader of the store sees is
            // never a record half-way through a request
            Object result;
            synchronized (store) {
                result = route.handler.handle(request);
            }
            if (result == null) {
                return new Reply(204, new byte[0], null);
            }
            if (result instanceof Reply) {
                return (Reply) result;
            }
            return new Reply(200, (JSONObject) result);
        }
        if (pathKnown) {
            throw new ApiError(405, "The requested resource does not support http method '" + method + "'.");
        }
        throw new ApiError(404, "No HTTP resource was found that matches the request URI '" + rawPath + "'.");
    }

    private static boolean matches(String[] segments, List<String> parts, Map<String, String> params) {
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            if (seg.startsWith("{")) {
                params.put(seg.substring(1, seg.length() - 1), parts.get(i));
            } else if (!seg.equalsIgnoreCase(parts.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void authenticate(Request request) {
        String header = request.header("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Session session = sessions.get(token);
        if (session == null) {
            throw new ApiError(401, "Authorization has been denied for this request.");
        }
        if (session.expiresAt < System.currentTimeMillis()) {
            throw new ApiError(440, "Session expired.");
        }
        request.user = store.find("users", session.userId);
        if (request.user == null) {
            throw new ApiError(401, "Authorization has been denied for this request.");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The list reply the app pages through: Items plus previous/next Links with absolute Hrefs. */
    static JSONObject page(Request request, List<JSONObject> all, String path) {
        int pageNumber = Math.max(1, request.queryInt("pageNumber", 1));
        int pageSize = Math.max(1, request.queryInt("pageSize", 5));
        JSONArray items = new JSONArray();
        for (int i = (pageNumber - 1) * pageSize; i < all.size() && i < pageNumber * pageSize; i++) {
            items.put(all.get(i));
        }
        JSONArray links = new JSONArray();
        if (pageNumber > 1) {
            links.put(Json.obj("Rel", "previousPage",
                    "Href", request.apiUrl(path + "?pageNumber=" + (pageNumber - 1) + "&pageSize=" + pageSize)));
        }
        if (pageNumber * pageSize < all.size()) {
            links.put(Json.obj("Rel", "nextPage",
                    "Href", request.apiUrl(path + "?pageNumber=" + (pageNumber + 1) + "&pageSize=" + pageSize)));
        }
        return Json.obj("Items", items, "Links", links, "TotalCount", all.size());
    }
}
