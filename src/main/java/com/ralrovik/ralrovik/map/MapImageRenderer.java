package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfiguration;
import com.ralrovik.libator.ConfigurationValueChangedListener;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * Renders the layers of offline maps ("map:<name>" layers, <name>.map in the render maps folder)
 * one after the other on its own thread. Each finished layer is sent as a copy, like a fetched
 * one.
 */
public abstract class MapImageRenderer implements ConfigurationValueChangedListener, Runnable {

	private static final String CLASS_NAME = MapImageRenderer.class.getName();

	/**
	 * Prefix of the layer URL that names an offline map.
	 */
	public static final String MAP_URL_PREFIX = "map:";

	protected Thread thread = null;

	/**
	 * Name of the open map, "" while none is open.
	 */
	protected String mapName = "";
	protected File mapFile = null;
	protected XmlRenderTheme theme = null;
	protected DisplayModel model = null;
	protected DatabaseRenderer databaseRenderer = null;

	private final LinkedBlockingQueue<MapImageLayer> jobs;

	protected MapImageRenderer() {
		jobs = new LinkedBlockingQueue<MapImageLayer>(Math.max(1,
				RalroVikFactory.getInstance().getConfig().getIntValue("map.maxImageQueueSize", 20)));
		RalroVikFactory.getInstance().getConfig().addValueChangedListener(this);
	}

	/**
	 * Queues a layer for rendering.
	 *
	 * @throws RejectedExecutionException when the queue is full
	 */
	public void addJob(final MapImageLayer pLayer) {
		if (!jobs.offer(pLayer)) {
			throw new RejectedExecutionException("render queue full: " + jobs.size());
		}
	}

	/**
	 * @return layers waiting for rendering
	 */
	public int getRenderSize() {
		return jobs.size();
	}

	/**
	 * @return the file of an offline map: <render maps dir>/<name>.map
	 */
	public File getMapFile(final String pMapName) {
		return new File(RalroVikConfiguration.getRenderMapsDir(), pMapName + ".map");
	}

	public abstract void openDatabase(String pMapName);

	/**
	 * @return the tile as PNG, or null
	 */
	public abstract byte[] renderImage(int pX, int pY, int pZ);

	@Override
	public void run() {
		while (true) {
			try {
				final MapImageLayer layer = jobs.take();
				final String url = layer.getRawUrl();
				final MapImageLayer copy = layer.clone();
				byte[] bytes = null;
				if (url.startsWith(MAP_URL_PREFIX)) {
					try {
						openDatabase(url.substring(MAP_URL_PREFIX.length()));
					} catch (RuntimeException e) {
						// a file mapsforge cannot open: renderImage finds no renderer
						Logger.warn(CLASS_NAME, "run", e);
					}
					bytes = renderImage(layer.getX(), layer.getY(), layer.getZoom());
				}
				if (bytes != null && bytes.length > 0) {
					copy.setBitmapBytes(bytes);
					copy.setState(MapImageLayer.State.RENDER_CREATED);
				} else {
					copy.setState(MapImageLayer.State.RENDER_ERROR);
				}
				copy.broadcast();
			} catch (InterruptedException e) {
				Logger.info(CLASS_NAME, "run", "interrupted");
				return;
			} catch (Throwable t) {
				Logger.warn(CLASS_NAME, "run", t);
			}
		}
	}

	@Override
	public void valueChanged(final String pKey, final long pValue) {
	}

	@Override
	public void valueChanged(final String pKey, final boolean pValue) {
	}

	@Override
	public void valueChanged(final String pKey, final double pValue) {
	}
}
