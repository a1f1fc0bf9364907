/*
 * Resolves render-theme names, paths and contents from configuration and reports how many map
 * images are queued. Theme lookups read "map.render.theme" (default "osmarender") and build paths
 * as data dir/map/themes/theme/theme.xml. When that file is unreadable, the name, path and stream
 * fall back to the bundled default theme, and the stream loads it as a classpath resource.
 * getRenderThemes scans the themes folder for subfolders holding a matching XML file.
 * getImagesInQueues sums the fetch, store and render queue sizes, and isImageQueueFull compares
 * the sum with a configured limit.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class contains methods for easy access to the necessary properties for rendering osm-maps
 *
 */
public class Util implements RalroVikConfigKeys
{
    private final static String CLASS_NAME = Util.class.getName();

    public static final String MAP_DIR = "map";

    public static final String MAP_THEMES_DIR = "themes";

    public static final String MAP_THEMES_DEFAULT = "Tiramisu_3_0_2";

    /**
     * returns rendering theme name
     * 
     * @return
     */
    public static String getRenderTheme()
    {
        // Whether the configured theme's file can be read decides the result: readable gives the
        // configured name, otherwise the bundled default name.
        File renderThemeFile = new File(getRenderThemeFilename());

        if (renderThemeFile.canRead())
            return RalroVikFactory.getInstance().getConfig().getValue("map.render.theme", "osmarender");
        else
            return MAP_THEMES_DEFAULT; /* fallback render theme */
    }

    /**
     * returns all available render themes <br>
     * all themes from xml-files are available and also default themes
     * 
     * @return theme-names
     */
    public static Vector<String> getAllRenderThemes()
    {
        Vector<String> themes = getRenderThemes();

        // The default and "osmarender" come first and second, ahead of the scanned names; a
        // scanned folder with either name would appear a second time.
        themes.insertElementAt(MAP_THEMES_DEFAULT, 0);
        themes.insertElementAt("osmarender", 1);

        return themes;
    }

    /**
     * returns render themes matching the themes location
     * 
     * @return theme-names
     */
    public static Vector<String> getRenderThemes()
    {
        // A new, possibly empty, Vector is returned on every call, so callers may change it.
        Vector<String> themes = new Vector<String>();

        File themesPath = new File(getRenderThemesPath());

        File[] dirs;

        dirs = themesPath.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read; an empty list
        // is returned then.
        if (dirs == null) /* error occured */
            return themes;

        // The order follows listFiles, which the platform does not sort.
        for (int idx = 0; idx < dirs.length; ++idx)
        {
            if (dirs[idx].isDirectory())
            {
                /* theme must exist */
                String theme = dirs[idx].getName();
                // The folder name must equal the XML base name: folder "foo" counts only if
                // "foo/foo.xml" is readable.
                if ((new File(getRenderThemeFilename(theme))).canRead())
                {
                    Logger.info(CLASS_NAME, "getRenderThemes", "found theme: " + theme);
                    themes.add(theme);
                }
                else
                {
                    Logger.warn(CLASS_NAME, "getRenderThemes", "theme-file not found: " + theme);
                }
            }
        }
        return themes;
    }

    public static String getRenderThemeFilename(String theme)
    {
        // The themes path already ends with a separator, so theme "foo" gives that path plus
        // "foo/foo.xml".
        return getRenderThemesPath() + theme + File.separatorChar + theme + ".xml";
    }

    public static String getRenderThemeFilename()
    {
        // Same path as the one-argument version, built for the configured theme.
        String theme = RalroVikFactory.getInstance().getConfig().getValue("map.render.theme", "osmarender");

        return getRenderThemesPath() + theme + File.separatorChar + theme + ".xml";
    }

    /**
     * returns the location of the render themes
     * 
     * @return path
     */
    public static String getRenderThemesPath()
    {
        Configuration config = RalroVikFactory.getInstance().getConfig();

        // The result always ends with a separator so callers can append a theme name directly.
        return Configuration.getDataDir() + File.separatorChar + MAP_DIR + File.separatorChar + MAP_THEMES_DIR
                + File.separatorChar;
    }

