package com.ralrovik.ralrovik.config;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralrovik.libator.ConfigurationAndroid;

/**
 * Text watcher for configuration: writes the text to the config value on each change.
 */
public class StringTextWatcher implements TextWatcher {

  /** config value */
  private String configValue = null;

  /**
   * @param pConfigValue value to change in configuration
   */
  public StringTextWatcher(final String pConfigValue) {
    this.configValue = pConfigValue;
  }

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
  }

  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
  }

  @Override
  public void afterTextChanged(final Editable s) {
    ConfigurationAndroid.getInstance().setValue(configValue, s.toString());
  }
}
