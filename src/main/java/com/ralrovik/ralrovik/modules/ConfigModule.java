/*
 * Builds and drives a paged settings screen. Each page is a TableLayout filled with rows that read
 * a stored configuration value and write it back when the user changes it. getView inflates the
 * layout once and keeps configLayout. showPage then clears that table and calls the page builder
 * chosen by the zero-based configPage counter. The arrow action buttons and left or right swipes
 * move that counter with wrap-around over nine pages. The public static add helpers each inflate
 * one row layout, fill its title and attach a listener that stores changes; the private overloads
 * of the same names target configLayout. Spinner rows turn the adapter row id back into a stored
 * value through a list index, so each displayed list and the list read in its listener must keep
 * the same order.
 */
package com.ralrovik.ralrovik.modules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.config.BooleanClickListener;
import com.ralrovik.ralrovik.config.FloatClickListener;
import com.ralrovik.ralrovik.config.IntegerClickListener;
import com.ralrovik.ralrovik.config.StringTextWatcher;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.dialog.AtorTrackColorPickerDialog;
import com.ralrovik.ralrovik.dialog.BluetoothLeSelectDialog;
import com.ralrovik.ralrovik.dialog.OpenAndroMapsDownloadDialog;
import com.ralrovik.ralrovik.dialog.PoiDownloadDialog;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.map.Util;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.ralrovik.widget.AtorSpinner;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.view.OnSwipeTouchListener;
import com.ralrovik.libator.widget.AtorImageButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * Implements the module interface used by the activity; the unqualified constants such as
 * CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE come in through the implemented interfaces.
 */
public class ConfigModule implements RalroVikModule, RalroVikConfigKeys, BleConfigKeys {
  private static final String CLASS_NAME = ConfigModule.class.getName();
  /**
   * Zero-based page index for setPage. showPage adds one before its switch, so 6 lands on case 7,
   * which is the POI icon page built by showPagePOI2.
   */
  public static final int PAGE_POI_SELECT = 6;
  static final boolean useItemClickListener = false;
  /**
   * Page count used by the wrap-around arithmetic and by the "n/9" page label. It must match the
   * cases 1 to 9 in showPage, or a reachable index falls into the default toast.
   */
  private final int maxConfigPages = 9;
  /**
   * Root view of the module, inflated once in getView and reused on later calls.
   */
  private View view = null;
  /**
   * Table that every page builder fills. It stays null until getView runs, and showPage does
   * nothing while it is null.
   */
  private TableLayout configLayout = null;
  /**
   * Zero-based index of the page on screen; the page label shows it plus one.
   */
  private int configPage = 0;

  /**
   * Inflates the row with no parent through the activity's inflater and appends it at the end of
   * pLayout; pContext is not read.
   */
  public static void addHeader1(final Context pContext, final TableLayout pLayout,
      final String pText) {
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_header1, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    text.setText(pText);
    pLayout.addView(row);
  }

  /**
   * Same steps as addHeader1 but with the second-level header row layout.
   */
  public static void addHeader2(final Context pContext, final TableLayout pLayout,
      final String pText) {
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_header2, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    text.setText(pText);
    pLayout.addView(row);
  }

  /**
   * Same steps as the header helpers, using the page-number row layout; the private
   * addPagenumber(Context) builds the text it receives.
   */
  public static void addPagenumber(final Context pContext, final TableLayout pLayout,
      final String pText) {
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_pagenumber, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    text.setText(pText);
    pLayout.addView(row);
  }

  /**
   * Overload with no tooltip and a default of false; all four overloads end in the six-argument
   * version.
   */
  public static AtorImageButton addBooleanConfig(final Context pContext, final TableLayout pLayout,
      final Object pDescription, final String pConfigValue) {
    return addBooleanConfig(pContext, pLayout, pDescription, null, pConfigValue, false);
  }

  /**
   * Overload with a tooltip and a default of false.
   */
  public static AtorImageButton addBooleanConfig(final Context pContext, final TableLayout pLayout,
      final Object pDescription, final String pToolTip, final String pConfigValue) {
    return addBooleanConfig(pContext, pLayout, pDescription, pToolTip, pConfigValue, false);
  }

  /**
   * Overload with no tooltip but an explicit default value.
   */
  public static AtorImageButton addBooleanConfig(final Context pContext, final TableLayout pLayout,
      final Object pDescription, final String pConfigValue, final boolean pDefaultValue) {
    return addBooleanConfig(pContext, pLayout, pDescription, null, pConfigValue, pDefaultValue);
  }

