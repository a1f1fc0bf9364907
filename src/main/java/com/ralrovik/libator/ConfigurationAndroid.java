package com.ralrovik.libator;

import com.ralrovik.ralrovik.config.RalroVikConfiguration;

/**
 * The one configuration of the Android application: ConfigurationAndroid.getInstance(),
 * Configuration.getInstance() and the factories all return this instance.
 */
public class ConfigurationAndroid extends RalroVikConfiguration {
    private static final String[] SUBDIR = {"ator", "ralrovik"};

    private static ConfigurationAndroid instance = null;

    protected ConfigurationAndroid() {
    }

    /**
     * The instance is assigned before init() runs, because init shows texts whose static init
     * asks for the configuration.
     */
    public static synchronized ConfigurationAndroid getInstance() {
        if (instance == null) {
            instance = new ConfigurationAndroid();
            instance.init();
        }
        return instance;
    }

    @Override
    public String[] getSubdir() {
        return SUBDIR;
    }
}
