package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.modules.PosfinderModule;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

/*
 * implement dialog to configure positionfinder manually
 */
public class LatLonEditDialog extends Dialog implements RalroVikConfigKeys {
	private static final String CLASS_NAME=LatLonEditDialog.class.getName();

	View view=null;
	EditText editLat=null;
	EditText editLon=null;
	LinearLayout actionMenuBar=null;
	PosfinderModule module=null;

	public LatLonEditDialog(final Context pContext, final PosfinderModule pModule) {
		super(pContext);

		// create view
		module=pModule;
		setTitle(getContext().getText(R.string.DISP_POSFINDER_ENTER_VALUE));
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		view=getLayoutInflater().inflate(R.layout.lat_lon_edit, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addContentView(view, lp);

		// fill view with life
		editLat=(EditText)view.findViewById(R.id.edit_lat);
		editLon=(EditText)view.findViewById(R.id.edit_lon);
		actionMenuBar=(LinearLayout)view.findViewById(R.id.actionMenuBar);

		// The fields are prefilled from the stored posfinder.lat and posfinder.lon values.
		editLat.setText(CoordinateFormatter.getInstance().formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lat")));
		editLon.setText(CoordinateFormatter.getInstance().formatCoordinate(ConfigurationAndroid.getInstance().getDoubleValue("posfinder.lon")));

		if (actionMenuBar != null) {
			// add save action button
			AtorImageButton button = ModuleHelper.getActionButton(getContext(), "b_yes96");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// an empty or unreadable entry keeps the dialog asking for a value
					if (setValues()) {
						dismiss();
					}
				}
			});
			actionMenuBar.addView(button);

			// add cancel button
			button = ModuleHelper.getActionButton(getContext(), "b_no96");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dismiss();
				}
			});
			actionMenuBar.addView(button);

			// add reset button
			button = ModuleHelper.getActionButton(getContext(), "b_reset96");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Reset only clears the fields. Nothing is stored until OK calls setValues.
					editLat.setText("");
					editLon.setText("");
				}
			});
			actionMenuBar.addView(button);
		}
	}

	/**
	 * read the edited values and set positionfinders
	 * coordinates
	 * @return false if latitude or longitude is empty or unreadable
	 */
	protected boolean setValues() {
		// The latitude field may hold both coordinates. For cleanValue "N48.1E11.5", pos1=0 and
		// pos2=5, giving lat from "N48.1" and lon from "E11.5"; for "E11.5N48.1", pos2=0 and
		// pos1=5, giving lon from "E11.5" and lat from "N48.1". The longitude field is then
		// ignored.
		String stringLat = editLat.getText().toString();
		
		// first extract lat and lon from input
		String cleanValue=Position.cleanupCoordinate(stringLat);
		
		// indexOf gives -1 for a missing letter, so pos1 is -1 only when neither N nor S occurs.
		// If both occur, the later one counts.
		int pos1=Math.max(cleanValue.indexOf("N"), cleanValue.indexOf("S"));
		double lat=Double.NaN;
		double lon=Double.NaN;

		// test to see if lat and lon set in one string
		if (pos1 >= 0) {
			int pos2=Math.max(cleanValue.indexOf("E"), cleanValue.indexOf("W"));
			// Without E or W the whole string is parsed as latitude.
			if (pos2 >= 0) {
				if (pos2 > pos1) {
					lat=Position.coordinateToDouble(cleanValue.substring(pos1, pos2));
					lon=Position.coordinateToDouble(cleanValue.substring(pos2));
				}
				else {
					lat=Position.coordinateToDouble(cleanValue.substring(pos1));
					lon=Position.coordinateToDouble(cleanValue.substring(pos2, pos1));
				}
			}
			else {
				lat=Position.coordinateToDouble(cleanValue);
			}
		}
		else {
			// Without N or S the raw input is parsed, not the cleaned value.
			lat=Position.coordinateToDouble(stringLat);
		}

		// lon is still NaN unless the latitude field held a longitude part, and only then is the
		// second field read.
		if (Double.isNaN(lon)) {
			// lat and lon are in two strings, thus get lon now from second input string
			lon=Position.coordinateToDouble(editLon.getText().toString());
		}
		
		Logger.warn(CLASS_NAME, "setValues", "value: "+lat+" "+lon);
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			return false;
		}
		// Without a module the parsed values are dropped.
		if (module != null) {
			module.onLatitudeChanged(lat);
			module.onLongitudeChanged(lon);
		}
		return true;
	}
}
