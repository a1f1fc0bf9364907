package com.ralrovik.libator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralrovik.libator.Logger;

/**
<pre>
The FlowGridLayout is a ViewGroup subclass used to fill its childs in a grid, where each cell will have max(child) as size.  This 
* layout ajust the number of columns (so the number of rows) depending on the available width.  The reason why the 
* layout is calles "flow" is because the rows will be filled before adding a new row.
* </pre>
*/
public class FlowGridLayout extends ViewGroup {
    private static final String CLASS_NAME = com.ralrovik.libator.widget.FlowGridLayout.class.getName();

    private int maxChildWidth = 0;
    private int maxChildHeight = 0;
    private int elementsPerRow = 0;

    public FlowGridLayout(final Context context) {
        super(context);
    }

    public FlowGridLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The measured size set by this call is always replaced by the setMeasuredDimension call
        // at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int height = parentHeight - getPaddingTop() - getPaddingBottom();

        Logger.debug(CLASS_NAME, "onMeasure", "before width/height: " +
                width + "/" + height + " " +
                widthMeasureSpec + "/" + heightMeasureSpec + " " +
                getPaddingLeft() + "/" + getPaddingRight());


        int childCount = getChildCount();

        // Child height is unbounded unless the parent gives an AT_MOST limit; an EXACTLY height is
        // treated like UNSPECIFIED.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }

        // These are reset on each pass so a child that shrank or became GONE no longer widens the
        // cells.
        this.maxChildWidth = 0;
        this.maxChildHeight = 0;
        int visibleChildCount = 0;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            visibleChildCount++;

            // Each child may take up to the full width, so one wide child makes every cell that
            // wide.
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

        // an empty cell width (no visible childs, no padding) would divide by zero
        int cellWidth = maxChildWidth + getPaddingLeft();
        // The left padding also serves as the gap between cells. For example, width 500, widest
        // child 100 and padding 10 give cells of 110, and 500 / 110 = 4 per row.
        elementsPerRow = cellWidth > 0 ? (width / cellWidth) : 1;

        // There is always at least one column, even when a single cell is wider than the view.
        if (elementsPerRow == 0) {
            elementsPerRow = 1;
        }

        // The row count is rounded up, so 9 children at 4 per row need 3 rows. GONE children take
        // no cell.
        int numRows = (visibleChildCount / elementsPerRow);
        if (visibleChildCount % elementsPerRow > 0) {
            numRows++;
        }

        // This is one gap before each cell plus a trailing gap: 4 * 110 + 10 = 450.
        int widthAfter = elementsPerRow * (maxChildWidth + getPaddingLeft()) + getPaddingLeft();
        int heightAfter = numRows * (maxChildHeight + getPaddingTop()) + getPaddingTop();

        Logger.debug(CLASS_NAME, "onMeasure", "after width/height: " +
                widthAfter + "/" + heightAfter + " " +
                elementsPerRow + "/" + numRows);

        // The reported size is never less than the available size, and it grows past it when the
        // grid needs more.
        setMeasuredDimension(Math.max(width, widthAfter), Math.max(height, heightAfter));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        Logger.trace(CLASS_NAME, "onLayout", l + "/" + r + " " + t + "/" + b);

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        int elementCount = 0;
        int row = 0;
        View child;
        int cw;
        int ch;
         for( int cc=0; cc<getChildCount(); cc++) {
             child = getChildAt(cc);

             if (child.getVisibility() == GONE) {
                 continue;
             }

             cw = child.getMeasuredWidth();
             ch = child.getMeasuredHeight();

             // Positions come only from the column and row index, so cells have the same pitch as
             // in onMeasure.
             xpos = (maxChildWidth + getPaddingLeft()) * elementCount + getPaddingLeft();
             ypos = (maxChildHeight + getPaddingTop()) * row + getPaddingTop();

             // center the child inside its cell
             int xdiff = (maxChildWidth - cw) / 2;
             // Integer division rounds an odd difference down, which leaves the extra pixel on the
             // right or bottom.
             int ydiff = (maxChildHeight - ch) / 2;

             xpos = xpos + xdiff;
             ypos = ypos + ydiff;
             child.layout(xpos, ypos, xpos + cw, ypos + ch);
             Logger.trace(CLASS_NAME, "onLayout", "child: " + cc + " " + elementCount + "/" + row + " " + xpos + "/" + ypos);

             elementCount++;

             // A new row starts after elementsPerRow visible children, matching the column count
             // from onMeasure.
             if( elementCount >= elementsPerRow ) {
                 row++;
                 elementCount = 0;
             }
        }
    }
}
