/*
 * Shows the app's settings as Android preferences built from the preferences resource and keeps
 * them in step with ConfigurationAndroid. onCreate first fills each leaf preference from the
 * configuration through the recursive showConfigValue. It then gives each preference directly
 * under the screen a change listener that writes accepted values back into the configuration and
 * shows them as the summary. Clicks arrive in onPreferenceTreeClick, which copies a check box's
 * stored state into the configuration and, for a list, sets a px summary and its own change
 * listener.
 */
package com.ralrovik.ralrovik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

/**
 * Preference screen that shows the values of ConfigurationAndroid, the configuration the rest of
 * the app reads, and copies each clicked check box and each accepted text or list value into it.
 */
public class RalroVikSettingsActivity extends PreferenceActivity
{
    /**
     * Tag passed to Logger in every log call of this class.
     */
    private static final String CLASS_NAME = RalroVikSettingsActivity.class.getName();
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Builds the screen that showConfigValue and the listener loop below walk, so it has to
        // come first.
        addPreferencesFromResource(R.xml.preferences);
        // Puts the configuration's values into the widgets; a key the configuration has no value
        // for keeps what the resource and stored preferences give.
        showConfigValue(getPreferenceScreen());
        
        Logger.warn(CLASS_NAME, "onCreate", "number of prefs: " 
                                            + getPreferenceScreen().getPreferenceCount());
        // The loop covers the screen's direct children only; preferences inside a category or
        // nested screen are not reached by it.
        for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
        {
    
            // newValue.toString() turns a check box's Boolean into "true" or "false" and keeps
            // text and list values as they are; returning true accepts the change, so the
            // preference stores it as well.
            getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    Logger.warn(CLASS_NAME, "onCreate", newValue.toString());
                    preference.setSummary(newValue.toString());
                    ConfigurationAndroid.getInstance().setValue(preference.getKey(), newValue.toString());
                    return true;
                }
            });
            // Returning false leaves the click to the normal handling, such as toggling a check
            // box or opening a dialog.
            getPreferenceScreen().getPreference(i)
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Logger.warn(CLASS_NAME, "onPreferenceClick", preference.getKey());
                            return false;
                        }
                    });
        }
        // Set on the screen itself rather than on its children; it only updates the summary and
        // writes nothing to the configuration.
        getPreferenceScreen().setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
                Logger.warn(CLASS_NAME, "onCreate", newValue.toString());
                preference.setSummary((String) newValue);
                return true;
            }
        });
    }

    /**
     * shows the app's configuration value in the preference, and in those a group holds
     */
    private void showConfigValue(final Preference pPref)
    {
        // A group holds no value of its own, so its children are walked recursively; a category
        // inside the screen has its check boxes, texts and lists filled the same way.
        if (pPref instanceof PreferenceGroup)
        {
            for (int i = 0; i < ((PreferenceGroup) pPref).getPreferenceCount(); i++)
            {
                showConfigValue(((PreferenceGroup) pPref).getPreference(i));
            }
            return;
        }
        final String value = ConfigurationAndroid.getInstance().getValue(pPref.getKey());
        // With no configuration value, the preference keeps its resource default.
        if (value == null)
        {
            return;
        }
        // Boolean.parseBoolean accepts only "true" ignoring case, so "TRUE" checks the box while
        // "yes" or "1" leaves it unchecked.
        if (pPref instanceof CheckBoxPreference)
        {
            ((CheckBoxPreference) pPref).setChecked(Boolean.parseBoolean(value));
        }
        else if (pPref instanceof EditTextPreference)
        {
            ((EditTextPreference) pPref).setText(value);
        }
        else if (pPref instanceof ListPreference)
        {
            ((ListPreference) pPref).setValue(value);
        }
    }

    /**
     * Called for each click on a preference in the tree; by then a check box has toggled and
     * stored its new state in the default shared preferences, which is why the state is read from
     * there.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen pScreen, Preference pPref)
    {
        super.onPreferenceTreeClick(pScreen, pPref);

        Logger.warn(CLASS_NAME, "onPreferenceTreeClick", pPref.getKey());
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 
        // copy the clicked preference into the app configuration
        if (pPref instanceof CheckBoxPreference) 
        {
            Logger.warn(CLASS_NAME, "onPreferenceTreeClick", "" + prefs.getBoolean(pPref.getKey(), false) );
            // A key with no stored value counts as false.
            ConfigurationAndroid.getInstance().setValue(pPref.getKey(), prefs.getBoolean(pPref.getKey(), false));
        }
        else if (pPref instanceof EditTextPreference) 
        {
            // the click opens the edit dialog; an accepted text reaches the configuration through
            // the change listener
        }
        else if (pPref instanceof ListPreference) 
        {
            Logger.warn(CLASS_NAME, "onPreferenceTreeClick", "TODO: ListPreference");
            // A stored value "12" shows as "12px"; with no stored value the summary becomes
            // "NONE_VALUEpx".
            pPref.setSummary(prefs.getString(pPref.getKey(), "NONE_VALUE") + "px");
            // Set on each click, replacing the onCreate listener for this preference; later
            // changes show the plain value without "px" and write it to the configuration.
            pPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) 
                {
                    Logger.warn(CLASS_NAME, "onPreferenceTreeClick", newValue.toString());
                    preference.setSummary((String) newValue);
                    ConfigurationAndroid.getInstance().setValue(preference.getKey(), (String) newValue);
                    return true;
                }
            });
            
        }
        else if (pPref instanceof PreferenceCategory) 
        {
            Logger.warn(CLASS_NAME, "onPreferenceTreeClick", "TODO: PreferenceCategory");
        }
        else if (pPref instanceof PreferenceScreen) 
        {
            Logger.debug(CLASS_NAME, "onPreferenceTreeClick", "TODO: PreferenceScreen");
        }
        else
        {
            Logger.warn(CLASS_NAME, "onPreferenceTreeClick", "Unknown class: " + pPref.getClass().getName());
        }
 
        // false marks the click as not consumed, so the framework goes on with its own handling.
        return false;

    }
}
