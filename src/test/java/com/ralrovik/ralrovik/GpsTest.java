package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.gps.Position;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Configuration.setDataDir(tmp.newFolder("ator", "ralrovik").getPath());
    }

    private static Location fix(final double pLat, final double pLon, final double pAlt) {
        final Location location = new Location("gps");
        location.setLatitude(pLat);
        location.setLongitude(pLon);
        location.setAltitude(pAlt);
        location.setSpeed(5);
        return location;
    }

    @Test
    public void nmeaGivesPositionSpeedAndSatellitesAndIgnoresWrongChecksums() {
        final NmeaPosition nmea = NmeaPosition.getInstance();
        assertTrue(nmea.parse("$GPGGA,123520,3356.000,S,01828.000,W,1,06,1.2,12.0,M,46.9,M,,*77"));
        assertEquals(-33.9333, nmea.getLatitude(), 1e-4);
        assertEquals(-18.4667, nmea.getLongitude(), 1e-4);
        assertEquals(12.0, nmea.getAltitude(), 1e-9);
        assertEquals(6, nmea.getNrSatallitesUsed());
        assertFalse(nmea.parse("$GPGGA,123519,4948.000,N,00830.000,E,1,08,0.9,545.4,M,46.9,M,,*00"));
        assertEquals(-33.9333, nmea.getLatitude(), 1e-4);
        assertTrue(nmea.parse("$GPRMC,123519,A,4948.000,N,00830.000,E,022.4,084.4,230394,003.1,W*62"));
        assertEquals(49.8, nmea.getLatitude(), 1e-9);
        assertEquals(22.4 * 1.852, nmea.getSpeedKmh(), 1e-9);
        assertEquals(84.4, nmea.getBearing(), 1e-9);

        nmea.parse("$GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*78");
        nmea.parse("$GPGSV,2,2,05,16,30,100,00*49");
        nmea.parse("$GAGSV,1,1,02,03,50,120,38,05,20,200,30*62");
        nmea.parse("$GLGSV,1,1,01,65,10,010,25*50");
        assertEquals(5, nmea.getGpsPosition().getSatellites().size());
        assertEquals(2, nmea.getGalileoPosition().getSatellites().size());
        assertEquals(1, nmea.getGlonassPosition().getSatellites().size());
        assertEquals(228, nmea.getGpsPosition().getSatellites().get(3).getAzimuth());
        // a new cycle replaces the satellites of its system
        nmea.parse("$GLGSV,1,1,01,65,10,010,25*50");
        assertEquals(1, nmea.getGlonassPosition().getSatellites().size());
    }

    @Test
    public void everyCoordinateFormatIsReadBack() {
        final CoordinateFormatter formatter = CoordinateFormatter.getInstance();
        for (final CoordinateFormatter.CoordinateFormat format : CoordinateFormatter.CoordinateFormat.values()) {
            formatter.setCoordinateFormat(format.ordinal());
            for (final double value : new double[] {-8.5125, 49.99999999, 0.25}) {
                final String text = formatter.formatCoordinate(value);
                assertEquals(text, value, Position.coordinateToDouble(text), 1e-5);
            }
        }
        formatter.setCoordinateFormat(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE_MINUTES.ordinal());
        assertEquals("50° 0.000'", formatter.formatCoordinate(49.99999999));
        assertEquals(-49.8, Position.coordinateToDouble("s 49° 48,0'"), 1e-9);
        assertTrue(Double.isNaN(Position.coordinateToDouble("")));
        assertTrue(Double.isNaN(Position.coordinateToDouble("north")));
    }

    @Test
    public void speedoCountsNoPauseAndClimbsUpAndDown() throws Exception {
        final Configuration config = RalroVikFactory.getInstance().getConfig();
        config.setValue("speedo.altfilter.size", 1L);
        config.setValue("gps.alt.offset", 0L);
        final SpeedoData speedo = SpeedoData.getInstance();
        speedo.reset();
        final GpsData gps = GpsData.getInstance();
        gps.setLastLocation(fix(49.8, 8.5, 100));
        assertTrue(speedo.isStarted());
        gps.setLastLocation(fix(49.801, 8.5, 130));
        speedo.pause();
        final long paused = speedo.getElapsedTime();
        Thread.sleep(50);
        gps.setLastLocation(fix(49.9, 8.5, 500));
        assertEquals(paused, speedo.getElapsedTime());
        speedo.resume();
        gps.setLastLocation(fix(49.802, 8.5, 110));
        assertEquals(222.4, speedo.getDistanceMeter(), 1.0);
        assertEquals(30f, speedo.getAltitudeMeterDiffUp(), 1e-3f);
        assertEquals(20f, speedo.getAltitudeMeterDiffDown(), 1e-3f);
        assertEquals(10f, speedo.getAltitudeMeterDiff(), 1e-3f);
        assertEquals(130f, speedo.getAltitudeMeterMax(), 1e-3f);
        assertEquals(18.0, speedo.getSpeedKmhMax(), 1e-3);
    }
}
