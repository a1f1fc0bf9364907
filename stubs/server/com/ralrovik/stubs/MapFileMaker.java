package com.ralrovik.stubs;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Makes a small offline map in the mapsforge binary map file format (version 3), written to the
 * format's specification, in place of a real map file (no served package ships one). It covers
 * 49.78..49.84 N, 8.46..8.56 E (where the app's fake GPS walks) with one zoom interval (base zoom
 * 14, zoom 0..21); each base tile holds a lake (natural=water) and a named road
 * (highway=primary, "Stub Road x/y") from its north-west to its south-east corner.
 * Run: java com.ralrovik.stubs.MapFileMaker FILE.map
 */
public class MapFileMaker {
    public static final double MIN_LAT = 49.78;
    public static final double MIN_LON = 8.46;
    public static final double MAX_LAT = 49.84;
    public static final double MAX_LON = 8.56;

    private static final byte BASE_ZOOM = 14;
    private static final byte MIN_ZOOM = 0;
    private static final byte MAX_ZOOM = 21;
    /** fixed, so that every run makes the same bytes */
    private static final long CREATION_DATE = 1700000000000L;
    private static final String[] WAY_TAGS = {"natural=water", "highway=primary"};

    public static void main(String[] args) throws IOException {
        write(new File(args[0]));
    }

