package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.widget.PoiDetailActivity;

import java.util.Locale;

/**
 * dialog to write an own log of an opencaching.de cache: the geocaching.com log dialog, with the
 * log sent to opencaching.de
 */
public class OpencachingDeAddLogDialog extends GeocachingComAddLogDialog
{
  /** OKAPI log types, in the order of the spinner */
  private static final String[] LOG_TYPES = { "Found it", "Didn't find it" };

  /**
   * constructor
   * 
   * @param pContext context
   * @param pPoiGeocache  geocache
   */
  public OpencachingDeAddLogDialog(final PoiDetailActivity pContext, 
                                   final PoiGeoCache pPoiGeocache)
  {
    super(pContext, pPoiGeocache);
  }

  /**
   * OKAPI takes the log type by name and the day as picked, without a time
   */
  @Override
  protected void sendLog(final int pPosition, final String pComment)
  {
    String date = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
                                datePicker.getMonth() + 1, datePicker.getDayOfMonth());
    OpencachingDeLoader.sendLog(geocache.getIdentifier(), LOG_TYPES[pPosition], date, pComment);
  }
}