  /**
   * Builds one on/off row. The description picks the layout: a String gives a text row, and a
   * Bitmap or a BitmapAndroid gives an image row. In both layouts the toggle is the view with id
   * R.id.button. The returned button lets callers attach more behaviour.
   */
  public static AtorImageButton addBooleanConfig(final Context pContext, final TableLayout pLayout,
      final Object pDescription, final String pToolTip, final String pConfigValue,
      final boolean pDefaultValue) {
    RalroVikFactory.getInstance().getConfig().getBooleanValue(pConfigValue, pDefaultValue);
    TableRow row = null;
    if (pDescription instanceof String) {
      row =
          (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
              .inflate(R.layout.config_tablerow_boolean, null);
      final TextView text = (TextView) row.findViewById(R.id.title);
      final String pureText = (String) pDescription;
      // Normalises the label so it always ends in a colon and a space: "Speech" becomes "Speech:
      // ", and "Speech:" becomes "Speech: " without a second colon.
      if (!pureText.endsWith(":")) {
        text.setText(pureText + ": ");
      } else {
        text.setText(pureText + " ");
      }
    } else if (pDescription instanceof Bitmap) {
      final Bitmap pureImage = (Bitmap) pDescription;
      row =
          (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
              .inflate(R.layout.config_tablerow_boolean_button, null);
      final ImageButton button = (ImageButton) row.findViewById(R.id.image);
      // Icon edge length comes from "ator.iconSize", falling back to 72. The same key is editable
      // on the global page with a default of 72.
      final int imageSize =
          (int) Configuration.getInstance().getLongValue("ator.iconSize", 72L);
      // Scales to a square of imageSize by imageSize, so a 48x32 source is stretched to 72x72 at
      // the default size.
      button.setImageBitmap(Bitmap.createScaledBitmap(pureImage, imageSize, imageSize, true));
      // The image is only a label; making it not clickable leaves taps to the toggle button in the
      // same row.
      button.setClickable(false);
      button.setMinimumWidth(imageSize);
      button.setMinimumHeight(imageSize);
      button.setMaxWidth(imageSize);
      button.setMaxHeight(imageSize);
    } else if (pDescription instanceof BitmapAndroid) {
      // BitmapAndroid wraps an Android bitmap, so it is unwrapped with getAndroidBitmap and then
      // handled exactly like the plain Bitmap case.
      final BitmapAndroid pureImage = (BitmapAndroid) pDescription;
      row =
          (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
              .inflate(R.layout.config_tablerow_boolean_button, null);
      final ImageButton button = (ImageButton) row.findViewById(R.id.image);
      final int imageSize =
          (int) Configuration.getInstance().getLongValue("ator.iconSize", 72L);
      button.setImageBitmap(Bitmap.createScaledBitmap(pureImage.getAndroidBitmap(), imageSize,
          imageSize, true));
      button.setClickable(false);
      button.setMinimumWidth(imageSize);
      button.setMinimumHeight(imageSize);
      button.setMaxWidth(imageSize);
      button.setMaxHeight(imageSize);
    } else {
      Logger.fatal(CLASS_NAME, "addBooleanConfig",
          "unknown type: " + pDescription.getClass().getName());
    }
    final AtorImageButton button = (AtorImageButton) row.findViewById(R.id.button);
    // The listener owns the link between the key and the button; this method only wires it up and
    // never writes the value itself.
    final BooleanClickListener booleanClickListener = new BooleanClickListener(pConfigValue, button);
    button.setOnClickListener(booleanClickListener);
    // Called for every row, so a null tooltip hides the tooltip icon instead of leaving an
    // inactive one.
    addToolTip(row, pToolTip);
    pLayout.addView(row);
    return button;
  }

  /**
   * Works only on layouts that contain an R.id.tooltip view; for other rows the lookup returns
   * null and nothing happens.
   */
  private static void addToolTip(final TableRow pRow, final String tip) {
    final AtorImageButton button = (AtorImageButton) pRow.findViewById(R.id.tooltip);
    if (button != null) {
      if (tip == null) {
        button.setVisibility(View.GONE);
      } else {
        button.setVisibility(View.VISIBLE);
        // A touch listener is used rather than a click listener so the popup can be placed from
        // the touch coordinates of the press.
        button.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(final View v, final MotionEvent event) {
            // Only the press opens a popup, so one tap produces one popup; returning true consumes
            // the rest of that gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              Logger.debug(CLASS_NAME, "onTouch", tip);
              final LinearLayout popupLayout =
                  (LinearLayout) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
                      .inflate(R.layout.config_tooltip_popup, null);
              // The last argument makes the popup focusable, so it takes input while it is open.
              final PopupWindow popupMenu =
                  new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                      ViewGroup.LayoutParams.WRAP_CONTENT, true);
              // A background drawable together with setOutsideTouchable lets a touch outside the
              // popup close it.
              popupMenu.setBackgroundDrawable(new BitmapDrawable());
              popupMenu.setOutsideTouchable(true);
              final TextView text = (TextView) popupLayout.findViewById(R.id.tooltiptext);
              text.setText(tip);
              // Tapping the tooltip text itself also closes the popup.
              text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  popupMenu.dismiss();
                }
              });
              // Shown centred on the window and shifted by the touch point, taken from the event
              // relative to the touched icon.
              popupMenu.showAtLocation(v, Gravity.CENTER, (int) event.getX(), (int) event.getY());
              return true;
            }
            // Moves and releases fall through as not handled.
            return false;
          }
        });
      }
    }
  }

  /**
   * Reuses the boolean row layout but sets only the icon and attaches no listener. The caller must
   * add the click behaviour to the returned button, as the page builders do.
   */
  public static AtorImageButton addButtonConfig(final Context pContext,
      final TableLayout pLayout, final String pText, final String pToolTip, final String pIconName) {
    TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_boolean, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    if (!pText.endsWith(":")) {
      text.setText(pText + ": ");
    } else {
      text.setText(pText + " ");
    }
    final AtorImageButton button = (AtorImageButton) row.findViewById(R.id.button);
    button.setIconName(pIconName);
    addToolTip(row, pToolTip);
    pLayout.addView(row);
    return button;
  }

  /**
   * Overload without a tooltip that forwards to the full version with null.
   */
  public static void addIntegerConfig(final Context pContext, final TableLayout pLayout,
      final String pText, final String pConfigValue, final int pMinValue, final int pMaxValue,
      final int pIncrement, final int pDefaultValue) {
    addIntegerConfig(pContext, pLayout, pText, null, pConfigValue, pMinValue, pMaxValue, pIncrement,
        pDefaultValue);
  }

  /**
   * Builds a minus, value, plus row. Both buttons share the key, the bounds and the value view,
   * and differ only in the sign of the step. With min 24, max 240, step 12 and a stored 72, plus
   * would move towards 84 and minus towards 60.
   */
  public static void addIntegerConfig(final Context pContext, final TableLayout pLayout,
      final String pText, final String pToolTip, final String pConfigValue, final int pMinValue,
      final int pMaxValue, final int pIncrement, final int pDefaultValue) {
    TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_integer, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    if (!pText.endsWith(":")) {
      text.setText(pText + ": ");
    } else {
      text.setText(pText + " ");
    }
    // Initial display value; from here on the value text is updated by the click listeners, not by
    // this method.
    int value = Configuration.getInstance().getIntValue(pConfigValue, pDefaultValue);
    Logger.debug(CLASS_NAME, "addIntegerConfig", "value: " + pConfigValue + " '" + value + "'");
    final TextView valueView = (TextView) row.findViewById(R.id.value);
    valueView.setText("" + value);
    final AtorImageButton minus = (AtorImageButton) row.findViewById(R.id.minus);
    final AtorImageButton plus = (AtorImageButton) row.findViewById(R.id.plus);
    // The minus button gets the negated increment, so one listener class handles both directions.
    final IntegerClickListener minusClickListener =
        new IntegerClickListener(pConfigValue, pMinValue, pMaxValue, -pIncrement, valueView);
    minus.setOnClickListener(minusClickListener);
    final IntegerClickListener plusClickListener =
        new IntegerClickListener(pConfigValue, pMinValue, pMaxValue, pIncrement, valueView);
    plus.setOnClickListener(plusClickListener);
    addToolTip(row, pToolTip);
    pLayout.addView(row);
  }

  /**
   * Float version of the minus, value, plus row; every value is shown with one decimal.
   */
  public static void addFloatConfigButtons(final Context pContext, final TableLayout pLayout,
      final String pText, final String pToolTip, final String pConfigValue,
      final float pMinValue, final float pMaxValue, final float pIncrement,
      final float pDefaultValue) {
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_float_buttons, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    if (!pText.endsWith(":")) {
      text.setText(pText + ": ");
    } else {
      text.setText(pText + " ");
    }
    float value =
        Configuration.getInstance().getFloatValue(pConfigValue, pDefaultValue);
    Logger
        .debug(CLASS_NAME, "addFloatConfigButtons", "value: " + pConfigValue + " '" + value + "'");
    final TextView valueView = (TextView) row.findViewById(R.id.value);
    // String.format without a locale uses the default locale, so 1.0 may appear as "1,0" on a
    // device with a comma decimal separator.
    valueView.setText(String.format("%.1f", value));
    final AtorImageButton minus = (AtorImageButton) row.findViewById(R.id.minus);
    final AtorImageButton plus = (AtorImageButton) row.findViewById(R.id.plus);
    // The listeners get the same "%.1f" pattern, so values they write to the view match the
    // initial text.
    final FloatClickListener minusClickListener =
        new FloatClickListener(pConfigValue, pMinValue, pMaxValue, -pIncrement, valueView, "%.1f");
    minus.setOnClickListener(minusClickListener);
    final FloatClickListener plusClickListener =
        new FloatClickListener(pConfigValue, pMinValue, pMaxValue, pIncrement, valueView, "%.1f");
    plus.setOnClickListener(plusClickListener);
    addToolTip(row, pToolTip);
    pLayout.addView(row);
  }

  /**
   * Builds a text-entry row and returns the EditText so callers can add filters or make it
   * read-only.
   */
  public static EditText addStringConfig(final Context pContext, final TableLayout pLayout,
      final String pText, final String pConfigValue, final String pDefaultValue) {
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_string, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    if (!pText.endsWith(":")) {
      text.setText(pText + ": ");
    } else {
      text.setText(pText + " ");
    }
    final EditText textInput = (EditText) row.findViewById(R.id.text);
    // A null key makes the row display-only: pDefaultValue is shown and no watcher stores edits.
    if (pConfigValue != null) {
      final String value = Configuration.getInstance().getValue(pConfigValue, pDefaultValue);
      Logger.debug(CLASS_NAME, "addStringConfig", "value: " + pConfigValue + " '" + value + "'");
      textInput.setText(value);
      // The watcher is added after setText, so filling in the initial value does not trigger a
      // write.
      final StringTextWatcher textWatcher =
          new StringTextWatcher(pConfigValue);
      textInput.addTextChangedListener(textWatcher);
    } else {
      textInput.setText(pDefaultValue);
    }
    pLayout.addView(row);
    return textInput;
  }

  /**
   * Supplies the two toolbar buttons, left for the previous page and right for the next, so paging
   * also works without swipes.
   */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
    final Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();
    final AtorImageButton buttonLeft =
        ModuleHelper.getActionButton(pActivity, "b_left96");
    buttonLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {
        lastConfigPage();
      }
    });
    buttons.add(buttonLeft);
    final AtorImageButton buttonRight =
        ModuleHelper.getActionButton(pActivity, "b_right96");
    buttonRight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View pView) {
        nextConfigPage();
      }
    });
    buttons.add(buttonRight);
    return buttons;
  }

  /**
   * Wraps from the last page to the first: with 9 pages, index 8 becomes (8 + 1) % 9 = 0.
   */
  protected void nextConfigPage() {
    configPage = (configPage + 1) % maxConfigPages;
    showPage();
  }

  /**
   * Adds maxConfigPages before the modulo so the result never goes negative: index 0 becomes (0 -
   * 1 + 9) % 9 = 8.
   */
  protected void lastConfigPage() {
    configPage = (configPage - 1 + maxConfigPages) % maxConfigPages;
    showPage();
  }

  /**
   * Stores the index without range checks and without redrawing; the page appears on the next
   * showPage, for example from getView. setPage(9) later leads to case 10 and the unknown-page
   * toast.
   */
  public void setPage(final int pPage) {
    configPage = pPage;
  }

  /**
   * Rebuilds the current page from scratch. Each page builder appends its rows to configLayout in
   * order, so the call order inside a builder is the on-screen order.
   */
  private void showPage() {
    Logger.info(CLASS_NAME, "showPage", "show page: " + configPage);
    // configLayout exists only after getView, so early paging calls are ignored instead of
    // failing.
    if (configLayout != null && RalroVikApp.getContext() != null) {
      // Clearing first keeps rows of the previous page from staying above the new ones.
      configLayout.removeAllViews();
      // Cases are one-based to match the page label, while configPage itself is zero-based.
      switch (configPage + 1) {
      case 1:
        showPageGlobal();
        break;
      case 2:
        showPageMap();
        break;
      case 3:
        showPageSpeedo();
        break;
      case 4:
        showPageSpeech();
        break;
      case 5:
        showPagePositionSharing();
        break;
      case 6:
        showPagePOI();
        break;
      case 7:
        showPagePOI2();
        break;
      case 8:
        showPageGeocaching();
        break;
      case 9:
        showPageDeveloper();
        break;
      default:
        GUI.makeToast(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_PAGE_UNKNOWN) + ": "
            + (configPage + 1));
        break;
      }
    }
  }

  /**
   * Global page: display, units, network, Bluetooth LE, GPS and size settings.
   */
  private void showPageGlobal() {
    if (configLayout == null) {
      Logger.warn(CLASS_NAME, "showPageGlobal", "no configLayout");
      return;
    }
    // Takes the context of the table itself, so new rows match the layout they go into.
    final Context context = configLayout.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GLOBAL));
    // A String description selects the text row layout in addBooleanConfig.
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DISPLAY_ALWAYS_ON),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DISPLAY_ALWAYS_ON_TOOLTIP),
        "ralrovik.screenALwaysOn", true);
    addPortLandSelect(context);
    addGuiThemeSelect(context);
    addCompassSelect(context);
    addUnitSelect(context);
    addCoordianteFormatSelect(context);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_USE_INET),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_USE_INET_TOOLTIP),
        "inet.allowed", true);
    // The Bluetooth LE rows are added only on devices that report the platform feature.
    boolean hasBle =
        RalroVikApp
            .getApp()
            .getPackageManager()
            .hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    if (hasBle) {
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_BLUETOOTH_LE),
          "ble.allowed", false);
      // The search button opens the device selection dialog with the clicked view's context.
      addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_BLUETOOTH_LE),
          null, "b_search96").setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          new BluetoothLeSelectDialog(v.getContext()).show();
        }
      });
    }
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MENUBAR_SHOW),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MENUBAR_SHOW_TOOLTIP),
        "ralrovik.menubar.show", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_BAROMETER),
        "sensor.barometer", false);
    // Integer rows pass min, max, step and default in that order: here 0 to 20 in steps of 1,
    // default 0.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_UPDATETIME),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_UPDATETIME_TOOLTIP),
        "gps.updatetime", 0, 20, 1, 0);
    // Range -200 to 200 in steps of 1 with a default of -45, so the offset can be negative.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ALTITUDE_OFFSET),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ALTITUDE_OFFSET_TOOLTIP),
        "gps.alt.offset", -200, 200, 1, -45);
    // Goes through addFloatConfig, which builds the minus and plus variant; 0.5 to 2.0 in steps of
    // 0.1, default 1.0.
    addFloatConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE_TOOLTIP),
        "ator.fontScale", 0.5f, 2.0f, 0.1f, 1.0f);
    // Range 24 to 240 in steps of 12, default 72, the same fallback used when image rows are
    // scaled.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ICONSIZE),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ICONSIZE_TOOLTIP),
        "ator.iconSize", 24, 240, 12, 72);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TOOLTIP_SHOW),
        "ralrovik.tooltip.show", true);
    // The key starts with "!", like the token-removal keys on the geocaching page; it is stored
    // like any other boolean.
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_RESET_CONFIG),
        "!ralrovik.reset", false);
  }

  /**
   * Map page: source, render theme, track appearance, zoom and cache age.
   */
  private void showPageMap() {
    if (configLayout == null) {
      Logger.warn(CLASS_NAME, "showPageMap", "no configLayout");
      return;
    }
    // Read once while the page is built; it decides whether the download button is added.
    boolean developer =
        Configuration.getInstance().getBooleanValue("developer", false);
    final Context context = configLayout.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAP));
    addMapSelect(context);
    addRenderThemeSelect(context);
    if (developer) {
      final AtorImageButton button = addButtonConfig(
              context, RalroVikText.getText(RalroVikText.DISP_CONFIG_MAP_DOWNLOAD),
              RalroVikText.getText(RalroVikText.DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP),
              "b_internet96");
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          final OpenAndroMapsDownloadDialog dialog = new OpenAndroMapsDownloadDialog(v.getContext());
          dialog.show();
        }
      });
    }
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_SHOW),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_SHOW_TOOLTIP),
        "map.coordinate.show", false);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_SIZE),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_SIZE_TOOLTIP),
        "map.track.size", 0, 1000, 100, 500);
    // Button row whose background shows the current track colour.
    final AtorImageButton buttonColor = addButtonConfig(
            context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_COLOR),
            null, "b_color96");
    // Defaults to Color.BLUE when no colour is stored. The value is taken at build time and handed
    // to the dialog as its starting colour.
    final int defaultColor = Configuration.getInstance().getIntValue(
            "map.track.color", Color.BLUE);
    buttonColor.setBackgroundColor(defaultColor);
    buttonColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The clicked button is passed to the dialog along with the starting colour.
        final AtorTrackColorPickerDialog colorDialog =
            new AtorTrackColorPickerDialog(context, defaultColor, v);
        colorDialog.show();
      }
    });
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_LINEWIDTH),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_LINEWIDTH_TOOLTIP),
        "map.track.lineSize", 0, 20, 1, 0);
    // Default zoom is limited to 1 to 5.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEFAULTZOOM),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEFAULTZOOM_TOOLTIP),
        "map.zoom.default", 1, 5, 1, 1);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_AGE),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_AGE_TOOLTIP),
        "map.db.image.maxDays", 0, 30, 1, 0);
    addFloatConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE_TOOLTIP),
        "map.font.scale", 0.5f, 2.0f, 0.1f, 1.0f);
  }

  /**
   * Speedometer page: autostart and the two filter sizes, each from 1 to 20.
   */
  private void showPageSpeedo() {
    if (configLayout == null) {
      Logger.warn(CLASS_NAME, "showPageSpeedo", "no configLayout");
      return;
    }
    Configuration.getInstance().getBooleanValue("developer", false);
    final Context context = configLayout.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER));
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_AUTOSTART),
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_AUTOSTART_TOOLTIP),
            "speedo.autostart", true);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_ALTITUDE_FILTER_SIZE),
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_ALTITUDE_FILTER_SIZE_TOOLTIP),
            "speedo.altfilter.size", 1, 20, 1, 15);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_POSITION_FILTER_SIZE),
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_POSITION_FILTER_SIZE_TOOLTIP),
            "speedo.posfilter.size", 1, 20, 1, 1);
  }

  /**
   * Speech page. There is no configLayout check here because showPage only calls the builders
   * after confirming it is set.
   */
  private void showPageSpeech() {
    final Context context = RalroVikApp.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.SPEECH));
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.SPEECH),
        "tts.allowed", false);
    // The language row writes "tts.language", using the list from getLanguages.
    addLanguageSelect(context, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST_TOOLTIP),
        "speedo.say.gpslost", true);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST_TIME),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST_TIME_TOOLTIP),
        "speedo.say.gpslost.time", 2, 20, 1, 5);
    // Rows under this header are spoken at distance intervals; the next header groups the
    // time-based ones.
    addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_DISTANCE));
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_KILOMETER),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_KILOMETER_TOOLTIP),
        "speedo.say.km.dist", 1, 20, 1, 1);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_KILOMETER),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_KILOMETER_TOOLTIP),
        "speedo.say.km", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_TOOLTIP),
        "speedo.say.km.time", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_AVG_TIME),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_AVG_TIME_TOOLTIP),
        "speedo.say.km.avgTime", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_ALL),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_ALL_TOOLTIP),
        "speedo.say.km.allTime", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE_TOOLTIP),
        "speedo.say.km.heartrate", true);
    addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_TIME));
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_MINUTES),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_MINUTES_TOOLTIP),
        "speedo.say.min.time", 1, 10, 1, 1);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_MINUTES),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_MINUTES_TOOLTIP),
        "speedo.say.min", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_TOOLTIP),
        "speedo.say.min.dist", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_AVG_TIME),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_AVG_TIME_TOOLTIP),
        "speedo.say.min.avgTime", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_ALL),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_ALL_TOOLTIP),
        "speedo.say.min.distAll", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE),
        RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE_TOOLTIP),
        "speedo.say.min.heartrate", true);
    addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE));
    // Range 5 to 60 in steps of 5, default 10.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_TIME),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_TIME_TOOLTIP),
            "speedo.say.heartrate.time", 5, 60, 5, 10);
    // Five level rows with one-based labels and zero-based keys: lvlIdx 0 shows "...1" and stores
    // "speedo.say.heartrate.lvl0". Each level runs from 0 to 200 in steps of 5.
    for (int lvlIdx = 0; lvlIdx < 5; lvlIdx++) {
      addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_LEVEL) + (lvlIdx + 1),
              RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_LEVEL_TOOLTIP),
              "speedo.say.heartrate.lvl" + lvlIdx, 0, 200, 5, 0);
    }
  }

  /**
   * Position sharing page: toggles, interval, id and server address, plus three buttons that hand
   * the share link to a browser, the SMS app or an email app.
   */
  private void showPagePositionSharing() {
    final Context context = RalroVikApp.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING));
    addBooleanConfig(context,
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ALLOW),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ALLOW_TOOLTIP),
            "positionSharing.allowed", false);
    addBooleanConfig(context,
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_FRIENDS_ALLOWED),
            "positionSharing.showFriends", true);
    addIntegerConfig(context,
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES_TOOLTIP),
            "positionSharing.minutes", 1, 30, 1, 1);
    // A fresh SecureRandom number, as decimal text, is passed as the default for the id row.
    EditText id =
            addStringConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ID),
            "positionSharing.id", "" + Math.abs(new SecureRandom().nextInt()));
    // setFilters replaces any filters on the field with this one.
    id.setFilters(new InputFilter[] {new InputFilter() {
      @Override
      public CharSequence filter(final CharSequence source, final int start, final int end,
          final Spanned dest, final int dstart, final int dend) {
        // Judged per inserted chunk: a chunk longer than 20 characters, such as a long paste, is
        // dropped entirely. The total length of the field is not checked here.
        if (source.length() > 20) {
          return "";
        }
        int i = start;
        final StringBuffer sb = new StringBuffer();
        while (i < end) {
          char val = source.charAt(i);

          // only ASCII letters and digits are kept
          if ((val >= 'a' && val <= 'z') || (val >= 'A' && val <= 'Z') || (val >= '0' && val <= '9')) {
            sb.append(val);
          }
          i++;
        }
        // Returns the filtered text in place of the insertion, so typing "ab-12" inserts "ab12".
        return sb;
      }
    }});
    addStringConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_URL),
            "positionSharing.url", "https://positions.example/api/sendposition.php");
    // The share buttons read the id when clicked, so they use the value as it is stored then, not
    // the value shown when the page was built.
    final AtorImageButton bInternet =
        addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SHOW_INET),
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SHOW_INET_TOOLTIP), "b_internet96");
    bInternet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final String id = Configuration.getInstance().getValue("positionSharing.id");
        // The link is the position URL with the id and a count of 20 appended as query parameters.
        final Intent viewIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse(PositionSharer.getShowPositionUrl() + "?id=" + id + "&count=20"));
        AbstractRalroVikActivity.getRalroVik().startActivity(viewIntent);
      }
    });
    final AtorImageButton bSms =
        addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS),
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS_TOOLTIP), "b_sms96");
    bSms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final String id = Configuration.getInstance().getValue("positionSharing.id");
        // An "sms:" URI with no number opens the messaging app with only the body filled in.
        final Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS_BODY)
                + "\n" + PositionSharer.getShowPositionUrl() + "?id=" + id);
        AbstractRalroVikActivity.getRalroVik().startActivity(smsIntent);
      }
    });
    final AtorImageButton bMail =
        addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL),
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_TOOLTIP), "b_email96");
    bMail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final String id = Configuration.getInstance().getValue("positionSharing.id");
        // "message/rfc822" with an empty recipient list leaves the address to the user in the
        // chosen mail app.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_SUBJECT));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_BODY)
                + "\n" + PositionSharer.getShowPositionUrl() + "?id=" + id);
        // Only this launch is guarded: when no app handles the intent, a toast is shown instead of
        // an exception.
        try {
          AbstractRalroVikActivity.getRalroVik().startActivity(
              emailIntent);
        } catch (final ActivityNotFoundException ex) {
          GUI.makeToast("There are no Email clients installed.");
        }
      }
    });
  }

  /**
   * First POI page: whether POIs are used, periodic loading, list size and the download dialog.
   */
  private void showPagePOI() {
    final Context context = RalroVikApp.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI));
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_ALLOWED),
        "poi.allowed", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOLOAD),
        "poi.autoload", true);
    // Reload interval from 10 to 100 in steps of 10.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOLOAD_SEC),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOLOAD_SEC_TOOLTIP),
        "poi.autoload.sec", 10, 100, 10, 10);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_MAX_ENTRIES),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_MAX_ENTRIES_TOOLTIP),
            "poi.maxEntries", 100, 500, 50, 100);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOADD),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOADD_TOOLTIP),
            "map.track.poiDistance", 0, 10, 1, 1);
    // Opens the POI download dialog with the clicked view's context.
    final AtorImageButton button = addButtonConfig(context, RalroVikText
        .getText(RalroVikText.DISP_CONFIG_POI_DOWNLOAD),
        RalroVikText.getText(RalroVikText.DISP_CONFIG_POI_DOWNLOAD_TOOLTIP), "b_internet96");
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        new PoiDownloadDialog(v.getContext()).show();
      }
    });
  }

  /**
   * Second POI page, with one toggle per POI icon.
   */
  private void showPagePOI2() {
    Context context = RalroVikApp.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI));
    HashMap<String, com.ralrovik.ralrovik.graphics.Bitmap> icons = PoiIconAndroid.getInstance().getIcons();
    ArrayList<String> keys = new ArrayList<String>(icons.keySet());
    // Sorting the file names gives the rows a stable alphabetical order, since HashMap keys have
    // none.
    Collections.sort(keys);
    for(String iconFile : keys) {
      com.ralrovik.ralrovik.graphics.Bitmap icon = icons.get(iconFile);
      // The icon object is the row description, so it goes through addBooleanConfig's type checks.
      // The key is "poi.show." plus the icon file name, default on.
      addBooleanConfig(context, icon, "poi.show." + iconFile, true);
    }
  }

  /**
   * Geonames and geocaching page; the geocaching.com block appears only when the app reports that
   * feature.
   */
  private void showPageGeocaching() {
    final Context context = RalroVikApp.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEONAMES));
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEONAMES_ALLOWED),
        "geonames.allowed", true);
    // Passes an explicit null tooltip through the eight-argument overload.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEONAMES_MAX_ENTRIES),
        null, "geonames.downloadEntires", 20, 100, 20, 20);
    addLanguageSelect(context, "geonames.language",
        CONFIG_GEONAMES_DOWNLOAD_LANGUAGE_DEFAULT_VALUE);

    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING));
    if(RalroVikApp.hasFeatureGeocachingCom()) {
      addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_COM));
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_ALLOWED),
              "geocaching.com.allowed", true);
      // The staging toggle is offered only in developer mode.
      if (Configuration.getInstance().getBooleanValue("developer", false) == true) {
        addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_STAGING),
                "geocaching.com.staging", false);
      }
      addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE),
              RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE_TOOLTIP),
              "geocaching.com.distance", 10, 50, 10, 20);
      addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES),
              RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES_TOOLTIP),
              "geocaching.com.entries", 10, 50, 10, 20);
      // Resetting the key to false before adding its row means the removal toggle always starts
      // off each time the page is built.
      Configuration.getInstance().setValue("!geocaching.com.removeAccessToken", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN),
              RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN_TOOLTIP),
              "!geocaching.com.removeAccessToken");
    }

    addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_OPENCACHING_DE));
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_ALLOWED),
            "opencaching.de.allowed", true);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_OPENCACHING_DE_USE_LOGIN),
            "opencaching.de.useLogin", true);
    // Seven-argument overload: no tooltip, key third.
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE),
            "opencaching.de.downloadDistance", 20, 50, 10, 20);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES),
            "opencaching.de.downloadEntires", 20, 100, 20, 20);
    // Same reset-before-display step as for geocaching.com, for the opencaching.de token.
    Configuration.getInstance().setValue("!opencaching.de.removeAccessToken", false);
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN),
            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN_TOOLTIP),
            "!opencaching.de.removeAccessToken");
  }

  /**
   * Developer page: app version, developer mode, cache and queue sizes, the read-only data
   * directory and, in developer mode, low-level switches.
   */
  private void showPageDeveloper() {
    final Context context = RalroVikApp.getContext();
    addPagenumber(context);
    addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEVELOPER));
    {
      // Version lookup for the app's own package. If the package is not found, the exception is
      // swallowed and only the version header is left out.
      try {
        final PackageInfo pinfo =
            RalroVikApp.getApp().getPackageManager()
                .getPackageInfo(RalroVikApp.getApp().getPackageName(), 0);
        final String versionName = pinfo.versionName;
        addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_VERSION) + ": "
            + versionName);
      } catch (final PackageManager.NameNotFoundException e) {
      }
    }
    addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEVELOPER_MODE),
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEVELOPER_MODE_TOOLTIP), "developer", false);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_CACHESIZE),
        "map.image.cache.maxSize", 30, 150, 10, 40);
    addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DOWNLOAD_QUEUE_SIZE),
        "map.maxImageQueueSize", 20, 150, 10, 20);
    // A null key makes this a display-only row showing Configuration.getDataDir().
    final EditText dataDirText =
        addStringConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATA_DIR), null,
            Configuration.getDataDir());
    // Removing the key listener stops typing, so the path can be seen and selected but not edited.
    dataDirText.setKeyListener(null);
    // Read when the page is built, so the rows below depend on the flag stored at that moment.
    if (Configuration.getInstance().getBooleanValue("developer", false)) {
      addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DOWNLOAD_THREAD_SIZE),
          "map.maxDownloadThreads", 5, 15, 1, 5);
      addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_LOGLEVEL),
          RalroVikApp.getStringStatic(R.string.DISP_CONFIG_LOGLEVEL_TOOLTIP), "ator.log.level", 0, 5, 1,
          4);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_USE_NMEA),
          "gps.useNMEA", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_LOG_NMEA),
          "gps.logNMEA", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_AUTO_BACKUP),
          "db.autobackup", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_SEARCH_SYNCHRONOUS),
          "map.db.search.synchronous", true);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_SAVE_SYNCHRONOUS),
          "map.db.save.synchronous", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_ENABLE_JOURNAL),
          "map.db.journal", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_RENAME_CORRUPTED),
          "map.db.rename", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FAKE_POSITION),
          "gps.fake", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FAKE_BAROMETER),
          "sensor.barometer.fake", false);
      addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPX_WRITER_SYNC_WRITES),
          "gpx.syncWrites", false);
      // The buffer fill and capacity are read once while building, so the header is a snapshot
      // until the page is rebuilt.
      addHeader2(context,
          RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPX_WRITER_BUFFER_SIZE) + ": "
              + GpxLogger.getInstance().getBufferSize() + "/"
              + GpxLogger.getInstance().getBufferCapacity());
    }
  }

  /**
   * Label is the page word plus the one-based index and the total: configPage 0 gives "<page>
   * 1/9".
   */
  private void addPagenumber(final Context pContext) {
    addPagenumber(pContext, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_PAGE) + " " + (configPage + 1) + "/"
        + maxConfigPages);
  }

  /**
   * The private header and page-number wrappers fix the target table to configLayout.
   */
  private void addHeader1(final Context pContext, final String pText) {
    addHeader1(pContext, configLayout, pText);
  }

  private void addHeader2(final Context pContext, final String pText) {
    addHeader2(pContext, configLayout, pText);
  }

  private void addPagenumber(final Context pContext, final String pText) {
    addPagenumber(pContext, configLayout, pText);
  }

  /**
   * Builds the compass method spinner. The sensor-based entries are offered only when
   * "sensor.compasss" is true; otherwise the stored method is forced back to GPS.
   */
  private void addCompassSelect(final Context pContext) {
    // A null context is only logged; the row is still built through the activity's inflater.
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addCompassSelect", "no context");
    }
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COMPASS);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    MapData.CompassMethod actMethod = MapDataAndroid.getInstance().getCompassMethod();
    Logger.debug(CLASS_NAME, "addCompassSelect", "method: " + actMethod.ordinal());
    spinner.setSelection(actMethod.ordinal(), false);
    list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_GPS));
    if (Configuration.getInstance().getBooleanValue("sensor.compasss", false)) {
      list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR));
      list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_FILTERED));
      list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_OLD));
      list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_AUTO));
    } else {
      // With only the GPS entry listed, the stored method is reset to GPS so the setting matches
      // the single choice shown.
      actMethod = MapData.CompassMethod.COMPASS_GPS;
      MapDataAndroid.getInstance().setCompassMethod(actMethod.ordinal());
    }
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
          final int pPosition, final long pId) {
        Logger.debug(CLASS_NAME, "addCompassSelect:onItemSelected", "id: " + pId);
        // For an ArrayAdapter the row id equals the list position, so the position becomes the
        // method number and the list order must follow the enum ordinals.
        MapDataAndroid.getInstance().setCompassMethod((int) pId);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.debug(CLASS_NAME, "onNothingSelected", "start");
      }
    });
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // Selection by ordinal: the entry at list position actMethod.ordinal() is shown as chosen.
    spinner.setSelection(actMethod.ordinal(), false);
    addToolTip(row, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COMPASS_TOOLTIP));
    configLayout.addView(row);
  }

  /**
   * Builds the units spinner, with meters at position 0 and miles at 1, stored under "unit".
   */
  private void addUnitSelect(final Context pContext) {
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addUnitSelect", "no context");
    }
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_UNITS);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    // The stored number is used directly as the list position, so 1 preselects the miles entry.
    int actMethod = RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0);
    Logger.debug(CLASS_NAME, "addUnitSelect", "method: " + actMethod);
    spinner.setSelection(actMethod, false);
    list.add(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_UNITS_METER));
    list.add(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_UNITS_MILES));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
              final int pPosition, final long pId) {
        Logger.debug(CLASS_NAME, "addUnitSelect:onItemSelected", "id: " + pId);
        // Stores the row id, which equals the position, so picking miles stores 1.
        RalroVikFactory.getInstance().getConfig().setValue("unit", pId);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.debug(CLASS_NAME, "onNothingSelected", "start");
      }
    });
    final ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(actMethod, false);
    configLayout.addView(row);
  }

  /**
   * Builds the screen orientation spinner: auto, portrait and landscape, in that list order.
   */
  private void addPortLandSelect(final Context pContext) {
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addPortLandSelect", "no context");
    }
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    final String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_PORTRAIT_LANDSCAPE);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final AtorSpinner spinner = (AtorSpinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    final MapData.ScreenOrientation actOrientation = MapDataAndroid.getInstance().getScreenOrientation();
    Logger.debug(CLASS_NAME, "addPortLandSelect", "method: " + actOrientation.ordinal());
    spinner.setSelection(actOrientation.ordinal(), false);
    list.add(MapData.getScreenOrientationText(MapData.ScreenOrientation.ORIENTATION_AUTO));
    list.add(MapData.getScreenOrientationText(MapData.ScreenOrientation.ORIENTATION_PORTRAIT));
    list.add(MapData.getScreenOrientationText(MapData.ScreenOrientation.ORIENTATION_LANDSCAPE));
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    Logger.debug(CLASS_NAME, "addPortLandSelect", "setSelection: " + actOrientation.ordinal() + "/" + spinner.getCount());
    // Selection is reapplied after setAdapter, and this time before the listener is attached.
    spinner.setSelection(actOrientation.ordinal(), false);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
          final int pPosition, final long pId) {
        Logger.debug(CLASS_NAME, "addPortLandSelect:onItemSelected", "id: " + pId);
        // The row id is passed on as the orientation number, so list position 1 means portrait.
        MapDataAndroid.getInstance().setScreenOrientation((int) pId);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.trace(CLASS_NAME, "addPortLandSelect:onNothingSelected", "start");
      }
    });
    // No tooltip for this row, so the icon is hidden.
    addToolTip(row, null);
    configLayout.addView(row);
  }

  /**
   * Generic language spinner that writes the chosen code under pConfigKey; it is used for speech
   * and for geonames.
   */
  private void addLanguageSelect(final Context pContext, final String pConfigKey, final String pConfigDefaultValue) {
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addLanguageSelect", "no context");
    }
    final TableRow row =
            (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
                    .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    final String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_LANGUAGE);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final AtorSpinner spinner = (AtorSpinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    String actLanguage = Configuration.getInstance().getValue(pConfigKey, pConfigDefaultValue);
    Logger.debug(CLASS_NAME, "addLanguageSelect", "lang: " + actLanguage);
    // The same list is used for the preselection and, captured in the listener, to map a chosen id
    // back to a code.
    final Vector<String> languages = getLanguages();
    spinner.setSelection(languages.indexOf(actLanguage), false);
    // getLanguages builds a new list with the same content and order, so display positions match
    // the captured languages list.
    for(String language : getLanguages()) {
      list.add(language);
    }
    final ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(languages.indexOf(actLanguage), false);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView, final int pPosition,
              final long pId) {
        Logger.debug(CLASS_NAME, "addLanguageSelect:onItemSelected", "id: " + pId);
        // Maps the row id back to the code: with languages [fr, en, de], id 2 stores "de".
        Configuration.getInstance().setValue(pConfigKey, languages.elementAt((int)pId));
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.trace(CLASS_NAME, "addLanguageSelect:onNothingSelected", "start");
      }
    });
    configLayout.addView(row);
  }

  /**
   * Builds the coordinate format spinner: degrees, degrees and minutes, degrees, minutes and
   * seconds.
   */
  private void addCoordianteFormatSelect(final Context pContext) {
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addCoordianteFormatSelect", "no context");
    }
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_FORMAT);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    CoordinateFormatter.CoordinateFormat actMethod = CoordinateFormatter.getInstance().getCoordinateFormat();
    Logger.debug(CLASS_NAME, "addCoordianteFormatSelect", "method: " + actMethod.ordinal());
    spinner.setSelection(actMethod.ordinal(), false);
    list.add(CoordinateFormatter
        .getCoordinateFormatText(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE));
    list.add(CoordinateFormatter
        .getCoordinateFormatText(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE_MINUTES));
    list.add(CoordinateFormatter
        .getCoordinateFormatText(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE_MINUTES_SECONDS));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
          final int pPosition, final long pId) {
        Logger.debug(CLASS_NAME, "onItemSelected", "id: " + pId);
        // Updates the live formatter and also stores "map.coordinate.format", so the choice
        // affects the current display and is saved.
        CoordinateFormatter.getInstance().setCoordinateFormat((int) pId);
        Configuration.getInstance().setValue("map.coordinate.format", pId);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.debug(CLASS_NAME, "onNothingSelected", "start");
      }
    });
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(actMethod.ordinal(), false);
    addToolTip(row,
        RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_FORMAT_TOOLTIP));
    configLayout.addView(row);
  }

  /**
   * Builds the map source spinner from MapServer.getKnownServer(), matching entries by server name
   * against "map.map".
   */
  private void addMapSelect(final Context pContext) {
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addMapSelect", "no context");
    }
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAPSERVER);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    String actMapServer = Configuration.getInstance().getValue("map.map");
    // id starts at 1 and counts each server, so the log shows the number of servers plus one:
    // three servers log "found 4".
    int id = 1;
    // Stays 0, the first server, when the stored name matches none of the entries.
    int selectedId = 0;
    for (final MapServer ms : MapServer.getKnownServer()) {
      list.add(ms.getServerName());
      if (ms.getServerName().equals(actMapServer)) {
        // The last matching name wins if two servers share a name.
        selectedId = list.size() - 1;
      }
      id++;
    }
    Logger.debug(CLASS_NAME, "addMapSelect", "found " + id + " user maps");
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
          final int pPosition, final long pId) {
        // Looks the server up again by row id, so getKnownServer must return the same order it had
        // when the list was built.
        final MapServer map = MapServer.getKnownServer().elementAt((int) pId);
        Logger.info(CLASS_NAME, "onItemSelected", "start:" + pId + " server: " + map);
        MapDataAndroid.getInstance().setMapServer(map);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.info(CLASS_NAME, "onNothingSelected", "start");
      }
    });
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(selectedId, false);
    addToolTip(row, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAPSERVER_TOOLTIP));
    configLayout.addView(row);
  }

  /**
   * Builds the render theme spinner from Util.getAllRenderThemes, preselecting the stored
   * "map.render.theme".
   */
  private void addRenderThemeSelect(final Context pContext) {
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addRenderThemeSelect", "no context");
    }
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    final String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_RENDERTHEME);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    // Falls back to "osmarender"; if that name is not listed either, position 0 is selected.
    final String actMapServer =
        Configuration.getInstance().getValue("map.render.theme", "osmarender");
    int id = 1;
    int selectedId = 0;
    for (final String theme : Util.getAllRenderThemes()) {
      list.add(theme);
      if (theme.equals(actMapServer)) {
        selectedId = list.size() - 1;
      }
      id++;
    }
    Logger.debug(CLASS_NAME, "addRenderThemeSelect", "found " + id + " themes");
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
          final int pPosition, final long pId) {
        // Maps the id through a fresh getAllRenderThemes call, so that list must keep the order
        // used when the spinner was filled.
        final String theme = Util.getAllRenderThemes().elementAt((int) pId);
        Logger.info(CLASS_NAME, "onItemSelected", "start:" + pId + " theme: " + theme);
        Configuration.getInstance().setValue("map.render.theme", theme);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.info(CLASS_NAME, "onNothingSelected", "start");
      }
    });
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(selectedId, false);
    addToolTip(row, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_RENDERTHEME_TOOLTIP));
    configLayout.addView(row);
  }

  /**
   * Builds the GUI theme spinner from the built-in entry plus the names in a themes.txt resource,
   * and stores the choice under "ralrovik.gui.theme".
   */
  private void addGuiThemeSelect(final Context pContext) {
    if (pContext == null) {
      Logger.warn(CLASS_NAME, "addGuiThemeSelect", "no context");
    }
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_spinner, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    final String pureText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GUI_THEME);
    if (!pureText.endsWith(":")) {
      text.setText(pureText + ": ");
    } else {
      text.setText(pureText + " ");
    }
    final Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
    final List<String> list = new ArrayList<String>();
    final String actTheme =
            Configuration.getInstance().getValue("ralrovik.gui.theme", "material_black");
    int id = 1;
    int selectedId = 0;
    final Vector<String> themes = new Vector<String>();
    // The built-in "RalroVik" entry is always position 0. It is what the spinner shows when the
    // stored theme, or the "material_black" default, is not listed.
    themes.add("RalroVik");
    BufferedReader themeReader = null;
    try {
      // Reads the resource from the classpath root of the library that holds AtorImageButton, with
      // one theme name per line and empty lines kept.
      InputStream is = AtorImageButton.class.getResourceAsStream(File.separatorChar + "themes" + File.separatorChar + "themes.txt");
      // A missing resource leaves only the built-in entry in the list.
      if (is != null) {
        themeReader = new BufferedReader(new InputStreamReader(is));
        String theme = null;
        while ((theme = themeReader.readLine()) != null) {
          themes.add(theme);
        }
      } else {
        Logger.warn(CLASS_NAME, "addGuiThemeSelect", "themes resources not found");
      }
    } catch (final Exception e) {
      Logger.warn(CLASS_NAME, "addGuiThemeSelect", e);
    } finally {
      if (themeReader != null) {
        try {
          themeReader.close();
        } catch (final IOException e) {
          Logger.warn(CLASS_NAME, "addGuiThemeSelect", e);
        }
      }
    }
    for (final String theme : themes) {
      list.add(theme);
      // Exact match on the stored name; with no match selectedId stays 0, the built-in entry.
      if (theme.equals(actTheme)) {
        selectedId = list.size() - 1;
      }
      id++;
    }
    Logger.debug(CLASS_NAME, "addGuiThemeSelect", "found " + id + " themes");
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
          final int pPosition, final long pId) {
        // Uses the same themes vector that filled the adapter, so id and name always line up.
        final String theme = themes.elementAt((int) pId);
        Logger.warn(CLASS_NAME, "onItemSelected", "start:" + pId + " theme: " + theme);
        Configuration.getInstance().setValue("ralrovik.gui.theme", theme);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> pAdapterView) {
        Logger.info(CLASS_NAME, "onNothingSelected", "start");
      }
    });
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(selectedId, false);
    addToolTip(row, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GUI_THEME_TOOLTIP));
    configLayout.addView(row);
  }

  /**
   * The private boolean overloads all target configLayout. Overloads without a default pass false,
   * and those without a tooltip pass null.
   */
  private AtorImageButton addBooleanConfig(final Context pContext, final Object pDescription,
      final String pConfigValue) {
    return addBooleanConfig(pContext, configLayout, pDescription, null, pConfigValue, false);
  }

  private AtorImageButton addBooleanConfig(final Context pContext, final Object pDescription,
      final String pToolTip, final String pConfigValue) {
    return addBooleanConfig(pContext, configLayout, pDescription, pToolTip, pConfigValue, false);
  }

  private AtorImageButton addBooleanConfig(final Context pContext, final Object pDescription,
      final String pToolTip, final String pConfigValue, final boolean pDefaultValue) {
    return addBooleanConfig(pContext, configLayout, pDescription, pToolTip, pConfigValue, pDefaultValue);
  }

  private AtorImageButton addBooleanConfig(final Context pContext, final Object pDescription,
      final String pConfigValue, final boolean pDefaultValue) {
    return addBooleanConfig(pContext, configLayout, pDescription, null, pConfigValue, pDefaultValue);
  }

  /**
   * Private wrapper that adds the button row to configLayout.
   */
  private AtorImageButton addButtonConfig(final Context pContext,
      final String pText, final String pToolTip, final String pIconName) {
    return addButtonConfig(pContext, configLayout, pText, pToolTip, pIconName);
  }

  /**
   * Seven-argument form without a tooltip, forwarding null to the eight-argument form.
   */
  private void addIntegerConfig(final Context pContext, final String pText,
      final String pConfigValue, final int pMinValue, final int pMaxValue, final int pIncrement,
      final int pDefaultValue) {
    addIntegerConfig(pContext, pText, null, pConfigValue, pMinValue, pMaxValue, pIncrement, pDefaultValue);
  }

  /**
   * Forwards to the public static version with configLayout as the table.
   */
  private void addIntegerConfig(final Context pContext, final String pText,
      final String pToolTip, final String pConfigValue, final int pMinValue, final int pMaxValue,
      final int pIncrement, final int pDefaultValue) {
    addIntegerConfig(pContext, configLayout, pText, pToolTip, pConfigValue, pMinValue, pMaxValue, pIncrement, pDefaultValue);
  }

  /**
   * Float rows from the page builders go to the minus and plus version.
   */
  private void addFloatConfig(final Context pContext, final String pText,
      final String pToolTip, final String pConfigValue, final float pMinValue, final float pMaxValue,
      final float pIncrement, final float pDefaultValue) {
    addFloatConfigButtons(pContext, configLayout, pText, pToolTip, pConfigValue, pMinValue, pMaxValue, pIncrement, pDefaultValue);
  }

  /**
   * Slider variant of a float row. The slider works in whole steps from 0 to (max - min) /
   * increment: with min 0, max 10 and step 2 it has 5 steps, and progress 3 maps back to 3 * 2 + 0
   * = 6.
   */
  private void addFloatConfigSeekBar(final Context pContext, final String pText,
      final String pToolTip, final String configValue, final float minValue, final float pMaxValue,
      final float increment, final float pDefaultValue) {
    final TableRow row =
        (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
            .inflate(R.layout.config_tablerow_float_seekbar, null);
    final TextView text = (TextView) row.findViewById(R.id.title);
    if (!pText.endsWith(":")) {
      text.setText(pText + ": ");
    } else {
      text.setText(pText + " ");
    }
    float value =
        Configuration.getInstance().getFloatValue(configValue, pDefaultValue);
    Logger.debug(CLASS_NAME, "addFloatConfigSeekBar", "value: " + configValue + " '" + value + "'");
    final SeekBar seek = (SeekBar) row.findViewById(R.id.seek);
    // The cast truncates, so a range that is not a whole number of steps loses the partial last
    // step: 0 to 9 with step 2 gives 4 steps.
    final int max = (int) ((pMaxValue - minValue) / increment);
    Logger.debug(CLASS_NAME, "addFloatConfigSeekBar", "max: " + max);
    seek.setMax(max);
    // Converts the stored value to a step index the same way, truncating: 7 with min 0 and step 2
    // starts at progress 3.
    seek.setProgress((int) ((value - minValue) / increment));
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(final SeekBar pSeekBar, final int pProgress,
          final boolean pFromUser) {
        // Inverse of the mapping above; the value stored is always min plus a whole number of
        // steps.
        final float value = pProgress * increment + minValue;
        Logger.trace(CLASS_NAME, "addFloatConfig:onProgressChanged", "value: " + value + " key: " + configValue);
        Configuration.getInstance().setValue(configValue, value);
        // Each change stores the value and then calls showPage, which clears and rebuilds the
        // whole page, this row included.
        showPage();
      }
    });
    addToolTip(row, pToolTip);
    configLayout.addView(row);
  }

  /**
   * Private wrapper that adds the text row to configLayout and returns its EditText.
   */
  private EditText addStringConfig(final Context pContext, final String pText,
      final String pConfigValue, final String pDefaultValue) {
    return addStringConfig(pContext, configLayout, pText, pConfigValue, pDefaultValue);
  }

  /**
   * Creates the view on the first call only. Every call still rebuilds the current page, so values
   * changed elsewhere are read again when the module is shown.
   */
  @Override
  public View getView(final AbstractRalroVikActivity pActivity) {
    if (view == null) {
      view = pActivity.getLayoutInflater().inflate(R.layout.config, null);
      // Setting configLayout here is what lets showPage and the page builders work.
      configLayout = (TableLayout) view.findViewById(R.id.configLayout);
      // Swiping right goes back a page and swiping left goes forward, matching the left and right
      // toolbar buttons.
      view.setOnTouchListener(new OnSwipeTouchListener() {
        @Override
        public boolean onSwipeRight() {
          lastConfigPage();
          return true;
        }

        @Override
        public boolean onSwipeLeft() {
          nextConfigPage();
          return true;
        }
      });
    }
    showPage();
    return view;
  }

  @Override
  public String getModuleName() {
    // Display name comes from the string resources.
    return RalroVikApp.getStringStatic(R.string.MODULE_CONGIGURATION);
  }

  @Override
  public void onDataUpdated() {
  }

  /**
   * Returns the device's default language first, then "en" and "de" unless already present. For a
   * French locale this gives [fr, en, de]; for a German locale it gives [de, en].
   */
  public Vector<String> getLanguages() {
    final Vector<String> languages = new Vector<String>();
    final Locale myLocale = Locale.getDefault();
    final String lang = myLocale.getLanguage();
    languages.add(lang);
    // Only the locale entry can already be in the list at this point, so these checks prevent a
    // duplicate when the device language is English or German.
    if (!languages.contains("en")) {
      languages.add("en");
    }
    if (!languages.contains("de")) {
      languages.add("de");
    }
    return languages;
  }
}
