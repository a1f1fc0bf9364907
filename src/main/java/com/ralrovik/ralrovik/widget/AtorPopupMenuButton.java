/*
 * Wraps an inflated Button for AtorPopupMenu and handles its touches directly instead of through a
 * click listener. ACTION_DOWN resets the outside flag and ACTION_OUTSIDE sets it. A release with
 * the flag still clear runs the click listener, opens any child popup at the raw touch point, and
 * dismisses the parent popup. Any other event, and a release after an outside touch, go to the
 * button's own onTouchEvent.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

// button of AtorPopupMenu
public class AtorPopupMenuButton implements View.OnTouchListener {

	private static final String CLASS_NAME = AtorPopupMenuButton.class.getName();

	/**
	 * Set by AtorPopupMenu.addButton when the button is added.
	 */
	AtorPopupMenu parentPopup = null;
	/**
	 * A submenu opened at the touch point on release.
	 */
	AtorPopupMenu childPopup = null;
	View.OnClickListener listener = null;
	String text = null;
	/**
	 * True once ACTION_OUTSIDE has arrived since the last ACTION_DOWN.
	 */
	boolean outside = false;
	Button button = null;

	public AtorPopupMenuButton(final Context pContext) {
		// Inflated through the running activity's inflater; pContext is not used.
		button = (Button) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
				.inflate(R.layout.map_popup_button, null);
		button.setClickable(true);
		button.setOnTouchListener(this);
	}

	public void setParentPopupMenu(final AtorPopupMenu pPopup) {
		parentPopup = pPopup;
	}

	public void setChildPopupMenu(final AtorPopupMenu pPopup) {
		childPopup = pPopup;
	}

	public void setOnClickListener(final View.OnClickListener pListener) {
		listener = pListener;
	}

	public void setText(final String pStr) {
		text = pStr;
		button.setText(pStr);
	}

	/**
	 * Only a BitmapAndroid can become a drawable; any other icon leaves the background unchanged.
	 */
	public void setIcon(final Bitmap pIcon) {
		if (pIcon instanceof BitmapAndroid) {
			final BitmapAndroid bitmapAndroid = (BitmapAndroid) pIcon;
			final BitmapDrawable dr = new BitmapDrawable(button.getResources(), bitmapAndroid.getAndroidBitmap());
			button.setBackgroundDrawable(dr);
		} else {
			Logger.warn(CLASS_NAME, "setIcon", "could not get icon");
		}
	}

	public String getText() {
		return text;
	}

	public Button getButton() {
		return button;
	}

	@Override
	public boolean onTouch(final View pView, final MotionEvent pEvent) {
		final int eventType = pEvent.getActionMasked();

		boolean handled = false;
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
			outside = false;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			outside = true;
			Logger.warn(CLASS_NAME, "show", "action outside");
			handled = false;
			break;
		case MotionEvent.ACTION_UP: {
			if (!outside) {
				if (listener != null) {
					listener.onClick(pView);
				}

				if (childPopup != null) {
					Logger.debug(CLASS_NAME, "show", "show childPopup: " + pEvent.getRawX() + "/" + pEvent.getRawY());
					// Raw coordinates are screen coordinates, which AtorPopupMenu.show places from
					// the top-left corner.
					childPopup.show(new Point((int) pEvent.getRawX(), (int) pEvent.getRawY()));
					if (parentPopup != null) {
						Logger.trace(CLASS_NAME, "show", "dismiss parent1");
						parentPopup.dismiss();
					}
				}
				if (parentPopup != null) {
					Logger.trace(CLASS_NAME, "show", "dismiss parent");
					parentPopup.dismiss();
				}

				// Returning true consumes the release, so the button's own click handling does not
				// run.
				handled = true;
			} else {
				handled = pView.onTouchEvent(pEvent);
			}
			break;
		}
		default:
			// Other events go to the button's own handling, which keeps its normal pressed
			// behaviour.
			handled = pView.onTouchEvent(pEvent);
			break;
		}
		return handled;
	}

	public void setTextColor(final int pColor) {
		button.setTextColor(pColor);
	}

}
