package com.ralrovik.ralrovik.data;

import java.util.Vector;

/**
 * HistoryData Wrapper for HistoryData.
 * 
 */
public class HistoryData {

  // **************************************************** members

  /** values */
  private final Vector<HistoryValue> values = new Vector<HistoryValue>();

  /** in ms */
  int intervallMsec = 60000;

  /** time of last add */
  long lastAddTime = 0;

  /** min value */
  float minValue = Float.MAX_VALUE;

  /** max value */
  float maxValue = -Float.MAX_VALUE;

  // **************************************************** constructor
  /**
   * Constructor.
   */
  public HistoryData() {

  }

  /**
   * Constructor.
   * 
   * @param intervallMsec in msec
   */
  public HistoryData(final int intervallMsec) {
    this.intervallMsec = intervallMsec;
  }

  // **************************************************** methods

  /**
   * Clear.
   */
  public synchronized void clear() {
    values.clear();
    lastAddTime = 0;

    // Sentinels, so the first added value sets both bounds.
    minValue = Float.MAX_VALUE;
    maxValue = -Float.MAX_VALUE;
  }

  /**
   * Add value.
   * 
   * @param time time in msec
   * @param value value
   */
  public synchronized void addValue(final long time, final float value) {

    // NaN values are ignored and do not move lastAddTime.
    if (Float.isNaN(value)) {
      return;
    }

    // only if intervall passed
    if (time > lastAddTime + intervallMsec) {

      // After the first value, lastAddTime advances by whole intervals, not to the sample time.
      // E.g. 60000 ms: first at 100000; a value at 170000 sets it to 160000, so the next needs
      // more than 220000. After a long gap it catches up one interval per added value.
      if (lastAddTime == 0) {
        lastAddTime = time;
      }
      else {
        lastAddTime += intervallMsec;
      }

      if (value > maxValue) {
        maxValue = value;
      }
      if (value < minValue) {
        minValue = value;
      }

      values.add(new HistoryValue(time, value));
    }
  }

  /**
   * @return the intervallMsec
   */
  public int getIntervallMsec() {
    return intervallMsec;
  }

  /**
   * @return the minValue
   */
  public float getMinValue() {
    return minValue;
  }

  /**
   * @return the maxValue
   */
  public float getMaxValue() {
    return maxValue;
  }

  /**
   * @return vector
   */
  public synchronized Vector<HistoryValue> getValues() {
    // The live vector; use getValuesClone for a snapshot.
    return values;
  }

  /**
   * @return vector
   */
  @SuppressWarnings("unchecked")
  public synchronized Vector<HistoryValue> getValuesClone() {
    // Shallow copy: the vector is new, the HistoryValue objects are shared.
    return (Vector<HistoryValue>) values.clone();
  }

  /**
   * @return size
   */
  public int size() {
    return values.size();
  }
}
