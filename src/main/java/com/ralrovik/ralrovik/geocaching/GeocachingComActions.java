/*
 * Talks to the geocaching.com JSON web API to fetch caches near the map centre and to post logs.
 * searchGeocaches checks the stored access token first; if it is absent or "NONE_VALUE" it hands
 * off to the OAuth login and stops. Otherwise it captures the map centre and runs search on a new
 * thread. search posts a JSON request, checks both the HTTP code and the API status, and converts
 * each returned cache with toPoi and getIconType before storing it in the cache database and
 * adding it to the map. Failures are logged and shown in an information dialog rather than thrown
 * to the caller.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * actions on the geocaching.com web api: search caches around the map centre, send a log
 */
public class GeocachingComActions implements RalroVikConfigKeys
{
  /** class name for debugging */
  private static final String CLASS_NAME = GeocachingComActions.class.getName();
  /** timeout of the web requests in ms */
  public static int timeout = 30000;

  /**
   * search the caches around the map centre; without an access token the login starts instead
   */
  public static void searchGeocaches()
  {
    final String accessToken = ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken");
    // A missing token and the stored "NONE_VALUE" marker both count as not logged in, and this
    // call then does no search at all.
    if ((accessToken == null) || accessToken.equals("NONE_VALUE"))
    {
      Logger.info(CLASS_NAME, "searchGeocaches", "no access token, start login");
      GeocachingComOauth.getInstance().getAccessToken();
      return;
    }

    // The centre is read here on the calling thread, so the search uses the position at the moment
    // of the call even if the map moves while the request runs.
    final Position center = MapDataAndroid.getInstance().getCenterPosition();
    // search blocks on network I/O, bounded by the timeout for both connect and read, so it runs
    // on its own thread and this method returns at once.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        search(accessToken, center.getLatitude(), center.getLongitude());
      }
    }).start();
  }

  /**
   * send a log of a geocache in a thread
   * 
   * @param pCode     cache code
   * @param pLogType  log type (2 found, 3 not found)
   * @param pDate     date of the log in ms (UTC)
   * @param pComment  comment of the log
   */
  public static void sendLog(final String pCode, final int pLogType, final long pDate,
                             final String pComment)
  {
    // Returns at once; the code, log type, date and comment are handed to LogThread, which runs on
    // a new thread.
    new Thread(new LogThread(pCode, pLogType, pDate, pComment)).start();
  }

  /**
   * search, store and show the caches around a position
   * 
   * @param pAccessToken access token
   * @param pLat latitude
   * @param pLon longitude
   */
  private static void search(final String pAccessToken, final double pLat, final double pLon)
  {
    final ConfigurationAndroid config = ConfigurationAndroid.getInstance();
    String url = config.getValue("geocaching.com.searchUrl", 
        "https://api.groundspeak.com/LiveV6/Geocaching.svc/SearchForGeocaches");
    // The staging flag overrides any configured search URL, not just the default one.
    if (config.getBooleanValue("geocaching.com.staging", false))
    {
      url = GeocachingComOauth.STAGING_URL_PREFIX + "/SearchForGeocaches";
    }
    // The format parameter is appended after the URL is chosen, so it applies to staging and
    // production alike.
    url += "?format=json";
    Logger.info(CLASS_NAME, "search", "search at: " + url);

    try
    {
      JSONObject point = new JSONObject();
      point.put("Latitude", pLat);
      point.put("Longitude", pLon);
      JSONObject radius = new JSONObject();
      // The setting is in kilometres and the API field is in metres, so the default 20 becomes
      // 20000.
      radius.put("DistanceInMeters", config.getIntValue("geocaching.com.distance", 20) * 1000);
      radius.put("Point", point);
      JSONObject request = new JSONObject();
      request.put("AccessToken", pAccessToken);
      request.put("IsLite", false);
      request.put("MaxPerPage", config.getIntValue("geocaching.com.entries", 20));
      request.put("GeocacheLogCount", 10);
      request.put("TrackableLogCount", 0);
      request.put("PointRadius", radius);
      // The body is encoded once so that its byte length, not its character count, sets the fixed
      // streaming length below; the two differ as soon as non-ASCII text is present.
      byte[] data = request.toString().getBytes("UTF-8");

      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(data.length);
      OutputStream os = conn.getOutputStream();
      os.write(data);
      os.close();
      // Any code other than 200 becomes an IOException, which the catch below turns into a dialog.
      int retCode = conn.getResponseCode();
      Logger.debug(CLASS_NAME, "search", "returncode: " + retCode);
      if (retCode != HttpURLConnection.HTTP_OK)
      {
        throw new IOException("returncode: " + retCode);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream content = conn.getInputStream();
      try
      {
        byte[] buffer = new byte[4096];
        int nLen = -1;
        // read returns -1 at end of stream, which ends the loop.
        while ((nLen = content.read(buffer)) > 0)
        {
          out.write(buffer, 0, nLen);
        }
      }
      finally
      {
        content.close();
      }

      JSONObject answer = new JSONObject(new String(out.toByteArray(), "UTF-8"));
      JSONObject status = answer.optJSONObject("Status");
      // A 200 reply can still carry an API error; a missing Status object or a StatusCode of 0
      // counts as success. When StatusMessage is absent the message falls back to "status N".
      if ((status != null) && (status.optInt("StatusCode", 0) != 0))
      {
        throw new IOException(status.optString("StatusMessage", "status " + status.optInt("StatusCode")));
      }
      JSONArray caches = answer.optJSONArray("Geocaches");
      int count = 0;
      // A missing Geocaches array yields zero caches rather than an error.
      for (int i = 0; (caches != null) && (i < caches.length()); i++)
      {
        PoiGeoCache poi = toPoi(caches.getJSONObject(i));
        // Each cache is stored before it is put on the map; an exception part way through stops
        // the loop but leaves the earlier caches stored and shown.
        GcDatabaseAndroid.getInstance().insertOrUpdatePoi(poi);
        MapDataAndroid.getInstance().addPoi(poi);
        count++;
      }
      Logger.info(CLASS_NAME, "search", "found " + count + " entries");
      MapDataAndroid.getInstance().showOsdText(
          String.format(RalroVikApp.getStringStatic(R.string.DISP_POI_LOADED), count));
    }
    catch (Exception ex)
    {
      // JSON, network and status errors all land here, and ex.toString() becomes the dialog text.
      Logger.warn(CLASS_NAME, "search", ex);
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
                                    ex.toString());
    }
  }

  /**
   * @param pCache cache of the web api
   * @return the cache as poi with its logs
   */
  private static PoiGeoCache toPoi(final JSONObject pCache)
  {
    // optDouble yields NaN for a missing coordinate, and optString yields an empty string for a
    // missing name or code.
    PoiGeoCache poi = new PoiGeoCache(pCache.optDouble("Latitude"), pCache.optDouble("Longitude"),
                                      pCache.optString("Name"), pCache.optString("Code"));
    poi.setSource(PoiGeoCache.Source.GEOCACHING_COM);
    // A missing CacheType object maps to id 0, which getIconType turns into "cacheUnknown".
    poi.setType(getIconType(pCache.optJSONObject("CacheType") == null ? 0 :
                            pCache.optJSONObject("CacheType").optInt("GeocacheTypeId")));
    poi.setContainer(pCache.optJSONObject("ContainerType") == null ? "" :
                     pCache.optJSONObject("ContainerType").optString("ContainerTypeName"));
    poi.setDifficulty((float) pCache.optDouble("Difficulty"));
    poi.setTerrain((float) pCache.optDouble("Terrain"));
    poi.setHint(pCache.optString("EncodedHints"));
    String description = pCache.optString("ShortDescription");
    if (pCache.optString("LongDescription").length() > 0)
    {
      // The break is inserted only when both parts exist: "A" and "B" give "A<br/>B", while an
      // empty short description gives just "B".
      description += (description.length() > 0 ? "<br/>" : "") + pCache.optString("LongDescription");
    }
    poi.setDescription(description);
    poi.setExternalUrl(pCache.optString("Url"));
    // State is stored as the text "true" or "false". It is true only when the cache is available
    // and not archived, and absent flags default to available and not archived.
    poi.setState("" + (pCache.optBoolean("Available", true) && !pCache.optBoolean("Archived", false)));
    poi.setFoundByUser(pCache.optBoolean("HasbeenFoundbyUser", false));
    poi.setOwner(pCache.optJSONObject("Owner") == null ? "" :
                 pCache.optJSONObject("Owner").optString("UserName"));

    JSONArray logs = pCache.optJSONArray("GeocacheLogs");
    for (int i = 0; (logs != null) && (i < logs.length()); i++)
    {
      JSONObject log = logs.optJSONObject(i);
      String finder = log.optJSONObject("Finder") == null ? "" :
                      log.optJSONObject("Finder").optString("UserName");
      String type = log.optJSONObject("LogType") == null ? "" :
                    log.optJSONObject("LogType").optString("WptLogTypeName");
      // dates come as \/Date(ms[+-zone])\/
      String date = "";
      // The group captures the millisecond count with an optional minus sign and ignores any zone
      // suffix. The day is then formatted in the device's default time zone, and without a match
      // the date stays empty.
      Matcher matcher = Pattern.compile("Date\\((-?\\d+)").matcher(log.optString("VisitDate"));
      if (matcher.find())
      {
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Long.parseLong(matcher.group(1))));
      }
      // Each log becomes one HTML entry: bold finder name, log type and day, then a break and the
      // log text. Missing parts appear as empty strings.
      poi.addLog(new PoiGeoCacheLog(poi, "<b>" + finder + "</b> " + type + " " + date + "<br/>" +
                                         log.optString("LogText")));
    }
    return poi;
  }

  /**
   * @param pTypeId geocache type id of the web api
   * @return icon type
   */
  private static String getIconType(final int pTypeId)
  {
    // Ids not listed here, including 0 for a missing type, give "cacheUnknown".
    switch (pTypeId)
    {
    case 2:       // traditional
      return "cache";
    case 3:       // multi
      return "cacheMulti";
    case 8:       // unknown (mystery)
      return "cacheMysti";
    case 6:       // event
    case 13:      // cache in trash out
    case 453:     // mega event
    case 3653:    // lost and found event
    case 7005:    // giga event
      return "cacheEvent";
    case 137:     // earthcache
      return "cacheEarth";
    case 1858:    // wherigo
      return "cacheWherigo";
    case 3773:    // headquarters
    case 3774:    // visitor centre
      return "cacheInfo";
    default:
      return "cacheUnknown";
    }
  }
}
