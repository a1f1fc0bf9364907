/*
 * Keeps map tile images in memory, keyed by image id, and evicts old ones. getOrLoadImage builds a
 * MapImage for a server, tile x/y and zoom level. On a hit it returns the cached image with a
 * refreshed timestamp; on a miss it stores the new one through addImage, which also starts its
 * download. Layer updates arrive through onImageChanged, are merged into the cached MapImage with
 * the same id, and are announced with a data change broadcast. Every access to the map is guarded
 * by synchronizing on cache itself, and clear releases each image before emptying it.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.libator.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * low level cache for map images
 *
 */
public abstract class MapImageCache {
	private static final String            CLASS_NAME   = MapImageCache.class.getName();
	/**
	 * Static, so it is shared by every instance; the default is 40, and a constructor only
	 * replaces it with a configured value above 20.
	 */
	private static int maxCacheSize = 40;
	
	/**
	 * Maps image id to image; this map is also the lock object for every access below.
	 */
	HashMap<String, MapImage>   cache = new HashMap<String, MapImage>();



	protected MapImageCache(){
		long maxSize = RalroVikFactory.getInstance().getConfig().getLongValue( "map.image.cache.maxSize", 40 );
		// Example: a configured 100 sets the limit to 100, while a configured 10 is ignored and
		// the limit stays 40.
		if( maxSize > 20 ){
			Logger.info( CLASS_NAME, "MapImageCache", "set max cachesize: " + maxSize );
			maxCacheSize = (int) maxSize;
		}
	}
	
	/**
	 * Only MapImageLayer payloads are used; anything else is logged and dropped without a
	 * broadcast.
	 */
	protected void onImageChanged(Serializable pMapImg){
		Logger.trace( CLASS_NAME, "onImageChanged", "start" );
		if( pMapImg instanceof MapImageLayer ){
			MapImageLayer img = (MapImageLayer) pMapImg;
			if(Logger.isTraceEnabled(CLASS_NAME))
				Logger.trace( CLASS_NAME, "onImageChanged", "image: " + img );

			addImageLayer(img);
			
			RalroVikFactory.getInstance().broadcast( "com.ralrovik.data.change" );
		}
		else
			Logger.debug(CLASS_NAME, "onImageChanged", "unknown class: " + pMapImg.getClass().getName() );
	}

