/*
 * A foreground service that owns the GPS inputs while it runs. onCreate publishes the instance,
 * creates the notification channel where needed and enters the foreground with a speed and
 * distance notification. It then starts the compass listener and registers the fix, GPS status and
 * NMEA listeners, but only once GPS permission is granted. Each NMEA sentence goes to
 * NmeaPosition, the NMEA module and, if enabled, the log; a changed position marks the map data as
 * changed when "gps.useNMEA" is set. onDestroy removes what was registered and clears the static
 * instance.
 */
package com.ralrovik.ralrovik.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.modules.NmeaModule;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.PermissionRequester;

import java.text.DecimalFormat;

/**
 * GPS service: receives the fixes, the GPS status and the NMEA sentences of the GPS provider and
 * the compass sensors, and shows speed and distance in its notification.
 */
@SuppressWarnings("deprecation")
public class GpsServiceAndroid extends Service {

  /** Classname for logging */
  private static final String CLASS_NAME = "com.ralrovik.ralrovik.gps.GpsServiceAndroid";

  /**
   * startForeground and updateNotification share this ID, so each update replaces the same
   * notification.
   */
  private static final int NOTIFICATION_ID = 4711;

  private static final String NOTIFICATION_CHANNEL = "gps";

  /** running instance, null when not running */
  private static GpsServiceAndroid INSTANCE = null;

  private LocationManager locationManager = null;

  /**
   * Stays null when permission was missing at creation; onDestroy checks for that before removing
   * it.
   */
  private GpsLocationListener gpsLocationListener = null;

  /**
   * Only set on Android 7 and later, where OnNmeaMessageListener exists.
   */
  private OnNmeaMessageListener nmeaListener = null;

  private CompassSensorListener compassSensorListener = null;

  /**
   * @return running service, null when not running
   */
  public static GpsServiceAndroid getInstance() {
    return INSTANCE;
  }

  public LocationManager getLocationManager() {
    return locationManager;
  }

  @Override
  public IBinder onBind(final Intent pIntent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.info(CLASS_NAME, "onCreate", "start");
    // Set first, so getInstance returns this service while the listeners below start up.
    INSTANCE = this;
    locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

    // Notification channels exist from Android 8 on, and createNotification names this same
    // channel there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
          getString(R.string.DISP_APP_NAME), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    // The first notification shows the GpsData speed and SpeedoData distance current at creation.
    startForeground(NOTIFICATION_ID, createNotification());

    compassSensorListener = new CompassSensorListener(getApplicationContext());
    compassSensorListener.start();

    // without the permission the requester asks for it and restarts the app
    if (new PermissionRequester(this).requestGPSPermission()) {
      startLocationUpdates();
    }
  }

  /**
   * register the listeners for fixes, GPS status and NMEA sentences
   */
  private void startLocationUpdates() {
    // The listener receives the provider name and this service.
    gpsLocationListener = new GpsLocationListener(LocationManager.GPS_PROVIDER, this);
    try {
      // Asks for a fix at most every 1000 ms with no minimum distance, delivered on the main
      // looper.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener,
          Looper.getMainLooper());
    }
    catch (SecurityException e) {
      Logger.warn(CLASS_NAME, "startLocationUpdates", e);
      // Returning here skips the status and NMEA listeners; gpsLocationListener stays set, so
      // onDestroy still calls removeUpdates on it.
      return;
    }
    try {
      locationManager.addGpsStatusListener(gpsLocationListener);
    }
    catch (Throwable t) {
      // newer platforms refuse the GpsStatus listener
      Logger.warn(CLASS_NAME, "startLocationUpdates", "no GPS status: " + t);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      nmeaListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(final String pMessage, final long pTimestamp) {
          onNmea(pMessage);
        }
      };
      // The main-looper handler makes onNmea run on the main thread.
      locationManager.addNmeaListener(nmeaListener, new Handler(Looper.getMainLooper()));
    }
  }

  /**
   * a NMEA sentence: to NmeaPosition, the NMEA module and the log ("gps.logNMEA")
   */
  private void onNmea(final String pMessage) {
    if (RalroVikFactory.getInstance().getConfig().getBooleanValue("gps.logNMEA", false)) {
      Logger.info(CLASS_NAME, "onNmea", pMessage.trim());
    }
    // parse returns true only when position, speed, bearing or altitude were read.
    boolean positionChanged = RalroVikFactory.getInstance().getNMEAPosition().parse(pMessage);
    // The module gets sentences only while an instance of it exists.
    if (NmeaModule.getInstance() != null) {
      NmeaModule.getInstance().addNmea(pMessage);
    }
    // NMEA positions reach the map only with "gps.useNMEA" on; otherwise only the fix listener
    // drives updates.
    if (positionChanged && RalroVikFactory.getInstance().getConfig().getBooleanValue("gps.useNMEA", false)) {
      sendDataBroadcast();
    }
  }

  @Override
  public void onDestroy() {
    Logger.info(CLASS_NAME, "onDestroy", "start");
    // Always present, because onCreate creates it before the permission check.
    compassSensorListener.stop();
    if (gpsLocationListener != null) {
      locationManager.removeUpdates(gpsLocationListener);
      try {
        locationManager.removeGpsStatusListener(gpsLocationListener);
      }
      catch (Throwable t) {
        Logger.warn(CLASS_NAME, "onDestroy", "no GPS status: " + t);
      }
    }
    if (nmeaListener != null) {
      locationManager.removeNmeaListener(nmeaListener);
    }
    // Cleared so that callers of getInstance see the service as stopped.
    INSTANCE = null;
    super.onDestroy();
  }

  /**
   * @return notification with speed and distance
   */
  private Notification createNotification() {
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
    }
    else {
      builder = new Notification.Builder(this);
    }
    DecimalFormat format = new DecimalFormat("0.0");
    // The distance in meters is divided by 1000 for kilometers, and both values get one decimal.
    String text = getString(R.string.DISP_GPS_NOTIFICATION, format.format(GpsData.getInstance().getSpeedKmh()),
        format.format(SpeedoData.getInstance().getDistanceMeter() / 1000));
    return builder.setSmallIcon(R.drawable.b_go96).setContentTitle(getString(R.string.DISP_APP_NAME))
        .setContentText(text).setOngoing(true).build();
  }

  /**
   * show the current speed and distance in the notification
   */
  public void updateNotification() {
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, createNotification());
  }

  /**
   * tell the activity about new data
   */
  public void sendDataBroadcast() {
    // Marks the map data as changed rather than sending an Android broadcast.
    RalroVikFactory.getInstance().getMapData().dataChanged(true);
  }
}
