/*
 * Fills the POI icon table from Android drawable resources. loadIcons decodes one drawable per
 * type name, and loadIcon stores each valid bitmap in the inherited icons map under that name.
 * PoiGeonames.getIcon reaches these icons through the single instance, passing its icon type and
 * the name "default".
 */
package com.ralrovik.ralrovik.poi;

import android.graphics.BitmapFactory;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

/**
 * Loads the poi icons from the android resources
 * 
 */
public class PoiIconAndroid extends PoiIcon
{
	private static final String	CLASS_NAME = PoiIconAndroid.class.getName();

	/**
	 * The instance is built when the class initializes, so getInstance() needs no locking or null
	 * check.
	 */
	private static final PoiIconAndroid INSTANCE = new PoiIconAndroid();
	protected PoiIconAndroid()
	{
		super();
	}
	public static PoiIconAndroid getInstance()
	{
		return INSTANCE;
	}

	// load icons
	@Override
	protected void loadIcons()
	{
		// These names are the keys that icons are later looked up by. A name registered twice
		// would replace the earlier bitmap.
		loadIcon("default", R.drawable.poi_default);
		loadIcon("city", R.drawable.poi_city);
		loadIcon("geonames", R.drawable.poi_geonames);
		loadIcon("mountain", R.drawable.poi_mountain);
		loadIcon("airport", R.drawable.poi_airport);
		loadIcon("waterbody", R.drawable.poi_waterbody);
		loadIcon("isle", R.drawable.poi_isle);
		loadIcon("forest", R.drawable.poi_forest);
		loadIcon("railwaystation", R.drawable.poi_railwaystation);
		loadIcon("edu", R.drawable.poi_edu);
		loadIcon("own", R.drawable.poi_own);
		loadIcon("administration", R.drawable.poi_administration);
		loadIcon("event", R.drawable.poi_event);
		loadIcon("pass", R.drawable.poi_pass);
		loadIcon("climbing", R.drawable.poi_climbing);
		loadIcon("playground", R.drawable.poi_playground);
		loadIcon("parking", R.drawable.poi_parking);
		loadIcon("hotel", R.drawable.poi_hotel);
		loadIcon("skate", R.drawable.poi_skate);
		loadIcon("football", R.drawable.poi_football);
		loadIcon("excursion", R.drawable.poi_excursion);
		loadIcon("skiing", R.drawable.poi_skiing);
		loadIcon("restaurant", R.drawable.poi_restaurant);
		loadIcon("shop", R.drawable.poi_shop);
		loadIcon("fuel", R.drawable.poi_fuel);
		loadIcon("camping", R.drawable.poi_camping);
		loadIcon("restarea", R.drawable.poi_restarea);
		loadIcon("start", R.drawable.poi_start);
		loadIcon("finish", R.drawable.poi_finish);
		loadIcon("friend", R.drawable.poi_friend);
		loadIcon("distance", R.drawable.poi_distance);
		loadIcon("shelter", R.drawable.poi_shelter);
		loadIcon("cottage", R.drawable.poi_cottage);
		loadIcon("boat", R.drawable.poi_boat);
		loadIcon("rescuepoint", R.drawable.poi_rescuepoint);
		
		// Geocaching icons
		loadIcon("cache", R.drawable.poi_cache);
		// The geocaching names use camel case, for example "cacheMulti", and only that exact
		// spelling finds the icon.
		loadIcon("cacheEvent", R.drawable.poi_cache_event);
		loadIcon("cacheMulti", R.drawable.poi_cache_multi);
		loadIcon("cacheMysti", R.drawable.poi_cache_mysti);
		loadIcon("cacheUnavailable", R.drawable.poi_cache_unavailable);
		loadIcon("cacheUnknown", R.drawable.poi_cache_unknown);
		loadIcon("cacheEarth", R.drawable.poi_cache_earth);
		loadIcon("cacheInfo", R.drawable.poi_cache_info);
		loadIcon("cacheWherigo", R.drawable.poi_cache_wherigo);
		loadIcon("cacheFound", R.drawable.poi_cache_found);
	}
	
	// load a single icon from the resources
	@Override
	protected void loadIcon(final String pIconName, final int pResourceId)
	{
		try
		{
			// BitmapFactory.decodeResource returns null when a resource cannot be decoded. Any
			// result that isValid rejects is skipped, so that name stays absent from the map.
			Bitmap icon = new BitmapAndroid(BitmapFactory.decodeResource(RalroVikApp.getResourcesStatic(), pResourceId));
			if (!icon.isValid())
			{
				Logger.warn(CLASS_NAME, "loadIcon", "no icon for: "+pIconName);
				return;
			}

			// If the map does not exist, the decoded bitmap is dropped with a warning.
			if (icons != null)
				icons.put(pIconName, icon);
			else
				Logger.warn(CLASS_NAME, "loadIcon", "no hashmap for icons");
		}
		catch (Throwable e)
		{
			// Errors are only logged, so one failing resource does not stop loadIcons from loading
			// the rest.
			Logger.warn(CLASS_NAME, "loadIcon", "no icon for: "+pIconName);
			Logger.warn(CLASS_NAME, "loadIcon", e);
		}
	}
}
