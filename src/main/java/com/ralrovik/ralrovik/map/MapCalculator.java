package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.data.MapServerLayer;

/**
 * Conversions between WGS84 coordinates, tiles and pixels in the Web Mercator (slippy map)
 * scheme: tile 0/0 is the north-west corner, x grows to the east and y to the south.
 */
public class MapCalculator {

	/**
	 * Rounding error allowed below a tile or pixel edge, so that a coordinate computed from an
	 * edge (tileLat, tileLon, pixel2lat, pixel2lon) maps back onto that edge.
	 */
	private static final double EDGE_TOLERANCE = 1e-6;

	private MapCalculator() {
	}

	/**
	 * Tile column of a longitude, clamped to 0 .. 2^z - 1.
	 */
	public static int calcTileX(final double lon, final int zoom) {
		return clampTile((int) Math.floor(lonToRelative(lon) * (1 << zoom) + EDGE_TOLERANCE), zoom);
	}

	/**
	 * Tile row of a latitude, clamped to 0 .. 2^z - 1.
	 */
	public static int calcTileY(final double lat, final int zoom) {
		return clampTile((int) Math.floor(latToRelative(lat) * (1 << zoom) + EDGE_TOLERANCE), zoom);
	}

	/**
	 * Absolute pixel x of a longitude at this zoom level, with the server's tile size.
	 */
	public static int calcPixelX(final MapServer server, final double lon, final int zoom) {
		return (int) Math.floor(lonToRelative(lon) * ((long) server.getTileSizeX() << zoom) + EDGE_TOLERANCE);
	}

	/**
	 * Absolute pixel y of a latitude at this zoom level, with the server's tile size.
	 */
	public static int calcPixelY(final MapServer server, final double lat, final int zoom) {
		return (int) Math.floor(latToRelative(lat) * ((long) server.getTileSizeY() << zoom) + EDGE_TOLERANCE);
	}

	/**
	 * Longitude of the west edge of a tile column.
	 */
	public static double tileLon(final int x, final int zoom) {
		return relativeToLon((double) x / (1 << zoom));
	}

	/**
	 * Latitude of the north edge of a tile row.
	 */
	public static double tileLat(final int y, final int zoom) {
		return relativeToLat((double) y / (1 << zoom));
	}

	/**
	 * Longitude of an absolute pixel x.
	 */
	public static double pixel2lon(final MapServer server, final int pixelX, final int zoom) {
		return relativeToLon((double) pixelX / ((long) server.getTileSizeX() << zoom));
	}

	/**
	 * Latitude of an absolute pixel y.
	 */
	public static double pixel2lat(final MapServer server, final int pixelY, final int zoom) {
		return relativeToLat((double) pixelY / ((long) server.getTileSizeY() << zoom));
	}

	/**
	 * Quadkey of a tile: one digit per zoom level, from the coarsest level to the finest.
	 * Example: tile 3/5 at zoom 3 gives "213".
	 */
	public static String tileToQuadKey(final int x, final int y, final int zoom) {
		final StringBuilder key = new StringBuilder();
		for (int i = zoom; i > 0; i--) {
			final int mask = 1 << (i - 1);
			int digit = 0;
			if ((x & mask) != 0) {
				digit += 1;
			}
			if ((y & mask) != 0) {
				digit += 2;
			}
			key.append(digit);
		}
		return key.toString();
	}

	/**
	 * Corners of a tile in WGS84.
	 */
	public static MapImageBoundigBox tileToBoundigBox(final MapServerLayer layer, final int x, final int y,
			final int zoom) {
		final MapImageBoundigBox box = new MapImageBoundigBox();
		box.bottomLeftLat = tileLat(y + 1, zoom);
		box.bottomLeftLon = tileLon(x, zoom);
		box.topRightLat = tileLat(y, zoom);
		box.topRightLon = tileLon(x + 1, zoom);
		return box;
	}

	// position in the world as 0..1, west to east
	private static double lonToRelative(final double lon) {
		return (lon + 180.0) / 360.0;
	}

	// position in the world as 0..1, north to south; the poles beyond about 85.05 degrees clamp
	// to the world's edge
	private static double latToRelative(final double lat) {
		final double sin = Math.sin(Math.toRadians(lat));
		final double relative = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return Math.max(0.0, Math.min(1.0, relative));
	}

	private static double relativeToLon(final double relative) {
		return relative * 360.0 - 180.0;
	}

	private static double relativeToLat(final double relative) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * relative))));
	}

	private static int clampTile(final int tile, final int zoom) {
		return Math.max(0, Math.min((1 << zoom) - 1, tile));
	}
}
