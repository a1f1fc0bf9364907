/*
 * Hands out the Android implementations of configuration, map data, NMEA position, POI icons and
 * the map image cache, database service and renderer, each by returning that class's own
 * getInstance result under the declared type. The single factory is created eagerly when the class
 * is initialised. It also runs code on the UI thread, passes action intents with an optional extra
 * to RalroVikApp.sendBroadcastStatic, and tells whether the active network is mobile.
 */
package com.ralrovik.ralrovik;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

/**
 * Gives the parts of the app the objects of the running platform.
 */
public class RalroVikFactory {
    private static final String CLASS_NAME = RalroVikFactory.class.getName();

    /** singleton instance */
    private static final RalroVikFactory INSTANCE = new RalroVikFactory();

    /**
     * The private constructor keeps outside code from creating other factories, so INSTANCE needs
     * no locking in getInstance.
     */
    private RalroVikFactory() {
    }

    public static RalroVikFactory getInstance() {
        return INSTANCE;
    }

    public ConfigurationAndroid getConfig() {
        return ConfigurationAndroid.getInstance();
    }

    /**
     * Callers see only the declared type; the implementation behind it is picked here, as in the
     * getters around it.
     */
    public com.ralrovik.ralrovik.data.MapData getMapData() {
        return com.ralrovik.ralrovik.data.MapDataAndroid.getInstance();
    }

    public com.ralrovik.ralrovik.gps.NmeaPosition getNMEAPosition() {
        return com.ralrovik.ralrovik.gps.NmeaPosition.getInstance();
    }

    public com.ralrovik.ralrovik.poi.PoiIcon getPoiIcon() {
        return com.ralrovik.ralrovik.poi.PoiIconAndroid.getInstance();
    }

    public com.ralrovik.ralrovik.map.MapImageCache getMapImageCache() {
        return com.ralrovik.ralrovik.map.MapImageCacheAndroid.getInstance();
    }

    /**
     * @return the tile database service, null until the service runs
     */
    public com.ralrovik.ralrovik.map.MapImageDatabaseService getMapImageDatabaseService() {
        return com.ralrovik.ralrovik.map.MapImageDatabaseServiceAndroid.getInstance();
    }

    public com.ralrovik.ralrovik.map.MapImageRenderer getMapImageRenderer() {
        return com.ralrovik.ralrovik.map.MapImageRendererAndroid.getInstance();
    }

    /**
     * Unlike the getters, this builds a new MapImage on every call from the given server,
     * coordinates and zoom.
     */
    public com.ralrovik.ralrovik.map.MapImage createMapImage(final com.ralrovik.ralrovik.data.MapServer pServer,
            final int pX, final int pY, final int pZoom) {
        return new com.ralrovik.ralrovik.map.MapImage(pServer, pX, pY, pZoom);
    }

    /**
     * Runs on the UI thread of the current activity, or through the main looper when there is none.
     */
    public void runOnUiThread(final Runnable pRunnable) {
        // With an activity, Activity.runOnUiThread runs the runnable at once when already on the
        // UI thread; without one it is always queued on the main looper.
        if (AbstractRalroVikActivity.getRalroVik() != null) {
            AbstractRalroVikActivity.getRalroVik().runOnUiThread(pRunnable);
        } else {
            new Handler(Looper.getMainLooper()).post(pRunnable);
        }
    }

    public void broadcast(final String pAction) {
        Logger.debug(CLASS_NAME, "broadcast", pAction);
        RalroVikApp.sendBroadcastStatic(new Intent(pAction));
    }

    public void broadcast(final String pAction, final String pKey, final String pValue) {
        // Only the action and the key are logged, not the value.
        Logger.debug(CLASS_NAME, "broadcast", pAction + " " + pKey);
        final Intent intent = new Intent(pAction);
        intent.putExtra(pKey, pValue);
        RalroVikApp.sendBroadcastStatic(intent);
    }

    /**
     * For a String argument Java picks the String overload above as the more specific one.
     */
    public void broadcast(final String pAction, final String pKey, final Serializable pValue) {
        Logger.debug(CLASS_NAME, "broadcast", pAction + " " + pKey);
        final Intent intent = new Intent(pAction);
        intent.putExtra(pKey, pValue);
        RalroVikApp.sendBroadcastStatic(intent);
    }

    /**
     * @return true when the active network is a mobile one
     */
    public boolean isMobile() {
        // Without an active network getActiveNetworkInfo gives null, so no connection counts as
        // not mobile.
        final ConnectivityManager cm = (ConnectivityManager) RalroVikApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
