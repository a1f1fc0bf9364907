/*
 * Builds the map screen and its toolbar. getView inflates the map layout and keeps the embedded
 * MapView. getActionButtons creates seven buttons whose handlers change the shared map data
 * singleton or configuration values. After most changes a handler calls onDataUpdated, which
 * invalidates the kept MapView so it redraws with the new state. No redraw happens until getView
 * has run, because the view field is null before then.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class MapModule implements RalroVikModule, RalroVikConfigKeys {

  private static final String CLASS_NAME = "com.ralrovik.ralrovik.modules.MapModule";

  /**
   * Holds the view found in the last inflated layout; each getView call replaces it.
   */
  MapView mapView = null;

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getActionButtons(com.ralrovik.ralrovik.AbstractRalroVikActivity)
   */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
    Vector<AtorImageButton> result = new Vector<AtorImageButton>();

    AtorImageButton b = ModuleHelper.getActionButton(pActivity, "b_plus96");
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        MapDataAndroid.getInstance().zoomIn();
        // Invalidate the map so the new zoom level is drawn.
        onDataUpdated();
      }
    });

    b.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(final View v) {
        // Long press switches automatic zoom on. Returning true marks the long press as consumed,
        // so Android does not also deliver a click that would zoom in.
        MapDataAndroid.getInstance().setAutoZoom(true);

        return true;
      }

    });

    result.add(b);

    b = ModuleHelper.getActionButton(pActivity, "b_minus96");
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        MapDataAndroid.getInstance().zoomOut();
        onDataUpdated();
      }
    });

    b.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(final View v) {
        // The minus button's long press switches automatic zoom off. Unlike the other long-press
        // handlers that change the picture, neither zoom long press requests a redraw.
        MapDataAndroid.getInstance().setAutoZoom(false);

        return true;
      }

    });

    result.add(b);

    b = ModuleHelper.getActionButton(pActivity, "b_zoom96");
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        // A click steps the scale factor, and a long press resets it to exactly 1.0.
        MapDataAndroid.getInstance().changeScaleFactor();
        onDataUpdated();
      }
    });

    b.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(final View v) {
        MapDataAndroid.getInstance().setScaleFactor(1.0F);
        onDataUpdated();

        return true;
      }
    });

    result.add(b);

    b = ModuleHelper.getActionButton(pActivity, "b_center96");
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        // A click centres on the current position, a long press on the destination.
        MapDataAndroid.getInstance().centerAtPosition();
        onDataUpdated();
      }
    });

    b.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(final View v) {
        MapDataAndroid.getInstance().centerAtDestination();
        onDataUpdated();

        return true;
      }
    });

    result.add(b);

    b = ModuleHelper.getActionButton(pActivity, "b_track96");
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        // The key is read with a default of true, so when it was never stored the track counts as
        // shown and the first click hides it.
        boolean show = ConfigurationAndroid.getInstance().getBooleanValue("map.track.show", true);

        show = !show;
        ConfigurationAndroid.getInstance().setValue("map.track.show", show);

        // give some visual feedback
        MapDataAndroid.getInstance().showOsdText(
            Text.getText(Text.DISP_MAP_SHOW_TRACK) + ": "
                + ConfigurationAndroid.getInstance().getBooleanValue("map.track.show", true));

        onDataUpdated();
      }
    });

    result.add(b);

    b = ModuleHelper.getActionButton(pActivity, "b_face_north96");
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        // Flip the orientation by negating the current flag; only the map data changes here, and
        // no configuration value is written.
        MapDataAndroid.getInstance().setFaceNorth(!MapDataAndroid.getInstance().isFaceNorth());
        onDataUpdated();
      }
    });

    result.add(b);

    b = ModuleHelper.getActionButton(pActivity, "b_poi96");
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        // Same toggle pattern as the track button, but the feedback picks a shown or hidden
        // message from the new value instead of appending it.
        boolean show = ConfigurationAndroid.getInstance().getBooleanValue("poi.allowed", true);

        show = !show;
        ConfigurationAndroid.getInstance().setValue("poi.allowed", show);

        // give some visual feedback
        if (show) {
          MapDataAndroid.getInstance().showOsdText(RalroVikApp.getStringStatic(R.string.DISP_POI_SHOWN));
        } else {
          MapDataAndroid.getInstance().showOsdText(RalroVikApp.getStringStatic(R.string.DISP_POI_HIDDEN));
        }

        onDataUpdated();
      }
    });

    b.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(final View v) {
        // A long press opens the POI selection page of the config screen only if an activity is
        // currently registered; otherwise it does nothing but still consumes the press.
        if (AbstractRalroVikActivity.getRalroVik() != null) {
          AbstractRalroVikActivity.getRalroVik().showConfigModule(ConfigModule.PAGE_POI_SELECT);
        }

        return true;
      }
    });

    result.add(b);

    return result;
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getView(com.ralrovik.ralrovik.AbstractRalroVikActivity)
   */
  @Override
  public View getView(final AbstractRalroVikActivity pActivity) {
    View result = pActivity.getLayoutInflater().inflate(R.layout.map, null);
    mapView = (MapView) result.findViewById(R.id.mapView);

    return result;
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getModuleName()
   */
  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_MAP);
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#onDataUpdated()
   */
  @Override
  public void onDataUpdated() {
    Logger.trace(CLASS_NAME, "onDataUpdated", "start");

    if (mapView != null) {
      // invalidate only schedules a redraw; the drawing happens later on the UI thread.
      mapView.invalidate();
      Logger.trace(CLASS_NAME, "onDataUpdated", "invalidated");
    }
  }

}
