/*
 * Shows general settings. There is a version header, then toggles for internet use, speech, GPX
 * writing, Bluetooth LE (only on devices that report the feature) and position sharing. The dialog
 * registers itself as a configuration listener in the constructor and removes itself in onStop.
 * While registered, a boolean change to "positionSharing.allowed" made elsewhere, such as the no
 * button of PositionSharingDialog, refreshes the toggle's icon. OK clears the first-time flag, and
 * the cancel button is hidden.
 */
package com.ralrovik.ralrovik.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TableLayout;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.BooleanClickListener;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.ConfigurationValueChangedListener;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

public class PreferencesDialog extends AbstractConfigDialog implements ConfigurationValueChangedListener, BleConfigKeys
{
	private static final String CLASS_NAME = PreferencesDialog.class.getCanonicalName();

    /**
     * This stays null until addConfig runs, which is why valueChanged checks it before use.
     */
    protected AtorImageButton positionSharingButton;

	public PreferencesDialog(Context pContext)
	{
		super(pContext);
		Logger.trace(CLASS_NAME, "PreferencesDialog", "constructor");
		setShowCancelButton(false);   
        // The listener is paired with the removal in onStop, so configuration changes stop
        // reaching the dialog once it has stopped.
        ConfigurationAndroid.getInstance().addValueChangedListener(this);
	}

	@Override
	public void addConfig(Context pContext, TableLayout pLayout)
	{
		try
		{
			// The version comes from the app's own package info. If the lookup fails, only the
			// header is skipped and the remaining rows are still added.
			String versionName = RalroVikApp.getApp().getPackageManager().getPackageInfo(RalroVikApp.getApp().getPackageName(), 0).versionName;
			ConfigModule.addHeader2(pContext, pLayout, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_VERSION)  + ": " + versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.warn(CLASS_NAME, "addConfig", e.toString());
		}

		ConfigModule.addBooleanConfig(pContext, pLayout, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_USE_INET), "inet.allowed", true); 
		ConfigModule.addBooleanConfig(pContext, pLayout, RalroVikApp.getStringStatic(R.string.SPEECH), "tts.allowed", false);
		ConfigModule.addBooleanConfig(pContext, pLayout, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPX_WRITER_ALLOWED), "gpx.allowed", false);
		// On devices without the Bluetooth LE feature, the "ble.allowed" row is never shown.
		if(RalroVikApp.getApp().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
		{
			ConfigModule.addBooleanConfig(pContext, pLayout, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_BLUETOOTH_LE), "ble.allowed", false);
		}
		// The returned button is kept so its icon can be refreshed when the value changes outside
		// this dialog.
		positionSharingButton = ConfigModule.addBooleanConfig(pContext, pLayout, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ALLOW), "positionSharing.allowed", false);
		Logger.debug(CLASS_NAME, "addConfig", "button: " + positionSharingButton + " " + this);
	}
	
	@Override
	public void onCancel()
	{
	}

	@Override
	public void onOK()
	{
		// OK clears the first-time flag, so this counts as the dialog having been acknowledged.
		RalroVikApp.setShownFirstTime(false);
		
	}

    @Override
    public void valueChanged(String key, boolean value)
    {
    	Logger.trace(CLASS_NAME, "valueChanged", "key: " + key + " value: " + value);
    	// Only this key reacts; every other boolean key, and all string, long and double changes,
    	// are ignored.
    	if(key.equals("positionSharing.allowed"))
    	{
    		Logger.trace(CLASS_NAME, "valueChanged", "positionsharing");
    		if(positionSharingButton!=null)
    		{
    			Logger.debug(CLASS_NAME, "valueChanged", "button");
    			// The icon is recomputed from the key rather than from the value argument.
    			BooleanClickListener.setIcon(positionSharingButton, "positionSharing.allowed");
    		}
    		else
    		{
    			Logger.warn(CLASS_NAME, "valueChanged", "no button " + positionSharingButton + " " + this);
    		}
    	}
    }
	
    @Override
    public void valueChanged(String key, String value)
    {
    }

    @Override
    public void valueChanged(String key, long value)
    {
    }

    @Override
    public void valueChanged(String key, double value)
    {
    }
    
    @Override
    public void onStop()
    {
        Logger.debug(CLASS_NAME, "valueChanged", "start");
        // Unregistering before super.onStop means no change callback reaches the dialog once it
        // has stopped.
        ConfigurationAndroid.getInstance().removeValueChangedListener(this);
        super.onStop();
    }
}
