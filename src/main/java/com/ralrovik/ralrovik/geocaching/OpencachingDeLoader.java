/*
 * Fetches geocaches near the map centre from the opencaching.de OKAPI and submits logs to it.
 * loadCaches either starts the OAuth login or runs a loader instance on a new thread, using the
 * centre captured at call time. run makes two calls through request: a nearest search for cache
 * codes, then a detail lookup for those codes. Each result is converted with toPoi, stored and
 * added to the map. request signs with the stored token and secret when isLoggedIn holds and
 * otherwise sends the consumer key, so anonymous use works when login is turned off.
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

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * load the caches around the map centre from opencaching.de (OKAPI) and submit logs
 */
public class OpencachingDeLoader implements Runnable, RalroVikConfigKeys
{
  /** class name for debugging */
  private static final String CLASS_NAME = OpencachingDeLoader.class.getName();
  /** timeout of the web requests in ms */
  public static int timeout = 30000;

  /** position to load the caches around */
  private double lat = 0;
  /**
   * Both coordinates are set once by the constructor before the thread starts and are then only
   * read by run.
   */
  private double lon = 0;

  /**
   * constructor
   * @param pLat latitude
   * @param pLon longitude
   */
  private OpencachingDeLoader(final double pLat, final double pLon)
  {
    lat = pLat;
    lon = pLon;
  }

  /**
   * @return true, if an access token and its secret are stored
   */
  public static boolean isLoggedIn()
  {
    // Token and secret must both be set and neither may be the "NONE_VALUE" marker; a token
    // without a secret counts as logged out.
    final String token = ConfigurationAndroid.getInstance().getValue("opencaching.de.accessToken");
    final String secret = ConfigurationAndroid.getInstance().getValue("opencaching.de.accessTokenSecret");
    return (token != null) && (secret != null)
           && !token.equals("NONE_VALUE") && !secret.equals("NONE_VALUE");
  }

  /**
   * load the caches around the map centre; with "opencaching.de.useLogin" and no access token the
   * login starts instead
   */
  public static void loadCaches()
  {
    // Login is required only while useLogin is on, which is the default; with it off, loading goes
    // ahead anonymously.
    if (ConfigurationAndroid.getInstance().getBooleanValue("opencaching.de.useLogin", true)
        && (isLoggedIn() == false))
    {
      Logger.info(CLASS_NAME, "loadCaches", "no access token, start login");
      OpencachingDeOauth.getInstance().getAccessToken();
      return;
    }
    final Position center = MapDataAndroid.getInstance().getCenterPosition();
    // The loader runs on its own thread because request blocks on the network.
    new Thread(new OpencachingDeLoader(center.getLatitude(), center.getLongitude())).start();
  }

