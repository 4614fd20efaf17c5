// Stands in for Google's map web services that the app calls (geocoding both ways, place
// autocomplete, directions) and for the store's app-details page that the update check reads.
// Every answer is computed from the place table places.json; the port and the published version
// come from stub.properties (system properties of the same names override them).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class GoogleServer {
    /** Roads are longer than the straight line; the city average speed gives the duration. */
    static final double ROAD_FACTOR = 1.3, SPEED_MPS = 30 / 3.6;
    private static final Properties PROPS = new Properties();
    private static final String[][] ABBR = {{"Street", "St"}, {"Road", "Rd"}, {"Avenue", "Ave"},
            {"Drive", "Dr"}, {"Boulevard", "Blvd"}};
    private static final List<Place> PLACES = new ArrayList<>();
    private static final String RUNNING = "google.stub.running", VERSION = "store.current_version";
    private static String[] state, country;
    private static HttpServer server;

    private GoogleServer() {
    }

    /** One row of the place table. */
    record Place(String id, String name, String number, String route, String suburb, String postcode, String type,
                 String address, double lat, double lng) {
    }

    /** Android's org.json exception is checked, so answers are built outside lambdas. */
    private interface Api {
        JSONObject answer(Map<String, String> q) throws JSONException;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Google web-service stand-in on http://localhost:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    /** Once per JVM: a class loader of its own (as in a test sandbox) finds the port already served. */
    public static synchronized void start() {
        if (server != null || Boolean.getBoolean(RUNNING)) return;
        PLACES.clear();
        try (InputStream p = GoogleServer.class.getResourceAsStream("/stub.properties");
             InputStream t = GoogleServer.class.getResourceAsStream("/places.json")) {
            if (p != null) PROPS.load(p);
            JSONObject table = new JSONObject(new String(t.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray a = table.getJSONArray("places");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                PLACES.add(new Place("place-" + i, o.getString("name"), o.getString("number"), o.getString("route"),
                        o.getString("suburb"), o.getString("postcode"), o.getString("type"), o.getString("address"),
                        o.getDouble("lat"), o.getDouble("lng")));
            }
            JSONArray st = table.getJSONArray("state"), co = table.getJSONArray("country");
            state = new String[]{st.getString(0), st.getString(1)};
            country = new String[]{co.getString(0), co.getString(1)};
            int port = Integer.parseInt(setting("google.port", "18081"));
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            route(s, "/maps/api/geocode/json", GoogleServer::geocode);
            route(s, "/maps/api/place/autocomplete/json", GoogleServer::autocomplete);
            route(s, "/maps/api/directions/json", GoogleServer::directions);
            s.createContext("/store/apps/details", GoogleServer::store);
            Thread starter = new Thread(s::start); // its dispatcher thread inherits daemon: no JVM is held open
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.setProperty(RUNNING, "true");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("places.json: " + e, e);
        }
    }

    /** The version the store page publishes (kept as a system property, seen by every class loader). */
    public static void setStoreVersion(String version) {
        if (version == null) System.clearProperty(VERSION);
        else System.setProperty(VERSION, version);
    }

    static String setting(String key, String def) {
        return System.getProperty(key, PROPS.getProperty(key, def));
    }

    /**
     * Every request here is answered without checking a key parameter, so a missing or wrong API
     * key still gets results, whereas Google's web services turn such a request down with status
     * REQUEST_DENIED.
     */
    private static void route(HttpServer s, String path, Api api) {
        s.createContext(path, ex -> {
            try {
                send(ex, 200, "application/json; charset=UTF-8", api.answer(query(ex)).toString());
            } catch (Exception e) {
                send(ex, 500, "application/json; charset=UTF-8", "{\"status\": \"UNKNOWN_ERROR\"}");
            }
        });
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String part : q.split("&")) {
            int i = part.indexOf('=');
            m.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- geocoding: address= forward (best matches by name or address), latlng= reverse (nearest)
    static JSONObject geocode(Map<String, String> q) throws JSONException {
        JSONArray results = new JSONArray();
        String status = "OK";
        if (q.containsKey("latlng")) {
            // Reverse geocoding here always gives exactly one result, the nearest row of the place
            // table however far away it lies, whereas Google usually returns several results at
            // different levels (street address, suburb, region).
            double[] at = latLng(q.get("latlng"));
            if (at == null) status = "INVALID_REQUEST";
            else results.put(result(nearest(at)));
        } else if (q.containsKey("address")) {
            String text = norm(q.get("address"));
            int best = PLACES.stream().mapToInt(p -> score(p, text)).max().orElse(0);
            for (Place p : PLACES) if (best > 0 && score(p, text) == best && results.length() < 5) results.put(result(p));
        } else status = "INVALID_REQUEST";
        if (status.equals("OK") && results.length() == 0) status = "ZERO_RESULTS";
        return new JSONObject().put("results", results).put("status", status);
    }

    /** 3: the text is the name, the address or "name, address"; 2: it holds one; 1: one holds it. */
    private static int score(Place p, String text) {
        String n = norm(p.name), a = norm(p.address);
        if (text.isEmpty()) return 0;
        if (text.equals(n) || text.equals(a) || text.equals(n + " " + a)) return 3;
        if (text.contains(n) || text.contains(a)) return 2;
        return n.contains(text) || a.contains(text) ? 1 : 0;
    }

    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static JSONObject result(Place p) throws JSONException {
        String shortRoute = p.route;
        for (String[] a : ABBR) if (p.route.endsWith(" " + a[0])) shortRoute = p.route.replaceAll(a[0] + "$", a[1]);
        JSONArray c = new JSONArray();
        c.put(component(p.name, p.name, p.type, "point_of_interest", "establishment"));
        if (!p.number.isEmpty()) c.put(component(p.number, p.number, "street_number"));
        c.put(component(p.route, shortRoute, "route"));
        c.put(component(p.suburb, p.suburb, "locality", "political"));
        c.put(component(state[0], state[1], "administrative_area_level_1", "political"));
        c.put(component(country[0], country[1], "country", "political"));
        c.put(component(p.postcode, p.postcode, "postal_code"));
        double[] at = {p.lat, p.lng};
        // location_type is always ROOFTOP and the viewport is a fixed square 0.00135 degrees
        // either side of the point in this stub, while Google varies both with how precisely the
        // address was matched.
        JSONObject viewport = new JSONObject().put("northeast", loc(at[0] + 0.00135, at[1] + 0.00135))
                .put("southwest", loc(at[0] - 0.00135, at[1] - 0.00135));
        return new JSONObject().put("address_components", c).put("formatted_address", p.address)
                .put("geometry", new JSONObject().put("location", loc(at[0], at[1]))
                        .put("location_type", "ROOFTOP").put("viewport", viewport))
                .put("place_id", p.id).put("types", types(p));
    }

    private static JSONArray types(Place p) {
        return new JSONArray().put(p.type).put("point_of_interest").put("establishment");
    }

    private static JSONObject component(String longName, String shortName, String... types) throws JSONException {
        JSONArray t = new JSONArray();
        for (String type : types) t.put(type);
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", t);
    }

    // ---- place autocomplete: places whose name or address contain the input
    static JSONObject autocomplete(Map<String, String> q) throws JSONException {
        String input = q.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        JSONArray predictions = new JSONArray();
        List<Place> byName = new ArrayList<>(PLACES); // places named with the input come first
        byName.sort(Comparator.comparing(p -> !p.name.toLowerCase(Locale.ROOT).contains(input)));
        if (!input.isEmpty()) for (Place p : byName) {
            String name = p.name, address = p.address, description = name + ", " + address;
            int at = description.toLowerCase(Locale.ROOT).indexOf(input);
            if (at < 0 || predictions.length() == 5) continue;
            int inName = name.toLowerCase(Locale.ROOT).indexOf(input);
            JSONArray terms = new JSONArray();
            int offset = 0;
            for (String term : description.split(", ")) {
                terms.put(new JSONObject().put("offset", offset).put("value", term));
                offset += term.length() + 2;
            }
            predictions.put(new JSONObject().put("description", description)
                    .put("matched_substrings", new JSONArray().put(match(at, input.length())))
                    .put("place_id", p.id)
                    .put("structured_formatting", new JSONObject().put("main_text", name)
                            .put("main_text_matched_substrings", inName < 0 ? new JSONArray()
                                    : new JSONArray().put(match(inName, input.length())))
                            .put("secondary_text", address))
                    .put("terms", terms)
                    .put("types", types(p)));
        }
        String status = input.isEmpty() ? "INVALID_REQUEST" : predictions.length() == 0 ? "ZERO_RESULTS" : "OK";
        return new JSONObject().put("predictions", predictions).put("status", status);
    }

    private static JSONObject match(int offset, int length) throws JSONException {
        return new JSONObject().put("length", length).put("offset", offset);
    }

    // ---- directions: one route along a gentle curve, distance and time from the coordinates
    static JSONObject directions(Map<String, String> q) throws JSONException {
        // Origin and destination must both be "lat,lng" text here, so a place name or address
        // gives NOT_FOUND, whereas Google geocodes such text first; other parameters such as mode
        // or waypoints are ignored.
        double[] a = latLng(q.get("origin")), b = latLng(q.get("destination"));
        JSONArray routes = new JSONArray();
        if (a == null || b == null) return new JSONObject().put("routes", routes).put("status", "NOT_FOUND");
        // The route is a fixed curve of nine points, bowed sideways by up to 0.15 of the span at
        // its middle, rather than a path along roads, and the leg carries no steps array, which
        // Google's legs do.
        List<double[]> path = new ArrayList<>();
        double dLat = b[0] - a[0], dLng = b[1] - a[1];
        int steps = a[0] == b[0] && a[1] == b[1] ? 0 : 8;
        for (int k = 0; k <= steps; k++) {
            double t = steps == 0 ? 0 : (double) k / steps, bend = 0.15 * Math.sin(Math.PI * t);
            path.add(new double[]{a[0] + t * dLat - bend * dLng, a[1] + t * dLng + bend * dLat});
        }
        double[] ne = {-90, -180}, sw = {90, 180};
        for (double[] p : path) for (int i = 0; i < 2; i++) {
            ne[i] = Math.max(ne[i], p[i]);
            sw[i] = Math.min(sw[i], p[i]);
        }
        // Distance is the straight-line distance times 1.3, and the time assumes 30 km/h, where
        // Google measures both along actual roads: 10 km in a straight line gives 13000 m, shown
        // as "13.0 km", and 1560 s, shown as "26 mins".
        long m = Math.round(metres(a, b) * ROAD_FACTOR), s = Math.round(m / SPEED_MPS);
        long mins = Math.max(1, Math.round(s / 60.0));
        String time = (mins >= 60 ? mins / 60 + (mins >= 120 ? " hours " : " hour ") : "")
                + (mins % 60 == 0 && mins >= 60 ? "" : mins % 60 + (mins % 60 == 1 ? " min" : " mins"));
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("text", m < 1000 ? m + " m"
                        : String.format(Locale.US, m < 100000 ? "%.1f km" : "%.0f km", m / 1000.0)).put("value", m))
                .put("duration", new JSONObject().put("text", time.trim()).put("value", s))
                .put("start_location", loc(a[0], a[1])).put("end_location", loc(b[0], b[1]));
        routes.put(new JSONObject().put("bounds", new JSONObject().put("northeast", loc(ne[0], ne[1]))
                        .put("southwest", loc(sw[0], sw[1])))
                .put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(path))));
        return new JSONObject().put("routes", routes).put("status", "OK");
    }

    /** Google's encoded polyline: 1e-5 degree deltas, zig-zag signed, 5-bit chunks plus 63. */
    static String encode(List<double[]> path) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            chunk(sb, lat - lastLat);
            chunk(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void chunk(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }

    // ---- store app-details page: "Current Version" label with the published version beside it
    private static void store(HttpExchange ex) throws IOException {
        String id = query(ex).get("id");
        if (!setting("store.package", "com.app.bestride").equals(id)) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>We're sorry, the requested URL was not found.</body></html>");
            return;
        }
        String version = setting(VERSION, "1.8");
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + id + "</title></head><body>"
                + "<h1>" + id + "</h1><h2>Additional Information</h2>"
                + "<div class=\"info\"><div class=\"label\">Current Version</div><span class=\"value\">" + version + "</span></div>"
                + "</body></html>");
    }

    private static Place nearest(double[] at) {
        return PLACES.stream().min(Comparator.comparingDouble(p -> metres(at, new double[]{p.lat, p.lng}))).orElseThrow();
    }

    private static double[] latLng(String s) {
        try {
            String[] v = s.split(",");
            double lat = Double.parseDouble(v[0].trim()), lng = Double.parseDouble(v[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JSONObject loc(double lat, double lng) throws JSONException {
        return new JSONObject().put("lat", Math.round(lat * 1e7) / 1e7).put("lng", Math.round(lng * 1e7) / 1e7);
    }

    /** Great-circle (haversine) distance in metres. */
    static double metres(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
