package com.ralrovik.ralrovik.poi;

/**
 * database of points of interest
 */
public interface PoiDatabase
{
	// load the pois around the position and add them to the map data
	public void loadPoisAsync(final double pLat, final double pLon);
}
