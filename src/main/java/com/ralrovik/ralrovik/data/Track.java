package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.poi.Poi;

import java.util.Iterator;
import java.util.Vector;

/**
 * a track: its positions, its POIs (start, finish, distance marks, waypoints), colour, name and
 * visibility
 */
public class Track implements Iterable<TrackPosition> {

  /** positions of the track */
  private final Vector<TrackPosition> track = new Vector<TrackPosition>();

  /** POIs of the track */
  private final Vector<Poi> pois = new Vector<Poi>();

  /** colour (ARGB) */
  private int color = 0xFF0000FF;

  private String name = "";

  private boolean visible = true;

  /** when set, the iterator ends with the last known position */
  private boolean paintToActualPosition = false;

  public Track() {
  }

  public Track(final int pColor, final String pName) {
    color = pColor;
    name = pName;
  }

  /**
   * remove all positions and POIs
   */
  public synchronized void clear() {
    track.clear();
    pois.clear();
  }

  public synchronized void addTrackPosition(final TrackPosition pPosition) {
    track.add(pPosition);
  }

  public synchronized void removeTrack(final int pIndex) {
    track.removeElementAt(pIndex);
  }

  public int getTrackSize() {
    return track.size();
  }

  public Vector<TrackPosition> getTrack() {
    return track;
  }

  /**
   * @return first position, null if empty
   */
  public synchronized TrackPosition getFirstTrackPosition() {
    return track.isEmpty() ? null : track.firstElement();
  }

  /**
   * @return last position, null if empty
   */
  public synchronized TrackPosition getLastTrackPosition() {
    return track.isEmpty() ? null : track.lastElement();
  }

  public void addPoi(final Poi pPoi) {
    pois.add(pPoi);
  }

  public Vector<Poi> getPois() {
    return pois;
  }

  public int getColor() {
    return color;
  }

  public void setColor(final int pColor) {
    color = pColor;
  }

  public String getName() {
    return name;
  }

  public void setName(final String pName) {
    name = pName;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(final boolean pVisible) {
    visible = pVisible;
  }

  /**
   * let the iterator end with the last known position
   */
  public void setPaintToActualPosition() {
    paintToActualPosition = true;
  }

  public boolean paintToActualPosition() {
    return paintToActualPosition;
  }

  @Override
  public Iterator<TrackPosition> iterator() {
    return new TrackIterator(this);
  }
}
