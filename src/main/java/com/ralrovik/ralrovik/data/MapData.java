package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.map.MapCalculator;

import java.util.List;
import java.util.Vector;

/**
 * Data shown by the modules and the map: sensor values (pressure, temperature, heart rate), last
 * known position, destination, compass method and screen orientation.
 */
public abstract class MapData {

  /** Classname for logging */
  private static final String CLASS_NAME = "com.ralrovik.ralrovik.data.MapData";

  /** methods to get the direction */
  public enum CompassMethod {
    COMPASS_GPS, COMPASS_SENSOR, COMPASS_SENSOR_FILTERED, COMPASS_SENSOR_OLD, COMPASS_AUTO
  }

  /** screen orientations */
  public enum ScreenOrientation {
    ORIENTATION_AUTO, ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE
  }

  /** number of pressure values for the filtered pressure */
  private static final int PRESSURE_FILTER_SIZE = 10;

  /**
   * a sensor value with its minimum, maximum and history; the value is NaN when none was set,
   * minimum and maximum are 0 until the first value
   */
  private static class SensorValue {
    float value = Float.NaN;
    float min = 0;
    float max = 0;
    final HistoryData history = new HistoryData();

    synchronized void set(final float pValue) {
      if (Float.isNaN(pValue) || Float.isInfinite(pValue)) {
        return;
      }
      if (Float.isNaN(value)) {
        min = pValue;
        max = pValue;
      }
      value = pValue;
      min = Math.min(min, pValue);
      max = Math.max(max, pValue);
      history.addValue(System.currentTimeMillis(), pValue);
    }

    synchronized void reset() {
      value = Float.NaN;
      min = 0;
      max = 0;
      history.clear();
    }
  }

  private final SensorValue pressure = new SensorValue();

  private final SensorValue temperature = new SensorValue();

  private final SensorValue heartrate = new SensorValue();

  /** last pressure values for the filter */
  private final Vector<Float> pressureValues = new Vector<Float>();

  /** destination of the position finder */
  private Position destinationPosition;

  // **************************************************** constructor

  protected MapData() {
    Configuration config = RalroVikFactory.getInstance().getConfig();
    destinationPosition = new Position(config.getDoubleValue("posfinder.lat"), config.getDoubleValue("posfinder.lon"));
  }

  // **************************************************** abstract

  /**
   * new data to show
   *
   * @param pCheckTime new data
   */
  public abstract void dataChanged(boolean pCheckTime);

  /**
   * drop this instance
   */
  public abstract void finish();

  // **************************************************** sensors

  /**
   * clear the sensor values, their minimum, maximum and history
   */
  public void reset() {
    pressure.reset();
    temperature.reset();
    heartrate.reset();
    pressureValues.clear();
  }

  /**
   * @param pPressure pressure (hPa)
   */
  public void setPressure(final float pPressure) {
    Logger.debug(CLASS_NAME, "setPressure", "" + pPressure);
    pressure.set(pPressure);
    if (!Float.isNaN(pPressure)) {
      synchronized (pressureValues) {
        pressureValues.add(pPressure);
        while (pressureValues.size() > PRESSURE_FILTER_SIZE) {
          pressureValues.removeElementAt(0);
        }
      }
    }
    dataChanged(true);
  }

  public float getPressure() {
    return pressure.value;
  }

  /**
   * @return average of the last pressure values, NaN when none
   */
  public float getPressureFiltered() {
    synchronized (pressureValues) {
      if (pressureValues.isEmpty()) {
        return Float.NaN;
      }
      float sum = 0;
      for (Float value : pressureValues) {
        sum += value;
      }
      return sum / pressureValues.size();
    }
  }

  public float getPressureMin() {
    return pressure.min;
  }

  public float getPressureMax() {
    return pressure.max;
  }

  public HistoryData getPressureHistory() {
    return pressure.history;
  }

  /**
   * @param pTemperature temperature (degree Celsius)
   */
  public void setTemperature(final float pTemperature) {
    temperature.set(pTemperature);
    dataChanged(true);
  }

