package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Worker of the map layer databases: one thread runs the queued lookups first, then the queued
 * stores. Each layer database lives in <data dir>/layer/.
 */
public abstract class MapImageDatabase implements MapImageDatabaseService, Runnable {
	private static final String CLASS_NAME = MapImageDatabase.class.getName();

	public static final String LAYER_DIR = "layer";

	private final LinkedBlockingQueue<MapImageLayer> loadQueue = new LinkedBlockingQueue<MapImageLayer>();
	private final LinkedBlockingQueue<MapImageLayer> storeQueue = new LinkedBlockingQueue<MapImageLayer>();

	protected int selectCounter = 0;
	protected int storeCounter = 0;

	private volatile boolean finished = false;

	/**
	 * A layer came from a server or the renderer: store it, at once or through the queue per
	 * "map.db.save.synchronous".
	 */
	protected void onImageFetchedFromInet(final Serializable pLayer) {
		if (!(pLayer instanceof MapImageLayer)) {
			Logger.debug(CLASS_NAME, "onImageFetchedFromInet", "unknown class: " + pLayer);
			return;
		}
		final MapImageLayer layer = (MapImageLayer) pLayer;
		// the field, not getState(), which would set a waiting layer going
		final MapImageLayer.State state = layer.state;
		if ((state != MapImageLayer.State.INET_FOUND && state != MapImageLayer.State.RENDER_CREATED)
				|| layer.getBitmapBytes() == null) {
			return;
		}
		if (RalroVikFactory.getInstance().getConfig().getBooleanValue("map.db.save.synchronous", false)) {
			insertOrUpdate(layer, layer.getBitmapBytes());
		} else {
			storeQueue.add(layer);
		}
	}

	@Override
	public void addLoadJob(final MapImageLayer pImg) {
		loadQueue.add(pImg);
	}

	@Override
	public void run() {
		while (!finished) {
			try {
				MapImageLayer layer = loadQueue.poll();
				if (layer != null) {
					selectImageFromDb(layer);
					if (layer.isReady()) {
						layer.broadcast();
					} else {
						layer.nextAction();
					}
					continue;
				}
				layer = storeQueue.poll(100, TimeUnit.MILLISECONDS);
				if (layer != null) {
					insertOrUpdate(layer, layer.getBitmapBytes());
				}
			} catch (InterruptedException e) {
				Logger.info(CLASS_NAME, "run", "interrupted");
			} catch (Throwable t) {
				Logger.warn(CLASS_NAME, "run", t);
			}
		}
		closeAllDatabases();
	}

	/**
	 * @return <data dir>/layer/<db name of the layer>, the folder made if needed; null without
	 *         a data dir
	 */
	protected String getDbFilename(final MapImageLayer pImg) {
		final String dataDir = Configuration.getDataDir();
		if (dataDir == null) {
			return null;
		}
		final File dir = new File(dataDir, LAYER_DIR);
		dir.mkdirs();
		return dir.getPath() + File.separatorChar + pImg.getDbName();
	}

	@Override
	public int getFetchSize() {
		return loadQueue.size();
	}

	@Override
	public int getStoreSize() {
		return storeQueue.size();
	}

	@Override
	public int getStoreCounter() {
		return storeCounter;
	}

	@Override
	public int getSelectCounter() {
		return selectCounter;
	}

	/**
	 * Ends the worker; it closes the databases on its way out.
	 */
	@Override
	public void finish() {
		finished = true;
	}
}