    /**
     * returns path of the render theme
     * 
     * @return path
     */
    public static String getRenderThemePath()
    {
        String theme = RalroVikFactory.getInstance().getConfig().getValue("map.render.theme", "osmarender");

        // The configured theme's path is returned only if its XML file is readable.
        File renderThemeFile = new File(getRenderThemeFilename());

        if (renderThemeFile.canRead())
            return getRenderThemesPath() + theme + File.separatorChar;
        else /* fallback render theme */
        {
            Logger.info(CLASS_NAME, "getRenderThemePath", "no theme found, using " + MAP_THEMES_DEFAULT);
            // The fallback is a classpath-style resource path, not a file-system path.
            return "/" + MAP_THEMES_DEFAULT
                    + '/'; /*
                            * fallback not Windows compatible
                            */
        }
    }

    /**
     * returns inputstream to render theme you should catch the FileNotFoundException<br>
     * returned stream should be closed after using it<br>
     * 
     * @return inputstream to theme
     * @throws FileNotFoundException
     */
    public static InputStream getRenderThemeAsStream() throws FileNotFoundException
    {
        // The whole theme is copied into memory, so the returned stream holds no file or resource
        // handle.
        ByteArrayOutputStream bits = new ByteArrayOutputStream();

        byte[] bits_cache = new byte[4096];

        try
        {
            File renderThemeFile = new File(getRenderThemeFilename());

            if (renderThemeFile.canRead())
            {
                FileInputStream fis = new FileInputStream(renderThemeFile);

                while (true)
                {
                    int bytes = fis.read(bits_cache);
                    // read returns -1 at end of file; 0 only comes from a zero-length buffer,
                    // which this is not.
                    if (bytes <= 0)
                        break;

                    bits.write(bits_cache, 0, bytes);
                }

                fis.close();
            }
            else
            { /* fallback render theme */

                Logger.info(CLASS_NAME, "getRenderThemeAsStream", "no theme found, using " + MAP_THEMES_DEFAULT + " "
                        + Util.class.getResource("/" + MAP_THEMES_DEFAULT + '/' + MAP_THEMES_DEFAULT
                                + ".xml"));

                InputStream is = Util.class
                        .getResourceAsStream("/" + MAP_THEMES_DEFAULT + '/' + MAP_THEMES_DEFAULT + ".xml");

                if (is != null)
                {
                    /* convert stream into byte-buffer */
                    for (;;)
                    {
                        int bytes = is.read(bits_cache);
                        if (bytes <= 0)
                            break;

                        bits.write(bits_cache, 0, bytes);
                    }

                    is.close();
                }
                else
                {
                    Logger.warn(CLASS_NAME, "getRenderThemeAsStream", "could not find stream: " + "/" + MAP_THEMES_DEFAULT
                            + '/' + MAP_THEMES_DEFAULT + ".xml");
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged, and what was read so far, possibly nothing, is still returned
            // as a stream instead of an exception.
            Logger.warn(CLASS_NAME, "getRenderThemeAsStream", e);

        }

        Logger.debug(CLASS_NAME, "getRenderThemeAsStream", "size: " + bits.toByteArray().length);

        return new ByteArrayInputStream(bits.toByteArray());
    }

    /**
     * return all map-images in queue
     * 
     * @return
     */
    public static int getImagesInQueues()
    {
        // The fetcher count is always included; the store and render counts only when those
        // services exist.
        int imgs = MapImageFetcher.getInstance().getFetchSize();

        if (RalroVikFactory.getInstance().getMapImageDatabaseService() != null)
            imgs += RalroVikFactory.getInstance().getMapImageDatabaseService().getStoreSize();

        if (RalroVikFactory.getInstance().getMapImageRenderer() != null)
            imgs += RalroVikFactory.getInstance().getMapImageRenderer().getRenderSize();

        return imgs;
    }

    /**
     * returns if maximum number of queued images reached
     * 
     * @return
     */
    public static boolean isImageQueueFull()
    {
        // The default limit is 20 and the long value is cast to int; e.g. 12 fetching, 5 storing
        // and 3 rendering give 20, which reaches the default limit.
        int maxQueuedImages = (int) RalroVikFactory.getInstance().getConfig().getLongValue("map.maxImageQueueSize", 20L);

        if (getImagesInQueues() >= maxQueuedImages)
            return true;

        return false;
    }
}
