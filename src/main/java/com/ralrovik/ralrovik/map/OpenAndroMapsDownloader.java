/*
 * Downloads a zipped map archive on a background thread and unpacks its .map entries into the
 * render maps directory. downloadMap creates an instance whose constructor starts a thread running
 * run(). run() builds the URL from the configured base (key "map.openandromaps.url", else the
 * built-in default) plus the map name plus ".zip" and passes it to downloadURL. downloadURL opens
 * the connection, follows one redirect by hand and streams the zip, writing each .map entry to a
 * ".tmp" file that is then renamed over any existing map. Failures are logged rather than reported
 * to the caller.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfiguration;
import com.ralrovik.libator.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * open-android-map downloader its loads from URL: <"map.openandromaps.url">/<state>.zip, by default
 * http://www.openandromaps.org/maps/<state>.zip
 */

public class OpenAndroMapsDownloader implements Runnable
{

    private static final String CLASS_NAME = OpenAndroMapsDownloader.class.getName();

    private static final String ANDROPEN_MAPS_URL = "http://www.openandromaps.org/maps/";

    /**
     * Set as both the connect and the read timeout, in milliseconds, so each is 15 seconds.
     */
    private static final int timeout = 15000; /* http-timeout */

    private String mapName = null;

    /**
     * The thread starts inside the constructor, and downloadMap drops the reference, so the
     * instance lives only as long as that thread.
     */
    private OpenAndroMapsDownloader(String mapName)
    {
        this.mapName = mapName;

        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Returns at once; the caller is never told when the download ends or whether it worked,
     * except through the log.
     */
    public static void downloadMap(String mapName) {
        new OpenAndroMapsDownloader(mapName);
    }

    private static void downloadURL(String theURL) throws IOException {
        URL url = null;
        try {
            url = new URL(theURL);
        }
        catch (MalformedURLException mue) {
            Logger.warn(CLASS_NAME, "downloadURL", mue.toString());
            // A malformed URL is logged and the method returns before the maps directory is
            // touched.
            return;
        }

        BufferedInputStream bis = null;

        try {

            Logger.warn(CLASS_NAME, "downloadURL", "try to download: " + theURL);

            URLConnection connection = url.openConnection();

            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // Only HTTP connections have status codes; other schemes go straight to reading the
            // body.
            if (connection instanceof HttpURLConnection) {

                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                int responseCode = httpConnection.getResponseCode();

                Logger.warn(CLASS_NAME, "downloadURL", "returncode: " + responseCode);

                // Check for a redirect (301, 302, 303, 307, 308); the connection follows none that
                // changes the protocol.
                if (responseCode == 307 || responseCode == 308 || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                    // Get the new location from the location HTTP header.
                    String newLocation = connection.getHeaderField("Location");

                    // Only one hop is followed, since the new connection's status is not checked;
                    // without a Location header the original connection's body is read.
                    if (newLocation != null) {

                        Logger.warn(CLASS_NAME, "downloadURL", "redirect to: " + newLocation);

                        // Connect to the new URL.
                        url = new URL(newLocation);
                        connection = url.openConnection();
                    }
                }
            }

            // For an HTTP status of 400 or above, getInputStream throws IOException, which the
            // catch below logs.
            bis = new BufferedInputStream(connection.getInputStream());

            String path = RalroVikConfiguration.getRenderMapsDir();

            // The result of mkdirs is ignored; if the folder cannot be made, opening the output
            // file fails later.
            new File(path).mkdirs();

            ZipInputStream zis = new ZipInputStream(bis);
            ZipEntry entry;
            // getNextEntry skips any unread data of the previous entry, so non-map entries cost no
            // copy.
            while ((entry = zis.getNextEntry()) != null) {

                /* is file a map? */
                if (entry.getName().endsWith(".map")) {

                    // Both the final and the temporary name are compared by canonical path, so an
                    // entry like "../x.map" is skipped instead of written outside the folder.
                    if (!isInsideDir(new File(path), new File(path + File.separatorChar + entry.getName()))
                            || !isInsideDir(new File(path), new File(path + File.separatorChar + entry.getName() + ".tmp"))) {
                        Logger.warn(CLASS_NAME, "downloadURL", "map skipped, outside of map folder: " + entry.getName());
                        continue;
                    }

                    Logger.warn(CLASS_NAME, "downloadURL", "map found: " + entry.getName());

                    // Writing under ".tmp" first means an interrupted copy never leaves a
                    // half-written file under the final map name.
                    String outputFilename = path + File.separatorChar + entry.getName() + ".tmp";

                    int size;
                    byte[] buffer = new byte[4096];

                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFilename));

                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // this copies exactly one entry.
                    while ((size = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, size);
                    }

                    // Closing flushes the buffer before the file is renamed.
                    bos.close();

                    /* rename file, so it can be recognized as valid .map; a map already there is replaced */
                    (new File(path + File.separatorChar + entry.getName())).delete();
                    // renameTo reports failure by returning false instead of throwing, so the
                    // outcome is only logged.
                    if ((new File(outputFilename)).renameTo(new File(path + File.separatorChar + entry.getName()))) {
                        Logger.warn(CLASS_NAME, "downloadURL", "map installed: " + entry.getName());
                    } else {
                        Logger.warn(CLASS_NAME, "downloadURL", "map not installed: " + entry.getName());
                    }
                }
            }

            zis.close();
        }
        catch (IOException ioe) {
            Logger.warn(CLASS_NAME, "downloadURL", ioe.toString() + ' ' + theURL);
            Logger.info(CLASS_NAME, "downloadURL", ioe);
        }
        finally {
            if (bis != null) {
                bis.close();
            }

        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing, and the trailing separator stops a
     * sibling such as "/data/maps2" from matching "/data/maps"; e.g. dir "/data/maps" and entry
     * "../x.map" give "/data/x.map", which lacks "/data/maps/", so false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    public void finish() {
        /* nothing to do here */
    }

    @Override

    public void run() {
        // The map name is appended directly, so the base must end with "/"; base ".../maps/" and
        // name "hessen" give ".../maps/hessen.zip".
        String baseUrl = RalroVikFactory.getInstance().getConfig().getValue("map.openandromaps.url", ANDROPEN_MAPS_URL);
        try {
            downloadURL(baseUrl + mapName + ".zip");
        }
        catch (IOException e) {
            Logger.warn(CLASS_NAME, "run", e.toString() + ' ' + baseUrl + mapName + ".zip");
        }
    }
}
