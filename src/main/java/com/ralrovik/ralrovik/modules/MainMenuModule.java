/*
 * Supplies the main menu screen as a module: it inflates a fixed menu layout, reports a localized
 * name, offers no action buttons and ignores data updates, so it keeps no state between calls.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class MainMenuModule implements RalroVikModule {

  private static final String CLASS_NAME = "com.ralrovik.ralrovik.modules.MainMenuModule";

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getView(AbstractRalroVikActivity)
   */
  @Override
  public View getView(final AbstractRalroVikActivity pActivity) {
    // The layout is inflated with no parent view, so the caller must attach the returned view
    // itself.
    return pActivity.getLayoutInflater().inflate(R.layout.menu, null);
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getModuleName()
   */
  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_MAIN);
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getActionButtons(com.ralrovik.ralrovik.AbstractRalroVikActivity)
   */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
    // Returns null, not an empty vector, so callers must check for null before iterating.
    return null;
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#onDataUpdated()
   */
  @Override
  public void onDataUpdated() {
  }

}
