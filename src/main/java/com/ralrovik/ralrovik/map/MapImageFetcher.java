package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches map layers from their tile servers: a pool of "map.maxDownloadThreads" threads working
 * through a queue of MapImageFetcherTask, high priority tasks first.
 */
public class MapImageFetcher {

	private static final String CLASS_NAME = MapImageFetcher.class.getName();

	/**
	 * Connect and read timeout in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	private static MapImageFetcher INSTANCE = null;

	private final ThreadPoolExecutor executor;

	private int nrImagesFetched = 0;
	private int nrImagesError = 0;

	public static synchronized MapImageFetcher getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MapImageFetcher();
		}
		return INSTANCE;
	}

	private MapImageFetcher() {
		final int threads = Math.max(1,
				RalroVikFactory.getInstance().getConfig().getIntValue("map.maxDownloadThreads", 5));
		executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>(11, new Comparator<Runnable>() {
					@Override
					public int compare(final Runnable r1, final Runnable r2) {
						return ((MapImageFetcherTask) r2).getPriority().ordinal()
								- ((MapImageFetcherTask) r1).getPriority().ordinal();
					}
				}));
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Queues the layer at high priority; the task works on a copy and broadcasts it when done.
	 */
	public void addJob(final MapImageLayer pLayer) {
		executor.execute(new MapImageFetcherTask(pLayer));
	}

	/**
	 * Queues the layer behind all high priority tasks (used for a retry after a timeout).
	 */
	public void addLowPriorityJob(final MapImageLayer pLayer) {
		executor.execute(new MapImageFetcherTask(pLayer, MapImageFetcherTask.Priority.PRIORITY_LOW));
	}

	/**
	 * @return tasks waiting or running
	 */
	public int getFetchSize() {
		return executor.getQueue().size() + executor.getActiveCount();
	}

	public synchronized void increaseNrImagesFetched() {
		nrImagesFetched++;
	}

	public synchronized void increaseNrImagesError() {
		nrImagesError++;
	}

	/**
	 * Downloads a URL.
	 *
	 * @return the body, or null when the server answers anything but 200
	 * @throws java.net.SocketTimeoutException when the server does not answer in time
	 * @throws IOException on any other failure
	 */
	public static byte[] downloadURL(final String pUrl) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(pUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			final int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.info(CLASS_NAME, "downloadURL", "response " + responseCode + ": " + pUrl);
				return null;
			}
			final InputStream in = connection.getInputStream();
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				return bytes.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
