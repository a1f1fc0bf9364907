package com.ralrovik.ralrovik.gpx;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.modules.GpxModule;
import com.ralrovik.ralrovik.speech.SpeechAndroid;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * writes the accepted fixes as track points into a dated GPX file (while "gpx.allowed" is set)
 */
public class GpxLogger {
	final private static String CLASS_NAME = GpxLogger.class.getName();

	/** number of characters kept in memory before they are written to the file */
	private static final int BUFFER_CAPACITY = 4096;

	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"RalroVik\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<trk>\n<name>%s</name>\n<trkseg>\n";

	private static final String FOOTER = "</trkseg>\n</trk>\n</gpx>\n";

	/** singleton instance */
	private static GpxLogger INSTANCE = null;

	/** file written to (also shown after it is closed) */
	private String filename = null;

	/** true while the file has no footer yet */
	private boolean open = false;

	/** number of track points of the current file */
	private int nrOfEntries = 0;

	/** text not yet written to the file */
	private final StringBuilder buffer = new StringBuilder(BUFFER_CAPACITY);

	public static synchronized GpxLogger getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GpxLogger();
		}
		return INSTANCE;
	}

	/**
	 * write one fix; the first fix opens a new file
	 * @param pLocation the accepted fix
	 */
	public synchronized void writeLocation(final Location pLocation) {
		if (!ConfigurationAndroid.getInstance().getBooleanValue("gpx.allowed", false)) {
			return;
		}
		if (!open) {
			final String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			final String dir = GpxModule.getDataDir() + File.separatorChar + "track_";
			// a file started in the same second gets a number
			String name = date;
			for (int i = 2; new File(dir + name + ".gpx").exists(); i++) {
				name = date + "_" + i;
			}
			filename = dir + name + ".gpx";
			open = true;
			nrOfEntries = 0;
			buffer.setLength(0);
			buffer.append(String.format(Locale.US, HEADER, name));
			Logger.info(CLASS_NAME, "writeLocation", "new file: " + filename);
			RalroVikApp.makeToast(RalroVikText.getText(Text.GPX_START_WRITING));
			SpeechAndroid.say(RalroVikApp.getStringStatic(R.string.GPX_START_WRITING, "tts.language",
					RalroVikConfigKeys.CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		final long time = pLocation.getTime() > 0 ? pLocation.getTime() : System.currentTimeMillis();
		buffer.append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">", pLocation.getLatitude(),
				pLocation.getLongitude()));
		if (!Double.isNaN(pLocation.getAltitude())) {
			buffer.append(String.format(Locale.US, "<ele>%.1f</ele>", pLocation.getAltitude()));
		}
		buffer.append("<time>").append(formatTime(time)).append("</time></trkpt>\n");
		nrOfEntries++;
		if (ConfigurationAndroid.getInstance().getBooleanValue("gpx.syncWrites", false)
				|| buffer.length() >= BUFFER_CAPACITY) {
			flush();
		}
	}

	/**
	 * close the current file with the GPX footer; the next fix starts a new file
	 */
	public synchronized void writeFooter() {
		if (!open) {
			return;
		}
		buffer.append(FOOTER);
		flush();
		open = false;
		Logger.info(CLASS_NAME, "writeFooter", "closed: " + filename);
	}

	/**
	 * close the current file and forget it
	 */
	public synchronized void reset() {
		writeFooter();
		filename = null;
		nrOfEntries = 0;
	}

	private void flush() {
		try {
			final FileWriter writer = new FileWriter(filename, true);
			try {
				writer.write(buffer.toString());
			} finally {
				writer.close();
			}
			buffer.setLength(0);
		} catch (final IOException e) {
			Logger.warn(CLASS_NAME, "flush", e);
		}
	}

	private static String formatTime(final long pTime) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(pTime));
	}

	public synchronized String getFilename() {
		return filename == null ? "" : filename;
	}

	public synchronized int getNrOfEntries() {
		return nrOfEntries;
	}

	/**
	 * @return number of characters waiting to be written
	 */
	public synchronized int getBufferSize() {
		return buffer.length();
	}

	/**
	 * @return number of characters kept before they are written
	 */
	public int getBufferCapacity() {
		return BUFFER_CAPACITY;
	}
}
