package com.ralrovik.ralrovik.gps;

/**
 * a satellite as reported by a NMEA GSV sentence
 */
public class NmeaSatellite {

  /** name (PRN as text) */
  private String name = null;

  /** degree from north */
  private int azimuth = 0;

  /** degree above the horizon */
  private int elevation = 0;

  /** dB, 0 when not tracked */
  private int signalNoiseRatio = 0;

  public String getName() {
    return name;
  }

  public void setName(final String pName) {
    name = pName;
  }

  public int getAzimuth() {
    return azimuth;
  }

  public void setAzimuth(final int pAzimuth) {
    azimuth = pAzimuth;
  }

  public int getElevation() {
    return elevation;
  }

  public void setElevation(final int pElevation) {
    elevation = pElevation;
  }

  public int getSignalNoiseRatio() {
    return signalNoiseRatio;
  }

  public void setSignalNoiseRatio(final int pSignalNoiseRatio) {
    signalNoiseRatio = pSignalNoiseRatio;
  }
}
