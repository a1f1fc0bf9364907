package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

/**
 * MapImageDownloader helps to download the tiles of a bounding box
 * from a map server into the map image cache.
 *
 */
public class MapImageDownloader implements Runnable, RalroVikConfigKeys  {

	/**
	 * Name of logger class
	 */
	private static final String CLASS_NAME = MapImageDownloader.class.getName();		
	/**
	 * Attribute BUSY
	 */
	private static volatile boolean busy = false;
	/**
	 * Attribute SHOULD STOP
	 */
	private static volatile boolean shouldStop = false;
	/**
	 * flag if the download should run independent from wifi or not
	 */
	private boolean useMobile = false;
	/**
	 * The map server of the map image
	 */
	private final MapServer mapServer;

	/**
	 * Attribute ZOOM START
	 */
	private int zoomStart;
	
	/**
	 * Attribute ZOOM END
	 */
	private int zoomEnd;

	/**
	 * Attribute LON MIN
	 */
	private final double lonMin;

	/**
	 * Attribute LON MAX
	 */
	private final double lonMax;

	/**
	 * Attribute LAT MIN
	 */
	private final double latMin;

	/**
	 * Attribute LAT MAX
	 */
	private final double latMax;
	
	/**
	 * Class constructor specifying bounding box for tile download.
	 * 
	 * @param pMapserver
	 * @param pZoomStart
	 * @param pZoomEnd
	 * @param pLatMin
	 * @param pLatMax
	 * @param pLonMin
	 * @param pLonMax
	 * @param pUseMobile
	 */
	public MapImageDownloader(final MapServer pMapserver,
						final int pZoomStart,
						final int pZoomEnd,
						final double pLatMin, final double pLatMax,
						final double pLonMin, final double pLonMax,
						final boolean pUseMobile) {
		// Coordinates are kept as given; corner order does not matter, because run() takes min/max
		// of the tile indices per zoom.
		this.mapServer = pMapserver;
		this.zoomStart = pZoomStart;
		this.zoomEnd = pZoomEnd;
		this.lonMin = pLonMin;
		this.lonMax = pLonMax;
		this.latMin = pLatMin;
		this.latMax = pLatMax;
		this.useMobile = pUseMobile;
	}
			
	/**
	 * Start downloading tiles.
	 */
	public void run() {
		
		Logger.trace(CLASS_NAME, "run", "start");
		
		try {
			
			// If another download is running, this one waits one second once. Unless stop() was
			// called in that time, it then takes over the shared flags and runs anyway.
			if ( busy ) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore
				}
				if (shouldStop) {
					return;
				}
			}
			
			// Clear a stop request left over from an earlier run before marking busy, or this run
			// would cancel after its first tile.
			shouldStop = false;
			busy = true;
			
			// check zoom bounds
			if (mapServer.getMaxZoomLevel() < zoomEnd) {
				zoomEnd = mapServer.getMaxZoomLevel();
			}
			if (mapServer.getMinZoomLevel() > zoomStart) {
				zoomStart = mapServer.getMinZoomLevel();
			}

			int tiles = 0;
			for (int zoom = zoomStart; zoom <= zoomEnd; zoom++) {
				
				Logger.debug(CLASS_NAME, "run", "calculating zoom: " + zoom);
				
				final int x1 = MapCalculator.calcTileX(lonMin, zoom);
				final int y1 = MapCalculator.calcTileY(latMin, zoom);
				final int x2 = MapCalculator.calcTileX(lonMax, zoom);
				final int y2 = MapCalculator.calcTileY(latMax, zoom);
				// Min/max keeps the range correct whichever corner maps to the smaller tile index.
				final int minTileX = Math.min(x1, x2);
				final int maxTileX = Math.max(x1, x2);
				final int minTileY = Math.min(y1, y2);
				final int maxTileY = Math.max(y1, y2);
				
				// The count adds one extra column and row, matching the loops below that start at
				// min - 1. Example: x 10..12 and y 20..20 give (12-10+2)*(20-20+2) = 8 tiles (x
				// 9..12, y 19..20).
				tiles += ((maxTileX - minTileX + 2) * (maxTileY - minTileY + 2));
				
			} // for zoom
			
