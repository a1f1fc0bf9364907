/*
 * Forwards each logger level to the matching android.util.Log call, using "class::method" as the
 * tag, for example "Foo::bar".
 */
package com.ralrovik.libator;

import android.util.Log;

/**
 * this class contains the specific android log mechanisms
 */
public class SystemLoggerAndroid implements SystemLogger {
    @Override
    public void logSystemFatal(final String pClass, final String pMethod, final String pText) {
        // Fatal maps to Log.wtf, the level above error.
        Log.wtf(pClass + "::" + pMethod, pText);
    }

    @Override
    public void logSystemError(final String pClass, final String pMethod, final String pText) {
        Log.e(pClass + "::" + pMethod, pText);
    }

    @Override
    public void logSystemWarn(final String pClass, final String pMethod, final String pText) {
        Log.w(pClass + "::" + pMethod, pText);
    }

    @Override
    public void logSystemInfo(final String pClass, final String pMethod, final String pText) {
        Log.i(pClass + "::" + pMethod, pText);
    }

    @Override
    public void logSystemDebug(final String pClass, final String pMethod, final String pText) {
        Log.d(pClass + "::" + pMethod, pText);
    }
}
