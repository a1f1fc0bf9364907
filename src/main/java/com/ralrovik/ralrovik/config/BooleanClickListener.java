/*
 * Click handler that flips one boolean configuration value and shows its state as an on or off
 * icon on an AtorImageButton.
 */
package com.ralrovik.ralrovik.config;

import android.view.View;

import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.widget.AtorImageButton;

public class BooleanClickListener implements View.OnClickListener 
{
    /** config key of the boolean value */
    private String configValue = null;
    /** the button to change settings */
    private AtorImageButton button = null;
    
    /**
     * Sets the icon at once so the button shows the current value before the first click.
     */
    public BooleanClickListener(String pConfigValue, AtorImageButton pButton)
    {
        this.configValue = pConfigValue;
        this.button = pButton;
        
        setIcon();
    }

    @Override
    public void onClick(View v)
    {
        // Reads the current value and negates it, so each click toggles true to false and back.
        boolean value = ! ConfigurationAndroid.getInstance().getBooleanValue(configValue);
        
        ConfigurationAndroid.getInstance().setValue(configValue, value);
        // The icon follows the value just stored.
        setIcon();
    }
    
    private void setIcon()
    {
        setIcon(this.button, this.configValue);
    }

    /**
     * Usable without a listener to show a key's state on any button; a null button or key leaves
     * the button unchanged.
     */
    public static void setIcon(AtorImageButton pButton, String pConfigValue)
    {
        if( (pButton != null) && (pConfigValue != null) )
        {
            if( ConfigurationAndroid.getInstance().getBooleanValue(pConfigValue))
            {
                pButton.setIconName("b_on96");
            }
            else
            {
                pButton.setIconName("b_off96");
            }
        }
    }
}
