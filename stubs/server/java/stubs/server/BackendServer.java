// Stands in for the app's own backend server: a small HTTP server on this machine that answers every
// endpoint the app posts to (JSON bodies, and multipart for editProfile / editUserSearches) with the
// envelope the app reads (status, message, result). The rules behind each endpoint are in Backend.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    // JVM-wide keys: test sandboxes may load this class more than once, but only one server may bind
    // the port, and the billing switch must reach the server whichever copy of the class flips it.
    private static final String RUNNING = "stubs.server.backend";
    private static final String PAYMENTS = "stubs.server.backend.acceptPayments";
    private static final String CLOCK = "stubs.server.backend.clockAhead";
    private static final String OUTBOX = "stubs.server.backend.outbox";

    private static Backend backend;
    private static String authKey;

    private BackendServer() {
    }

    /** Starts the server on backend.host:backend.port of stub.properties; a second call does nothing. */
    public static synchronized void start() {
        if (System.getProperties().get(RUNNING) != null) return;
        Properties p = settings();
        String host = p.getProperty("backend.host", "localhost");
        int port = Integer.parseInt(p.getProperty("backend.port", "18080").trim());
        authKey = p.getProperty("backend.authKey", "");
        backend = new Backend("http://" + host + ":" + port + "/", BackendServer::payments);
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
            s.createContext("/", BackendServer::serve);
            // Started from a daemon thread, so the dispatcher thread it creates is a daemon as well
            // and a test or app run can end while the server is still up.
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            System.getProperties().put(RUNNING, s);
            System.getProperties().put(OUTBOX, (Function<String, String>) backend::lastMessage);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend stand-in could not start on " + host + ":" + port, e);
        }
    }

    public static synchronized void stop() {
        Object s = System.getProperties().remove(RUNNING);
        System.getProperties().remove(OUTBOX);
        if (s instanceof HttpServer) ((HttpServer) s).stop(0);
        backend = null;
    }

    /** Billing switch: false (the default) declines every payment; only a test's own call sets true. */
    public static void acceptPayments(boolean accept) {
        flag().set(accept);
    }

    /** Time switch: the backend's clock runs this many ms ahead (plans run out, codes expire); 0 resets it. */
    public static void clockAhead(long millis) {
        ((AtomicLong) System.getProperties().computeIfAbsent(CLOCK, k -> new AtomicLong())).set(millis);
    }

    /** The backend's "now": this machine's clock plus the time switch. */
    static long now() {
        return System.currentTimeMillis() + ((AtomicLong) System.getProperties().computeIfAbsent(CLOCK, k -> new AtomicLong())).get();
    }

    /** Last text the stand-in "sent" (SMS code, mail link, new password) to this email or mobile. */
    @SuppressWarnings("unchecked")
    public static String lastMessage(String to) {
        Object outbox = System.getProperties().get(OUTBOX);
        return outbox == null ? null : ((Function<String, String>) outbox).apply(to);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("[backend] listening; stop with Ctrl-C");
        Thread.currentThread().join();
    }

    private static boolean payments() {
        return flag().get();
    }

    private static AtomicBoolean flag() {
        return (AtomicBoolean) System.getProperties().computeIfAbsent(PAYMENTS, k -> new AtomicBoolean(false));
    }

    static Properties settings() {
        Properties p = new Properties();
        try (InputStream in = BackendServer.class.getResourceAsStream("/stub.properties")) {
            if (in != null) p.load(in);
        } catch (IOException ignored) {
            // defaults apply
        }
        return p;
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, Backend.envelope(Backend.FAIL, "Method not allowed", new JSONObject()));
                return;
            }
            if (!authKey.isEmpty() && !authKey.equals(ex.getRequestHeaders().getFirst("Authentication"))) {
                reply(ex, 401, Backend.envelope(Backend.FAIL, "Not authorised", new JSONObject()));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject in = new JSONObject();
            Map<String, byte[]> files = new HashMap<>();
            if (type.toLowerCase().startsWith("multipart/form-data")) {
                multipart(body, type, in, files);
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) in = new JSONObject(text);
            }
            JSONObject out = backend.handle(path, in, files);
            if (out == null) {
                reply(ex, 404, Backend.envelope(Backend.FAIL, "Unknown endpoint " + path, new JSONObject()));
                return;
            }
            System.out.println("[backend] " + path + " -> " + out.optInt("status"));
            reply(ex, 200, out);
        } catch (JSONException e) {
            reply(ex, 400, Backend.envelope(Backend.FAIL, "Bad request", new JSONObject()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, Backend.envelope(Backend.FAIL, "Server error", new JSONObject()));
        } finally {
            ex.close();
        }
    }

    // Plain GETs: the uploaded images, and the email verification link the stand-in "mails".
    private static void get(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("images/")) {
            byte[] img = backend.image(path.substring(7));
            if (img != null) {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, img.length);
                ex.getResponseBody().write(img);
                return;
            }
        } else if (path.equals("verifyEmail")) {
            String q = String.valueOf(ex.getRequestURI().getRawQuery());
            String token = q.startsWith("token=") ? URLDecoder.decode(q.substring(6), StandardCharsets.UTF_8) : "";
            boolean ok = backend.verifyEmailLink(token);
            byte[] page = ("<html><body>" + (ok ? "Your email address is verified." : "This link is not valid.")
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(ok ? 200 : 404, page.length);
            ex.getResponseBody().write(page);
            return;
        }
        ex.sendResponseHeaders(404, -1);
    }

    private static void reply(HttpExchange ex, int code, JSONObject out) throws IOException {
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    // multipart/form-data: text parts go to fields, parts with a filename go to files (raw bytes).
    // ISO-8859-1 maps every byte to one char, so the body can be split as text without harm.
    static void multipart(byte[] body, String contentType, JSONObject fields, Map<String, byte[]> files)
            throws JSONException {
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = attr(head, "name");
            if (name == null) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (attr(head, "filename") != null) files.put(name, bytes);
            else fields.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
