/*
 * Runs an OAuth 1.0a login against the OKAPI in two steps that share one service and one request
 * token held in this singleton. getAccessToken starts run on a new thread only when
 * OpencachingDeLoader reports no login. run builds the service, fetches a request token and, on
 * the UI thread, opens OpencachingDeOauthDialog with the authorization URL and this object. The
 * dialog then hands the callback URL to setVerifier, which starts OpencachingDeRetrieveTokenSecret
 * with the stored service and token, so setVerifier only works after a completed run. Each failure
 * is logged and shown in an information dialog.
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

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * opencaching.de (OKAPI) oauth login
 */
public class OpencachingDeOauth implements Runnable, RalroVikConfigKeys
{
  /** class name for debugging */
  private static final String CLASS_NAME = OpencachingDeOauth.class.getName();
  /** oauth callback url, watched by OpencachingDeOauthDialog */
  public static final String OAUTH_CALLBACK = "http://www.app-maker.example/geocaching.php";
  /** consumer key and secret */
  static final String CONSUMER_KEY = "YOUR_OKAPI_CONSUMER_KEY";
  private static final String CONSUMER_SECRET = "YOUR_OKAPI_CONSUMER_SECRET";

  /** singleton */
  private static final OpencachingDeOauth INSTANCE = new OpencachingDeOauth();
  /** service of the running login */
  private OAuthService service = null;
  /** request token of the running login */
  private Token requestToken = null;

  /**
   * constructor
   */
  private OpencachingDeOauth()
  {
    // dummy - nothing todo
  }

  /**
   * @return singleton
   */
  public static OpencachingDeOauth getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return base url of the OKAPI, ending with "/"
   */
  static String getUrl()
  {
    // The configured value of "opencaching.de.url" replaces the default; the endpoints below are
    // appended to it directly, so a configured URL must end with "/" as well.
    return ConfigurationAndroid.getInstance().getValue("opencaching.de.url",
        "https://www.opencaching.de/okapi/");
  }

  /**
   * @return oauth service of the OKAPI
   */
  static OAuthService createService()
  {
    // The base URL is read once here and captured, so later configuration changes do not affect a
    // service that is already built.
    final String url = getUrl();
    return new ServiceBuilder().provider(new DefaultApi10a()
    {
      @Override
      public String getRequestTokenEndpoint()
      {
        return url + "services/oauth/request_token";
      }

      @Override
      public String getAccessTokenEndpoint()
      {
        return url + "services/oauth/access_token";
      }

      @Override
      public String getAuthorizationUrl(final Token pRequestToken)
      {
        // The request token goes into the query so that the authorize page ties the user's
        // approval to the token fetched in run.
        return url + "services/oauth/authorize?oauth_token=" + pRequestToken.getToken();
      }
    }).apiKey(CONSUMER_KEY).apiSecret(CONSUMER_SECRET).callback(OAUTH_CALLBACK).build();
  }

  /**
   * store access token and secret for the OKAPI
   */
  public void getAccessToken()
  {
    // A stored login makes this a no-op apart from the log line, so calling it repeatedly does not
    // restart the procedure.
    if (OpencachingDeLoader.isLoggedIn() == false)
    {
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
      // Kept in fields because setVerifier, called later from the dialog, must exchange exactly
      // this service and request token; a second run overwrites both.
      service = createService();
      // A network round trip, which is why run is started on its own thread rather than on the
      // caller's.
      requestToken = service.getRequestToken();
      final String authorizationUrl = service.getAuthorizationUrl(requestToken);
      Logger.info(CLASS_NAME, "run", "authorization URL: " + authorizationUrl);

      // Without a current activity the request token is fetched but no dialog opens, so the login
      // ends here with no message.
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
              // The dialog is created inside runOnUiThread because run itself executes on the
              // background thread.
              OpencachingDeOauthDialog dialog = new OpencachingDeOauthDialog(
                  AbstractRalroVikActivity.getRalroVik());
              // Gives the dialog this instance so it can pass the callback URL back to
              // setVerifier.
              dialog.setGCOauth(OpencachingDeOauth.this);
              dialog.setUrl(authorizationUrl);
              dialog.show();
            }
            catch (Exception ex)
            {
              Logger.warn(CLASS_NAME, "run", ex);
              InformationDialog.information(
                  RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
                  "dialog: " + ex.toString());
            }
          }
        });
      }
    }
    catch (Exception ex)
    {
      Logger.warn(CLASS_NAME, "run", ex);
      // A failed request token is reported together with the wrong-time hint, since OAuth 1.0a
      // requests carry a timestamp.
      InformationDialog.information(
          RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
          "requestToken: " + ex.toString() + "\n\n" +
                             RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_WRONG_TIME));
    }
  }

  /**
   * set verifier from returned url (oauth_verifier=...)
   * @param pVerifierUrl url to be parsed for verifier
   */
  public void setVerifier(final String pVerifierUrl)
  {
    try
    {
      Logger.info(CLASS_NAME, "setVerifier", "verifier: " + pVerifierUrl);
      // Only the oauth_verifier query parameter is used; the rest of the callback URL is ignored.
      String verifier = Uri.parse(pVerifierUrl).getQueryParameter("oauth_verifier");
      // The access token exchange is a network call and runs on its own thread, using the service
      // and request token stored by the last run; before any run both fields are still null.
      new Thread(new OpencachingDeRetrieveTokenSecret(service, requestToken,
                                                      new Verifier(verifier))).start();
    }
    catch (Exception ex)
    {
      Logger.warn(CLASS_NAME, "setVerifier", ex);
      InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
          ex.toString());
    }
  }
}
