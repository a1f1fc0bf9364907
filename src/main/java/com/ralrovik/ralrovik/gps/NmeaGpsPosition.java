package com.ralrovik.ralrovik.gps;

import java.util.Vector;

/**
 * the satellites of one satellite system as reported by NMEA
 */
public class NmeaGpsPosition {

  /** satellite systems */
  public enum Provider {
    UNKNOWN, GPS, GALILEO, GLONASS, BEIDOU
  }

  private final Vector<NmeaSatellite> satellites = new Vector<NmeaSatellite>();

  /**
   * @return a copy of the satellites
   */
  public Vector<NmeaSatellite> getSatellites() {
    synchronized (satellites) {
      return new Vector<NmeaSatellite>(satellites);
    }
  }

  /**
   * add a satellite, replacing the one of the same name
   */
  public void addSatellite(final NmeaSatellite pSatellite) {
    synchronized (satellites) {
      for (int i = 0; i < satellites.size(); i++) {
        if (satellites.elementAt(i).getName().equals(pSatellite.getName())) {
          satellites.setElementAt(pSatellite, i);
          return;
        }
      }
      satellites.add(pSatellite);
    }
  }

  public void clearSatellites() {
    synchronized (satellites) {
      satellites.clear();
    }
  }
}
