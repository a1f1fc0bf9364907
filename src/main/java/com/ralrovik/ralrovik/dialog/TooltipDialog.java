/*
 * Cycles through a numbered set of tooltip texts named DISP_TOOLTIP_0 upward. The count comes from
 * the TOOLTIP_COUNT string resource. The current index is kept under "ralrovik.tooltip.last". Each
 * show displays the stored index and then stores the next one. The left and right buttons step
 * backward and forward from the stored index with wrap-around. A toggle row controls
 * "ralrovik.tooltip.show".
 */
package com.ralrovik.ralrovik.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.lang.reflect.Field;

public class TooltipDialog extends YesNoDialog implements RalroVikConfigKeys
{
	private static final String CLASS_NAME = TooltipDialog.class.getCanonicalName();
	
	public TooltipDialog()
	{
		// The text starts as null because showTooltip sets it before the dialog appears.
		super(RalroVikApp.getStringStatic(R.string.DISP_TOOLTIP), null);
	}
	
	@Override
	protected void showInformationDialogInternal()
	{
		TableLayout layout = new TableLayout(activity);
		layout.setPadding(0, 0, 0, 0);
		layout.setStretchAllColumns(true);
		addConfig(activity, layout);
		addAdditionalView(layout);
		super.showInformationDialogInternal();
	}
	
	public void addConfig(Context pContext, TableLayout pLayout)
	{
		TableRow row = (TableRow)AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_left_right,
				null);
		
		AtorImageButton left = (AtorImageButton)row.findViewById(R.id.left);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The step is taken from the stored index. showTooltip wraps it and stores the
				// result, so repeated presses keep moving.
				int last = ConfigurationAndroid.getInstance().getIntValue("ralrovik.tooltip.last", 0); 
				showTooltip(last - 1);
			}
		});
		
		AtorImageButton right = (AtorImageButton)row.findViewById(R.id.right);
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				int last = ConfigurationAndroid.getInstance().getIntValue("ralrovik.tooltip.last", 0); 
				showTooltip(last + 1);
			}
		});

		pLayout.addView(row);
		// The toggle is added below the navigation row, so it appears under the arrows.
		ConfigModule.addBooleanConfig(pContext, pLayout, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TOOLTIP_SHOW),
				RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TOOLTIP_SHOW_TOOLTIP), "ralrovik.tooltip.show", true);
	}
	
	@Override
	public void show()
	{
		int last = ConfigurationAndroid.getInstance().getIntValue("ralrovik.tooltip.last", 0);
		// A stored index of TOOLTIP_COUNT or above starts over at 0.
		if(last>=Integer.parseInt(RalroVikApp.getStringStatic(R.string.TOOLTIP_COUNT)))
		{
			last = 0;
		}
		showTooltip(last);
		super.show();
		// This overwrites the index showTooltip just stored, so the next show starts one further
		// on. For example, with a count of 5 and a stored 4, tooltip 4 is shown and 5 is stored,
		// which the next show maps back to 0.
		ConfigurationAndroid.getInstance().setValue("ralrovik.tooltip.last", last + 1);
	}

	private void showTooltip(int pNr)
	{
		// TOOLTIP_COUNT must be an integer string, otherwise parseInt throws here and in show.
		int count = Integer.parseInt(RalroVikApp.getStringStatic(R.string.TOOLTIP_COUNT));
		
		// wrap around in both directions
		if(pNr>=count)
		{
			// With a count of 5, a request for 5 becomes 0 and a request for -1 becomes 4.
			pNr = 0;
		}
		if(pNr<0)
		{
			pNr = count-1;
		}
		
		Logger.debug(CLASS_NAME, "showTooltip", "show tooltip: " + pNr);

		try
		{
			// tooltip texts are looked up by resource name
			Field field = R.string.class.getDeclaredField("DISP_TOOLTIP_" + pNr);
			// The field is static, so it is read with a null instance.
			Object resourceId = field.get(null);
			Logger.debug(CLASS_NAME, "showTooltip", "type: " + resourceId.getClass().getName());
			if(resourceId instanceof Integer)
			{
				setText(RalroVikApp.getStringStatic(((Integer) resourceId).intValue()));
			}
			else
			{
				// A non-Integer field puts its type name in the dialog instead of a tooltip.
				setText(resourceId.getClass().getName());
			}
			
		}
		catch(Exception e)
		{
			// If the named field does not exist or cannot be read, tooltip 0's text is shown, but
			// pNr is still the index stored below.
			setText(RalroVikApp.getStringStatic(R.string.DISP_TOOLTIP_0));
		}
		
		// Storing the index shown gives the arrow buttons their starting point.
		ConfigurationAndroid.getInstance().setValue("ralrovik.tooltip.last", pNr);
	}
}
