/*
 * Posts one geocache log to the geocaching.com field note API on its own thread and reports the
 * result in an information dialog. The constructor only stores the cache code, the log type id,
 * the UTC date in milliseconds and the comment. run builds the endpoint from configuration, writes
 * a JSON body containing the stored access token, sends it, reads the whole reply, and shows a
 * saved message. A failure while connecting, sending or reading is logged and shown, and it ends
 * run without the saved message.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * send geocache log in thread
 */
class LogThread implements Runnable, RalroVikConfigKeys
{
  /** class name for debugging */
  private static final String CLASS_NAME = LogThread.class.getName();


  /** waypoint id */
  String id       = null;
  /** log type (e.g. found or not found) */
  int    type     = 0;
  /** date of log to be saved */
  long   date     = 0;
  /** comment to be send */
  String comment  = null;

  /**
   * constructor
   * 
   * @param pId       id of waypoint
   * @param pType     log type
   * @param pDate     date of log
   * @param pComment  comment to be send
   */
  public LogThread(final String pId, final int pType, final long pDate,
                          final String pComment)
  {
    id = pId;
    type = pType;
    date = pDate;
    comment = pComment;
  }

  @Override
  public void run()
  {
    // The production endpoint is used unless the configuration overrides it.
    String url = ConfigurationAndroid.getInstance().getValue("geocaching.com.waypointLogUrl", 
        "https://api.groundspeak.com/LiveV6/Geocaching.svc/CreateFieldNoteAndPublish"); 

    // When staging is on, the staging URL replaces even a configured endpoint.
    if (ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.staging", false))
    {
      url = GeocachingComOauth.STAGING_URL_PREFIX + "/CreateFieldNoteAndPublish";
    }
    // The format parameter is appended after the staging choice, so both endpoints are asked for a
    // JSON reply.
    url += "?format=json";
    
    Logger.info(CLASS_NAME, "run", "try to send log to: " + url);
    
    Logger.debug(CLASS_NAME, "run", "before POST");

    // With no stored token the body carries an empty AccessToken. The date goes in the
    // \/Date(ms)\/ form: a date of 1000 is written as "\/Date(1000)\/". The comment passes through
    // JSONObject.quote, so its quotes and line breaks are escaped.
    String accessToken = ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken", "");
    // json request body
    String data = "{\n\"AccessToken\":\"" + 
                  accessToken + "\",\n" +
                  "\"CacheCode\":\""     + id + "\",\n" +
                  "\"WptLogTypeId\":"    + type + ",\n" +
                  "\"UTCDateLogged\":" + "\"\\/Date(" + date + ")\\/\"" + ",\n" +
                  "\"Note\":"            + JSONObject.quote(comment) + ",\n" +
                  "\"PromoteToLog\":true\n" +
                  "}";
    // log without the access token
    Logger.debug(CLASS_NAME, "run", data.replace("\"AccessToken\":\"" + accessToken + "\"",
                                                 "\"AccessToken\":\"<hidden>\""));
    
    URL logUrl = null;
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream content = null;
   
    try
    {
      logUrl = new URL(url);
      URLConnection conn = logUrl.openConnection();
      conn.setConnectTimeout(GeocachingComActions.timeout);
      conn.setReadTimeout(GeocachingComActions.timeout);
      conn.setRequestProperty("Content-Type", "application/json");
      // Content-Length counts UTF-8 bytes, not characters. A comment containing ü has one
      // character there but two bytes, so using the string length would cut the body short.
      byte[] bytes = data.getBytes("UTF-8");
      conn.setRequestProperty("Content-Length", "" + bytes.length);
      // Output must be enabled before getOutputStream. With output enabled, the HTTP connection
      // sends the body as a POST.
      conn.setDoOutput(true);
      OutputStream os = conn.getOutputStream();
      os.write(bytes);
      os.close();
      if (conn instanceof HttpURLConnection)
      {
          HttpURLConnection hconn = (HttpURLConnection)conn;
          // getResponseCode waits for the server's reply. The code is only logged; an error status
          // surfaces when the input stream is read below.
          int retCode = hconn.getResponseCode();
          Logger.debug(CLASS_NAME, "run", "returncode: " + retCode);
      }
      // An error status makes getInputStream throw: the error is shown and the log is not saved.
      content = conn.getInputStream();
    } 
    catch (IOException e) 
    {
      Logger.warn(CLASS_NAME, "run", e);
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
                                    e.toString());
      // Returning here skips reading the reply, so no saved message is shown after a failed
      // request.
      return;
    }
    
    // get data
    try // read all data 
    {
      if (content != null)
      {
        byte[] buffer = new byte[4096];
        int nLen = -1;  

        // read returns -1 at the end of the stream. With a non-empty buffer it never returns 0, so
        // the loop stops only at the end of the stream.
        while ((nLen = content.read(buffer)) > 0)  
        {  
          out.write(buffer, 0, nLen);  
        }  
      }
    }
    catch (IOException ex)
    {
      Logger.warn(CLASS_NAME, "run", ex);
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
          ex.toString());
      return;
    }
    finally
    {
      // The reply stream is closed on both the success path and the error path. A failure while
      // closing is ignored, since the data has already been read.
      try
      {
        if (content != null)
        {
          content.close();
        }
      }
      catch (IOException e) 
      {
        // ignore
      }
    }
    
    Logger.debug(CLASS_NAME, "run", "found bytes: " + out.size());
    try
    {
      // The reply body is only logged, and its content is not checked. The saved message is shown
      // whenever the request succeeded and the reply was read in full.
      Logger.debug(CLASS_NAME, "run", "answer: " + new String(out.toByteArray(), "UTF-8"));
      
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
                                    RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_LOG_SAVED));
    }
    catch (UnsupportedEncodingException ex)
    {
      Logger.warn(CLASS_NAME, "run", ex);
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
                                    ex.toString());
    }
  }
}
