/*
 * One log entry of a geocache, with a numeric identifier, its text and a reference to the owning
 * cache; getCacheId returns that cache's identifier, or null while no cache is set.
 */
package com.ralrovik.ralrovik.geocaching;

import java.io.Serializable;

public class PoiGeoCacheLog
implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setIdentifier is called; the constructor does not set it.
	 */
	long identifier = 0;
	String text = null;
	PoiGeoCache cache = null;

	public PoiGeoCacheLog(final PoiGeoCache pCache, final String pText)
	{
		cache = pCache;
		text = pText;
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public void setCache(final PoiGeoCache pCache)
	{
		cache  = pCache;
	}

	public String getCacheId()
	{
		if (cache == null)
		{
			return null;
		}
		return cache.getIdentifier();
	}

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final long identifier) {
		this.identifier = identifier;
	}
}
