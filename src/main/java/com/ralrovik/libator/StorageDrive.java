/*
 * Finds mounted external storage by reading /proc/mounts and picks the mount with the most total
 * space. getStorageList keeps lines that mention vfat, exfat, /mnt, /storage/ or card and that
 * come from /dev/block/vold. It drops secure, asec, obb, device-mapper, tmpfs and duplicate mount
 * points, and wraps each remaining mount in a StorageInfo numbered from 1. getLargestStorage scans
 * that list. StorageInfo gets its size through StatFs and uses 1 when the path cannot be queried.
 */
package com.ralrovik.libator;

import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageDrive {

    final private static String CLASS_NAME=StorageDrive.class.getCanonicalName();

    /**
     * Returns null for an empty list; on equal sizes the earlier entry wins, because only a
     * strictly larger size replaces the current one.
     */
    static public String getLargestStorage()
    {
        long size = 0;
        String rc = null;
        for (StorageInfo i : getStorageList())
        {
            if ( rc == null )
            {
                rc = i.path;
                size = i.getSize();
                continue;
            }
            if ( i.getSize() > size )
            {
                size = i.getSize();
                rc   = i.path;
            }
        }   
        return rc;
    } // getLargestStorage
    
    static public List<StorageInfo> getStorageList() 
    {
        BufferedReader bufReader = null;
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        try {
            
            HashSet<String> paths = new HashSet<String>();

            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            
            int itemNumber = 1;
            Logger.debug(CLASS_NAME,"getStorageList", "/proc/mounts");
            String line;
            while ((line = bufReader.readLine()) != null) {
                Logger.trace(CLASS_NAME,"getStorageList", line);
                if (line.contains("vfat") || line.contains("exfat") || line.contains("/mnt") 
                    || line.contains("/storage/") || line.contains("card"))
                {
                    // A mounts line holds device, mount point, type and comma-separated options,
                    // e.g. "/dev/block/vold/a /storage/sdcard1 vfat rw,nosuid" gives path
                    // /storage/sdcard1 with readonly false.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String device       = tokens.nextToken();
                    String path         = tokens.nextToken();
                    // check if path already found
                    if ( paths.contains(path))
                    {
                        continue;
                    }
                    String type         = tokens.nextToken();
                    // check if read only
                    List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                    boolean readonly = flags.contains("ro");
                    
                    // This check and the exclusions below match anywhere in the line, not within a
                    // particular field.
                    if (line.contains("/dev/block/vold")) 
                    {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) 
                        {
                            // add the storage info
                            paths.add(path);
                            // internal is always false here, so getDisplayName never returns
                            // "Internal SD card" for these entries; itemNumber grows only for
                            // accepted entries.
                            StorageInfo info = new StorageInfo(path, false,
                                    readonly, itemNumber++);
                            Logger.debug(CLASS_NAME,"getStorageList",
                                    "Filesystem: " + path + " size: "+info.getSize());
                            list.add(info);
                        }
                    }
                }
            }
        } catch (Throwable aEx) {
            Logger.warn(CLASS_NAME,"getStorageList", aEx );
            GUI.makeToast("problem with storage: "+aEx.toString());
        }
        finally
        {
            if ( bufReader != null )
            {
                try 
                {
                    bufReader.close();
                }
                catch (IOException aEx)
                {                    
                }
            }
        }
        
        return list;
    }

    static public class StorageInfo {
        final private static String CLASS_NAME=StorageInfo.class.getName();

        public final String path;
        public final boolean internal;
        public final boolean readonly;
        public final int display_number;

        StorageInfo(final String path, final boolean internal, final boolean readonly,
                final int display_number) {
            this.path = path;
            this.internal = internal;
            this.readonly = readonly;
            this.display_number = display_number;
        }

        /**
         * Example: display_number 2 with readonly gives "SD card 2 (Read only)", while number 1
         * gives plain "SD card".
         */
        public String getDisplayName() {
            StringBuilder res = new StringBuilder();
            if (internal) {
                res.append("Internal SD card");
            } else if (display_number > 1) {
                res.append("SD card " + display_number);
            } else {
                res.append("SD card");
            }
            if (readonly) {
                res.append(" (Read only)");
            }
            return res.toString();
        }

        public long getSize() {
            return getSizeBeforeJBMR2(path);
        }
        
        public static long getSize(String pPath) {
            return getSizeBeforeJBMR2(pPath);
        }

        /**
         * total size of the filesystem in bytes, 1 if it cannot be determined
         */
        private static long getSizeBeforeJBMR2(String pPath) {
            try {
                StatFs stat = new StatFs(pPath);
                // Casting before multiplying keeps the product in long; 1,000,000 blocks of 4096
                // bytes is 4,096,000,000, which is beyond the int range.
                return (long) stat.getBlockCount() * stat.getBlockSize();
            } catch (Throwable aEx) {
                return 1;
            }
        }

    } // StorageInfo
    
} // StorageDrive
