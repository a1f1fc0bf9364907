/*
 * Draws a string on a rounded, semi-transparent box in a corner of a canvas's clip area and
 * returns the box height, so callers can stack several values. The shorter overloads fill in
 * defaults step by step: text height 1/12 of the clip height, white text, and a grey background
 * with alpha 150. The text size shrinks in steps of 2 until the box is no wider than half the clip
 * width.
 */
package com.ralrovik.ralrovik.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralrovik.libator.Logger;

public class PaintHelper {
    private static final String CLASS_NAME = PaintHelper.class.getName();
    /**
     * Bit flags, combined for example as ALIGN_BOTTOM | ALIGN_RIGHT. Only ALIGN_BOTTOM and
     * ALIGN_RIGHT are tested; when they are absent, the box goes to the top and left.
     */
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_BOTTOM = 2;
    public static final int ALIGN_LEFT = 8;
    public static final int ALIGN_RIGHT = 16;

    public static int paintLargeValue(final Canvas pCanvas, final String pValue, final int pAlign) {
        return paintLargeValue(pCanvas, pValue, pAlign, 1.0 / 12);
    }

    /**
     * A pTextHeight of up to 1 is a fraction of the clip height; a value above 1 is taken as a
     * size in pixels.
     */
    public static int paintLargeValue(final Canvas pCanvas, final String pValue, final int pAlign, double pTextHeight) {
        return paintLargeValue(pCanvas, pValue, pAlign, pTextHeight, Color.WHITE);
    }

    public static int paintLargeValue(final Canvas pCanvas, final String pValue, final int pAlign, double pTextHeight,
                                      final int pColor) {
        return paintLargeValue(pCanvas, pValue, pAlign, pTextHeight, pColor, Color.argb(150, 75, 75, 75));
    }

    // color ARGB color.parseColor("#AARRGGBB")
    public static int paintLargeValue(final Canvas pCanvas, final String pValue, final int pAlign, double pTextHeight,
                                      final int pColor, final int pBgColor) {
        int width = pCanvas.getWidth(); // get size of view
        int height = pCanvas.getHeight();

        // An empty clip keeps the full canvas width or height, but left and top still come from
        // the clip.
        Rect clip = pCanvas.getClipBounds(); // get size of clip (if smaller, else we paint outside)
        if (clip.left < clip.right) {
            width = clip.right - clip.left;
        }
        if (clip.top < clip.bottom) {
            height = clip.bottom - clip.top;
        }

        // Example: a clip 600 high with 1/12 gives textSize 50 and padding 16.
        int textSize = (int) (height * pTextHeight);

        if (pTextHeight > 1) { // ok, call with fixed size
            textSize = (int) pTextHeight;
        }

        int padding = textSize / 3;

        Paint bgPaint = new Paint();
        bgPaint.setTextSize(textSize);

        bgPaint.setColor(pBgColor);

        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Rect bounds = new Rect();

        bgPaint.getTextBounds(pValue, 0, pValue.length(), bounds);

        int w = bounds.width() + padding * 2;
        // For now h holds only the padding; the text height is added after shrinking, at the final
        // size.
        int h = padding * 2;

        // Padding stays at the value from the starting size, so only the text shrinks. The loop
        // stops at size 1 or below even if the box is still too wide.
        while (textSize > 1 && w > width / 2) {
            textSize -= 2;
            bgPaint.setTextSize(textSize);
            bgPaint.getTextBounds(pValue, 0, pValue.length(), bounds);
            w = bounds.width() + padding * 2;
        }

        Logger.debug(CLASS_NAME, "paintLargeValue", "size of text: " + pValue + " " + height + " -> " + textSize + " -> " +
                bounds.width() + "/" + bounds.height());

        h += bounds.height();

        // The box is placed inside the clip area, which need not start at the origin.
        int left = clip.left;
        if ((pAlign & ALIGN_RIGHT) != 0) {
            // Right alignment puts the box's right edge on the clip's right edge.
            left = clip.left + width - w;
        }

        int top = clip.top;
        if ((pAlign & ALIGN_BOTTOM) != 0) {
            top = clip.top + height - h;
        }

        RectF box = new RectF();
        box.set(left, top, w + left, h + top);

        pCanvas.drawRoundRect(box, padding, padding, bgPaint);

        bgPaint.setColor(pColor);
        // The baseline lies one padding above the bottom of the box.
        pCanvas.drawText(pValue, left + padding, h + top - padding, bgPaint);

        // The box height: final text bounds height plus twice the padding.
        return h;
    }
}
