/*
 * Builds the geocaching.com part of a configuration dialog: a header row and two integer settings,
 * stored under the keys geocaching.com.distance and geocaching.com.entries. Confirming the dialog
 * starts a new cache search.
 */
package com.ralrovik.ralrovik.geocaching;

import android.content.Context;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.dialog.AbstractConfigDialog;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.bikeatorlib.R;

/**
 * dialog to configure the geocaching options
 */
public class GeocachingComConfigDialog extends AbstractConfigDialog
{
  /** class name for debugging */
  private final static String CLASS_NAME = GeocachingComConfigDialog.class.getName();
  
  /**
   * constructor
   * @param pContext context
   */
  public GeocachingComConfigDialog(final Context pContext)
  {
    super(pContext);
  }

  /**
   * Adds the rows to the table layout it is given. Each integer row is bound to its configuration
   * key, so renaming a key here means values already stored under the old key are no longer read.
   */
  @Override
  public void addConfig(final Context pContext, final TableLayout pLayout)
  {
    // geocaching.com options
    ConfigModule.addHeader1(pContext, pLayout, 
                            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_COM));

    ConfigModule.addIntegerConfig(pContext, pLayout, 
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE),
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE_TOOLTIP),
                               "geocaching.com.distance", 10, 50, 10, 20);
    ConfigModule.addIntegerConfig(pContext, pLayout, 
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES),
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES_TOOLTIP),
                               "geocaching.com.entries", 10, 50, 10, 20);
  }

  @Override
  public void onOK()
  {
    // Confirming starts a fresh cache search through the OAuth singleton, whose onLoadCaches does
    // nothing but call GeocachingComActions.searchGeocaches.
    GeocachingComOauth.getInstance().onLoadCaches();
  }
}
