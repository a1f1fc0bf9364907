package com.ralrovik.ralrovik.config;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.libator.ConfigurationAndroid;

/**
 * Click Listener for configuration.
 *
 */
public class FloatClickListener implements View.OnClickListener {

  // **************************************************** members

  /** config value */
  private String configValue = null;

  /** text view to show value */
  private TextView text = null;

  /** increment */
  private float increment = 1;

  /** min value */
  private float minValue = 0;

  /** max value */
  private float maxValue = 1;

  /** number format */
  private String format = "%.1f";

  // **************************************************** constructors

  /**
   * @param configValue value in config
   * @param minValue minimal value
   * @param maxValue max value
   * @param increment increment
   * @param text textview
   * @param format number format
   */
  public FloatClickListener(final String configValue, final float minValue, final float maxValue, final float increment,
      final TextView text, final String format) {
    // Keeps the stored config key and the display settings; the value itself is always read from
    // and written to the configuration.
    this.configValue = configValue;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.increment = increment;
    this.text = text;
    this.format = format;

    // Shows the stored value at once, so the view is filled before the first click.
    setValue();
  }

  // **************************************************** methods

  @Override
  public void onClick(final View v) {
    float value = ConfigurationAndroid.getInstance().getFloatValue(configValue);
    // A negative increment steps down; either way the result is clamped into minValue..maxValue.
    value += increment;

    if (value > maxValue) {
      value = maxValue;
    }

    // Checked after the upper bound, so minValue wins if the bounds are crossed.
    if (value < minValue) {
      value = minValue;
    }

    ConfigurationAndroid.getInstance().setValue(configValue, value);

    setValue();
  }

  /**
   * sets new value to view
   */
  private void setValue() {
    if (text != null) {
      // Reads the value back from the configuration, so the view shows what was stored; e.g. 0.9
      // plus 0.2 with max 1 stores 1.0 and shows "1.0".
      text.setText(String.format(format, ConfigurationAndroid.getInstance().getFloatValue(configValue)));
    }
  }
}
