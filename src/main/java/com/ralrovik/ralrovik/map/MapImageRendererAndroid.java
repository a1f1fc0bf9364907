/*
 * Renders map tiles from a local mapsforge map file into PNG bytes through one shared instance.
 * Creating the instance sets up the Android graphic factory and starts a minimum-priority thread
 * on this object. openDatabase must be called first to set the map file, tile model and
 * DatabaseRenderer, and renderImage returns null until theme, renderer, map file and model are all
 * set. The render theme is parsed in a background RenderThemeFuture, which renderImage builds
 * lazily and valueChanged rebuilds when the theme setting changes.
 */
package com.ralrovik.ralrovik.map;

import android.graphics.Bitmap;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.ConfigurationValueChangedListener;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.ByteArrayOutputStream;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.FixedTileSizeDisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

/**
 * MapImageRendererAndroid renders bitmaps from a local mapsforge map database.
 */
public class MapImageRendererAndroid 
	extends MapImageRenderer
	implements ConfigurationValueChangedListener, RalroVikConfigKeys, Runnable {

	/**
	 * Defines the RALROVIK name of this class
	 */
	private static final String CLASS_NAME = MapImageRendererAndroid.class.getName();
	private static final long serialVersionUID = 1L;
	/**
	 * Created when the class loads, so the render thread starts then; getInstance builds a new one
	 * only if this is null.
	 */
	private static MapImageRendererAndroid INSTANCE = new MapImageRendererAndroid();

	RenderThemeFuture renderThemeFuture = null;
	Thread renderThemeThread = null;

	/**
	 * MapImageRendererAndroid, the constructor.
	 */
	protected MapImageRendererAndroid() {
		try {
			AndroidGraphicFactory.createInstance(RalroVikApp.getApp());
			thread = new Thread (this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
			Logger.warn(CLASS_NAME, "MapImageRenderer", "created");
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "MapImageRenderer", t);
			GUI.makeToast(t.toString());
		}
	}

	public static synchronized MapImageRendererAndroid getInstance() {
		if ( INSTANCE == null ) {
			INSTANCE = new MapImageRendererAndroid();
		}
		return INSTANCE;
	}
	
	/**
	 * Reports 0 when no instance exists instead of creating one.
	 */
	public static int getStaticRenderSize() {
		if(INSTANCE == null) {
			return 0;
		}
		return INSTANCE.getRenderSize();
	}

	public synchronized void openDatabase(final String mapName) {
		
		// Reopening the same map name returns early and keeps the current renderer and open file.
		if (this.mapName.equals(mapName)) {
			Logger.info(CLASS_NAME, "openDatabase", "map did not change: " + mapName);
			return;
		}
		this.mapName = mapName;

		mapFile = getMapFile(mapName);

		if(theme == null) {
			theme = new MapTheme();
		}

		// The 256-pixel tile size must match the Tile built in renderImage.
		model = new FixedTileSizeDisplayModel(256);

		Logger.warn(CLASS_NAME, "openDatabase", "db: " + mapFile);

		// the renderer owns the open map file: close the one of the previous map. A map that
		// mapsforge refuses leaves no renderer, so its tiles are render errors.
		if (databaseRenderer != null) {
			databaseRenderer.getMapDatabase().close();
			databaseRenderer = null;
		}
		databaseRenderer =
				new DatabaseRenderer(
					new MapFile(mapFile),
					AndroidGraphicFactory.INSTANCE,
					new MapsForgeTileCacheFake(),
					null,
					true,
					true,
					null
				);
		
	}

	public void valueChanged(final String pKey, final String pValue) {

		if ( "map.render.theme".equals(pKey) ) {
			Logger.warn(CLASS_NAME, "valueChanged", pKey + "=" + pValue);
			theme = new MapTheme();
			if(renderThemeThread != null) {
				try {
					// The old theme thread is stopped and its future dropped, so the block below
					// builds a fresh one from the new MapTheme.
					renderThemeThread.stop();
					Logger.info(CLASS_NAME, "valueChanged", "renderThemeThread stopped");
				} catch (Throwable t) {
					Logger.warn(CLASS_NAME, "valueChanged", t);
				}
				renderThemeFuture = null;				
			}
			if (renderThemeFuture == null) {
				// no map opened yet: the theme still needs the tile size
				if (model == null) {
					model = new FixedTileSizeDisplayModel(256);
				}
				renderThemeFuture = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, model);
				renderThemeThread = new Thread(renderThemeFuture);
				renderThemeThread.start();
				Logger.warn(CLASS_NAME, "valueChanged", "renderer started");
			}
		}
	}

	public synchronized byte[] renderImage(final int pX, final int pY, final int pZ) {
		try {
			if (theme != null
					&& databaseRenderer != null
					&& mapFile != null
					&& model != null) {

				// Covers the case where valueChanged never ran: the theme future is built on the
				// first render and reused after that.
				if (renderThemeFuture == null) {
					renderThemeFuture = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, model);
					renderThemeThread = new Thread(renderThemeFuture);
					renderThemeThread.start();
					Logger.warn(CLASS_NAME, "renderImage", "renderer started");
				}
				
				// The zoom is cast to a byte as Tile takes it, so a value above 127 would wrap to
				// a negative zoom.
				final Tile tile = new Tile(pX, pY, (byte) pZ, 256);
				final RendererJob rendererJob = new RendererJob(tile, databaseRenderer.getMapDatabase(), renderThemeFuture, model, 1, false, false);
				final TileBitmap tileBitmap = databaseRenderer.executeJob(rendererJob);
				
				if (tileBitmap != null) {
					Logger.debug(CLASS_NAME, "renderImage", "height: " + tileBitmap.getHeight() + " " + tileBitmap.getClass().getName());
					
					final Bitmap bitmap = AndroidGraphicFactory.getBitmap(tileBitmap);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG , 100, bos);			
					// The mapsforge tile is released only after its pixels are compressed into the
					// stream, since the Android bitmap comes from it.
					tileBitmap.decrementRefCount();
					return bos.toByteArray();
				} else {
					Logger.warn(CLASS_NAME, "renderImage", "no bitmap");				
					return null;
				} 

			} else {
				Logger.warn(CLASS_NAME, "renderImage", 
						"can not render. some values are null.");
				return null;
			}
		} catch (Throwable t) {
			// Any failure, including one from an unusable map or theme, is logged and ends in a
			// null result like the other failure paths.
			Logger.warn(CLASS_NAME, "renderImage", t.toString(), t);
		}
		return null;
	}

} // MapImageRendererAndroid
