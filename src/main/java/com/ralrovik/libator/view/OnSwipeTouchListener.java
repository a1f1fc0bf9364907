package com.ralrovik.libator.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft or onSwipeRight when a touch ends more than SWIPE_THRESHOLD pixels to the
 * left or right of where it started, and moved more sideways than up or down.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;

    private float startX = 0;
    private float startY = 0;

    public OnSwipeTouchListener() {
    }

    @Override
    public boolean onTouch(final View pView, final MotionEvent pEvent) {
        switch (pEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = pEvent.getX();
                startY = pEvent.getY();
                return true;
            case MotionEvent.ACTION_UP:
                final float diffX = pEvent.getX() - startX;
                final float diffY = pEvent.getY() - startY;
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        return onSwipeRight();
                    }
                    return onSwipeLeft();
                }
                return false;
            default:
                return true;
        }
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }
}
