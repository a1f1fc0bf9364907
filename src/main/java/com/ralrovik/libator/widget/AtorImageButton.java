/*
 * Shows an icon as a square image button: the foreground bitmap is composited over a normal or
 * pressed background bitmap, an optional color fill and a colored border, and the result becomes
 * the view's background drawable. Bitmaps come from PNGs under a themes path on the class path,
 * chosen by the configured icon set, or from app drawables looked up by name when that set is a
 * default one or the theme file cannot be loaded. Setters and touch state changes only set
 * hasChanged, and onDraw rebuilds the composite when that flag is set and an icon exists. The size
 * comes from fixedSize, set by the size or scaleToFontsize XML attributes, or else from the
 * configured icon size.
 */
package com.ralrovik.libator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralrovik.libator.ConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AtorImageButton extends AppCompatTextView implements ConfigKeys {
    private static final String CLASS_NAME = AtorImageButton.class.getCanonicalName();

    /**
     * Foreground bitmap; while it is null onDraw skips the rebuild entirely, and when present it
     * is drawn scaled on top of every other layer.
     */
    private Bitmap icon = null;
    /**
     * Null until setBackgroundColor is called; once set, onDraw fills the composite with it and
     * frames the composite with a border of the same color.
     */
    private Integer backgroundColor = null;
    /**
     * Normal background layer; the pressed variant below is used instead only while isPressed is
     * true and that variant is non-null.
     */
    private Bitmap iconBackground = null;
    private Bitmap iconBackgroundPressed = null;
    /**
     * Dirty flag: set by changes to the icon, backgrounds, color or press state, cleared by onDraw
     * just before rebuilding, and set again if that rebuild throws.
     */
    private boolean hasChanged = false;
    /**
     * Pressed look, set by touch-down and cleared by touch-up, by moving to the edges, by
     * ACTION_OUTSIDE or when the long-press timeout runs out.
     */
    private boolean isPressed = false;
    private String iconName = null;
    /**
     * Boolean configuration key from the dependsConfig attribute; when non-null, getVisibility
     * re-reads it on every call.
     */
    private String configName = null;

    /**
     * -1 means no fixed size; a positive value from the size or scaleToFontsize attributes
     * overrides the configured icon size in setSize, getSizeInternal and onMeasure.
     */
    private int fixedSize = -1;
    /**
     * Reused for the border stroke so a rebuild does not allocate a new Paint.
     */
    private final Paint backgroundBorderPaint = new Paint();


    public AtorImageButton(final Context context) {
        super(context);
        init();
    }

    public AtorImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
        // Runs after init so a size from the attributes replaces the configured size that init
        // applied; fixedSize is still -1 while init runs.
        parseAttributes(context, attrs);
    }

    public AtorImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
        parseAttributes(context, attrs);
    }

    /**
     * Loads the icon and the theme background right away instead of waiting for onDraw; init then
     * applies the configured size.
     */
    public AtorImageButton(final Context context, final String pIconName) {
        super(context);
        setIconName(pIconName);
        setDefaultBackground();
        init();
    }

    private void init() {
        setSize(getSizeInternal());
        // Calls super directly so backgroundColor stays null, which keeps the color fill and
        // border out of the composite.
        super.setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        setLongClickable(true);
    }

    /**
     * True means icons and backgrounds come from app drawables instead of the theme folder.
     */
    private boolean isDefaultIconSet(final String pSetName) {
        return "RalroVik".equals(pSetName) || "NONE_VALUE".equals(pSetName);
    }

    /**
     * For a non-default icon set this first tries the theme PNG, then falls back to an app
     * drawable with the full name; for a default set it goes straight to the drawable. Example:
     * name "b_play96" with set "dark" tries "/themes/dark/icons/b_play.png" (the separator is '/'
     * on Android), and on failure the drawable "b_play96". A null name leaves icon untouched but
     * still marks the view changed.
     */
    public void setIconName(final String pIconName) {
        iconName = pIconName;
        if (pIconName != null) {
            final String iconSet = Configuration.getInstance().getValue(CONFIG_ICONSET, CONFIG_ICONSET_DEFAULT_VALUE);
            if (!isDefaultIconSet(iconSet)) {
                InputStream is = null;
                // Cleared first so a failed theme load shows up as null in the check below rather
                // than keeping the old icon.
                icon = null;
                String themeIconName = iconName;
                // The 96 suffix is stripped only for the theme file name; the drawable fallback
                // keeps it.
                if (themeIconName.endsWith("96")) {
                    themeIconName = themeIconName.substring(0, themeIconName.length() - 2);
                }
                final String resourceName = File.separatorChar + "themes" + File.separatorChar + iconSet + File.separatorChar + "icons" + File.separatorChar + themeIconName + ".png";
                Logger.debug(CLASS_NAME, "setIconName", "try to load icon: " + resourceName);
                // Any Throwable from the lookup is logged and treated like a missing file, which
                // leads to the drawable fallback.
                try {
                    is = getClass().getResourceAsStream(resourceName);
                } catch (final Throwable t) {
                    Logger.warn(CLASS_NAME, "setIconName", t.toString());
                }
                if (is != null) {
                    // The try-with-resources closes the stream; decodeStream returns null for data
                    // it cannot decode, which also sends control to the drawable fallback.
                    try (InputStream stream = is) {
                        icon = BitmapFactory.decodeStream(stream);
                    } catch (final IOException e) {
                        Logger.warn(CLASS_NAME, "setIconName", e.toString());
                    }
                } else {
                    Logger.warn(CLASS_NAME, "setIconName", "icon not found: " + themeIconName + " set: " + iconSet + " " + resourceName);
                }
            }
            if ((icon == null) || isDefaultIconSet(iconSet)) {
                // getIdentifier returns 0 when no drawable has that name; icon then keeps its
                // value, which for a default set can be a previously loaded icon.
                final int id = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                Logger.debug(CLASS_NAME, "setIconName", "id: " + id);
                if (id != 0) {
                    icon = BitmapFactory.decodeResource(getResources(), id);
                } else {
                    Logger.warn(CLASS_NAME, "setIconName", "id not found for: " + iconName);
                }
            }
        }
        hasChanged = true;
    }

    /**
     * Replaces the icon with a bitmap made from pDrawable, which must not be null.
     */
    public void setIcon(final Drawable pDrawable) {
        icon = drawableToBitmap(pDrawable);
        hasChanged = true;
    }

    /**
     * A BitmapDrawable that holds a bitmap hands back that bitmap directly. Any other drawable is
     * rendered into a new ARGB bitmap at its intrinsic size. Drawables that report no intrinsic
     * size, such as a color drawable returning -1, get a 1x1 bitmap holding their color.
     */
    private static Bitmap drawableToBitmap(final Drawable pDrawable) {
        if (pDrawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) pDrawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (pDrawable.getIntrinsicWidth() <= 0 || pDrawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(pDrawable.getIntrinsicWidth(), pDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // Overwrites the drawable's bounds so it fills the whole bitmap; anyone else holding the
        // drawable sees the changed bounds.
        pDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        pDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Loads the normal and pressed backgrounds from the theme folder as b_background.png and
     * b_background_pressed.png. If either is missing, or the set is a default one, both are
     * replaced by the app drawables b_background_green96 and b_background_green_pressed96 where
     * those exist. A drawable that is not found leaves its field as it was.
     */
    private void setDefaultBackground() {
        final String iconSet = Configuration.getInstance().getValue(CONFIG_ICONSET, CONFIG_ICONSET_DEFAULT_VALUE);
        if (!isDefaultIconSet(iconSet)) {
            InputStream is = null;
            final String resourceName = File.separatorChar + "themes" + File.separatorChar + iconSet + File.separatorChar + "icons" + File.separatorChar + "b_background.png";
            Logger.debug(CLASS_NAME, "setDefaultBackground", "resource: " + resourceName);
            try {
                is = getClass().getResourceAsStream(resourceName);
            } catch (final Throwable t) {
                Logger.warn(CLASS_NAME, "setDefaultBackground", t.toString());
            }
            if (is != null) {
                try (InputStream stream = is) {
                    iconBackground = BitmapFactory.decodeStream(stream);
                } catch (final IOException e) {
                    Logger.warn(CLASS_NAME, "setDefaultBackground", e.toString());
                }
            } else {
                Logger.warn(CLASS_NAME, "setDefaultBackground", "icon not found: b_background.png set: " + iconSet);
            }
            final String resourceName2 = File.separatorChar + "themes" + File.separatorChar + iconSet + File.separatorChar + "icons" + File.separatorChar + "b_background_pressed.png";
            Logger.debug(CLASS_NAME, "setDefaultBackground", "resource: " + resourceName2);
            // is is reused here; the first stream was already closed by its try-with-resources
            // block.
            try {
                is = getClass().getResourceAsStream(File.separatorChar + "themes" + File.separatorChar + iconSet + File.separatorChar + "icons" + File.separatorChar + "b_background_pressed.png");
            } catch (final Throwable t) {
                Logger.warn(CLASS_NAME, "setDefaultBackground", t.toString());
            }
            if (is != null) {
                try (InputStream stream = is) {
                    iconBackgroundPressed = BitmapFactory.decodeStream(stream);
                } catch (final IOException e) {
                    Logger.warn(CLASS_NAME, "setDefaultBackground", e.toString());
                }
            } else {
                Logger.warn(CLASS_NAME, "setDefaultBackground", "icon not found: b_background_pressed.png set: " + iconSet);
            }
        }
        if ((iconBackground == null) || (iconBackgroundPressed == null) || isDefaultIconSet(iconSet)) {
            final int id = getResources().getIdentifier("b_background_green96", "drawable", getContext().getPackageName());
            Logger.debug(CLASS_NAME, "setDefaultBackground", "id: " + id);
            if (id != 0) {
                iconBackground = BitmapFactory.decodeResource(getResources(), id);
                hasChanged = true;
            } else {
                Logger.warn(CLASS_NAME, "setDefaultBackground", "id not found for: b_background_green96");
            }
            final int id2 = getResources().getIdentifier("b_background_green_pressed96", "drawable", getContext().getPackageName());
            Logger.debug(CLASS_NAME, "setDefaultBackground", "id: " + id2);
            if (id2 != 0) {
                iconBackgroundPressed = BitmapFactory.decodeResource(getResources(), id2);
                hasChanged = true;
            } else {
                Logger.warn(CLASS_NAME, "setDefaultBackground", "id not found for: b_background_green_pressed96");
            }
        }
        // Marks the view changed even when nothing could be loaded. Because onDraw calls this
        // after clearing hasChanged, the following draw rebuilds the composite once more.
        hasChanged = true;
    }

    /**
     * Reads only the attributes present in the XML, in the TypedArray's index order. When both
     * size and scaleToFontsize appear, the one handled last sets fixedSize. Background attributes
     * accept drawable names only and skip the theme folder.
     */
    private void parseAttributes(final Context pContext, final AttributeSet pAttributes) {
        final TypedArray a = pContext.obtainStyledAttributes(pAttributes, R.styleable.AtorImageButton);

        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            final int attr = a.getIndex(i);

            if (attr == R.styleable.AtorImageButton_iconForeground) {
                final String icon = a.getString(attr);
                setIconName(icon);
            } else if (attr == R.styleable.AtorImageButton_iconBackground) {
                final String icon = a.getString(attr);
                if (icon != null) {
                    final int id = getResources().getIdentifier(icon, "drawable", pContext.getPackageName());
                    Logger.debug(CLASS_NAME, "parseAttributes", "id: " + id);
                    if (id != 0) {
                        iconBackground = BitmapFactory.decodeResource(getResources(), id);
                        hasChanged = true;
                    } else {
                        Logger.warn(CLASS_NAME, "parseAttributes", "id not found for: " + icon);
                    }
                }
            } else if (attr == R.styleable.AtorImageButton_iconBackgroundPressed) {
                final String icon = a.getString(attr);
                if (icon != null) {
                    final int id = getResources().getIdentifier(icon, "drawable", pContext.getPackageName());
                    Logger.debug(CLASS_NAME, "parseAttributes", "id: " + id);
                    if (id != 0) {
                        iconBackgroundPressed = BitmapFactory.decodeResource(getResources(), id);
                        hasChanged = true;
                    } else {
                        Logger.warn(CLASS_NAME, "parseAttributes", "id not found for: " + icon);
                    }
                }
            } else if (attr == R.styleable.AtorImageButton_dependsConfig) {
                configName = a.getString(attr);
                if (configName != null) {
                    // The default true means a key missing from the configuration leaves the
                    // button visible.
                    if (!Configuration.getInstance().getBooleanValue(configName, true)) {
                        setVisibility(View.GONE);
                    }
                }
            } else if (attr == R.styleable.AtorImageButton_size) {
                final int resSize = a.getDimensionPixelSize(attr, 20);
                Logger.debug(CLASS_NAME, "parseAttributes", "fixedSize: " + resSize);
                fixedSize = resSize;
                setSize(fixedSize);
            } else if (attr == R.styleable.AtorImageButton_scaleToFontsize) {
                final float scale = a.getFloat(attr, 1.0f);
                Logger.debug(CLASS_NAME, "parseAttributes", "scaleToFontsize: " + scale);
                final float userScale = Configuration.getInstance().getFloatValue(CONFIG_FONTSCALE, CONFIG_FONTSCALE_DEFAULT_VALUE);
                // getFontMetricsInt(null) returns the font's line spacing in pixels, which is
                // multiplied by the attribute scale and the user font scale. Example: spacing 40,
                // scale 1.5 and user scale 1.2 give (int) 72.0 = 72 pixels.
                final int fontsize = (int) (getPaint().getFontMetricsInt(null) * scale * userScale);
                Logger.debug(CLASS_NAME, "parseAttributes", "fontsize: " + fontsize);
                fixedSize = fontsize;
                setSize(fixedSize);
            }
        }
        hasChanged = true;
        // The TypedArray goes back to its pool here and must not be read afterwards.
        a.recycle();
    }

    /**
     * Pins width and height to the icon size plus padding by giving minimum and maximum the same
     * value, and a positive fixedSize wins over pSize. Example: fixedSize 48 with 4 px padding on
     * every side gives a 56 x 56 box.
     */
    private void setSize(final int pSize) {
        int iconSize = pSize;
        if (fixedSize > 0) {
            iconSize = fixedSize;
        }
        setMinimumWidth(getPaddingLeft() + iconSize + getPaddingRight());
        setMinimumHeight(getPaddingTop() + iconSize + getPaddingBottom());
        setMaxWidth(getPaddingLeft() + iconSize + getPaddingRight());
        setMaxHeight(iconSize + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Re-applies the dependsConfig rule on every query, so a configuration change shows or hides
     * the button the next time its visibility is read; without configName this just returns the
     * current state.
     */
    @Override
    public int getVisibility() {
        if (configName != null) {
            if (Configuration.getInstance().getBooleanValue(configName, true)) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
        return super.getVisibility();
    }


    public void setImageBitmap(final Bitmap pIcon, final boolean pIgnorePadding) {
        // A null bitmap is rejected with a warning instead of becoming an empty background.
        if (pIcon == null) {
            Logger.warn(CLASS_NAME, "setImageBitmap", "no Icon");
            return;
        }
        setImageBitmap(pIcon);
    }

    /**
     * Installs pIcon as the background drawable, so the composite is stretched to the view's
     * bounds and drawn under the text. setBackground only exists from API 16, so older devices use
     * the deprecated setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    public void setImageBitmap(final Bitmap pIcon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(new BitmapDrawable(pIcon));
        } else {
            setBackground(new BitmapDrawable(pIcon));
        }
    }

    /**
     * The color is stored for the composite and also applied at once; the next composite installed
     * by setImageBitmap replaces this plain color background.
     */
    @Override
    public void setBackgroundColor(final int pColor) {
        backgroundColor = pColor;
        super.setBackgroundColor(pColor);
        hasChanged = true;
    }

    /**
     * Scales to a square of getSizeInternal with filtering, so non-square sources are stretched; a
     * bitmap that already has that size is returned as is. Example: a 96 x 96 background at size
     * 48 is halved.
     */
    private Bitmap scaleBitmap(final Bitmap pBitmap) {
        if (pBitmap == null) {
            return null;
        }
        final int size = getSizeInternal();
        Bitmap bitmap;
        if (pBitmap.getWidth() != size || pBitmap.getHeight() != size) {
            bitmap = Bitmap.createScaledBitmap(pBitmap, size, size, true);
        } else {
            bitmap = pBitmap;
        }
        return bitmap;
    }

    private int getSizeInternal() {
        int size = fixedSize;
        if (size > 0) {
            return size;
        }
        // The configured size is stored as a long and narrowed to int.
        size = (int) Configuration.getInstance().getLongValue(CONFIG_ICONSIZE, CONFIG_ICONSIZE_DEFAULT_VALUE);
        return size;
    }

    /**
     * Rebuilds the composite layer by layer into a new size x size bitmap: color fill, pressed or
     * normal background, a border in the fill color, then the icon. With no background the
     * composite is just a copy of the scaled icon. The result replaces the view background, and
     * super.onDraw then draws the text over it.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        try {
            if (hasChanged && (icon != null)) {
                hasChanged = false;
                // A background that no constructor or attribute supplied is loaded here on first
                // use.
                if (iconBackground == null) {
                    setDefaultBackground();
                    if (backgroundColor != null) {
                        canvas.drawColor(backgroundColor);
                    }
                }
                final int size = getSizeInternal();
                Bitmap bitmap = null;
                if (iconBackground != null) {
                    bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    final Canvas cv = new Canvas(bitmap);
                    if (backgroundColor != null) {
                        cv.drawColor(backgroundColor);
                    }
                    if (isPressed && (iconBackgroundPressed != null)) {
                        cv.drawBitmap(scaleBitmap(iconBackgroundPressed), 0, 0, null);
                    } else {
                        cv.drawBitmap(scaleBitmap(iconBackground), 0, 0, null);
                    }
                    if (backgroundColor != null) {
                        backgroundBorderPaint.setStyle(Paint.Style.STROKE);
                        // The stroke width is a fifth of the size by integer division, e.g. 9 px
                        // for size 48; the stroke is centred on the bitmap edge, so about half of
                        // it lands inside as a frame.
                        backgroundBorderPaint.setStrokeWidth(size / 5);
                        backgroundBorderPaint.setColor(backgroundColor);
                        cv.drawRect(0, 0, size, size, backgroundBorderPaint);
                    }
                }
                if (icon != null) {
                    if (bitmap == null) {
                        bitmap = Bitmap.createBitmap(scaleBitmap(icon));
                    } else {
                        final Canvas cv = new Canvas();
                        cv.setBitmap(bitmap);
                        cv.drawBitmap(scaleBitmap(icon), 0, 0, null);
                    }
                }
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
            }
            super.onDraw(canvas);
        } catch (final Throwable t) {
            // Restores the flag so the next draw tries again after a failure; the error is logged
            // instead of propagating.
            hasChanged = true;
            Logger.warn(CLASS_NAME, "onDraw", t);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                hasChanged = true;
                invalidate();
                // Clears the pressed look after the long-press timeout even if no up event
                // arrives, so a held finger does not keep the pressed background.
                postDelayed(new Runnable() {
                    public void run() {
                        isPressed = false;
                        hasChanged = true;
                        invalidate();
                    }
                }, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_OUTSIDE:
                Logger.debug(CLASS_NAME, "onDraw", "action outside");
                isPressed = false;
                hasChanged = true;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isPressed = false;
                hasChanged = true;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                Logger.debug(CLASS_NAME, "onDraw", "mouse move");
                // A move within 5 px of any edge, or beyond it, counts as leaving the button.
                if ((event.getX() < 5) || (event.getX() > getWidth() - 5) || (event.getY() < 5) || (event.getY() > getHeight() - 5)) {
                    Logger.debug(CLASS_NAME, "onDraw", "moved outside");
                    isPressed = false;
                    hasChanged = true;
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    // traps exceptions thrown while performing the click
    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        } catch (final Throwable t) {
            Logger.warn(CLASS_NAME, "performClick", t);
        }
        // Reached only after an exception; false reports that no click was handled.
        return false;
    }

    public boolean notused_onTouch(final View pView, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                hasChanged = true;
                invalidate();
                postDelayed(new Runnable() {
                    public void run() {
                        isPressed = false;
                        hasChanged = true;
                        invalidate();
                    }
                }, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_OUTSIDE:
                Logger.debug(CLASS_NAME, "onDraw", "action outside");
                isPressed = false;
                hasChanged = true;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isPressed = false;
                hasChanged = true;
                invalidate();
                return false;

            case MotionEvent.ACTION_MOVE:
                Logger.debug(CLASS_NAME, "onDraw", "mouse move");
                if ((event.getX() < 5) || (event.getX() > getWidth() - 5) || (event.getY() < 5) || (event.getY() > getHeight() - 5)) {
                    Logger.debug(CLASS_NAME, "onDraw", "moved outside");
                    isPressed = false;
                    hasChanged = true;
                    invalidate();
                }
                break;

            default:
                super.performClick();
                break;
        }

        return false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (fixedSize > 0) {
            setMeasuredDimension(fixedSize + getPaddingLeft() + getPaddingRight(), fixedSize + getPaddingTop() + getPaddingBottom());
            return;
        }
        if (icon != null) {
            // fixedSize is not positive at this point, so this equals getSizeInternal.
            final int size = (int) Configuration.getInstance().getLongValue(CONFIG_ICONSIZE, CONFIG_ICONSIZE_DEFAULT_VALUE);
            setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
