/*
 * Stand-in for afzkl.development.mColorPicker.ColorPickerDialog of the mColorPicker library, which
 * no package registry serves. It holds only the members the app's three colour dialogs use: an
 * AlertDialog made with (Context, int initialColor), the protected mNewColor that the user's choice
 * sets, and getColor(). The user picks the colour with three sliders (red, green, blue) above which
 * a swatch shows the colour; the alpha of the initial colour is kept.
 */
package afzkl.development.mColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	/** the colour chosen so far (starts as the initial colour) */
	protected ColorDrawable mNewColor;

	/** red, green and blue slider */
	private final SeekBar[] mBars = new SeekBar[3];

	public ColorPickerDialog(final Context context, final int initialColor) {
		super(context);
		mNewColor = new ColorDrawable(initialColor);

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final View swatch = new View(context);
		swatch.setBackground(mNewColor);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));

		final int[] values = { Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor) };
		for (int i = 0; i < mBars.length; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(values[i]);
			mBars[i].setOnSeekBarChangeListener(this);
			layout.addView(mBars[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setView(layout);
	}

	/**
	 * @return the colour chosen so far
	 */
	public int getColor() {
		return mNewColor.getColor();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		mNewColor.setColor(Color.argb(Color.alpha(mNewColor.getColor()), mBars[0].getProgress(),
				mBars[1].getProgress(), mBars[2].getProgress()));
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
