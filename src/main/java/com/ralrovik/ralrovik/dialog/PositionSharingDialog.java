/*
 * Presents the position sharing policy as a yes/no dialog with two settings beneath it. The
 * settings are the sharing interval in minutes and a sharing id. The no button stores false under
 * "positionSharing.allowed". showInformationDialogInternal builds a table, lets addConfig add the
 * setting rows, attaches the table, and only then calls the superclass to display it. The id field
 * gets a filter that keeps letters and digits and rejects oversized inserts.
 */
package com.ralrovik.ralrovik.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.security.SecureRandom;

public class PositionSharingDialog extends YesNoDialog implements RalroVikConfigKeys
{
	private static final String CLASS_NAME = PositionSharingDialog.class.getCanonicalName();
	
	public PositionSharingDialog()
	{
		super(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING), 
				RalroVikApp.getStringStatic(R.string.DISP_POSITION_SHARING_POLICY));
		
		showNegativeButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View pView)
			{
				Logger.debug(CLASS_NAME, "onClick", "start");
				
				// Declining writes false under the same key that PreferencesDialog shows as its
				// position sharing toggle.
				ConfigurationAndroid.getInstance().setValue("positionSharing.allowed", false);
			}
		});
	}
	
	@Override
	protected void showInformationDialogInternal()
	{
    		// The rows must be added and the table attached before the superclass call, because
    		// that call shows the dialog with whatever additional view is set.
    		TableLayout layout = new TableLayout(activity);
    		layout.setStretchAllColumns(true);
    	    layout.setShrinkAllColumns(true);
    		
    		addConfig(activity, layout);
    		addAdditionalView(layout);
    		
    		super.showInformationDialogInternal();
	}
	
	public void addConfig(Context pContext, TableLayout pLayout)
	{
		String name = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES);
		String key = "positionSharing.minutes";
		// The minutes setting is bounded from 1 to 30.
		ConfigModule.addIntegerConfig(pContext, pLayout, name, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES_TOOLTIP), 
				key,
				1, 30, 1, 1);	
		name = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ID);
		key = "positionSharing.id";
		// The default id comes from SecureRandom, so a fresh setting gets an unpredictable number.
		// The EditText is returned so the filter can be attached.
		EditText et = ConfigModule.addStringConfig(pContext, pLayout, name, key, ""+Math.abs((new SecureRandom().nextInt())));
		// only letters and digits are accepted, longer pastes are rejected
		InputFilter filter = new InputFilter() { 
		    @Override
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
		        // The length check applies to the text being inserted, not to the field's total. A
		        // single paste of 21 or more characters is dropped entirely.
		        if(source.length()>20)
		        {
		        	return "";
		        }
		    	
		    	StringBuffer buf=new StringBuffer(); 

		        // Only characters in [start, end) are inserted, and others are skipped. For
		        // example, pasting "ab-1 c" leaves "ab1c".
		        for (int i = start; i < end; i++)
		        { 
		        	char c = source.charAt(i); 
					if ((c>='a' && c<='z') ||
					    (c>='A' && c<='Z') ||
					    (c>='0' && c<='9'))
					{
						buf.append(c);
					}
		        } 
		        return buf;
		    } 
		}; 
		// setFilters replaces any filters the field already had with just this one.
		et.setFilters(new InputFilter[] { filter });
	}
}
