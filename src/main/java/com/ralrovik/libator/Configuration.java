package com.ralrovik.libator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings store of an ator application. Values are kept as text in a properties file in the
 * data dir and survive a restart. Keys starting with "!" are commands and generated values: they
 * live in memory only. A getter with a default stores the default when the key is absent. Every
 * value set is handed to valueChanged, which the subclasses override and which tells the
 * listeners.
 */
public abstract class Configuration implements ConfigurationValueChangedListener {
    private static final String CLASS_NAME = Configuration.class.getName();

    /**
     * name of the configuration file in the data dir
     */
    public static final String CONFIG_FILENAME = "config.properties";

    /**
     * the data dir, null while none is known
     */
    protected static String dataDir = null;

    private static SystemConfiguration systemConfiguration = null;

    private final Properties values = new Properties();

    private final Vector<ConfigurationValueChangedListener> listeners = new Vector<ConfigurationValueChangedListener>();

    /**
     * @return the one configuration of the application, null when no platform factory is there
     */
    public static Configuration getInstance() {
        return Factory.getConfig();
    }

    /**
     * @return the subdirectories below a storage root that make the data dir
     */
    public abstract String[] getSubdir();

    ////////////////////////////////////////////////////////////////////////
    // data dir

    /**
     * @return the data dir; when none is set yet, the first existing one below the storage roots,
     * or null
     */
    public static String getDataDir() {
        if (dataDir == null) {
            final Configuration config = getInstance();
            if (config != null) {
                dataDir = getExistingDataDirectory(config.getSubdir(), Factory.getContext());
            }
        }
        return dataDir;
    }

