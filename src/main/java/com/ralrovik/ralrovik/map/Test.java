/*
 * Renders one map tile from a local mapsforge map file and stores it in a file-system tile cache.
 * main converts a fixed latitude and longitude at zoom 16 into tile indices and builds a 256-pixel
 * render job with the built-in OSMARENDER theme. It parses the theme on its own thread and renders
 * the tile on the main thread with DatabaseRenderer. The bitmap is put in a cache under the home
 * directory.
 */
package com.ralrovik.ralrovik.map;

import java.io.File;
import java.io.IOException;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.FixedTileSizeDisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class Test
{
    private static final String HOME = System.getProperty("user.home");

    private static final double LAT = 49.81;

    private static final double LNG = 8.51;

    private static final byte ZOOM = 16;

    private static final File DEFAULT_MAP_PATH = new File(HOME + "/ator/ralrovik/map/hessen_oam.osm.map");

    private static final String SAVE_PATH = "Documents/MyTiles";

    public static void main(String[] args) throws IOException
    {
        // read map file
        MapDataStore mapDataStore = new MapFile(DEFAULT_MAP_PATH);

        // set tile properties
        int tileY = MercatorProjection.latitudeToTileY(LAT, ZOOM);
        // Both indices use the same zoom; at zoom 16 each ranges from 0 to 65535.
        int tileX = MercatorProjection.longitudeToTileX(LNG, ZOOM);
        // The 256-pixel tile size must match the display model's fixed tile size below.
        Tile tile = new Tile(tileX, tileY, ZOOM, 256);

        // create graphic factory for images
        GraphicFactory gFac = AwtGraphicFactory.INSTANCE;

        // instantiate database map renderer
        InternalRenderTheme theme = InternalRenderTheme.OSMARENDER;
        FixedTileSizeDisplayModel displayModel = new FixedTileSizeDisplayModel(256);

        RenderThemeFuture renderThemeFuture = new RenderThemeFuture(gFac, theme, displayModel);
        // The job is also the key under which the bitmap is put in the cache.
        RendererJob job = new RendererJob(tile, mapDataStore, renderThemeFuture, displayModel, 1.0f, false, false);
        File tmpDir = new File(HOME, SAVE_PATH);
        // Capacity is 10 tiles, kept in tmpDir.
        FileSystemTileCache tileCache = new FileSystemTileCache(10, tmpDir, gFac, false); // TODO add some properties
        TileBasedLabelStore tBLS = new TileBasedLabelStore(tileCache.getCapacityFirstLevel()); // TODO needs to be static
        DatabaseRenderer dbRenderer = new DatabaseRenderer(mapDataStore, gFac, tileCache, null, true, true, null);

        // necessary for async rendering
        new Thread(renderThemeFuture).start();
        TileBitmap bMap = dbRenderer.executeJob(job);

        // A null result is only reported; the program goes on to cache and print.
        if (bMap == null)
        {
            System.err.println("no tile");
        }

        // store in cache
        tileCache.put(job, bMap);

        // clean up
        mapDataStore.close();

        System.out.printf("Tile has been saved at %s/%d/%d/%d.tile.\n", tmpDir.getPath(), ZOOM, tileX, tileY);
    }
}
