/*
 * Downloads one map tile layer from its URL and reports the result through the layer itself. The
 * task keeps its own clone of the layer, stores the bytes and INET_FOUND or INET_NOT_FOUND state
 * on that copy, broadcasts the copy, and bumps the fetched or error counter of the MapImageFetcher
 * singleton.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.libator.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Task for fetching a tile from the Internet.
 *
 */
public class MapImageFetcherTask implements Runnable {
	
	/**
	 * Name of logger class
	 */
	private static final String CLASS_NAME = MapImageFetcherTask.class.getName();
	
    public enum Priority {
    	 PRIORITY_LOW, PRIORITY_HIGH
    }

	MapImageLayer image = null;
	/**
	 * The one-argument constructor leaves the task at high priority.
	 */
	Priority priority = Priority.PRIORITY_HIGH;
	
	public MapImageFetcherTask(MapImageLayer image) {
		this.image = image.clone();
	}
	public MapImageFetcherTask(MapImageLayer image, Priority priority) {
		this.image = image.clone();
		this.priority = priority;
	}
	
	public Priority getPriority() {
		return priority;
	}
	
	public void run() {
		
		Logger.info(CLASS_NAME, "run", "start");

		try {
			
			final String url = this.image.getUrl();
			
			byte[] bytes;

			Logger.debug(CLASS_NAME, "run", "download layer: " + image);

			bytes = null;
			try {
				bytes = MapImageFetcher.downloadURL(url);
			} catch (SocketTimeoutException e) {
				Logger.warn(CLASS_NAME, "run", e.toString() + " " + url);
				// A timeout requeues the layer as a low-priority job, but the bytes stay null, so
				// this copy is still marked not found and counted as an error below.
				if(image.getState() != MapImageLayer.State.INET_NOT_FOUND) {
					MapImageFetcher.getInstance().addLowPriorityJob(image);
				}
			} catch (IOException e) {
				Logger.warn(CLASS_NAME, "run", e);
			}
			if ( bytes == null || bytes.length <= 0) {
				image.setState(MapImageLayer.State.INET_NOT_FOUND);
				image.broadcast();
				MapImageFetcher.getInstance().increaseNrImagesError();
			} else {
				image.setBitmapBytes(bytes);
				image.setState(MapImageLayer.State.INET_FOUND);
				image.broadcast();
				MapImageFetcher.getInstance().increaseNrImagesFetched();
			}
		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "run", e);
			if (image != null) {
				image.setState(MapImageLayer.State.INET_NOT_FOUND);
				image.broadcast();
				MapImageFetcher.getInstance().increaseNrImagesError();
			}
		}
	}
}
