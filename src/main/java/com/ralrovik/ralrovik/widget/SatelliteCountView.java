/*
 * Shows the satellite count as a bar chart behind the TextView's own text. Each draw reads the
 * used and total counts from GpsData, fills a black-red background, and draws one equal column per
 * satellite: green for used ones, yellow for the rest, each with a grey outline. It then sets the
 * text to "used/total" and lets TextView draw it on top. A broadcast receiver, registered only
 * while the view is attached to a window, triggers a redraw on each
 * "com.ralrovik.data.nmea.sat.change" broadcast.
 */
package com.ralrovik.ralrovik.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.libator.Logger;

public class SatelliteCountView extends TextView {

    private static final String CLASS_NAME = SatelliteCountView.class.getName();

    public SatelliteCountView(final Context context) {
        super(context);
        init(context);
    }

    public SatelliteCountView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context pContext) {
    }

    /**
     * Calls invalidate on each matching broadcast so that the next frame reads fresh counts.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            invalidate();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        getContext().registerReceiver(broadcastReceiver, new IntentFilter(
                "com.ralrovik.data.nmea.sat.change"));
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            getContext().unregisterReceiver(broadcastReceiver);
        } catch (Throwable pE) { // may fail as there will no registered receivers
        }
        super.onDetachedFromWindow();
    }

    /**
     * One Paint reused for every frame; its shader, style and stroke change between the drawing
     * steps.
     */
    private final Paint paint = new Paint();

    @Override
    public void onDraw(final Canvas pCanvas) {
        Logger.trace(CLASS_NAME, "onDraw", "start");

        try {
            int nUsedSats = GpsData.getInstance().getNrSatsUsed();
            int nSats = GpsData.getInstance().getNrSats();

            // make background
            paint.setShader(new LinearGradient(0, 0, 0, getHeight() / 2, Color.BLACK, Color.RED,
                    Shader.TileMode.MIRROR));
            pCanvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            // Guards the division below. With no satellites only the red background and "0/0" are
            // drawn.
            if (nSats > 0) {
                // Example: 200 px wide with 8 satellites gives columns 25 px wide; with 5 used,
                // columns 0–4 are green and 5–7 yellow.
                float width = (float) getWidth() / (float) nSats;

                paint.setAntiAlias(false);

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, getHeight() / 2, Color.BLACK, Color.GREEN,
                        Shader.TileMode.MIRROR));
                paint.setStrokeWidth(0);
                for (int s = 0; s < nUsedSats; s++) {
                    pCanvas.drawRect(s * width, 0, (s + 1) * width, getHeight(), paint);
                }
                paint.setShader(new LinearGradient(0, 0, 0, getHeight() / 2, Color.BLACK, Color
                        .YELLOW,
                        Shader.TileMode.MIRROR));
                for (int s = nUsedSats; s < nSats; s++) {
                    pCanvas.drawRect(s * width, 0, (s + 1) * width, getHeight(), paint);
                }
                paint.setShader(null);
                paint.setColor(Color.GRAY);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                for (int s = 0; s < nSats; s++) {
                    pCanvas.drawRect(s * width, 0, (s + 1) * width, getHeight(), paint);
                }
            }

            // make on top of background
            setText("" + nUsedSats + "/" + nSats);
            // Called after the bars so that the TextView text is drawn over them.
            super.onDraw(pCanvas);

        } catch (OutOfMemoryError pE) { // can happen
            // The frame may be left partly drawn; the next invalidate draws it again.
            System.gc();
            Logger.warn(CLASS_NAME, "onDraw", pE);
        } catch (Throwable pE) {
            Logger.warn(CLASS_NAME, "onDraw", pE);
        }
        Logger.trace(CLASS_NAME, "onDraw", "finished");
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // this is needed to keep the size of the widget independent of content ,
        // because we paint the full window
        setText("00/000");
        // Measures with a fixed placeholder so the size does not depend on the counts; onDraw
        // replaces the text before it is drawn.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
