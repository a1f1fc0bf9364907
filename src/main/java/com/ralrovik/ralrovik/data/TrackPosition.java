package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.gps.Position;

/*
 * class to define a position of a track
 */
public class TrackPosition extends Position {
	private static final long serialVersionUID = 1L;

	public TrackPosition(double pLat, double pLon) {
		super(pLat, pLon);
	}

	@Override
	public String toString() {
		return "TrackPosition: " + super.toString();
	}
}
