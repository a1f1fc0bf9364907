package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.Point;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.graphics.Bitmap;

/**
 * represents a point of interest on the map
 *
 * Name and identifier are never null. The zoom-20 pixel values are calculated when they are read
 * and not known yet. The display position is where the icon was drawn last (-1 when not drawn).
 */
public class Poi extends Position
{
	private static final long serialVersionUID = 1L;

	private static final String CLASS_NAME = "com.ralrovik.ralrovik.poi.Poi";

	// name of the poi
	protected String name = "";

	// identifier of the poi
	protected String identifier = "";

	// top left corner of the icon on the display, -1 when not shown
	protected Point displayPosition = new Point();

	public Poi()
	{
		super();
		setDisplayPosition(-1, -1);
	}

	public Poi(final double pLat, final double pLon)
	{
		super(pLat, pLon);
		setDisplayPosition(-1, -1);
	}

	public Poi(final double pLat, final double pLon, final String pName, final String pId)
	{
		this(pLat, pLon);
		setName(pName);
		setIdentifier(pId);
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String pName)
	{
		name = (pName == null) ? "" : pName;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(final String pIdentifier)
	{
		identifier = (pIdentifier == null) ? "" : pIdentifier;
	}

	// zoom-20 x, calculated when not known yet
	@Override
	public int getZoom20X()
	{
		if (super.getZoom20X() < 0)
			calculateZoom20Values();
		return super.getZoom20X();
	}

	// zoom-20 y, calculated when not known yet
	@Override
	public int getZoom20Y()
	{
		if (super.getZoom20Y() < 0)
			calculateZoom20Values();
		return super.getZoom20Y();
	}

	public Point getDisplayPosition()
	{
		return displayPosition;
	}

	public void setDisplayPosition(final int pX, final int pY)
	{
		displayPosition.x = pX;
		displayPosition.y = pY;
	}

	// size of the icon on the display
	public Point getDisplaySize()
	{
		Point size = new Point();
		Bitmap icon = getIcon();
		if (icon != null)
		{
			size.x = icon.getWidth();
			size.y = icon.getHeight();
		}
		return size;
	}

	public Bitmap getIcon()
	{
		return RalroVikFactory.getInstance().getPoiIcon().getIconByType(getIconType(), "default");
	}

	public String getIconType()
	{
		return "default";
	}

	// shown unless the icon type is switched off in the configuration
	public boolean isVisible()
	{
		return RalroVikFactory.getInstance().getConfig().getBooleanValue("poi.show." + getIconType(), true);
	}

	@Override
	public String toString()
	{
		return "Poi: name: " + getName() + " identifier: " + getIdentifier() + " " + super.toString();
	}
}
