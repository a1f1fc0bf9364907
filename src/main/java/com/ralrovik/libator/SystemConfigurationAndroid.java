/*
 * Builds the list of candidate storage locations on Android by merging several sources into one
 * Vector, in a fixed order. getStorageDirectories is the entry point: it calls
 * getDocumentProviderDirs, getExternalStorageDirectory, the app's external files dirs,
 * getLargestStorage and getUriPermissions, then appends a fixed set of common mount paths. Entries
 * are plain paths or URI strings, kept in insertion order without removing duplicates. Only the
 * Android Context passed in is shared between the helpers.
 */
package com.ralrovik.libator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * this class contains android systen specific configuration details and methods
 */
public class SystemConfigurationAndroid implements SystemConfiguration, ConfigKeys {

    /**
     * object representing the specifics for android platform
     */
    public SystemConfigurationAndroid() {
    }

    /**
     * the classname
     */
    private static final String CLASS_NAME = "com.ralrovik.libator.SystemConfigurationAndroid";

    /**
     * whether to use android support document provider or not
     */
    public static final boolean USE_DOCUMENT_PROVIDER = false;

    /**
     * get the largest storage available (SD-card, mounted dir, etc...)
     *
     * @return the directory
     */
    public String getLargestStorage() {
        // Delegates to StorageDrive; a null result is tolerated by getStorageDirectories.
        return StorageDrive.getLargestStorage();
    }

