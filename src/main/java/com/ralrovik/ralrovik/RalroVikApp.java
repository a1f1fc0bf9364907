package com.ralrovik.ralrovik;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.CustomExceptionHandler;
import com.ralrovik.libator.Logger;

import java.util.Locale;

/**
 * The application: gives the parts of the app static access to its context, resources, strings,
 * toasts and broadcasts.
 */
public class RalroVikApp extends Application {
    private static final String CLASS_NAME = RalroVikApp.class.getName();

    /** the running application */
    private static RalroVikApp app = null;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        Logger.info(CLASS_NAME, "onCreate", "start");
    }

    public static RalroVikApp getApp() {
        return app;
    }

    public static Context getContext() {
        return app;
    }

    public static Resources getResourcesStatic() {
        return app.getResources();
    }

    public static String getStringStatic(final int pId) {
        return app.getString(pId);
    }

    /**
     * @return the string in the language stored under the config key, e.g. "tts.language"
     */
    public static String getStringStatic(final int pId, final String pLanguageConfigKey, final String pDefaultLanguage) {
        final String language = ConfigurationAndroid.getInstance().getValue(pLanguageConfigKey, pDefaultLanguage);
        final android.content.res.Configuration config = new android.content.res.Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return app.createConfigurationContext(config).getResources().getString(pId);
    }

    public static void makeToast(final String pText) {
        makeToast(pText, Toast.LENGTH_LONG);
    }

    public static void makeToastShort(final String pText) {
        makeToast(pText, Toast.LENGTH_SHORT);
    }

    /**
     * Toasts are called from worker threads too, so the toast is posted to the main looper.
     */
    public static void makeToast(final String pText, final int pLength) {
        Logger.info(CLASS_NAME, "makeToast", pText);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, pText, pLength).show();
            }
        });
    }

    public static void sendBroadcastStatic(final Intent pIntent) {
        app.sendBroadcast(pIntent);
    }

    public static Intent registerReceiverStatic(final BroadcastReceiver pReceiver, final IntentFilter pFilter) {
        return app.registerReceiver(pReceiver, pFilter);
    }

    /**
     * @return true until the first-start settings were confirmed; kept in the configuration
     */
    public static boolean isShownFirstTime() {
        return ConfigurationAndroid.getInstance().getBooleanValue("ralrovik.shownFirstTime", true);
    }

    public static void setShownFirstTime(final boolean pShownFirstTime) {
        ConfigurationAndroid.getInstance().setValue("ralrovik.shownFirstTime", pShownFirstTime);
    }

    /**
     * @return whether this build has the geocaching.com feature (it has)
     */
    public static boolean hasFeatureGeocachingCom() {
        return true;
    }
}