  public float getTemperature() {
    return temperature.value;
  }

  public float getTemperatureMin() {
    return temperature.min;
  }

  public float getTemperatureMax() {
    return temperature.max;
  }

  public HistoryData getTemperatureHistory() {
    return temperature.history;
  }

  /**
   * @param pHeartrate beats per minute
   */
  public void setHeartrate(final int pHeartrate) {
    heartrate.set(pHeartrate);
    dataChanged(true);
  }

  public float getHeartrate() {
    return heartrate.value;
  }

  public float getHeartrateMin() {
    return heartrate.min;
  }

  public float getHeartrateMax() {
    return heartrate.max;
  }

  public HistoryData getHeartrateHistory() {
    return heartrate.history;
  }

  // **************************************************** positions

  /**
   * @return position of the last fix, NaN when there is none
   */
  public Position getLastKnownPosition() {
    return new Position(GpsData.getInstance().getLatitude(), GpsData.getInstance().getLongitude());
  }

  public void setDestinationPosition(final double pLatitude, final double pLongitude) {
    destinationPosition = new Position(pLatitude, pLongitude);
  }

  public void setDestinationPosition(final Poi pPoi) {
    setDestinationPosition(pPoi.getLatitude(), pPoi.getLongitude());
  }

  /**
   * the destination follows the friend when its position changes
   */
  public void setDestinationPosition(final PoiFriend pFriend) {
    destinationPosition = pFriend;
  }

  public Position getDestinationPosition() {
    return destinationPosition;
  }

  // **************************************************** compass

  /**
   * @return the method kept in the configuration, so a settings reset takes effect at once
   */
  public CompassMethod getCompassMethod() {
    return CompassMethod.values()[RalroVikFactory.getInstance().getConfig().getIntValue("compass.method", 0)];
  }

  /**
   * @param pMethod ordinal of the CompassMethod, kept in the configuration
   */
  public void setCompassMethod(final int pMethod) {
    RalroVikFactory.getInstance().getConfig().setValue("compass.method", (long) CompassMethod.values()[pMethod].ordinal());
  }

  public static String getCompassMethodText(final CompassMethod pMethod) {
    switch (pMethod) {
    case COMPASS_SENSOR:
      return RalroVikApp.getStringStatic(R.string.DISP_COMPASS_SENSOR);
    case COMPASS_SENSOR_FILTERED:
      return RalroVikApp.getStringStatic(R.string.DISP_COMPASS_SENSOR_FILTERED);
    case COMPASS_SENSOR_OLD:
      return RalroVikApp.getStringStatic(R.string.DISP_COMPASS_SENSOR_OLD);
    case COMPASS_AUTO:
      return RalroVikApp.getStringStatic(R.string.DISP_COMPASS_AUTO);
    default:
      return RalroVikApp.getStringStatic(R.string.DISP_COMPASS_GPS);
    }
  }

  // **************************************************** screen orientation

  /**
   * @return the orientation kept in the configuration, so a settings reset takes effect at once
   */
  public ScreenOrientation getScreenOrientation() {
    return ScreenOrientation.values()[RalroVikFactory.getInstance().getConfig().getIntValue("screen.orientation", 0)];
  }

  /**
   * @param pOrientation ordinal of the ScreenOrientation, kept in the configuration
   */
  public void setScreenOrientation(final int pOrientation) {
    RalroVikFactory.getInstance().getConfig().setValue("screen.orientation", (long) ScreenOrientation.values()[pOrientation].ordinal());
  }

  public static String getScreenOrientationText(final ScreenOrientation pOrientation) {
    switch (pOrientation) {
    case ORIENTATION_PORTRAIT:
      return RalroVikApp.getStringStatic(R.string.DISP_ORIENTATION_PORTRAIT);
    case ORIENTATION_LANDSCAPE:
      return RalroVikApp.getStringStatic(R.string.DISP_ORIENTATION_LANDSCAPE);
    default:
      return RalroVikApp.getStringStatic(R.string.DISP_ORIENTATION_AUTO);
    }
  }

