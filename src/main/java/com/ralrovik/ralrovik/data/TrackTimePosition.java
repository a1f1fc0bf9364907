/*
 * A track position that also carries a timestamp in milliseconds; toString puts the time in front
 * of the parent's text.
 */
package com.ralrovik.ralrovik.data;

/*
 * class to define a trackdata position, includes timestamp
 */
public class TrackTimePosition extends TrackPosition {
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to the creation time, but the constructor overwrites it with pTime.
	 */
	protected long time=System.currentTimeMillis();

	public TrackTimePosition(double pLat, double pLon, long pTime) {
		super(pLat, pLon);
		time=pTime;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long pTime) {
		time=pTime;
	}

	@Override
	public String toString() {
		StringBuffer buffer=new StringBuffer();
		buffer.append("TrackTimePosition: ")
			.append("time: ").append(getTime()).append(" ")
			.append(super.toString());
		return buffer.toString();
	}
}
