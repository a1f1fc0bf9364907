/*
 * Turns sensor events into three compass directions in GpsData. Orientation sensor events pass
 * straight through. Accelerometer and magnetic field events are stored, and once both have arrived
 * each new event of either kind yields a rotation matrix whose azimuth is the direction. That
 * direction also feeds a low-pass filter whose state persists across events. start records in the
 * configuration whether any compass source was registered, and stop unregisters every sensor at
 * once.
 */
package com.ralrovik.ralrovik.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.libator.Logger;

/**
 * Feeds the compass directions of GpsData: the rotation from accelerometer and magnetic field, a
 * filtered copy of it and the orientation sensor. Sets "sensor.compasss" when the device has
 * sensors for a compass.
 */
@SuppressWarnings("deprecation")
public class CompassSensorListener implements SensorEventListener {

  /** Classname for logging */
  private static final String CLASS_NAME = "com.ralrovik.ralrovik.gps.CompassSensorListener";

  /** weight of a new direction in the filtered direction */
  private static final float FILTER_FACTOR = 0.1f;

  private final SensorManager sensorManager;

  /**
   * Latest accelerometer reading; it stays null until the first event, which holds back the
   * rotation calculation.
   */
  private float[] gravity = null;

  private float[] geomagnetic = null;

  /**
   * NaN until the first direction arrives, so the filter starts at that direction instead of at 0.
   */
  private float filteredDirection = Float.NaN;

  public CompassSensorListener(final Context pContext) {
    sensorManager = (SensorManager) pContext.getSystemService(Context.SENSOR_SERVICE);
  }

  /**
   * register for accelerometer, magnetic field and orientation sensor
   */
  public void start() {
    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    boolean compass = false;
    // Both sensors are needed because the rotation matrix is built from gravity and the magnetic
    // field together.
    if (accelerometer != null && magneticField != null) {
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
      sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
      compass = true;
    }
    if (orientation != null) {
      sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
      compass = true;
    }
    Logger.info(CLASS_NAME, "start", "compass: " + compass);
    RalroVikFactory.getInstance().getConfig().setValue("sensor.compasss", compass);
  }

  public void stop() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onSensorChanged(final SensorEvent pEvent) {
    switch (pEvent.sensor.getType()) {
    case Sensor.TYPE_ORIENTATION:
      // values[0] of the orientation sensor is the azimuth in degrees and is stored unfiltered.
      GpsData.getInstance().setCompassOldDirection(pEvent.values[0]);
      return;
    case Sensor.TYPE_ACCELEROMETER:
      // Cloned so the stored reading stays fixed until the next event of the same sensor.
      gravity = pEvent.values.clone();
      break;
    case Sensor.TYPE_MAGNETIC_FIELD:
      geomagnetic = pEvent.values.clone();
      break;
    default:
      return;
    }
    if (gravity == null || geomagnetic == null) {
      return;
    }
    float[] rotation = new float[9];
    // getRotationMatrix returns false when the two readings give no usable matrix; no direction is
    // set for that event.
    if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
      return;
    }
    float[] orientation = new float[3];
    SensorManager.getOrientation(rotation, orientation);
    // orientation[0] is the azimuth in radians from -pi to pi, so direction lies from -180 to 180
    // degrees.
    float direction = (float) Math.toDegrees(orientation[0]);
    GpsData.getInstance().setCompassDirection(direction);

    // low pass over the shorter way round the circle
    if (Float.isNaN(filteredDirection)) {
      filteredDirection = direction;
    }
    else {
      // diff is the signed shortest turn from -180 to 180; with direction 350 and
      // filteredDirection 10 it is (880 % 360) - 180 = -20. A direction of -10 gives the same -20.
      float diff = ((direction - filteredDirection + 540) % 360) - 180;
      // Continuing the example, (10 - 2 + 360) % 360 = 8, so the filter crosses north instead of
      // swinging back through 180; the result always lies in 0 to 360.
      filteredDirection = (filteredDirection + FILTER_FACTOR * diff + 360) % 360;
    }
    GpsData.getInstance().setCompassFilterDirection(filteredDirection);
  }

  @Override
  public void onAccuracyChanged(final Sensor pSensor, final int pAccuracy) {
  }
}
