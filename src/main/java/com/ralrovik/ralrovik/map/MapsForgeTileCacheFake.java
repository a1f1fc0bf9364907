/*
 * Satisfies mapsforge's TileCache interface while holding nothing: every lookup misses, both
 * capacities are zero, and puts, purges, working sets and observers are all ignored.
 */
package com.ralrovik.ralrovik.map;

import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observer;

/**
 * A mapsforge tile cache that keeps nothing: rendered tiles are kept in the app's own layer
 * databases.
 */
public class MapsForgeTileCacheFake implements TileCache {

	/**
	 * Every key is reported absent, so no caller is told a tile is held; get and getImmediately
	 * agree by returning null.
	 */
	@Override
	public boolean containsKey(final Job pKey) {
		return false;
	}

	@Override
	public void destroy() {
	}

	@Override
	public TileBitmap get(final Job pKey) {
		return null;
	}

	@Override
	public int getCapacity() {
		return 0;
	}

	@Override
	public int getCapacityFirstLevel() {
		return 0;
	}

	@Override
	public TileBitmap getImmediately(final Job pKey) {
		return null;
	}

	@Override
	public void purge() {
	}

	@Override
	public void put(final Job pKey, final TileBitmap pBitmap) {
	}

	@Override
	public void setWorkingSet(final Set<Job> pJobs) {
	}

	@Override
	public void addObserver(final Observer pObserver) {
	}

	@Override
	public void removeObserver(final Observer pObserver) {
	}
}
