package com.ralrovik.ralrovik.graphics;

/**
 * A bitmap apart from the platform's bitmap class, so that the platform-free code can hand images
 * around.
 */
public interface Bitmap {

	int getWidth();

	int getHeight();

	/**
	 * @return true while the bitmap holds pixels that can be drawn
	 */
	boolean isValid();
}
