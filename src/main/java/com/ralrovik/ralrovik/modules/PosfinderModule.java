/*
 * Edits and shows a stored latitude/longitude pair. getView inflates the layout, shows both values
 * from configuration formatted as coordinates, and wires an on/off button to the
 * "posfinder.active" setting. The edit button opens a LatLonEditDialog that is handed this module.
 * onLatitudeChanged and onLongitudeChanged each store the new value, set it together with the
 * other stored coordinate as the map's destination, and refresh the label if a view has been
 * built.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.BooleanClickListener;
import com.ralrovik.ralrovik.dialog.LatLonEditDialog;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class PosfinderModule implements RalroVikModule, RalroVikConfigKeys {

  private static final String CLASS_NAME = "com.ralrovik.ralrovik.modules.PosfinderModule";
  /**
   * The three views are null until getView runs and are replaced on each call; the change handlers
   * check the labels for null before writing.
   */
  TextView lat = null;
  TextView lon = null;
  AtorImageButton active = null;

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getActionButtons(com.ralrovik.ralrovik.AbstractRalroVikActivity)
   */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
    // No toolbar buttons; returns an empty vector rather than null.
    return new Vector<AtorImageButton>();
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getView(com.ralrovik.ralrovik.AbstractRalroVikActivity)
   */
  @Override
  public View getView(final AbstractRalroVikActivity pActivity) {
    View result = pActivity.getLayoutInflater().inflate(R.layout.posfinder, null);

    lat = (TextView) result.findViewById(R.id.pos_lat);
    lon = (TextView) result.findViewById(R.id.pos_lon);
    active = (AtorImageButton) result.findViewById(R.id.pos_active);

    active.setOnClickListener(new BooleanClickListener("posfinder.active", active));

    lat.setText(CoordinateFormatter.getInstance()
        .formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lat")));
    AtorImageButton editButton = (AtorImageButton) result.findViewById(R.id.edit_lat_lon);

    editButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        onEditLatLon(view);
      }

    });

    lon.setText(CoordinateFormatter.getInstance()
        .formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lon")));

    return result;
  }

  /**
   * parse the shown longitude and log it
   */
  protected void calculateLongitude() {
    // Reads the formatted label text back into a number; this requires getView to have run, since
    // lon is null before then.
    double longitude = Position.coordinateToDouble(lon.getText().toString());

    Logger.warn(CLASS_NAME, "calculateLongitude", "lon: " + longitude);
  }

  /**
   * parse the shown latitude and log it
   */
  protected void calculateLatitude() {
    double latitude = Position.coordinateToDouble(lat.getText().toString());

    Logger.warn(CLASS_NAME, "calculateLatitude", "lat: " + latitude);
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getModuleName()
   */
  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_POSFINDER);
  }

  /**
   * open the dialog to edit latitude and longitude
   *
   * @param v View
   */
  public void onEditLatLon(final View v) {
    Logger.debug(CLASS_NAME, "onEditLatLon", "start");

    // The dialog is built on the clicked view's context and is handed this module.
    new LatLonEditDialog(v.getContext(), this).show();
  }

  /**
   * @param pValue new latitude
   */
  public void onLatitudeChanged(final double pValue) {
    // The value is stored before the destination is set. The label is then refreshed by reading
    // the stored value back, not by using pValue directly.
    ConfigurationAndroid.getInstance().setValue("posfinder.lat", pValue);
    RalroVikFactory.getInstance().getMapData().setDestinationPosition(pValue,
        ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lon", 8.1));

    if (lat != null) {
      lat.setText(CoordinateFormatter.getInstance()
          .formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lat")));
    }
  }

  /**
   * @param pValue new longitude
   */
  public void onLongitudeChanged(final double pValue) {
    // Mirrors onLatitudeChanged with the roles swapped; the latitude read passes 49.1 as its
    // second argument.
    ConfigurationAndroid.getInstance().setValue("posfinder.lon", pValue);
    RalroVikFactory.getInstance().getMapData()
        .setDestinationPosition(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lat", 49.1), pValue);

    // The label is refreshed only when the view exists. A change made while the screen is not
    // built is still stored and shown by the next getView.
    if (lon != null) {
      lon.setText(CoordinateFormatter.getInstance()
          .formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lon")));
    }
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#onDataUpdated()
   */
  @Override
  public void onDataUpdated() {
  }

}
