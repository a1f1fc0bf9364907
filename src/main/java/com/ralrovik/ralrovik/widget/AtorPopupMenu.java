package com.ralrovik.ralrovik.widget;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.util.Vector;

// popup menu of buttons
public class AtorPopupMenu implements RalroVikConfigKeys {

	private static final String CLASS_NAME = AtorPopupMenu.class.getName();

	Vector<AtorPopupMenuButton> buttons = new Vector<AtorPopupMenuButton>();
	PopupWindow popupMenu = null;
	View parentView = null;

	public AtorPopupMenu(final View pParent) {
		parentView = pParent;
	}

	public void show(final Point pPos) {
		Logger.trace(CLASS_NAME, "show", "start");

		// The previous window is dismissed so that repeated show calls do not stack popups.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}

		final LinearLayout outerLayout = (LinearLayout) AbstractRalroVikActivity.getRalroVik().getLayoutInflater()
				.inflate(R.layout.map_popup, null);
		final LinearLayout popupContent = (LinearLayout) outerLayout.findViewById(R.id.layout);
		popupMenu = new PopupWindow(popupContent, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupMenu.setContentView(outerLayout);

		// workaround to set font scale
		final float scale = ConfigurationAndroid.getInstance().getFloatValue("ator.fontScale", 1.0f);
		Logger.debug(CLASS_NAME, "show", "scale: " + scale);
		final Configuration config = parentView.getResources().getConfiguration();
		config.fontScale = scale;
		DisplayMetrics metrics = new DisplayMetrics();
		AbstractRalroVikActivity.getRalroVik().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		outerLayout.getResources().updateConfiguration(config, metrics);

		// plus the background drawable (Bitmap.NULL) so that the popup is dismissed when user
		// presses back or clicks outside of the PopupWindow
		popupMenu.setBackgroundDrawable(new BitmapDrawable());

		popupMenu.setOutsideTouchable(true);
		popupMenu.setFocusable(true);

		for (final AtorPopupMenuButton button : buttons) {
			Logger.trace(CLASS_NAME, "show", "add button: " + button.getText());
			// A menu shown again takes its buttons out of the previous popup's layout.
			if (button.getButton().getParent() != null) {
				((ViewGroup) button.getButton().getParent()).removeView(button.getButton());
			}
			popupContent.addView(button.getButton());
		}

		// measure(0, 0) passes UNSPECIFIED for both axes, which gives the content's natural
		// height.
		outerLayout.measure(0, 0);
		final int height = outerLayout.getMeasuredHeight();
		Logger.debug(CLASS_NAME, "show", "out height: " + height);

		final int parentHeight = parentView.getRootView().getHeight();
		Logger.debug(CLASS_NAME, "show", "parent height: " + parentHeight);

		int popupY = pPos.y;
		// Keeps the popup inside the window's height. Example: window 800, popup 300, y 600 gives
		// y 500. A popup taller than the window gets y 0.
		if (popupY + height > parentHeight) {
			popupY = Math.max(0, parentHeight - height);
			Logger.debug(CLASS_NAME, "show", "too large: " + popupY);
		}

		// The position is in screen coordinates, so it is taken from the top left corner.
		popupMenu.showAtLocation(parentView, Gravity.TOP | Gravity.LEFT, pPos.x, popupY);
		popupMenu.update();
	}

	/**
	 * The back reference lets the button dismiss this menu after a click.
	 */
	public void addButton(final AtorPopupMenuButton pButton) {
		pButton.setParentPopupMenu(this);
		buttons.add(pButton);
	}

	public void dismiss() {
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}
}
