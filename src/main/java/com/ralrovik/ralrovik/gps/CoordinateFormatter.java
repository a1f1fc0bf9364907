package com.ralrovik.ralrovik.gps;

import com.ralrovik.ralrovik.RalroVikFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * formats a coordinate (degrees) in the chosen format; Position.coordinateToDouble reads each of
 * them back
 */
public class CoordinateFormatter {

  /** formats; the ordinals are the positions in the format spinner */
  public enum CoordinateFormat {
    FORMAT_DEGREE, FORMAT_DEGREE_MINUTES, FORMAT_DEGREE_MINUTES_SECONDS
  }

  /** singleton instance */
  private static CoordinateFormatter INSTANCE = null;

  private CoordinateFormat coordinateFormat;

  private CoordinateFormatter() {
    setCoordinateFormat(RalroVikFactory.getInstance().getConfig().getIntValue("map.coordinate.format", 0));
  }

  /**
   * @return singleton instance
   */
  public static synchronized CoordinateFormatter getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new CoordinateFormatter();
    }
    return INSTANCE;
  }

  public CoordinateFormat getCoordinateFormat() {
    return coordinateFormat;
  }

  /**
   * @param pFormat ordinal of the CoordinateFormat
   */
  public void setCoordinateFormat(final int pFormat) {
    coordinateFormat = CoordinateFormat.values()[pFormat];
  }

  /**
   * @return sample of the format
   */
  public static String getCoordinateFormatText(final CoordinateFormat pFormat) {
    switch (pFormat) {
    case FORMAT_DEGREE_MINUTES:
      return "DDD° MM.MMM'";
    case FORMAT_DEGREE_MINUTES_SECONDS:
      return "DDD° MM' SS.SS\"";
    default:
      return "DDD.DDDDDD°";
    }
  }

  /**
   * @param pValue degrees
   * @return e.g. "49.800000°", "49° 48.000'" or "49° 48' 0.00\"", "" for NaN
   */
  public String formatCoordinate(final double pValue) {
    if (Double.isNaN(pValue)) {
      return "";
    }
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
    String sign = pValue < 0 ? "-" : "";
    double value = Math.abs(pValue);
    switch (coordinateFormat) {
    case FORMAT_DEGREE_MINUTES: {
      // rounded to 1/1000 minute first, so 59.9999 minutes become the next degree
      long thousandthMinutes = Math.round(value * 60000);
      return sign + (thousandthMinutes / 60000) + "° "
             + new DecimalFormat("0.000", symbols).format((thousandthMinutes % 60000) / 1000.0) + "'";
    }
    case FORMAT_DEGREE_MINUTES_SECONDS: {
      long hundredthSeconds = Math.round(value * 360000);
      return sign + (hundredthSeconds / 360000) + "° " + ((hundredthSeconds % 360000) / 6000) + "' "
             + new DecimalFormat("0.00", symbols).format((hundredthSeconds % 6000) / 100.0) + "\"";
    }
    default:
      return sign + new DecimalFormat("0.000000", symbols).format(value) + "°";
    }
  }
}
