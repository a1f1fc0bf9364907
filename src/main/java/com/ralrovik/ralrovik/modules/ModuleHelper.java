/*
 * Creates a named image button with zero padding, which the map and NMEA modules use to build
 * their action buttons.
 */
package com.ralrovik.ralrovik.modules;

import android.content.Context;

import com.ralrovik.libator.widget.AtorImageButton;

/**
 * utility functions for modules
 *
 */
public class ModuleHelper {
  public static AtorImageButton getActionButton(final Context pActivity, final String pName) {
    AtorImageButton button = new AtorImageButton(pActivity, pName);

    button.setPadding(0, 0, 0, 0);

    return button;
  }

}
