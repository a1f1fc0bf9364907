/*
 * Wraps a platform bitmap behind the Bitmap interface; getAndroidBitmap returns the same wrapped
 * object for drawing.
 */
package com.ralrovik.ralrovik.graphics;

/**
 * Bitmap holding an android.graphics.Bitmap.
 */
public class BitmapAndroid implements Bitmap {

	private final android.graphics.Bitmap bitmap;

	public BitmapAndroid(final android.graphics.Bitmap pBitmap) {
		bitmap = pBitmap;
	}

	public android.graphics.Bitmap getAndroidBitmap() {
		return bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public boolean isValid() {
		// Counts a null or recycled bitmap as not drawable.
		return bitmap != null && !bitmap.isRecycled();
	}
}
