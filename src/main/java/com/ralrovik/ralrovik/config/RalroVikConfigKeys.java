package com.ralrovik.ralrovik.config;

/**
 * Configuration keys and defaults of the app. Fields in an interface are public static final, so
 * implementing classes use these names unqualified.
 */
public interface RalroVikConfigKeys {

    /** default language of the spoken texts ("tts.language"), one of ConfigModule.getLanguages() */
    public static final String CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE = "en";

    /** default language of the Geonames downloads, one of ConfigModule.getLanguages() */
    public static final String CONFIG_GEONAMES_DOWNLOAD_LANGUAGE_DEFAULT_VALUE = "en";

}
