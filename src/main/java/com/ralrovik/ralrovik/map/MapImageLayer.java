package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapServerLayer;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.libator.Logger;

import java.io.Serializable;
import java.util.concurrent.RejectedExecutionException;

/**
 * MapImageLayer stores a layer which makes up a map picture.
 *
 */

public abstract class MapImageLayer implements Serializable, RalroVikConfigKeys {

	/**
	 * Logger class name
	 */
	private static final String CLASS_NAME = MapImageLayer.class.getName();
	private static final long serialVersionUID = 1L;
	
	/** 
	 * Create a map in INVALID state, then check and fetch / render.
	 * When finished, the layer is broadcast.
	 */
	public enum State {
		INVALID,
		ERROR, 
		DB_REQUESTED, DB_NOT_FOUND, DB_FOUND, DB_NEED_UPDATE, 
		INET_REQUESTED, INET_NOT_FOUND, INET_FOUND,
		RENDER_REQUESTED, RENDER_CREATED, RENDER_ERROR,
		FINISHED
	};
	
	public static final String BROADCAST_ACTION = 
			"com.ralrovik.layer.fetched";
	public static final String BROADCAST_ACTION_IMAGE = "BITMAP";
	
	protected State state = State.INVALID;

	/**
	 * Updated by setState and setBitmapBytes, so it marks the last change.
	 */
	protected long timestamp = System.currentTimeMillis();
	
	/**
	 * Attribute IMAGE ID
	 */
	protected String mapImageId = null;

	/**
	 * Attribute MAP SERVER
	 */
	protected MapServerLayer mapServerLayer = null;
	
	/**
	 * Attribute X
	 */
	protected int x = 0;
	
	/**
	 * Attribute Y
	 */
	protected int y = 0;
	
	/**
	 * Attribute ZOOM
	 */
	protected int zoom = 12;

	/**
	 * IMAGE DATA
	 */
	protected byte[] bitmapBytes;
	
	/**
	 * MapImageLayer, the constructor.
	 */
	public MapImageLayer(final String pMapImageId,
						 final MapServerLayer pMapServerLayer,
						 final int pX, final int pY,
						 final int pZoom) {
		mapImageId = pMapImageId;
		mapServerLayer = pMapServerLayer;
		x = pX;
		y = pY;
		zoom = pZoom;
	}

	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getZoom() {
		return zoom;
	}

	public boolean isReady() {
		// Bytes alone are not enough. The state must also be one of the found or created states.
		return (
				bitmapBytes != null
				&& ( 
					state == MapImageLayer.State.DB_FOUND 
					|| state == MapImageLayer.State.INET_FOUND
					|| state == MapImageLayer.State.RENDER_CREATED
					)
			);
	}
	
	/**
	 * Checks if we have any image data available 
	 * 
	 * @return true if hasBitmap, otherwise false
	 */
	public boolean hasBitmap() {
		return (bitmapBytes != null );
	}

	public String getId() {
		
		if (mapServerLayer != null)
			return mapServerLayer.getLayerName();
		
		return "no mapServerLayer";
	}
	
	public byte[] getBitmapBytes() {
		return bitmapBytes;
	}
	
	/**
	 * Sets the image byte array and updates the timestamp.
	 * 
	 * @param pBytes
	 */
	public synchronized void setBitmapBytes(final byte[] pBytes) {
		timestamp = System.currentTimeMillis();
		bitmapBytes = pBytes;
	}
	
	/** 
	 * Returns the current state. A layer that still needs loading
	 * carries on with its next action first.
	 * 
	 * @return current state
	 */
	public synchronized State getState() {
		// This getter has side effects: for these states it advances the layer, which can queue
		// database, internet or render jobs. Re-entry from nextAction is fine because both methods
		// lock the same monitor.
		if (state == State.INVALID 
				|| state == State.DB_NOT_FOUND
				|| state == State.DB_NEED_UPDATE) {
			nextAction();
		}
		return state;
	}

	public void setState(State pState) {
		// Not synchronized, unlike the other mutators. Every state change also refreshes the
		// timestamp.
		timestamp = System.currentTimeMillis();
		state = pState;
	}
	
	public String getDbKey() {
		if(mapServerLayer != null)
			return mapServerLayer.getDbKey(x, y, zoom);
		return "no mapServerLayer";
	}
	
	public String getDbName() {
		if(mapServerLayer != null) {
			String add = "";
			// Rendered layers ("map:" URLs) get a database name suffixed with the render theme,
			// e.g. "_osmarender" by default, so tiles of different themes are stored apart.
			if ( mapServerLayer.getRawUrl().startsWith(MapImageRenderer.MAP_URL_PREFIX)) {
				add = "_" + RalroVikFactory.getInstance().getConfig().getValue("map.render.theme", "osmarender");
			}
			return mapServerLayer.getDbName(add);
		}
		return "no mapServerLayer";
	}
	
	/**
	 * Returns the replaceableUrl of mapServerLayer
	 * 
	 * @return the replaceableUrl
	 */
	public String getRawUrl() {
		if(mapServerLayer != null) {
			return mapServerLayer.getRawUrl();
		}
		return "no mapServerLayer";
	}
	
	/**
	 * Returns the url, build from the replaceableUrl of mapServerLayer.
	 * 
	 * @return the url for that mapImageLayer
	 */
	public String getUrl() {
		if(mapServerLayer != null) {
			return mapServerLayer.getUrl(x, y, zoom);
		}
		return "no mapServerLayer";
	}

	/**
	 * Retrieves the mapImageId from this instance 
	 * 
	 * @return the mapImageId
	 */
	public String getMapImageId() {
		return mapImageId;
	}
	
