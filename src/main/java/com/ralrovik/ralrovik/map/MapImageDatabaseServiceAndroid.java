package com.ralrovik.ralrovik.map;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.Logger;

/**
 * db access
 *
 */
public class MapImageDatabaseServiceAndroid extends Service implements  RalroVikConfigKeys, MapImageDatabaseService {
	private static final String		CLASS_NAME         	= MapImageDatabaseServiceAndroid.class.getName();
	private static MapImageDatabaseServiceAndroid	INSTANCE;

	private final MapImageDatabaseAndroid		imageDatabase	= new MapImageDatabaseAndroid();

	
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context pContext, final Intent pIntent) {
			imageDatabase.onImageFetchedFromInet(pIntent);
		}
	};

	public synchronized static MapImageDatabaseServiceAndroid getInstance(){
		return INSTANCE;
	}

	/**
	 * constructor
	 * 
	 */
	public MapImageDatabaseServiceAndroid(){
		INSTANCE = this;
		Logger.info(CLASS_NAME, "MapImageDatabase", "started");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info(CLASS_NAME, "onCreate", "start");
		// listen to image broadcast
		registerReceiver( broadcastReceiver, new IntentFilter( MapImageLayer.BROADCAST_ACTION ) );

		Logger.info(CLASS_NAME, "onCreate", "finish");
	}

	@Override
	public IBinder onBind(final Intent pIntent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info(CLASS_NAME, "onDestroy", "start");
		unregisterReceiver( broadcastReceiver );
		imageDatabase.finish();
		INSTANCE = null;
	}

	@Override
	public void onStart(final Intent pIntent, final int pStartId) {
		Logger.info(CLASS_NAME, "onStart", "start");
		super.onStart(pIntent, pStartId);
	}
	
	/**
	 * closes all opened databases for this service
	 * 
	 */
	@Override
	public void closeAllDatabases(){
		imageDatabase.closeAllDatabases();
	}


	/**
	 * select image bytes from db and store them in pImg, pImg contains
	 * the identifier
	 * 
	 * @param pImg gets database informations and returns the data
	 */	
	@Override
	public void selectImageFromDb( final MapImageLayer pImg ){
		imageDatabase.selectImageFromDb(pImg);
	}

	
	/**
	 * insert or update blob into sqlite
	 * 
	 * @param pImg identifier for the newly stored blob
	 * @param pContent blob data
	 * @return inserted/updated or false on failure
	 */	
	@Override
	public boolean insertOrUpdate( final MapImageLayer pImg, final byte[] pContent ){
		return imageDatabase.insertOrUpdate(pImg, pContent);
	}
	
	

	@Override
	public void addLoadJob(final MapImageLayer pImg) {
		imageDatabase.addLoadJob(pImg);
	}

	/**
	 * @return fetch size
	 */
	@Override
	public int getFetchSize() {
		return imageDatabase.getFetchSize();
	}

	/**
	 * @return store size
	 */
	@Override
	public int getStoreSize() {
		return imageDatabase.getStoreSize();
	}
	
	@Override
	public int getStoreCounter() {
		return imageDatabase.getStoreCounter();
	}
	
	@Override
	public int      getSelectCounter()   { return imageDatabase.getSelectCounter(); }
	
	/**
	 * cleanup resources
	 * 
	 */
	@Override
	public void finish() {
		imageDatabase.finish();
	}
	

	

}
