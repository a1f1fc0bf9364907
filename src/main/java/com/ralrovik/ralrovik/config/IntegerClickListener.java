package com.ralrovik.ralrovik.config;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.libator.ConfigurationAndroid;

/**
 * Click Listener for configuration.
 *
 */
public class IntegerClickListener implements View.OnClickListener {

  // **************************************************** members

  /** config value */
  private String configValue = null;

  /** text view to show value */
  private TextView text = null;

  /** increment */
  private int increment = 1;

  /** min value */
  private int minValue = 0;

  /** max value */
  private int maxValue = 1;

  // **************************************************** constructors

  /**
   * @param configValue value to change in configuration
   * @param minValue minimal value
   * @param maxValue maximal value
   * @param increment increment of value
   * @param text textview
   */
  public IntegerClickListener(final String configValue, final int minValue, final int maxValue, final int increment,
      final TextView text) {
    this.configValue = configValue;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.increment = increment;
    this.text = text;

    // Shows the stored value at once, so the view is filled before the first click.
    setValue();
  }

  // **************************************************** methods

  @Override
  public void onClick(final View v) {
    // Read as a long so adding the increment cannot overflow before clamping; e.g. max 10, stored
    // 9, increment 5 gives 14, stored as 10.
    long value = ConfigurationAndroid.getInstance().getLongValue(configValue);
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
      // Shows the raw configuration string, unformatted.
      text.setText(ConfigurationAndroid.getInstance().getValue(configValue));
    }
  }
}