			Logger.info(CLASS_NAME, "run", "downloading: " + tiles + " for: " + mapServer);

			int counter = 0;

			// Upper bound on images waiting in the fetch queues before this loop blocks. The
			// default is 20.
			final int maxImageQueueSize =
								(int) RalroVikFactory.getInstance().getConfig().
									getLongValue("map.maxImageQueueSize", 20);
			
			
			for (int zoom = zoomStart; zoom <= zoomEnd; zoom++) {
				
				Logger.debug(CLASS_NAME, "run", "downloading zoom: " + zoom);
				
				final int x1 = MapCalculator.calcTileX(lonMin, zoom);
				final int y1 = MapCalculator.calcTileY(latMin, zoom);
				final int x2 = MapCalculator.calcTileX(lonMax, zoom);
				final int y2 = MapCalculator.calcTileY(latMax, zoom);
				final int minTileX = Math.min(x1, x2);
				final int maxTileX = Math.max(x1, x2);
				final int minTileY = Math.min(y1, y2);
				final int maxTileY = Math.max(y1, y2);

				Logger.info(CLASS_NAME, "run", "downloading zoom: "
						+ zoom
						+ " from "
						+ minTileX + "/" + minTileY 
						+ " to " 
						+ maxTileX + "/" + maxTileY);				
				
				// Starting one below the minimum pads the box by one tile toward the smaller x and
				// y indices.
				for (int x = minTileX - 1; x <= maxTileX; x++) { 
					for (int y = minTileY - 1; y <= maxTileY; y++) {
						
						counter++;
						
						RalroVikFactory.getInstance().getMapData().showOsdText(Text.getText(Text.DISP_MAP_DOWNLOAD)
								+ ": " + counter + "/" + tiles + "/" + zoom);
						
						try {
							// wait while too many images are queued
							while (Util.getImagesInQueues() >= maxImageQueueSize) {
								Logger.trace(CLASS_NAME, "run", "more than " + maxImageQueueSize + " images waiting");
								Thread.sleep(100);
							}
							RalroVikFactory.getInstance().
								getMapImageCache().lookForImage(mapServer, x, y, zoom);
							Thread.sleep(10);
						} catch (Exception e) {
							// A failing tile is logged and skipped after a one second pause. The
							// download goes on with the next tile.
							Logger.warn(CLASS_NAME, "run", e);
							// wait a bit after an error
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								// ignore
							}
						}
						
						// check occasionally for wifi
						if ( !useMobile ) {
							// Every 10th tile, while the device is on mobile data, pause in 5
							// second steps until wifi is back or stop() is called.
							if (counter % 10 == 0) {
								while ( ! shouldStop && 
										RalroVikFactory.getInstance().isMobile() ) {
									RalroVikFactory.getInstance().getMapData().showOsdText(
											Text.getText(Text.DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI));
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e1) {
										// ignore
									}
								} // while mobile
							} // every 10th
						} // if !useMobile
						
						// Stop is checked once per tile, so a cancel takes effect after the
						// current tile.
						if (shouldStop) {
							GUI.makeToast(Text.getText(Text.DISP_MAP_DOWNLOAD_CANCELED));
							return;
						}
					}
				}
				
			} // for zoom
						
		} finally {
			// Cleared on every exit, including cancellation and exceptions.
			busy = false;
		}
	}

	/**
	 * Checks if the downloader is running.
	 * 
	 * @return true if the downloader is running, false otherwise
	 */
	public static boolean isRunning() {
		return busy;
	}
	
	/**
	 * Stops the downloader.
	 */
	public static void stop() {
		// Only sets the flag. A running download notices it at the next tile or while waiting for
		// wifi.
		shouldStop = true;
	}
	
} // MapImageDownloader
