/*
 * A LinearLayout whose visibility follows a boolean configuration value named by the dependsConfig
 * XML attribute. The value is read at inflation and again on every getVisibility call, so a later
 * configuration change shows or hides it the next time visibility is queried.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

public class AtorLinearLayout extends LinearLayout {

    private static final String CLASS_NAME = AtorLinearLayout.class.getName();

    /**
     * Null when built from code or when the attribute is absent, and then visibility is never
     * forced.
     */
    private String configName = null;

    public AtorLinearLayout(final Context pContext) {
        super(pContext);
    }

    public AtorLinearLayout(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
        parseAtorAttributes(pContext, pAttrs);
    }

    private void parseAtorAttributes(final Context pContext, final AttributeSet pAttrs) {
        final TypedArray attributes = pContext.obtainStyledAttributes(pAttrs, R.styleable.AtorLinearLayout);
        configName = attributes.getString(R.styleable.AtorLinearLayout_dependsConfig);
        Logger.debug(CLASS_NAME, "parseAttributes", "config: " + configName);
        if (configName != null) {
            // A key missing from the configuration defaults to true, which keeps the layout
            // visible.
            if (!ConfigurationAndroid.getInstance().getBooleanValue(configName, true)) {
                setVisibility(View.GONE);
            }
        }
        // The TypedArray must be recycled once its values are read.
        attributes.recycle();
    }

    @Override
    public int getVisibility() {
        // Querying visibility may change it as a side effect.
        if (configName != null) {
            if (ConfigurationAndroid.getInstance().getBooleanValue(configName, true)) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
        return super.getVisibility();
    }
}
