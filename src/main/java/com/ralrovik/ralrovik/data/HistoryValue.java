package com.ralrovik.ralrovik.data;

/**
 * one value of a history with the time it was taken
 */
public class HistoryValue {

  /** time in msec */
  private final long time;

  /** value */
  private final float value;

  public HistoryValue(final long pTime, final float pValue) {
    time = pTime;
    value = pValue;
  }

  public long getTime() {
    return time;
  }

  public float getValue() {
    return value;
  }
}
