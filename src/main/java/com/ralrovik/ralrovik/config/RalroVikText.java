/*
 * Gives texts from Android string resources for the names of library Text constants, falling back
 * to the library's own text where no resource is mapped. Each public getText asks the matching
 * getAndroidText first and uses Text.getText only when that gives null. The plain getAndroidText
 * and the form with a configuration key and default each compare the name against their own fixed
 * list of constants and return a resource string through RalroVikApp.getStringStatic. The key and
 * default are passed through to it unchanged.
 */
package com.ralrovik.ralrovik.config;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;

/**
 * Constants such as DISP_PLEASE_RESTART are used below without qualifier and come from Text.
 */
public class RalroVikText extends Text
{

    /**
     * Passes the name on to Text.
     */
    public RalroVikText(String pName)
    {
        super(pName);
    }

    /**
     * Matching is by constant name: DISP_PLEASE_RESTART yields the DISP_PLEASE_RESTART resource
     * string, while a constant missing from the plain list, such as DISP_ALTITUDE, falls back to
     * Text.getText; a null pText throws NullPointerException at name().
     */
    public static String getText(com.ralrovik.libator.Text pText)
    {
        String value = getAndroidText(pText.name());
        if(value != null)
        {
            return value;
        }
        // Reached only when no resource is mapped for the name.
        return Text.getText(pText);
    }


    /**
     * Same lookup order with a configuration key and default, which reach getStringStatic or
     * Text.getText unchanged.
     */
    public static String getText(com.ralrovik.libator.Text pText, String pConfigkey, String pConfigDefaultValue)
    {
        String value = getAndroidText(pText.name(), pConfigkey, pConfigDefaultValue);
        if(value != null)
        {
            return value;
        }
        return Text.getText(pText, pConfigkey, pConfigDefaultValue);
    }

    /**
     * Each test puts the constant first, so a null name matches nothing and gives null instead of
     * an exception; a name in no branch also gives null and leaves the text to the library.
     */
    public static String getAndroidText(String pName)
    {
        if( DISP_PLEASE_RESTART.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_PLEASE_RESTART);
        }
        else if( DISP_MAP_POSITION_CENTERED.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_POSITION_CENTERED);
        }
        else if( DISP_MAP_DESTINATION_CENTERED.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_DESTINATION_CENTERED);
        }
        else if( DISP_MAP_SCALE_FACTOR.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_SCALE_FACTOR);
        }
        else if( DISP_MAP_FACE_NORTH.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_FACE_NORTH);
        }
        else if( DISP_TRACK_DEFAULT.name().equals(pName) )
        {
            // Here the resource name differs from the text name: DISP_TRACK_DEFAULT reads
            // R.string.DISP_MAP_TRACK_DEFAULT.
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_TRACK_DEFAULT);
        }
        else if( DISP_CONFIG_MAP_DOWNLOAD.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAP_DOWNLOAD);
        }
        else if( DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP);
        }
        else if( DISP_POSITION_SHARING_NO_INET.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_POSITION_SHARING_NO_INET);
        }
        else if( SAY_SPEEDO_DISTANCE.name().equals(pName) )
        {
            // SAY_SPEEDO_DISTANCE, SAY_SPEEDO_ALTITUDE and SAY_SPEEDO_METER also appear in the
            // keyed list below; which branch runs depends on which getText is called.
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_DISTANCE);
        }
        else if( SAY_SPEEDO_ALTITUDE.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_ALTITUDE);
        }
        else if( SAY_SPEEDO_METER.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_METER);
        }
        else if( SAY_GPS_FOUND.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_GPS_FOUND);
        }
        else if( SAY_GPS_LOST.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_GPS_LOST);
        }
        else if( SAY_HEARTRATE_ABOVE.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_HEARTRATE_ABOVE);
        }
        else if( SAY_HEARTRATE_BELOW.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_HEARTRATE_BELOW);
        }
        else if( GPX_START_WRITING.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.GPX_START_WRITING);
        }
        else if( NO_DATA_DIR.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.NO_DATA_DIR);
        }
        else if( DATABASE_COULD_NOT_OPEN.name().equals(pName) )
        {
            // The database messages each read the resource of the same name.
            return RalroVikApp.getStringStatic(R.string.DATABASE_COULD_NOT_OPEN);
         }
        else if( DATABASE_COULD_NOT_SELECT.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DATABASE_COULD_NOT_SELECT);
         }
        else if( DATABASE_DELETE.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DATABASE_DELETE);
        }
        else if( DATABASE_RENAME.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DATABASE_RENAME);
        }
        else if( DATABASE_MAYBE_CORRUPT.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DATABASE_MAYBE_CORRUPT);
        }
        else if( DISP_MAP_DOWNLOAD.name().equals(pName) )
        {
            // A name added to Text needs its own branch here before its resource is used;
            // otherwise the library text is shown.
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_DOWNLOAD);
        }
        else if( DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI);
        }
        else if( DISP_MAP_DOWNLOAD_CANCELED.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_MAP_DOWNLOAD_CANCELED);
        }
        
        // not found
        return null;
    }

    /**
     * This list is for texts that take a configuration key and default, and it only partly
     * overlaps the plain list, so DISP_DISTANCE is found here but gives null from
     * getAndroidText(String).
     */
    public static String getAndroidText(String pName, String pConfigkey, String pConfigDefaultValue)
    {
        if( DISP_ALTITUDE.name().equals(pName) )
        {
            // The key and default go to getStringStatic together with the resource id, which
            // decides how they shape the string.
            return RalroVikApp.getStringStatic(R.string.DISP_ALTITUDE, pConfigkey, pConfigDefaultValue);
        }
        else if( DISP_DISTANCE.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_DISTANCE, pConfigkey, pConfigDefaultValue);
        }
        else if( DISP_METER_SHORT.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.DISP_METER_SHORT, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_DISTANCE.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_DISTANCE, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_ALTITUDE.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_ALTITUDE, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_METER.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_METER, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_MINUTES.name().equals(pName) )
        {
            // SAY_SPEEDO_MINUTES and every name after it exist only in this keyed list, as do
            // DISP_ALTITUDE, DISP_DISTANCE and DISP_METER_SHORT above.
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_MINUTES, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_SECONDS.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SECONDS, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_SPEED.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SPEED, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_KMH.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_KMH, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_KILOMETER.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_KILOMETER, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_HEARTRATE.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_HEARTRATE, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_TIME_AVG.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_TIME_AVG, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_TIME_ALL.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_TIME_ALL, pConfigkey, pConfigDefaultValue);
        }
        else if( SAY_SPEEDO_DISTANCE_ALL.name().equals(pName) )
        {
            return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_DISTANCE_ALL, pConfigkey, pConfigDefaultValue);
        }
        
        // not found
        return null;
    }
}
