/*
 * Handles uncaught exceptions by logging them, saving the stack trace as a timestamped file in the
 * first usable data directory, and then passing the exception on to the default handler that was
 * installed when this object was built. The constructor captures that previous handler once.
 * uncaughtException then logs, writes the file and forwards, in that order, inside a guard so the
 * handler itself never throws.
 */
package com.ralrovik.libator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
  private final static String CLASS_NAME = CustomExceptionHandler.class
      .getName();

  private Thread.UncaughtExceptionHandler defaultUEH = null;

  private String url = null;

  public CustomExceptionHandler() {
    // If the current default is already one of these handlers, it is not captured, so a new
    // instance never forwards to an earlier one; defaultUEH stays null and nothing is forwarded.
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
      defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
  }

  public CustomExceptionHandler(final String pUrl) {
    url = pUrl;
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
      defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
  }

  public void uncaughtException(final Thread t, final Throwable e) {
    try {
      Logger.fatal(CLASS_NAME, "uncaughtException", e);
      final SimpleDateFormat sfd = new SimpleDateFormat(
          "yyyy-MM-dd HH:mm:ss");
      final String timestamp = sfd.format(new Date());

      final Writer result = new StringWriter();
      final PrintWriter printWriter = new PrintWriter(result);
      e.printStackTrace(printWriter);
      final String stacktrace = result.toString();
      printWriter.close();

      // The name has the form yyyy-MM-dd HH:mm:ss.stacktrace, so it only resolves to the second.
      final String filename = timestamp + ".stacktrace";
      writeToFile(stacktrace, filename);

      if (defaultUEH != null) {
        defaultUEH.uncaughtException(t, e);
      }
    }
    catch (final Throwable ee) {
      // Reached when logging, formatting, writing or forwarding throws; the failure is only
      // logged, so nothing escapes the handler.
      Logger.fatal(CLASS_NAME, "uncaughtException", ee);
    }
  }

  private void writeToFile(final String stacktrace, final String filename) {
    // Tries each candidate directory in order and stops at the first one that exists and accepts
    // the write. A failing directory is logged and the next is tried; if none works, nothing is
    // saved.
    for (final String dir : Configuration.getPossibleDataDirectories(new String[] {"ator"},
        null)) {
      try {
        final File pathTest = new File(dir);
        if (pathTest.isDirectory()) {
          try (final BufferedWriter bos = new BufferedWriter(new FileWriter(dir
              + File.separatorChar + filename))) {
            bos.write(stacktrace);
            bos.flush();
          }
          Logger.warn(CLASS_NAME, "writeToFile", "stacktrace written to: "
              + dir + File.separatorChar + filename);
          return;
        }
      }
      catch (final Exception e) {
        Logger.warn(CLASS_NAME, "writeToFile", e);
      }
    }
  }
}
