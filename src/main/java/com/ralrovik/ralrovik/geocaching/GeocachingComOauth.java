/*
 * Runs the OAuth 1.0a login to geocaching.com through one shared instance. getAccessToken starts
 * run on a new thread only when no usable access token is stored. run picks production or staging
 * credentials and endpoint from configuration, fetches a request token, and opens
 * GeocachingComOauthDialog on the UI thread with the returned authorize URL. When the web view
 * reaches the callback URL, the dialog passes it to setVerifier, which hands the verifier,
 * together with the same provider and consumer, to RetrieveTokenSecret on another thread. Because
 * those two fields carry state between the steps, setVerifier must follow a completed run.
 */
package com.ralrovik.ralrovik.geocaching;

import android.net.Uri;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * geocaching.com oauth login
 */
public class GeocachingComOauth implements Runnable, RalroVikConfigKeys
{
  /** class name for debugging */
  private static final String CLASS_NAME = GeocachingComOauth.class.getName();
  /** OAUTH callback to be handled in RalroVikActivity, oauth callback url */
  public static final String OAUTH_CALLBACK = "http://www.appcallback.example/geocaching.php";
  /** secret key and secret */
  private static final String ANDROID_KEY = "YOUR_CONSUMER_KEY";
  private static final String ANDROID_SECRET = "YOUR_CONSUMER_SECRET";
  
  /** staging key and secret */
  private static final String STAGING_KEY = "YOUR_STAGING_CONSUMER_KEY";
  private static final String STAGING_SECRET = "YOUR_STAGING_CONSUMER_SECRET";

  /** URL prefix for geocaching.com APIs */
  public static final String STAGING_URL_PREFIX = 
      "https://staging.api.groundspeak.com/Live/v6Beta/geocaching.svc";

  
  /** singleton */
  private static final GeocachingComOauth INSTANCE = new GeocachingComOauth();
  /** consumer for requesting a token */
  private OAuthConsumer consumer = null;
  /** provider for requesting a token */
  private OAuthProvider provider = null;
  /** url to geocaching.com oauth page */
  private String geocachingComUrl = null;
  
  /**
   * constructor
   */
  private GeocachingComOauth()
  {
    // dummy - nothing todo
  }

  /**
   * @return singleton
   */
  public static GeocachingComOauth getInstance()
  {
    // The instance is created when the class loads, so every caller shares the consumer and
    // provider that the two login steps depend on.
    return INSTANCE;
  }
  
  /**
   * store access token for the web api of geocaching.com
   */
  public void getAccessToken()
  {
    // A missing key and the literal NONE_VALUE both count as no token, and either one starts the
    // login. Any other stored string, even an empty one, is taken as a token, and no login runs.
    if ( (ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken")
                           == null) ||
         ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken").equals("NONE_VALUE") )
    {
      // The request token is fetched over the network, which Android does not allow on the main
      // thread, so the procedure runs on its own thread.
      new Thread(this).start(); // start oauth procedure
    }
    else
    {
      Logger.info(CLASS_NAME, "getAccessToken", "access token exists");
    }
  }


  @Override
  public void run()
  {
    try
    {
      String url = ConfigurationAndroid.getInstance().getValue("geocaching.com.oauthUrl", 
          "https://www.geocaching.com/OAuth/mobileoauth.ashx");
      
      String key = ANDROID_KEY;
      String secret = ANDROID_SECRET;
      
      // The staging flag replaces the key, the secret and the URL together, so a configured
      // oauthUrl is ignored when staging is on.
      if (ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.staging", false))
      {
        Logger.info(CLASS_NAME, "run", "STAGING");
        key = STAGING_KEY;
        secret = STAGING_SECRET;
        url = "https://staging.geocaching.com/oauth/mobileoauth.ashx";
      }
      
      Logger.info(CLASS_NAME, "run", "URL: " + url);
      
      // The consumer and provider are kept in fields because the access token exchange in
      // setVerifier must reuse them. After this step the consumer holds the request token and its
      // secret.
      consumer = new CommonsHttpOAuthConsumer(key, secret);
      HttpClient httpClient = new DefaultHttpClient();
      // request token, access token and authorize url are the same
      provider = new CommonsHttpOAuthProvider( url,
                                               url, 
                                               url,
                                               httpClient);
    
      // In 1.0a mode the provider expects an oauth_verifier in the access token step, and
      // setVerifier reads that value from the callback URL.
      provider.setOAuth10a(true);
      // Signs the request, stores the request token in the consumer, and returns the authorize URL
      // with the callback attached.
      geocachingComUrl = provider.retrieveRequestToken(consumer, GeocachingComOauth.OAUTH_CALLBACK);
      Logger.info(CLASS_NAME, "run", "request token URL: " + geocachingComUrl);
      
      // With no activity available, the request token is fetched but no dialog appears, and the
      // login stops here without a message.
      if (AbstractRalroVikActivity.getRalroVik() != null)
      {
        // show dialog to request access
        AbstractRalroVikActivity.getRalroVik().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              GeocachingComOauthDialog dialog = new GeocachingComOauthDialog(
                  AbstractRalroVikActivity.getRalroVik());
              // The oauth object is set before the page loads, so the dialog can report the
              // callback URL back to this instance.
              dialog.setGCOauth(GeocachingComOauth.this); 
              dialog.setUrl(geocachingComUrl);
              dialog.show();
            }
            catch (Exception ex)
            {
              Logger.warn(CLASS_NAME, "run", ex);
              InformationDialog.information(
                  RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
                  "dialog: " + ex.toString());
            }
          }
          
        });
      }
    }
    catch (Exception ex)
    {
      // The wrong-time hint is added because a signed OAuth request carries a timestamp, and the
      // request can be rejected when the device clock is off.
      Logger.warn(CLASS_NAME, "run", ex);
      InformationDialog.information(
          RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
          "requestToken: " + ex.toString() + "\n\n" +
                             RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_WRONG_TIME));
    }
  }

  /**
   * set verifier from returned url (oauth_callback=...)
   * @param pVerifierUrl url to be parsed for verifier
   */
  public void setVerifier(final String pVerifierUrl)
  {
    try
    {
      Logger.info(CLASS_NAME, "setVerifier", "verifier: " + pVerifierUrl);
      // For a callback URL ending in ?oauth_token=a&oauth_verifier=b the verifier is b. If the
      // parameter is absent, null is passed on to RetrieveTokenSecret.
      Uri uri = Uri.parse(pVerifierUrl);
      String verifier = uri.getQueryParameter("oauth_verifier");
      Logger.info(CLASS_NAME, "setVerifier", "verifier: " + verifier);
      
      // The access token exchange is also a network call, so it runs on another thread instead of
      // the WebView callback thread.
      new Thread(new RetrieveTokenSecret(provider, consumer, verifier)).start();
    }
    catch (Exception ex)
    {
      Logger.warn(CLASS_NAME, "setVerifier", ex);
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING),
          ex.toString());
    }
  }

  /**
   * on loaded caches
   */
  public void onLoadCaches()
  {
    GeocachingComActions.searchGeocaches();
  }
}
