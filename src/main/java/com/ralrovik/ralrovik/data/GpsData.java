/*
 * Holds the app's live GPS state as one shared object: the last accepted position, satellite
 * counts and list, and three compass readings. Getters answer from the NMEA position when
 * gps.useNMEA is set and from lastLocation otherwise, giving NaN or 0 when there is no fix.
 * setLastLocation throttles incoming positions, saves latitude and longitude to the configuration,
 * extends the track with distance markers and thinning, and then passes the position to the GPX
 * logger, speedometer and position sharer. When a fake flag is set, the constructor starts a
 * thread running run(), which feeds random positions, satellites and pressure until finish()
 * clears fakeLocation.
 */
package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.gps.GpsSatellite;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.gps.NmeaSatellite;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.Vector;

/**
 * Data Wrapper for GPS.
 * 
 */
public class GpsData implements Runnable, RalroVikConfigKeys {

  // **************************************************** members

  /** Classname for logging */
  private static final String CLASS_NAME = "com.ralrovik.ralrovik.data.GpsData";

  /** singleton instance */
  private static GpsData INSTANCE = null;

  /** waypoints (blue) */
  private final Track track = new Track(0xFF0000FF, Text.getText(Text.DISP_TRACK_DEFAULT));

  /** test location */
  Location fakeLocation = new Location("FAKE");

  /** last distance */
  private float trackDistanceMeter = 0;

  /** last distance tagged */
  private int trackLastTaggedDist = 0;

  /** how much minutes to keep */
  private float trackMinutesToKeep = 0.2f;

  /** last GPS-Location */
  private Location lastLocation = null;

  /** time of last location */
  private long lastLocationTime = 0;

  /** number of sats */
  private int nrSats = 0;

  /** number of used sats */
  private int nrSatsUsed = 0;

  /** list of sats */
  private Vector<GpsSatellite> sats = new Vector<GpsSatellite>();

  /** last compass direction (from magnetic sensor) */
  private float compassDirection = Float.NaN;

  /** last filtered compass direction (from magnetic sensor) */
  private float compassFilterDirection = Float.NaN;

  /** last compass direction (from magnetic sensor) */
  private float compassOldDirection = Float.NaN;

  /** use NMEA values */
  private boolean useNMEA = false;

  // **************************************************** constructor

