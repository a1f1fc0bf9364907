/*
 * Answers the nearby-Wikipedia query from a fixed list of eight entries around one area. The
 * entries are sorted by great-circle distance from lat/lng and cut to maxRows. A missing lat, lng
 * or username gets a JSON status object instead of results.
 */
package com.ralrovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Geonames webservice findNearbyWikipediaJSON (replaces
 * http://api.geonames.org/findNearbyWikipediaJSON), under /findNearbyWikipediaJSON:
 * ?lat=&lng=&maxRows=&lang=&username= answers {"geonames":[...]} with the entries of its own small
 * list nearest to the point, nearest first, at most maxRows (default 5), each with title, summary,
 * lat, lng, elevation (where known), feature, distance (km), lang, wikipediaUrl (on the lang
 * wikipedia) and thumbnailImg; a missing lat, lng or username gets Geonames' {"status":{...}}.
 */
public class GeonamesStub implements HttpHandler {
    /** title, summary, lat, lng, elevation (null = unknown), feature, thumbnail (none here) */
    private static final Object[][] ENTRIES = {
        {"Griesheim", "Town on the edge of the Rhine plain with an old airfield.", 49.8636, 8.5639, 103, "city", ""},
        {"Pfungstadt", "Small town known for its brewery.", 49.8056, 8.6036, 103, "city", ""},
        {"Riedstadt", "Municipality in the Hessian Ried.", 49.8310, 8.4940, 87, "city", ""},
        {"Kuehkopf", "River island and nature reserve in an old loop of the Rhine.", 49.8200, 8.4200, null, "isle", ""},
        {"Melibokus", "Highest hill of the Bergstrasse with an observation tower.", 49.7260, 8.6520, 517, "mountain", ""},
        {"Gross-Gerau district", "District between Frankfurt and the Rhine.", 49.9200, 8.4800, null, "adm2", ""},
        {"Old Rhine", "Oxbow lake of the Rhine.", 49.7950, 8.4500, 85, "waterbody", ""},
        {"Eschollbruecken mill", "Former water mill on the Modau.", 49.8000, 8.5500, 96, "", ""},
    };

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = StubServer.query(exchange);
            if (!q.containsKey("lat") || !q.containsKey("lng") || q.getOrDefault("username", "").isEmpty()) {
                send(exchange, new JSONObject().put("status",
                        new JSONObject().put("message", "missing parameter lat, lng or username").put("value", 14)));
                return;
            }
            final double lat = Double.parseDouble(q.get("lat"));
            final double lng = Double.parseDouble(q.get("lng"));
            int maxRows = q.containsKey("maxRows") ? Integer.parseInt(q.get("maxRows")) : 5;
            String lang = q.getOrDefault("lang", "en");
            if (lang.isEmpty()) {
                lang = "en";
            }

            List<Object[]> sorted = new ArrayList<>(List.of(ENTRIES));
            sorted.sort(Comparator.comparingDouble(e -> distanceKm(lat, lng, (Double) e[2], (Double) e[3])));

            JSONArray result = new JSONArray();
            for (Object[] e : sorted.subList(0, Math.min(Math.max(maxRows, 0), sorted.size()))) {
                JSONObject entry = new JSONObject()
                        .put("title", e[0])
                        .put("summary", e[1])
                        .put("lat", e[2])
                        .put("lng", e[3])
                        .put("feature", e[5])
                        .put("distance", String.format(java.util.Locale.US, "%.4f", distanceKm(lat, lng, (Double) e[2], (Double) e[3])))
                        .put("lang", lang)
                        .put("wikipediaUrl", lang + ".wikipedia.org/wiki/" + ((String) e[0]).replace(' ', '_'))
                        .put("thumbnailImg", e[6]);
                if (e[4] != null) {
                    entry.put("elevation", e[4]);
                }
                result.put(entry);
            }
            send(exchange, new JSONObject().put("geonames", result));
        } catch (Exception e) {
            StubServer.send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(final HttpExchange exchange, final JSONObject json) throws IOException {
        StubServer.send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** great-circle distance in km */
    private static double distanceKm(final double lat1, final double lon1, final double lat2, final double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
