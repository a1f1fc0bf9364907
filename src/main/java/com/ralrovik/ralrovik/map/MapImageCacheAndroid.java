/*
 * Android singleton of the map image cache that connects it to broadcast intents. Its constructor
 * registers two receivers. Image layer broadcasts are unpacked by onImageChanged and passed to the
 * base class. The data change broadcast, which the base class sends after merging a layer or
 * adding an image with a bitmap, is forwarded to MapDataAndroid. finish releases the images,
 * unregisters both receivers and drops the instance, so the next getInstance builds and registers
 * a fresh one.
 */
package com.ralrovik.ralrovik.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.libator.Logger;

/**
 * low level cache for map images
 *
 */
public class MapImageCacheAndroid extends MapImageCache {
	private static final String            CLASS_NAME   = MapImageCacheAndroid.class.getName();
	private static MapImageCacheAndroid    INSTANCE;

	/**
	 * Synchronized so that two threads cannot create two instances, each registering its own
	 * receivers.
	 */
	public synchronized static MapImageCacheAndroid getInstance(){
		if( INSTANCE == null )
			INSTANCE = new MapImageCacheAndroid();

		return INSTANCE;
	}

	
	/**
	 * Receives layer broadcasts; the layer travels as the serializable extra stored under
	 * BROADCAST_ACTION_IMAGE.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context pContext, final Intent pIntent) {
			onImageChanged( pIntent );
		}
	};

	// a new image in the cache: hand it to the activity, which tells the module shown
	private final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context pContext, final Intent pIntent) {
			MapDataAndroid.getInstance().dataChanged( false );
		}
	};

	
	private MapImageCacheAndroid(){		
		// listen to image broadcast
		RalroVikApp.registerReceiverStatic( broadcastReceiver, new IntentFilter( MapImageLayer.BROADCAST_ACTION ) );
		RalroVikApp.registerReceiverStatic( dataChangeReceiver, new IntentFilter( "com.ralrovik.data.change" ) );
	}

	/**
	 * 
	 * @param pIntent with field BITMAP
	 */
	protected void onImageChanged(final Intent pIntent){
		Logger.trace( CLASS_NAME, "onImageChanged", "start" );

		onImageChanged( pIntent.getSerializableExtra( MapImageLayer.BROADCAST_ACTION_IMAGE ) );
	}
	
	@Override
	public void finish(){
		super.finish();
		RalroVikApp.getContext().unregisterReceiver( broadcastReceiver );
		RalroVikApp.getContext().unregisterReceiver( dataChangeReceiver );
		INSTANCE = null;
	}

}
