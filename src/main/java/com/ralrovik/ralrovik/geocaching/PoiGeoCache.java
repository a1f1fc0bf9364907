/*
 * A geocache point of interest that adds cache data to PoiWithTypeDescription: hint, external URL,
 * container, difficulty and terrain ratings, availability state, source, found flag, owner, update
 * time and logs. The icon type comes first from the found flag, then from the state, then from the
 * base type. Logs load lazily from GcDatabaseAndroid while the in-memory list is empty, and addLog
 * links each log back to this cache.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.libator.Logger;

import java.util.Vector;

public class PoiGeoCache
extends PoiWithTypeDescription
{
	private static final String CLASS_NAME = PoiGeoCache.class.getCanonicalName();
	private static final long serialVersionUID = 1L;

	public enum Source
	{
		GEOCACHING_COM,
		OPENCACHING_DE
	}

	protected String hint = "";
	protected String externalUrl = "";
	protected String  container = "";
	/**
	 * NaN marks an unknown rating; both string setters map null or empty input to NaN.
	 */
	protected float difficulty = Float.NaN;
	protected float terrain = Float.NaN;
	protected String state = "";
	protected Source source = null;
	protected boolean foundByUser = false;
	protected long lastUpdateTime = 0;
	protected Vector<PoiGeoCacheLog> logs = new Vector<PoiGeoCacheLog>();
	protected String owner = "";

	public PoiGeoCache(final double pLat, final double pLon, final String pName, final String pIdentifier)
	{
		super(pLat, pLon, pName, pIdentifier);
	}

	public String getHint() {
		return hint;
	}

	public void setHint(final String hint) {
		this.hint = hint;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(final String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(final String container) {
		this.container = container;
	}

	public float getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(final float difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * Float.parseFloat turns "2.5" into 2.5f and throws NumberFormatException on non-numeric text.
	 */
	public void setDifficulty(final String pDifficulty) {
		if (pDifficulty == null || pDifficulty.isEmpty())
		{
			difficulty = Float.NaN;
		}
		else
		{
			difficulty = Float.parseFloat(pDifficulty);
		}
	}

	public float getTerrain() {
		return terrain;
	}

	public void setTerrain(final float pTerrain) {
		this.terrain = pTerrain;
	}

	public void setTerrain(final String pTerrain) {
		if (pTerrain == null || pTerrain.isEmpty())
		{
			terrain = Float.NaN;
		}
		else
		{
			terrain = Float.parseFloat(pTerrain);
		}
	}

	public String getState() {
		// setState accepts null, and this getter turns it into "", so callers never see null.
		return state==null?"":state;
	}

	public void setState(final String state)
	{
		this.state = state;
	}

	public Source getSource()
	{
		return source;
	}

	public void setSource(final Source source)
	{
		this.source = source;
	}

	/**
	 * Maps an ordinal: 0 gives GEOCACHING_COM and 1 gives OPENCACHING_DE. Any other index,
	 * negative ones included, throws inside and falls back to OPENCACHING_DE.
	 */
	public void setSource(final int pSource) {
		try
		{
			source = Source.values()[pSource];
		} catch (final ArrayIndexOutOfBoundsException e)
		{
			source = Source.OPENCACHING_DE;
		}
	}

	public boolean isFoundByUser()
	{
		return foundByUser;
	}

	public void setFoundByUser(final boolean foundByUser)
	{
		this.foundByUser = foundByUser;
	}

	@Override
	public String toString()
	{
		return "PoiGeocache: " + super.toString();
	}

	public long getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	public void setLastUpdateTime(final long pTime)
	{
		lastUpdateTime = pTime;
	}

	@Override
	public Bitmap getIcon()
	{
		return PoiIconAndroid.getInstance().getIconByType(getIconType(), "cache");
	}

	/**
	 * Found takes precedence: a found cache with state "false" still gets "cacheFound". Otherwise
	 * a state equal to "false", ignoring case (e.g. "FALSE"), gives "cacheUnavailable", and any
	 * other state uses getType().
	 */
	@Override
	public String getIconType()
	{
		String cIconType = null;

		if (foundByUser == true)
		{
			cIconType = "cacheFound";
		}
		else
		{
			final String cState = getState();
			if (cState.isEmpty() == false
				&& "false".equalsIgnoreCase(cState))
			{
					cIconType = "cacheUnavailable";
			}
			else
			{
				cIconType = getType();
			}
		}

		return cIconType;
	}

	public void clearLogs()
	{
		logs.clear();
	}

	public void addLog(final PoiGeoCacheLog pLog)
	{
		Logger.trace(CLASS_NAME, "addLog", toString());
		Logger.trace(CLASS_NAME, "addLog", pLog.toString());
		// Setting the back-reference makes the log's getCacheId return this cache's identifier.
		pLog.setCache(this);
		logs.add(pLog);
	}

	/**
	 * Returns the live field, so changes by callers change this cache. If the database also has no
	 * logs, each call queries it again.
	 */
	public Vector<PoiGeoCacheLog> getLogs()
	{
		if (logs.size() == 0)
		{
			final Vector<PoiGeoCacheLog> cLogs = GcDatabaseAndroid.getInstance().getLogs(this);
			logs.addAll(cLogs);
		}
		return logs;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(final String pOwner) {
		owner = pOwner;
	}

}
