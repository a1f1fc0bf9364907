package com.ralrovik.ralrovik.geocaching;

import android.app.Dialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableRow;

import com.ralrovik.libator.Logger;

/**
 * dialog to login into geocaching oauth
 */
public class GeocachingComOauthDialog extends Dialog
{
  /** class name for debugging */
  private static final String CLASS_NAME = GeocachingComOauthDialog.class.getName();
  /** view to get geocaching.com login */
  WebView                     view = null;
  /** geocaching oauth object to set result */
  GeocachingComOauth          gcOauth = null;
  
  /**
   * constructor
   * @param pContext context
   */
  public GeocachingComOauthDialog(final Context pContext)
  {
    super(pContext);
    setTitle("Login to Geocaching.com");
  }
  
  /**
   * add url to show content
   * @param pUrl url to be shown
   */
  public void setUrl(final String pUrl)
  {
    // initialise view
    if (view == null)
    {
      // The WebView is created once per dialog. Later setUrl calls reuse it and only load the new
      // page.
      view = new WebView(getContext());
      TableRow.LayoutParams layout = new TableRow.LayoutParams();
  
      addContentView(view, layout);

      view.setWebViewClient(new WebViewClient() 
      {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView pView, 
                                                final String pUrl) 
        {
          // The login page redirects to OAUTH_CALLBACK with the verifier in the query. A prefix
          // match after trimming catches it whatever parameters follow.
          Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", "new url: " + pUrl);
          
          // identifier of finished login procedure
          if (pUrl.trim().startsWith(GeocachingComOauth.OAUTH_CALLBACK))
          {
            Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", "oauth finished, so get verifier");
            if (gcOauth != null)
            {
              // Without setGCOauth the dialog still closes, but the verifier is dropped.
              gcOauth.setVerifier(pUrl);
            }
            // close the dialog, token and secret are set in setVerifier
            dismiss();
          }
          
          // Returning false lets the WebView load every URL itself, including the callback.
          return false;
        }
      });
      
    }
    if (view != null)
    {
      view.getSettings().setJavaScriptEnabled(true);
      
      // clear cookies
      Logger.warn(CLASS_NAME, "setUrl", "has cookies: " + CookieManager.getInstance().hasCookies());
      // All WebView cookies are removed before loading, so an earlier login session is not reused
      // and the user signs in again.
      CookieManager.getInstance().removeAllCookie();
      Logger.warn(CLASS_NAME, "setUrl", "has cookies: " + CookieManager.getInstance().hasCookies());
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setCookie(pUrl, "");
      
      view.loadUrl(pUrl);
    }
  }

  /**
   * set geocaching.com oauth object
   * @param pOauth object to set result
   */
  public void setGCOauth(final GeocachingComOauth pOauth)
  {
    gcOauth = pOauth;
  }
  
}