  // **************************************************** pois

  /** the pois shown on the map, also the lock for their use */
  private final Vector<Poi> pois = new Vector<Poi>();

  public Vector<Poi> getPois() {
    return pois;
  }

  /**
   * adds the poi or replaces the one with the same identifier; the oldest go beyond "poi.maxEntries"
   */
  public void addPoi(final Poi pPoi) {
    synchronized (pois) {
      for (int i = 0; i < pois.size(); i++) {
        if (pois.get(i).getIdentifier().length() > 0 && pois.get(i).getIdentifier().equals(pPoi.getIdentifier())) {
          pois.remove(i);
          break;
        }
      }
      pois.add(pPoi);
      int maxEntries = RalroVikFactory.getInstance().getConfig().getIntValue("poi.maxEntries", 100);
      while (pois.size() > maxEntries) {
        pois.removeElementAt(0);
      }
    }
    dataChanged(false);
  }

  public void clearPois() {
    pois.clear();
    dataChanged(false);
  }

  // **************************************************** map

  /** how long an OSD text shows (ms) */
  private static final long OSD_TEXT_TIME = 5000;

  /** the map server shown, read from "map.map" on first use */
  private MapServer mapServer = null;

  private int zoomLevel = RalroVikFactory.getInstance().getConfig().getIntValue("map.zoom", 14);

  private boolean autoZoom = false;

  /** scale factor between zoom levels (1 .. 3), as the pinch leaves it */
  private float scaleFactorRaw = 1.0f;

  private boolean faceNorth = true;

  /** centre chosen by the user; null while the map follows the last known position */
  private Position centerPosition = null;

  /** loaded tracks shown on the map */
  private final Vector<Track> tracks = new Vector<Track>();

  private String osdText = null;

  private long osdTextTime = 0;

  public MapServer getMapServer() {
    if (mapServer == null) {
      mapServer = MapServer.getServerByName(RalroVikFactory.getInstance().getConfig().getValue("map.map", "OSM"));
    }
    return mapServer;
  }

