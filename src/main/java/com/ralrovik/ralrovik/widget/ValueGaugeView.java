/*
 * Draws a dial gauge with labelled tick marks over a 270-degree arc, optional marker, minimum and
 * maximum lines, a needle for the current value, a digital readout and an optional information
 * box. Callers set the range, marker, information text and number format through setters, and
 * setValue stores the reading and invalidates the view. onMeasure picks a height of three quarters
 * of the width unless an exact height is given. onDraw works in a canvas translated to the dial
 * centre and maps values to angles through the same factor, degree and startValue it uses to place
 * the ticks, so marker, limits and needle line up with the scale.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;

/**
 * Gauge view which shows a value on a dial together with a digital readout.
 */

public class ValueGaugeView extends View {
    private static final String CLASS_NAME = ValueGaugeView.class.getCanonicalName();
    /**
     * One Paint is reused by every drawing step, so each step sets the colour, style, stroke and
     * alignment it needs; anything it leaves unset carries over from the step before.
     */
    private final Paint paint = new Paint();
    private float minValue = 0.0F;
    /**
     * NaN means no maximum: onDraw then uses a range of 9.9 and draws no maximum line.
     */
    private float maxValue = Float.NaN;
    private float actValue = 0;
    /**
     * NaN hides the yellow marker.
     */
    private float markValue = Float.NaN;
    private String information = null;
    private final DecimalFormat integerFormat = new DecimalFormat("0");
    private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * When null, readings above 50 use integerFormat and all others use decimalFormat.
     */
    private DecimalFormat userFormat = null;

    public ValueGaugeView(Context pContext) {
        super(pContext);
        init(pContext);
    }

    public ValueGaugeView(Context pContext, AttributeSet attrs) {
        super(pContext, attrs);
        init(pContext);
    }

    public void setMinValue(float pMinValue) {
        minValue = pMinValue;
    }

    public void setMaxValue(float pMaxValue) {
        maxValue = pMaxValue;
    }

    public void setMarkerValue(float pValue) {
        markValue = pValue;
    }

    /**
     * Only this setter calls invalidate, so values from the other setters appear at the next
     * redraw.
     */
    public void setValue(float pValue) {
        actValue = pValue;
        invalidate();
    }

    public void setInformation(String pValue) {
        information = pValue;
    }

    public void setFormat(DecimalFormat pFormat) {
        userFormat = pFormat;
    }