    public static void write(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), make());
    }

    public static byte[] make() {
        byte[] subFile = subFile();

        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        writeInt(rest, 3); // file version
        int fileSizeAt = rest.size();
        writeLong(rest, 0); // file size, set below
        writeLong(rest, CREATION_DATE);
        writeInt(rest, micro(MIN_LAT));
        writeInt(rest, micro(MIN_LON));
        writeInt(rest, micro(MAX_LAT));
        writeInt(rest, micro(MAX_LON));
        writeShort(rest, 256); // tile size
        writeString(rest, "Mercator");
        rest.write(0x40 | 0x20 | 0x04); // start position, start zoom, created by
        writeInt(rest, micro((MIN_LAT + MAX_LAT) / 2));
        writeInt(rest, micro((MIN_LON + MAX_LON) / 2));
        rest.write(BASE_ZOOM);
        writeString(rest, "ralrovik MapFileMaker");
        writeShort(rest, 0); // POI tags
        writeShort(rest, WAY_TAGS.length);
        for (String tag : WAY_TAGS) {
            writeString(rest, tag);
        }
        rest.write(1); // zoom intervals
        rest.write(BASE_ZOOM);
        rest.write(MIN_ZOOM);
        rest.write(MAX_ZOOM);
        // the sub-file follows the header: magic (20) + header size (4) + rest of the header
        int headerRestSize = rest.size() + 8 + 8;
        long subFileStart = 20 + 4 + headerRestSize;
        writeLong(rest, subFileStart);
        writeLong(rest, subFile.length);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        writeInt(file, headerRestSize);
        byte[] header = rest.toByteArray();
        long fileSize = subFileStart + subFile.length;
        for (int i = 0; i < 8; i++) {
            header[fileSizeAt + i] = (byte) (fileSize >>> (56 - 8 * i));
        }
        file.writeBytes(header);
        file.writeBytes(subFile);
        return file.toByteArray();
    }

    /** tile index (5 bytes per base tile, rows north to south, columns west to east), then the tiles */
    private static byte[] subFile() {
        long left = MercatorProjection.longitudeToTileX(MIN_LON, BASE_ZOOM);
        long right = MercatorProjection.longitudeToTileX(MAX_LON, BASE_ZOOM);
        long top = MercatorProjection.latitudeToTileY(MAX_LAT, BASE_ZOOM);
        long bottom = MercatorProjection.latitudeToTileY(MIN_LAT, BASE_ZOOM);
        int tiles = (int) ((right - left + 1) * (bottom - top + 1));

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long offset = 5L * tiles;
        for (long y = top; y <= bottom; y++) {
            for (long x = left; x <= right; x++) {
                for (int i = 4; i >= 0; i--) {
                    index.write((int) (offset >>> (8 * i)));
                }
                byte[] tile = tile(x, y);
                data.writeBytes(tile);
                offset += tile.length;
            }
        }
        index.writeBytes(data.toByteArray());
        return index.toByteArray();
    }

    /** one base tile: zoom table, first way offset, no POIs, a lake and a road */
    private static byte[] tile(long x, long y) {
        double north = MercatorProjection.tileYToLatitude(y, BASE_ZOOM);
        double south = MercatorProjection.tileYToLatitude(y + 1, BASE_ZOOM);
        double west = MercatorProjection.tileXToLongitude(x, BASE_ZOOM);
        double east = MercatorProjection.tileXToLongitude(x + 1, BASE_ZOOM);
        double dLat = north - south;
        double dLon = east - west;

        // the lake: a square over most of the tile, closed (last node = first node)
        double[][] lake = {
            {north - dLat * 0.1, west + dLon * 0.1}, {north - dLat * 0.1, west + dLon * 0.9},
            {north - dLat * 0.9, west + dLon * 0.9}, {north - dLat * 0.9, west + dLon * 0.1},
            {north - dLat * 0.1, west + dLon * 0.1}};
        // the road: across the tile from its north-west to its south-east corner
        double[][] road = {{north - dLat * 0.02, west + dLon * 0.02}, {south + dLat * 0.02, east - dLon * 0.02}};

        ByteArrayOutputStream ways = new ByteArrayOutputStream();
        ways.writeBytes(way(0, null, lake, north, west));
        ways.writeBytes(way(1, "Stub Road " + x + "/" + y, road, north, west));

        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        // zoom table: both ways from the lowest zoom level of the interval on
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            writeUnsigned(tile, 0);
            writeUnsigned(tile, zoom == MIN_ZOOM ? 2 : 0);
        }
        writeUnsigned(tile, 0); // first way offset: no POI data
        tile.writeBytes(ways.toByteArray());
        return tile.toByteArray();
    }

    private static byte[] way(int tagId, String name, double[][] nodes, double tileLat, double tileLon) {
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        writeShort(way, 0xffff); // relevant for all 16 sub tiles
        way.write(((0 + 5) << 4) | 1); // layer 0, one tag
        writeUnsigned(way, tagId);
        way.write(name != null ? 0x80 : 0); // name flag; single delta coordinates, one data block
        if (name != null) {
            writeString(way, name);
        }
        writeUnsigned(way, 1); // coordinate blocks
        writeUnsigned(way, nodes.length);
        int lastLat = micro(tileLat);
        int lastLon = micro(tileLon);
        for (double[] node : nodes) {
            int lat = micro(node[0]);
            int lon = micro(node[1]);
            writeSigned(way, lat - lastLat);
            writeSigned(way, lon - lastLon);
            lastLat = lat;
            lastLon = lon;
        }
        byte[] body = way.toByteArray();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        writeUnsigned(result, body.length);
        result.writeBytes(body);
        return result.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1000000);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >>> 8);
        out.write(value);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value >>> 16);
        writeShort(out, value & 0xffff);
    }

    private static void writeLong(ByteArrayOutputStream out, long value) {
        writeInt(out, (int) (value >>> 32));
        writeInt(out, (int) value);
    }

    /** VBE-U: seven bits a byte, least significant first, high bit set while more follow */
    private static void writeUnsigned(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** VBE-S: the magnitude like VBE-U, but six bits in the last byte, whose 0x40 bit is the sign */
    private static void writeSigned(ByteArrayOutputStream out, int value) {
        int magnitude = Math.abs(value);
        while ((magnitude & ~0x3f) != 0) {
            out.write((magnitude & 0x7f) | 0x80);
            magnitude >>>= 7;
        }
        out.write(magnitude | (value < 0 ? 0x40 : 0));
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeUnsigned(out, bytes.length);
        out.writeBytes(bytes);
    }
}
