/*
 * Hands the platform factory its Android objects: the shared configuration, the current activity
 * (null outside its onCreate to onDestroy span) and the application context (null before the
 * application is created).
 */
package com.ralrovik.libator;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;

/**
 * the Android objects behind Factory, loaded by class name
 */
public class SystemFactoryAndroid implements SystemFactory {
    @Override
    public Configuration getConfig() {
        return ConfigurationAndroid.getInstance();
    }

    @Override
    public Object getActivity() {
        return AbstractRalroVikActivity.getRalroVik();
    }

    @Override
    public Object getContext() {
        return RalroVikApp.getContext();
    }
}
