/*
 * Declares the app's own text keys as constants of libator's Text, each built from its name, and
 * adds the pack "ralrovik" to the inherited packs list when the class is initialised. Callers hand
 * the constants to Text.getText, alone or with a language config key and default value, as
 * SpeedoData does with "tts.language" for SAY_SPEEDO_TIME. MapData uses the map constants for its
 * OSD texts.
 */
package com.ralrovik.ralrovik.config;

/**
 * The textual contents of the app. The texts live in the classpath pack /ralrovik/texts*.properties,
 * searched before libator's pack; RalroVikText looks in the Android string resources first.
 */
public class Text extends com.ralrovik.libator.Text {

    static {
        // Static initialisers run in textual order, so the pack is in packs before any constant
        // below is constructed.
        packs.add("ralrovik");
    }

    /**
     * Each constant is created with its own field name as pName. When adding one, keep the two
     * equal, because the name is the text element it stands for.
     */
    public static final Text DATA_DIRECTORY_NOT_FOUND = new Text("DATA_DIRECTORY_NOT_FOUND");
    public static final Text NO_DATA_DIR = new Text("NO_DATA_DIR");
    public static final Text GPX_START_WRITING = new Text("GPX_START_WRITING");

    public static final Text DATABASE_COULD_NOT_OPEN = new Text("DATABASE_COULD_NOT_OPEN");
    public static final Text DATABASE_COULD_NOT_SELECT = new Text("DATABASE_COULD_NOT_SELECT");
    public static final Text DATABASE_DELETE = new Text("DATABASE_DELETE");
    public static final Text DATABASE_RENAME = new Text("DATABASE_RENAME");
    public static final Text DATABASE_MAYBE_CORRUPT = new Text("DATABASE_MAYBE_CORRUPT");

    public static final Text DISP_PLEASE_RESTART = new Text("DISP_PLEASE_RESTART");
    public static final Text DISP_ALTITUDE = new Text("DISP_ALTITUDE");
    public static final Text DISP_DISTANCE = new Text("DISP_DISTANCE");
    public static final Text DISP_METER_SHORT = new Text("DISP_METER_SHORT");
    public static final Text DISP_TRACK_DEFAULT = new Text("DISP_TRACK_DEFAULT");

    /**
     * MapData shows DISP_MAP_SCALE_FACTOR and DISP_MAP_FACE_NORTH followed by ": " and the value.
     * For example, changeScaleFactor going from 1 ends its text with ": 1.5". The two CENTERED
     * texts are shown alone. Each stays as the OSD text for five seconds.
     */
    public static final Text DISP_MAP_POSITION_CENTERED = new Text("DISP_MAP_POSITION_CENTERED");
    public static final Text DISP_MAP_DESTINATION_CENTERED = new Text("DISP_MAP_DESTINATION_CENTERED");
    public static final Text DISP_MAP_SCALE_FACTOR = new Text("DISP_MAP_SCALE_FACTOR");
    public static final Text DISP_MAP_FACE_NORTH = new Text("DISP_MAP_FACE_NORTH");
    public static final Text DISP_MAP_SHOW_TRACK = new Text("DISP_MAP_SHOW_TRACK");
    public static final Text DISP_MAP_DOWNLOAD = new Text("DISP_MAP_DOWNLOAD");
    public static final Text DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI = new Text("DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI");
    public static final Text DISP_MAP_DOWNLOAD_CANCELED = new Text("DISP_MAP_DOWNLOAD_CANCELED");
    public static final Text DISP_CONFIG_MAP_DOWNLOAD = new Text("DISP_CONFIG_MAP_DOWNLOAD");
    public static final Text DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP = new Text("DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP");

    public static final Text DISP_CONFIG_POI_DOWNLOAD = new Text("DISP_CONFIG_POI_DOWNLOAD");
    public static final Text DISP_CONFIG_POI_DOWNLOAD_TOOLTIP = new Text("DISP_CONFIG_POI_DOWNLOAD_TOOLTIP");
    public static final Text DISP_POI_DOWNLOAD_HEADER = new Text("DISP_POI_DOWNLOAD_HEADER");
    public static final Text DISP_POI_DOWNLOAD_INFO = new Text("DISP_POI_DOWNLOAD_INFO");
    public static final Text DISP_POI_DOWNLOAD_RESCUEPOINTS = new Text("DISP_POI_DOWNLOAD_RESCUEPOINTS");
    public static final Text DISP_POI_DOWNLOAD_RESCUEPOINTS_DETAIL = new Text("DISP_POI_DOWNLOAD_RESCUEPOINTS_DETAIL");
    public static final Text DISP_POI_DOWNLOAD_OSMPOI = new Text("DISP_POI_DOWNLOAD_OSMPOI");
    public static final Text DISP_POI_DOWNLOAD_OSMPOI_DETAIL = new Text("DISP_POI_DOWNLOAD_OSMPOI_DETAIL");

    public static final Text DISP_POSITION_SHARING_NO_INET = new Text("DISP_POSITION_SHARING_NO_INET");

    /**
     * In SpeedoData only SAY_SPEEDO_TIME is read through this class; the other spoken texts come
     * from the Android string resources of the same names.
     */
    public static final Text SAY_GPS_FOUND = new Text("SAY_GPS_FOUND");
    public static final Text SAY_GPS_LOST = new Text("SAY_GPS_LOST");
    public static final Text SAY_HEARTRATE_ABOVE = new Text("SAY_HEARTRATE_ABOVE");
    public static final Text SAY_HEARTRATE_BELOW = new Text("SAY_HEARTRATE_BELOW");
    public static final Text SAY_SPEEDO_TIME = new Text("SAY_SPEEDO_TIME");
    public static final Text SAY_SPEEDO_TIME_ALL = new Text("SAY_SPEEDO_TIME_ALL");
    public static final Text SAY_SPEEDO_TIME_AVG = new Text("SAY_SPEEDO_TIME_AVG");
    public static final Text SAY_SPEEDO_DISTANCE = new Text("SAY_SPEEDO_DISTANCE");
    public static final Text SAY_SPEEDO_DISTANCE_ALL = new Text("SAY_SPEEDO_DISTANCE_ALL");
    public static final Text SAY_SPEEDO_ALTITUDE = new Text("SAY_SPEEDO_ALTITUDE");
    public static final Text SAY_SPEEDO_SPEED = new Text("SAY_SPEEDO_SPEED");
    public static final Text SAY_SPEEDO_HEARTRATE = new Text("SAY_SPEEDO_HEARTRATE");
    public static final Text SAY_SPEEDO_KMH = new Text("SAY_SPEEDO_KMH");
    public static final Text SAY_SPEEDO_KILOMETER = new Text("SAY_SPEEDO_KILOMETER");
    public static final Text SAY_SPEEDO_METER = new Text("SAY_SPEEDO_METER");
    public static final Text SAY_SPEEDO_MINUTES = new Text("SAY_SPEEDO_MINUTES");
    public static final Text SAY_SPEEDO_SECONDS = new Text("SAY_SPEEDO_SECONDS");

    /**
     * @param pName the name of the text element
     */
    protected Text(final String pName) {
        // Protected, so only this package and subclasses can create new text keys.
        super(pName);
    }
}
