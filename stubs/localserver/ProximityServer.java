// Stand-in for the ZenveBex proximity backend (app manager, places, traces, pads and opt-out page), which can't be had here.
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves, under /api/v1.0/: GET application/configuration and application/places (Signature
 * authorization), POST traces/batch and adv (Basic authorization); and the browser pages /optout,
 * /media/NAME.png|.mp4 and /pages/NAME. Answers from localserver/proximity.json and what it was
 * sent; traces, adv requests and opt-outs are kept in memory.
 */
public final class ProximityServer {

    private static final String API = "/api/v1.0/";
    private static final Type MAP = new TypeToken<Map<String, Object>>() { }.getType();

    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final JsonObject data;
    private final Map<String, String> secrets = new HashMap<>();   // apiKey -> secret
    private final Map<String, String> bundles = new HashMap<>();   // apiKey -> bundleId (optional)
    private final List<Map<String, Object>> traces = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<Map<String, Object>> advRequests = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<Map<String, Object>> optouts = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Map<String, Integer> rotation = new HashMap<>(); // ruleId -> times served

    private ProximityServer(HttpServer server, ExecutorService executor, JsonObject data) {
        this.server = server;
        this.executor = executor;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            secrets.put(str(app, "apiKey"), str(app, "secret"));
            bundles.put(str(app, "apiKey"), str(app, "bundleId"));
        }
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ProximityServer start(int port) throws IOException {
        JsonObject data;
        InputStream in = ProximityServer.class.getResourceAsStream("/localserver/proximity.json");
        if (in == null) {
            throw new IOException("localserver/proximity.json not on the class path");
        }
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "proximity-server");
            t.setDaemon(true);
            return t;
        });
        final ProximityServer s = new ProximityServer(http, executor, data);
        http.createContext("/", ex -> {
            try {
                s.handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                s.send(ex, 500, "application/json", error("internal error: " + t));
            } finally {
                ex.close();
            }
        });
        http.setExecutor(executor);
        http.start();
        return s;
    }

    /** The app manager URL the SDK reads from the system property zenvebex.server. */
    public String configurationEndpoint() {
        return base + API;
    }

    /** http://127.0.0.1:PORT */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The traces received, each as sent (whole numbers as Long, others as Double). */
    public List<Map<String, Object>> traces() {
        synchronized (traces) {
            return new ArrayList<>(traces);
        }
    }

    /** The adv request bodies received, in order. */
    public List<Map<String, Object>> advRequests() {
        synchronized (advRequests) {
            return new ArrayList<>(advRequests);
        }
    }

    /** Valid opt-outs: apiKey, installationId, gaid, campaignId, ruleId, placeId, location, ts. */
    public List<Map<String, Object>> optouts() {
        synchronized (optouts) {
            return new ArrayList<>(optouts);
        }
    }

    public static void main(String[] args) throws Exception {
        final ProximityServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.configurationEndpoint());
        System.out.println("Run the app with -Dzenvebex.server=" + s.configurationEndpoint());
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] bodyBytes = readAll(ex.getRequestBody());
        String body = new String(bodyBytes, StandardCharsets.UTF_8);

        if (path.startsWith(API)) {
            String route = method + " " + path.substring(API.length());
            boolean signature = route.startsWith("GET application/");
            boolean basic = route.equals("POST traces/batch") || route.equals("POST adv");
            if (!signature && !basic) {
                send(ex, 404, "application/json", error("no such endpoint: " + route));
                return;
            }
            String apiKey = signature ? checkSignature(ex, body) : checkBasic(ex);
            if (apiKey == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", signature ? "Signature" : "Basic realm=\"proximity\"");
                send(ex, 401, "application/json", error("invalid or missing authorization"));
                return;
            }
            switch (route) {
                case "GET application/configuration":
                    configuration(ex, apiKey, query);
                    return;
                case "GET application/places":
                    places(ex, query);
                    return;
                case "POST traces/batch":
                    traces(ex, body);
                    return;
                case "POST adv":
                    adv(ex, apiKey, body);
                    return;
                default:
                    send(ex, 404, "application/json", error("no such endpoint: " + route));
                    return;
            }
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(ex, 405, "text/plain", "method not allowed");
        } else if (path.equals("/optout")) {
            optout(ex, query);
        } else if (path.startsWith("/media/")) {
            media(ex, path.substring("/media/".length()));
        } else if (path.startsWith("/pages/")) {
            page(ex, path.substring("/pages/".length()), query);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    // ---- authorization (as remote.Client builds it) ----

    /**
     * "Authorization: Signature apiKey:ts:hex" with hex = hmacSha256(secret,
     * ts:apiKey:METHOD:target:body), target the request line's target. Returns the api key or null.
     */
    private String checkSignature(HttpExchange ex, String body) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Signature ")) {
            return null;
        }
        String value = header.substring("Signature ".length()).trim();
        int last = value.lastIndexOf(':');
        int middle = last > 0 ? value.lastIndexOf(':', last - 1) : -1;
        if (middle <= 0) {
            return null;
        }
        String apiKey = value.substring(0, middle);
        String ts = value.substring(middle + 1, last);
        String secret = secrets.get(apiKey);
        if (secret == null || !ts.matches("\\d+")) {
            return null;
        }
        String target = ex.getRequestURI().toString();
        String payload = ts + ":" + apiKey + ":" + ex.getRequestMethod() + ":" + target + ":" + body;
        return same(hmacSha256(secret, payload), value.substring(last + 1)) ? apiKey : null;
    }

    /** "Authorization: Basic base64(apiKey:secret)". Returns the api key or null. */
    private String checkBasic(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String apiKey = pair.substring(0, colon);
        String secret = secrets.get(apiKey);
        return secret != null && same(secret, pair.substring(colon + 1)) ? apiKey : null;
    }

    // ---- API ----

    private void configuration(HttpExchange ex, String apiKey, Map<String, String> query) throws IOException {
        String bundle = bundles.get(apiKey);
        if (bundle != null && !bundle.equals(query.get("bundleId"))) {
            send(ex, 403, "application/json", error("bundleId " + query.get("bundleId") + " is not registered for this key"));
            return;
        }
        JsonObject endpoints = new JsonObject();
        endpoints.addProperty("places", base + API);
        endpoints.addProperty("traces", base + API);
        endpoints.addProperty("pads", base + API);
        endpoints.addProperty("optout", base + "/optout");
        JsonObject result = new JsonObject();
        result.add("configurations", data.getAsJsonObject("configuration").deepCopy());
        result.add("endpoints", endpoints);
        sendData(ex, result);
    }

    /** The places with a geofence whose circle reaches within radius metres of lat/lon. */
    private void places(HttpExchange ex, Map<String, String> query) throws IOException {
        double lat, lon, radius;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
            radius = Double.parseDouble(query.get("radius"));
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", error("lat, lon and radius are required numbers"));
            return;
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            for (JsonElement g : array(place, "geofences")) {
                JsonObject geofence = g.getAsJsonObject();
                double d = haversine(lat, lon, geofence.get("latitude").getAsDouble(), geofence.get("longitude").getAsDouble());
                if (d <= radius + geofence.get("radius").getAsDouble()) {
                    found.add(place.deepCopy());
                    break;
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("places", found);
        sendData(ex, result);
    }

    private void traces(HttpExchange ex, String body) throws IOException {
        JsonObject request = parseObject(body);
        JsonElement list = request == null ? null : request.get("traces");
        if (list == null || !list.isJsonArray()) {
            send(ex, 400, "application/json", error("body must be {\"traces\": [...]}"));
            return;
        }
        List<Map<String, Object>> received = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("type")) {
                send(ex, 400, "application/json", error("every trace must be an object with a type"));
                return;
            }
            received.add(gson.<Map<String, Object>>fromJson(e, MAP));
        }
        traces.addAll(received);
        JsonObject result = new JsonObject();
        result.addProperty("accepted", received.size());
        sendData(ex, result);
    }

    /** The first rule matching the event; its contents are served in turn. 204 when none. */
    private void adv(HttpExchange ex, String apiKey, String body) throws IOException {
        JsonObject request = parseObject(body);
        if (request == null || str(request, "type") == null || str(request, "placeId") == null
                || !request.has("enter") || !isBoolean(request.get("enter"))) {
            send(ex, 400, "application/json", error("type, enter and placeId are required"));
            return;
        }
        advRequests.add(gson.<Map<String, Object>>fromJson(request, MAP));
        String type = str(request, "type");
        boolean enter = request.get("enter").getAsBoolean();
        String placeId = str(request, "placeId");
        String areaId = str(request, "areaId");
        if (hasOptedOut(apiKey, str(request, "udid"))) {
            send(ex, 204, null, null);
            return;
        }
        for (JsonElement e : data.getAsJsonArray("rules")) {
            JsonObject rule = e.getAsJsonObject();
            JsonObject event = rule.getAsJsonObject("event");
            String ruleArea = str(event, "areaId");
            if (type.equals(str(event, "type")) && enter == event.get("enter").getAsBoolean()
                    && placeId.equals(str(event, "placeId")) && (ruleArea == null || ruleArea.equals(areaId))) {
                sendData(ex, advFor(rule, type, enter, placeId, areaId));
                return;
            }
        }
        send(ex, 204, null, null);
    }

    private JsonObject advFor(JsonObject rule, String type, boolean enter, String placeId, String areaId) {
        JsonObject adv = new JsonObject();
        for (String key : new String[] {"campaignId", "ruleId", "title", "message", "delay"}) {
            if (rule.has(key)) {
                adv.add(key, rule.get(key).deepCopy());
            }
        }
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("enter", enter);
        event.addProperty("placeId", placeId);
        if (areaId != null) {
            event.addProperty("areaId", areaId);
        }
        adv.add("event", event);
        JsonArray contents = rule.getAsJsonArray("contents");
        int served;
        synchronized (rotation) {
            Integer n = rotation.get(str(rule, "ruleId"));
            served = n == null ? 0 : n;
            rotation.put(str(rule, "ruleId"), served + 1);
        }
        adv.add("content", contents.get(served % contents.size()).deepCopy());
        adv.add("actions", rule.has("actions") ? rule.get("actions").deepCopy() : new JsonArray());
        JsonObject none = new JsonObject();
        none.addProperty("type", "none");
        adv.add("attachment", rule.has("attachment") ? rule.get("attachment").deepCopy() : none);
        return (JsonObject) expand(adv);
    }

    private boolean hasOptedOut(String apiKey, String udid) {
        synchronized (optouts) {
            for (Map<String, Object> o : optouts) {
                if (apiKey.equals(o.get("apiKey")) && udid != null && udid.equals(o.get("installationId"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- browser pages ----

    /**
     * p = base64url(payload), payload = "ts:apiKey:a:installationId:gaid:campaignId:ruleId:placeId:lat,lng",
     * s = hmacSha256(secret, payload), as ContentActivity.getOptoutUri builds them.
     */
    private void optout(HttpExchange ex, Map<String, String> query) throws IOException {
        String payload = null;
        try {
            payload = new String(Base64.getUrlDecoder().decode(query.get("p")), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // stays null
        }
        String[] f = payload == null ? new String[0] : payload.split(":", -1);
        String secret = f.length == 9 && "a".equals(f[2]) ? secrets.get(f[1]) : null;
        if (secret == null || query.get("s") == null || !same(hmacSha256(secret, payload), query.get("s"))) {
            send(ex, 400, "text/html; charset=utf-8", html("Invalid link",
                    "This opt-out link is not valid. Please open it again from the notification."));
            return;
        }
        Map<String, Object> o = new LinkedHashMap<>();
        String[] keys = {"ts", "apiKey", "platform", "installationId", "gaid", "campaignId", "ruleId", "placeId", "location"};
        for (int i = 0; i < keys.length; i++) {
            o.put(keys[i], f[i]);
        }
        o.remove("platform");
        optouts.add(o);
        send(ex, 200, "text/html; charset=utf-8", html("You have opted out",
                "You will no longer receive proximity messages on this device."));
    }

    /** NAME.png: a small PNG in a colour taken from the name; NAME.mp4: a few bytes of MP4 header. */
    private void media(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".png")) {
            int rgb = name.hashCode() & 0xFFFFFF;
            sendBytes(ex, 200, "image/png", png(64, 64, rgb));
        } else if (name.endsWith(".mp4")) {
            byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            sendBytes(ex, 200, "video/mp4", ftyp);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** A landing page for link contents; lists the tracking parameters (jt*) it was given. */
    private void page(HttpExchange ex, String name, Map<String, String> query) throws IOException {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Entry<String, String> e : query.entrySet()) {
            sb.append("<li>").append(escape(e.getKey())).append(" = ").append(escape(e.getValue())).append("</li>");
        }
        send(ex, 200, "text/html; charset=utf-8", html(escape(name), sb.append("</ul>").toString()));
    }

    // ---- helpers ----

    private void sendData(HttpExchange ex, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.add("data", data);
        send(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    private void send(HttpExchange ex, int status, String type, String body) throws IOException {
        sendBytes(ex, status, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || status == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Replaces "{server}" in every string with this server's base URL. */
    private JsonElement expand(JsonElement e) {
        if (e.isJsonObject()) {
            for (Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(expand(entry.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, expand(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(e.getAsString().replace("{server}", base));
        }
        return e;
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }

    private static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isBoolean(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean();
    }

    /** The string value of key, or null when missing or JSON null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Metres between two points on a sphere of radius 6371 km. */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Lower-case hex HMAC-SHA256, as the SDK's StringUtils.hmacSha256. */
    static String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** A width x height PNG of one RGB colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9));
        raw.writeTo(z);
        z.close();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, truecolour, deflate, no filter, no interlace
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
