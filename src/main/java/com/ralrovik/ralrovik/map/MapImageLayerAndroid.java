package com.ralrovik.ralrovik.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapServerLayer;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

public class MapImageLayerAndroid extends MapImageLayer implements Serializable, RalroVikConfigKeys {

	private static final long serialVersionUID = 1L;
	private static final String CLASS_NAME = MapImageLayer.class.getName();
	/**
	 * Decoded bitmap cached from bitmapBytes. It is not serialized and is decoded again on demand.
	 */
	private transient android.graphics.Bitmap bitmap = null;

	/**
	 * MapImageLayerAndroid, the constructor.
	 */
	public MapImageLayerAndroid(final String pMapImageId,
						 final MapServerLayer pMapServerLayer,
						 final int pX, final int pY,
						 final int pZoom) {
		super(pMapImageId, pMapServerLayer, pX, pY, pZoom);
	}


	@Override
	public MapImageLayerAndroid clone() {
		final MapImageLayerAndroid copy = new MapImageLayerAndroid(mapImageId, mapServerLayer, x, y, zoom);
		// The copy shares the same byte array but not the decoded bitmap, which it decodes for
		// itself.
		copy.setBitmapBytes(bitmapBytes);
		copy.state = this.state;
		copy.timestamp = this.timestamp;
		return copy;
	}
	
	/**
	 * Checks if we have any image data available 
	 * 
	 * @return true if hasBitmap, otherwise false
	 */
	public boolean hasBitmap() {
		return (bitmapBytes != null
				|| bitmap != null);
	}


	public synchronized void setBitmapBytes(final byte[] pBytes) {
		super.setBitmapBytes(pBytes);
		// New bytes make the cached bitmap stale. Recycling it releases its pixel memory at once.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Returns the bitmap, decoding it from the image data if needed.
	 * 
	 * @return the bitmap, or null if there is none
	 */
	public synchronized com.ralrovik.ralrovik.graphics.Bitmap getBitmap() {
		// Decoded at most once and cached. Every call wraps the same bitmap, which reset() and
		// setBitmapBytes() recycle.
		if (bitmap != null) {
			return new BitmapAndroid(bitmap);
		}
		if (bitmapBytes == null)
			return null;
		
		bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		
		// Undecodable bytes are kept, so each later call tries to decode them again and returns
		// null.
		if(bitmap == null) {
			Logger.warn(CLASS_NAME, "getBitmap", "could not decode bitmapBytes: " + bitmapBytes.length);
			return null;
		}
		
		return new BitmapAndroid(bitmap);
	}
			
	/**
	 * To be called when you want to refresh
	 * a map later on
	 */
	public synchronized void reset() {
		super.reset();
		if ( bitmap != null ) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
} // MapImageLayerAndroid
