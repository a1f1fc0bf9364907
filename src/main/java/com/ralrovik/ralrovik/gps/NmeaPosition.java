package com.ralrovik.ralrovik.gps;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Logger;

/**
 * Position, speed, bearing, altitude, accuracy and satellites read from NMEA sentences (GGA, RMC,
 * VTG, GSA and GSV of the talkers GP, GL, GB/BD, GA and GN).
 */
public class NmeaPosition {

  /** Classname for logging */
  private static final String CLASS_NAME = "com.ralrovik.ralrovik.gps.NmeaPosition";

  /** km per nautical mile */
  private static final double KMH_PER_KNOT = 1.852;

  /** km per mile */
  private static final double KM_PER_MILE = 1.609344;

  /** singleton instance */
  private static NmeaPosition INSTANCE = null;

  private double latitude = Double.NaN;

  private double longitude = Double.NaN;

  /** meter above mean sea level */
  private double altitude = Double.NaN;

  private double speedKmh = Double.NaN;

  /** degree */
  private double bearing = Double.NaN;

  /** horizontal dilution of precision */
  private double horizontalAccuracy = Double.NaN;

  /** satellites used in the fix */
  private int nrSatellitesUsed = 0;

  private final NmeaGpsPosition gpsPosition = new NmeaGpsPosition();

  private final NmeaGpsPosition glonassPosition = new NmeaGpsPosition();

  private final NmeaGpsPosition beidouPosition = new NmeaGpsPosition();

  private final NmeaGpsPosition galileoPosition = new NmeaGpsPosition();

  // **************************************************** methods

