/*
 * Robolectric tests drive the app's map module against the stub tile server and the stub map file,
 * and check the tile and pixel arithmetic of MapCalculator on its own. Most tests first call
 * startOnMap, which resets static caches by reflection, starts the activity and the services it
 * queued, picks a map server, centres on 49.81/8.51 and lays the map view out at 512x512.
 * centerTilePixel then idles the main looper and draws the view into a bitmap until a pixel inside
 * the centre tile is no longer black. Tests compare that pixel with the colour MapStub gives the
 * tile, or with the lake colour for rendered offline maps. inDatabase asks the image database
 * service directly whether a tile was stored, and tearDown calls StubServer.start(0) after every
 * test, including the one that stops the server.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.data.MapServerLayer;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.ralrovik.map.MapImage;
import com.ralrovik.ralrovik.map.MapImageLayer;
import com.ralrovik.ralrovik.map.MapImageLayerAndroid;
import com.ralrovik.ralrovik.map.MapImageRendererAndroid;
import com.ralrovik.ralrovik.map.OpenAndroMapsDownloader;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.stubs.MapFileMaker;
import com.ralrovik.stubs.MapStub;
import com.ralrovik.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * Set only by startOnMap, so they stay null in the tests that never call it (the pure
     * calculator test and the desktop renderer test).
     */
    private RalroVikActivity activity;
    private MapView mapView;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so a test that stopped the server does not leave the next one
        // without it.
        StubServer.start(0);
    }

    // ----------------------------------------------------------------- helpers

    /** the app's start (stand-in map servers in maps.txt), a map server picked, the map module opened */
    private void startOnMap(final String pServer) throws Exception {
        // the server and layer lists are read once per process, the tile cache listens on the
        // application it was made in: a test is a new process here
        for (final String[] field : new String[][] {{"data.MapServer", "knownServer"}, {"data.MapServerLayer", "knownLayer"},
                {"map.MapImageCacheAndroid", "INSTANCE"}}) {
            // Each pair names a class under com.ralrovik.ralrovik and one of its static fields;
            // the null receiver in set works because the fields are static, and setAccessible lets
            // the write through whatever their access modifier is.
            final java.lang.reflect.Field f = Class.forName("com.ralrovik.ralrovik." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        activity = AppStart.start().get();
        // Drains the services the activity asked for during start before the map server and centre
        // are set.
        startServices();
        MapDataAndroid.getInstance().setMapServer(MapServer.getServerByName(pServer));
        // centerTilePixel and centerTileColor compute their tiles from these same coordinates, so
        // changing the centre here means changing them too.
        MapDataAndroid.getInstance().setCenterPosition(49.81, 8.51);
        AppStart.openModule(activity, activity.getString(R.string.MODULE_MAP));
        mapView = (MapView) activity.findViewById(R.id.mapView);
        // Measuring and laying out by hand gives the view the same 512x512 size as the bitmap
        // draw() paints into, which puts the map centre at screen pixel (256, 256).
        mapView.measure(0, 0);
        mapView.layout(0, 0, 512, 512);
    }

    /** Robolectric records started services without running them: run them as Android would */
    private void startServices() throws Exception {
        Intent intent;
        // Reads the activity's queue of started-service intents until it is empty; each becomes an
        // instance of the named Service class, which gets onCreate and then onStartCommand with
        // flags 0 and startId 1.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            final Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(c, intent).create().startCommand(0, 1);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap draw() {
        final Bitmap screen = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(screen));
        return screen;
    }

    /** the screen pixel of (128, 200) in the tile that holds the centre, as 0xRRGGBB, after some draws */
    private int centerTilePixel(final String pServer, final int pZoom, final boolean pWait) throws Exception {
        final MapServer server = MapServer.getServerByName(pServer);
        final int centerX = MapCalculator.calcPixelX(server, 8.51, pZoom);
        final int centerY = MapCalculator.calcPixelY(server, 49.81, pZoom);
        // A map pixel p shows at 256 + p - centerX; p is the tile's left edge plus 128. Example:
        // centerX = 34600 gives an edge of 34560 (135 * 256), so x = 256 + 34560 + 128 - 34600 =
        // 344.
        final int x = 256 + (centerX / 256 * 256 + 128 - centerX);
        // Same as x, but 200 pixels down from the top edge of the centre tile.
        final int y = 256 + (centerY / 256 * 256 + 200 - centerY);
        int pixel = 0;
        // With pWait the loop tries up to 100 times, 100 ms apart; without it there is a single
        // idle and draw. A result of 0 means the pixel was still black when the tries ran out.
        for (int i = 0; i < (pWait ? 100 : 1); i++) {
            idle();
            // The mask drops the alpha byte, so an opaque black pixel and a fully transparent one
            // both read as 0.
            pixel = draw().getPixel(x, y) & 0xffffff;
            if (pixel != 0) {
                break;
            }
            Thread.sleep(100);
        }
        return pixel;
    }

    private static int centerTileColor(final int pZoom) {
        // The expected colour is that of the tile holding the same centre used in startOnMap and
        // centerTilePixel.
        return MapStub.tileColor(pZoom, MapCalculator.calcTileX(8.51, pZoom), MapCalculator.calcTileY(49.81, pZoom));
    }

    private static boolean inDatabase(final String pServer, final int pX, final int pY, final int pZoom) {
        // A fresh layer for the server's first layer at that tile; after selectImageFromDb fills
        // it from the database, isReady is taken as the tile being stored.
        final MapImageLayer layer = new MapImageLayerAndroid("check", MapServer.getServerByName(pServer).getLayer(0),
                pX, pY, pZoom);
        RalroVikFactory.getInstance().getMapImageDatabaseService().selectImageFromDb(layer);
        return layer.isReady();
    }

    /** osmarender draws the lake of the stand-in map in #b5d6f1 (the tile bitmap has 16 bit colours) */
    private static void assertLake(final int pPixel) {
        // pPixel carries no alpha, so shifting by 16 leaves red alone; each channel may differ by
        // up to 8.
        assertEquals(0xb5, pPixel >> 16, 8);
        assertEquals(0xd6, (pPixel >> 8) & 0xff, 8);
        assertEquals(0xf1, pPixel & 0xff, 8);
    }

    /** the state of the image's first layer */
    private static MapImageLayer.State state(final MapImage pImage) throws ReflectiveOperationException {
        // getLayers is reached by reflection, and only the first layer's state is returned.
        final java.lang.reflect.Method layers = MapImage.class.getDeclaredMethod("getLayers");
        layers.setAccessible(true);
        return ((MapImageLayer[]) layers.invoke(pImage))[0].getState();
    }

    // ----------------------------------------------------------------- jobs

    @Test
    public void mapShowsTheStandInsTilesAtTwoZoomLevelsAndPans() throws Exception {
        startOnMap("Stub");
        // The zoom is set after startOnMap, so the first draw in centerTilePixel already uses it.
        MapDataAndroid.getInstance().setZoomLevel(14);
        assertEquals(centerTileColor(14), centerTilePixel("Stub", 14, true));

        // b_plus96 zooms in
        ((LinearLayout) activity.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
        // The zoom-in button steps the zoom by exactly one level, from 14 to 15.
        assertEquals(15, MapDataAndroid.getInstance().getZoomLevel());
        assertEquals(centerTileColor(15), centerTilePixel("Stub", 15, true));

        // a drag of 50/30 pixels moves the centre by as much, against the drag
        final MapServer server = MapDataAndroid.getInstance().getMapServer();
        // The centre in map pixels at zoom 15, recorded before the drag so the shift can be
        // measured.
        final int x = MapCalculator.calcPixelX(server, 8.51, 15);
        final int y = MapCalculator.calcPixelY(server, 49.81, 15);
        final long t = SystemClock.uptimeMillis();
        // All three events share the down time t; the finger moves from (100, 100) to (150, 130),
        // a drag of +50/+30.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 130, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 130, 0));
        // A delta of one pixel allows for rounding between pixels and degrees.
        assertEquals(x - 50, MapCalculator.calcPixelX(server, MapDataAndroid.getInstance().getCenterPosition().getLongitude(), 15), 1);
        assertEquals(y - 30, MapCalculator.calcPixelY(server, MapDataAndroid.getInstance().getCenterPosition().getLatitude(), 15), 1);
    }

    @Test
    public void tilesComeBackFromTheDatabaseWithTheServerStopped() throws Exception {
        startOnMap("Stub");
        MapDataAndroid.getInstance().setZoomLevel(13);
        assertEquals(centerTileColor(13), centerTilePixel("Stub", 13, true));
        // Storing in the database follows the display, so the test polls, for up to 60, until the
        // centre tile is stored.
        AppStart.waitFor(60, () -> inDatabase("Stub", MapCalculator.calcTileX(8.51, 13), MapCalculator.calcTileY(49.81, 13), 13));
        assertTrue(new File(Configuration.getDataDir(), "layer/StubTile.db").isFile());

        // With the server stopped and the memory cache cleared, only the database can still supply
        // the tile, and the single draw without waiting must already show it.
        StubServer.stop();
        RalroVikFactory.getInstance().getMapImageCache().clear();
        assertEquals(centerTileColor(13), centerTilePixel("Stub", 13, false));
    }

    @Test
    public void prefetchStoresTheNextZoomLevel() throws Exception {
        startOnMap("Stub");
        MapDataAndroid.getInstance().setZoomLevel(12);
        // A connected Wi-Fi network is reported, so the prefetch sees a network to download over.
        shadowOf((ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A 256x256 view keeps the visible area, and so the prefetch area, small.
        mapView.layout(0, 0, 256, 256);
        mapView.startDownloadCheck(1);
        // the visible area plus one screen around it, here and one level deeper
        final int x = MapCalculator.calcTileX(8.51, 13);
        final int y = MapCalculator.calcTileY(49.81, 13);
        AppStart.waitFor(60, () -> inDatabase("Stub", x, y, 13) && inDatabase("Stub", x - 1, y + 1, 13));
    }

    @Test
    public void offlineMapIsRenderedAndCached() throws Exception {
        // The map file is written before the app starts, so it is already present when startOnMap
        // picks the server R_stub.
        MapFileMaker.write(new File(AppStart.dataDir(), "map/stub.map"));
        startOnMap("R_stub");
        MapDataAndroid.getInstance().setZoomLevel(14);
        assertLake(centerTilePixel("R_stub", 14, true));
        AppStart.waitFor(60, () -> inDatabase("R_stub", MapCalculator.calcTileX(8.51, 14), MapCalculator.calcTileY(49.81, 14), 14));
        // The database file is named after the server and its layer, as with StubTile.db above.
        assertTrue(new File(Configuration.getDataDir(), "layer/R_stub_osmarender.db").isFile());
    }

    @Test
    public void aMapFileMapsforgeRefusesStoresNoTilesAndTheGoodMapRendersAgain() throws Exception {
        MapFileMaker.write(new File(AppStart.dataDir(), "map/stub.map"));
        // A file of six text bytes that is no mapsforge map, next to the good one.
        java.nio.file.Files.write(new File(AppStart.dataDir(), "map/bogus.map").toPath(), "no map".getBytes());
        startOnMap("R_stub");
        MapDataAndroid.getInstance().setZoomLevel(14);
        assertLake(centerTilePixel("R_stub", 14, true));

        final MapServer bogus = MapServer.getServerByName("R_bogus");
        MapDataAndroid.getInstance().setMapServer(bogus);
        final int x = MapCalculator.calcTileX(8.51, 14);
        final int y = MapCalculator.calcTileY(49.81, 14);
        // The centre image is taken straight from the cache so the test can watch its layer state.
        final MapImage center = RalroVikFactory.getInstance().getMapImageCache().getOrLoadImage(bogus, x, y, 14);
        // The draw() != null term is always true and only makes each poll draw the view. The wait
        // ends once the centre layer reports RENDER_ERROR and the static render size is 0.
        AppStart.waitFor(60, () -> draw() != null && state(center) == MapImageLayer.State.RENDER_ERROR
                && MapImageRendererAndroid.getStaticRenderSize() == 0);
        // None of the 3x3 tiles around the centre may have reached the database for the refused
        // map.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                assertFalse(inDatabase("R_bogus", x + i, y + j, 14));
            }
        }

        MapDataAndroid.getInstance().setMapServer(MapServer.getServerByName("R_stub"));
        // Zoom 15 was not drawn before in this test, so its tiles have to be rendered now, after
        // the failure.
        MapDataAndroid.getInstance().setZoomLevel(15);
        assertLake(centerTilePixel("R_stub", 15, true));
    }

    @Test
    public void openAndroMapsDownloadInstallsTheMap() throws Exception {
        startOnMap("Stub");
        final File map = new File(Configuration.getDataDir(), "map/Alps_oam.osm.map");
        // Deleting first makes isFile below wait for a new download rather than pass on a file
        // left behind.
        map.delete();
        OpenAndroMapsDownloader.downloadMap("europe/Alps");
        AppStart.waitFor(60, map::isFile);
        // The installed file has the same length as the bytes MapFileMaker produces.
        assertEquals(MapFileMaker.make().length, map.length());
    }

    @Test
    public void desktopTestRendersItsTile() throws Exception {
        final String home = System.getProperty("user.home");
        final File tmpHome = new File(Environment.getExternalStorageDirectory(), "home");
        MapFileMaker.write(new File(tmpHome, "ator/ralrovik/map/hessen_oam.osm.map"));
        // The desktop renderer works under user.home, so pointing it at tmpHome makes it read the
        // map written above and put its tiles there; the finally block restores the property even
        // if main throws.
        System.setProperty("user.home", tmpHome.getPath());
        try {
            com.ralrovik.ralrovik.map.Test.main(new String[0]);
        } finally {
            System.setProperty("user.home", home);
        }
        // The expected tile file is computed with mapsforge's own projection at zoom 16.
        final int x = MercatorProjection.longitudeToTileX(8.51, (byte) 16);
        final int y = MercatorProjection.latitudeToTileY(49.81, (byte) 16);
        assertTrue(new File(tmpHome, "Documents/MyTiles/16/" + x + "/" + y + ".tile").length() > 0);
    }

    // ----------------------------------------------------------------- faults

    @Test
    public void tmsAndQuadkeyTemplatesFetchTheRightTile() throws Exception {
        // startOnMap resets the caches and restarts the app for each server; the server name is
        // the assertion message, so a failure names the template.
        for (final String server : new String[] {"Stub TMS", "Stub Quadkey"}) {
            startOnMap(server);
            MapDataAndroid.getInstance().setZoomLevel(11);
            assertEquals(server, centerTileColor(11), centerTilePixel(server, 11, true));
        }
    }

    @Test
    public void tileAndPixelEdgesAgreeAndClamp() {
        // A default MapServer, used only for the pixel conversions.
        final MapServer server = new MapServer();
        // Zooms 1, 4, ... 19. The step gives about 97 tiles per zoom: at zoom 19 it is 524288 / 97
        // = 5405, and at zoom 1 it is 1, covering tiles 0 and 1.
        for (int zoom = 1; zoom <= 20; zoom += 3) {
            for (int tile = 0; tile < (1 << zoom); tile += Math.max(1, (1 << zoom) / 97)) {
                // The edge of a tile must convert back to that same tile, and to pixel tile * 256,
                // on both axes.
                assertEquals(tile, MapCalculator.calcTileY(MapCalculator.tileLat(tile, zoom), zoom));
                assertEquals(tile, MapCalculator.calcTileX(MapCalculator.tileLon(tile, zoom), zoom));
                assertEquals(tile * 256, MapCalculator.calcPixelY(server, MapCalculator.tileLat(tile, zoom), zoom));
                assertEquals(tile * 256, MapCalculator.calcPixelX(server, MapCalculator.tileLon(tile, zoom), zoom));
            }
        }
        // Latitudes near the poles and longitude 180 clamp to the first and last tiles; at zoom 10
        // the last is 2^10 - 1 = 1023.
        assertEquals(0, MapCalculator.calcTileY(89.9, 10));
        assertEquals(1023, MapCalculator.calcTileY(-89.9, 10));
        assertEquals(1023, MapCalculator.calcTileX(180, 10));
        assertEquals(MercatorProjection.latitudeToTileY(49.81, (byte) 16), MapCalculator.calcTileY(49.81, 16));
        assertEquals(MercatorProjection.longitudeToTileX(8.51, (byte) 16), MapCalculator.calcTileX(8.51, 16));
        assertEquals(49.81, MapCalculator.pixel2lat(server, MapCalculator.calcPixelY(server, 49.81, 20), 20), 1e-5);
        // x = 3 = 011 and y = 5 = 101 at zoom 3; each digit is the x bit plus twice the y bit,
        // from the top bit: 0+2, 1+0, 1+2, giving "213".
        assertEquals("213", MapCalculator.tileToQuadKey(3, 5, 3));
        assertNotNull(MapCalculator.tileToBoundigBox(null, 0, 0, 1));
        // Tile (0, 0) at zoom 1 is the north-west quarter, so its bottom edge is the equator.
        assertEquals(0.0, MapCalculator.tileToBoundigBox(null, 0, 0, 1).bottomLeftLat, 1e-9);
    }
}
