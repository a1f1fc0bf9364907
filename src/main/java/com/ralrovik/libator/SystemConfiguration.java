package com.ralrovik.libator;

import java.util.Vector;

/**
 * the platform specific parts of the configuration
 */
public interface SystemConfiguration {
    /**
     * @param pContext the system context, may be null
     * @return the storage roots of the system
     */
    Vector<String> getStorageDirectories(Object pContext);
}
