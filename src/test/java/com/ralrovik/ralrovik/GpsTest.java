/*
 * Tests the GPS side of the app under Robolectric: start resets the GPS singletons, adds an
 * accelerometer and a magnetometer, launches the app and runs the GpsServiceAndroid start it
 * records; simulated fixes, NMEA sentences and sensor events then go through ShadowLocationManager
 * and ShadowSensorManager. Results are read from GpsData, MapDataAndroid and SpeedoData, from the
 * modules' text views and action button icons, and from the text a custom view draws on a shadow
 * canvas. The tests under jobs drive whole modules; those under rules call parsers and data
 * classes directly after the same start. tearDown finishes GpsData and destroys the service after
 * each test.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.widget.AtorImageButton;
import com.ralrovik.ralrovik.ble.RalroVikBleSensorListener;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.GpsSatellite;
import com.ralrovik.ralrovik.gps.GpsServiceAndroid;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.widget.CompassView;
import com.ralrovik.ralrovik.widget.SatelliteMapView;
import com.ralrovik.ralrovik.widget.SatelliteSignalView;
import com.ralrovik.ralrovik.widget.ValueGaugeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private RalroVikActivity activity;
    private GpsServiceAndroid service;

    @After
    public void tearDown() {
        // Finishing GpsData and destroying the service stop both before the next test starts its
        // own.
        GpsData.getInstance().finish();
        if (service != null) {
            service.onDestroy();
        }
    }

    // ----------------------------------------------------------------- helpers

    /** settings as "key", value pairs, then the app's start and the GPS service it starts */
    private void start(final Object... pSettings) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        AppStart.grantPermissions();
        AppStart.prepareDataDir();
        AppStart.startStubServer();
        RalroVikApp.setShownFirstTime(false);
        final Configuration config = RalroVikFactory.getInstance().getConfig();
        config.setValue("ralrovik.tooltip.show", false);
        // Settings come as key, value pairs and are stored as strings through String.valueOf; an
        // odd count makes pSettings[i + 1] throw.
        for (int i = 0; i < pSettings.length; i += 2) {
            config.setValue((String) pSettings[i], String.valueOf(pSettings[i + 1]));
        }
        // the GPS singletons start again as in a new process
        GpsData.getInstance().finish();
        MapDataAndroid.getInstance().finish();
        for (final Class<?> c : new Class<?>[] {SpeedoData.class, NmeaPosition.class, CoordinateFormatter.class}) {
            // Each class must declare a static field named INSTANCE, or getDeclaredField throws;
            // setting it to null drops the instance earlier tests left.
            final Field f = c.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        }
        final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Registering both sensors lets getDefaultSensor return them, which the compass test needs
        // to address its events.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        activity = AppStart.launch().get();
        // Robolectric records started services without running them: run the GPS service as Android would
        Intent intent;
        // Every recorded start is taken off the queue; when several GPS service starts are
        // recorded, the last one is kept.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (GpsServiceAndroid.class.getName().equals(intent.getComponent().getClassName())) {
                service = Robolectric.buildService(GpsServiceAndroid.class, intent).create().startCommand(0, 1).get();
            }
        }
        assertNotNull("the app starts the GPS service", service);
    }

    private static void idle() {
        AppStart.idle();
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** a fix from the device's GPS, a second after the last one */
    private void fix(final double pLat, final double pLon, final double pAlt, final float pSpeed) {
        // Main-looper time moves one second before each fix, so consecutive fixes lie a second
        // apart.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        final android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(pLat);
        location.setLongitude(pLon);
        location.setAltitude(pAlt);
        location.setSpeed(pSpeed);
        // The fix carries both the wall-clock time and the elapsed-realtime stamp of the advanced
        // clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations().simulateLocation(location);
        idle();
    }

    private void nmea(final String... pSentences) {
        for (final String sentence : pSentences) {
            // All sentences are delivered before a single idle, each stamped with the current
            // wall-clock time, in the given order.
            locations().simulateNmeaMessage(sentence, System.currentTimeMillis());
        }
        idle();
    }

    private void openModule(final int pName) {
        AppStart.openModule(activity, activity.getString(pName));
    }

    private View actionButton(final int pIndex) {
        // Index 0 is the leftmost child of the activity's action bar; the tests use 0 to 2.
        return ((LinearLayout) activity.findViewById(R.id.actionMenuBar)).getChildAt(pIndex);
    }

    /** the icon an action button was built with */
    private String icon(final int pIndex) throws ReflectiveOperationException {
        // iconName is a private field of AtorImageButton, read by reflection; a view at that index
        // of another class makes get throw.
        final Field name = AtorImageButton.class.getDeclaredField("iconName");
        name.setAccessible(true);
        return (String) name.get(actionButton(pIndex));
    }

    private String text(final int pId) {
        return ((TextView) activity.findViewById(pId)).getText().toString();
    }

    /** click "yes" in the latest dialog */
    private static void yes() {
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
        // Idling after the click on child 0 of the latest dialog's action bar lets the confirmed
        // action run.
        idle();
    }

    /** the texts a view draws, in order */
    private static String drawnTexts(final View pView) {
        // Lays the view out at 400 by 400 first so it draws at a real size.
        pView.layout(0, 0, 400, 400);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        pView.draw(canvas);
        // ShadowLegacyCanvas records each drawText call; the texts come back in call order, each
        // followed by one space, including a trailing one.
        final ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        final StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.append(shadow.getDrawnTextEvent(i).text).append(' ');
        }
        return texts.toString();
    }

    // ----------------------------------------------------------------- jobs

    @Test
    public void gpsFixesReachTrackAndPosition() throws Exception {
        // The three fixes climb 0.001 degree of latitude each at 5 m/s.
        start();
        fix(49.8, 8.5, 100, 5);
        fix(49.801, 8.5, 101, 5);
        fix(49.802, 8.5, 102, 5);
        assertEquals(49.802, MapDataAndroid.getInstance().getLastKnownPosition().getLatitude(), 1e-9);
        // 5 m/s with fixes one second apart gives 5 × 3.6 = 18 km/h.
        assertEquals(18.0, GpsData.getInstance().getSpeedKmh(), 1e-3);
        assertEquals(3, GpsData.getInstance().getTrack().getTrackSize());
        // "map.track.size" 0 keeps only the first point
        RalroVikFactory.getInstance().getConfig().setValue("map.track.size", 0L);
        fix(49.803, 8.5, 103, 5);
        // The track then holds one point, and it is the first fix at 49.8, not the newest at
        // 49.803.
        assertEquals(1, GpsData.getInstance().getTrack().getTrackSize());
        assertEquals(49.8, GpsData.getInstance().getTrack().getFirstTrackPosition().getLatitude(), 1e-9);
    }

    @Test
    public void speedoStartsOnTheFirstFixAndShowsItsValues() throws Exception {
        // Altitude offset 0 and a filter of one sample leave the raw fix altitudes to check, and
        // the barometer setting is off.
        start("gps.alt.offset", 0, "speedo.altfilter.size", 1, "sensor.barometer", false);
        openModule(R.string.MODULE_SPEEDO);
        // Before any fix the first two buttons show go and play; the first fix starts the speedo,
        // turning them into stop and pause.
        assertEquals("b_go96 b_play96", icon(0) + " " + icon(1));
        fix(49.8, 8.5, 100, 5);
        assertEquals("b_stop96 b_pause96", icon(0) + " " + icon(1));
        fix(49.801, 8.5, 130, 10);
        assertTrue(SpeedoData.getInstance().isStarted());
        // The maximum speed is the second fix's 10 m/s × 3.6 = 36.00 km/h, the maximum altitude
        // its 130.
        assertEquals("36.00", text(R.id.speedmaxkmh));
        assertEquals("130.0", text(R.id.altitudeMax));
        // The climb from 100 to 130 gives 30.0 in the first two parts and 0.0 in the last.
        assertEquals("30.0/30.0/0.0", text(R.id.altitudeDiff));
        // With the barometer setting off the pressure-based altitude row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.altitudeDiffPressureRow).getVisibility());

        actionButton(1).performClick(); // pause
        idle();
        assertFalse(SpeedoData.getInstance().isStarted());
        // This fix jumps about 11 km north while the speedo is paused.
        fix(49.9, 8.5, 500, 10);
        actionButton(1).performClick(); // resume
        idle();
        assertTrue(SpeedoData.getInstance().isStarted());
        // Only the first two fixes count: 0.001 degree of latitude is about 111.2 m, and the
        // paused jump adds nothing.
        assertEquals(111.2, SpeedoData.getInstance().getDistanceMeter(), 1.0);

        // Reset asks first; after yes the distance is 0 while the speedo keeps running.
        actionButton(2).performClick(); // reset, confirmed
        idle();
        yes();
        assertEquals(0.0, SpeedoData.getInstance().getDistanceMeter(), 0.0);
        assertTrue(SpeedoData.getInstance().isStarted());
        actionButton(0).performClick(); // stop
        idle();
        assertFalse(SpeedoData.getInstance().isStarted());
    }

    @Test
    public void compassTurnsWithTheSensorAndPointsToTheDestination() throws Exception {
        // Position finder active, destination 49.81, 8.5.
        start("posfinder.active", true, "posfinder.lat", 49.81, "posfinder.lon", 8.5);
        // The key must read true after start.
        assertTrue(RalroVikFactory.getInstance().getConfig().getBooleanValue("sensor.compasss", false));
        openModule(R.string.MODULE_COMPASS);
        final Spinner spinner = (Spinner) activity.findViewById(R.id.compassMethod);
        // The spinner must offer five compass methods; a method is selected by its enum ordinal.
        assertEquals(5, spinner.getCount());
        spinner.setSelection(MapData.CompassMethod.COMPASS_SENSOR.ordinal());
        idle();
        assertEquals(MapData.CompassMethod.COMPASS_SENSOR, MapDataAndroid.getInstance().getCompassMethod());

        // device lying flat, its top edge to the east
        final SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Each event goes to every registered listener; the accelerometer reading comes before the
        // magnetic one.
        final ShadowSensorManager sensors = shadowOf(manager);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {-30, 0, -40}).build());
        // GpsData's direction must come to 90 within half a degree.
        assertEquals(90f, GpsData.getInstance().getDirection(), 0.5f);

        // The fix lies 0.01 degree of latitude south of the destination, about 1112 m, which the
        // compass must draw with the four cardinal letters.
        fix(49.8, 8.5, 100, 0);
        final CompassView compass = new CompassView(activity);
        final String texts = drawnTexts(compass);
        assertTrue(texts, texts.contains("N E S W "));
        assertTrue(texts, texts.contains("1112m"));
    }

    @Test
    public void compassRedrawsAgainWhenShownAfterBeingHidden() throws Exception {
        start();
        openModule(R.string.MODULE_COMPASS);
        // The compass view is the spinner's sibling at index 1 in the same parent.
        final View compass = ((ViewGroup) activity.findViewById(R.id.compassMethod).getParent()).getChildAt(1);
        // Hidden for 300 ms and then shown again; after the invalidation flag is cleared, another
        // 300 ms must bring an invalidate without any outside call.
        compass.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        compass.setVisibility(View.VISIBLE);
        idle();
        shadowOf(compass).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(compass).wasInvalidated());
    }

    @Test
    public void satellitesComeFromNmeaWithEverySystem() throws Exception {
        start("gps.useNMEA", true);
        openModule(R.string.MODULE_SATELLITE);
        // Two GPGSV parts list five GPS satellites and one GAGSV two Galileo ones, 7 in all; the
        // GGA sentence gives 8 satellites used and 4948.000 N, that is 49 + 48/60 = 49.8.
        nmea("$GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*78",
                "$GPGSV,2,2,05,16,30,100,00*49",
                "$GAGSV,1,1,02,03,50,120,38,05,20,200,30*62",
                "$GPGGA,123519,4948.000,N,00830.000,E,1,08,0.9,545.4,M,46.9,M,,*4F");
        assertEquals(7, GpsData.getInstance().getNrSats());
        assertEquals(8, GpsData.getInstance().getNrSatsUsed());
        assertEquals(49.8, GpsData.getInstance().getLatitude(), 1e-9);
        final String texts = drawnTexts(new SatelliteSignalView(activity));
        // GPS then Galileo bars with their names, and used/total
        assertTrue(texts, texts.contains("01 46 02 41 12 39 14 45 16 03 38 05 30 6/7"));

        // the platform's satellites, ordered by system and PRN
        RalroVikFactory.getInstance().getConfig().setValue("gps.useNMEA", false);
        final java.util.Vector<GpsSatellite> sats = new java.util.Vector<GpsSatellite>();
        for (final int prn : new int[] {5, 3, 70}) {
            final GpsSatellite sat = new GpsSatellite();
            sat.setPrn(prn);
            // The SNR is 20 plus the PRN, so PRNs 3, 5 and 70 pair with 23, 25 and 90 in the drawn
            // text, which must list them ascending though they were added as 5, 3, 70.
            sat.setSnr(20 + prn);
            sat.setUsedInFix(true);
            sats.add(sat);
        }
        GpsData.getInstance().setSatellites(sats);
        final String platform = drawnTexts(new SatelliteSignalView(activity));
        assertTrue(platform, platform.contains("3 23 5 25 70 90"));
    }

    @Test
    public void satelliteMapInLandscapeTurnsByTheDisplayWhileNoDirectionIsKnown() throws Exception {
        // the heading comes from the NMEA course, which no sentence has given yet
        start("gps.useNMEA", true, "compass.method", MapData.CompassMethod.COMPASS_GPS.ordinal());
        // A display turned by 90 degrees with no known direction must make the map rotate the
        // canvas by -90.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertTrue(Float.isNaN(GpsData.getInstance().getDirection()));
        final View map = new SatelliteMapView(activity);
        map.layout(0, 0, 400, 400);
        // A one-element array lets the anonymous Canvas subclass report the last rotate angle out
        // of draw while the real rotate still runs.
        final float[] turned = {0};
        map.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(final float pDegrees) {
                turned[0] = pDegrees;
                super.rotate(pDegrees);
            }
        });
        assertEquals(-90f, turned[0], 0f);
    }

    @Test
    public void nmeaModuleShowsTheLastSentencesUntilPaused() throws Exception {
        start();
        openModule(R.string.MODULE_NMEA);
        // The view must show the newest sentence first, each on its own line.
        nmea("$GPGSV,2,2,05,16,30,100,00*49", "$GLGSV,1,1,01,65,10,010,25*50");
        assertTrue(text(R.id.nmea_text).startsWith("$GLGSV,1,1,01,65,10,010,25*50\n$GPGSV,2,2,05,16,30,100,00*49\n"));
        // After pause a further sentence must no longer reach the text.
        actionButton(0).performClick(); // pause
        idle();
        nmea("$GAGSV,1,1,02,03,50,120,38,05,20,200,30*62");
        assertFalse(text(R.id.nmea_text).contains("GAGSV"));
    }

    @Test
    public void posfinderTakesTheDestinationInAnyOrderAndRefusesAnEmptyOne() throws Exception {
        // The finder starts inactive, so the click on pos_active at the end must switch it on.
        start("posfinder.active", false);
        openModule(R.string.MODULE_POSFINDER);
        activity.findViewById(R.id.edit_lat_lon).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_lat)).setText("E 8° 30.000' N 49° 48.600'");
        ((LinearLayout) dialog.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
        // The entry gives longitude before latitude, each with its hemisphere letter; 48.600
        // minutes is 0.81 degree, giving 49.81 and 8.5, and a valid entry closes the dialog.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(49.81, MapDataAndroid.getInstance().getDestinationPosition().getLatitude(), 1e-9);
        assertEquals(8.5, MapDataAndroid.getInstance().getDestinationPosition().getLongitude(), 1e-9);
        // The latitude is shown in decimal degrees with six places.
        assertEquals("49.810000°", text(R.id.pos_lat));

        activity.findViewById(R.id.edit_lat_lon).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_lat)).setText("");
        ((LinearLayout) dialog.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
        // An empty entry keeps the dialog open and leaves the stored latitude at 49.81.
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(49.81, RalroVikFactory.getInstance().getConfig().getDoubleValue("posfinder.lat"), 1e-9);

        activity.findViewById(R.id.pos_active).performClick();
        assertTrue(RalroVikFactory.getInstance().getConfig().getBooleanValue("posfinder.active", false));
    }

    @Test
    public void barometerShowsTheFakePressure() throws Exception {
        // Fake barometer on, fake GPS off.
        start("sensor.barometer.fake", true, "gps.fake", false);
        openModule(R.string.MODULE_BAROMETER);
        // Polls for up to 20 s of real time until the fake pressure has varied, so that the
        // minimum and maximum differ.
        final long end = System.currentTimeMillis() + 20000;
        while (MapDataAndroid.getInstance().getPressureMin() == MapDataAndroid.getInstance().getPressureMax()
               && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        final MapDataAndroid data = MapDataAndroid.getInstance();
        assertTrue(data.getPressureMin() < data.getPressureMax());
        // The filtered value must lie within 3 of 1013, and the history must hold one entry by
        // then.
        assertEquals(1013, data.getPressureFiltered(), 3);
        assertEquals(1, data.getPressureHistory().size());
        assertNotNull(activity.findViewById(R.id.pressurePlot));
    }

    @Test
    public void temperatureShowsTheSensorReadings() throws Exception {
        start();
        openModule(R.string.MODULE_TEMPERATURE);
        // Two readings through the BLE listener: the latest, 19, is current and the minimum, 21.5
        // the maximum.
        RalroVikBleSensorListener.getInstance().setTemperatureCelcius(21.5f);
        RalroVikBleSensorListener.getInstance().setTemperatureCelcius(19f);
        idle();
        assertEquals(19f, MapDataAndroid.getInstance().getTemperature(), 0f);
        assertEquals(19f, MapDataAndroid.getInstance().getTemperatureMin(), 0f);
        assertEquals(21.5f, MapDataAndroid.getInstance().getTemperatureMax(), 0f);
        assertNotNull(activity.findViewById(R.id.temperaturePlot));
    }

    // ----------------------------------------------------------------- rules

    @Test
    public void nmeaGivesPositionSpeedAndSatellitesAndIgnoresWrongChecksums() throws Exception {
        start();
        final NmeaPosition nmea = NmeaPosition.getInstance();
        // 3356.000 S and 01828.000 W turn negative: -(33 + 56/60) = -33.9333 and -(18 + 28/60) =
        // -18.4667.
        assertTrue(nmea.parse("$GPGGA,123520,3356.000,S,01828.000,W,1,06,1.2,12.0,M,46.9,M,,*77"));
        assertEquals(-33.9333, nmea.getLatitude(), 1e-4);
        assertEquals(-18.4667, nmea.getLongitude(), 1e-4);
        // The same GGA body with checksum 4F is accepted in the satellite test; with 00 it is
        // refused and the earlier position stays.
        assertFalse(nmea.parse("$GPGGA,123519,4948.000,N,00830.000,E,1,08,0.9,545.4,M,46.9,M,,*00"));
        assertEquals(-33.9333, nmea.getLatitude(), 1e-4);
        assertTrue(nmea.parse("$GPRMC,123519,A,4948.000,N,00830.000,E,022.4,084.4,230394,003.1,W*62"));
        // RMC gives speed in knots, so 22.4 × 1.852 km/h, and the course 84.4 as the bearing.
        assertEquals(22.4 * 1.852, nmea.getSpeedKmh(), 1e-9);
        assertEquals(84.4, nmea.getBearing(), 1e-9);
        // a new GSV cycle replaces the satellites of its system
        nmea.parse("$GLGSV,1,1,01,65,10,010,25*50");
        nmea.parse("$GLGSV,1,1,01,65,10,010,25*50");
        // Parsing the same one-part GLONASS cycle twice must leave one satellite, not two.
        assertEquals(1, nmea.getGlonassPosition().getSatellites().size());
    }

    @Test
    public void everyCoordinateFormatIsReadBack() throws Exception {
        start();
        final CoordinateFormatter formatter = CoordinateFormatter.getInstance();
        // Every format must turn -8.5125, 49.99999999 and 0.25 into text that reads back within
        // 1e-5.
        for (final CoordinateFormatter.CoordinateFormat format : CoordinateFormatter.CoordinateFormat.values()) {
            formatter.setCoordinateFormat(format.ordinal());
            for (final double value : new double[] {-8.5125, 49.99999999, 0.25}) {
                final String text = formatter.formatCoordinate(value);
                assertEquals(text, value, Position.coordinateToDouble(text), 1e-5);
            }
        }
        formatter.setCoordinateFormat(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE_MINUTES.ordinal());
        // In degrees and minutes, 49.99999999 rounds to 60.000 minutes, which must carry into the
        // degrees as 50° 0.000'.
        assertEquals("50° 0.000'", formatter.formatCoordinate(49.99999999));
        // A lower-case hemisphere letter and a decimal comma are accepted, and s makes the value
        // negative.
        assertEquals(-49.8, Position.coordinateToDouble("s 49° 48,0'"), 1e-9);
        // Text without a number gives NaN.
        assertTrue(Double.isNaN(Position.coordinateToDouble("north")));
    }

    @Test
    public void speedoCountsNoPauseAndNmeaAltitudeTurnsIntoFeet() throws Exception {
        start("gps.useNMEA", true);
        final SpeedoData speedo = SpeedoData.getInstance();
        // Once paused, the elapsed time must stay the same across 50 ms of real sleep.
        speedo.start();
        speedo.pause();
        final long paused = speedo.getElapsedTime();
        Thread.sleep(50);
        assertEquals(paused, speedo.getElapsedTime());
        nmea("$GPGGA,123519,4948.000,N,00830.000,E,1,08,0.9,545.4,M,46.9,M,,*4F");
        // 545.4 m from the GGA sentence times 3.2808399 feet per metre.
        assertEquals(545.4 * 3.2808399, GpsData.getInstance().getAltitudeFeet(), 1e-6);
    }

    @Test
    public void kilometreMarksCountFromZeroAfterAReset() throws Exception {
        // POI distance 1 with unit 0.
        start("map.track.poiDistance", 1, "unit", 0);
        final GpsData gps = GpsData.getInstance();
        final Location location = new Location("gps");
        // 49.8 to 49.815 is about 1.67 km, so the track holds the start and one mark.
        for (final double lat : new double[] {49.8, 49.815}) {
            location.setLatitude(lat);
            gps.setLastLocation(location);
        }
        assertEquals(2, gps.getTrack().getPois().size()); // start and 1 km
        // After reset, 49.8 to 49.803 is about 334 m; the count restarts from zero, so no mark
        // beyond the start.
        gps.reset();
        for (final double lat : new double[] {49.8, 49.803}) {
            location.setLatitude(lat);
            gps.setLastLocation(location);
        }
        assertEquals(1, gps.getTrack().getPois().size()); // only the start
    }

    /**
     * The timeout fails the test if drawing the gauge takes more than 20 s.
     */
    @Test(timeout = 20000)
    public void gaugeDrawsARangeAbove2500() throws Exception {
        start();
        final ValueGaugeView gauge = new ValueGaugeView(activity);
        // With a maximum of 5000 and a value of 1200 the drawn scale must include a 4000 label.
        gauge.setMaxValue(5000);
        gauge.setValue(1200);
        assertTrue(drawnTexts(gauge).contains("4000"));
    }
}
