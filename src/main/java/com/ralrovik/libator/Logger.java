/*
 * Routes log calls from anywhere in the app to one platform logger. Each public level method first
 * checks the static level, or for debug and trace the per-class sets, then hands the text to
 * log(). log() passes it to the SystemLogger chosen once in the static initializer, or prints it
 * to System.err when none could be made. The level and class sets are plain static fields that
 * setLoglevel, setTraceClasses and setDebugClasses overwrite, so calls made before these run use
 * the default level and empty sets.
 */
package com.ralrovik.libator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Static logger of the ator applications. Levels run from 0 (fatal) to 5 (trace); a message is
 * written when its level is within the current level, or when its class is named in the trace or
 * debug class list (ConfigKeys.CONFIG_LOG_TRACE_CLASSES, CONFIG_LOG_DEBUG_CLASSES). The platform
 * logger is picked by class name once, at class load, like Factory and GUI do. The static init
 * does not touch the configuration; the configuration hands the level and lists in.
 */
public class Logger {
    private final static String CLASS_NAME = Logger.class.getName();

    public static final int FATAL = 0;
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int TRACE = 5;

    static private int loglevel = ConfigKeys.CONFIG_LOG_LEVEL_DEFAULT_VALUE;
    static private Set<String> traceClasses = new HashSet<String>();
    static private Set<String> debugClasses = new HashSet<String>();
    static private SystemLogger systemLogger = null;

    static {
        // Any failure to load or instantiate the class is swallowed here and leaves systemLogger
        // null, which the check below reports once and log() then handles per message.
        try {
            if (isAndroid()) {
                systemLogger = (SystemLogger) Class.forName(
                        "com.ralrovik.libator.SystemLoggerAndroid").newInstance();
            } else {
                systemLogger = (SystemLogger) Class.forName(
                        "com.ralrovik.libator.SystemLoggerJava").newInstance();
            }
        }
        catch (final Throwable e) {
        }
        if (systemLogger == null) {
            System.err.println(CLASS_NAME + "::static Could not find Logger-Class for system");
        }
    }

    /**
     * @return true when the Android classes are there
     */
    static public boolean isAndroid() {
        try {
            // Only probes for the class; loading it succeeds only where the Android framework
            // classes are on the class path.
            Class.forName("android.app.Activity");
            return true;
        }
        catch (final Throwable e) {
            return false;
        }
    }

    static public void setLoglevel(final int pLevel) {
        loglevel = pLevel;
    }

    /**
     * @param pClasses comma separated class names, or null for none
     */
    static void setTraceClasses(final String pClasses) {
        // Replaces the whole set rather than changing it, so passing null clears the list.
        traceClasses = toSet(pClasses);
    }

    /**
     * @param pClasses comma separated class names, or null for none
     */
    static void setDebugClasses(final String pClasses) {
        debugClasses = toSet(pClasses);
    }

    static private Set<String> toSet(final String pClasses) {
        final Set<String> set = new HashSet<String>();
        if (pClasses != null) {
            // Splits on runs of commas, semicolons and whitespace; a leading separator yields an
            // empty first piece, which the length check drops. Example: " a.B,;c.D" gives {"a.B",
            // "c.D"}.
            for (final String name : pClasses.split("[,;\\s]+")) {
                if (name.length() > 0) {
                    set.add(name);
                }
            }
        }
        return set;
    }

    static public boolean isTraceEnabled(final String pClass) {
        // A class named in the trace list is traced even when the global level is lower, e.g. at
        // level 2 (WARN).
        return loglevel >= TRACE || traceClasses.contains(pClass);
    }

    static public boolean isDebugEnabled(final String pClass) {
        // Trace classes count as debug classes too, so listing a class for trace also enables its
        // debug output.
        return loglevel >= DEBUG || debugClasses.contains(pClass) || traceClasses.contains(pClass);
    }

    static public boolean isInfoEnabled() {
        return loglevel >= INFO;
    }

    static private String toText(final String pText, final Throwable pThrowable) {
        final StringWriter writer = new StringWriter();
        // With text, the text is followed by one space and then the stack trace; with null text
        // only the stack trace remains.
        if (pText != null) {
            writer.write(pText);
            writer.write(' ');
        }
        if (pThrowable != null) {
            pThrowable.printStackTrace(new PrintWriter(writer));
        }
        return writer.toString();
    }

    static private void log(final int pLevel, final String pClass, final String pMethod, final String pText) {
        // Fallback when no platform logger was made: prints every message that passed its level
        // check, without marking the level.
        if (systemLogger == null) {
            System.err.println(pClass + "::" + pMethod + " " + pText);
            return;
        }
        switch (pLevel) {
            case FATAL:
                systemLogger.logSystemFatal(pClass, pMethod, pText);
                break;
            case ERROR:
                systemLogger.logSystemError(pClass, pMethod, pText);
                break;
            case WARN:
                systemLogger.logSystemWarn(pClass, pMethod, pText);
                break;
            case INFO:
                systemLogger.logSystemInfo(pClass, pMethod, pText);
                break;
            // DEBUG, TRACE and any other level all go to the platform debug output.
            default:
                systemLogger.logSystemDebug(pClass, pMethod, pText);
                break;
        }
    }

    static public void fatal(final String pClass, final String pMethod, final String pText) {
        // Since FATAL is 0, only a negative level suppresses fatal messages.
        if (loglevel >= FATAL) {
            log(FATAL, pClass, pMethod, pText);
        }
    }

    static public void fatal(final String pClass, final String pMethod, final Throwable pThrowable) {
        if (loglevel >= FATAL) {
            log(FATAL, pClass, pMethod, toText(null, pThrowable));
        }
    }

    static public void error(final String pClass, final String pMethod, final String pText) {
        if (loglevel >= ERROR) {
            log(ERROR, pClass, pMethod, pText);
        }
    }

    static public void error(final String pClass, final String pMethod, final Throwable pThrowable) {
        if (loglevel >= ERROR) {
            log(ERROR, pClass, pMethod, toText(null, pThrowable));
        }
    }

    static public void warn(final String pClass, final String pMethod, final String pText) {
        if (loglevel >= WARN) {
            log(WARN, pClass, pMethod, pText);
        }
    }

    static public void warn(final String pClass, final String pMethod, final Throwable pThrowable) {
        if (loglevel >= WARN) {
            log(WARN, pClass, pMethod, toText(null, pThrowable));
        }
    }

    static public void warn(final String pClass, final String pMethod, final String pText, final Throwable pThrowable) {
        if (loglevel >= WARN) {
            log(WARN, pClass, pMethod, toText(pText, pThrowable));
        }
    }

    static public void info(final String pClass, final String pMethod, final String pText) {
        // The same test is public as isInfoEnabled, so a caller can check it before building a
        // message.
        if (isInfoEnabled()) {
            log(INFO, pClass, pMethod, pText);
        }
    }

    static public void info(final String pClass, final String pMethod, final Throwable pThrowable) {
        if (isInfoEnabled()) {
            log(INFO, pClass, pMethod, toText(null, pThrowable));
        }
    }

    static public void debug(final String pClass, final String pMethod, final String pText) {
        // The per-class lists match only names exactly as passed in pClass; the callers shown pass
        // Class.getName() values.
        if (isDebugEnabled(pClass)) {
            log(DEBUG, pClass, pMethod, pText);
        }
    }

    static public void trace(final String pClass, final String pMethod, final String pText) {
        if (isTraceEnabled(pClass)) {
            log(TRACE, pClass, pMethod, pText);
        }
    }
}