  /**
   * @return singleton instance
   */
  public static synchronized NmeaPosition getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new NmeaPosition();
    }
    return INSTANCE;
  }

  /**
   * read one NMEA sentence; a sentence whose checksum does not match is ignored
   *
   * @param pSentence e.g. "$GPGGA,...*47"
   * @return true if position, speed, bearing or altitude were read
   */
  public synchronized boolean parse(final String pSentence) {
    if (pSentence == null) {
      return false;
    }
    String sentence = pSentence.trim();
    int start = sentence.indexOf('$');
    if (start < 0 || sentence.length() < start + 7) {
      return false;
    }
    int star = sentence.indexOf('*', start);
    if (star > 0) {
      int checksum = 0;
      for (int i = start + 1; i < star; i++) {
        checksum ^= sentence.charAt(i);
      }
      try {
        if (checksum != Integer.parseInt(sentence.substring(star + 1).trim(), 16)) {
          Logger.debug(CLASS_NAME, "parse", "wrong checksum: " + sentence);
          return false;
        }
      }
      catch (NumberFormatException e) {
        return false;
      }
      sentence = sentence.substring(start, star);
    }
    else {
      sentence = sentence.substring(start);
    }

    String[] fields = sentence.split(",", -1);
    String talker = fields[0].substring(1, 3);
    String type = fields[0].substring(3);
    try {
      if ("GGA".equals(type) && fields.length > 9) {
        if (!fields[6].equals("0") && setLatLon(fields[2], fields[3], fields[4], fields[5])) {
          nrSatellitesUsed = toInt(fields[7], nrSatellitesUsed);
          horizontalAccuracy = toDouble(fields[8], horizontalAccuracy);
          altitude = toDouble(fields[9], altitude);
          return true;
        }
      }
      else if ("RMC".equals(type) && fields.length > 8) {
        if ("A".equals(fields[2]) && setLatLon(fields[3], fields[4], fields[5], fields[6])) {
          if (fields[7].length() > 0) {
            speedKmh = Double.parseDouble(fields[7]) * KMH_PER_KNOT;
          }
          bearing = toDouble(fields[8], bearing);
          return true;
        }
      }
      else if ("VTG".equals(type) && fields.length > 7) {
        bearing = toDouble(fields[1], bearing);
        speedKmh = toDouble(fields[7], speedKmh);
        return true;
      }
      else if ("GSA".equals(type) && fields.length > 16) {
        horizontalAccuracy = toDouble(fields[16], horizontalAccuracy);
      }
      else if ("GSV".equals(type) && fields.length > 3) {
        parseGsv(talker, fields);
      }
    }
    catch (RuntimeException e) {
      Logger.warn(CLASS_NAME, "parse", sentence + ": " + e);
    }
    return false;
  }

  /**
   * satellites of a GSV sentence: the first sentence of a cycle clears the system's satellites, the
   * last one tells the views
   */
  private void parseGsv(final String pTalker, final String[] pFields) {
    NmeaGpsPosition position;
    if ("GP".equals(pTalker)) {
      position = gpsPosition;
    }
    else if ("GL".equals(pTalker)) {
      position = glonassPosition;
    }
    else if ("GB".equals(pTalker) || "BD".equals(pTalker)) {
      position = beidouPosition;
    }
    else if ("GA".equals(pTalker)) {
      position = galileoPosition;
    }
    else {
      return;
    }
    int total = Integer.parseInt(pFields[1]);
    int number = Integer.parseInt(pFields[2]);
    if (number == 1) {
      position.clearSatellites();
    }
    for (int i = 4; i + 3 < pFields.length; i += 4) {
      if (pFields[i].length() == 0) {
        continue;
      }
      NmeaSatellite sat = new NmeaSatellite();
      sat.setName(pFields[i]);
      sat.setElevation(toInt(pFields[i + 1], 0));
      sat.setAzimuth(toInt(pFields[i + 2], 0));
      sat.setSignalNoiseRatio(toInt(pFields[i + 3], 0));
      position.addSatellite(sat);
    }
    if (number == total) {
      RalroVikFactory.getInstance().broadcast("com.ralrovik.data.nmea.sat.change");
    }
  }

  /**
   * @return true if set from "ddmm.mmmm", N/S, "dddmm.mmmm", E/W
   */
  private boolean setLatLon(final String pLat, final String pNS, final String pLon, final String pEW) {
    if (pLat.length() < 4 || pLon.length() < 5) {
      return false;
    }
    double lat = Integer.parseInt(pLat.substring(0, 2)) + Double.parseDouble(pLat.substring(2)) / 60;
    double lon = Integer.parseInt(pLon.substring(0, 3)) + Double.parseDouble(pLon.substring(3)) / 60;
    latitude = "S".equals(pNS) ? -lat : lat;
    longitude = "W".equals(pEW) ? -lon : lon;
    return true;
  }

  private static double toDouble(final String pValue, final double pDefault) {
    return pValue.length() == 0 ? pDefault : Double.parseDouble(pValue);
  }

  private static int toInt(final String pValue, final int pDefault) {
    return pValue.length() == 0 ? pDefault : Integer.parseInt(pValue.trim());
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /**
   * @return meter above mean sea level
   */
  public double getAltitude() {
    return altitude;
  }

  public double getSpeedKmh() {
    return speedKmh;
  }

  public double getSpeedMph() {
    return speedKmh / KM_PER_MILE;
  }

  /**
   * @return degree
   */
  public double getBearing() {
    return bearing;
  }

  /**
   * @return horizontal dilution of precision
   */
  public double getHorizontalAccuracy() {
    return horizontalAccuracy;
  }

  /**
   * @return satellites in view of all systems
   */
  public int getNrSatellites() {
    return gpsPosition.getSatellites().size() + glonassPosition.getSatellites().size()
           + beidouPosition.getSatellites().size() + galileoPosition.getSatellites().size();
  }

  /**
   * @return satellites used in the fix
   */
  public int getNrSatellitesUsed() {
    return nrSatellitesUsed;
  }

  public NmeaGpsPosition getGpsPosition() {
    return gpsPosition;
  }

  public NmeaGpsPosition getGlonassPosition() {
    return glonassPosition;
  }

  public NmeaGpsPosition getBeidouPosition() {
    return beidouPosition;
  }

  public NmeaGpsPosition getGalileoPosition() {
    return galileoPosition;
  }
}
