package com.ralrovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the map's outside servers, under /map/:
 * <ul>
 * <li>a tile server (replaces the tile servers of the map layers, e.g. tile.openstreetmap.org)
 * in the three URL forms the layer templates use: /map/tile/$z/$x/$y.png, /map/quadkey/$v.png and
 * /map/tms/$z/$x/$-y.png (row counted from the bottom). Each answers a 256x256 PNG it draws for
 * that tile: a background colour made from z/x/y ({@link #tileColor}), a border and the text
 * "z/x/y"; 404 outside the tile range.</li>
 * <li>the OpenAndroMaps download server (replaces http://www.openandromaps.org/maps/):
 * /map/openandromaps/&lt;region path&gt;.zip answers a zip holding &lt;region&gt;_oam.osm.map, the map
 * {@link MapFileMaker} makes.</li>
 * </ul>
 * {@link #writeMapsTxt} writes the LAYER/MAP lines that point the app's map servers here.
 */
public class MapStub implements HttpHandler {
    private static final Pattern XYZ = Pattern.compile("/map/(tile|tms)/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern QUADKEY = Pattern.compile("/map/quadkey/([0-3]+)\\.png");
    private static final Pattern ZIP = Pattern.compile("/map/openandromaps/(?:.*/)?([^/]+)\\.zip");
    private static final int MAX_ZOOM = 20;

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ((m = XYZ.matcher(path)).matches()) {
                int z = Integer.parseInt(m.group(2));
                int x = Integer.parseInt(m.group(3));
                int y = Integer.parseInt(m.group(4));
                if (z <= MAX_ZOOM && m.group(1).equals("tms")) {
                    y = (1 << z) - 1 - y;
                }
                sendTile(exchange, z, x, y);
            } else if ((m = QUADKEY.matcher(path)).matches()) {
                String key = m.group(1);
                int x = 0;
                int y = 0;
                for (char digit : key.toCharArray()) {
                    x = x * 2 + ((digit - '0') & 1);
                    y = y * 2 + ((digit - '0') >> 1);
                }
                sendTile(exchange, key.length(), x, y);
            } else if ((m = ZIP.matcher(path)).matches()) {
                StubServer.send(exchange, 200, "application/zip", zip(m.group(1) + "_oam.osm.map"));
            } else {
                StubServer.send(exchange, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            StubServer.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendTile(final HttpExchange exchange, final int z, final int x, final int y) throws IOException {
        if (z > MAX_ZOOM || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
            StubServer.send(exchange, 404, "text/plain", ("no tile " + z + "/" + x + "/" + y).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.send(exchange, 200, "image/png", tile(z, x, y));
    }

    /** the background colour of tile z/x/y as 0xRRGGBB: light, and different for neighbours */
    public static int tileColor(final int z, final int x, final int y) {
        int r = 128 + (x * 37 + z * 11) % 128;
        int g = 128 + (y * 53 + z * 7) % 128;
        int b = 128 + ((x + y) * 29 + z * 13) % 128;
        return (r << 16) | (g << 8) | b;
    }

    static byte[] tile(final int z, final int x, final int y) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(tileColor(z, x, y)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 253, 253);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            g.drawString(z + "/" + x + "/" + y, 12, 136);
        } catch (Throwable noFonts) {
            // a machine without fonts still gets the coloured tile
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static byte[] zip(final String mapName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(mapName));
            zip.write(MapFileMaker.make());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Points the app's map at the stand-in: maps.txt in the data dir, read again by the
     * configuration (as at a start), and "map.map" on "Stub".
     */
    public static void useStandIn(final String baseUrl) {
        try {
            writeMapsTxt(new File(com.ralrovik.libator.Configuration.getDataDir()), baseUrl);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        com.ralrovik.libator.Configuration.setDataDir(com.ralrovik.libator.Configuration.getDataDir());
        com.ralrovik.libator.Configuration.getInstance().setValue("map.map", "Stub");
    }

    /**
     * Writes &lt;dataDir&gt;/maps.txt: one layer per URL form of the tile stand-in and one map
     * server for each ("Stub", "Stub TMS", "Stub Quadkey"), and "Stub Stack", which stacks the
     * first two.
     */
    public static void writeMapsTxt(final File dataDir, final String baseUrl) throws IOException {
        dataDir.mkdirs();
        try (Writer out = new OutputStreamWriter(new java.io.FileOutputStream(new File(dataDir, "maps.txt")),
                StandardCharsets.UTF_8)) {
            out.write("# map servers of the stand-in (stubs/server/com/ralrovik/stubs/MapStub.java)\n");
            out.write("LAYER: StubTile | " + baseUrl + "/map/tile/$z/$x/$y.png | 1-18\n");
            out.write("LAYERCOPYRIGHT: tiles drawn by the stand-in\n");
            out.write("LAYER: StubTms | " + baseUrl + "/map/tms/$z/$x/$-y.png | 1-18\n");
            out.write("LAYER: StubQuadkey | " + baseUrl + "/map/quadkey/$v.png | 1-18\n");
            out.write("MAP: Stub | StubTile\n");
            out.write("MAP: Stub TMS | StubTms\n");
            out.write("MAP: Stub Quadkey | StubQuadkey\n");
            out.write("MAP: Stub Stack | StubTile StubTms\n");
        }
    }
}
