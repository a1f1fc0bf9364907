/*
 * Renders a tiled slippy map with overlays and turns touch, pinch and scroll-wheel input into
 * panning, zooming, point selection and a long-press context menu. onDraw reads the shared map
 * state (zoom, scale factor, rotation, center) from the factory and MapDataAndroid singletons,
 * which the touch handlers change, and then paints tiles, tracks, points, friends, the own
 * position and text. Tiles go into an off-screen bitmap when a scale or rotation is active, and
 * that bitmap is then stretched onto the view. Every hit test depends on display positions that
 * the previous paint stored in each point. The long-press popup opens from inside a paint pass
 * once a held press has lasted long enough.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.data.TrackPosition;
import com.ralrovik.ralrovik.dialog.PoiSelectDialog;
import com.ralrovik.ralrovik.dialog.YesNoDialog;
import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;
import com.ralrovik.ralrovik.geocaching.GeocachingComConfigDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeConfigDialog;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.ralrovik.map.MapImage;
import com.ralrovik.ralrovik.map.MapImageDownloader;
import com.ralrovik.ralrovik.poi.Geonames;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiGeonames;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The view registers itself as its own touch listener in init, so touches arrive in onTouch.
 * Drawing and input share the fields below across calls.
 */
public class MapView extends View implements RalroVikConfigKeys, View.OnTouchListener {
    private static final String CLASS_NAME = MapView.class.getName();

    /* paint for the map tiles */
    Paint paint = new Paint();

    /* time of last repaint for debugging purposes */
    long lastPaintTime = System.currentTimeMillis();

    // non zoomed bitmap
    Bitmap unscaledBitmap = null;

    // time of last mouse down, for the popup menu
    long lastMouseDownTime = 0;

    // last position of mouse down (scaled)
    Point lastMouseDownPosition = null;

    // last position of mouse down (raw)
    Point lastMouseDownRawPosition = null;

    // last position of mouse move
    Point lastMouseMovePosition = null;

    // time of the last automatic poi load
    long lastPoiAutoload = 0;

    // Detector fuer Zoom-Geste
    ScaleGestureDetector scaleDetector = null;

    // Entfernung, bevor als "keine Selektion" erkannt wird
    int tooMuchMove = 10;

    // Paint used for tracks
    Paint trackPaint = new Paint();

    /**
     * Both constructors run the same init, so inflated and programmatic instances behave alike.
     */
    public MapView(final Context context) {
        super(context);
        init();
    }

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Init of the MapView on Startup.
     */
    public void init() {
        // handle touches and key events
        this.setFocusable(true);
        // Focus in touch mode keeps the view able to take key focus after a touch.
        this.setFocusableInTouchMode(true);
        this.setOnTouchListener(this);

        // Detector fuer Zooming
        this.scaleDetector = new ScaleGestureDetector(this.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(final ScaleGestureDetector detector) {
                        // The gesture factor is stretched around 1 (s becomes 2s - 1), so pinches
                        // act twice as strongly. For example, raw 1.5 with s 1.1 gives 1.5 × 1.2 =
                        // 1.8.
                        float newFactorRaw =
                                MapDataAndroid.getInstance().getScaleFactorRaw() * (detector.getScaleFactor() * 2 - 1);
                        int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
                        // Passing 2 moves to the next zoom level and keeps the remainder. For
                        // example, raw 1.8 with s 1.2 gives 2.52, so the scale is set to 1.52 and
                        // then zoomIn is called.
                        if (newFactorRaw > 2 && zoomLevel < MapDataAndroid.getInstance().getMaxZoomLevel()) {
                            MapDataAndroid.getInstance().setScaleFactor(newFactorRaw - 1);
                            MapDataAndroid.getInstance().zoomIn();
                        } else if (newFactorRaw > 3) {
                            MapDataAndroid.getInstance().setScaleFactor(3);
                        } else if (newFactorRaw < 1 && zoomLevel > MapDataAndroid.getInstance().getMinZoomLevel()) {
                            MapDataAndroid.getInstance().setScaleFactor(newFactorRaw + 1);
                            MapDataAndroid.getInstance().zoomOut();
                        } else if (newFactorRaw < 1) {
                            MapDataAndroid.getInstance().setScaleFactor(1);
                        } else {
                            MapDataAndroid.getInstance().setScaleFactor(newFactorRaw);
                        }

                        return true;
                    }
                });

        // map tiles
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setTextAlign(Paint.Align.LEFT);

        // tracks
        this.trackPaint.setAntiAlias(false);
        this.trackPaint.setStyle(Paint.Style.STROKE);

