package com.ralrovik.ralrovik.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

/**
 * The render theme chosen in "map.render.theme": its file in the themes folder of the data dir,
 * or mapsforge's internal OSMARENDER theme where there is no such file.
 */
public class MapTheme implements XmlRenderTheme {

	/**
	 * The theme file, null for the internal theme; fixed when the theme is made.
	 */
	private final File themeFile;

	private XmlRenderThemeMenuCallback menuCallback = null;
	private XmlThemeResourceProvider resourceProvider = null;

	public MapTheme() {
		final File file = new File(Util.getRenderThemeFilename());
		themeFile = file.canRead() ? file : null;
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return menuCallback;
	}

	@Override
	public void setMenuCallback(final XmlRenderThemeMenuCallback pMenuCallback) {
		menuCallback = pMenuCallback;
	}

	@Override
	public String getRelativePathPrefix() {
		if (themeFile == null) {
			return InternalRenderTheme.OSMARENDER.getRelativePathPrefix();
		}
		return themeFile.getParent();
	}

	@Override
	public InputStream getRenderThemeAsStream() throws IOException {
		if (themeFile == null) {
			return InternalRenderTheme.OSMARENDER.getRenderThemeAsStream();
		}
		return new FileInputStream(themeFile);
	}

	@Override
	public XmlThemeResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	@Override
	public void setResourceProvider(final XmlThemeResourceProvider pResourceProvider) {
		resourceProvider = pResourceProvider;
	}
}
