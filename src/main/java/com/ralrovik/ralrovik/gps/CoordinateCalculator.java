package com.ralrovik.ralrovik.gps;

/**
 * distance and bearing between two coordinates, calculated by android.location.Location
 */
public class CoordinateCalculator {

  /**
   * @return initial bearing (radians, clockwise from north) from position 1 to position 2
   */
  public static double bearingAndroid(final double pLat1, final double pLon1, final double pLat2, final double pLon2) {
    float[] results = new float[2];
    android.location.Location.distanceBetween(pLat1, pLon1, pLat2, pLon2, results);
    return Math.toRadians(results[1]);
  }

  /**
   * @return distance in meter
   */
  public static double distanceAndroid(final double pLat1, final double pLon1, final double pLat2, final double pLon2) {
    float[] results = new float[1];
    android.location.Location.distanceBetween(pLat1, pLon1, pLat2, pLon2, results);
    return results[0];
  }
}
