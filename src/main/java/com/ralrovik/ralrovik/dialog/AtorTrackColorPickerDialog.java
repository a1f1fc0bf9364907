/*
 * Color picker for the map track color: OK saves the chosen color under the map.track.color
 * configuration key and, when a preview view was passed, paints its background with it; cancel
 * closes without saving.
 */
package com.ralrovik.ralrovik.dialog;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

/*
 * implement dialog for configuring track color
 */
public class AtorTrackColorPickerDialog extends ColorPickerDialog {
	private static final String CLASS_NAME=AtorTrackColorPickerDialog.class.getName();

	ArrayAdapter<?> adapter=null;

	public AtorTrackColorPickerDialog(final Context context, int initialColor, final View pView) {
		super(context, initialColor);

		setTitle(RalroVikApp.getStringStatic(R.string.DISP_APP_NAME));

		this.setButton(DialogInterface.BUTTON_POSITIVE, RalroVikApp.getStringStatic(R.string.DISP_INFORMATION_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Logger.warn(CLASS_NAME, "onClick", "color: "+getNewColor());
				ConfigurationAndroid.getInstance().setValue("map.track.color", getNewColor());
				// pView may be null when there is no preview; the color is saved either way.
				if (pView != null) {
					pView.setBackgroundColor(getNewColor());
				}
				dismiss();	
			}
		});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, RalroVikApp.getStringStatic(R.string.DISP_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}

	/**
	 * Returns the color in the picker's inherited new-color view, the value written to the
	 * configuration.
	 */
	public int getNewColor() {
		return mNewColor.getColor();
	}
}
