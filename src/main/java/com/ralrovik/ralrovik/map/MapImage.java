package com.ralrovik.ralrovik.map;

import android.graphics.Canvas;

import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.libator.Logger;

/**
 * One map tile of a map server: one layer per server layer, all sharing the image's id. The
 * bitmap stacks the layers in the server's order.
 */
public class MapImage {
	private static final String CLASS_NAME = MapImage.class.getName();

	private final String id;
	private final MapImageLayer[] layers;
	private long timestamp = System.currentTimeMillis();

	/**
	 * All layers stacked into one bitmap; dropped whenever a layer is replaced.
	 */
	private android.graphics.Bitmap composed = null;

	public MapImage(final MapServer pServer, final int pX, final int pY, final int pZoom) {
		id = pServer.getServerName() + "/" + pZoom + "/" + pX + "/" + pY;
		layers = new MapImageLayer[pServer.getNrOfLayer()];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new MapImageLayerAndroid(id, pServer.getLayer(i), pX, pY, pZoom);
		}
	}

	public String getID() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long pTimestamp) {
		timestamp = pTimestamp;
	}

	public synchronized boolean isReady() {
		for (MapImageLayer layer : layers) {
			if (!layer.isReady()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * More ready layers make the better image; null counts as worse than any image.
	 */
	public boolean isBetterThan(final MapImage pOther) {
		if (pOther == null) {
			return true;
		}
		return getReadyLayerCount() > pOther.getReadyLayerCount();
	}

	private synchronized int getReadyLayerCount() {
		int count = 0;
		for (MapImageLayer layer : layers) {
			if (layer.isReady()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Starts loading every layer that has not started yet (database, then server or renderer).
	 */
	public void startDownload() {
		for (MapImageLayer layer : getLayers()) {
			layer.getState();
		}
	}

	/**
	 * Loads every layer again, skipping the database.
	 */
	public void forceReload() {
		for (MapImageLayer layer : getLayers()) {
			layer.setState(MapImageLayer.State.DB_NEED_UPDATE);
			layer.nextAction();
		}
	}

	/**
	 * Takes a layer that was loaded elsewhere (a copy sent by the fetcher or the renderer) in
	 * place of the layer of the same name.
	 */
	public synchronized void updateLayer(final MapImageLayer pLayer) {
		for (int i = 0; i < layers.length; i++) {
			if (layers[i].getId().equals(pLayer.getId())) {
				if (pLayer.hasBitmap() || !layers[i].hasBitmap()) {
					layers[i] = pLayer;
					dropComposed();
				}
				return;
			}
		}
		Logger.debug(CLASS_NAME, "updateLayer", "no layer " + pLayer.getId() + " in " + id);
	}

	private synchronized MapImageLayer[] getLayers() {
		return layers.clone();
	}

	/**
	 * The bitmap of a single layer, or the loaded layers stacked; null while no layer has one.
	 * A layer still waiting (for instance after a full queue turned it away) is set going again.
	 */
	public synchronized Bitmap getBitmap() {
		for (MapImageLayer layer : layers) {
			layer.getState();
		}
		if (layers.length == 1) {
			return layers[0].getBitmap();
		}
		if (composed != null) {
			return new BitmapAndroid(composed);
		}
		android.graphics.Bitmap result = null;
		Canvas canvas = null;
		for (MapImageLayer layer : layers) {
			final Bitmap bmp = layer.getBitmap();
			if (bmp instanceof BitmapAndroid) {
				final android.graphics.Bitmap androidBmp = ((BitmapAndroid) bmp).getAndroidBitmap();
				if (canvas == null) {
					result = android.graphics.Bitmap.createBitmap(androidBmp.getWidth(), androidBmp.getHeight(),
							android.graphics.Bitmap.Config.ARGB_8888);
					canvas = new Canvas(result);
				}
				canvas.drawBitmap(androidBmp, 0, 0, null);
			}
		}
		if (result == null) {
			return null;
		}
		// kept only once every layer is in; until then each call stacks what has arrived
		if (isReady()) {
			composed = result;
		}
		return new BitmapAndroid(result);
	}

	private void dropComposed() {
		if (composed != null) {
			composed.recycle();
			composed = null;
		}
	}

	/**
	 * Drops the data of every layer.
	 */
	public synchronized void clear() {
		for (MapImageLayer layer : layers) {
			layer.clear();
		}
		dropComposed();
	}

	@Override
	public String toString() {
		return "MapImage: " + id;
	}
}
