/*
 * Requests enter through handle. The oauth path goes to the instance's OAuth1SignInStub; any other
 * request must have a JSON body whose AccessToken that same sign-in accepts, and is then
 * dispatched by how its path ends. The cache list belongs to each instance, but LOGS is static. A
 * log with WptLogTypeId 2 therefore marks a cache as HasbeenFoundbyUser in the searches of every
 * instance, until LOGS is cleared.
 */
package com.ralrovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for geocaching.com (replaces its mobile OAuth sign-in page and the Live API JSON
 * services SearchForGeocaches and CreateFieldNoteAndPublish), under /geocaching.com/:
 * oauth is an OAuth 1 sign-in ({@link OAuth1SignInStub}); api/SearchForGeocaches answers the caches of
 * its own small list that lie within PointRadius of the point, nearest first, at most MaxPerPage, with
 * at most GeocacheLogCount logs each; api/CreateFieldNoteAndPublish records the log it gets (see
 * {@link #LOGS}) and answers a status. A body that is not valid JSON is refused with 400, a request
 * without an access token the sign-in handed out with 401.
 */
public class GeocachingComStub implements HttpHandler {
    /** the logs received, in order */
    public static final List<JSONObject> LOGS = new CopyOnWriteArrayList<>();
    private final OAuth1SignInStub signIn = new OAuth1SignInStub();
    private final List<JSONObject> caches = new ArrayList<>();

    public GeocachingComStub() {
        caches.add(cache("GC1MAIN", "Am Mainufer", 50.1065, 8.6830, 2, "Small", 1.5, 2, true,
                "unter der Bank", "Eine Dose am Fluss.", "anna",
                "bert", "Found it", "Schnell gefunden, danke!", "carla", "Didn't find it", "Zu viele Muggel."));
        caches.add(cache("GC2ROEM", "Römerberg-Rätsel", 50.1104, 8.6821, 8, "Micro", 3, 1.5, true,
                "", "Löse das Rätsel am Brunnen.", "dieter",
                "erik", "Found it", "Schönes Rätsel."));
        caches.add(cache("GC3PALM", "Palmengarten Runde", 50.1226, 8.6577, 3, "Regular", 2, 2.5, false,
                "hinter dem Tor", "Eine Runde in drei Stationen.", "frida"));
        caches.add(cache("GC4KASS", "Bergpark", 51.3155, 9.3932, 2, "Large", 2, 4, true,
                "", "Weit weg in Kassel.", "gustav"));
    }

    private static JSONObject cache(String code, String name, double lat, double lon, int typeId,
            String container, double difficulty, double terrain, boolean available, String hint,
            String description, String owner, String... logs) {
        try {
            JSONObject cache = new JSONObject();
            cache.put("Code", code);
            cache.put("Name", name);
            cache.put("Latitude", lat);
            cache.put("Longitude", lon);
            cache.put("CacheType", new JSONObject().put("GeocacheTypeId", typeId));
            cache.put("ContainerType", new JSONObject().put("ContainerTypeName", container));
            cache.put("Difficulty", difficulty);
            cache.put("Terrain", terrain);
            cache.put("Available", available);
            cache.put("Archived", false);
            cache.put("EncodedHints", hint);
            cache.put("ShortDescription", description);
            cache.put("LongDescription", "");
            cache.put("Url", "https://coord.info/" + code);
            cache.put("Owner", new JSONObject().put("UserName", owner));
            JSONArray logArray = new JSONArray();
            for (int i = 0; i + 2 < logs.length; i += 3) {
                logArray.put(new JSONObject().put("Finder", new JSONObject().put("UserName", logs[i]))
                        .put("LogType", new JSONObject().put("WptLogTypeName", logs[i + 1]))
                        .put("LogText", logs[i + 2])
                        .put("VisitDate", "/Date(" + (1700000000000L + i * 86400000L) + "-0000)/"));
            }
            cache.put("GeocacheLogs", logArray);
            return cache;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/oauth")) {
            signIn.handle(exchange);
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, 400, status(1, "invalid JSON: " + e.getMessage()));
            return;
        }
        if (!signIn.isAccessToken(request.optString("AccessToken", null))) {
            answer(exchange, 401, status(2, "Not Authorized"));
            return;
        }
        try {
            if (path.endsWith("/SearchForGeocaches")) {
                search(exchange, request);
            } else if (path.endsWith("/CreateFieldNoteAndPublish")) {
                log(exchange, request);
            } else {
                answer(exchange, 404, status(1, "unknown method " + path));
            }
        } catch (JSONException e) {
            answer(exchange, 400, status(1, "invalid request: " + e.getMessage()));
        }
    }

    private void search(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject radius = request.getJSONObject("PointRadius");
        double lat = radius.getJSONObject("Point").getDouble("Latitude");
        double lon = radius.getJSONObject("Point").getDouble("Longitude");
        double meters = radius.getDouble("DistanceInMeters");
        int max = request.optInt("MaxPerPage", 10);
        int logCount = request.optInt("GeocacheLogCount", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject cache : caches) {
            if (distance(lat, lon, cache.getDouble("Latitude"), cache.getDouble("Longitude")) <= meters) {
                found.add(cache);
            }
        }
        found.sort(Comparator.comparingDouble(c -> distance(lat, lon, c.optDouble("Latitude"), c.optDouble("Longitude"))));
        JSONArray result = new JSONArray();
        for (JSONObject cache : found.subList(0, Math.min(max, found.size()))) {
            JSONObject copy = new JSONObject(cache.toString());
            JSONArray logs = new JSONArray();
            for (int i = 0; i < Math.min(logCount, cache.getJSONArray("GeocacheLogs").length()); i++) {
                logs.put(cache.getJSONArray("GeocacheLogs").get(i));
            }
            copy.put("GeocacheLogs", logs);
            copy.put("HasbeenFoundbyUser", foundByUser(cache.getString("Code")));
            result.put(copy);
        }
        answer(exchange, 200, status(0, "OK").put("Geocaches", result));
    }

    private void log(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String code = request.getString("CacheCode");
        if (caches.stream().noneMatch(c -> c.optString("Code").equals(code))) {
            answer(exchange, 200, status(3, "cache not found: " + code));
            return;
        }
        request.getInt("WptLogTypeId");
        String date = request.getString("UTCDateLogged");
        if (!date.matches("/Date\\(-?\\d+([+-]\\d{4})?\\)/")) {
            answer(exchange, 400, status(1, "invalid date: " + date));
            return;
        }
        JSONObject log = new JSONObject(request.toString());
        log.remove("AccessToken");
        LOGS.add(log);
        answer(exchange, 200, status(0, "OK"));
    }

    private static boolean foundByUser(String code) {
        return LOGS.stream().anyMatch(l -> l.optString("CacheCode").equals(code) && l.optInt("WptLogTypeId") == 2);
    }

    private static JSONObject status(int code, String message) {
        try {
            return new JSONObject().put("Status", new JSONObject().put("StatusCode", code).put("StatusMessage", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        StubServer.send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** great-circle distance in metres */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
