/*
 * A Spinner that installs itself as its own item-selected listener and forwards events to
 * listeners stored in its own fields. The first selection event after construction is dropped and
 * later ones are forwarded. Item clicks from the dropdown dialog go to the stored click listener
 * before the Spinner's own handling. Storing the click listener avoids Spinner's
 * setOnItemClickListener, which throws.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.ralrovik.libator.Logger;

public class AtorSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

	private static final String CLASS_NAME = AtorSpinner.class.getName();

	// remove the first call of onItemSelected() if we use the OnItemClickListener
	static final boolean ignoreFirstCall = true;

	// does this devive trigger the onItemSelected() event?
	static final boolean useOwnItemSelectedListener = true;

	/**
	 * Kept here instead of passed to super, because Spinner refuses item click listeners.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = null;
	private AdapterView.OnItemSelectedListener onItemSelectedListener = null;

	/**
	 * Counts every onItemSelected call over the spinner's lifetime and is never reset.
	 */
	int callCounter = 0;

	public AtorSpinner(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		if (useOwnItemSelectedListener) {
			// Calls super because this class's own setter only stores the listener.
			super.setOnItemSelectedListener(this);
		}
	}

	public AtorSpinner(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
		if (useOwnItemSelectedListener) {
			super.setOnItemSelectedListener(this);
		}
	}

	public AtorSpinner(final Context pContext) {
		super(pContext);
		if (useOwnItemSelectedListener) {
			super.setOnItemSelectedListener(this);
		}
	}

	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener pListener) {
		onItemClickListener = pListener;
	}

	@Override
	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener pListener) {
		onItemSelectedListener = pListener;
	}

	@Override
	public void onClick(final DialogInterface pDialog, final int pPosition) {
		Logger.debug(CLASS_NAME, "onClick", "item: " + getSelectedItemId());
		if (onItemClickListener != null) {
			// The listener gets the chosen pPosition; it runs before super.onClick applies the
			// selection and closes the dialog.
			onItemClickListener.onItemClick(this, getSelectedView(), pPosition, getSelectedItemId());
		}
		super.onClick(pDialog, pPosition);
	}

	@Override
	public void onItemSelected(final AdapterView<?> pAdapterView, final View pView, final int pPosition,
			final long pId) {

		callCounter++;
		// Example: the first call (counter 1) is dropped and the second (counter 2) is forwarded.
		if (ignoreFirstCall && (callCounter <= 1)) {
			Logger.info(CLASS_NAME, "onItemSelected", "ignore first call: " + getId());
			return;
		}

		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected(pAdapterView, pView, pPosition, pId);
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> pAdapterView) {
		// Not filtered by callCounter, so it is always forwarded.
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onNothingSelected(pAdapterView);
		}
	}
}