	/**
	 * A layer whose image was evicted or never cached is dropped here, and nextAction is not
	 * called for it.
	 */
	private void addImageLayer(MapImageLayer pLayer){
		String dbkey = pLayer.getMapImageId();

		synchronized( cache ){
			MapImage img = cache.get( dbkey );
			if( img == null ){
				if( Logger.isInfoEnabled() )
					Logger.info( CLASS_NAME, "addImagelayer", "image not found: " + dbkey );
				return;
			}
			
			img.updateLayer( pLayer );
		}
		// nextAction runs after the lock is released, so work it triggers does not hold the cache.
		pLayer.nextAction();
	}

	
	/**
	 * put an image into the cache and start its download
	 *
	 * @param pImg
	 */
	private void addImage(MapImage pImg){
		String dbkey = pImg.getID();
		MapImage cachedImg;
		Logger.debug(CLASS_NAME, "addImage", "img: " + pImg.toString() );

		synchronized( cache ){

			// Removing the old entry first means the size check counts the cache without this id;
			// the kept image is put back at the end.
			cachedImg = cache.remove( dbkey );

			// cache size management
			if( cache.size() > maxCacheSize ){
				long mintime = Long.MAX_VALUE;
				String minimgkey = "";
				String keyIfAll = null;
				MapImage tmpMapImg;
				Set<String> keys = cache.keySet();
				if( keys.size() > 0){
					Iterator<String> it = keys.iterator();
					while( it.hasNext() ){
						keyIfAll = it.next();
						tmpMapImg = cache.get( keyIfAll );
						if( tmpMapImg != null ){
							if( tmpMapImg.getTimestamp() < mintime ){
								mintime = tmpMapImg.getTimestamp();
								minimgkey = keyIfAll;
							}
						}
					}

					// minimgkey stays empty only when no timestamp is below Long.MAX_VALUE; in
					// that case the last key the iterator returned is evicted instead.
					if( minimgkey != null && minimgkey.length() > 0 ){
						tmpMapImg = cache.remove( minimgkey );
						tmpMapImg.clear();
					}
					else if( keyIfAll != null ){
						cache.remove( keyIfAll ).clear();
					}
					else{
						Logger.error( CLASS_NAME, "addImage", "could not find a key" );
						clear();
					}
				}
				else{
					Logger.error( CLASS_NAME, "addImage", "no keys, but too much data" );
					clear();
				}
			}
			
			// remove old images that are not ready
			if( cache.keySet().size() > 0 ){
				Iterator<Map.Entry<String, MapImage>> it = cache.entrySet().iterator();
				MapImage anImg;
				while( it.hasNext() ){
					anImg = it.next().getValue();
					if( anImg != null ){
						// Entries older than 60000 ms (one minute) that are still not ready are
						// removed through the iterator, which keeps the loop valid while it
						// deletes.
						if( anImg.getTimestamp() < (System.currentTimeMillis() - 60000) &&
								!anImg.isReady() ){
							Logger.trace(CLASS_NAME, "addImage", "old image with error: " + anImg );
							it.remove();
							anImg.clear();
						}
					}
				}
			}
			
			// keep the better one of new and cached image
			if( pImg.isBetterThan(cachedImg) ){
				Logger.debug(CLASS_NAME, "addImage", "add new image" );
				pImg.setTimestamp( System.currentTimeMillis() );
				cache.put( dbkey, pImg );
			} else {
				Logger.debug(CLASS_NAME, "addImage", "readd old image" );
				cachedImg.setTimestamp( System.currentTimeMillis() );
				cache.put( dbkey, cachedImg );
			}
		}
		
		// These steps run after the lock is released, and the download is started on pImg even
		// when the cached image was the one kept.
		if( pImg.getBitmap() != null ){
			RalroVikFactory.getInstance().broadcast( "com.ralrovik.data.change" );
		}
		else{
			Logger.debug(CLASS_NAME, "addImage", "no bitmap" );
		}
		pImg.startDownload();
	}

	
	/**
	 * get image from cache or return an image without data
	 * 
	 * @param mserver
	 * @param x
	 * @param y
	 * @param zoom
	 */
	public MapImage getOrLoadImage(MapServer mserver, int x, int y, int zoom){
		// see if we got the bitmap in cache
		MapImage img = RalroVikFactory.getInstance().createMapImage( mserver, x, y, zoom );
		// A new MapImage is built on every call just to compute its id; on a cache hit it is
		// discarded.
		String id = img.getID(); 
		Logger.trace(CLASS_NAME, "getOrLoadImage", "look for id: " + id );

		synchronized( cache ){
			MapImage cacheImg = cache.get( id );
			if( cacheImg != null ){
				Logger.trace( CLASS_NAME, "getOrLoadImage", "found in cache: " + cacheImg );
				cacheImg.setTimestamp( System.currentTimeMillis() );
				return cacheImg;
			}

			// addImage synchronizes on the same map; Java locks are reentrant, so this nested
			// entry is allowed.
			addImage( img );
			return img;
		}
	}
	
	/**
	 * start the download of an image without caching it
	 * 
	 * @param mapServer
	 * @param x
	 * @param y
	 * @param zoom
	 */
	public void lookForImage(MapServer mapServer, int x, int y, int zoom ){
		// This image is never put into cache, so addImageLayer drops any layer updates for its id.
		MapImage mapImg = RalroVikFactory.getInstance().createMapImage( mapServer, x, y, zoom );
		mapImg.startDownload();
	}

	/**
	 * @return the cacheSize
	 */
	public int getCacheSize() {
		synchronized( cache ){
			return cache.size();
		}
	}
	
	/**
	 * delete all allocated bitmaps
	 * 
	 */
	public void clear(){
		synchronized( cache ){
			for( MapImage img : cache.values() )
				img.clear();
			
			cache.clear();
		}
	}

	/**
	 * Calls forceReload on every cached image while holding the lock; the entries themselves stay
	 * in the map.
	 */
	public void forceReload() {
		MapImage aImg;
		String key;
		
		synchronized( cache ){
			Set<String> keys = cache.keySet();
			if( keys.size() > 0){
				Iterator<String> it = keys.iterator();
				
				while( it.hasNext() ){
					key = it.next();
					aImg = cache.get( key );
					if( aImg != null )
						aImg.forceReload();
				}
			}
		}
	}

	
	/**
	 * Releasing all images is the whole shutdown at this level.
	 */
	public void finish(){
		clear();
	}

}