	/**
	 * Returns the timestamp when the last action happened.
	 * 
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Clears all we have, except the position.
	 */
	public synchronized void clear() {
		// Logged before the server layer is dropped, while the URL can still be built. Afterwards
		// nextAction does nothing, because mapServerLayer is null.
		Logger.debug(CLASS_NAME, "clear", getUrl());
		mapServerLayer = null;
		mapImageId = null;
		reset();
	}
	
	/**
	 * To be called when you want to kill
	 * a map later on
	 */
	public synchronized void finish() {
		Logger.debug(CLASS_NAME, "finish", getUrl());
		mapServerLayer = null;
		mapImageId = null;
		reset();
		// Must come after reset(), which would otherwise leave the state at INVALID. nextAction
		// ignores FINISHED layers.
		state = MapImageLayer.State.FINISHED;
	}
	
	/**
	 * To be called when you want to refresh
	 * a map later on
	 */
	public synchronized void reset() {
		Logger.debug(CLASS_NAME, "reset", getUrl());
		bitmapBytes = null;
		state = MapImageLayer.State.INVALID;
	}

	public abstract Bitmap getBitmap();
	
	public void broadcast() {
	
		RalroVikFactory.getInstance().broadcast(
				MapImageLayer.BROADCAST_ACTION,
				MapImageLayer.BROADCAST_ACTION_IMAGE,
				this
				);

		Logger.debug(CLASS_NAME, "broadcast", "layer: " + this);
		
	}
	
	/**
	 * Carries on with the process of fetching the layer from a server.
	 */
	public synchronized void nextAction() {
		
		try {
			
			// FINISHED and ERROR are terminal; nothing advances them.
			if (state == State.FINISHED
				|| state == State.ERROR) {
				return;
			}
			
			if (mapServerLayer == null) {
				Logger.debug(CLASS_NAME, "nextAction", "no mapServerLayer: " + x + "/" + y + "/" + zoom);
				return;
			}
						
			if (Logger.isDebugEnabled(CLASS_NAME)) {
				Logger.debug(CLASS_NAME, "nextAction", "state: " + state + " url: " + getUrl());
			}
			
			// In synchronous mode the recursive call goes on only if the lookup left a
			// DB_NOT_FOUND or DB_NEED_UPDATE state. Without a database service the layer skips
			// straight to DB_NOT_FOUND.
			if (state == State.INVALID) { 
				setState(State.DB_REQUESTED);
				
				if(RalroVikFactory.getInstance().getConfig()
						.getBooleanValue("map.db.search.synchronous", true)) {
					if (RalroVikFactory.getInstance().getMapImageDatabaseService() != null) {
							RalroVikFactory.getInstance().getMapImageDatabaseService().selectImageFromDb(this);
					} else {
						setState(State.DB_NOT_FOUND);
					}
					if (Logger.isDebugEnabled(CLASS_NAME)) {
						Logger.debug(CLASS_NAME, "nextAction", "after sync db image: " + this);
					}
					nextAction();
				} else {
					if (Logger.isDebugEnabled(CLASS_NAME)) {
						Logger.debug(CLASS_NAME, "nextAction", "async db image: " + this);
					}
					if (RalroVikFactory.getInstance().getMapImageDatabaseService() != null) {
						RalroVikFactory.getInstance().getMapImageDatabaseService().addLoadJob(this);
					} else {
						setState(State.DB_NOT_FOUND);
						nextAction();
					}
				}

			} else if (state == State.DB_NOT_FOUND
					|| state == State.DB_NEED_UPDATE) {

				// Kept so that a rejected job puts the layer back where it was, and the next
				// getState() tries again.
				State oldState = state;
				// "map:" layers are always rendered locally, never fetched from the internet.
				if(mapServerLayer.getRawUrl().startsWith(MapImageRenderer.MAP_URL_PREFIX) ) {
					try {
						setState(State.RENDER_REQUESTED);
						RalroVikFactory.getInstance().getMapImageRenderer().addJob(this);
					} catch (RejectedExecutionException e) {
						setState(oldState); // just set back to old state
					} catch (Throwable t) {
						Logger.warn(CLASS_NAME, "nextAction", t);
						setState(oldState); // just set back to old state
					}
					return;
				}
				
				if(RalroVikFactory.getInstance().getConfig()
						.getBooleanValue("inet.allowed", true)) {
					if (Logger.isDebugEnabled(CLASS_NAME)) {
						Logger.debug(CLASS_NAME, "nextAction", "async inet image: " + this);
					}
					setState(State.INET_REQUESTED);
					try {
						MapImageFetcher.getInstance().addJob(this);
					} catch (RejectedExecutionException e) {
						Logger.info(CLASS_NAME, "nextAction", "could not fetch image: " + this + " " + e + " setting old state: " + oldState);
						setState(oldState); // just set back to old state
					}
				} else if (state == State.DB_NOT_FOUND) {
					setState(State.ERROR);
				}
			}				
		} catch (Throwable t) {
			// Any unexpected failure makes the layer terminal.
			Logger.warn(CLASS_NAME, "nextAction", t);
			setState(State.ERROR);
		}
	}
	
	/**
	 * To support logging   
     */    
	public String toString() {
		return new StringBuffer()
			.append("MapImageLayer: ")
			.append("name: ").append(getId())
			.append(" url: ").append(getUrl())
			.append(" pos: ")
			.append(getX())
			.append("/")
			.append(getY())
			.append("/")
			.append(getZoom())
			.toString();
	}	
	
	@Override
	public abstract MapImageLayer clone();
			
	
} // MapImageLayer
