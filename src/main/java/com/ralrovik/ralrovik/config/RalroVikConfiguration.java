/*
 * Adds the app's defaults and map lists to the library Configuration. init runs the base setup,
 * then setDefaultValues, which checks the data directory, sets built-in tile layers and maps and
 * saves the config file. It then loads render maps from the map directory and user maps from
 * maps.txt. Maps and layers are stored under numbered keys such as "!map.layer1" or
 * "!map.mapUser2", each source with its own prefix and its own count from 1. The valueChanged
 * overrides react to a few keys before passing every change on to the base class.
 */
package com.ralrovik.ralrovik.config;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/** configuration data */
public abstract class RalroVikConfiguration extends Configuration implements RalroVikConfigKeys
{
    ////////////////////////////////////////////////////////////////////////
    // logger
    
    private static final String CLASS_NAME = RalroVikConfiguration.class.getName();
    
    ////////////////////////////////////////////////////////////////////////
    // Static
    
    public static String guessDataDir()
    {
        // Logs and returns the library's data directory, with no guessing of its own.
        Logger.warn(CLASS_NAME, "guessDataDir", "start");
        return Configuration.getDataDir();
    }
    
    /**
     * @return Filename of the user maps config.
     */
    static String getMapsConfigFilename()
    {
        // For example, a data dir "data/ralrovik" gives "data/ralrovik/maps.txt".
        return Configuration.getDataDir() + File.separatorChar + "maps.txt";
    }
    
    public static String getRenderMapsDir() 
    {
         // For a data dir "data/ralrovik" this is "data/ralrovik/map", the directory that
         // loadRenderMaps scans for .map files.
         return Configuration.getDataDir() + File.separatorChar + "map";
    }

    public static String getPoiDir() 
    {
        return Configuration.getDataDir() + File.separatorChar + "poi";
   }
    