    private void init(final Context pContext) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Width is taken from the spec as given. With a width of 400, the height is 300 when
        // unspecified, min(300, 250) = 250 under AT_MOST 250, and the spec height when EXACTLY.
        int chosenHeight = heightMode != MeasureSpec.EXACTLY ? (heightMode == MeasureSpec.AT_MOST ? Math.min(widthSize * 3 / 4, heightSize) : widthSize * 3 / 4) : heightSize;
        setMeasuredDimension(widthSize, chosenHeight);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        Logger.trace(CLASS_NAME, "onDraw", "start");
        try {
            int height = getHeight();
            int width = getWidth();
            int size = width * 3 / 4;

            // Caps the dial height at the same 3:4 ratio onMeasure uses, so a taller view does not
            // stretch the dial.
            if (height > size)
                height = size;

            // For a width of 450, ringSize is 30 and the tick labels are 18 px high.
            int ringSize = width / 15;
            int valueNumberSize = width / 25;

            // Resets the shared paint, since the last draw may have left right alignment, a stroke
            // style or another colour.
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(valueNumberSize);
            paint.setStrokeWidth(0.5f * 20f);

            // Draw background
            canvas.drawColor(Color.BLACK);

            // --- draw gauge value
            canvas.translate(width / 2, 0.6f * height);

            // arrange the number of line and numbers on bar,
            // factor 1 .. max value = 25
            // factor 2 .. max value = 50
            // factor 5 .. max value = 130
            // factor 10 .. max value = 250
            // factor 100 .. max value = 2500
            float valueRange = maxValue - minValue;

            // Ranges below 10 and an unset maximum both fall back to 9.9, which selects factor 1.
            if (Float.isNaN(valueRange) || valueRange < 10)
                valueRange = 9.9F;

            // factor is the value step between ticks and factor2 the step between labelled ticks;
            // every branch below overwrites both.
            int factor = 10;
            int factor2 = 5;

            if (valueRange <= 25) { // factor 1
                factor = 1;
                factor2 = 2;
            }
            else if (valueRange <= 50) { // factor 2
                factor = 2;
                factor2 = 5;
            }
            else if (valueRange <= 130) { // factor 5
                factor = 5;
                factor2 = 10;
            }
            else if (valueRange <= 250) { // factor 10
                factor = 10;
                factor2 = 20;
            }
            else if (valueRange <= 1125) { // factor 50
                factor = 50;
                factor2 = 100;
            }
            else if (valueRange <= 2500) { // factor 100
                factor = 100;
                factor2 = 200;
            }
            else {
                // a power of ten that keeps at most 25 steps
                factor = (int) Math.pow(10, Math.ceil(Math.log10(valueRange / 25)));
                // For a range of 3000, 3000 / 25 = 120, log10 gives 2.08 and ceil gives 3, so
                // factor is 1000 and labels fall every 2000.
                factor2 = factor * 2;
            }

            // draw background bar
            int degree = (int)(270.0F * factor / (((int)(valueRange / factor) + 1) * factor));

            // degree is the angle per tick. For min 0 and max 100, factor is 5, (int)(100 / 5) + 1
            // = 21, and 270 * 5 / 105 = 12.86, which truncates to 12.
            Logger.debug(CLASS_NAME, "onDraw", "degree: " + degree + " factor: " + factor);

            canvas.save();
            canvas.rotate(-135);
            // Rounds the minimum toward zero to a multiple of factor: min 12 with factor 5 gives
            // 10, and min -7 gives -5.
            int startValue = (int)(minValue / factor) * factor;
            int gValue = startValue;

            // With degree 12, g runs 0, 12 … 264, which draws 23 ticks for the values 0 to 110 in
            // steps of 5.
            for (int g = 0; g <= 270; g += degree) {
                int st;

                // if normal value, draw longer line and set over paint
                if ((gValue % factor2) == 0) {
                    // Values that are multiples of factor2 get a wider tick and a number drawn
                    // just inside the ring.
                    st = width / 100;
                    paint.setColor(Color.WHITE);
                    canvas.drawText("" + gValue, 0, -height / 2 + ringSize + valueNumberSize, paint);
                }
                else {
                    st = width / 150;
                    paint.setColor(Color.rgb(200, 200, 200));
                }
                // The canvas is rotated, so every tick is drawn straight up, from radius height /
                // 2 inward by ringSize.
                canvas.drawRect(-st, -height / 2, st, -height / 2 + ringSize, paint);
                gValue += factor;
                canvas.rotate(degree);
            }
            // Undoes the tick rotations but keeps the translation to the dial centre that the
            // steps below rely on.
            canvas.restore();

            int lineWidth = width / 150;

            if (Float.isNaN(markValue) == false) {
                paint.setColor(Color.YELLOW);

                // calculate angle to draw valueGauge
                float v = -1.0F * (markValue - startValue);

                // The angle falls by degree for every factor above startValue, matching the tick
                // spacing; with factor 5 and degree 12, startValue sits at 135 and 50 at 15, and
                // sin and cos of a negative radius place 135 at the lower left.
                float angle = 135 + (v * degree / factor);
                if (Logger.isTraceEnabled(CLASS_NAME))
                    Logger.trace(CLASS_NAME, "onDraw", "angle: " + angle);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);

                // calculate start and end points and draw line
                float x = (float)((-height / 2 - ringSize / 4) * Math.sin(Math.toRadians(angle)));
                // The marker runs from a quarter ring width outside the scale to half a ring width
                // inside it, so it stands out from the limit lines.
                float y = (float)((-height / 2 - ringSize / 4) * Math.cos(Math.toRadians(angle)));
                float x2 = (float)((-height / 2 + ringSize / 2) * Math.sin(Math.toRadians(angle)));
                float y2 = (float)((-height / 2 + ringSize / 2) * Math.cos(Math.toRadians(angle)));
                canvas.drawLine(x, y, x2, y2, paint);
            }

            // A minimum of 0 draws no line; any other minimum is marked at the same radii as the
            // maximum.
            if (Float.isNaN(minValue) == false && minValue != 0) {
                paint.setColor(Color.rgb(255, 100, 80));
                float v = -1.0F * (minValue - startValue);
                float angle = 135 + (v * degree / factor); // calculate angle to draw gauge
                if (Logger.isTraceEnabled(CLASS_NAME))
                    Logger.trace(CLASS_NAME, "onDraw", "angle: " + angle);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);

