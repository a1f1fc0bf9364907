package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.gps.Position;

import java.util.Iterator;

/*
 * iterator to run through the marks of a track, optionally
 * followed by the last known position
 */
class TrackIterator implements Iterator<TrackPosition> {
	Track track=null;
	/**
	 * Position within the track marks; one step past the last mark stands for the last known
	 * position.
	 */
	int pos=0;
	
	public TrackIterator(Track pTrack) {
		track=pTrack;
	}

	@Override
	public boolean hasNext() {
		int size=track.getTrackSize();
		// without painting to the actual position only the track marks count
		if (track.paintToActualPosition() == false) {
			return (pos<size);
		}
		
		// test if the last known position is valid
		Position actualPosition=RalroVikFactory.getInstance().getMapData().getLastKnownPosition();
		// A NaN latitude means there is no fix, so no extra element is offered.
		if (Double.isNaN(actualPosition.getLatitude())) {
			return (pos<size);
		}
		// One extra element follows the marks, so a track of 3 marks yields 4 items.
		return (pos<size+1);
	}

	@Override
	public TrackPosition next() {
		TrackPosition item=null;
		
		int size=track.getTrackSize();
		if (pos<size) {
			item=track.getTrack().elementAt(pos++);
		} else {
			if (pos==size) {
				// now is time to give current position
				Position actualPosition=RalroVikFactory.getInstance().getMapData().getLastKnownPosition();
				if (!Double.isNaN(actualPosition.getLatitude())) {
					item=new TrackPosition(actualPosition.getLatitude(), actualPosition.getLongitude());
				}
			}
			// pos also advances when nothing is produced, so hasNext turns false after this, and
			// calls past that return null.
			pos++;
		}
		return item;
	}

	@Override
	public void remove() {
	}
}
