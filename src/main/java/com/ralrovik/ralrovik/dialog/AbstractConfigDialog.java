/*
 * Base for untitled configuration dialogs: the constructor inflates the preferences layout, lets
 * the subclass fill the config table through addConfig, and then adds confirm and cancel buttons
 * when the layout has an action bar. Each button dismisses the dialog before calling onOK or
 * onCancel, which are empty unless overridden.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.widget.AtorImageButton;

public abstract class AbstractConfigDialog extends Dialog implements RalroVikConfigKeys {
	private static final String CLASS_NAME= AbstractConfigDialog.class.getName();

	private View view=null;
	private TableLayout configLayout=null;
	private LinearLayout actionMenuBar=null;
	private AtorImageButton cancelButton=null;
	private TextView textView=null;

	public AbstractConfigDialog(final Context pContext) {
		super(pContext);

		// create view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view=getLayoutInflater().inflate(R.layout.preferences, null);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(view, lp);
		getWindow().setBackgroundDrawableResource(R.color.lightBackground);

		textView = (TextView) view.findViewById(R.id.informationText);
		// Hidden until addText supplies a non-null string.
		textView.setVisibility(View.GONE);

		// fill view with life
		configLayout = (TableLayout) view.findViewById(R.id.configLayout);

		actionMenuBar=(LinearLayout)view.findViewById(R.id.actionMenuBar);

		// build table
		addConfig(configLayout.getContext(), configLayout);

		// Without an action bar no buttons exist, cancelButton stays null and setShowCancelButton
		// does nothing.
		if (actionMenuBar != null) {
			// add save action button
			AtorImageButton button = ModuleHelper.getActionButton(getContext(), "b_yes96");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// For either button the dialog is already dismissed when the callback runs.
					dismiss();
					onOK();
				}
			});
			actionMenuBar.addView(button);

			// add cancel button
			cancelButton = ModuleHelper.getActionButton(getContext(), "b_no96");
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dismiss();
					onCancel();
				}
			});
			actionMenuBar.addView(cancelButton);
		}
	}

	public void setShowCancelButton(final boolean pVisible) {
		if (cancelButton == null)
			return;
		// GONE rather than INVISIBLE, so the hidden button takes no space in the action bar.
		if (pVisible)
			cancelButton.setVisibility(View.VISIBLE);
		else
			cancelButton.setVisibility(View.GONE);
	}

	public void addText(final String pText) {
		// A null text is ignored, leaving any earlier text and visibility as they were.
		if (textView == null || pText == null)
			return;
		textView.setText(pText);
		textView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from the base constructor, before the subclass's field initializers and constructor
	 * body run, so implementations can rely only on their parameters and static state.
	 */
	public abstract void addConfig(Context pContext, TableLayout pTableLayout);

	public void onCancel() {
	}

	public void onOK() {
	}

}
