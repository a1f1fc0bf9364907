/*
 * Text view whose constructors all apply the same setup: a minimum height of the configured icon
 * size plus vertical padding, and the configured user font scale.
 */
package com.ralrovik.libator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.ralrovik.libator.ConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

public class AtorTextView extends TextView implements ConfigKeys {
    private static final String CLASS_NAME = AtorTextView.class.getCanonicalName();

    public AtorTextView(Context context) {
        super(context);
        init();
    }

    public AtorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AtorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AtorTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setMinimumHeight((int) Configuration.getInstance().getLongValue(CONFIG_ICONSIZE, CONFIG_ICONSIZE_DEFAULT_VALUE) + getPaddingTop() + getPaddingBottom());
        final float scale = Configuration.getInstance().getFloatValue(CONFIG_FONTSCALE, CONFIG_FONTSCALE_DEFAULT_VALUE);
        Logger.debug(CLASS_NAME, "init", "scale: " + scale);
        final android.content.res.Configuration config = getResources().getConfiguration();
        // updateConfiguration changes the Resources object of this view's context, so the new font
        // scale also reaches other views and lookups that share those resources, not just this
        // one.
        config.fontScale = scale;
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        getResources().updateConfiguration(config, metrics);
    }
}
