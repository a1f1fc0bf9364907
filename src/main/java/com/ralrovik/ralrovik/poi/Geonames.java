/*
 * Builds a findNearbyWikipediaJSON request from the current map center and the settings, downloads
 * the JSON answer on a background thread and turns each entry into a PoiGeonames. Each entry is
 * written to the poi database and added to the map data before the next one is read, and the map
 * data is told of the change once, after the last entry. Any failure along the way is logged and
 * shown to the user in an information dialog.
 */
package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Downloads the wikipedia entries near the map center from the geonames webservice
 * (findNearbyWikipediaJSON), stores them as PoiGeonames in the poi database and shows them on
 * the map.
 */
public class Geonames implements Runnable, RalroVikConfigKeys
{
	private static final String CLASS_NAME = Geonames.class.getName();

	// address of the webservice, "geonames.url" replaces it
	private static final String GEONAMES_URL = "http://api.geonames.org/findNearbyWikipediaJSON";

	// user of the webservice
	private static final String GEONAMES_USER = "ralrovik";

	private static Geonames INSTANCE;

	private Geonames()
	{
	}

	public static synchronized Geonames getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new Geonames();
		return INSTANCE;
	}

	// download in a thread
	public void downloadAsync()
	{
		// Each call starts a new thread running run, so the download and the database writes
		// happen off the caller's thread.
		new Thread(this).start();
	}

	@Override
	public void run()
	{
		Configuration config = RalroVikFactory.getInstance().getConfig();
		// The center is read once, when the thread starts; moving the map afterwards does not
		// change this request.
		Position center = RalroVikFactory.getInstance().getMapData().getCenterPosition();
		try
		{
			// Locale.US keeps a dot as the decimal separator whatever the device language, e.g.
			// 48.137154 rather than 48,137154; the language value is URL-encoded, while the base
			// URL from "geonames.url" is used as given.
			String url = config.getValue("geonames.url", GEONAMES_URL)
				+ "?lat=" + String.format(Locale.US, "%.6f", center.getLatitude())
				+ "&lng=" + String.format(Locale.US, "%.6f", center.getLongitude())
				+ "&maxRows=" + config.getIntValue("geonames.downloadEntires", 20)
				+ "&lang=" + URLEncoder.encode(config.getValue("geonames.language", CONFIG_GEONAMES_DOWNLOAD_LANGUAGE_DEFAULT_VALUE), "UTF-8")
				+ "&username=" + GEONAMES_USER;
			Logger.debug(CLASS_NAME, "run", url);

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any answer other than 200 becomes an exception, so the catch below logs it and shows
			// the code and URL in the dialog.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("geonames: " + connection.getResponseCode() + " " + url);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream())
			{
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			}

			// The body is decoded as UTF-8 and must be an object holding a "geonames" array; a
			// missing array throws and ends the run with nothing added.
			JSONArray entries = new JSONObject(out.toString("UTF-8")).getJSONArray("geonames");
			for (int i = 0; i < entries.length(); i++)
			{
				JSONObject entry = entries.getJSONObject(i);
				// optString gives "" for a missing key, so an entry without a Wikipedia URL uses
				// its title as identifier.
				String wikipediaUrl = entry.optString("wikipediaUrl");
				String title = entry.optString("title");

				// getDouble throws when lat or lng is missing, which stops the loop; entries
				// handled before it stay in the database and on the map.
				PoiGeonames poi = new PoiGeonames(entry.getDouble("lat"), entry.getDouble("lng"), title,
					wikipediaUrl.isEmpty() ? title : wikipediaUrl);
				poi.setDescription(entry.optString("summary"));
				if (entry.has("elevation"))
					poi.setElevation((float) entry.getDouble("elevation"));

				String feature = entry.optString("feature");
				// Any feature starting with "adm" becomes "administration", an empty one becomes
				// "geonames", all others are kept as they are.
				if (feature.startsWith("adm"))
					feature = "administration";
				else if (feature.isEmpty())
					feature = "geonames";
				poi.setType(feature);
				poi.setThumbnailUrl(entry.optString("thumbnailImg"));
				poi.setExternalUrl(wikipediaUrl);

				PoiDatabaseAndroid.getInstance().insertOrUpdatePoi(poi);
				RalroVikFactory.getInstance().getMapData().addPoi(poi);
			}
			Logger.info(CLASS_NAME, "run", "loaded: " + entries.length());
			// Reached only when every entry was handled, so the map data hears one change per run
			// rather than one per entry.
			RalroVikFactory.getInstance().getMapData().dataChanged(false);
		}
		catch (Throwable t)
		{
			// Throwable is caught, so errors as well as exceptions end the thread with a log entry
			// and a dialog showing t.toString().
			Logger.warn(CLASS_NAME, "run", t);
			InformationDialog.information(t.toString());
		}
	}
}
