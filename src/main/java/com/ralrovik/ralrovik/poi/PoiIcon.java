package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.graphics.Bitmap;

import java.util.HashMap;

/**
 * the poi icons by type; the platform class loads them
 */
public abstract class PoiIcon
{
	private static final String CLASS_NAME = "com.ralrovik.ralrovik.poi.PoiIcon";

	// icons by type
	protected HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

	protected PoiIcon()
	{
		loadIcons();
	}

	// load all icons
	protected abstract void loadIcons();

	// load a single icon
	protected abstract void loadIcon(final String pIconName, final int pResourceId);

	// icon for the type: exact, then ignoring case, then the fallback
	public Bitmap getIconByType(final String pType, final String pFallback)
	{
		if (pType != null)
		{
			Bitmap icon = icons.get(pType);
			if (icon != null)
				return icon;

			for (String key : icons.keySet())
			{
				if (key.equalsIgnoreCase(pType))
					return icons.get(key);
			}
		}
		return icons.get(pFallback);
	}

	public HashMap<String, Bitmap> getIcons()
	{
		return icons;
	}
}
