package com.ralrovik.ralrovik.map;

/**
 * Corners of a map tile in WGS84 degrees.
 */
public class MapImageBoundigBox {
	public double bottomLeftLat;
	public double bottomLeftLon;
	public double topRightLat;
	public double topRightLon;
}
