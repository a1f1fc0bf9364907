package com.ralrovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the opencaching.de OKAPI (replaces https://www.opencaching.de/okapi/), under /okapi/:
 * services/oauth/* is an OAuth 1 sign-in ({@link OAuth1SignInStub}); over its own small list of caches,
 * services/caches/search/nearest answers the codes within radius km of center, nearest first, at most
 * limit; services/caches/geocaches answers the requested fields of the given codes (latest_logs up to
 * lpc; is_found needs a signed request); services/logs/submit (signed) records the log (see
 * {@link #LOGS}) and adds it to the cache's logs. Unsigned requests need a consumer_key, signed ones an
 * access token the sign-in handed out; errors come as OKAPI's {"error": {...}}.
 */
public class OkapiStub implements HttpHandler {
    /** the submitted logs, in order: cache_code, logtype, when, comment */
    public static final List<Map<String, String>> LOGS = new CopyOnWriteArrayList<>();
    private final OAuth1SignInStub signIn = new OAuth1SignInStub();
    private final Map<String, JSONObject> caches = new LinkedHashMap<>();

    public OkapiStub() {
        add("OC1A2B", "Stadtwald-Dose", 50.0880, 8.6610, "Traditional", "small", 1.5, 2, "Available",
                "an der Wurzel", "<p>Eine Dose im Stadtwald.</p>", "mia",
                "hanna", "Found it", "Gefunden, schöner Weg.", "ilse", "Comment", "Wo ist die Dose?");
        add("OC3C4D", "Nidda-Quiz", 50.1310, 8.6350, "Quiz", "micro", 3.5, 1.5, "Available",
                "", "<p>Rätsel an der Nidda.</p>", "nils",
                "jonas", "Found it", "Knifflig!");
        add("OC5E6F", "Alte Brücke", 50.1070, 8.6930, "Multi", "regular", 2, 2, "Temporarily unavailable",
                "", "<p>Zwei Stationen.</p>", "kai");
        add("OC7G8H", "Herkules", 51.3163, 9.3937, "Traditional", "large", 2, 3, "Available",
                "", "<p>Weit weg.</p>", "lena");
    }

    private void add(String code, String name, double lat, double lon, String type, String size,
            double difficulty, double terrain, String status, String hint, String description, String owner,
            String... logs) {
        try {
            JSONObject cache = new JSONObject().put("code", code).put("name", name)
                    .put("location", lat + "|" + lon).put("type", type).put("status", status)
                    .put("size2", size).put("difficulty", difficulty).put("terrain", terrain)
                    .put("owner", new JSONObject().put("username", owner))
                    .put("url", "https://www.opencaching.de/" + code).put("description", description)
                    .put("hint2", hint);
            JSONArray logArray = new JSONArray();
            for (int i = 0; i + 2 < logs.length; i += 3) {
                logArray.put(new JSONObject().put("uuid", UUID.randomUUID().toString())
                        .put("date", "2024-0" + (1 + i / 3) + "-15T12:00:00+01:00")
                        .put("user", new JSONObject().put("username", logs[i]))
                        .put("type", logs[i + 1]).put("comment", logs[i + 2]));
            }
            cache.put("latest_logs", logArray);
            caches.put(code, cache);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.contains("/services/oauth/")) {
            signIn.handle(exchange);
            return;
        }
        Map<String, String> p = OAuth1SignInStub.params(exchange);
        boolean signed = p.containsKey("oauth_token");
        // A signed request passes on its oauth_token alone: unlike OKAPI, neither the OAuth
        // signature nor the consumer key is checked.
        if (signed && !signIn.isAccessToken(p.get("oauth_token"))) {
            error(exchange, 401, "Invalid access token.");
            return;
        }
        if (!signed && !p.containsKey("consumer_key")) {
            error(exchange, 401, "This method requires a consumer_key.");
            return;
        }
        try {
            if (path.endsWith("/services/caches/search/nearest")) {
                nearest(exchange, p);
            } else if (path.endsWith("/services/caches/geocaches")) {
                geocaches(exchange, p, signed);
            } else if (path.endsWith("/services/logs/submit")) {
                if (!signed) {
                    error(exchange, 401, "This method requires Level 3 Authentication.");
                } else {
                    submit(exchange, p);
                }
            } else {
                error(exchange, 404, "Method not found: " + path);
            }
        } catch (RuntimeException | JSONException e) {
            error(exchange, 400, "Invalid parameter: " + e);
        }
    }

    private void nearest(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        String[] center = p.get("center").split("\\|");
        double lat = Double.parseDouble(center[0]);
        double lon = Double.parseDouble(center[1]);
        double radius = Double.parseDouble(p.getOrDefault("radius", "10")) * 1000;
        int limit = Integer.parseInt(p.getOrDefault("limit", "100"));
        List<String> codes = new ArrayList<>();
        // Every cache within the radius counts, whatever its status, so the temporarily
        // unavailable cache is returned too. OKAPI's search by default returns only Available
        // caches unless status is given.
        for (JSONObject cache : caches.values()) {
            if (distance(lat, lon, cache) <= radius) {
                codes.add(cache.getString("code"));
            }
        }
        codes.sort(Comparator.comparingDouble(c -> distance(lat, lon, caches.get(c))));
        answer(exchange, new JSONObject().put("results", new JSONArray(codes.subList(0, Math.min(limit, codes.size()))))
                .put("more", codes.size() > limit));
    }

    private void geocaches(HttpExchange exchange, Map<String, String> p, boolean signed) throws IOException, JSONException {
        List<String> fields = Arrays.asList(p.getOrDefault("fields", "code|name|location|type|status").split("\\|"));
        if (fields.contains("is_found") && !signed) {
            error(exchange, 401, "is_found requires Level 3 Authentication.");
            return;
        }
        int lpc = Integer.parseInt(p.getOrDefault("lpc", "10"));
        JSONObject result = new JSONObject();
        for (String code : p.get("cache_codes").split("\\|")) {
            JSONObject cache = caches.get(code);
            if (cache == null) {
                result.put(code, JSONObject.NULL);
                continue;
            }
            JSONObject answer = new JSONObject();
            for (String field : fields) {
                if (field.equals("latest_logs")) {
                    JSONArray logs = new JSONArray();
                    for (int i = 0; i < Math.min(lpc, cache.getJSONArray("latest_logs").length()); i++) {
                        logs.put(cache.getJSONArray("latest_logs").get(i));
                    }
                    answer.put(field, logs);
                } else if (field.equals("is_found")) {
                    // is_found is true when any log submitted through any instance marks the code
                    // as Found it, whichever user signed the request. OKAPI answers this for the
                    // signed-in user only.
                    answer.put(field, LOGS.stream().anyMatch(l -> code.equals(l.get("cache_code")) && "Found it".equals(l.get("logtype"))));
                } else if (cache.has(field)) {
                    answer.put(field, cache.get(field));
                } else {
                    error(exchange, 400, "Invalid field: " + field);
                    return;
                }
            }
            result.put(code, answer);
        }
        answer(exchange, result);
    }

    private void submit(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        JSONObject cache = caches.get(p.getOrDefault("cache_code", ""));
        String logtype = p.getOrDefault("logtype", "");
        // Only these three log types are accepted, so event logs such as Will attend or Attended,
        // which OKAPI takes, fail here.
        if (cache == null || !Arrays.asList("Found it", "Didn't find it", "Comment").contains(logtype)) {
            answer(exchange, new JSONObject().put("success", false)
                    .put("message", cache == null ? "No such cache." : "Unknown log type: " + logtype));
            return;
        }
        Map<String, String> log = new LinkedHashMap<>();
        for (String key : new String[] {"cache_code", "logtype", "when", "comment"}) {
            log.put(key, p.getOrDefault(key, ""));
        }
        LOGS.add(log);
        String uuid = UUID.randomUUID().toString();
        JSONArray logs = cache.getJSONArray("latest_logs");
        // The new log is always by "you" and is dated with the when parameter exactly as sent, or
        // an empty string when it is missing. OKAPI names the signed-in user and defaults when to
        // the current time.
        JSONArray newLogs = new JSONArray().put(new JSONObject().put("uuid", uuid).put("date", log.get("when"))
                .put("user", new JSONObject().put("username", "you")).put("type", logtype).put("comment", log.get("comment")));
        for (int i = 0; i < logs.length(); i++) {
            newLogs.put(logs.get(i));
        }
        cache.put("latest_logs", newLogs);
        answer(exchange, new JSONObject().put("success", true)
                .put("message", "Your cache log entry was posted successfully.")
                .put("log_uuids", new JSONArray().put(uuid)));
    }

    private static double distance(double lat, double lon, JSONObject cache) {
        String[] location = cache.optString("location").split("\\|");
        return GeocachingComStub.distance(lat, lon, Double.parseDouble(location[0]), Double.parseDouble(location[1]));
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        StubServer.send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("error", new JSONObject().put("developer_message", message)
                    .put("reason_stack", new JSONArray()).put("status", status));
            StubServer.send(exchange, status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
