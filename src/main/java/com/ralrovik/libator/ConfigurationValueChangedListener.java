package com.ralrovik.libator;

/**
 * gets told of each value set in the configuration
 */
public interface ConfigurationValueChangedListener {
    void valueChanged(String pKey, String pValue);

    void valueChanged(String pKey, long pValue);

    void valueChanged(String pKey, boolean pValue);

    void valueChanged(String pKey, double pValue);
}