  /**
   * shows this map server from now on, kept in "map.map"; the zoom level moves into its range
   */
  public void setMapServer(final MapServer pServer) {
    mapServer = pServer;
    RalroVikFactory.getInstance().getConfig().setValue("map.map", pServer.getServerName());
    setZoomLevel(zoomLevel);
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public int getMinZoomLevel() {
    return getMapServer().getMinZoomLevel();
  }

  public int getMaxZoomLevel() {
    return getMapServer().getMaxZoomLevel();
  }

  /**
   * sets the zoom level within the server's range, kept in "map.zoom"
   */
  public void setZoomLevel(final int pZoomLevel) {
    zoomLevel = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), pZoomLevel));
    RalroVikFactory.getInstance().getConfig().setValue("map.zoom", (long) zoomLevel);
    dataChanged(false);
  }

  /** zoom in and out by the zoom step of the settings, "map.zoom.default" levels */
  public void zoomIn() {
    setZoomLevel(zoomLevel + RalroVikFactory.getInstance().getConfig().getIntValue("map.zoom.default", 1));
  }

  public void zoomOut() {
    setZoomLevel(zoomLevel - RalroVikFactory.getInstance().getConfig().getIntValue("map.zoom.default", 1));
  }

  public boolean isAutoZoom() {
    return autoZoom;
  }

  public void setAutoZoom(final boolean pAutoZoom) {
    autoZoom = pAutoZoom;
  }

  public float getScaleFactorRaw() {
    return scaleFactorRaw;
  }

  /**
   * @return the scale factor in steps of 0.1, so that a pinch does not resize the map's bitmap on
   *         every move
   */
  public float getScaleFactor() {
    return Math.round(scaleFactorRaw * 10) / 10f;
  }

  public void setScaleFactor(final float pScaleFactor) {
    scaleFactorRaw = pScaleFactor;
    dataChanged(false);
  }

  /**
   * the next scale factor of 1, 1.5, 2, 2.5 and 3, after 3 again 1
   */
  public void changeScaleFactor() {
    float next = (float) (Math.floor(getScaleFactor() * 2) / 2 + 0.5);
    if (next > 3) {
      next = 1.0f;
    }
    setScaleFactor(next);
    showOsdText(Text.getText(Text.DISP_MAP_SCALE_FACTOR) + ": " + next);
  }

  public boolean isFaceNorth() {
    return faceNorth;
  }

  public void setFaceNorth(final boolean pFaceNorth) {
    faceNorth = pFaceNorth;
    showOsdText(Text.getText(Text.DISP_MAP_FACE_NORTH) + ": " + pFaceNorth);
  }

  /**
   * @return rotation of the map in degrees: 0 facing north, otherwise the direction of travel
   */
  public int getRotation() {
    if (faceNorth) {
      return 0;
    }
    final float direction = GpsData.getInstance().getDirection();
    return Float.isNaN(direction) ? 0 : (int) direction;
  }

  /**
   * @return the chosen centre, or else the last known position, or else the destination
   */
  public Position getCenterPosition() {
    final Position center = centerPosition;
    if (center != null) {
      return center;
    }
    final Position last = getLastKnownPosition();
    if (!Double.isNaN(last.getLatitude()) && !Double.isNaN(last.getLongitude())) {
      return last;
    }
    return getDestinationPosition();
  }

  public void setCenterPosition(final double pLatitude, final double pLongitude) {
    centerPosition = new Position(pLatitude, pLongitude);
    dataChanged(false);
  }

  /**
   * moves the centre by screen pixels, the way a drag moves the map under the finger
   */
  public void moveCenterPosition(final int pDeltaX, final int pDeltaY) {
    final Position center = getCenterPosition();
    final MapServer server = getMapServer();
    final float scale = getScaleFactor();
    final int pixelX = MapCalculator.calcPixelX(server, center.getLongitude(), zoomLevel) - (int) (pDeltaX / scale);
    final int pixelY = MapCalculator.calcPixelY(server, center.getLatitude(), zoomLevel) - (int) (pDeltaY / scale);
    setCenterPosition(MapCalculator.pixel2lat(server, pixelY, zoomLevel), MapCalculator.pixel2lon(server, pixelX, zoomLevel));
  }

  /**
   * the map follows the own position again
   */
  public void centerAtPosition() {
    centerPosition = null;
    showOsdText(Text.getText(Text.DISP_MAP_POSITION_CENTERED));
  }

  public void centerAtDestination() {
    final Position destination = getDestinationPosition();
    setCenterPosition(destination.getLatitude(), destination.getLongitude());
    showOsdText(Text.getText(Text.DISP_MAP_DESTINATION_CENTERED));
  }

  public List<Track> getTracks() {
    return tracks;
  }

  public void addTrack(final Track pTrack) {
    tracks.add(pTrack);
    dataChanged(false);
  }

  /**
   * shows a text on the map for a few seconds
   */
  public void showOsdText(final String pText) {
    Logger.debug(CLASS_NAME, "showOsdText", pText);
    osdText = pText;
    osdTextTime = System.currentTimeMillis();
    dataChanged(false);
  }

  /**
   * @return the OSD text while it shows, else null
   */
  public String getOsdText() {
    if (System.currentTimeMillis() - osdTextTime > OSD_TEXT_TIME) {
      return null;
    }
    return osdText;
  }

  /**
   * shows the copyright of the map server's layers
   */
  public void showMapCopyright() {
    final MapServer server = getMapServer();
    final StringBuilder text = new StringBuilder(server.getServerName());
    for (int i = 0; i < server.getNrOfLayer(); i++) {
      final String copyright = server.getLayer(i).getCopyright();
      text.append('\n').append(server.getLayerName(i)).append(": ").append(copyright == null ? "" : copyright);
    }
    GUI.showInformation(text.toString());
  }
}
