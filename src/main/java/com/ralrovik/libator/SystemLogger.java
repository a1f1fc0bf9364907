/*
 * One method per severity, called by Logger.log with class, method and finished text after Logger
 * has filtered by level; DEBUG and TRACE both arrive at logSystemDebug.
 */
package com.ralrovik.libator;

/**
 * the platform specific log mechanism behind Logger
 */
public interface SystemLogger {
    void logSystemFatal(String pClass, String pMethod, String pText);

    void logSystemError(String pClass, String pMethod, String pText);

    void logSystemWarn(String pClass, String pMethod, String pText);

    void logSystemInfo(String pClass, String pMethod, String pText);

    void logSystemDebug(String pClass, String pMethod, String pText);
}