  /**
   * Constructor.
   */
  private GpsData() {
    // Either fake flag starts the generator thread, but run() checks both flags again on every
    // pass, so later configuration changes decide what is faked.
    Configuration cfg = RalroVikFactory.getInstance().getConfig();
    if (cfg.getBooleanValue("gps.fake", false) || cfg.getBooleanValue("sensor.barometer.fake", false)) {
      // start thread for fake data
      new Thread(this).start();
    }

    useNMEA = cfg.getBooleanValue("gps.useNMEA", false);
    // The NaN default means a missing key leaves lastLocation null, and both coordinates must be
    // present. Only latitude and longitude are restored from what setLastLocation saved, so speed,
    // bearing and altitude are not set here.
    double lat = cfg.getDoubleValue("gps.last.lat", Double.NaN);
    double lon = cfg.getDoubleValue("gps.last.lon", Double.NaN);
    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
      lastLocation = new Location("LAST_POSITION");
      lastLocation.setLatitude(lat);
      lastLocation.setLongitude(lon);
    }
  }

  // **************************************************** methods

  /**
   * @return singleton instance
   */
  public static synchronized GpsData getInstance() {
    // After finish() clears INSTANCE, the next call builds a new object, which can start another
    // fake thread.
    if (INSTANCE == null) {
      INSTANCE = new GpsData();
    }
    return INSTANCE;
  }

  /** Reset Information. */
  public synchronized void reset() {
    // reset wpt and the distance the km marks count from
    track.clear();
    // With both counters at zero, the next marker is placed one marker step from the first point
    // added after the clear.
    trackDistanceMeter = 0;
    trackLastTaggedDist = 0;
  }

  // **************************************************** methods

  /**
   * @return last location from GPS
   */
  private Location getLastLocation() {
    return lastLocation;
  }

  /**
   * @return current latitude
   */
  public double getLatitude() {
    // With NMEA enabled, the NMEA position answers even if lastLocation is set.
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getLatitude();
    }

    if (lastLocation == null) {
      return Double.NaN;
    }

    return lastLocation.getLatitude();
  }

  /**
   * @return longitude
   */
  public double getLongitude() {
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getLongitude();
    }

    if (lastLocation == null) {
      return Double.NaN;
    }

    return lastLocation.getLongitude();
  }

  /**
   * @return speed (km/h)
   */
  public double getSpeedKmh() {
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getSpeedKmh();
    }

    if (lastLocation == null) {
      return Double.NaN;
    }

    // A NaN speed is passed on rather than converted, so callers can tell when speed is unknown.
    if (Float.isNaN(lastLocation.getSpeed())) {
      return Double.NaN;
    }

    // Converts meters per second to km/h, e.g. 10 m/s gives 36 km/h.
    return lastLocation.getSpeed() * 3.6;
  }

  /**
   * @return speed Miles per hour
   */
  public double getSpeedMph() {
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getSpeedMph();
    }

    if (lastLocation == null) {
      return Double.NaN;
    }

    if (Float.isNaN(lastLocation.getSpeed())) {
      return Double.NaN;
    }

    // Converts meters per second to mph, e.g. 10 m/s gives about 22.37 mph.
    return lastLocation.getSpeed() * 2.2369362920544;
  }

  /**
   * @return GPS Direction (0-360 deg)
   */
  public float getGPSDirection() {
    // Unlike the other getters, no fix yields 0 rather than NaN.
    if (useNMEA) {
      return (float) RalroVikFactory.getInstance().getNMEAPosition().getBearing();
    }

    if (lastLocation == null) {
      return 0;
    }

    return lastLocation.getBearing();
  }

  /**
   * @return direction (0-360 deg) , depends on used compass method
   */
  public float getDirection() {
    // Each sensor case returns its reading only when it is not NaN; otherwise it breaks out to the
    // GPS bearing below. So the result is never a NaN sensor value, and it is 0 when there is no
    // location.
    switch (RalroVikFactory.getInstance().getMapData().getCompassMethod()) {
    case COMPASS_GPS:
      if (useNMEA) {
        return (float) RalroVikFactory.getInstance().getNMEAPosition().getBearing();
      }

      if (lastLocation == null) {
        return 0;
      }
      return lastLocation.getBearing();

    case COMPASS_SENSOR:
      if (!Float.isNaN(compassDirection)) {
        return compassDirection;
      }
      break;

    case COMPASS_SENSOR_FILTERED:
      if (!Float.isNaN(compassFilterDirection)) {
        return compassFilterDirection;
      }
      break;

    case COMPASS_SENSOR_OLD:
      if (!Float.isNaN(compassOldDirection)) {
        return compassOldDirection;
      }
      break;

    // Auto mode uses the GPS bearing only above 5 km/h. A NaN speed fails the comparison, so the
    // method then tries the old compass value.
    case COMPASS_AUTO:
      // no compass

      // check if we are fast
      if (getSpeedKmh() > 5 && lastLocation != null) {
        return lastLocation.getBearing();
      }

      // check old compass
      if (!Float.isNaN(compassOldDirection)) {
        return compassOldDirection;
      }

      // nothing works, we should never reach this
      break;

    default:

    }

    // Shared fallback for sensor modes without a reading and for unknown methods.
    if (lastLocation == null) {
      return 0;
    }
    return lastLocation.getBearing();
  }

  /**
   * @return altitude (meter)
   */
  public double getAltitudeMeter() {
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getAltitude();
    }

    // Without a fix this returns NaN. Otherwise the offset is added, e.g. 300 m with the default
    // -45 gives 255 m.
    if (lastLocation == null) {
      return Double.NaN;
    }

    // return altitude + configured offset (default just guessed)
    return lastLocation.getAltitude()
            + RalroVikFactory.getInstance().getConfig().getIntValue("gps.alt.offset", -45);
  }

  /**
   * @return altitude (feet)
   */
  public double getAltitudeFeet() {
    // The NMEA path converts the raw NMEA altitude with no configured offset. The other path
    // converts getAltitudeMeter(), which includes it, e.g. 255 m gives about 836.6 ft.
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getAltitude() * 3.2808399d;
    }

    if (lastLocation == null) {
      return Double.NaN;
    }

    return getAltitudeMeter() * 3.2808399d;
  }

  /**
   * @return horizontal accuracy
   */
  public float getHorizontalAccuracy() {
    if (useNMEA) {
      return (float) RalroVikFactory.getInstance().getNMEAPosition().getHorizontalAccuracy();
    }

    if (lastLocation == null) {
      return Float.NaN;
    }
    return lastLocation.getAccuracy();
  }

  /**
   * @param lastLocation The lastLocation to set.
   * @return true if added.
   */
  public boolean setLastLocation(final Location lastLocation) {
    // A gps.updatetime of 0 or less turns throttling off. With 5 seconds, a location arriving less
    // than 4950 ms after the last accepted one is dropped, because of the 50 ms tolerance.
    int updateTimeSec = RalroVikFactory.getInstance().getConfig().getIntValue("gps.updatetime", 0);
    if ((updateTimeSec > 0) && (System.currentTimeMillis() + 50 < lastLocationTime + updateTimeSec * 1000)) {
      Logger.trace(CLASS_NAME, "setLastLocation", (System.currentTimeMillis() + 50) + " < "
                                                  + (lastLocationTime + updateTimeSec * 1000));
      return false;
    }
    // A null location is rejected only after the throttle check and does not touch
    // lastLocationTime. An accepted one is saved to the configuration so the constructor can
    // restore it on the next start.
    if (lastLocation != null) {
      this.lastLocation = lastLocation;
      this.lastLocationTime = System.currentTimeMillis();
      RalroVikFactory.getInstance().getConfig().setValue("gps.last.lat", this.lastLocation.getLatitude());
      RalroVikFactory.getInstance().getConfig().setValue("gps.last.lon", this.lastLocation.getLongitude());
    }
    else {
      Logger.info(CLASS_NAME, "setLastLocation", "no position");
      return false;
    }

    // Only accepted locations get here. The track is updated first, and sharing reads the getters,
    // which use NMEA values when that is enabled. The true result tells the caller to refresh the
    // map.
    addTrackPosition(lastLocation);
    GpxLogger.getInstance().writeLocation(lastLocation);
    SpeedoData.getInstance().locationChanged(lastLocation);

    PositionSharer.getInstance().sharePosition(getLatitude(), getLongitude(), getSpeedKmh(), getAltitudeMeter());
    return true;
  }

  /**
   * @return Returns the nrSats.
   */
  public int getNrSats() {
    // Satellite counts follow the same NMEA switch as the position getters; the fields are only
    // used when NMEA is off.
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getNrSatellites();
    }
    return nrSats;
  }

  /**
   * @param nrSats The nrSats to set.
   */
  public void setNrSats(final int nrSats) {
    this.nrSats = nrSats;
  }

  /**
   * @return Returns the nrSatsUsed.
   */
  public int getNrSatsUsed() {
    if (useNMEA) {
      return RalroVikFactory.getInstance().getNMEAPosition().getNrSatellitesUsed();
    }
    return nrSatsUsed;
  }

  /**
   * @param nrSatsUsed The nrSatsUsed to set.
   */
  public void setNrSatsUsed(final int nrSatsUsed) {
    this.nrSatsUsed = nrSatsUsed;
  }

  /**
   * @return the track
   */
  public Track getTrack() {
    return track;
  }

  /**
   * @param position where we have been.
   */
  private void addTrackPosition(final Location position) {
    // Holding the track's lock serializes calls on this track, so distance tagging, thinning and
    // adding happen as one step.
    synchronized (track) {
      // Defaults to 500 points. A value of 0 keeps only the first track point.
      int timeBasedSize = RalroVikFactory.getInstance().getConfig().getIntValue("map.track.size", 500);

      // The size is taken before the new point is added and drives both the distance step and the
      // thinning decision.
      int tracksize = track.getTrackSize();

      TrackTimePosition tp = new TrackTimePosition(position.getLatitude(), position.getLongitude(), System
          .currentTimeMillis());

      // init and check distance
      if (tracksize > 0) {
        // The step is in km or miles depending on the unit setting. A value of 0 or less turns off
        // both distance accumulation and markers.
        int distanceForFlagKm = RalroVikFactory.getInstance().getConfig().getIntValue("map.track.poiDistance", 1);
        if (distanceForFlagKm > 0) {
          // Adds the straight-line distance from the last stored point, so points removed by
          // thinning no longer count.
          trackDistanceMeter += track.getLastTrackPosition().distanceTo(tp);

          if (RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0) == 0) {
            // With a step of 1 and 2 already tagged, a marker appears once the total passes 3000
            // m, labelled with the meters and "3 km". At most one marker is added per call, even
            // after a long jump.
            if (trackDistanceMeter > (trackLastTaggedDist + distanceForFlagKm) * 1000) {
              PoiWithTypeDescription p = new PoiWithTypeDescription(position.getLatitude(), position.getLongitude(),
                  ((int) trackDistanceMeter) + " m", (trackLastTaggedDist + distanceForFlagKm) + " km");
              p.setType("distance");
              p.setDescription(track.getName());
              track.addPoi(p);
              // The tagged counter moves in whole steps, so the next marker is measured from the
              // previous threshold, not from the current total.
              trackLastTaggedDist += distanceForFlagKm;
              Logger.debug(CLASS_NAME, "addTrackPosition", "add POI for distance: " + (trackLastTaggedDist + 1) + " km");
            }
          }
          // imperial
          else {
            // Meters are converted to miles, so with a step of 1 the first marker appears after
            // about 1609.3 m.
            if (trackDistanceMeter * 0.000621371192 > trackLastTaggedDist + distanceForFlagKm) {
              PoiWithTypeDescription p = new PoiWithTypeDescription(position.getLatitude(), position.getLongitude(),
                  (new DecimalFormat("0.000")).format(0.000621371192 * trackDistanceMeter) + " mi",
                  (trackLastTaggedDist + distanceForFlagKm) + " miles");
              p.setType("distance");
              p.setDescription(track.getName());
              track.addPoi(p);
              trackLastTaggedDist += distanceForFlagKm;
              Logger.debug(CLASS_NAME, "addTrackPosition", "add POI for distance: " + (trackLastTaggedDist + 1) + " miles");
            }
          }
        }
      }

      // if size is 0 we clear the list
      if (timeBasedSize == 0) {
        // keep first WPT if exists
        while (track.getTrackSize() > 1) {
          // Removing index 1 again and again leaves only element 0.
          track.removeTrack(1);
        }
      }

      // if bigger remove some elements
      else if (tracksize > timeBasedSize) {
        // Thinning runs only once the track is over the limit, and it only looks at the oldest
        // part.
        Logger.debug(CLASS_NAME, "addTrackPosition", "size: " + tracksize + "/" + timeBasedSize);

        // Only the oldest two-thirds are considered, e.g. 600 points gives 400 loop passes. The
        // newest points are never thinned here.
        int start = (int) ((tracksize * 2.0f) / 3.0f);
        TrackPosition firstPosition = track.getTrack().elementAt(0);
        TrackTimePosition firstTimePosition = null;
        // first may be just a position
        if (firstPosition instanceof TrackTimePosition) {
          firstTimePosition = (TrackTimePosition) firstPosition;
        }

        Logger.debug(CLASS_NAME, "addTrackPosition", "trackMinutesToKeep: " + trackMinutesToKeep + " start: "
                                                     + start + (firstTimePosition != null ? " " + firstTimePosition.getTime() : ""));

        long lastTime = 0;
        int idx = 0;
        // The loop counts passes, not positions. After a removal idx stays put, so the following
        // point moves into that slot and is checked on the next pass.
        for (int i = 0; i < start; i++) {
          // only process time based
          TrackPosition pos = track.getTrack().elementAt(idx);
          if (pos instanceof TrackTimePosition) {
            TrackTimePosition ttp = (TrackTimePosition) pos;
            // init
            if (lastTime == 0) {
              // The first time-stamped point becomes the reference and is always kept.
              lastTime = ttp.getTime();
              idx++;
            }
            // check beeline
            else {
              long diff = ttp.getTime() - lastTime;
              // With trackMinutesToKeep at 0.2, any point within 12000 ms of the last kept point
              // is removed.
              if (diff < 60f * 1000 * trackMinutesToKeep) {
                track.removeTrack(idx);

                Logger.debug(CLASS_NAME, "addTrackPosition", "removed: " + idx + " diff: " + diff);
              }
              else {
                idx++;
                lastTime = ttp.getTime();
              }
            }
          }
        }

        int tracksizeAfter = track.getTrackSize();
        Logger.debug(CLASS_NAME, "addTrackPosition", "size after: " + tracksizeAfter + "/" + timeBasedSize
                                                     + " trackMinutesToKeep: " + trackMinutesToKeep + "/"
                                                     + (int) (60f * 1000 * trackMinutesToKeep));

        // increase delta
        if (tracksizeAfter >= timeBasedSize) {
          // If thinning did not get below the limit, the kept gap grows by 0.2 minutes (12 s) for
          // the next pass. reset() leaves this value unchanged.
          trackMinutesToKeep += 0.2f;
        }
      }

      // no points at all
      if (track.getTrackSize() == 0) {
        // An empty track here means this is the first point since a clear, so a start marker is
        // placed at it.
        PoiWithTypeDescription p = new PoiWithTypeDescription(tp.getLatitude(), tp.getLongitude(), "Start", "Start");
        p.setType("start");
        p.setDescription(track.getName());
        track.addPoi(p);
      }

      // add only if track size is > 0
      if ((timeBasedSize > 0) || track.getTrackSize() == 0) {
        // With a size of 0, the point is added only to an empty track, so exactly one point is
        // kept.
        track.addTrackPosition(tp);
      }
    }
  }

  /**
   * Generates fake positions, satellites and pressure for testing.
   */
  public void run() {
    // Fixed starting values. Every pass then moves the position and bearing from wherever the
    // previous pass left them.
    fakeLocation.setLatitude(49.8);
    fakeLocation.setLongitude(8.5);
    fakeLocation.setAltitude(100f);
    fakeLocation.setBearing(135);
    fakeLocation.setSpeed(3f);
    fakeLocation.setAccuracy(10f);

    float pressure = 1013;

    // The loop ends only when finish() clears fakeLocation. Each pass checks this at the top, so
    // one more pass can run after finish().
    while (fakeLocation != null) {
      try {

        // The position is faked when either flag is set, so the barometer flag alone also produces
        // fake positions.
        if (RalroVikFactory.getInstance().getConfig().getBooleanValue("gps.fake", false) || RalroVikFactory.getInstance().getConfig().getBooleanValue("sensor.barometer.fake", false)) {

          Logger.info(CLASS_NAME, "run", "fake position");

          fakeLocation.setTime(System.currentTimeMillis());
          // move randomly around the current position
          fakeLocation.setLongitude(fakeLocation.getLongitude() + (Math.random() - 0.5) / 100);
          // Each coordinate moves by at most 0.005 degrees per pass.
          fakeLocation.setLatitude(fakeLocation.getLatitude() + (Math.random() - 0.5) / 100);
          fakeLocation.setAltitude(fakeLocation.getAltitude() + (Math.random() - 0.5));
          fakeLocation.setSpeed((float) Math.random() * 30);
          // The bearing drifts by at most 2.5 degrees per pass and is not wrapped into 0 to 360.
          fakeLocation.setBearing(fakeLocation.getBearing() + (new Random().nextFloat() - 0.5f) * 5);
          fakeLocation.setAccuracy((float) (Math.random() * 50));

          // add some random sats
          int nr = (int) ((new Random().nextDouble()
                           * 12));
          // Adds 0 to 11 random satellites on each pass. They are only ever added to the GPS
          // position's list, never removed.
          for (int i = 0; i < nr; i++) {
            NmeaSatellite sat = new NmeaSatellite();
            sat.setName("" + (int) ((new Random().nextDouble() * 40)));
            sat.setAzimuth((int) ((new Random().nextDouble() * 90)));
            sat.setElevation((int) ((new Random().nextDouble() * 90)));
            sat.setSignalNoiseRatio((int) ((new Random().nextDouble() * 40)));

            RalroVikFactory.getInstance().getNMEAPosition().getGpsPosition().addSatellite(sat);
          }

          // add some random glonass sats
          nr = (int) ((new Random().nextDouble()
                       * 12));
          // GLONASS satellites are named from 0 to 79 and go to the separate GLONASS list.
          for (int i = 0; i < nr; i++) {
            NmeaSatellite sat = new NmeaSatellite();
            sat.setName("" + (int) ((new Random().nextDouble() * 80)));
            sat.setAzimuth((int) ((new Random().nextDouble() * 90)));
            sat.setElevation((int) ((new Random().nextDouble() * 90)));
            sat.setSignalNoiseRatio((int) ((new Random().nextDouble() * 90)));

            RalroVikFactory.getInstance().getNMEAPosition().getGlonassPosition().addSatellite(sat);
          }

          // setLastLocation runs on the UI thread, and the map is refreshed only when the throttle
          // accepted the location.
          RalroVikFactory.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (setLastLocation(fakeLocation)) {
                RalroVikFactory.getInstance().getMapData().dataChanged(true);
              }
            }
          });
          // This broadcast goes out on every faked pass, even when the throttle drops the
          // position.
          RalroVikFactory.getInstance().broadcast("com.ralrovik.data.nmea.sat.change");

          Logger.info(CLASS_NAME, "run", "sended");
        }

        // 1013 is about the average air pressure at sea level according
        // to ICAO Standard Atmosphere
        if (RalroVikFactory.getInstance().getConfig().getBooleanValue("sensor.barometer.fake", false)) {

          // The pressure moves by at most 0.5 per pass, starting from the value set above.
          pressure += Math.random() - 0.5;
          RalroVikFactory.getInstance().getMapData().setPressure(pressure);
        }

        // sleep between 0 or 3 sec
        Thread.sleep(new Random().nextInt(4) * 1000);

      }
      catch (Exception e) {
        // Any exception, including an interrupted sleep, is logged and the loop carries on.
        Logger.warn(CLASS_NAME, "run", e);
      }
    }
  }

  /**
   * Finish thread and clear data.
   */
  public void finish() {
    // Clearing fakeLocation stops the fake loop, and clearing INSTANCE makes getInstance build a
    // fresh object.
    track.clear();
    lastLocation = null;
    fakeLocation = null;
    INSTANCE = null;
  }

  /**
   * @return Returns the compassDirection.
   */
  public float getCompassDirection() {
    return compassDirection;
  }

  /**
   * @param compassDirection The compassDirection to set.
   */
  public void setCompassDirection(final float compassDirection) {
    // Adding 720 wraps the heading into 0 to 360 for inputs from -720 up, e.g. -30 gives 330 and
    // 400 gives 40.
    this.compassDirection = (compassDirection + 720) % 360;
  }

  /**
   * @return Returns the compassFilterDirection.
   */
  public float getCompassFilterDirection() {
    return compassFilterDirection;
  }

  /**
   * @param compassFilterDirection The compassFilterDirection to set.
   */
  public void setCompassFilterDirection(final float compassFilterDirection) {
    // Same wrapping as the raw compass value.
    this.compassFilterDirection = (compassFilterDirection + 720) % 360;
  }

  /**
   * @return Returns the compassOldDirection.
   */
  public float getCompassOldDirection() {
    return compassOldDirection;
  }

  /**
   * @param compassOldDirection The compassOldDirection to set.
   */
  public void setCompassOldDirection(final float compassOldDirection) {
    // Stored as given, with no wrapping, unlike the other two compass values.
    this.compassOldDirection = compassOldDirection;
  }

  /**
   * @return the sats
   */
  public Vector<GpsSatellite> getSatellites() {
    // Returns the live vector itself, not a copy, so callers see later changes to it.
    synchronized (sats) {
      return sats;
    }
  }

  /**
   * @return the sats
   */
  public Vector<GpsSatellite> getUsedSatellites() {
    // Builds a new vector holding only the satellites used in the fix, so callers can change it
    // freely.
    Vector<GpsSatellite> ret = new Vector<GpsSatellite>();
    synchronized (sats) {
      for (int i = 0; i < sats.size(); i++) {
        if (sats.elementAt(i).usedInFix()) {
          ret.add(sats.elementAt(i));
        }
      }
    }
    return ret;
  }

  /**
   * @param sats the sats to set
   */
  public void setSatellites(final Vector<GpsSatellite> sats) {
    // Swaps in the caller's vector, so later changes the caller makes to it show up here.
    synchronized (this.sats) {
      this.sats = sats;
    }

    // broadcast to gui
    RalroVikFactory.getInstance().broadcast("com.ralrovik.data.nmea.sat.change");

    Logger.info(CLASS_NAME, "setSatellites", "sended");
  }

  /**
   * @return true if glonass sats exist, else false
   */
  public boolean hasGlonassSatellites() {
    synchronized (sats) {
      for (GpsSatellite sat : sats) {
        // Any satellite with a PRN of 64 or more counts as GLONASS, and the first match ends the
        // scan.
        if (sat.getPrn() >= 64) {
          return true;
        }
      }
    }
    return false;
  }

}
