package com.ralrovik.stubs;

import android.database.sqlite.SQLiteDatabase;

import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiGeonames;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the file server of the downloadable POI databases (replaces the two
 * https://downloads.example/public/poi_*.db.gz addresses of PoiDownloadDialog), under /poi/:
 * GET /poi/NAME.db.gz answers a gzipped SQLite database NAME.db with table poi as
 * PoiDatabaseAndroid creates it, filled from this class's own small point lists through the app's
 * own PoiDatabaseAndroid.insertOrUpdatePoi (so x20/y20 come from MapCalculator as in the app);
 * unknown names get 404. It uses Android's SQLite, so it serves under Robolectric, as the tests and
 * the start runner run it.
 */
public class PoiDatabaseStub implements HttpHandler {
    /** the point lists by database name: identifier, name, lat, lon, elevation (NaN = unknown), type, description */
    private final Map<String, List<Object[]>> databases = new LinkedHashMap<>();

    public PoiDatabaseStub() {
        List<Object[]> rescue = new ArrayList<>();
        rescue.add(new Object[] {"RP-DA-101", "Rescue point DA-101", 49.8120, 8.5210, 104.0, "rescuepoint", "Forest track junction west of the pond"});
        rescue.add(new Object[] {"RP-DA-102", "Rescue point DA-102", 49.7930, 8.5480, 112.0, "rescuepoint", "Car park at the forest edge"});
        rescue.add(new Object[] {"RP-DA-103", "Rescue point DA-103", 49.8260, 8.4870, Double.NaN, "rescuepoint", "Bridge over the old Rhine arm"});
        databases.put("poi_rettungspunkte", rescue);

        List<Object[]> osm = new ArrayList<>();
        osm.add(new Object[] {"OSM-N-2001", "Riverside car park", 49.8040, 8.4950, 90.0, "parking", "Free, 40 places"});
        osm.add(new Object[] {"OSM-N-2002", "Ferry inn", 49.8150, 8.4620, 88.0, "restaurant", "Open daily from 11"});
        osm.add(new Object[] {"OSM-N-2003", "Hut at the dune", 49.7880, 8.5320, 121.0, "shelter", "Roofed bench for six"});
        osm.add(new Object[] {"OSM-N-2004", "Village filling station", 49.8330, 8.5560, Double.NaN, "fuel", "Diesel and petrol"});
        databases.put("poi_osm", osm);
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            List<Object[]> points = name.endsWith(".db.gz") ? databases.get(name.substring(0, name.length() - ".db.gz".length())) : null;
            if (points == null) {
                StubServer.send(exchange, 404, "text/plain", ("no such file: " + name).getBytes());
                return;
            }
            StubServer.send(exchange, 200, "application/gzip", gzip(build(points)));
        } catch (Exception e) {
            StubServer.send(exchange, 500, "text/plain", e.toString().getBytes());
        }
    }

    /** builds the database file from the points and returns its bytes */
    private static byte[] build(final List<Object[]> points) throws IOException {
        File file = File.createTempFile("poi-stub", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("create table poi (identifier TEXT primary key collate nocase, insertdate INTEGER, name TEXT,"
                    + " lat REAL, lon REAL, elevation REAL, x20 INTEGER, y20 INTEGER, description TEXT, type TEXT,"
                    + " thumbnailUrl TEXT, externalUrl TEXT)");
            db.setVersion(1);
            for (Object[] p : points) {
                PoiGeonames poi = new PoiGeonames((Double) p[2], (Double) p[3], (String) p[1], (String) p[0]);
                poi.setElevation(((Double) p[4]).floatValue());
                poi.setType((String) p[5]);
                poi.setDescription((String) p[6]);
                PoiDatabaseAndroid.insertOrUpdatePoi(db, poi);
            }
        } finally {
            db.close();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        for (String suffix : new String[] {"-journal", "-wal", "-shm"}) {
            new File(file.getPath() + suffix).delete();
        }
        return bytes;
    }

    private static byte[] gzip(final byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }
}