    ////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    
    @Override
    protected void init()
    {
        // Defaults come after the base setup and before the map lists; a reset through
        // valueChanged runs this same sequence again.
        super.init();
        setDefaultValues();
        
        loadRenderMaps();
        loadUserMaps();
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Methods
    
    protected void setDefaultValues()
    {
        Logger.debug(CLASS_NAME, "setDefaultValues", "start: " + dataDir);
        
        // An absent value and the "NONE_VALUE" marker both count as unset.
        String value = getValue("ator.dataDir");
        if( (value == null) || value.equals("NONE_VALUE") )
        {
            // When unset, the library's data directory is stored, or a toast reports that none was
            // found.
            if(Configuration.getDataDir() != null)
            {
                setValue("ator.dataDir", Configuration.getDataDir());
            }
            else
            {
                Logger.warn(CLASS_NAME, "setDefaultValues", "could not get datadir: " + value);
                GUI.makeToast(com.ralrovik.libator.Text.getText(Text.DATA_DIRECTORY_NOT_FOUND));
            }
        }
        else
        {
            File fDataDir = new File(value);
            // mkdirs returns false for a directory that already exists, so isDirectory accepts
            // that case; only a path that can't be made a directory shows the toast.
            if( fDataDir.mkdirs() || fDataDir.isDirectory() )
            {
                Logger.debug(CLASS_NAME, "setDefaultValues", "datadir: " + value);
            }
            else
            {
                GUI.makeToast(com.ralrovik.libator.Text.getText(Text.DATA_DIRECTORY_NOT_FOUND) + ": " + value);
            }
        }
        
        // GUI
        getBooleanValue("ralrovik.menubar.show", true);
        getBooleanValue("developer", false);

        // maps
        setValue("!map.layer" + 1, "OSM | https://tile.openstreetmap.org/$z/$x/$y.png");
        setValue("!map.layerCopyright" + 1, 
                 "https://www.openstreetmap.org\n(c) Openstreetmap contributors");
        setValue("!map.layer" + 2, "Opencyclemap | https://a.tile.opencyclemap.org/cycle/$z/$x/$y.png");
        setValue("!map.layerCopyright" + 2, 
                 "https://www.opencyclemap.org\n(c) OpenCycleMap\n(c) Openstreetmap contributors");
        // Each map entry joins a map name and a layer name with " | ", here naming the layers set
        // above.
        setValue("!map.map" + 1, "OSM | OSM");
        setValue("!map.map" + 2, "Opencyclemap | Opencyclemap");

        // Falls back to "OSM" when no map is chosen.
        getValue("map.map", "OSM");
        
        // switch an old http oauth url to https
        String oauthUrl = getValue("geocaching.com.oauthUrl", 
                                      "https://www.geocaching.com/OAuth/mobileoauth.ashx");
        // Only this exact old http address is replaced; any other stored address stays as it is.
        if(oauthUrl.equals("http://www.geocaching.com/OAuth/mobileoauth.ashx"))
        {
            setValue("geocaching.com.oauthUrl", "https://www.geocaching.com/OAuth/mobileoauth.ashx");
        }
        
        // The defaults are written to the config file on each init.
        saveConfigFile();
    }

    private void loadRenderMaps() 
    {
        Logger.debug(CLASS_NAME, "loadRenderMaps", "start");
        // Without a data directory there is no map directory to scan.
        if(Configuration.getDataDir() == null) {
            return;
        }

        File directory = new File(getRenderMapsDir());
        File[] files = directory.listFiles();
        // listFiles gives null when the directory does not exist or can't be read.
        if (files == null) {
            return;
        }
        // Sorting by name keeps the numbering the same between starts; the comparison is
        // case-sensitive, so "Zurich.map" sorts before "alps.map".
        Arrays.sort(files, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2)
            {
                return f1.getName().compareTo(f2.getName());
            } });
        int nr = 0;
        
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile())
            {
                String filename = files[i].getName();
                if(filename.endsWith(".map"))
                {
                    // Only .map files raise the count, so the numbers run 1, 2, 3 without gaps.
                    nr++;
                    String key = "!map.layerRender" + nr;
                    // Drops the four-character ".map" suffix: a first file "berlin.map" gives
                    // "R_berlin | map:berlin | 1-20" under "!map.layerRender1" and "R_berlin |
                    // R_berlin" under "!map.mapRender1".
                    String value = filename.substring(0, filename.length() - 4).trim();
                    Logger.info(CLASS_NAME, "loadRenderMaps", "set value " + key + " " + value);
                    setValue(key, "R_" + value + " | "
                                  + "map:" + value + " | "
                                  + "1-20");
                    setValue("!map.mapRender" + nr, "R_" + value + " | "
                                                           + "R_" + value);
                }
            }
            else if (files[i].isDirectory())
            {
                // ignore directories
            }
        }

        
    }

    private void loadUserMaps()
    {
        Logger.debug(CLASS_NAME, "loadUserMaps", "start");
        try
        {
            File configFile = new File(getMapsConfigFilename());
            // A missing maps.txt is only logged, and no user maps are added.
            if( ! configFile.exists() )
            {
                Logger.warn(CLASS_NAME, "loadUserMaps", "configurationfile does not exist: "
                                                        + getMapsConfigFilename());
            }
            else
            {
                FileReader reader    = new FileReader(configFile);
                BufferedReader bReader = new BufferedReader(reader);

                String line;
                int mapLine   = 0;
                int layerLine = 0;
                while ((line = bReader.readLine()) != null)
                {
                    // Lines starting with "#" and lines under two characters, such as empty ones,
                    // are skipped.
                    if( line.startsWith("#") || (line.length() < 2) )
                    {
                        // ignore comments and short lines
                    }
                    else if(line.startsWith("MAP: "))
                    {
                        ++mapLine;
                        String key   = "!map.mapUser" + mapLine;
                        // substring(5) drops the "MAP: " prefix, so a first line "MAP: Hiking |
                        // Topo" stores "Hiking | Topo" under "!map.mapUser1".
                        String value = line.substring(5).trim();
                        Logger.debug(CLASS_NAME, "loadUserMaps", "set value " + key + " " + value);
                        setValue(key, value);
                    }
                    else if(line.startsWith("LAYER: "))
                    {
                        ++layerLine;
                        String key   = "!map.layerUser" + layerLine;
                        // 7 is the length of "LAYER: ".
                        String value = line.substring(7).trim();
                        Logger.debug(CLASS_NAME, "loadUserMaps", "set value " + key + " " + value);
                        setValue(key, value);
                    }
                    else if(line.startsWith("LAYERCOPYRIGHT: "))
                    {
                        String key   = "!map.layerUserCopyright" + layerLine;
                        String value = line.substring(16).trim();
                        Logger.debug(CLASS_NAME, "loadUserMaps", "set value " + key + " " + value);
                        setValue(key, value);
                    }
                    else
                    {
                        // Each line that matches no prefix shows its own toast and is otherwise
                        // skipped.
                        GUI.makeToast("Error in file " + getMapsConfigFilename());
                    }
                }
                bReader.close();
                Logger.info(CLASS_NAME, "loadUserMaps", "found " + mapLine + " maps and " 
                                                        + layerLine + " layer in: "
                                                        + getMapsConfigFilename());
            }
        }
        catch(IOException e)
        {
            // Values set from lines read before the error stay in the configuration.
            Logger.warn(CLASS_NAME, "loadUserMaps", "could not load config: "
                                                    + getMapsConfigFilename());
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Methods which store changes

    @Override
    public void valueChanged(String key, String value)
    {
        if("ralrovik.gui.theme".equals(key))
        {
            // A theme change also sets the icon set to the same value, through the configuration
            // held by RalroVikFactory.
            RalroVikFactory.getInstance().getConfig().setValue("ator.iconSet", value);
        }
        
        super.valueChanged(key, value);
    }
    
    @Override
    public void valueChanged(String key, long value)
    {
        if("ator.log.level".equals(key))
        {
            // The long level is narrowed to int for Logger.
            Logger.setLoglevel((int)value);
        }
        super.valueChanged(key, value);
    }
    
    @Override
    public void valueChanged(String key, boolean value)
    {
        // Each branch reacts only when its key is switched to true; a switch to false goes
        // straight to the base class.
        if( key.equals("!geocaching.com.removeAccessToken") && value )
        {
            setValue("geocaching.com.accessToken", "NONE_VALUE");
        }
        else if( key.equals("!opencaching.de.removeAccessToken") && value )
        {
            // Both the opencaching token and its secret are set to "NONE_VALUE", and the trigger
            // key is set back to false.
            setValue("opencaching.de.accessToken", "NONE_VALUE");
            setValue("opencaching.de.accessTokenSecret", "NONE_VALUE");
            setValue("!opencaching.de.removeAccessToken", false);
        }
        else if( key.equals("!ralrovik.reset") && value )
        {
            Logger.info(CLASS_NAME, "valueChanged(boolean)", "reset config");
            // Clears all values, sets the reset key back to false, then reruns init to write the
            // defaults and map lists again.
            clearConfig();
            setValue("!ralrovik.reset", false);
            
            // write default config
            init();
            
        }
        else if( key.equals("positionSharing.allowed") && value )
        {
            // Switching sharing on shows the sharing policy; its no switches sharing off again.
            new com.ralrovik.ralrovik.dialog.PositionSharingDialog().show();
        }
        else if( key.equals("ble.allowed") && value )
        {
            // Switching BLE on starts the sensor service at once, not only at the next start.
            com.ralrovik.ralrovik.AbstractRalroVikActivity.startBleSensors(com.ralrovik.ralrovik.RalroVikApp.getApp());
        }

        // Every change reaches the base class after the handling above, a reset included.
        super.valueChanged(key, value);
    }


   @Override
    public void valueChanged(String key, double value)
    {
        // No key needs extra handling for double values.
        super.valueChanged(key, value);
    }
    
}
