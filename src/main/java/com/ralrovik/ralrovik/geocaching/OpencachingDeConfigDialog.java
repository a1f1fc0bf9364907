/*
 * Builds the settings page for downloading caches from opencaching.de and starts a download as
 * soon as the user confirms it.
 */
package com.ralrovik.ralrovik.geocaching;

import android.content.Context;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.dialog.AbstractConfigDialog;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.bikeatorlib.R;

/**
 * dialog to configure the opencaching.de download
 */
public class OpencachingDeConfigDialog extends AbstractConfigDialog
{
  /** class name for debugging */
  private final static String CLASS_NAME = OpencachingDeConfigDialog.class.getName();

  /**
   * constructor
   * @param pContext context
   */
  public OpencachingDeConfigDialog(final Context pContext)
  {
    super(pContext);
  }

  /**
   * Adds a header row, then the distance and the entry count of the download.
   */
  @Override
  public void addConfig(final Context pContext, final TableLayout pLayout)
  {
    // The header is added first so that the two settings appear below it in the table.
    ConfigModule.addHeader1(pContext, pLayout, 
                            RalroVikApp.getStringStatic(R.string.DISP_CONFIG_OPENCACHING_DE));
    // Both values are stored under the keys that OpencachingDeLoader.run reads, with the same
    // default of 20, so a change here alters the next search radius and result limit.
    ConfigModule.addIntegerConfig(pContext, pLayout, 
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE),
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE_TOOLTIP),
                               "opencaching.de.downloadDistance", 20, 50, 10, 20);
    ConfigModule.addIntegerConfig(pContext, pLayout, 
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES),
                               RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES_TOOLTIP),
                               "opencaching.de.downloadEntires", 20, 100, 20, 20);
  }

  @Override
  public void onOK()
  {
    // Confirming starts a load straight away, and that load may start the login instead when a
    // token is needed.
    OpencachingDeLoader.loadCaches();
  }
}