    /**
     * use the given folder as data dir (made when absent) and read the configuration from it
     */
    public static void setDataDir(final String pDataDir) {
        Logger.info(CLASS_NAME, "setDataDir", pDataDir);
        final File dir = new File(pDataDir);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            Logger.warn(CLASS_NAME, "setDataDir", "could not create: " + pDataDir);
        }
        dataDir = pDataDir;
        final Configuration config = getInstance();
        if (config != null) {
            config.init();
            config.setValue(ConfigKeys.CONFIG_DATA_DIR, pDataDir);
        }
    }

    private static synchronized SystemConfiguration getSystemConfiguration() {
        if (systemConfiguration == null) {
            try {
                if (Logger.isAndroid()) {
                    systemConfiguration = (SystemConfiguration) Class.forName(
                            "com.ralrovik.libator.SystemConfigurationAndroid").newInstance();
                } else {
                    systemConfiguration = (SystemConfiguration) Class.forName(
                            "com.ralrovik.libator.SystemConfigurationJava").newInstance();
                }
            }
            catch (final Throwable e) {
                Logger.warn(CLASS_NAME, "getSystemConfiguration", e);
            }
        }
        return systemConfiguration;
    }

    /**
     * @param pSubdirs the subdirectories to join to each storage root
     * @param pContext the system context, may be null
     * @return the storage roots joined with the subdirs, without repeats
     */
    public static Vector<String> getPossibleDataDirectories(final String[] pSubdirs, final Object pContext) {
        final Vector<String> dirs = new Vector<String>();
        final SystemConfiguration system = getSystemConfiguration();
        if (system == null) {
            return dirs;
        }
        for (final String root : system.getStorageDirectories(pContext)) {
            final StringBuilder dir = new StringBuilder(root);
            for (final String subdir : pSubdirs) {
                dir.append(File.separatorChar).append(subdir);
            }
            if (!dirs.contains(dir.toString())) {
                dirs.add(dir.toString());
            }
        }
        return dirs;
    }

    /**
     * @return the first of the possible data directories that is a directory, or null
     */
    public static String getExistingDataDirectory(final String[] pSubdirs, final Object pContext) {
        for (final String dir : getPossibleDataDirectories(pSubdirs, pContext)) {
            if (new File(dir).isDirectory()) {
                Logger.info(CLASS_NAME, "getExistingDataDirectory", "found: " + dir);
                return dir;
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////
    // file

    /**
     * @return the file in the data dir known so far, null while none is known
     */
    private static File getConfigFile() {
        if (dataDir == null) {
            return null;
        }
        return new File(dataDir, CONFIG_FILENAME);
    }

    /**
     * read the configuration file of the data dir into the values
     */
    protected void init() {
        getDataDir();
        final File file = getConfigFile();
        Logger.info(CLASS_NAME, "init", "config file: " + file);
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                final Properties stored = new Properties();
                stored.load(in);
                values.putAll(stored);
            }
            catch (final IOException e) {
                Logger.warn(CLASS_NAME, "init", "could not read: " + file, e);
            }
        }
        Logger.setLoglevel(getIntValue(ConfigKeys.CONFIG_LOG_LEVEL, ConfigKeys.CONFIG_LOG_LEVEL_DEFAULT_VALUE));
        Logger.setTraceClasses(getValue(ConfigKeys.CONFIG_LOG_TRACE_CLASSES));
        Logger.setDebugClasses(getValue(ConfigKeys.CONFIG_LOG_DEBUG_CLASSES));
    }

    /**
     * write all values but the "!" keys to the configuration file; nothing while no data dir is
     * known
     */
    protected synchronized void saveConfigFile() {
        final File file = getConfigFile();
        if (file == null) {
            Logger.debug(CLASS_NAME, "saveConfigFile", "no data dir yet");
            return;
        }
        final Properties stored = new Properties();
        for (final String key : values.stringPropertyNames()) {
            if (!key.startsWith("!")) {
                stored.setProperty(key, values.getProperty(key));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
        }
        catch (final IOException e) {
            Logger.warn(CLASS_NAME, "saveConfigFile", "could not write: " + file, e);
        }
    }

    /**
     * forget all values and the configuration file
     */
    protected synchronized void clearConfig() {
        values.clear();
        final File file = getConfigFile();
        if (file != null && file.isFile() && !file.delete()) {
            Logger.warn(CLASS_NAME, "clearConfig", "could not delete: " + file);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // listeners

    public void addValueChangedListener(final ConfigurationValueChangedListener pListener) {
        if (!listeners.contains(pListener)) {
            listeners.add(pListener);
        }
    }

    public void removeValueChangedListener(final ConfigurationValueChangedListener pListener) {
        listeners.remove(pListener);
    }

    @Override
    public void valueChanged(final String pKey, final String pValue) {
        if (ConfigKeys.CONFIG_LOG_TRACE_CLASSES.equals(pKey)) {
            Logger.setTraceClasses(pValue);
        } else if (ConfigKeys.CONFIG_LOG_DEBUG_CLASSES.equals(pKey)) {
            Logger.setDebugClasses(pValue);
        }
        for (final ConfigurationValueChangedListener listener : new Vector<ConfigurationValueChangedListener>(listeners)) {
            listener.valueChanged(pKey, pValue);
        }
    }

    @Override
    public void valueChanged(final String pKey, final long pValue) {
        for (final ConfigurationValueChangedListener listener : new Vector<ConfigurationValueChangedListener>(listeners)) {
            listener.valueChanged(pKey, pValue);
        }
    }

    @Override
    public void valueChanged(final String pKey, final boolean pValue) {
        for (final ConfigurationValueChangedListener listener : new Vector<ConfigurationValueChangedListener>(listeners)) {
            listener.valueChanged(pKey, pValue);
        }
    }

    @Override
    public void valueChanged(final String pKey, final double pValue) {
        for (final ConfigurationValueChangedListener listener : new Vector<ConfigurationValueChangedListener>(listeners)) {
            listener.valueChanged(pKey, pValue);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // setters

    /**
     * Keep the value; the file is written when a kept key changes, or at once when pWrite is
     * true.
     */
    private void store(final String pKey, final String pValue, final boolean pWrite) {
        final String old;
        synchronized (this) {
            old = values.getProperty(pKey);
            if (pValue == null) {
                values.remove(pKey);
            } else {
                values.setProperty(pKey, pValue);
            }
        }
        final boolean changed = (pValue == null) ? (old != null) : !pValue.equals(old);
        if (!pKey.startsWith("!") && (pWrite || changed)) {
            saveConfigFile();
        }
    }

    public void setValue(final String pKey, final String pValue) {
        setValue(pKey, pValue, false);
    }

    public void setValue(final String pKey, final String pValue, final boolean pWrite) {
        Logger.trace(CLASS_NAME, "setValue", pKey + "=" + pValue);
        store(pKey, pValue, pWrite);
        valueChanged(pKey, pValue);
    }

    public void setValue(final String pKey, final boolean pValue) {
        setValue(pKey, pValue, false);
    }

    public void setValue(final String pKey, final boolean pValue, final boolean pWrite) {
        Logger.trace(CLASS_NAME, "setValue", pKey + "=" + pValue);
        store(pKey, Boolean.toString(pValue), pWrite);
        valueChanged(pKey, pValue);
    }

    public void setValue(final String pKey, final long pValue) {
        Logger.trace(CLASS_NAME, "setValue", pKey + "=" + pValue);
        store(pKey, Long.toString(pValue), false);
        valueChanged(pKey, pValue);
    }

    public void setValue(final String pKey, final float pValue) {
        Logger.trace(CLASS_NAME, "setValue", pKey + "=" + pValue);
        store(pKey, Float.toString(pValue), false);
        valueChanged(pKey, (double) pValue);
    }

    public void setValue(final String pKey, final double pValue) {
        Logger.trace(CLASS_NAME, "setValue", pKey + "=" + pValue);
        store(pKey, Double.toString(pValue), false);
        valueChanged(pKey, pValue);
    }

    ////////////////////////////////////////////////////////////////////////
    // getters

    /**
     * @return the value, null when absent
     */
    public String getValue(final String pKey) {
        return values.getProperty(pKey);
    }

    /**
     * @return the value; when absent the default, which is stored
     */
    public String getValue(final String pKey, final String pDefaultValue) {
        final String value = getValue(pKey);
        if (value == null) {
            if (pDefaultValue != null) {
                setValue(pKey, pDefaultValue);
            }
            return pDefaultValue;
        }
        return value;
    }

    /**
     * @return the value, false when absent
     */
    public boolean getBooleanValue(final String pKey) {
        return Boolean.parseBoolean(getValue(pKey));
    }

    public boolean getBooleanValue(final String pKey, final boolean pDefaultValue) {
        final String value = getValue(pKey);
        if (value == null) {
            setValue(pKey, pDefaultValue);
            return pDefaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public int getIntValue(final String pKey, final int pDefaultValue) {
        return (int) getLongValue(pKey, pDefaultValue);
    }

    /**
     * @return the value, 0 when absent or no number
     */
    public long getLongValue(final String pKey) {
        return getLongValue(pKey, 0L, false);
    }

    public long getLongValue(final String pKey, final long pDefaultValue) {
        return getLongValue(pKey, pDefaultValue, true);
    }

    private long getLongValue(final String pKey, final long pDefaultValue, final boolean pStoreDefault) {
        final String value = getValue(pKey);
        if (value == null) {
            if (pStoreDefault) {
                setValue(pKey, pDefaultValue);
            }
            return pDefaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        }
        catch (final NumberFormatException e) {
            Logger.warn(CLASS_NAME, "getLongValue", pKey + " is no number: " + value);
            return pDefaultValue;
        }
    }

    /**
     * @return the value, 0 when absent or no number
     */
    public float getFloatValue(final String pKey) {
        return (float) getDoubleValue(pKey, 0.0, false);
    }

    public float getFloatValue(final String pKey, final float pDefaultValue) {
        if (getValue(pKey) == null) {
            setValue(pKey, pDefaultValue);
            return pDefaultValue;
        }
        return (float) getDoubleValue(pKey, pDefaultValue, false);
    }

    /**
     * @return the value, 0 when absent or no number
     */
    public double getDoubleValue(final String pKey) {
        return getDoubleValue(pKey, 0.0, false);
    }

    public double getDoubleValue(final String pKey, final double pDefaultValue) {
        return getDoubleValue(pKey, pDefaultValue, true);
    }

    private double getDoubleValue(final String pKey, final double pDefaultValue, final boolean pStoreDefault) {
        final String value = getValue(pKey);
        if (value == null) {
            if (pStoreDefault) {
                setValue(pKey, pDefaultValue);
            }
            return pDefaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        }
        catch (final NumberFormatException e) {
            Logger.warn(CLASS_NAME, "getDoubleValue", pKey + " is no number: " + value);
            return pDefaultValue;
        }
    }
}
