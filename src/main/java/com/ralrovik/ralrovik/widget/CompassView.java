/*
 * Draws a compass rose on a black background, turned by the direction from GpsData and by the
 * screen rotation so that the red north needle follows the reported heading. The constructors
 * start a runnable that asks for a redraw every 100 ms. When the "posfinder.active" setting is
 * true, the view also draws a dashed red line ending in a cross toward the MapDataAndroid
 * destination, and prints the distance to it at the bottom. The text field is shown at the top for
 * five seconds, counted from the first frame that draws it, and the "developer" setting adds a
 * line of raw direction values.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.gps.CoordinateCalculator;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;

public class CompassView extends View implements RalroVikConfigKeys {

    private static final String CLASS_NAME = CompassView.class.getName();

    /**
     * Message drawn centred near the top of the view; onDraw sets it back to null once it has been
     * on screen for 5000 ms.
     */
    String text = null;
    /**
     * Time in ms of the first frame that drew the current text; 0 means the timer has not started
     * yet.
     */
    long startTime = 0L;

    public CompassView(final Context context) {
        super(context);
        init(context);
    }

    public CompassView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Starts a redraw loop of every 100 ms. The view is redrawn only while it is VISIBLE; the
     * runnable posts itself again while hidden too, so the redraw goes on when it is shown again.
     */
    private void init(final Context pContext) {
        // redraw periodically while visible
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getVisibility() == VISIBLE) {
                    postInvalidate();
                }
                postDelayed(this, 100);
            }
        }, 100);

    }

    @Override
    public void onDraw(final Canvas pCanvas) {
        super.onDraw(pCanvas);

        // Remembers the save count so that restoreToCount near the end undoes the rotation, the
        // translation and the nested saves together, before the overlay texts are drawn in plain
        // screen coordinates.
        int cookie = pCanvas.save();

        Logger.trace(CLASS_NAME, "onDraw", "start: " + getWidth() + "/" + getHeight());
        pCanvas.drawColor(Color.BLACK);

        // get device orientation
        int orientation = 0;

        WindowManager windowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation;

        // Without a window manager the screen is treated as being in its natural rotation.
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        else {
            rotation = Surface.ROTATION_0;
        }

        // Turns the Surface constant into degrees; ROTATION_0 and any other value keep 0.
        switch (rotation) {
        case Surface.ROTATION_90:
            orientation = 90;
            break;
        case Surface.ROTATION_180:
            orientation = 180;
            break;
        case Surface.ROTATION_270:
            orientation = 270;
            break;
        default:
        }

        Logger.trace(CLASS_NAME, "onDraw", "orientation: " + orientation);

        // get compass direction
        float azi = GpsData.getInstance().getDirection();

        // NaN means there is no reading yet, so the rose is drawn as if the device faced north.
        if (Float.isNaN(azi)) {
            azi = 0;
        }
        Logger.debug(CLASS_NAME, "onDraw", "azi: " + azi);

        // rotate plot but only if we have good data

        // rotate to compass direction
        if (orientation != 0 || (!Float.isNaN(azi) && azi != 0)) {
            // Worked example: azi 90 (facing east) with orientation 0 gives (360 - 90) % 360 - 0 =
            // 270, so north, drawn at the top, ends up on the left. Azi 0 with orientation 90
            // gives 0 - 90 = -90.
            float rotate = (360 - azi) % 360 - orientation;
            // The pivot is the view centre, because the canvas has not been moved yet; the
            // translate below makes (0,0) that same centre.
            pCanvas.rotate(rotate, getWidth() / 2, getHeight() / 2);
        }

        // move to centre
        pCanvas.translate(getWidth() / 2, getHeight() / 2);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setTextAlign(Align.LEFT);

        paint.setStrokeWidth(1);

        // Every size follows the radius. Example: a 400x600 view gives min(200,300) * 0.9 = 180,
        // posLen 120, posWidth 6 and textSize 20.
        int radius = (int) (Math.min(getWidth() / 2, getHeight() / 2) * 0.9);
        int posLen = radius / 3 * 2;
        int posWidth = radius / 30;
        int textSize = radius / 9;

        Logger.trace(CLASS_NAME, "onDraw", "radius: " + radius);

        // Position indicator
        pCanvas.save();
        // Eight short needles at 22.5, 67.5, 112.5 … degrees. Each needle is a white half on the
        // right and a grey half on the left; negative y points up on the canvas.
        pCanvas.rotate(22.5f);
        for (int i = 0; i < 8; i++) {

            paint.setColor(Color.WHITE);
            Path path = new Path();
            path.moveTo(0, -posLen);
            path.lineTo(0, 0);
            path.lineTo(posWidth * 2, -posWidth * 2);
            pCanvas.drawPath(path, paint);

            paint.setColor(Color.GRAY);
            path = new Path();
            path.moveTo(0, -posLen);
            path.lineTo(0, 0);
            path.lineTo(-posWidth * 2, -posWidth * 2);
            pCanvas.drawPath(path, paint);

            pCanvas.rotate(45f);
        }
        pCanvas.restore();

        // TODO: some dots would be fine
        pCanvas.save();
        // Four long needles at 45, 135, 225 and 315 degrees, as long as the radius and three
        // posWidth wide on each side.
        pCanvas.rotate(45f);
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.WHITE);
            Path path = new Path();
            path.moveTo(0, -radius);
            path.lineTo(0, 0);
            path.lineTo(posWidth * 3, -posWidth * 3);
            pCanvas.drawPath(path, paint);

            paint.setColor(Color.GRAY);
            path = new Path();
            path.moveTo(0, -radius);
            path.lineTo(0, 0);
            path.lineTo(-posWidth * 3, -posWidth * 3);
            pCanvas.drawPath(path, paint);

            pCanvas.rotate(90f);
        }
        pCanvas.restore();

        pCanvas.save();
        // Four cardinal needles with no start offset: i = 0 points up and is red, and each 90
        // degree turn gives E, S and W in clockwise order.
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.WHITE);
            if (i == 0) {
                paint.setColor(Color.RED);
            }
            Path path = new Path();
            path.moveTo(0, -radius);
            path.lineTo(0, 0);
            path.lineTo(posWidth * 3, -posWidth * 3);
            pCanvas.drawPath(path, paint);

            paint.setColor(Color.GRAY);
            path = new Path();
            path.moveTo(0, -radius);
            path.lineTo(0, 0);
            path.lineTo(-posWidth * 3, -posWidth * 3);
            pCanvas.drawPath(path, paint);

            // These text settings stay on the paint, so the overlay texts drawn after
            // restoreToCount are centred and use the same size.
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(textSize);

            paint.setColor(Color.WHITE);
            // label of the cardinal direction
            switch (i) {
            case 0:
                // The baseline sits at the needle tip, so the letter is drawn just beyond the end
                // of the needle.
                pCanvas.drawText("N", 0, -radius, paint);
                break;
            case 1:
                pCanvas.drawText("E", 0, -radius, paint);
                break;
            case 2:
                pCanvas.drawText("S", 0, -radius, paint);
                break;
            case 3:
                pCanvas.drawText("W", 0, -radius, paint);
                break;
            }

            pCanvas.rotate(90f);
        }
        pCanvas.restore();

        // Drawn while the canvas is still rotated, so the pointer turns with the rose. dir is used
        // as radians, clockwise from north.
        if (ConfigurationAndroid.getInstance().getBooleanValue("posfinder.active", false)) {
            Position destPos = MapDataAndroid.getInstance().getDestinationPosition();

            // what direction?
            double dir = CoordinateCalculator.bearingAndroid(GpsData.getInstance().getLatitude(),
                    GpsData.getInstance().getLongitude(), destPos.getLatitude(), destPos.getLongitude());
            Logger.trace(CLASS_NAME, "onDraw", "dir: " + Math.toDegrees(dir));

            // Roughly 1% of the shorter view side; the stroke below is two pixels wider than that.
            int pointSize = (Math.min(getWidth(), getHeight()) / 100);

            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(pointSize + 2);

            // Example: dir = π/2 gives finalX = 0.9 * radius and finalY ≈ 0, which is the east
            // needle of the rose.
            float finalX = (float) (Math.sin(dir) * (radius * 0.9));
            float finalY = -(float) (Math.cos(dir) * (radius * 0.9));

            // The intervals alternate between on and off: 5 drawn, 10 gap, 12 drawn, 14 gap. The
            // effect is removed afterwards so that the cross is drawn solid.
            paint.setPathEffect(new DashPathEffect(new float[] { 5, 10, 12, 14 }, 0));
            pCanvas.drawLine(0, 0, finalX, finalY, paint);
            paint.setPathEffect(null);

            // The two diagonals of half size radius/10 form an X at the end of the line.
            pCanvas.drawLine(finalX - radius / 10, finalY - radius / 10, finalX + radius / 10, finalY + radius / 10,
                    paint);
            pCanvas.drawLine(finalX + radius / 10, finalY - radius / 10, finalX - radius / 10, finalY + radius / 10,
                    paint);
        }

        // From here on, drawing uses unrotated view coordinates.
        pCanvas.restoreToCount(cookie);

        if (text != null) {

            // The five seconds count from the first frame that draws the text, not from when the
            // text was set.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            // Example: with the first draw at t = 1000, the text shows until t = 5999. The first
            // frame at or after 6000 clears it and draws nothing.
            if (startTime + 5000 > System.currentTimeMillis()) {
                paint.setColor(Color.WHITE);
                // the destination pointer may have left a thick stroke
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(1);
                // Centred horizontally because of Align.CENTER set earlier, with its baseline one
                // text height below the top.
                pCanvas.drawText(text, pCanvas.getWidth() / 2, textSize, paint);
            } else {
                text = null;
                startTime = 0;
            }
        }

        // Four direction values with one decimal each, separated by "/", on the second text row.
        Boolean developer =  ConfigurationAndroid.getInstance().getBooleanValue("developer", false);

        if (developer) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            DecimalFormat dim = new DecimalFormat("0.0");
            pCanvas.drawText(
                    dim.format(GpsData.getInstance().getGPSDirection()) + "/" +
                            dim.format(GpsData.getInstance().getCompassDirection()) + "/"
                            + dim.format(GpsData.getInstance().getCompassFilterDirection()) + "/"
                            + dim.format(GpsData.getInstance().getCompassOldDirection()), pCanvas.getWidth() / 2,
                    textSize * 2, paint);
        }

        if (ConfigurationAndroid.getInstance().getBooleanValue("posfinder.active", false)) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);

            Position lPos = MapDataAndroid.getInstance().getDestinationPosition();

            double dist = CoordinateCalculator.distanceAndroid(GpsData
                    .getInstance().getLatitude(), GpsData.getInstance()
                    .getLongitude(), lPos.getLatitude(), lPos.getLongitude());

            // The int cast truncates, so 123.9 is shown as "123m". The baseline is one text height
            // above the bottom edge.
            pCanvas.drawText(((int) dist) + "m", getWidth() / 2, getHeight() - textSize, paint);
        }

        Logger.trace(CLASS_NAME, "onDraw", "finished");
    }
}
