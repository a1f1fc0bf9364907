package com.ralrovik.ralrovik.data;

import android.os.Handler;
import android.os.Looper;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.speech.SpeechAndroid;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.util.Vector;

/**
 * Speedometer: elapsed time without pauses, distance, average and maximum speed, filtered altitude
 * with its extremes and the climb, from GPS altitude and from barometric altitude.
 */
public class SpeedoData {

  /** Classname for logging */
  private static final String CLASS_NAME = "com.ralrovik.ralrovik.data.SpeedoData";

  /** feet per meter */
  private static final float FEET_PER_METER = 3.2808399f;

  /** miles per meter */
  private static final double MILES_PER_METER = 0.000621371192;

  /** singleton instance */
  private static SpeedoData INSTANCE = null;

  private boolean started = false;

  /** no fix seen yet (for autostart) */
  private boolean firstFix = true;

  /** time of the last start or resume */
  private long startTime = 0;

  /** msec run before the last start or resume */
  private long elapsedTime = 0;

  private double distanceMeter = 0;

  private double speedKmhMax = 0;

  /** last positions, averaged for the distance */
  private final Vector<Position> positions = new Vector<Position>();

  /** last averaged position */
  private Position lastFilteredPosition = null;

  /** last altitudes, averaged for the filtered altitude */
  private final Vector<Double> altitudes = new Vector<Double>();

  private float altitudeFiltered = Float.NaN;

  private float altitudeMax = Float.NaN;

  private float altitudeMin = Float.NaN;

  /** climb from the filtered GPS altitude */
  private final Climb climb = new Climb();

  /** climb from the barometric altitude */
  private final Climb climbPressure = new Climb();

  /**
   * climb up and down from altitudes; NaN until the first altitude is known
   */
  private static class Climb {
    float last = Float.NaN;
    float up = Float.NaN;
    float down = Float.NaN;

    void add(final float pAltitude) {
      if (Float.isNaN(pAltitude)) {
        return;
      }
      if (Float.isNaN(last)) {
        up = 0;
        down = 0;
      }
      else if (pAltitude > last) {
        up += pAltitude - last;
      }
      else {
        down += last - pAltitude;
      }
      last = pAltitude;
    }

    void reset() {
      last = Float.NaN;
      up = Float.NaN;
      down = Float.NaN;
    }

    float net() {
      return up - down;
    }
  }

  // **************************************************** methods

