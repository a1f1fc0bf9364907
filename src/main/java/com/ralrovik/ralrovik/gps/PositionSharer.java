/*
 * Sends the device's position to a sharing server as an HTTP GET, starting a new thread for each
 * send, and passes each answer line to the friends list. sharePosition checks two config switches
 * and a minimum interval on the monotonic clock before it calls send. sendPosition skips those
 * checks and reads the current fix from GpsData. After a 200 answer has been read, the worker
 * thread records the shared coordinates, a counter and the wall-clock time under the instance
 * lock, then marks the map data as changed.
 */
package com.ralrovik.ralrovik.gps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends the own position to the sharing server ("positionSharing.url") on a worker thread. The
 * server answers with the latest positions of the other ids, one line each: id;lat;lon;unix
 * seconds; these go to the friends.
 */
public class PositionSharer {
    private static final String CLASS_NAME = PositionSharer.class.getName();

    public static final String DEFAULT_URL = "https://positions.example/api/sendposition.php";

    /**
     * Created eagerly; the throttle state lives in this one object, so callers share it through
     * getInstance.
     */
    private static final PositionSharer INSTANCE = new PositionSharer();

    /**
     * Incremented only after a 200 answer has been read to the end.
     */
    private int sharedEntries = 0;
    /** wall clock of the last answered share in milliseconds, 0 = never */
    private volatile long lastShareTime = 0;
    /** SystemClock.elapsedRealtime() of the last automatic try, -1 = never */
    private long lastTryTime = -1;
    private volatile double sharedLatitude = Double.NaN;
    private volatile double sharedLongitude = Double.NaN;

    public static PositionSharer getInstance() {
        return INSTANCE;
    }

    /**
     * The viewer page next to the configured sharing URL, e.g.
     * "https://positions.example/api/showposition.php".
     */
    public static String getShowPositionUrl() {
        final String url = RalroVikFactory.getInstance().getConfig().getValue("positionSharing.url", DEFAULT_URL);
        // Keeps everything up to and including the last '/', so ".../api/sendposition.php" becomes
        // ".../api/showposition.php"; a URL without '/' gives just "showposition.php", because
        // lastIndexOf returns -1.
        return url.substring(0, url.lastIndexOf('/') + 1) + "showposition.php";
    }

    /**
     * Shares a fix when sharing and the internet are allowed, at most every
     * "positionSharing.minutes".
     */
    public synchronized void sharePosition(final double pLat, final double pLon, final double pKmh, final double pAltM) {
        final Configuration config = RalroVikFactory.getInstance().getConfig();
        // Sharing defaults to off and internet to on, so sharing only starts when
        // "positionSharing.allowed" is set to true.
        if (!config.getBooleanValue("positionSharing.allowed", false) || !config.getBooleanValue("inet.allowed", true)) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        // The -1 start value lets the first call through. With the default of 1 minute, a call
        // 59000 ms after the last try returns here and one at 60000 ms goes on. elapsedRealtime
        // keeps counting during sleep and does not jump when the wall clock is changed.
        if (lastTryTime >= 0 && now - lastTryTime < config.getIntValue("positionSharing.minutes", 1) * 60000L) {
            return;
        }
        // The try is recorded before sending, so a send that is offline or fails still blocks
        // automatic tries for the whole interval.
        lastTryTime = now;
        send(pLat, pLon, pKmh, pAltM);
    }

    /**
     * Sends GpsData's current position now.
     */
    public void sendPosition() {
        final GpsData data = GpsData.getInstance();
        // Skips the interval and both config switches; only the connectivity check in send still
        // applies.
        send(data.getLatitude(), data.getLongitude(), data.getSpeedKmh(), data.getAltitudeMeter());
    }

    public int getSharedEntries() {
        return sharedEntries;
    }

    public long getLastShareTime() {
        return lastShareTime;
    }

    public double getSharedLatitude() {
        return sharedLatitude;
    }

    public double getSharedLongitude() {
        return sharedLongitude;
    }

    private void send(final double pLat, final double pLon, final double pKmh, final double pAltM) {
        final ConnectivityManager cm = (ConnectivityManager) RalroVikApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline: the user gets a
        // toast, and nothing is sent or recorded.
        final NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Logger.info(CLASS_NAME, "send", "no connection");
            RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.DISP_POSITION_SHARING_NO_INET));
            return;
        }
        final Configuration config = RalroVikFactory.getInstance().getConfig();
        // Only the id is URL-encoded; the doubles use Java's default number text, and time is in
        // Unix seconds.
        final String url = config.getValue("positionSharing.url", DEFAULT_URL)
                + "?id=" + URLEncoder.encode(config.getValue("positionSharing.id", ""), StandardCharsets.UTF_8)
                + "&lat=" + pLat + "&lon=" + pLon + "&speed=" + pKmh + "&alt=" + pAltM
                + "&time=" + System.currentTimeMillis() / 1000;

        // send returns at once; the outcome shows up only in the log, a toast or the fields set
        // below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(CLASS_NAME, "send", "url: " + url);
                try {
                    final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    final int code = conn.getResponseCode();
                    // A non-200 answer is only logged: no toast, and the shared fields stay as
                    // they were.
                    if (code != HttpURLConnection.HTTP_OK) {
                        Logger.warn(CLASS_NAME, "send", "answer: " + code);
                        return;
                    }
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            final String[] parts = line.split(";");
                            // Lines with fewer than four ';'-separated fields are skipped, and any
                            // extra fields are ignored.
                            if (parts.length >= 4) {
                                PositionsharingFriend.update(parts[0], parts[1], parts[2], parts[3]);
                            }
                        }
                    }
                    // Locks the outer instance, the same lock that sharePosition holds.
                    synchronized (PositionSharer.this) {
                        sharedLatitude = pLat;
                        sharedLongitude = pLon;
                        sharedEntries++;
                        lastShareTime = System.currentTimeMillis();
                    }
                    // Runs after the friend updates and the shared fields, so the map is told of
                    // the change only once all of them are in place.
                    MapDataAndroid.getInstance().dataChanged(false);
                } catch (final Exception e) {
                    Logger.warn(CLASS_NAME, "send", e);
                    RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.DISP_POSITION_SHARING_NO_INET));
                }
            }
        }, "PositionSharer").start();
    }
}
