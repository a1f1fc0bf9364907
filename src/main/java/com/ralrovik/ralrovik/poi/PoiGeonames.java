package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.graphics.Bitmap;

/**
 * base class for pois from geonames
 */
public class PoiGeonames extends PoiWithTypeDescription
{
	private static final String CLASS_NAME = "com.ralrovik.ralrovik.poi.PoiGeonames";
	private static final long serialVersionUID = 1L;

	// thumbnail url
	protected String thumbnailUrl = "";

	// external url
	protected String externalUrl = "";

	// time of last update
	protected long lastUpdateTime = 0;
	
	// constructor
	public PoiGeonames(final double pLatitude, final double pLongitude, final String pName, final String pIdentifier)
	{
		super(pLatitude, pLongitude, pName, pIdentifier);
	}
	
	// get thumbnail url
	public String getThumbnailUrl()
	{
		// Returns "" instead of null, so the values can be passed to bindString(), which rejects
		// null.
		return (thumbnailUrl == null) ? "" : thumbnailUrl;
	}
	
	// set thumbnail url
	public void setThumbnailUrl(final String pThumbnailUrl)
	{
		// Null is accepted here, for example from a NULL column read by the database cursor.
		thumbnailUrl = pThumbnailUrl;
	}

	// get external url
	public String getExternalUrl()
	{
		return (externalUrl == null) ? "" : externalUrl;
	}
	
	// set external url
	public void setExternalUrl(final String pExternalUrl)
	{
		externalUrl = pExternalUrl;
	}
	
	// get time of last update
	public long getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	// set time of last update
	public void setLastUpdateTime(final long pTime)
	{
		// Milliseconds, as stored in the insertdate column.
		lastUpdateTime = pTime;
	}

	// get icon
	@Override
	public Bitmap getIcon()
	{
		// The icon is looked up by type, with "default" given as the fallback name.
		return PoiIconAndroid.getInstance().getIconByType(getIconType(), "default");
	}

	// to string
	@Override
	public String toString()
	{
		return "PoiGeonames: "+super.toString();
	}
}