    /**
     * get the external storage directory
     *
     * @return the path
     */
    public String getExternalStorageDirectory() {
        Boolean isSDCardAvailable;
        // Only the exact MEDIA_MOUNTED state counts, so a read-only mounted card also yields null
        // here.
        isSDCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDCardAvailable) {
            Logger.debug(CLASS_NAME, "getExternalStorageDirectory", "found mounted SD-Card: " + Environment.getExternalStorageDirectory().toString());
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    /**
     * get set of storage directories for the system
     *
     * @param pContext the system context
     * @return set of directories
     */
    @Override
    public Vector<String> getStorageDirectories(final Object pContext) {
        Logger.info(CLASS_NAME, "getStorageDirectories", "start");
        Vector<String> dirs = new Vector<String>();
        // "/sdcard" is added first and again among the fixed paths below, so it appears at least
        // twice.
        dirs.add("/sdcard");
        // Called outside the try because getDocumentProviderDirs catches its own errors; it may
        // also start a storage permission request when no tree URI is stored yet.
        dirs.addAll(getDocumentProviderDirs(pContext));
        try {
            String sdcard = getExternalStorageDirectory();
            if (sdcard != null) {
                Logger.warn(CLASS_NAME, "getStorageDirectories", "found mounted SD-Card: " + sdcard);
                dirs.add(sdcard);
            }
            // Non-Context objects skip the app-specific directories but still get the other
            // sources.
            if (pContext != null && pContext instanceof Context) {
                Context context = (Context) pContext;

                // Returns one entry per storage volume, and an entry can be null when that volume
                // is unavailable, hence the null check below.
                File[] storages
                        = ContextCompat.getExternalFilesDirs(context, null);
                for (File storage : storages) {
                    if (storage != null) {
                        Logger.info(CLASS_NAME, "getStorageDirectories", storage.getAbsolutePath());
                        dirs.add(storage.getAbsolutePath());
                    }
                }
            }
            String largest = getLargestStorage();
            if (largest != null) {
                Logger.warn(CLASS_NAME, "getStorageDirectories", "found largest storage: " + largest);
                dirs.add(largest);
            }
        } catch (Throwable ex) {
            // Any failure above skips the remaining steps of this block (for example the largest
            // storage), but URI permissions and the fixed paths below are still added.
            Logger.info(CLASS_NAME, "getStorageDirectories", ex.toString());
            GUI.makeToast("problem with directory: " + ex.toString());
        }

        // Also outside the try, since getUriPermissions handles its own errors.
        dirs.addAll(getUriPermissions(pContext));


        // common mount points of internal and external storage
        dirs.add("/sdcard");
        dirs.add("/mnt/extSdCard");
        dirs.add("/mnt/sdcard/ext_sd");
        dirs.add("/mnt/external");
        dirs.add("/mnt/sdcard/external_sd");
        dirs.add("/mnt/media_rw/sdcard1");
        dirs.add("/mnt/media_rw/sdcard2");
        dirs.add("/storage/sdcard1");
        dirs.add("/storage/sdcard0");
        dirs.add("/storage/sdcard");
        dirs.add("/storage/sdcard2");
        dirs.add("/storage/emulated");
        dirs.add("/mnt/sdcard");
        dirs.add("/mnt/sdcard1");
        dirs.add("/mnt/sdcard2");
        dirs.add("/sdcard1");
        dirs.add("/sdcard0");

        // The list is never empty: it holds at least the 18 fixed entries (one at the start plus
        // 17 mount paths).
        return dirs;
    }

    /**
     * get URI permissions from android
     * @param pContext as context
     * @return dirs as strings
     */
    public Vector<String> getUriPermissions(final Object pContext) {
        Vector<String> dirs = new Vector<String>();
        if (pContext != null) {
            if (pContext instanceof Context) {
                Context context = (Context) pContext;

                try {
                    // get persisted uri permissions
                    List<UriPermission> permissions = null;
                    // Only URIs the app has persisted across restarts are listed; each is added as
                    // a URI string, not a file path.
                    permissions = context.getContentResolver().getPersistedUriPermissions();
                    for (UriPermission permission : permissions) {
                        dirs.add(permission.getUri().toString());
                    }
                } catch (Throwable ex) {
                    // On failure the entries collected so far, possibly none, are returned.
                    Logger.warn(CLASS_NAME, "getUriPermissions", ex.toString());
                }
            }
        }
        return dirs;
    }

    /**
     * get the directories granted through the document provider
     * @param pContext as context
     * @return dirs as strings
     */
    public Vector<String> getDocumentProviderDirs(final Object pContext) {
        Vector<String> dirs = new Vector<String>();
        try {
            if (pContext != null) {
                if (pContext instanceof Context) {
                    Context context = (Context) pContext;

                    String treeUri = "";
                    // The tree URI is read from the private "ator" preferences under
                    // CONFIG_DOCUMENT_TREE_URI.
                    SharedPreferences settings = context.getSharedPreferences("ator", Context.MODE_PRIVATE);
                    treeUri = settings.getString(CONFIG_DOCUMENT_TREE_URI, CONFIG_DOCUMENT_TREE_URI_DEFAULT_VALUE);
                    // A null or empty stored value means no tree was granted yet; then no URI is
                    // added and a permission request is started instead.
                    if (treeUri != null && !treeUri.isEmpty()) {
                        // use tree
                        DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
                        String uriString = tree.getUri().toString();
                        Logger.warn(CLASS_NAME, "getDocumentProviderDirs", "add uri: " + uriString);
                        dirs.add(uriString);
                    } else {
                        Logger.warn(CLASS_NAME, "getDocumentProviderDirs", "no uri yet: " + pContext);
                        PermissionRequester requester = new PermissionRequester((Context) pContext);
                        requester.requestStoragePermission();
                    }
                } else {
                    // The new Exception records the caller's stack trace in the log.
                    Logger.warn(CLASS_NAME, "getDocumentProviderDirs", "Context is no Context: " + pContext.getClass().getName(), new Exception());
                }
            } else {
                Logger.warn(CLASS_NAME, "getDocumentProviderDirs", "no Context: " + pContext);
                Logger.warn(CLASS_NAME, "getDocumentProviderDirs", new Exception());
            }
        } catch (Throwable ex) {
            // Any error here leaves the result empty rather than propagating.
            Logger.warn(CLASS_NAME, "getDocumentProviderDirs", ex.toString());
        }
        return dirs;
    }
}
