package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;

import java.util.Vector;

/**
 * for global search of pois
 */
public class PoiSearch
{
	private static final String	CLASS_NAME = PoiSearch.class.getName();

	// find pois in geocaches and pois
	public static Vector<Poi> findPois(final String pSearch)
	{
		// Geocache hits come first, then local POIs. Matches from both sources are kept, with no
		// merging.
		Vector<Poi> result = new Vector<Poi>();

		// find in geocaches
		result.addAll(GcDatabaseAndroid.getInstance().findPois(pSearch));
		
		// find in pois
		result.addAll(PoiDatabaseAndroid.getInstance().findPois(pSearch));

		return result;
	}
}
