package com.ralrovik.ralrovik.modules;

import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

/**
 * A screen of the app. The activity shows the module's view in its content area and the module's
 * action buttons (null means none) in its action bar.
 */
public interface RalroVikModule {

  View getView(AbstractRalroVikActivity pActivity);

  Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity);

  String getModuleName();

  void onDataUpdated();
}