  /**
   * submit a log in a thread
   * 
   * @param pCode     cache code
   * @param pLogType  OKAPI log type ("Found it", "Didn't find it")
   * @param pDate     date of the log (yyyy-MM-dd)
   * @param pComment  comment of the log
   */
  public static void sendLog(final String pCode, final String pLogType, final String pDate,
                             final String pComment)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // The date is sent as "when" in yyyy-MM-dd form and the comment as plain text; the
          // reply's "message" field is then shown to the user.
          JSONObject answer = new JSONObject(request(Verb.POST, "services/logs/submit",
              "cache_code", pCode, "logtype", pLogType, "when", pDate,
              "comment", pComment, "comment_format", "plaintext"));
          Logger.info(CLASS_NAME, "sendLog", "answer: " + answer);
          InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
                                        answer.optString("message"));
        }
        catch (Exception ex)
        {
          // Errors, including a non-success HTTP status raised by request, are shown in the same
          // dialog.
          Logger.warn(CLASS_NAME, "sendLog", ex);
          InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
                                        ex.toString());
        }
      }
    }).start();
  }

  /**
   * send a request to the OKAPI, signed with the access token when logged in
   * 
   * @param pVerb         GET or POST
   * @param pMethod       method path below the base url
   * @param pKeyValues    parameter names and values
   * @return answer
   * @throws IOException if the answer is no success
   */
  static String request(final Verb pVerb, final String pMethod, final String... pKeyValues)
    throws IOException
  {
    OAuthRequest request = new OAuthRequest(pVerb, OpencachingDeOauth.getUrl() + pMethod);
    // Arguments are read as name/value pairs, and a trailing name with no value is skipped; five
    // arguments therefore yield two parameters.
    for (int i = 0; i + 1 < pKeyValues.length; i += 2)
    {
      // GET puts the parameters in the query string, and POST puts them in the form body.
      if (pVerb == Verb.GET)
      {
        request.addQuerystringParameter(pKeyValues[i], pKeyValues[i + 1]);
      }
      else
      {
        request.addBodyParameter(pKeyValues[i], pKeyValues[i + 1]);
      }
    }
    request.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
    request.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
    // Signing happens after all parameters are added, because the OAuth 1.0 signature is computed
    // over them.
    if (isLoggedIn())
    {
      OpencachingDeOauth.createService().signRequest(new Token(
          ConfigurationAndroid.getInstance().getValue("opencaching.de.accessToken"),
          ConfigurationAndroid.getInstance().getValue("opencaching.de.accessTokenSecret")), request);
    }
    else
    {
      // Without a login, the consumer key alone identifies the app; this is also the path taken
      // when useLogin is off.
      request.addQuerystringParameter("consumer_key", OpencachingDeOauth.CONSUMER_KEY);
    }
    Logger.debug(CLASS_NAME, "request", request.getCompleteUrl());
    Response response = request.send();
    // Any non-success status becomes an IOException carrying the HTTP code and the body.
    if (response.isSuccessful() == false)
    {
      throw new IOException("returncode: " + response.getCode() + " " + response.getBody());
    }
    return response.getBody();
  }

  @Override
  public void run()
  {
    final ConfigurationAndroid config = ConfigurationAndroid.getInstance();
    try
    {
      // The centre is sent as "lat|lon", for example "52.5|13.4". Radius and limit come from the
      // settings written by the config dialog.
      JSONObject nearest = new JSONObject(request(Verb.GET, "services/caches/search/nearest",
          "center", lat + "|" + lon,
          "radius", "" + config.getIntValue("opencaching.de.downloadDistance", 20),
          "limit", "" + config.getIntValue("opencaching.de.downloadEntires", 20)));
      JSONArray codes = nearest.getJSONArray("results");
      int count = 0;
      // With no codes, no second request is made and the count stays 0.
      if (codes.length() > 0)
      {
        StringBuilder cacheCodes = new StringBuilder();
        for (int i = 0; i < codes.length(); i++)
        {
          // Codes are joined with "|", so the codes "A" and "B" give "A|B".
          cacheCodes.append(i > 0 ? "|" : "").append(codes.getString(i));
        }
        // is_found needs the login
        JSONObject caches = new JSONObject(request(Verb.GET, "services/caches/geocaches",
            "cache_codes", cacheCodes.toString(),
            "fields", "code|name|location|type|status|size2|difficulty|terrain|owner|url|description|hint2|latest_logs"
                      + (isLoggedIn() ? "|is_found" : ""),
            "lpc", "10"));
        // The detail reply is an object keyed by code. Looping over the search codes keeps the
        // search order, and any code with no object in the reply is skipped.
        for (int i = 0; i < codes.length(); i++)
        {
          JSONObject cache = caches.optJSONObject(codes.getString(i));
          if (cache == null)
          {
            continue;
          }
          PoiGeoCache poi = toPoi(cache);
          GcDatabaseAndroid.getInstance().insertOrUpdatePoi(poi);
          MapDataAndroid.getInstance().addPoi(poi);
          count++;
        }
      }
      Logger.info(CLASS_NAME, "run", "found " + count + " entries");
      MapDataAndroid.getInstance().showOsdText(
          String.format(RalroVikApp.getStringStatic(R.string.DISP_POI_LOADED), count));
    }
    catch (Exception ex)
    {
      Logger.warn(CLASS_NAME, "run", ex);
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
                                    ex.toString());
    }
  }

  /**
   * @param pCache cache of the OKAPI
   * @return the cache as poi with its logs
   */
  private static PoiGeoCache toPoi(final JSONObject pCache)
  {
    // Location is "lat|lon", and a missing location falls back to 0|0.
    String[] location = pCache.optString("location", "0|0").split("\\|");
    PoiGeoCache poi = new PoiGeoCache(Double.parseDouble(location[0]), Double.parseDouble(location[1]),
                                      pCache.optString("name"), pCache.optString("code"));
    poi.setSource(PoiGeoCache.Source.OPENCACHING_DE);
    String type = pCache.optString("type");
    // The OKAPI type names map to the same icon names as the geocaching.com loader uses; any other
    // type becomes "cacheUnknown".
    poi.setType(type.equals("Traditional") ? "cache" :
                type.equals("Multi") ? "cacheMulti" :
                type.equals("Quiz") ? "cacheMysti" :
                type.equals("Event") ? "cacheEvent" : "cacheUnknown");
    poi.setContainer(pCache.optString("size2"));
    poi.setDifficulty((float) pCache.optDouble("difficulty"));
    poi.setTerrain((float) pCache.optDouble("terrain"));
    poi.setHint(pCache.optString("hint2"));
    poi.setDescription(pCache.optString("description"));
    poi.setExternalUrl(pCache.optString("url"));
    // Only the status "Available" counts as active, and the result is stored as "true" or "false".
    poi.setState("" + pCache.optString("status").equals("Available"));
    // is_found is requested only when logged in, so an anonymous load marks every cache as not
    // found.
    poi.setFoundByUser(pCache.optBoolean("is_found", false));
    poi.setOwner(pCache.optJSONObject("owner") == null ? "" :
                 pCache.optJSONObject("owner").optString("username"));

    JSONArray logs = pCache.optJSONArray("latest_logs");
    for (int i = 0; (logs != null) && (i < logs.length()); i++)
    {
      JSONObject log = logs.optJSONObject(i);
      String user = log.optJSONObject("user") == null ? "" :
                    log.optJSONObject("user").optString("username");
      String date = log.optString("date");
      // Only the first ten characters of the date are kept, which is the day part of a timestamp;
      // shorter dates are shown whole.
      poi.addLog(new PoiGeoCacheLog(poi, "<b>" + user + "</b> " + log.optString("type") + " " +
                                         (date.length() >= 10 ? date.substring(0, 10) : date) +
                                         "<br/>" + log.optString("comment")));
    }
    return poi;
  }
}