        // A density of xdpi / 30 is clamped to the range 10..20 px. For example, xdpi 480 gives
        // 16, xdpi 200 gives 6.6 and so 10, and xdpi 900 gives 30 and so 20.
        this.tooMuchMove = (int) (Math.max(10, this.getResources().getDisplayMetrics().xdpi / 30f));
        this.tooMuchMove = Math.min(20, this.tooMuchMove);
    }

    /**
     * Paints one frame in fixed layers: tiles (possibly through the scaled buffer), then rotated
     * overlays, then unrotated text. Any throwable is logged instead of propagating. An
     * OutOfMemoryError additionally drops the buffer and clears the tile cache so the next frame
     * can recover.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        Logger.trace(CLASS_NAME, "onDraw", "start");

        long startTime = System.currentTimeMillis();

        try {
            // MapData
            MapData data = RalroVikFactory.getInstance().getMapData();
            MapServer server = data.getMapServer();
            float scale = data.getScaleFactor();
            int rotation = data.getRotation();

            // get size
            int realWidth = this.getWidth();
            int realHeight = this.getHeight();
            int width = realWidth;
            int height = realHeight;
            // With a scale factor the tiles cover only the view divided by scale. For example, a
            // 1080×1920 view at scale 2 needs a 540×960 tile area, which is later stretched back
            // to full size.
            if (scale != 1.0) {
                width /= scale;
                height /= scale;
            }

            // The square side is 1.5 times the longer edge, so any rotation of the square still
            // covers the view. For example, 540×960 becomes 1440×1440.
            if (rotation != 0) {
                // on rotation, we need a wider View, to cover any rotation angle
                width = (int) (Math.max(width, height) * 1.5);
                height = width;
            }

            int zoomLevel = data.getZoomLevel();
            Position center = data.getCenterPosition();

            // calculate tile coordinates from the coordinates
            double lon = center.getLongitude();
            double lat = center.getLatitude();
            // Index of the tile that contains the map center at the current zoom.
            int centerTileX = MapCalculator.calcTileX(lon, zoomLevel);
            int centerTileY = MapCalculator.calcTileY(lat, zoomLevel);

            // pixel absolute
            int pixelX = MapCalculator.calcPixelX(server, lon, zoomLevel);
            int pixelY = MapCalculator.calcPixelY(server, lat, zoomLevel);

            // offset in tile
            int offsetX = pixelX - MapCalculator.calcPixelX(server, MapCalculator.tileLon(centerTileX, zoomLevel),
                    zoomLevel);
            // Together with offsetX, these say how far the center tile must shift so that the
            // exact center lands mid-area.
            int offsetY = pixelY - MapCalculator.calcPixelY(server, MapCalculator.tileLat(centerTileY, zoomLevel),
                    zoomLevel);

            // range of tiles
            int xmin = centerTileX - width / 2 / server.getTileSizeX() - 1;
            // The number of tiles to either side is half the area over the tile size, plus a
            // margin of one before and two after (the maxima are exclusive). For example, a width
            // of 1440 with 256 px tiles gives 2, so x runs from c-3 to c+3.
            int xmax = centerTileX + width / 2 / server.getTileSizeX() + 2;
            int ymin = centerTileY - height / 2 / server.getTileSizeY() - 1;
            int ymax = centerTileY + height / 2 / server.getTileSizeY() + 2;

            // calculate start position (position of the center tile)
            int startX = width / 2 - offsetX;
            // The top-left corner of the center tile is placed so that the center pixel sits at
            // the middle of the painted area.
            int startY = height / 2 - offsetY;

            // background
            canvas.drawColor(Color.BLACK);

            // new scale bitmap
            Canvas imageCanvas = canvas;
            // Scaling or rotation requires painting into the buffer first. Otherwise tiles go
            // straight onto the view canvas.
            if (scale != 1 || rotation != 0) {
                // The buffer is reused across frames and rebuilt only on a size change. The old
                // one is recycled first to free its pixels before the new allocation.
                if (this.unscaledBitmap == null || this.unscaledBitmap.getWidth() != width
                        || this.unscaledBitmap.getHeight() != height) {
                    Logger.info(CLASS_NAME, "onDraw", "create new unscaled bitmap: " + width + "/" + height);
                    if (this.unscaledBitmap != null) {
                        this.unscaledBitmap.recycle();
                    }
                    System.gc();
                    // RGB_565 uses two bytes per pixel, which halves memory compared to ARGB_8888.
                    // The map needs no alpha here.
                    this.unscaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                }

                imageCanvas = new Canvas();
                imageCanvas.setBitmap(this.unscaledBitmap);
                imageCanvas.drawColor(Color.BLACK);

                // always save canvas; it is restored after painting the map
                imageCanvas.save();

                // The tiles are rotated about the buffer center. The crop taken later from the
                // same center is therefore the rotated view.
                if (rotation != 0) {
                    // rotate to defined angle
                    imageCanvas.rotate(-rotation, imageCanvas.getWidth() / 2, imageCanvas.getHeight() / 2);
                }
            } else {
                // Without scale or rotation the buffer is not needed, so its memory is released.
                if (this.unscaledBitmap != null) {
                    this.unscaledBitmap.recycle();
                }
                this.unscaledBitmap = null;
            }

            // paint image
            int curX = startX;
            int curY = startY;
            // The number of tiles per row and column is 2^zoom. It is used to wrap x and to reject
            // y outside the world.
            int mapWidth = (int) Math.pow(2, zoomLevel);

            // ##################################################
            // START: draw map
            int tilesUsed = 0;
            // Tile painting stops once one second has passed since the frame started. Tiles not
            // reached stay black until a later frame.
            for (int x = xmin; x < xmax; x++) {
                if (System.currentTimeMillis() - 1000 > startTime) {
                    break;
                }
                for (int y = ymin; y < ymax; y++) {
                    if (System.currentTimeMillis() - 1000 > startTime) {
                        break;
                    }

                    // calculate position of current tile
                    curX = startX - (centerTileX - x) * server.getTileSizeX();
                    // Each tile is offset from the center tile by whole tile sizes. For example, x
                    // = c-2 with 256 px tiles lies 512 px left of startX.
                    curY = startY - (centerTileY - y) * server.getTileSizeY();

                    // ignore images that are not in the visible range
                    if (curX <= -server.getTileSizeX() || curX >= width) {
                        continue;
                    }

                    // Along with the x check above, this skips any tile whose square does not
                    // overlap the painted area, so no image is fetched for it.
                    if (curY <= -server.getTileSizeY() || curY >= height) {
                        continue;
                    }

                    // calculate coordinates
                    int tileX = x % mapWidth;
                    // Java's % keeps the sign of the dividend, so negative indices wrap here by
                    // hand. For example, at zoom 2 (4 columns) x = -1 gives -1 % 4 = -1 and then
                    // 3, the easternmost column.
                    if (tileX < 0) {
                        // workaround for problem with java modulo calculation
                        tileX += mapWidth;
                    }
                    int tileY = y;

                    // Only x wraps horizontally. Rows above the first or below the last are
                    // skipped.
                    if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapWidth) {
                        // do not paint outside of the world (on a non modulo map)
                        continue;
                    }

                    // Counts tiles actually requested this frame. The count drives the cache size
                    // adjustment below.
                    tilesUsed++;
                    // Comes from the shared tile cache. A tile whose bitmap is still loading is
                    // skipped for this frame.
                    MapImage image =
                            RalroVikFactory.getInstance().getMapImageCache().getOrLoadImage(server, tileX, tileY,
                                    zoomLevel);
                    if (image != null) {
                        // A failure on one tile is logged and the remaining tiles are still drawn.
                        try {
                            com.ralrovik.ralrovik.graphics.Bitmap bmp = image.getBitmap();
                            if (bmp != null) {
                                if (bmp instanceof BitmapAndroid) {
                                    imageCanvas.drawBitmap(((BitmapAndroid) bmp).getAndroidBitmap(), curX, curY,
                                            this.paint);
                                } else {
                                    Logger.warn(CLASS_NAME, "onDraw", "no BitmapAndroid");
                                }
                            } else {
                                Logger.debug(CLASS_NAME, "onDraw", "image not loaded: " + image);
                            }
                        } catch (Throwable exc) {
                            Logger.warn(CLASS_NAME, "onDraw", exc);
                        }
                    }
                }
            }

            // adjust cache on runtime
            int cacheLimit =
                    ConfigurationAndroid.getInstance().getIntValue("map.image.cache.maxSize", 50);
            // The cache limit is raised when a frame needed more tiles than it holds. The count is
            // rounded up to the next multiple of 10 with room to spare: 53 becomes 63 and then 60,
            // and 50 becomes 60.
            if (cacheLimit < tilesUsed) {
                tilesUsed = tilesUsed + 10;
                tilesUsed = (tilesUsed / 10) * 10;

                ConfigurationAndroid.getInstance().setValue("map.image.cache.maxSize", tilesUsed);
                Logger.info(CLASS_NAME, "onDraw", "new cachesize: " + tilesUsed);
            }
            // END: draw map
            // ##################################################

            // scaling when finished painting
            if (this.unscaledBitmap != null && (scale != 1 || rotation != 0)) {
                // Undoes the rotation saved on the buffer canvas.
                imageCanvas.restore();

                // Without rotation the whole buffer is stretched to the view. With rotation only
                // the central part of the larger square is used.
                Rect dst = new Rect(0, 0, this.getWidth(), this.getHeight());
                Rect src = new Rect(0, 0, imageCanvas.getWidth(), imageCanvas.getHeight());
                // The crop is the view size divided by scale, centred in the square. For example,
                // a 1440 square with a 540×960 crop starts at 450,240.
                if (rotation != 0) {
                    // calculate the size of the not rotated part
                    int recWidth = (int) (this.getWidth() / scale);
                    int recHeight = (int) (this.getHeight() / scale);

                    int selX = (imageCanvas.getWidth() - recWidth) / 2;
                    int selY = (imageCanvas.getHeight() - recHeight) / 2;

                    // new part on source
                    src = new Rect(selX, selY, selX + recWidth, selY + recHeight);
                }

                // do the scaling
                if (Logger.isTraceEnabled(CLASS_NAME)) {
                    Logger.trace(CLASS_NAME, "onDraw", "src: " + src + " dst: " + dst + " rotation: " + rotation);
                    Logger.trace(CLASS_NAME, "onDraw", "start scale");
                }
                // A null paint stretches the crop onto the full view using default bitmap drawing.
                canvas.drawBitmap(this.unscaledBitmap, src, dst, null);
            }

            // rotation
            if (rotation != 0) {
                // Overlays are drawn in view coordinates and rotated about the view center by the
                // same angle as the tiles, so they line up with the map. Text painted after the
                // restore stays upright.
                canvas.save();
                canvas.rotate(-rotation, this.getWidth() / 2, this.getHeight() / 2);
            }

            // Order defines stacking: loaded tracks, then the recorded track, points, friends,
            // center cross, own position and the position finder, each drawn over the ones before.
            this.paintTracks(canvas);
            this.paintTrack(canvas);
            this.paintPois(canvas);


            this.paintPositionsharing(canvas);
            this.paintCenter(canvas);

            // draw position
            this.paintPosition(canvas);

            // paint posfinder
            this.paintPosfinder(canvas);

            // Rotation beenden
            if (rotation != 0) {
                canvas.restore();
            }

            // spacer for center position text
            int spacer = this.paintOsd(canvas);

            // paint coordinates
            if (ConfigurationAndroid.getInstance().getBooleanValue("map.coordinate.show", false)) {
                this.paintCenterText(canvas, center, spacer);
            }

            // paint speed and co
            int unit = RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0);
            // A unit of 0 selects metric values and any other value imperial ones, for all three
            // large readouts.
            this.paintDistance(canvas, unit);
            this.paintAltitude(canvas, unit);
            this.paintSpeed(canvas, unit);

            // popup for menu
            this.paintPopupTime(canvas);
        } catch (OutOfMemoryError ex) {
            // On memory exhaustion the buffer and all cached tiles are dropped and collection is
            // requested twice around the cache clear, so the next frame starts with free memory.
            Logger.warn(CLASS_NAME, "onDraw", ex.toString());
            this.unscaledBitmap = null;
            System.gc();
            RalroVikFactory.getInstance().getMapImageCache().clear();
            System.gc();
            Logger.warn(CLASS_NAME, "onDraw", ex);
        } catch (Throwable t) {
            // Any other failure only ends this frame early, and the view stays usable.
            Logger.warn(CLASS_NAME, "onDraw", t);
        }

        // Runs even when painting failed, so the developer timing always measures from the end of
        // the last attempt.
        this.lastPaintTime = System.currentTimeMillis();
        Logger.trace(CLASS_NAME, "onDraw", "finished");
    }

    /**
     * Paint the cross for the center.
     *
     * @param pCanvas
     */
    private void paintCenter(final Canvas pCanvas) {
        // The arm length is 1/32 and the stroke 1/100 of the shorter view edge. For example, on a
        // 1080 wide view arms reach 33 px each side and lines are 10 px thick.
        int size = Math.min(this.getWidth(), this.getHeight()) / 32;
        int stroke = Math.min(this.getWidth(), this.getHeight()) / 100;

        int cx = this.getWidth() / 2;
        int cy = this.getHeight() / 2;

        // cross lines
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(stroke);

        // A blue horizontal and a red vertical line cross at the view center, which is always the
        // map center.
        pCanvas.drawLine(cx - size, cy, cx + size, cy, paint);
        paint.setColor(Color.RED);
        pCanvas.drawLine(cx, cy - size, cx, cy + size, paint);
    }

    /**
     * Shows a timer for a popup.
     */
    private void paintPopupTime(final Canvas pCanvas) {
        // Animates the long-press. While a press is pending, a circle grows over 1500 ms, and
        // after that time the popup opens once.
        if (this.lastMouseDownTime > 0 && this.lastMouseDownPosition != null) {
            long delta = System.currentTimeMillis() - this.lastMouseDownTime;

            // The indicator and popup are suppressed while the left sliding menu is showing.
            if (AbstractRalroVikActivity.getRalroVik() != null
                    && !AbstractRalroVikActivity.getRalroVik().isSlidingMenuLeftShown()) {
                // paint popup indicator
                if (delta <= 1500L) {
                    // paint circle
                    int angle = (int) ((delta * 360) / 1500L);
                    // The sweep grows linearly with hold time. For example, 750 ms gives 180°, a
                    // half circle. The radius is a fifth of the shorter edge around the press
                    // point.
                    int radius = Math.min(this.getWidth() / 5, this.getHeight() / 5);

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);

                    // 1. paint a big red arc
                    paint.setStrokeWidth(7);
                    paint.setColor(Color.rgb(255, 50, 100));
                    pCanvas.drawArc(
                            new RectF(this.lastMouseDownPosition.x - radius, this.lastMouseDownPosition.y - radius,
                                    this.lastMouseDownPosition.x + radius, this.lastMouseDownPosition.y + radius),
                            0, angle, false, paint);

                    // 2. paint a small red
                    paint.setStrokeWidth(5);
                    // The same arc is drawn again thinner and darker, which gives the wide arc a
                    // two-tone edge.
                    paint.setColor(Color.rgb(200, 30, 50));
                    pCanvas.drawArc(
                            new RectF(this.lastMouseDownPosition.x - radius, this.lastMouseDownPosition.y - radius,
                                    this.lastMouseDownPosition.x + radius, this.lastMouseDownPosition.y + radius),
                            0, angle, false, paint);

                    // Requests another frame so the arc keeps growing while the finger is held.
                    // Without it the popup would not fire until some other repaint.
                    this.invalidate();
                } else {
                    // time is up
                    this.lastMouseDownTime = 0;
                    // The pending time was cleared above, so the popup shows once and the coming
                    // ACTION_UP does not also run point selection.
                    if (this.lastMouseDownRawPosition != null) {
                        Logger.debug(CLASS_NAME, "paintPopupTime", "show Popup: " + this.lastMouseDownRawPosition);
                        this.showPopup(this, this.lastMouseDownRawPosition);
                    }
                }
            }
        }
    }

    /**
     * Shows a text for the map position.
     *
     * @param pCanvas
     */
    private int paintOsd(final Canvas pCanvas) {
        // Draws the current on-screen message in red at the top left and returns the height it
        // used. The return is 0 when there is no message, so the coordinate lines start at the
        // top.
        final int margin = 5;
        int result = 0;

        String osdText = MapDataAndroid.getInstance().getOsdText();

        if (osdText != null) {
            float scale = ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.0F);
            int baseSize = (Math.min(this.getWidth(), this.getHeight()) / 20);
            int textSize = (int) (baseSize * scale);

            // IMPROVE double buffering
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.setColor(Color.RED);
            paint.setAntiAlias(false);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Ascent is negative, so margin - (ascent + descent) is the margin plus the visible
            // glyph height. That value serves as both the baseline and the line pitch.
            int spacer = margin - (int) (fontMetrics.ascent + fontMetrics.descent);

            // paint text
            pCanvas.drawText(osdText, 5, spacer * 1, paint);
            result = spacer;
        }
        return result;
    }

    /**
     * Shows a text for the map position.
     *
     * @param pCanvas
     * @param pCenterLocation
     */
    private void paintCenterText(final Canvas pCanvas, final Position pCenterLocation, final int pTop) {
        // Lines are stacked below pTop with one pitch each: lat, lon, then in developer mode
        // accuracy and directions, pressure if known, and the paint timing.
        float scale = ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.0F);
        int baseSize = (Math.min(this.getWidth(), this.getHeight()) / 25);
        int textSize = (int) (baseSize * scale);

        // IMPROVE double buffering
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(Color.MAGENTA);
        paint.setAntiAlias(false);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int spacer = 5 - (int) (fontMetrics.ascent + fontMetrics.descent);
        DecimalFormat format = new DecimalFormat("0.0");

        // paint text
        pCanvas.drawText("lat: " + CoordinateFormatter.getInstance().formatCoordinate(pCenterLocation.getLatitude()),
                5, spacer * 1 + pTop, paint);
        pCanvas.drawText("lon: " + CoordinateFormatter.getInstance().formatCoordinate(pCenterLocation.getLongitude()),
                5, spacer * 2 + pTop, paint);

        if (ConfigurationAndroid.getInstance().getBooleanValue("developer", false)) {
            pCanvas.drawText("acc: " + format.format(GpsData.getInstance().getHorizontalAccuracy()) + " dir: "
                    + format.format(GpsData.getInstance().getGPSDirection()) + "/"
                    + format.format(GpsData.getInstance().getCompassDirection()) + "/"
                    + format.format(GpsData.getInstance().getCompassFilterDirection()), 5, spacer * 3 + pTop, paint);

            // The timing line takes the fifth slot when a pressure line was drawn, and moves up to
            // the fourth when the pressure is NaN.
            int nextLine = 5;
            if (!Float.isNaN(MapDataAndroid.getInstance().getPressure())) {
                pCanvas.drawText("pressure: " + format.format(MapDataAndroid.getInstance().getPressure()), 5,
                        spacer * 4 + pTop, paint);
            } else {
                nextLine = 4;
            }

            pCanvas.drawText("time: " + (System.currentTimeMillis() - this.lastPaintTime), 5,
                    spacer * nextLine + pTop, paint);
        }
    }

    /**
     * Show the position on the screen.
     *
     * @param pCanvas
     */
    private void paintPosition(final Canvas pCanvas) {
        // Draws the last known fix relative to the map center: an accuracy disc, then a ring when
        // slow or a ring with a heading line when moving. An unknown latitude (NaN) skips all of
        // it.
        int radius = Math.min(this.getWidth(), this.getHeight()) / 20;
        int stroke = Math.min(this.getWidth(), this.getHeight()) / 100;
        int zoom = MapDataAndroid.getInstance().getZoomLevel();
        float scale = MapDataAndroid.getInstance().getScaleFactor();

        Position lastPosition = MapDataAndroid.getInstance().getLastKnownPosition();
        if (Double.isNaN(lastPosition.getLatitude())) {
            return;
        }

        Position reference = MapDataAndroid.getInstance().getCenterPosition();

        // actual center position
        int centerX =
                MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), reference.getLongitude(), zoom);
        int centerY =
                MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), reference.getLatitude(), zoom);

        // position
        int positionX =
                MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), lastPosition.getLongitude(), zoom);
        int positionY =
                MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), lastPosition.getLatitude(), zoom);

        // calculated coordinates
        int calcX = (int) (this.getWidth() / 2 - ((float) (centerX - positionX)) * scale);
        // The screen position is the view center plus the pixel distance from the map center at
        // this zoom, multiplied by the scale factor. For example, 10 px east at scale 1.5 lands 15
        // px right of center.
        int calcY = (int) (this.getHeight() / 2 - ((float) (centerY - positionY)) * scale);

        Paint paint = new Paint();

        // paint accuracy
        float acc = GpsData.getInstance().getHorizontalAccuracy();

        if (!Float.isNaN(acc)) {
            paint.setColor(Color.argb(50, 255, 255, 0));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(2);
            // Ten accuracy units map to one marker radius. For example, an accuracy of 25 with a
            // radius of 54 px gives a 135 px circle: a translucent fill with an opaque yellow
            // outline.
            float circleRadius = (acc / 10) * radius;
            pCanvas.drawArc(new RectF(calcX - circleRadius, calcY - circleRadius, calcX + circleRadius,
                    calcY + circleRadius), 0, 360, false, paint);

            paint.setColor(Color.rgb(255, 255, 0));
            paint.setStyle(Paint.Style.STROKE);
            pCanvas.drawArc(new RectF(calcX - circleRadius, calcY - circleRadius, calcX + circleRadius,
                    calcY + circleRadius), 0, 360, false, paint);
        }

        // An unknown speed or one below 5 km/h draws a full ring with a tiny center dot. Faster
        // movement draws a broken ring with a heading line.
        paint.setColor(Color.argb(200, 255, 50, 50));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);

        // real direction from gps if moving
        if (Double.isNaN(GpsData.getInstance().getSpeedKmh()) || GpsData.getInstance().getSpeedKmh() < 5) {
            // paint circle
            pCanvas.drawArc(new RectF(calcX - radius, calcY - radius, calcX + radius, calcY + radius), 0, 360, false,
                    paint);

            paint.setColor(Color.argb(200, 255, 50, 50));
            paint.setStyle(Paint.Style.STROKE);
            // A ring of radius 1 at the fix, drawn with the full stroke width, so it shows as a
            // solid dot.
            pCanvas.drawArc(new RectF(calcX - 1, calcY - 1, calcX + 1 + 0, calcY + 1 + 0), 0, 360, false, paint);
        } else {
            float angle = GpsData.getInstance().getDirection();

            if (Logger.isTraceEnabled(CLASS_NAME)) {
                Logger.trace(CLASS_NAME, "paintPosition", "angle: " + angle);
            }

            // Canvas angles start at 3 o'clock and run clockwise. The heading math below treats 0
            // as up. Starting at angle - 70 and sweeping 320° leaves a 40° gap centred on angle -
            // 90 in canvas terms, which is where the heading line points.
            pCanvas.drawArc(new RectF(calcX - radius, calcY - radius, calcX + radius, calcY + radius),
                    angle - 70, 320, false, paint);

            // end of direction line
            paint.setColor(Color.argb(200, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke + 2);
            // cos(PI) is -1, so this end point equals lineX2/lineY2 below. The line reaches 1.5
            // radii in the heading direction, with y decreasing upward.
            float lineX = (float) (calcX + (radius * 1.5) * Math.sin(Math.toRadians(angle)));
            float lineY = (float) (calcY + (radius * 1.5) * Math.cos(Math.PI)
                    * Math.cos(Math.toRadians(angle)));
            pCanvas.drawLine(calcX, calcY, lineX, lineY, paint);

            paint.setColor(Color.argb(200, 255, 50, 50));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            float lineX2 = (float) (calcX + (radius * 1.5) * Math.sin(Math.toRadians(angle)));
            float lineY2 = (float) (calcY - (radius * 1.5)
                    * Math.cos(Math.toRadians(angle)));
            // The thinner red line is drawn over the wider white one, so the heading line has a
            // light outline.
            pCanvas.drawLine(calcX, calcY, lineX2, lineY2, paint);
        }
    }

    /**
     * Show the position of other users on the screen.
     *
     * @param pCanvas
     */
    private void paintPositionsharing(final Canvas pCanvas) {
        // size of point
        int pointSize = Math.min(this.getWidth(), this.getHeight()) / 50;
        // Dots are a fiftieth of the shorter edge, but never smaller than 3 px.
        if (pointSize < 3) {
            pointSize = 3;
        }

        // map properties
        int zoom = MapDataAndroid.getInstance().getZoomLevel();
        float scale = MapDataAndroid.getInstance().getScaleFactor();
        Position reference = MapDataAndroid.getInstance().getCenterPosition();

        // actual center position
        int centerX =
                MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), reference.getLongitude(), zoom);
        int centerY =
                MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), reference.getLatitude(), zoom);

        // paint own shared position
        if (!Double.isNaN(PositionSharer.getInstance().getSharedLatitude())) {
            // The own shared position, when one exists, is marked with a green dot placed like the
            // GPS fix, from pixel offsets to the map center.
            double shareLatitude = PositionSharer.getInstance().getSharedLatitude();
            double shareLongitude = PositionSharer.getInstance().getSharedLongitude();
            int shareX =
                    MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), shareLongitude, zoom);
            int shareY =
                    MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), shareLatitude, zoom);

            // calculated coordinates
            int calcX = (int) (this.getWidth() / 2 - ((float) (centerX - shareX)) * scale);
            int calcY = (int) (this.getHeight() / 2 - ((float) (centerY - shareY)) * scale);

            Paint paint = new Paint();

            // paint own position
            paint.setColor(Color.argb(100, 0, 255, 0));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(2);
            Logger.trace(CLASS_NAME, "paintPositionsharing", "pos:" + calcX + "/" + calcY + " " + pointSize);

            pCanvas.drawCircle(calcX, calcY, pointSize, paint);

            paint.setColor(Color.rgb(0, 255, 0));
            paint.setStyle(Paint.Style.STROKE);
            pCanvas.drawCircle(calcX, calcY, pointSize, paint);
        }

        // Friend positions are stored as zoom-20 pixel coordinates and divided down to the current
        // zoom. Each drawn friend stores its icon's top-left corner for hit testing.
        if (RalroVikFactory.getInstance().getConfig().getBooleanValue("positionSharing.showFriends", true)) {
            int maxSizeX = this.getWidth();
            int maxSizeY = this.getHeight();

            // zoom for friends
            int friendZoom = 20;
            // Converts zoom-20 pixels to the current zoom. For example, at zoom 15 the factor is
            // 2^5 = 32.
            int zoomFactor = (int) Math.pow(2, friendZoom - zoom);

            // paint friends' shared position
            int lineSize = Math.min(this.getWidth(), this.getHeight()) / 200;
            Paint paint = new Paint();
            paint.setStrokeWidth(lineSize);
            paint.setAntiAlias(false);

            int textSize = (Math.min(this.getWidth(), this.getHeight()) / 20);
            textSize = (int) (textSize * ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.0F));

            Iterator<PositionsharingFriend> friends = PositionsharingFriend.getFriends().iterator();
            while (friends.hasNext()) {
                PositionsharingFriend actFriend = friends.next();

                PoiFriend actFriendPos = actFriend.getPosition();

                // Cleared first so that a friend not drawn this frame (hidden, no position or
                // off-screen) cannot be hit by a tap.
                actFriendPos.setDisplayPosition(-1, -1);

                // paint friend
                if (actFriend.isVisible()) {
                    if (!Double.isNaN(actFriendPos.getLatitude()) && !Double.isNaN(actFriendPos.getLongitude())) {
                        int actZoomX = actFriendPos.getZoom20X() / zoomFactor;
                        int actZoomY = actFriendPos.getZoom20Y() / zoomFactor;

                        // calculated coordinates
                        int calcX = (int) (this.getWidth() / 2 - ((float) (centerX - actZoomX)) * scale);
                        int calcY = (int) (this.getHeight() / 2 - ((float) (centerY - actZoomY)) * scale);

                        // The anchor is the icon's bottom-left corner. Up to 50 px of slack is
                        // allowed left and below, so icons partly inside the view are still drawn.
                        if (calcX >= -50 && calcX <= maxSizeX && calcY >= 0 && calcY <= maxSizeY + 50) {
                            com.ralrovik.ralrovik.graphics.Bitmap image = actFriendPos.getIcon();
                            if (image instanceof BitmapAndroid) {
                                int actColor = actFriend.getColor();

                                // Age is counted in whole hours since the position's time stamp. A
                                // time stamp of 0 counts as fresh.
                                int age = 0;
                                if (actFriendPos.getTime() != 0) {
                                    age = ((int) ((System.currentTimeMillis() - actFriendPos.getTime()) / (1000 *
                                            60 * 60)));
                                }

                                // Ten alpha steps per hour, capped at 128, fade old positions. For
                                // example, 5 hours gives alpha 205, and anything over 12 hours
                                // stays at 127.
                                age *= 10;
                                if (age > 128) {
                                    age = 128;
                                }

                                Logger.debug(CLASS_NAME, "paintPositionsharing", "hours: " + age);
                                paint.setColor(Color.argb(255 - age, Color.red(actColor), Color.green(actColor),
                                        Color.blue(actColor)));
                                paint.setStyle(Paint.Style.FILL);
                                // A filled box in the friend's faded colour behind the icon, then
                                // an outline in the full colour.
                                pCanvas.drawRect(calcX, calcY - image.getHeight(), calcX + image.getWidth(),
                                        calcY, paint);

                                paint.setColor(actColor);
                                paint.setStyle(Paint.Style.STROKE);
                                pCanvas.drawRect(calcX, calcY - image.getHeight(), calcX + image.getWidth(),
                                        calcY, paint);

                                paint.setColor(Color.YELLOW);

                                pCanvas.drawBitmap(((BitmapAndroid) image).getAndroidBitmap(), calcX,
                                        calcY - image.getHeight(), paint);
                                String text = actFriend.getId();

                                // The name replaces the id only when it is non-empty.
                                if (actFriend.getName() != null && actFriend.getName().length() > 0) {
                                    text = actFriend.getName();
                                }

                                // The white stroked text is drawn first and the black filled text
                                // on top, so labels stay readable on any tile.
                                paint.setTextSize(textSize);
                                paint.setStrokeWidth(5);
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setColor(Color.WHITE);
                                pCanvas.drawText(text, calcX + image.getWidth(), calcY, paint);
                                paint.setStrokeWidth(0);
                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(Color.BLACK);
                                pCanvas.drawText(text, calcX + image.getWidth(), calcY, paint);

                                // The icon's top-left corner is kept for checkForPoiSelected,
                                // which tests taps against it together with the display size.
                                actFriendPos.setDisplayPosition(calcX, calcY - image.getHeight());
                            } else {
                                Logger.fatal(CLASS_NAME, "paintPositionsharing", "Bitmap is no BitmapAndroid");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Paint the recorded GPS track.
     *
     * @param pCanvas
     */
    private void paintTrack(final Canvas pCanvas) {
        // Paints the live recorded track in the configured colour, which is reapplied on every
        // frame so settings changes show at once.
        boolean showTrack = ConfigurationAndroid.getInstance().getBooleanValue("map.track.show", true);

        if (showTrack) {
            Track track = GpsData.getInstance().getTrack();

            int trackColor =
                    ConfigurationAndroid.getInstance().getIntValue("map.track.color", Color.BLUE);
            track.setColor(trackColor);
            track.setPaintToActualPosition();

            if (Logger.isTraceEnabled(CLASS_NAME)) {
                Logger.trace(CLASS_NAME, "paintTrack", "tracksize: " + track.getTrackSize());
            }

            this.paintTrack(pCanvas, track);
        }
    }

    /**
     * Paint all tracks from the list of tracks.
     *
     * @param pCanvas
     */
    private void paintTracks(final Canvas pCanvas) {
        // Paints every loaded track that is marked visible. A null list or a disabled track
        // display draws nothing.
        boolean showTrack = ConfigurationAndroid.getInstance().getBooleanValue("map.track.show", true);

        if (showTrack) {
            List<Track> tracks = RalroVikFactory.getInstance().getMapData().getTracks();
            if (tracks != null) {
                Iterator<Track> trackIter = tracks.iterator();

                while (trackIter.hasNext()) {
                    Track actTrack = trackIter.next();
                    if (actTrack.isVisible()) {
                        this.paintTrack(pCanvas, actTrack);
                    }
                }
            }
        }
    }

    /**
     * Paint a single track.
     *
     * @param pCanvas canvas
     * @param pTrack track
     */
    private void paintTrack(final Canvas pCanvas, final Track pTrack) {
        // The default width is 3, 2 or 1 px for a shorter edge above 480, above 240 or smaller. A
        // positive configured width replaces it.
        int maxSize = Math.min(this.getWidth(), this.getHeight());
        int lineSize = maxSize > 480 ? 3 : maxSize > 240 ? 2 : 1;

        int configLineSize =
                ConfigurationAndroid.getInstance().getIntValue("map.track.lineSize", 0);

        if (configLineSize > 0) {
            // configured line size, use this
            lineSize = configLineSize;
        }

        int centerX = this.getWidth() / 2;
        int centerY = this.getHeight() / 2;

        this.trackPaint.setColor(pTrack.getColor());
        this.trackPaint.setStrokeWidth(lineSize);
        int mapZoom = MapDataAndroid.getInstance().getZoomLevel();
        float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();

        // zoom for tracks
        int trackZoom = 20;
        // Track points are stored at zoom 20. For example, at zoom 14 offsets are divided by 64.
        int zoomFactor = (int) Math.pow(2, trackZoom - mapZoom);

        // actual center position
        Position actPosition = MapDataAndroid.getInstance().getCenterPosition();
        // The center is taken at zoom 20 too, so the difference is formed at full precision before
        // the single division.
        int actX =
                MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), actPosition.getLongitude(),
                        trackZoom);
        int actY =
                MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), actPosition.getLatitude(),
                        trackZoom);

        // MIN_VALUE marks that no previous point exists yet, so the first position draws no
        // segment.
        int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
        int offsetX = 0, offsetY = 0;

        // lock the track
        synchronized (pTrack) {
            // Iteration holds the track's own monitor, so other code that locks the same track
            // cannot change it mid-walk.
            Iterator<TrackPosition> trackIterator = pTrack.iterator();

            int width = this.getWidth();
            int height = this.getHeight();

            while (trackIterator.hasNext()) {
                TrackPosition actTrackPosition = trackIterator.next();
                offsetX = actTrackPosition.getZoom20X() - actX;
                offsetY = actTrackPosition.getZoom20Y() - actY;
                // Integer division truncates toward zero. Points closer than one zoom-level pixel
                // collapse to the same offset.
                offsetX /= zoomFactor;
                offsetY /= zoomFactor;

                if (Logger.isTraceEnabled(CLASS_NAME)) {
                    Logger.trace(CLASS_NAME, "paintTrack", "offset: " + offsetX + "/" + offsetY);
                }

                // convert to screen position
                int posX = (int) (centerX + (offsetX * scaleFactor));
                // The offset is multiplied by the scale factor and added to the view center, the
                // same mapping the tiles use.
                int posY = (int) (centerY + (offsetY * scaleFactor));

                if (lastX != Integer.MIN_VALUE) {
                    // out of range check: paint if at least one end is on screen
                    boolean outOfScreen = false;
                    // A segment is drawn when its current end or its previous end lies inside the
                    // view. A segment with both ends off-screen is skipped even if it crosses the
                    // view.
                    if (posX < 0 || posX > width || posY < 0 || posY > height) {
                        outOfScreen = true;
                    }
                    if (lastX >= 0 && lastX <= width && lastY >= 0 && lastY <= height) {
                        outOfScreen = false;
                    }

                    if (!outOfScreen) {
                        pCanvas.drawLine(lastX, lastY, posX, posY, this.trackPaint);
                    } else {
                        if (Logger.isTraceEnabled(CLASS_NAME)) {
                            Logger.trace(CLASS_NAME, "paintTrack", "out of range: " + posX + "/" + posY);
                        }
                    }
                }

                lastX = posX;
                lastY = posY;
            }
        }

        if (Logger.isTraceEnabled(CLASS_NAME)) {
            Logger.trace(CLASS_NAME, "paintTrack", "painted positions: " + pTrack.getTrackSize());
        }
    }

    /**
     * Paint the posfinder instrument.
     *
     * @param pCanvas
     */
    private void paintPosfinder(final Canvas pCanvas) {
        // When enabled, marks the destination with a red X, joins it to the reference point with a
        // dashed line and labels the distance in metres. A NaN center ends it early.
        if (ConfigurationAndroid.getInstance().getBooleanValue("posfinder.active", false)) {
            Position here = MapDataAndroid.getInstance().getCenterPosition();
            if (Double.isNaN(here.getLatitude()) || Double.isNaN(here.getLongitude())) {
                Logger.debug(CLASS_NAME, "paintPosfinder", "no position");
                return;
            }

            // image center
            int centerX = this.getWidth() / 2;
            int centerY = this.getHeight() / 2;

            // map properties
            int mapZoom = MapDataAndroid.getInstance().getZoomLevel();
            float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();

            // actual center position
            Position actCenter = MapDataAndroid.getInstance().getCenterPosition();

            // center coordinates
            int actX =
                    MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(), actCenter.getLongitude(),
                            mapZoom);
            int actY =
                    MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(), actCenter.getLatitude(),
                            mapZoom);

            // calulated position (actual position on map)
            MapServer server = MapDataAndroid.getInstance().getMapServer();
            // Both points are converted to pixel offsets from the map center and then to screen
            // positions, in the same way as the tiles.
            int centerPixelX = MapCalculator.calcPixelX(server, here.getLongitude(), mapZoom);
            int centerPixelY = MapCalculator.calcPixelY(server, here.getLatitude(), mapZoom);

            int hereX = centerPixelX - actX;
            int hereY = centerPixelY - actY;

            if (Logger.isTraceEnabled(CLASS_NAME)) {
                Logger.trace(CLASS_NAME, "paintPosfinder", "offsetHere: " + hereX + "/" + hereY);
            }

            // convert to screen position
            int hereUiX = (int) (centerX + (hereX * scaleFactor));
            int hereUiY = (int) (centerY + (hereY * scaleFactor));

            // calculated destination (marked position on map)
            Position dest = MapDataAndroid.getInstance().getDestinationPosition();
            int destPixelX = MapCalculator.calcPixelX(server, dest.getLongitude(), mapZoom);
            int destPixelY = MapCalculator.calcPixelY(server, dest.getLatitude(), mapZoom);

            int destX = destPixelX - actX;
            int destY = destPixelY - actY;

            if (Logger.isTraceEnabled(CLASS_NAME)) {
                Logger.trace(CLASS_NAME, "paintPosfinder", "offsetDestination: " + destX + "/" + destY);
            }

            // convert to screen position
            int destUiX = (int) (centerX + (destX * scaleFactor));
            int destUiY = (int) (centerY + (destY * scaleFactor));

            Paint paint = new Paint();

            // red x for destination
            paint.setColor(Color.RED);
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            // Two diagonals 30 px long centred on the destination.
            pCanvas.drawLine(destUiX - 15, destUiY - 15, destUiX + 15, destUiY + 15, paint);
            pCanvas.drawLine(destUiX - 15, destUiY + 15, destUiX + 15, destUiY - 15, paint);

            // line
            paint.setPathEffect(new DashPathEffect(new float[]{5, 10, 12, 14}, 0));
            // The dash pattern alternates strokes and gaps of the listed lengths along the line.
            paint.setStrokeWidth(3);

            int maxWidth = (int) (Math.max(this.getWidth(), this.getHeight()) * 1.5);

            // A nearby destination is joined directly. A far one, 1.5 times the longer edge or
            // more on either axis, gets a line of that fixed length in its direction, which keeps
            // coordinates small.
            if (Math.abs(hereUiX - destUiX) < maxWidth && Math.abs(hereUiY - destUiY) < maxWidth) {
                pCanvas.drawLine(hereUiX, hereUiY, destUiX, destUiY, paint);
            } else {
                // out of display
                float distanceHyp = maxWidth;
                // The y values are negated so that screen y, which grows downward, becomes upward
                // for the bearing. The result is used as an angle in radians: sin for x and -cos
                // for y.
                double distanceAngle = Position.bearingTo(hereUiX, -hereUiY, destUiX, -destUiY);
                pCanvas.drawLine(hereUiX, hereUiY,
                        (float) (hereUiX + distanceHyp * Math.sin(distanceAngle)),
                        (float) (hereUiY - distanceHyp * Math.cos(distanceAngle)), paint);
            }

            // text for distance
            float scale = ConfigurationAndroid.getInstance().getFloatValue("map.font.scale", 1.0F);
            int baseSize = (Math.min(this.getWidth(), this.getHeight()) / 20);
            int textSize = (int) (baseSize * scale);
            int offset = textSize / 20;

            // show distance
            String distanceString = (int) here.distanceTo(dest) + "m";

            // The distance is truncated to whole metres and drawn 15 px right of the start point.
            Paint paintText = new Paint();
            paintText.setAntiAlias(false);
            paintText.setStyle(Paint.Style.FILL_AND_STROKE);

            // black outline for readable text
            paintText.setColor(Color.BLACK);
            paintText.setTextSize(textSize);
            paintText.setStrokeWidth(5);
            // A thick black stroke first, then white fill on top, for an outlined label.
            pCanvas.drawText(distanceString, hereUiX + 15, hereUiY, paintText);

            // white text on black outline
            paintText.setColor(Color.WHITE);
            paintText.setStrokeWidth(0);
            paintText.setStyle(Paint.Style.FILL);
            pCanvas.drawText(distanceString, hereUiX + 15, hereUiY, paintText);
        } else {
            Logger.debug(CLASS_NAME, "paintPosfinder", "not active");
        }
    }

    /**
     * Draw points on the display.
     *
     * @param pCanvas
     */
    private void paintPois(final Canvas pCanvas) {
        // Draws point icons only above the configured minimum zoom and when points are allowed. It
        // also triggers a throttled reload from the local database around the center.
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        int zoom = MapDataAndroid.getInstance().getZoomLevel();
        float scale = MapDataAndroid.getInstance().getScaleFactor();
        MapServer mapServer = MapDataAndroid.getInstance().getMapServer();

        // The test is strictly greater. With the default of 11, points show from zoom 12.
        if (zoom > ConfigurationAndroid.getInstance().getIntValue("poi.minZoom", 11)) {
            if (ConfigurationAndroid.getInstance().getBooleanValue("poi.allowed", true)) {
                boolean withTrace = Logger.isTraceEnabled(CLASS_NAME);

                // load the pois around the center every "poi.autoload.sec" seconds
                if (ConfigurationAndroid.getInstance().getBooleanValue("poi.autoload", true)
                        && System.currentTimeMillis() - this.lastPoiAutoload
                        > ConfigurationAndroid.getInstance().getIntValue("poi.autoload.sec", 10) * 1000L) {
                    // The time is stored before loading, so the next load comes no sooner than
                    // poi.autoload.sec seconds later (10 by default).
                    this.lastPoiAutoload = System.currentTimeMillis();
                    this.loadPoiFromDatabase();
                }

                List<Poi> pois = MapDataAndroid.getInstance().getPois();
                // The list is locked for the whole paint, and the track point lists are drawn
                // inside the same lock.
                synchronized (pois) {
                    Logger.debug(CLASS_NAME, "paintPois", "number of pois: " + pois.size());

                    // zoom for pois
                    int poiZoom = 20;
                    // Point coordinates are stored at zoom 20. For example, at zoom 16 they are
                    // divided by 16.
                    int zoomFactor = (int) Math.pow(2, poiZoom - zoom);

                    // actual size of the canvas
                    int maxSizeX = this.getWidth();
                    int maxSizeY = this.getHeight();

                    // actual center position
                    Position actPosition = MapDataAndroid.getInstance().getCenterPosition();
                    int actX = MapCalculator.calcPixelX(mapServer, actPosition.getLongitude(), zoom);
                    int actY = MapCalculator.calcPixelY(mapServer, actPosition.getLatitude(), zoom);
                    Logger.debug(CLASS_NAME, "paintPois", "center: " + actPosition.getLongitude() + "/" + actPosition
                            .getLatitude() + ":" + actX + "/" + actY);

                    // Stacking order: database points first, then points of visible loaded tracks,
                    // then points of the recorded track on top.
                    this.paintPois(pCanvas, paint, scale, withTrace, pois, zoomFactor, maxSizeX, maxSizeY, actX, actY);


                    Iterator<Track> trackIter = MapDataAndroid.getInstance().getTracks().iterator();
                    while (trackIter.hasNext()) {
                        Track actTrack = trackIter.next();
                        if (!actTrack.isVisible()) {
                            continue;
                        }

                        this.paintPois(pCanvas, paint, scale, withTrace, actTrack.getPois(), zoomFactor, maxSizeX,
                                maxSizeY, actX, actY);
                    }

                    // paint for GPS track
                    this.paintPois(pCanvas, paint, scale, withTrace, GpsData.getInstance().getTrack().getPois(),
                            zoomFactor, maxSizeX, maxSizeY, actX, actY);
                }
            } else {
                Logger.info(CLASS_NAME, "paintPois", "not allowed");
            }
        } else {
            Logger.info(CLASS_NAME, "paintPois", "zoom to far");
        }

        Logger.trace(CLASS_NAME, "paintPois", "finished");
    }

    /**
     * Draw the specific points on the display.
     *
     * @param pCanvas
     */
    private void paintPois(
            final Canvas pCanvas, final Paint pPaint, final float pScale, final boolean pWithTrace,
            final List<Poi> pPois, final int pZoomFactor, final int pMaxX, final int pMaxY, final int pActX,
            final int pActY) {
        com.ralrovik.ralrovik.graphics.Bitmap image;
        // Each point first loses its display position. Only points drawn this frame get a new one,
        // and selection relies on that.
        for (int i = 0; i < pPois.size(); i++) {
            Poi poi = pPois.get(i);
            poi.setDisplayPosition(-1, -1);

            if (!poi.isVisible()) {
                continue;
            }

            int poiX = poi.getZoom20X() / pZoomFactor;
            int poiY = poi.getZoom20Y() / pZoomFactor;

            // calculate canvas coordinates
            int canvasX = (int) (this.getWidth() / 2 - ((float) (pActX - poiX)) * pScale);
            int canvasY = (int) (this.getHeight() / 2 - ((float) (pActY - poiY)) * pScale);

            // The anchor is the icon's bottom-left corner. The 50 px slack left and below lets
            // partly visible icons still be drawn.
            if (canvasX >= -50 && canvasX <= pMaxX && canvasY >= 0 && canvasY <= pMaxY + 50) {
                if (pWithTrace) {
                    Logger.trace(CLASS_NAME, "paintPois", i + " paint poi: " + poi.getName() + " old position: "
                            + poi.getDisplayPosition());
                }
                // paint image for entry
                image = poi.getIcon();
                if (image instanceof BitmapAndroid) {
                    // The icon's top-left corner is stored as the display position, which matches
                    // the rectangle used for hit testing.
                    pCanvas.drawBitmap(((BitmapAndroid) image).getAndroidBitmap(), canvasX,
                            canvasY - image.getHeight(), pPaint);
                    poi.setDisplayPosition(canvasX, canvasY - image.getHeight());
                } else {
                    Logger.fatal(CLASS_NAME, "paintPois", "Bitmap is no BitmapAndroid");
                }
            }
        }
    }

    /**
     * Shows distance.
     *
     * @param pCanvas
     * @param pUnit unit 0 => metric, else miles
     */
    private void paintDistance(final Canvas pCanvas, final int pUnit) {
        String text;
        // Metric shows kilometres with one decimal, bottom-left. For example, 12345 m shows as
        // "12.3".
        if (pUnit == 0) {
            // metric
            double meter = SpeedoData.getInstance().getDistanceMeter();
            DecimalFormat kilometerFormat = new DecimalFormat("0.0");
            text = kilometerFormat.format(meter / 1000L);
        } else {
            // imperial (miles)
            double distanceMiles = SpeedoData.getInstance().getDistanceMiles();
            DecimalFormat milesFormat = new DecimalFormat("0.0");
            text = milesFormat.format(distanceMiles);
        }

        PaintHelper.paintLargeValue(pCanvas, text, PaintHelper.ALIGN_BOTTOM | PaintHelper.ALIGN_LEFT);
    }

    /**
     * Show current altitude.
     *
     * @param pCanvas
     * @param pUnit unit 0 => metric, else miles
     */
    private void paintAltitude(final Canvas pCanvas, final int pUnit) {
        String altitude = "";
        DecimalFormat altitudeFormat = new DecimalFormat("0.0");
        // Altitude is shown top-right with one decimal, in metres or feet depending on the unit.
        if (pUnit == 0) {
            // metric
            altitude = altitudeFormat.format(GpsData.getInstance().getAltitudeMeter());
        } else {
            // imperial
            altitude = altitudeFormat.format(GpsData.getInstance().getAltitudeFeet());
        }

        PaintHelper.paintLargeValue(pCanvas, altitude, PaintHelper.ALIGN_TOP | PaintHelper.ALIGN_RIGHT);
    }

    /**
     * Show current speed.
     *
     * @param pCanvas
     * @param pUnit unit 0 => metric, else miles
     */
    private int paintSpeed(final Canvas pCanvas, final int pUnit) {
        String speed = "";
        DecimalFormat speedFormat = new DecimalFormat("0.0");
        if (pUnit == 0) {
            // metric
            speed = speedFormat.format(GpsData.getInstance().getSpeedKmh());
        } else {
            // imperial
            speed = speedFormat.format(GpsData.getInstance().getSpeedMph());
        }

        // Speed is shown bottom-right. The value returned by the helper is passed on, but onDraw
        // does not use it.
        return PaintHelper.paintLargeValue(pCanvas, speed, PaintHelper.ALIGN_BOTTOM | PaintHelper.ALIGN_RIGHT);
    }

    /**
     * Refresh the display.
     */
    public void repaint() {
        Logger.trace(CLASS_NAME, "repaint", "start");
        // Only schedules a frame. The drawing itself happens later in onDraw.
        this.invalidate();
    }

    @Override
    public boolean onGenericMotionEvent(final MotionEvent pEvent) {
        try {
            // Scroll wheels on pointer devices zoom one level per event. A negative vertical axis
            // zooms out, and zero or positive zooms in.
            if ((pEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                switch (pEvent.getAction()) {
                    case MotionEvent.ACTION_SCROLL:
                        // Process the scroll wheel movement here.
                        float scroll = pEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                        if (scroll < 0) {
                            MapDataAndroid.getInstance().zoomOut();
                        } else {
                            MapDataAndroid.getInstance().zoomIn();
                        }
                        return true;
                }
            }
        } catch (Throwable t) {
            Logger.warn(CLASS_NAME, "onGenericMotionEvent", t.toString());
        }

        // Events not consumed above, or events whose handling threw, go to the default handling.
        return super.onGenericMotionEvent(pEvent);
    }

    // on touch, single pointer only
    @Override
    public boolean onTouch(final View pView, final MotionEvent pEvent) {
        // Single-finger input pans and drives the long-press and tap selection. More fingers
        // cancel both and are left to the scale detector, which sees every event first.
        boolean withDebug = Logger.isDebugEnabled(CLASS_NAME);
        boolean withTrace = Logger.isTraceEnabled(CLASS_NAME);

        // detect scale event
        if (this.scaleDetector != null) {
            this.scaleDetector.onTouchEvent(pEvent);
        }

        // default
        boolean retVal = true;

        // only one pointer; no gestures
        if (pEvent.getPointerCount() > 1) {
            // gestures, e.g. for zoom
            this.lastMouseMovePosition = null;
            // A second finger cancels any drag and pending long-press. Returning false reports the
            // event as not consumed by this listener.
            this.lastMouseDownTime = 0;
            retVal = false;
        } else {
            // mouse or touch event with one pointer
            switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a drag and a long-press timer. Both view-local and raw coordinates
                    // are kept for hit testing and popup placement.
                    this.lastMouseDownPosition = new Point((int) pEvent.getX(), (int) pEvent.getY());
                    this.lastMouseDownRawPosition = new Point((int) pEvent.getRawX(), (int) pEvent.getRawY());
                    this.lastMouseMovePosition = new Point((int) pEvent.getX(), (int) pEvent.getY());
                    this.lastMouseDownTime = System.currentTimeMillis();
                    if (withDebug) {
                        Logger.debug(CLASS_NAME, "onTouch", "pressed at: " + this.lastMouseMovePosition);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (withTrace) {
                        Logger.trace(CLASS_NAME, "onTouch", "mouse move");
                    }
                    if (this.lastMouseMovePosition != null) {
                        // The pan follows the finger: moving right by 20 px gives deltaX = -20 and
                        // a center shift of +20.
                        int deltaX = this.lastMouseMovePosition.x - (int) pEvent.getX();
                        int deltaY = this.lastMouseMovePosition.y - (int) pEvent.getY();
                        MapDataAndroid.getInstance().moveCenterPosition(-deltaX, -deltaY);
                        this.lastMouseMovePosition = new Point((int) pEvent.getX(), (int) pEvent.getY());
                        Logger.debug(CLASS_NAME, "onTouch", "moved to: " + this.lastMouseMovePosition + " -> "
                                + deltaX + "/" + deltaY);
                        // The distance is measured from the original press, not the last move, so
                        // slow drags also cancel the long-press once they exceed tooMuchMove in
                        // either axis.
                        if (Math.abs(this.lastMouseDownPosition.x - pEvent.getX()) > this.tooMuchMove
                                || Math.abs(this.lastMouseDownPosition.y - pEvent.getY()) > this.tooMuchMove) {
                            // too much change, stop popup
                            Logger.debug(CLASS_NAME, "onTouch", "no popup");
                            this.lastMouseDownTime = 0;
                        }

                        // Repaints so the panned map shows at once.
                        this.invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (withTrace) {
                        Logger.trace(CLASS_NAME, "onTouch", "mouse up");
                    }

                    // A tap is an up event while the timer is still set, meaning no large move, no
                    // second finger and no popup yet.
                    if (this.lastMouseDownTime != 0) {
                        this.checkForPoiSelected();
                    }

                    this.lastMouseMovePosition = null;
                    this.lastMouseDownTime = 0;
                    break;
            }
        }

        return retVal;
    }

    /**
     * Check, if the mouse position points to a poi. If yes, show a detail dialog or a select
     * dialog.
     */
    private void checkForPoiSelected() {
        // Gathers every point whose last drawn icon contains the press point, across tracks,
        // database points, the recorded track and visible friends. It then shows details for a
        // single hit or a chooser for several.
        boolean withTrace = Logger.isTraceEnabled(CLASS_NAME);

        // A Vector is used so firstElement can be read for a single hit.
        Vector<Poi> selectedPoiList = new Vector<Poi>();

        // test for poi's
        if (MapDataAndroid.getInstance().getZoomLevel() > ConfigurationAndroid.getInstance().getIntValue("poi.minZoom",
                11)) {
            if (ConfigurationAndroid.getInstance().getBooleanValue("poi.allowed", true)) {
                List<Track> mapTracks = MapDataAndroid.getInstance().getTracks();
                // Point hits are only possible under the same zoom and permission rules that
                // paintPois uses to draw them.
                Iterator<Track> trackIter = mapTracks.iterator();

                while (trackIter.hasNext()) {
                    Track actTrack = trackIter.next();
                    if (!actTrack.isVisible()) {
                        continue;
                    }

                    // check points of track
                    List<Poi> pois = actTrack.getPois();
                    Logger.trace(CLASS_NAME, "checkForPoiSelected", "number of pois: " + pois.size());
                    this.checkForPoiSelected(pois, selectedPoiList, withTrace);
                }

                // check fixed points
                this.checkForPoiSelected(MapDataAndroid.getInstance().getPois(), selectedPoiList, withTrace);

                // check for GPS track
                this.checkForPoiSelected(GpsData.getInstance().getTrack().getPois(), selectedPoiList, withTrace);
            }
        }

        // test for friends
        if (RalroVikFactory.getInstance().getConfig().getBooleanValue("positionSharing.showFriends", true)) {
            Iterator<PositionsharingFriend> friends = PositionsharingFriend.getFriends().iterator();
            while (friends.hasNext()) {
                PositionsharingFriend actFriend = friends.next();

                // only check when visible
                if (actFriend.isVisible()) {
                    PoiFriend actFriendPos = actFriend.getPosition();

                    com.ralrovik.ralrovik.data.Point actDisplayPos = actFriendPos.getDisplayPosition();
                    com.ralrovik.ralrovik.data.Point actDisplaySize = actFriendPos.getDisplaySize();

                    if (withTrace) {
                        Logger.trace(CLASS_NAME, "checkForPoiSelected", this.lastMouseDownPosition.x + "/"
                                + this.lastMouseDownPosition.y + " in " + actDisplayPos.x + "/" + actDisplayPos
                                .y + " " + actDisplaySize.x + "/" + actDisplaySize.y);
                    }

                    // A negative display position means the friend was not drawn last frame.
                    // Otherwise the press must fall inside the icon rectangle, edges included.
                    if (actDisplayPos.x >= 0 && actDisplayPos.y >= 0) {
                        // position known
                        if (actDisplayPos.x <= this.lastMouseDownPosition.x
                                && actDisplayPos.x + actDisplaySize.x >= this.lastMouseDownPosition.x) {
                            // x in range
                            if (actDisplayPos.y <= this.lastMouseDownPosition.y
                                    && actDisplayPos.y + actDisplaySize.y >= this.lastMouseDownPosition.y) {
                                // y in range
                                Logger.debug(CLASS_NAME, "checkForPoiSelected", "poi selected: "
                                        + actFriendPos.getName());
                                selectedPoiList.add(actFriendPos);
                            }
                        }
                    }
                }
            }
        }

        // show list or detail
        if (!selectedPoiList.isEmpty()) {
            Logger.debug(CLASS_NAME, "checkForPoiSelected", "found pois: " + selectedPoiList.size());

            // Several overlapping hits open a chooser list. One hit opens its detail screen
            // directly.
            if (selectedPoiList.size() > 1) {
                // display list
                new PoiSelectDialog(this.getContext(), selectedPoiList).show();
            } else {
                // display details
                showPoiDetails(selectedPoiList.firstElement());
            }
        }
    }

    /**
     * Shows a detail dialog for the selected poi.
     *
     * @param pPoi poi
     */
    public static void showPoiDetails(final Poi pPoi) {
        // Read-only detail view.
        showPoiDetails(pPoi, false);
    }

    /**
     * Shows a detail dialog for the selected poi.
     *
     * @param pPoi        poi
     * @param pEditable editable
     */
    public static void showPoiDetails(final Poi pPoi, final boolean pEditable) {
        try {
            // The point and the editable flag travel as intent extras, and the activity is started
            // from the current main activity. Any failure is logged instead of thrown.
            Intent i = new Intent(AbstractRalroVikActivity.getRalroVik(), PoiDetailActivity.class);
            i.putExtra(PoiDetailActivity.BROADCAST_ACTION_POI, pPoi);
            i.putExtra(PoiDetailActivity.BROADCAST_ACTION_EDITABLE, pEditable);
            AbstractRalroVikActivity.getRalroVik().startActivity(i);
        } catch (Throwable t) {
            Logger.error(CLASS_NAME, "showPoiDetails", t);
        }
    }

    /**
     * Check a list of poi for a click. If a poi was clicked, it will be added to the given
     * vector.
     *
     * @param pPois
     * @param pSelectedPoiList
     * @param pWithTrace
     */
    private void checkForPoiSelected(final List<Poi> pPois, final Vector<Poi> pSelectedPoiList,
            final boolean pWithTrace) {
        // Each list is locked while it is scanned, matching the lock used when painting the
        // database points.
        synchronized (pPois) {
            if (pWithTrace) {
                Logger.trace(CLASS_NAME, "checkForPoiSelected", "number of pois: " + pPois.size());
            }

            // Scanning from the end puts points drawn later, and so on top, first in the
            // selection.
            for (int i = pPois.size() - 1; i >= 0; i--) {
                Poi poi = pPois.get(i);

                com.ralrovik.ralrovik.data.Point actPos = poi.getDisplayPosition();
                com.ralrovik.ralrovik.data.Point actSize = poi.getDisplaySize();

                if (pWithTrace) {
                    Logger.trace(CLASS_NAME, "checkForPoiSelected", this.lastMouseDownPosition.x + "/"
                            + this.lastMouseDownPosition.y + " in " + actPos.x + "/" + actPos.y + " " + actSize.x
                            + "/" + actSize.y);
                }

                // A negative position marks a point not drawn last frame. Edges count as hits: x
                // from pos.x to pos.x + size.x inclusive.
                if (actPos.x >= 0 && actPos.y >= 0) {
                    // position known
                    if (actPos.x <= this.lastMouseDownPosition.x
                            && actPos.x + actSize.x >= this.lastMouseDownPosition.x) {
                        // x in range
                        if (actPos.y <= this.lastMouseDownPosition.y
                                && actPos.y + actSize.y >= this.lastMouseDownPosition.y) {
                            // y in range
                            Logger.debug(CLASS_NAME, "checkForPoiSelected", "poi selected: " + poi.getName());
                            pSelectedPoiList.add(poi);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clear all tiles from the cache.
     */
    public void clear() {
        // reset old state
        this.unscaledBitmap = null;
        // Dropping the buffer makes the next scaled or rotated frame allocate a fresh one.
        // Clearing the cache forces all tiles to be fetched again.
        System.gc();
        RalroVikFactory.getInstance().getMapImageCache().clear();
        System.gc();
    }

    /**
     * Show the contextmenu.
     */
    private void showPopup(final View pParent, final Point pTopLeft) {
        AtorPopupMenu mainMenu = new AtorPopupMenu(this);

        // TODO parent top right
        // =========================================================

        // as destination
        AtorPopupMenuButton mapPosAsDest = new AtorPopupMenuButton(pParent.getContext());
        mapPosAsDest.setText(this.getContext().getString(R.string.DISP_MAP_MENU_AS_DESTINATION));
        mapPosAsDest.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                // The press point is read when the entry is clicked.
                if (MapView.this.lastMouseDownPosition == null) {
                    return;
                }

                float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();
                int lastY = MapView.this.lastMouseDownPosition.y;
                int lastX = MapView.this.lastMouseDownPosition.x;

                // map properties
                int mapZoom = MapDataAndroid.getInstance().getZoomLevel();

                // actual center position
                Position actCenter = MapDataAndroid.getInstance().getCenterPosition();

                // center coordinates
                int centerPixelX = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                        actCenter.getLongitude(), mapZoom);
                int centerPixelY = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                        actCenter.getLatitude(), mapZoom);

                // calculate pen position
                int chosenPixelX = centerPixelX + (int) ((lastX - (MapView.this.getWidth() / 2)) / scaleFactor);
                // Inverts the drawing mapping: the screen offset from the view center is divided
                // by scale and added to the center pixel. For example, 100 px right at scale 2 is
                // 50 map pixels east of the center.
                int chosenPixelY = centerPixelY + (int) ((lastY - (MapView.this.getHeight() / 2)) / scaleFactor);

                // calculate position on map
                double lat = MapCalculator.pixel2lat(MapDataAndroid.getInstance().getMapServer(), chosenPixelY, mapZoom);
                // The map pixels are converted back to latitude and longitude at the current zoom
                // and server.
                double lon = MapCalculator.pixel2lon(MapDataAndroid.getInstance().getMapServer(), chosenPixelX, mapZoom);

                MapDataAndroid.getInstance().setDestinationPosition(lat, lon);
            }
        });
        mainMenu.addButton(mapPosAsDest);

        // POI
        AtorPopupMenu poisMenu = new AtorPopupMenu(this);
        AtorPopupMenuButton poiLoadMenu = new AtorPopupMenuButton(pParent.getContext());
        poiLoadMenu.setText(this.getContext().getString(R.string.DISP_MAP_MENU_POI) + " " + ">");
        poiLoadMenu.setChildPopupMenu(poisMenu);
        mainMenu.addButton(poiLoadMenu);

        // =========================================================

        // add local geoname, save it to database
        AtorPopupMenuButton geonamesAdd = new AtorPopupMenuButton(pParent.getContext());
        geonamesAdd.setText(this.getContext().getString(R.string.DISP_MAP_MENU_POI_ADD));
        geonamesAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                // The same screen-to-map conversion as the destination entry, then a new own point
                // is saved at that spot.
                if (MapView.this.lastMouseDownPosition == null) {
                    return;
                }

                float scaleFactor = MapDataAndroid.getInstance().getScaleFactor();
                int lastY = MapView.this.lastMouseDownPosition.y;
                int lastX = MapView.this.lastMouseDownPosition.x;

                // map properties
                int mapZoom = MapDataAndroid.getInstance().getZoomLevel();

                // actual center position
                Position actCenter = MapDataAndroid.getInstance().getCenterPosition();

                // center coordinates
                int centerPixelX = MapCalculator.calcPixelX(MapDataAndroid.getInstance().getMapServer(),
                        actCenter.getLongitude(), mapZoom);
                int centerPixelY = MapCalculator.calcPixelY(MapDataAndroid.getInstance().getMapServer(),
                        actCenter.getLatitude(), mapZoom);

                // calculate pen position
                int chosenPixelX = centerPixelX + (int) ((lastX - (MapView.this.getWidth() / 2)) / scaleFactor);
                int chosenPixelY = centerPixelY + (int) ((lastY - (MapView.this.getHeight() / 2)) / scaleFactor);

                // calculate position on map
                double lat = MapCalculator.pixel2lat(MapDataAndroid.getInstance().getMapServer(), chosenPixelY, mapZoom);
                double lon = MapCalculator.pixel2lon(MapDataAndroid.getInstance().getMapServer(), chosenPixelX, mapZoom);

                // The point gets a name and description built from the current timestamp down to
                // the second.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                PoiGeonames point = new PoiGeonames(lat, lon,
                        "OWN", "RALROVIK_" + format.format(System.currentTimeMillis()));

                point.setDescription(format.format(System.currentTimeMillis()));
                // After saving, the in-memory points are cleared so the next paint reloads them,
                // and the detail screen opens in edit mode.
                PoiDatabaseAndroid.getInstance().insertOrUpdatePoi(point);

                // force reload pois
                RalroVikFactory.getInstance().getMapData().clearPois();

                // show details for edit
                showPoiDetails(point, true);
            }
        });
        poisMenu.addButton(geonamesAdd);

        // load geonames
        AtorPopupMenuButton geonamesLoad = new AtorPopupMenuButton(pParent.getContext());
        geonamesLoad.setText(this.getContext().getString(R.string.DISP_MAP_MENU_POI_LOAD_DB));
        geonamesLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                MapView.this.loadPoiFromDatabase();
            }
        });
        poisMenu.addButton(geonamesLoad);

        // The online gazetteer entry is offered only while that source is allowed.
        if (ConfigurationAndroid.getInstance().getBooleanValue("geonames.allowed", true)) {
            // refetch geonames
            AtorPopupMenuButton geonamesLoadFromInet = new AtorPopupMenuButton(pParent.getContext());
            geonamesLoadFromInet.setText(this.getContext().getString(R.string.DISP_MAP_MENU_GEONAMES_LOAD_INET));
            geonamesLoadFromInet.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapView.this.loadGeonamesFromInet();
                }
            });
            poisMenu.addButton(geonamesLoadFromInet);
        }

        // =========================================================

        // geocaches
        boolean cfgGeocachingCom = ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.allowed", true);
        boolean cfgOpencachingDe = ConfigurationAndroid.getInstance().getBooleanValue("opencaching.de.allowed", true);

        // The first online cache source needs both its config flag and the app feature. The second
        // needs only its flag.
        if (cfgGeocachingCom && RalroVikApp.hasFeatureGeocachingCom()) {
            // geocaches from geocaching.com
            AtorPopupMenuButton geocacheLoadFromInet = new AtorPopupMenuButton(pParent.getContext());
            geocacheLoadFromInet.setText(this.getContext().getString(R.string.DISP_MAP_MENU_GEOCACHING_COM_LOAD_INET));
            geocacheLoadFromInet.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapView.this.loadGeocachingComFromInet();
                }
            });
            poisMenu.addButton(geocacheLoadFromInet);
        }

        if (cfgOpencachingDe) {
            // geocache based data from opencaching.de
            AtorPopupMenuButton opencachingLoadFromInet = new AtorPopupMenuButton(pParent.getContext());
            opencachingLoadFromInet.setText(this.getContext().getString(R.string.DISP_MAP_MENU_OPENCACHING_DE_LOAD_INET));
            opencachingLoadFromInet.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapView.this.loadOpencachingDeFromInet();
                }
            });
            poisMenu.addButton(opencachingLoadFromInet);
        }

        // =========================================================

        // sub menu
        AtorPopupMenu mapMenu = new AtorPopupMenu(this);
        AtorPopupMenuButton mapMenuButton = new AtorPopupMenuButton(pParent.getContext());
        mapMenuButton.setText(this.getContext().getString(R.string.DISP_MAP_MENU_MAP) + " " + ">");
        mapMenuButton.setChildPopupMenu(mapMenu);
        mainMenu.addButton(mapMenuButton);

        // menu entry for copyright
        AtorPopupMenuButton mapCopyright = new AtorPopupMenuButton(pParent.getContext());
        mapCopyright.setText(this.getContext().getString(R.string.DISP_MAP_COPYRIGHT));
        mapCopyright.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                MapDataAndroid.getInstance().showMapCopyright();
            }
        });
        mapMenu.addButton(mapCopyright);

        // One entry per known server. The entry's text is the server name and is reused as the
        // lookup key on click.
        Iterator<MapServer> knownServer = MapServer.getKnownServer().iterator();
        while (knownServer.hasNext()) {
            MapServer actServer = knownServer.next();
            final AtorPopupMenuButton selectServer = new AtorPopupMenuButton(pParent.getContext());
            selectServer.setText(actServer.getServerName());

            // The server currently in use is marked in green.
            if (MapDataAndroid.getInstance().getMapServer().getServerName().equals(actServer.getServerName())) {
                Logger.debug(CLASS_NAME, "showPopup", "select: " + actServer.getServerName());
                selectServer.setTextColor(Color.GREEN);
            }

            // popup menu for selection
            selectServer.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    if (pV instanceof Button) {
                        // The server is found by the clicked button's label, so the label must
                        // stay exactly the server name. An unknown name is only logged.
                        String name = ((Button) pV).getText().toString();
                        MapServer actServer = MapServer.getServerByName(name);
                        if (actServer != null) {
                            // change the mapserver
                            Logger.info(CLASS_NAME, "selectServer.onClick", "mapserver: " + actServer);
                            MapDataAndroid.getInstance().setMapServer(actServer);
                            MapDataAndroid.getInstance().showOsdText(name);
                        } else {
                            Logger.warn(CLASS_NAME, "selectServer.onClick", "Unknown server: " + name);
                        }
                    } else {
                        Logger.warn(CLASS_NAME, "selectServer.onClick", "Unknown class: " + pV.getClass().getName());
                    }
                }
            });

            mapMenu.addButton(selectServer);
        }

        // =========================================================

        // download
        // force full reload of images
        AtorPopupMenu downloadMenu = new AtorPopupMenu(this);
        AtorPopupMenuButton downloadMenuButton = new AtorPopupMenuButton(pParent.getContext());
        downloadMenuButton.setText(this.getContext().getString(R.string.DISP_MAP_MENU_DOWNLOAD) + " >");
        downloadMenuButton.setChildPopupMenu(downloadMenu);
        mainMenu.addButton(downloadMenuButton);

        AtorPopupMenuButton forceReloadTiles = new AtorPopupMenuButton(pParent.getContext());
        forceReloadTiles.setText(this.getContext().getString(R.string.DISP_MAP_MENU_FORCE_RELOAD_IMAGES));
        forceReloadTiles.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                RalroVikFactory.getInstance().getMapImageCache().forceReload();
            }
        });
        downloadMenu.addButton(forceReloadTiles);

        // download missing

        // TODO check on startup
        if (MapImageDownloader.isRunning()) {
            // While a download runs only a cancel entry is offered. Otherwise there are four
            // entries that fetch one to four extra zoom levels.
            AtorPopupMenuButton stopDownload = new AtorPopupMenuButton(pParent.getContext());
            stopDownload.setText(this.getContext().getString(R.string.DISP_MAP_MENU_DOWNLOAD_CANCEL));
            stopDownload.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapImageDownloader.stop();
                }
            });
            downloadMenu.addButton(stopDownload);
        } else {
            AtorPopupMenuButton downloadForce01 = new AtorPopupMenuButton(pParent.getContext());
            downloadForce01.setText(" +1 ");
            downloadForce01.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapView.this.startDownloadCheck(1);
                }
            });
            downloadMenu.addButton(downloadForce01);

            AtorPopupMenuButton downloadForce02 = new AtorPopupMenuButton(pParent.getContext());
            downloadForce02.setText(" +2 ");
            downloadForce02.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapView.this.startDownloadCheck(2);
                }
            });
            downloadMenu.addButton(downloadForce02);

            AtorPopupMenuButton downloadForce03 = new AtorPopupMenuButton(pParent.getContext());
            downloadForce03.setText(" +3 ");
            downloadForce03.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapView.this.startDownloadCheck(3);
                }
            });
            downloadMenu.addButton(downloadForce03);

            AtorPopupMenuButton downloadForce04 = new AtorPopupMenuButton(pParent.getContext());
            downloadForce04.setText(" +4 ");
            downloadForce04.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    MapView.this.startDownloadCheck(4);
                }
            });
            downloadMenu.addButton(downloadForce04);
        }

        // =========================================================

        // show result

        mainMenu.show(pTopLeft);
    }

    /**
     * Load points from the local geocache database.
     */
    protected void no_loadGeocachingFromDatabase() {
        // load geocaching from local database
        Position p = MapDataAndroid.getInstance().getCenterPosition();
        // Asynchronous load of cache points around the map center from the local cache database.
        GcDatabaseAndroid.getInstance().loadPoisAsync(p.getLatitude(), p.getLongitude());
    }

    /**
     * Load Points of Interest from the local database.
     */
    protected void loadPoiFromDatabase() {
        // load poi from local database
        Position center = MapDataAndroid.getInstance().getCenterPosition();

        // load geonames
        if (ConfigurationAndroid.getInstance().getBooleanValue("geonames.allowed", true)) {
            // Both loads run asynchronously around the current center, each only if its sources
            // are allowed. Caches are loaded when either cache source is enabled.
            PoiDatabaseAndroid.getInstance().loadPoisAsync(center.getLatitude(), center.getLongitude());
        }

        // load cachings
        boolean cfgGeocachingCom = ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.allowed", true);
        boolean cfgOpencachingDe = ConfigurationAndroid.getInstance().getBooleanValue("opencaching.de.allowed", true);

        // A single cache database serves both sources, so one flag enabled is enough.
        if (cfgGeocachingCom || cfgOpencachingDe) {
            GcDatabaseAndroid.getInstance().loadPoisAsync(center.getLatitude(), center.getLongitude());
        }
    }

    /**
     * Load geonames from the webservice.
     */
    protected void loadGeonamesFromInet() {
        try {
            // A failure to start the download is logged and shown to the user. Afterwards points
            // are switched on in either case so the results become visible.
            Geonames.getInstance().downloadAsync();
        } catch (Exception exc) {
            Logger.warn(CLASS_NAME, "loadGeonamesFromInet", exc);
            InformationDialog.information(exc.toString());
        }

        // enable point of interests
        ConfigurationAndroid.getInstance().setValue("poi.allowed", true);
    }

    /**
     * Load opencaching.de data.
     */
    protected void loadOpencachingDeFromInet() {
        // Opens the settings dialog for this source. Points are then enabled even if the dialog
        // failed to open.
        try {
            // query settings
            new OpencachingDeConfigDialog(this.getContext()).show();
        } catch (Exception exc) {
            Logger.warn(CLASS_NAME, "loadOpencachingDeFromInet", exc);
            InformationDialog.information(exc.toString());
        }

        // enable point of interests
        ConfigurationAndroid.getInstance().setValue("poi.allowed", true);
    }

    /**
     * Load geocaching.com data.
     */
    protected void loadGeocachingComFromInet() {
        // Opens the settings dialog for this source. Points are enabled afterwards regardless of
        // the outcome.
        try {
            // query settings
            new GeocachingComConfigDialog(this.getContext()).show();
        } catch (Exception exc) {
            Logger.warn(CLASS_NAME, "loadGeocachingComFromInet", exc);
            InformationDialog.information(exc.toString());
        }

        // enable point of interests
        ConfigurationAndroid.getInstance().setValue("poi.allowed", true);
    }

    /**
     * Check the environment and decide to run an direkt download or check with the user.
     *
     * @param pZoomAdd count of zoomlevel to add
     */
    public void startDownloadCheck(final int pZoomAdd) {
        // On a mobile connection the user is asked first, and confirming allows mobile data.
        // Otherwise the download starts at once without it.
        if (AbstractRalroVikActivity.getRalroVik() != null && AbstractRalroVikActivity.getRalroVik().isMobile()) {
            // create view
            final YesNoDialog dialog = new YesNoDialog(AbstractRalroVikActivity.getRalroVik().getString(
                    R.string.DISP_MAP_MENU_DOWNLOAD),
                    AbstractRalroVikActivity.getRalroVik().getString(R.string.DISP_MAP_DOWNLOAD_MOBILE));

            // test for cancel or start
            dialog.setYesListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    // The download starts only on confirmation. Declining does nothing.
                    MapView.this.startDownload(pZoomAdd, true);
                }
            });
            dialog.setNoListener(new View.OnClickListener() {
                public void onClick(final View pV) {
                    // do nothing
                }
            });
            dialog.show();
        } else {
            this.startDownload(pZoomAdd, false);
        }
    }

    /**
     * Start the download of the map images around the current view.
     *
     * @param pZoomAdd add to actual zoom level
     * @param pUseMobile allow download over mobile network
     */
    public void startDownload(final int pZoomAdd, final  boolean pUseMobile) {
        // start downloading the images
        int zoomLevel = MapDataAndroid.getInstance().getZoomLevel();
        // The area is one view width and one view height on each side of the center, in pixels at
        // the current zoom, ignoring the scale factor. For example, a 1080×1920 view spans
        // 2160×3840 map pixels.
        MapServer mapServer = MapDataAndroid.getInstance().getMapServer();

        // actual center position
        Position actCenter = MapDataAndroid.getInstance().getCenterPosition();
        double lon = actCenter.getLongitude();
        double lat = actCenter.getLatitude();

        // center on cluster
        int mapCenterX =
                MapCalculator.calcPixelX(mapServer, lon, zoomLevel);
        int mapCenterY =
                MapCalculator.calcPixelY(mapServer, lat, zoomLevel);

        // coordinates for download current map
        double minLon = MapCalculator.pixel2lon(mapServer, mapCenterX - this.getWidth(), zoomLevel);
        // Smaller pixel y is further north, so subtracting the height gives the northern, maximum
        // latitude.
        double maxLat = MapCalculator.pixel2lat(mapServer, mapCenterY - this.getHeight(), zoomLevel);

        double maxLon = MapCalculator.pixel2lon(mapServer, mapCenterX + this.getWidth(), zoomLevel);
        double minLat = MapCalculator.pixel2lat(mapServer, mapCenterY + this.getHeight(), zoomLevel);

        // start download
        MapImageDownloader downloader =
                new MapImageDownloader(mapServer, zoomLevel, zoomLevel + pZoomAdd, maxLat, minLat, minLon, maxLon, pUseMobile);
        // The downloader runs on its own plain thread, so the UI thread is not blocked.
        Thread downloadThread = new Thread(downloader);
        downloadThread.start();
    }
}
