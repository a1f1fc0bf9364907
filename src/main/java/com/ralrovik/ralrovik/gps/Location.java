/*
 * Plain holder for one fix: provider, position, altitude, speed, bearing, accuracy and time, with
 * a toString that lists every field for logging.
 */
package com.ralrovik.ralrovik.gps;

/**
 * a fix: the platform independent mirror of android.location.Location
 */
public class Location {

  private String provider = null;

  private double latitude = 0.0;

  private double longitude = 0.0;

  /** meter */
  private double altitude = 0.0;

  /** meter per second */
  private float speed = 0.0f;

  /** degree */
  private float bearing = 0.0f;

  /** meter */
  private float accuracy = 0.0f;

  /** msec since 1970 */
  private long time = 0;

  /**
   * Only the provider is set here; every other field stays 0 until its setter is called, so an
   * unfilled fix reads as position 0/0 rather than NaN.
   */
  public Location(final String pProvider) {
    provider = pProvider;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(final String pProvider) {
    provider = pProvider;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(final double pLatitude) {
    latitude = pLatitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(final double pLongitude) {
    longitude = pLongitude;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(final double pAltitude) {
    altitude = pAltitude;
  }

  public float getSpeed() {
    return speed;
  }

  public void setSpeed(final float pSpeed) {
    speed = pSpeed;
  }

  public float getBearing() {
    return bearing;
  }

  public void setBearing(final float pBearing) {
    bearing = pBearing;
  }

  public float getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(final float pAccuracy) {
    accuracy = pAccuracy;
  }

  public long getTime() {
    return time;
  }

  public void setTime(final long pTime) {
    time = pTime;
  }

  @Override
  public String toString() {
    // Values are joined unformatted, for example "Location gps: 49.8/9.9 alt: 0.0 ...", so doubles
    // keep their full precision.
    return "Location " + provider + ": " + latitude + "/" + longitude + " alt: " + altitude + " speed: " + speed
           + " bearing: " + bearing + " accuracy: " + accuracy + " time: " + time;
  }
}
