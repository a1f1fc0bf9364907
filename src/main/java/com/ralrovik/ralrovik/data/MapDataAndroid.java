package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;

/**
 * Android Wrapper for Map data.
 * 
 */
public class MapDataAndroid extends MapData {

  /** singleton instance */
  private static MapDataAndroid INSTANCE = null;

  // **************************************************** methods

  /**
   * @return singleton instance
   */
  public static synchronized MapDataAndroid getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new MapDataAndroid();
    }
    return INSTANCE;
  }

  /**
   * put this to the main-thread and notify the activity there.
   * 
   * @param pCheckTime new data
   */
  @Override
  public void dataChanged(final boolean pCheckTime) {
    // Without a running activity the notification is dropped.
    if (AbstractRalroVikActivity.getRalroVik() != null) {
      AbstractRalroVikActivity.getRalroVik().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The activity is looked up again when the runnable runs on the UI thread.
          AbstractRalroVikActivity.getRalroVik().onDataUpdated(pCheckTime);
        }
      });
    }
  }

  @Override
  public void finish() {
    // Only drops the singleton; the next getInstance creates a new one.
    INSTANCE = null;
  }
}
