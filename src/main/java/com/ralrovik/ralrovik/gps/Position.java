package com.ralrovik.ralrovik.gps;

import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.map.MapCalculator;

import java.io.Serializable;

/**
 * a position (latitude and longitude in degrees) with its pixel values at zoom level 20
 */
public class Position implements Serializable {
  private static final long serialVersionUID = 1L;

  /** zoom level of the stored pixel values */
  private static final int ZOOM_20 = 20;

  protected double latitude = Double.NaN;

  protected double longitude = Double.NaN;

  /** pixel values at zoom 20, -1 until set or calculated */
  protected int zoom20X = -1;

  protected int zoom20Y = -1;

  public Position() {
  }

  public Position(final double pLat, final double pLon) {
    latitude = pLat;
    longitude = pLon;
    calculateZoom20Values();
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(final double pLatitude) {
    latitude = pLatitude;
    calculateZoom20Values();
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(final double pLongitude) {
    longitude = pLongitude;
    calculateZoom20Values();
  }

  public int getZoom20X() {
    return zoom20X;
  }

  public int getZoom20Y() {
    return zoom20Y;
  }

  public void setZoom20Values(final int pX, final int pY) {
    zoom20X = pX;
    zoom20Y = pY;
  }

  /**
   * calculate the pixel values at zoom level 20 from latitude and longitude
   */
  public void calculateZoom20Values() {
    MapServer server = new MapServer();
    zoom20X = MapCalculator.calcPixelX(server, longitude, ZOOM_20);
    zoom20Y = MapCalculator.calcPixelY(server, latitude, ZOOM_20);
  }

  /**
   * @param pPosition other position
   * @return distance in meter
   */
  public double distanceTo(final Position pPosition) {
    return CoordinateCalculator.distanceAndroid(latitude, longitude, pPosition.getLatitude(), pPosition.getLongitude());
  }

  /**
   * @return bearing (radians, clockwise from the positive y axis) from point 1 to point 2
   */
  public static double bearingTo(final double pX1, final double pY1, final double pX2, final double pY2) {
    return Math.atan2(pX2 - pX1, pY2 - pY1);
  }

  /**
   * @param pValue number as text
   * @return only the characters of a decimal number (digits, '.', '-'); a ',' becomes '.'; null
   *         stays null
   */
  public static String toDigits(final String pValue) {
    if (pValue == null) {
      return null;
    }
    StringBuffer result = new StringBuffer();
    for (char c : pValue.toCharArray()) {
      if (Character.isDigit(c) || c == '.' || c == '-') {
        result.append(c);
      }
      else if (c == ',') {
        result.append('.');
      }
    }
    return result.toString();
  }

  /**
   * @param pValue coordinate as entered
   * @return upper case, ',' as '.', degree, minute and second signs as blanks, single blanks, trimmed
   */
  public static String cleanupCoordinate(final String pValue) {
    if (pValue == null) {
      return "";
    }
    return pValue.toUpperCase().replace(',', '.').replaceAll("[°º'\"′″:]", " ").replaceAll("\\s+", " ").trim();
  }

  /**
   * read a coordinate: decimal degrees, degrees and minutes or degrees, minutes and seconds, each
   * with a leading '-' or a letter N, S, E or W (S and W are negative)
   *
   * @param pValue coordinate as text
   * @return degrees, NaN if empty or unreadable
   */
  public static double coordinateToDouble(final String pValue) {
    String value = cleanupCoordinate(pValue);
    double sign = 1;
    if (value.indexOf('S') >= 0 || value.indexOf('W') >= 0) {
      sign = -1;
    }
    value = value.replaceAll("[NSEW]", " ").trim();
    if (value.startsWith("-")) {
      sign = -sign;
      value = value.substring(1).trim();
    }
    if (value.length() == 0) {
      return Double.NaN;
    }
    String[] parts = value.split(" ");
    if (parts.length > 3) {
      return Double.NaN;
    }
    double result = 0;
    double divisor = 1;
    try {
      for (String part : parts) {
        result += Double.parseDouble(part) / divisor;
        divisor *= 60;
      }
    }
    catch (NumberFormatException e) {
      return Double.NaN;
    }
    return sign * result;
  }

  @Override
  public String toString() {
    return "lat: " + latitude + " lon: " + longitude;
  }
}