  /**
   * @return singleton instance
   */
  public static synchronized SpeedoData getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new SpeedoData();
    }
    return INSTANCE;
  }

  /**
   * clear all values and start
   */
  public synchronized void start() {
    reset();
    resume();
  }

  /**
   * stop; the values stay until the next start
   */
  public synchronized void stop() {
    pause();
  }

  /**
   * pause; the time until resume does not count
   */
  public synchronized void pause() {
    if (started) {
      elapsedTime += System.currentTimeMillis() - startTime;
      started = false;
    }
  }

  /**
   * go on with the current values
   */
  public synchronized void resume() {
    if (!started) {
      startTime = System.currentTimeMillis();
      started = true;
    }
    sayStartTick();
  }

  /**
   * stop and clear all values
   */
  public synchronized void reset() {
    started = false;
    elapsedTime = 0;
    distanceMeter = 0;
    speedKmhMax = 0;
    positions.clear();
    lastFilteredPosition = null;
    altitudes.clear();
    altitudeFiltered = Float.NaN;
    altitudeMax = Float.NaN;
    altitudeMin = Float.NaN;
    climb.reset();
    climbPressure.reset();
  }

  public synchronized boolean isStarted() {
    return started;
  }

  /**
   * a new fix: the first one starts the speedometer if "speedo.autostart" is set; while started
   * it adds to distance, maximum speed, altitude and climb.
   *
   * @param pLocation new location
   */
  public synchronized void locationChanged(final Location pLocation) {
    Configuration config = RalroVikFactory.getInstance().getConfig();
    if (firstFix) {
      firstFix = false;
      if (config.getBooleanValue("speedo.autostart", true)) {
        Logger.info(CLASS_NAME, "locationChanged", "autostart");
        start();
        // the shown module's buttons were built while stopped
        if (AbstractRalroVikActivity.getRalroVik() != null) AbstractRalroVikActivity.getRalroVik().showModule();
      }
    }
    if (!started) {
      return;
    }

    double speed = GpsData.getInstance().getSpeedKmh();
    if (speed > speedKmhMax) {
      speedKmhMax = speed;
    }

    // distance between the averages of the last positions
    positions.add(new Position(pLocation.getLatitude(), pLocation.getLongitude()));
    int posFilterSize = config.getIntValue("speedo.posfilter.size", 1);
    while (positions.size() > posFilterSize) {
      positions.removeElementAt(0);
    }
    double lat = 0;
    double lon = 0;
    for (Position p : positions) {
      lat += p.getLatitude();
      lon += p.getLongitude();
    }
    Position filtered = new Position(lat / positions.size(), lon / positions.size());
    if (lastFilteredPosition != null) {
      distanceMeter += lastFilteredPosition.distanceTo(filtered);
    }
    lastFilteredPosition = filtered;

    // altitude as moving average
    double altitude = GpsData.getInstance().getAltitudeMeter();
    if (!Double.isNaN(altitude)) {
      altitudes.add(altitude);
      int altFilterSize = config.getIntValue("speedo.altfilter.size", 15);
      while (altitudes.size() > altFilterSize) {
        altitudes.removeElementAt(0);
      }
      double sum = 0;
      for (Double a : altitudes) {
        sum += a;
      }
      altitudeFiltered = (float) (sum / altitudes.size());
      altitudeMax = Float.isNaN(altitudeMax) ? altitudeFiltered : Math.max(altitudeMax, altitudeFiltered);
      altitudeMin = Float.isNaN(altitudeMin) ? altitudeFiltered : Math.min(altitudeMin, altitudeFiltered);
      climb.add(altitudeFiltered);
    }

    // barometric altitude (international barometric formula)
    float pressure = RalroVikFactory.getInstance().getMapData().getPressureFiltered();
    if (!Float.isNaN(pressure)) {
      climbPressure.add((float) (44330.0 * (1.0 - Math.pow(pressure / 1013.25, 1.0 / 5.255))));
    }

    sayOnLocation();
  }

  /**
   * @return msec while started, without pauses
   */
  public synchronized long getElapsedTime() {
    return elapsedTime + (started ? System.currentTimeMillis() - startTime : 0);
  }

  public synchronized double getDistanceMeter() {
    return distanceMeter;
  }

  public synchronized double getDistanceMiles() {
    return distanceMeter * MILES_PER_METER;
  }

  /**
   * @return km/h over the elapsed time, 0 before any time
   */
  public synchronized double getAverageSpeedKmH() {
    long time = getElapsedTime();
    if (time <= 0) {
      return 0;
    }
    return (distanceMeter / 1000.0) / (time / 3600000.0);
  }

  /**
   * @return seconds per km, 0 before any distance
   */
  public synchronized double getAverageSpeedSecKm() {
    if (distanceMeter <= 0) {
      return 0;
    }
    return (getElapsedTime() / 1000.0) / (distanceMeter / 1000.0);
  }

  public synchronized double getSpeedKmhMax() {
    return speedKmhMax;
  }

  public synchronized float getAltitudeMeterFiltered() {
    return altitudeFiltered;
  }

  public synchronized float getAltitudeMeterMax() {
    return altitudeMax;
  }

  public synchronized float getAltitudeMeterMin() {
    return altitudeMin;
  }

  public synchronized float getAltitudeFeetMax() {
    return altitudeMax * FEET_PER_METER;
  }

  public synchronized float getAltitudeFeetMin() {
    return altitudeMin * FEET_PER_METER;
  }

  public synchronized float getAltitudeMeterDiff() {
    return climb.net();
  }

  public synchronized float getAltitudeMeterDiffUp() {
    return climb.up;
  }

  public synchronized float getAltitudeMeterDiffDown() {
    return climb.down;
  }

  public synchronized float getAltitudeFeetDiff() {
    return climb.net() * FEET_PER_METER;
  }

  public synchronized float getAltitudeFeetDiffUp() {
    return climb.up * FEET_PER_METER;
  }

  public synchronized float getAltitudeFeetDiffDown() {
    return climb.down * FEET_PER_METER;
  }

  public synchronized float getAltitudeMeterDiffPressure() {
    return climbPressure.net();
  }

  public synchronized float getAltitudeMeterDiffPressureUp() {
    return climbPressure.up;
  }

  public synchronized float getAltitudeMeterDiffPressureDown() {
    return climbPressure.down;
  }

  public synchronized float getAltitudeFeetDiffPressure() {
    return climbPressure.net() * FEET_PER_METER;
  }

  public synchronized float getAltitudeFeetDiffPressureUp() {
    return climbPressure.up * FEET_PER_METER;
  }

  public synchronized float getAltitudeFeetDiffPressureDown() {
    return climbPressure.down * FEET_PER_METER;
  }

  // **************************************************** spoken announcements
  // Read the speech settings ("speedo.say.*") and say distance, time, GPS lost/found and heart
  // rate levels through SpeechAndroid. Checked at each fix and by a tick each second while the
  // speedometer runs.

  /** posts the tick, null until the first start */
  private Handler sayHandler = null;

  /** distance marks ("speedo.say.km.dist" km each) already announced */
  private int sayDistanceMarks = 0;

  /** elapsed time (msec) at the last distance announcement */
  private long sayDistanceMarkTime = 0;

  /** time marks ("speedo.say.min.time" minutes each) already announced */
  private int sayTimeMarks = 0;

  /** distance (m) at the last time announcement */
  private double sayTimeMarkDistance = 0;

  /** ticks (seconds) since the last fix */
  private int saySecondsWithoutFix = 0;

  /** GPS lost was said and no fix came since */
  private boolean sayGpsLost = false;

  /** heart rate the level crossings are checked against, NaN until known */
  private float sayHeartrate = Float.NaN;

  /** ticks (seconds) since the last heart rate announcement */
  private int saySecondsSinceHeartrate = Integer.MAX_VALUE / 2;

  private final Runnable sayTick = new Runnable() {
    @Override
    public void run() {
      sayOnTick();
    }
  };

  /**
   * (re)start the tick (each second while started)
   */
  private synchronized void sayStartTick() {
    if (sayHandler != null) {
      sayHandler.removeCallbacks(sayTick);
    }
    saySecondsWithoutFix = 0;
    sayHandler = new Handler(Looper.getMainLooper());
    sayHandler.postDelayed(sayTick, 1000);
  }

  /**
   * at each fix: GPS found, distance and time announcements
   */
  private synchronized void sayOnLocation() {
    saySecondsWithoutFix = 0;
    if (sayGpsLost) {
      sayGpsLost = false;
      say(getSayText(R.string.SAY_GPS_FOUND));
    }
    if (started) {
      sayDistanceAndTime();
    }
  }

  /**
   * each second while started: GPS lost, time announcements and heart rate levels
   */
  private synchronized void sayOnTick() {
    if (!started) {
      return;
    }
    final Configuration config = RalroVikFactory.getInstance().getConfig();
    saySecondsWithoutFix++;
    if (!sayGpsLost && config.getBooleanValue("speedo.say.gpslost", true)
        && saySecondsWithoutFix >= config.getIntValue("speedo.say.gpslost.time", 5)) {
      sayGpsLost = true;
      say(getSayText(R.string.SAY_GPS_LOST));
    }
    sayDistanceAndTime();
    saySecondsSinceHeartrate++;
    sayHeartrateLevel(config);
    sayHandler.postDelayed(sayTick, 1000);
  }

  /**
   * say the chosen values when a distance or a time mark is passed
   */
  private void sayDistanceAndTime() {
    final Configuration config = RalroVikFactory.getInstance().getConfig();
    final long elapsed = getElapsedTime();
    // marks count from the start; after a reset they start again
    final int distanceStep = 1000 * Math.max(1, config.getIntValue("speedo.say.km.dist", 1));
    final int distanceMarks = (int) (distanceMeter / distanceStep);
    if (distanceMarks < sayDistanceMarks) {
      sayDistanceMarks = distanceMarks;
      sayDistanceMarkTime = elapsed;
    }
    if (distanceMarks > sayDistanceMarks) {
      if (config.getBooleanValue("speedo.say.km", true)) {
        final StringBuffer s = new StringBuffer();
        s.append(SpeechAndroid.numberToWord(distanceMarks * distanceStep / 1000)).append(" ")
            .append(getSayText(R.string.SAY_SPEEDO_KILOMETER));
        if (config.getBooleanValue("speedo.say.km.time", true)) {
          s.append(", ").append(SpeechAndroid.getTimeString(Text.getText(Text.SAY_SPEEDO_TIME, "tts.language",
              RalroVikConfigKeys.CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), (elapsed - sayDistanceMarkTime) / 1000));
        }
        if (config.getBooleanValue("speedo.say.km.avgTime", true)) {
          s.append(", ").append(SpeechAndroid.getTimeString(R.string.SAY_SPEEDO_TIME_AVG,
              (long) getAverageSpeedSecKm()));
        }
        if (config.getBooleanValue("speedo.say.km.allTime", true)) {
          s.append(", ").append(SpeechAndroid.getTimeString(R.string.SAY_SPEEDO_TIME_ALL, elapsed / 1000));
        }
        if (config.getBooleanValue("speedo.say.km.heartrate", true)) {
          appendSayHeartrate(s);
        }
        say(s.toString());
      }
      sayDistanceMarks = distanceMarks;
      sayDistanceMarkTime = elapsed;
    }

    final int timeStep = 60000 * Math.max(1, config.getIntValue("speedo.say.min.time", 1));
    final int timeMarks = (int) (elapsed / timeStep);
    if (timeMarks < sayTimeMarks) {
      sayTimeMarks = timeMarks;
      sayTimeMarkDistance = distanceMeter;
    }
    if (timeMarks > sayTimeMarks) {
      if (config.getBooleanValue("speedo.say.min", true)) {
        final StringBuffer s = new StringBuffer();
        s.append(SpeechAndroid.numberToWord(timeMarks * timeStep / 60000)).append(" ")
            .append(getSayText(R.string.SAY_SPEEDO_MINUTES));
        if (config.getBooleanValue("speedo.say.min.dist", true)) {
          s.append(", ").append(SpeechAndroid.getDistanceString(R.string.SAY_SPEEDO_DISTANCE,
              (long) (distanceMeter - sayTimeMarkDistance)));
        }
        if (config.getBooleanValue("speedo.say.min.avgTime", true)) {
          s.append(", ").append(getSayText(R.string.SAY_SPEEDO_SPEED)).append(" ")
              .append(SpeechAndroid.numberToWord((int) Math.round(getAverageSpeedKmH()))).append(" ")
              .append(getSayText(R.string.SAY_SPEEDO_KMH));
        }
        if (config.getBooleanValue("speedo.say.min.distAll", true)) {
          s.append(", ").append(SpeechAndroid.getDistanceString(R.string.SAY_SPEEDO_DISTANCE_ALL, (long) distanceMeter));
        }
        if (config.getBooleanValue("speedo.say.min.heartrate", true)) {
          appendSayHeartrate(s);
        }
        say(s.toString());
      }
      sayTimeMarks = timeMarks;
      sayTimeMarkDistance = distanceMeter;
    }
  }

  /**
   * the heart rate, when one is known
   */
  private void appendSayHeartrate(final StringBuffer pText) {
    final float heartrate = RalroVikFactory.getInstance().getMapData().getHeartrate();
    if (!Float.isNaN(heartrate)) {
      pText.append(", ").append(getSayText(R.string.SAY_SPEEDO_HEARTRATE)).append(" ")
          .append(SpeechAndroid.numberToWord(Math.round(heartrate)));
    }
  }

  /**
   * say when the heart rate crossed one of the levels "speedo.say.heartrate.lvl0..4" (0 = unused),
   * at most once in "speedo.say.heartrate.time" seconds
   */
  private void sayHeartrateLevel(final Configuration pConfig) {
    final float heartrate = RalroVikFactory.getInstance().getMapData().getHeartrate();
    if (Float.isNaN(heartrate)
        || saySecondsSinceHeartrate < pConfig.getIntValue("speedo.say.heartrate.time", 10)) {
      return;
    }
    if (!Float.isNaN(sayHeartrate)) {
      int above = -1;
      int below = -1;
      for (int i = 0; i < 5; i++) {
        final int level = pConfig.getIntValue("speedo.say.heartrate.lvl" + i, 0);
        if (level <= 0) {
          continue;
        }
        if (sayHeartrate < level && heartrate >= level && level > above) {
          above = level;
        }
        if (sayHeartrate >= level && heartrate < level && (below < 0 || level < below)) {
          below = level;
        }
      }
      if (above > 0) {
        say(getSayText(R.string.SAY_HEARTRATE_ABOVE) + " " + SpeechAndroid.numberToWord(above));
        saySecondsSinceHeartrate = 0;
      } else if (below > 0) {
        say(getSayText(R.string.SAY_HEARTRATE_BELOW) + " " + SpeechAndroid.numberToWord(below));
        saySecondsSinceHeartrate = 0;
      }
    }
    sayHeartrate = heartrate;
  }

  private static String getSayText(final int pId) {
    return RalroVikApp.getStringStatic(pId, "tts.language", RalroVikConfigKeys.CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);
  }

  private static void say(final String pText) {
    Logger.info(CLASS_NAME, "say", pText);
    SpeechAndroid.say(pText);
  }
}
