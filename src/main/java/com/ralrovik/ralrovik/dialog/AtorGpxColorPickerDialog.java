package com.ralrovik.ralrovik.dialog;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

/**
 * Color picker for a GPX file: OK writes the chosen color to the file, refreshes the list adapter
 * showing it, and closes; cancel closes and leaves the file's color unchanged.
 */
public class AtorGpxColorPickerDialog extends ColorPickerDialog {
	private static final String CLASS_NAME=AtorGpxColorPickerDialog.class.getName();

	GpxFile gpxFile=null;
	ArrayAdapter<?> adapter=null;

	public AtorGpxColorPickerDialog(final ArrayAdapter<?> pAdapter, final GpxFile pGpxFile, final Context context, int initialColor) {
		super(context, initialColor);
		gpxFile=pGpxFile;
		adapter=pAdapter;
		
		setTitle(RalroVikApp.getStringStatic(R.string.DISP_APP_NAME));

		this.setButton(DialogInterface.BUTTON_POSITIVE, RalroVikApp.getStringStatic(R.string.DISP_INFORMATION_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Logger.warn(CLASS_NAME, "onClick", "color: "+getNewColor());
				gpxFile.setColor(getNewColor());
				// Without this refresh the list rows would keep showing the old color until
				// redrawn for some other reason.
				adapter.notifyDataSetChanged();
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
	 * Reads the color held by the picker's inherited new-color view, which is the user's latest
	 * selection.
	 */
	public int getNewColor() {
		return mNewColor.getColor();
	}
}
