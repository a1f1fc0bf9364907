package com.ralrovik.ralrovik.gps;

import android.graphics.Color;

/**
 * a satellite as reported by the platform's GPS status
 */
public class GpsSatellite {

  /** degree from north */
  private float azimuth = 0;

  /** degree above the horizon */
  private float elevation = 0;

  private int prn = 0;

  /** dB */
  private float snr = 0;

  private boolean usedInFix = false;

  /**
   * colour of a satellite system (the one the NMEA views use)
   */
  public static int getColorARGB(final NmeaGpsPosition.Provider pProvider) {
    switch (pProvider) {
    case GPS:
      return Color.rgb(255, 255, 0);
    case GLONASS:
      return Color.rgb(0, 255, 255);
    case BEIDOU:
      return Color.rgb(255, 0, 0);
    case GALILEO:
      return Color.rgb(255, 0, 255);
    default:
      return Color.rgb(255, 255, 255);
    }
  }

  /**
   * @return colour of the satellite system, darker when the satellite has no signal
   */
  public int getColorARGB() {
    int color = getColorARGB(getProvider());
    if (snr > 0) {
      return color;
    }
    return Color.rgb(Color.red(color) * 100 / 255, Color.green(color) * 100 / 255, Color.blue(color) * 100 / 255);
  }

  /**
   * @return satellite system from the PRN (GPS 1-32, GLONASS 65-96, BeiDou 201-235, Galileo
   *         301-336)
   */
  public NmeaGpsPosition.Provider getProvider() {
    if (prn >= 1 && prn <= 32) {
      return NmeaGpsPosition.Provider.GPS;
    }
    if (prn >= 65 && prn <= 96) {
      return NmeaGpsPosition.Provider.GLONASS;
    }
    if (prn >= 201 && prn <= 235) {
      return NmeaGpsPosition.Provider.BEIDOU;
    }
    if (prn >= 301 && prn <= 336) {
      return NmeaGpsPosition.Provider.GALILEO;
    }
    return NmeaGpsPosition.Provider.UNKNOWN;
  }

  public float getAzimuth() {
    return azimuth;
  }

  public void setAzimuth(final float pAzimuth) {
    azimuth = pAzimuth;
  }

  public float getElevation() {
    return elevation;
  }

  public void setElevation(final float pElevation) {
    elevation = pElevation;
  }

  public int getPrn() {
    return prn;
  }

  public void setPrn(final int pPrn) {
    prn = pPrn;
  }

  public float getSnr() {
    return snr;
  }

  public void setSnr(final float pSnr) {
    snr = pSnr;
  }

  public boolean usedInFix() {
    return usedInFix;
  }

  public void setUsedInFix(final boolean pUsedInFix) {
    usedInFix = pUsedInFix;
  }
}
