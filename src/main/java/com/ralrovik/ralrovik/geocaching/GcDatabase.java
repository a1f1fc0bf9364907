package com.ralrovik.ralrovik.geocaching;

/**
 * database of geocaches
 */
public interface GcDatabase
{
	// load the geocaches around the position and add them to the map data
	public void loadPoisAsync(final double pLat, final double pLon);
}
