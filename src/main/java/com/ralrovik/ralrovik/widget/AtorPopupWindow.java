package com.ralrovik.ralrovik.widget;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralrovik.libator.Logger;

public class AtorPopupWindow extends PopupWindow {

    private static final String CLASS_NAME = AtorPopupWindow.class.getName();

    public AtorPopupWindow(LinearLayout popupLayout,
                           int width,
                           int height, boolean focusable) {
        super(popupLayout, width, height, focusable);
    }

    @Override
    public void update() {
        super.update();
        Logger.warn(CLASS_NAME, "update", "height: " + getHeight());
    }

    /**
     * On API 24 and later the position is computed by hand. NO_GRAVITY places the popup from the
     * window's top-left corner. Example: anchor top at 200, height 50, yoff 10 gives y 260.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int [] location = new int[2];
            anchor.getLocationInWindow(location);
            Logger.warn(CLASS_NAME, "showAsDropDown", "height: " + location[1]);
            showAtLocation(anchor, Gravity.NO_GRAVITY, xoff, location[1] + anchor.getHeight() + yoff);
        } else {
            super.showAsDropDown(anchor, xoff, yoff);
        }
    }
}
