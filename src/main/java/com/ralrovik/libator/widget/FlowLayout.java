/*
 * FlowLayout measures its children and places them in rows, left to right, moving to a new row
 * when the next cell would pass the available width. onMeasure measures each non-GONE child and
 * stores the largest width and height in fields. It then runs the same placement as onLayout,
 * without placing anything, to find the total height. onLayout reads those fields and the
 * children's measured sizes, so it depends on onMeasure having run first. The left padding doubles
 * as the horizontal gap between cells, and the top padding as the vertical gap between rows.
 */
package com.ralrovik.libator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrovik.libator.Logger;

/**
 * Places its childs in rows from left to right, starting a new row when the
 * available width is used up. Each child is centered in a cell of the size of the largest child.
 */
public class FlowLayout extends ViewGroup {
    private static final String CLASS_NAME = com.ralrovik.libator.widget.FlowLayout.class.getName();

    /**
     * The row step used in onMeasure's placement: the cell height plus the top padding.
     */
    private int maxRowHeight = 0;
    /**
     * Set by onMeasure and read by onLayout to size and center every cell.
     */
    private int maxChildWidth = 0;
    private int maxChildHeight = 0;

    /**
     * Both flags are final and true, so each cell takes the largest child's size and the per-child
     * branches below never change the result.
     */
    private final boolean childsHaveSameWidth = true;
    private final boolean childsHaveSameHeight = true;

    public FlowLayout(final Context context) {
        super(context);
    }

    public FlowLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The inner width without horizontal padding; the wrap test in onMeasure compares the
        // cursor against it.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int height = parentHeight - getPaddingTop() - getPaddingBottom();

        Logger.warn(CLASS_NAME, "onMeasure", "width/height: " +
                width + "/" + height + " " +
                widthMeasureSpec + "/" + heightMeasureSpec);

        // xpos and ypos are the running x and y cursor of the simulated placement, starting
        // inside the padding.
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        int childCount = getChildCount();
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Under an AT_MOST parent a child may be at most the inner height; otherwise its height is
        // unconstrained.
        if (heightMode == MeasureSpec.AT_MOST) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }

        // The widest and the tallest child and the row height are recomputed from the current
        // children on each pass.
        maxRowHeight = 0;
        maxChildWidth = 0;
        maxChildHeight = 0;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightSpec);

            int chWidth = child.getMeasuredWidth();
            if (chWidth > maxChildWidth) {
                maxChildWidth = chWidth;
            }

            int chHeight = child.getMeasuredHeight();
            if (chHeight > maxChildHeight) {
                maxChildHeight = chHeight;
            }
        }

        // The second pass places the cells only on paper, to find how many rows they need.
        for (int i = 0; i < childCount; i++) {

            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightSpec);

            int childWidth = child.getMeasuredWidth();
            if (childsHaveSameWidth) {
                childWidth = maxChildWidth;
            }

            maxRowHeight = Math.max(maxRowHeight, child.getMeasuredHeight() + getPaddingTop());
            if (childsHaveSameHeight) {
                maxRowHeight = maxChildHeight + getPaddingTop();
            }

            // With left padding 10, inner width 300 and cells 80 wide, the cursor reads 10, 100,
            // 190 and 280. At 280, 280 + 80 + 10 = 370 is over 300, so the fourth child starts a
            // new row, and a row holds 3 cells.
            if (xpos + childWidth + getPaddingLeft() > width) {
                xpos = getPaddingLeft();
                ypos += maxRowHeight;
            }

            xpos += childWidth + getPaddingLeft();
        }
        // With no visible children the row height stays 0, so the total is just the top padding.
        int totalHeight = ypos + maxRowHeight;

        // with AT_MOST the available height is the upper limit
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST || totalHeight < height) {
            height = totalHeight;
        }

        Logger.warn(CLASS_NAME, "onMeasure", "width/height(after): " +
                width + "/" + height + " " +
                widthMeasureSpec + "/" + heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // The width comes from the bounds the parent assigned.
        int width = r - l;

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        for (int cc = 0; cc < getChildCount(); cc++) {
            final View child = getChildAt(cc);

            if (child.getVisibility() == GONE) {
                continue;
            }

            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int childWidth = cw;
            if (childsHaveSameWidth) {
                childWidth = maxChildWidth;
            }

            // The row step here, maxChildHeight plus the top padding, equals onMeasure's
            // maxRowHeight while the flags are true.
            if (xpos + childWidth + getPaddingLeft() > width) {
                xpos = getPaddingLeft();
                ypos += maxChildHeight + getPaddingTop();
            }

            // center the child inside its cell
            int xdiff = (maxChildWidth - cw) / 2;
            int ydiff = (maxChildHeight - ch) / 2;

            // With cells 80 wide and a child 50 wide, xdiff is 15; integer division drops an odd
            // pixel.
            int left = xpos + xdiff;
            int top = ypos + ydiff;

            child.layout(left, top, left + cw, top + ch);

            xpos += childWidth + getPaddingLeft();
        }
    }

}
