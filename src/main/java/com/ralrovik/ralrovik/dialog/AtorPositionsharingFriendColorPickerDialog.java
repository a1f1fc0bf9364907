package com.ralrovik.ralrovik.dialog;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

/**
 * Color picker for a position-sharing friend: OK stores the chosen color on the friend, refreshes
 * the list adapter so its rows redraw with it, and closes; cancel closes without changing the
 * friend.
 */
public class AtorPositionsharingFriendColorPickerDialog extends ColorPickerDialog {
	private static final String CLASS_NAME=AtorPositionsharingFriendColorPickerDialog.class.getName();

	PositionsharingFriend friend=null;
	ArrayAdapter<?> adapter=null;

	public AtorPositionsharingFriendColorPickerDialog(final ArrayAdapter<?> pAdapter, final PositionsharingFriend pFriend, final Context context, int initialColor) {
		super(context, initialColor);
		friend=pFriend;
		adapter=pAdapter;
		
		setTitle(RalroVikApp.getStringStatic(R.string.DISP_APP_NAME));

		this.setButton(DialogInterface.BUTTON_POSITIVE, RalroVikApp.getStringStatic(R.string.DISP_INFORMATION_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Logger.warn(CLASS_NAME, "onClick", "color: "+getNewColor());
				// The stored color and the logged one are both the picker's selection at click
				// time.
				friend.setColor(getNewColor());
				adapter.notifyDataSetChanged();
				// Qualified with the outer class because this code sits inside the anonymous
				// listener; it closes this dialog after the color is saved.
				AtorPositionsharingFriendColorPickerDialog.this.dismiss();
			}
		});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, RalroVikApp.getStringStatic(R.string.DISP_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AtorPositionsharingFriendColorPickerDialog.this.dismiss();
			}
		});
	}

	/**
	 * Returns the color in the picker's inherited new-color view, the selection that OK applies.
	 */
	public int getNewColor() {
		return mNewColor.getColor();
	}
}
