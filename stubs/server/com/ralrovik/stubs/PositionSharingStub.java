package com.ralrovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the position-sharing server (replaces its sendposition.php and showposition.php),
 * under /positionsharing/api/:
 * sendposition.php?id=&lat=&lon=&speed=&alt=[&time=] keeps the position (time in unix seconds,
 * now when absent) as the latest of that id and answers the latest position of every other id it
 * holds, one line each: id;lat;lon;unix seconds. showposition.php?id=&count= lists the last count
 * positions of the id, newest first, one line each: lat;lon;speed;alt;unix seconds. A request
 * without an id or with a latitude or longitude that is no number is refused with 400.
 */
public class PositionSharingStub implements HttpHandler {
    /** positions per id, oldest first: lat, lon, speed, alt, time */
    private final Map<String, List<double[]>> positions = new LinkedHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String path = exchange.getRequestURI().getPath();
        String id = query.get("id");
        if (id == null || id.isEmpty()) {
            StubServer.send(exchange, 400, "text/plain", "no id".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder answer = new StringBuilder();
        try {
            synchronized (positions) {
                if (path.endsWith("/sendposition.php")) {
                    String time = query.get("time");
                    double[] position = {number(query.get("lat")), number(query.get("lon")),
                            Double.parseDouble(query.getOrDefault("speed", "0")), Double.parseDouble(query.getOrDefault("alt", "0")),
                            time == null ? System.currentTimeMillis() / 1000 : Long.parseLong(time)};
                    positions.computeIfAbsent(id, k -> new ArrayList<>()).add(position);
                    for (Map.Entry<String, List<double[]>> entry : positions.entrySet()) {
                        if (!entry.getKey().equals(id)) {
                            double[] last = entry.getValue().get(entry.getValue().size() - 1);
                            answer.append(entry.getKey()).append(';').append(last[0]).append(';').append(last[1])
                                    .append(';').append((long) last[4]).append('\n');
                        }
                    }
                } else if (path.endsWith("/showposition.php")) {
                    int count = Integer.parseInt(query.getOrDefault("count", "1"));
                    List<double[]> list = positions.getOrDefault(id, new ArrayList<>());
                    for (int i = list.size() - 1; i >= 0 && i >= list.size() - count; i--) {
                        double[] p = list.get(i);
                        answer.append(p[0]).append(';').append(p[1]).append(';').append(p[2]).append(';')
                                .append(p[3]).append(';').append((long) p[4]).append('\n');
                    }
                } else {
                    StubServer.send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
            }
        } catch (NumberFormatException e) {
            StubServer.send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.send(exchange, 200, "text/plain; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static double number(String value) {
        double d = Double.parseDouble(value);
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new NumberFormatException("no position: " + value);
        }
        return d;
    }
}
