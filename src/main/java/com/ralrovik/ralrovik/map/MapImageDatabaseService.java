package com.ralrovik.ralrovik.map;

/**
 * Stores fetched and rendered map layers and serves them back.
 */
public interface MapImageDatabaseService {

	/**
	 * Looks the layer up and sets its bytes and state (DB_FOUND, DB_NEED_UPDATE or DB_NOT_FOUND).
	 */
	void selectImageFromDb(MapImageLayer pImg);

	/**
	 * Looks the layer up in the background, then carries on with its next action.
	 */
	void addLoadJob(MapImageLayer pImg);

	boolean insertOrUpdate(MapImageLayer pImg, byte[] pContent);

	void closeAllDatabases();

	/**
	 * @return lookups waiting
	 */
	int getFetchSize();

	/**
	 * @return layers waiting to be stored
	 */
	int getStoreSize();

	int getStoreCounter();

	int getSelectCounter();

	void finish();
}