                float x = (float)((-height / 2) * Math.sin(Math.toRadians(angle)));
                float y = (float)((-height / 2) * Math.cos(Math.toRadians(angle)));
                float x2 = (float)((-height / 2 + ringSize / 2) * Math.sin(Math.toRadians(angle)));
                float y2 = (float)((-height / 2 + ringSize / 2) * Math.cos(Math.toRadians(angle)));
                canvas.drawLine(x, y, x2, y2, paint);
            }

            // Drawn only when a maximum has been set.
            if (Float.isNaN(maxValue) == false) {
                paint.setColor(Color.rgb(255, 100, 80));
                float v = -1.0F * (maxValue - startValue);
                float angle = 135 + (v * degree / factor); // calculate angle to draw gauge
                if (Logger.isTraceEnabled(CLASS_NAME))
                    Logger.trace(CLASS_NAME, "onDraw", "angle: " + angle);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);

                float x = (float)((-height / 2) * Math.sin(Math.toRadians(angle)));
                float y = (float)((-height / 2) * Math.cos(Math.toRadians(angle)));
                float x2 = (float)((-height / 2 + ringSize / 2) * Math.sin(Math.toRadians(angle)));
                float y2 = (float)((-height / 2 + ringSize / 2) * Math.cos(Math.toRadians(angle)));
                canvas.drawLine(x, y, x2, y2, paint);
            }

            // --- draw digital value
            int boxHeight = (int)(1.5f * ringSize);
            // The readout box sits just above the centre, 1.5 ring widths tall and a third of the
            // view wide.
            float boxBottom = -1.2f * ringSize;
            paint.setColor(Color.rgb(180, 180, 180));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(new RectF(-width / 6, boxBottom - boxHeight, width / 6, boxBottom), (boxHeight / 4), (boxHeight / 4), paint);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(boxHeight);

            String s;

            // A user format wins. Otherwise 51.7 shows as 52 and 12.34 as 12.3, and negative
            // readings always get one decimal.
            if (userFormat != null) {
                s = userFormat.format(actValue);
            }
            else if (actValue > 50) {
                s = integerFormat.format(actValue);
            }
            else {
                s = decimalFormat.format(actValue);
            }
            // Uses the centre alignment set at the start, with the baseline an eighth of the box
            // height above its bottom edge.
            canvas.drawText(s, 0, boxBottom - (boxHeight / 8), paint);

            // draw value needle
            float realValue = -1.0F * (actValue - startValue);
            // Same value-to-angle mapping as the marker and limit lines, so the needle points at
            // the matching tick.
            float angle = 135 + (realValue * degree / factor); // calculate angle to draw gauge

            // Draw the center ring
            paint.setColor(Color.GRAY);
            // The gradient reaches black to dark grey over two thirds of ringSize and clamps
            // beyond, so the outer third of the hub is flat grey.
            RadialGradient gradient = new RadialGradient(0, 0, (ringSize * 2) / 3, Color.BLACK, 0xFF505050, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            canvas.drawCircle(0, 0, ringSize, paint);
            // Clears the shader so the needle and boxes drawn after it use plain colours.
            paint.setShader(null);

            paint.setColor(Color.RED);

            if (Logger.isTraceEnabled(CLASS_NAME))
                Logger.trace(CLASS_NAME, "onDraw", "angle: " + angle);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth + 2);

            // The positive radius puts this end on the far side of the centre, giving the needle a
            // tail two ring widths long through the hub.
            double needleStart = ringSize * 2;
            float x = (float)(Math.sin(Math.toRadians(angle)) * needleStart);
            float y = (float)(needleStart * Math.cos(Math.toRadians(angle)));

            float x2 = (float)((-height / 2 + ringSize / 2) * Math.sin(Math.toRadians(angle)));
            float y2 = (float)((-height / 2 + ringSize / 2) * Math.cos(Math.toRadians(angle)));
            // Drawn after the hub and the readout box, so the needle lies on top of both.
            canvas.drawLine(x, y, x2, y2, paint);

            if (information != null) {
                boxHeight = (int)(1.3f * ringSize);
                // The origin is at 0.6 of the height, so 0.4 of the height below it is the bottom
                // edge; the box sits just above it.
                boxBottom = 0.4f * height - boxHeight / 8.0F;
                paint.setColor(Color.rgb(180, 180, 180));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(new RectF(-width / 6, boxBottom - boxHeight, width / 6, boxBottom), (boxHeight / 4), (boxHeight / 4), paint);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(boxHeight);
                paint.setTextAlign(Paint.Align.RIGHT);
                // Right-aligned text ends one corner radius inside the box's right edge; onDraw
                // resets the alignment to centre at the start of every draw.
                canvas.drawText(information, width / 6 - boxHeight / 4, boxBottom - (boxHeight / 8), paint);
            }
        }
        catch (OutOfMemoryError e) {
            // A draw that runs out of memory asks for a garbage collection and logs, leaving the
            // frame partly drawn instead of throwing.
            System.gc();
            Logger.warn(CLASS_NAME, "onDraw", e);
        }
        catch (Throwable e) {
            // Any other failure is logged and not rethrown, so a bad value cannot crash the view
            // hierarchy during drawing.
            Logger.warn(CLASS_NAME, "onDraw", e);
        }
        Logger.trace(CLASS_NAME, "onDraw", "finished");
    }
}
