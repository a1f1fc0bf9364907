/*
 * Holds the string keys of configuration settings, several of them followed by a constant giving
 * that key's default value.
 */
package com.ralrovik.libator;

/**
 * An interface makes these constants public, static and final even without the modifiers.
 */
public interface ConfigKeys {

    public static final String CONFIG_LOG_LEVEL = "ator.log.level";
    public static final int CONFIG_LOG_LEVEL_DEFAULT_VALUE = 4;

    /**
     * These two logging keys and the data directory key have no default constant here.
     */
    public static final String CONFIG_LOG_TRACE_CLASSES = "ator.log.trace.classes";
    public static final String CONFIG_LOG_DEBUG_CLASSES = "ator.log.debug.classes";

    public static final String CONFIG_DATA_DIR = "ator.dataDir";

    public static final String CONFIG_LANGUAGE = "ator.language";
    public static final String CONFIG_LANGUAGE_DEFAULT_VALUE = "en";

    public static final String CONFIG_ICONSET = "ator.iconSet";
    public static final String CONFIG_ICONSET_DEFAULT_VALUE = "default";

    public static final String CONFIG_ICONSIZE = "ator.iconSize";
    public static final int CONFIG_ICONSIZE_DEFAULT_VALUE = 72;

    public static final String CONFIG_FONTSCALE = "ator.fontScale";
    public static final float CONFIG_FONTSCALE_DEFAULT_VALUE = 1.0f;

    // ----- android specific keys below -----

    public static final String CONFIG_DOCUMENT_TREE_URI = "ator.documentTree.URI";
    public static final String CONFIG_DOCUMENT_TREE_URI_DEFAULT_VALUE = "";

}
