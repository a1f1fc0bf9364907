package com.ralrovik.libator;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * this class represents the textual contents of an ator application
 * 
 */
public class Text {

    /**
     * the classname
     */
    private static final String CLASS_NAME = Text.class.getCanonicalName(); 

    /**
     * name of the fallback language
     */
    private static final String LANGUAGE_DEFAULT = "default";

	/**
	 * Only the key is stored; the text is looked up on each getText call. The key, not the field
	 * name, must match the properties file.
	 */
	public static final Text LIBATOR_DOWNLOAD_OK = new Text("LIBATOR_DOWNLOAD_OK");
	public static final Text LIBATOR_DOWNLOAD_FAILED = new Text("LIBATOR_DOWNLOAD_FAILED");
	public static final Text LIBATOR_PLEASE_RESTART = new Text("LIBATOR_PLEASE_RESTART");
	/**
	 * The field name and the lookup key differ; the key "LIBATOR_RENAME_FAILED" is what is looked
	 * up.
	 */
	public static final Text LIBATOR_RENAME_FAILD = new Text("LIBATOR_RENAME_FAILED");

    /**
     * the language currently used
     */
    private static String defaultLanguage = null;

    /**
     * the myName for a text
     */
    private String myName = null;

    /**
     * get the name of the text element represented by this object
     * @return name
     */
    public final String name() {
        return myName;
    }

    /**
     * external constructor with myName
     *
     * @param pName the name of the text element
     */
    protected Text(final String pName) {
        myName = pName;
    }

    /**
     * list of language packs to load
     */
    protected static Vector<String> packs = new Vector<String>();

    /**
     * static map of properties per language and pack
     */
    private static Hashtable<String, Hashtable<String, Properties>> texts = new Hashtable<String,Hashtable<String, Properties>>();

    /**
     * load a language pack for the given language
     *
     * @param pPack the pack to look in
     * @param pLanguage the language to look for
     */
    private static void loadLanguagePack(final String pPack, final String pLanguage) {
        Logger.debug(CLASS_NAME, "loadLanguagePack", "look for: " + pPack + "/" + pLanguage);
        // Languages are stored lowercased so lookups with any case hit the same entry.
        String language = pLanguage.toLowerCase();

            Hashtable<String,Properties> langmap = texts.get(pPack);
            if(langmap == null) {
                // create language pack and load
                langmap = new Hashtable<String,Properties>();
                // An empty placeholder is stored before loading. A missing file therefore still
                // counts as loaded and is never looked for again.
                langmap.put(language, new Properties());
                texts.put(pPack, langmap);
                reloadLanguagePack(pPack, language);

            } else {
                if (langmap.get(language) == null) {
                    // create language pack and load
                    reloadLanguagePack(pPack, language);
                } else {
                    Logger.warn(CLASS_NAME, "loadLanguagePack", "laguangepack found: " + pPack + "/" + pLanguage);
                }
            }
    }

    private static void reloadLanguagePack(final String pPack, final String pLanguage) {
        Logger.warn(CLASS_NAME, "reloadLanguagePack", "look for: " + pPack + "/" + pLanguage);
        String language = pLanguage.toLowerCase();
        // Example: pack "libator", language "de" gives "/libator/texts_de.properties"; "default"
        // gives "/libator/texts.properties". The "default" check is case-sensitive.
        String textpack = "/" + pPack + "/texts" + 
        		(LANGUAGE_DEFAULT.equals(pLanguage) ? 
        			"" : "_" + language) + ".properties";
        java.io.InputStream istream = Text.class.getResourceAsStream(
                textpack);
        if (istream == null) {
            Logger.warn(CLASS_NAME, "reloadLanguagePack", "#######Could not find: " + textpack);
        } else {
            try (java.io.InputStream stream = istream) {

                if(texts.get(pPack) == null) {
                    Logger.warn(CLASS_NAME, "reloadLanguagePack", "pack not found: " + pPack);
                    texts.put(pPack, new Hashtable<String,Properties>());
                }
                if(texts.get(pPack).get(language) == null) {
                    Logger.warn(CLASS_NAME, "reloadLanguagePack", "language not found: " + language);
                    texts.get(pPack).put(language, new Properties());
                }

                // Loading into an existing Properties merges the file in, and later keys overwrite
                // earlier ones.
                texts.get(pPack).get(language).load(stream);
                Logger.warn(CLASS_NAME, "reloadLanguagePack", "loaded: " + textpack);
            } catch (Throwable t) {
                Logger.warn(CLASS_NAME, "reloadLanguagePack", "Could not load: " + textpack + " " + t.toString());
            }
        }

    }

    /**
     * get the text for the given text element
     *
     * @param pName as String
     * @return pattern to build the text on it
     */
    public static String getText(final String pName) {
        return getText(pName, defaultLanguage);
    }


    /**
     * get the text for the given text element and language
     *
     * @param pName as String
     * @param pLanguage as String
     * @return pattern to build the text on it
     */
    public static String getText(final String pName, final String pLanguage) {

        Logger.debug(CLASS_NAME, "getText", "look for: " + pName + "/" + pLanguage + "/" + packs.size());
        // Packs are searched from last added to first, so a pack added later overrides keys from
        // earlier ones. "libator" at index 0 has the lowest priority.
        for(int i = packs.size()-1; i >= 0; i--) {
            String pack = packs.elementAt(i);
            Logger.debug(CLASS_NAME, "getText", "look for: " + pName + "/" + pLanguage + " in " + pack);
            Hashtable<String,Properties> langmap = texts.get(pack);
            if(langmap == null) {
                loadLanguagePack(pack, pLanguage);
                langmap = texts.get(pack);
            }
            if(langmap != null) {
                // pLanguage must not be null; it is lowercased to match the stored key.
                Properties text = langmap.get(pLanguage.toLowerCase());
                if (text == null) {
                    // A language not loaded yet is loaded and searched in this same call.
                    loadLanguagePack(pack, pLanguage);
                    text = langmap.get(pLanguage.toLowerCase());
                }
                if (text != null) {
                    String result = text.getProperty(pName);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        // Falls back to "default" once. The recursion ends there because "default" does not
        // recurse again. Example: "de" misses, then "default" misses, giving "TEXT NOT FOUND X".
        if(!(LANGUAGE_DEFAULT.equals(pLanguage))) {
            return getText(pName, LANGUAGE_DEFAULT);
        }
        // Never returns null; a missing key shows up as this marker text.
        return "TEXT NOT FOUND " + pName;
    }

    /**
     * get the text for the given text element
     *
     * @param pText as Text
     * @return pattern to build the text on it
     */
    public static String getText(final Text pText) {
        return getText(pText.myName, defaultLanguage);
    }


    /**
     * get the text for the given text element
     *
     * @param pText as Text
     * @param pLanguageKey as String
     * @param pLanguageDefault as String
     * @return pattern to build the text on it
     */
    public static String getText(final Text pText, final String pLanguageKey, final String pLanguageDefault) {
        // The configured value is lowercased, so "DE" and "de" select the same pack.
        String language = Factory.getConfig().getValue(pLanguageKey, pLanguageDefault).toLowerCase();
        return getText(pText.myName, language);
    }

	static {
		// read the configured language
		defaultLanguage = Factory.getConfig().getValue(ConfigKeys.CONFIG_LANGUAGE, ConfigKeys.CONFIG_LANGUAGE_DEFAULT_VALUE).toLowerCase();
        // Base pack at index 0; packs added later override it.
        packs.add("libator");
	}
}
