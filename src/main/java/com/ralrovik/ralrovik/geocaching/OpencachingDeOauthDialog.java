/*
 * Shows a dialog with a WebView that loads a login page and watches each URL it is asked to load.
 * When a URL starts with OpencachingDeOauth.OAUTH_CALLBACK, that URL goes to the attached
 * OpencachingDeOauth through setVerifier, and the dialog dismisses itself. Call setGCOauth before
 * the callback is reached, or the callback URL is dropped and only the dialog closes.
 */
package com.ralrovik.ralrovik.geocaching;

import android.app.Dialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableRow;

import com.ralrovik.libator.Logger;

public class OpencachingDeOauthDialog
extends Dialog
{
	private static final String CLASS_NAME = OpencachingDeOauthDialog.class.getCanonicalName();

	WebView view = null;
	OpencachingDeOauth gcOauth = null;

	public OpencachingDeOauthDialog(final Context pContext)
	{
		super(pContext);
		setTitle("Login to Opencaching.de");
	}

	public void setUrl(final String pUrl)
	{
		// The WebView, its cookie reset and its client are set up once per dialog, so later calls
		// only reload the new URL. Clearing all cookies first means the login page starts without
		// an earlier session.
		if (view == null)
		{
			view = new WebView(getContext());
			Logger.debug(CLASS_NAME, "setUrl", "has cookies: " + CookieManager.getInstance().hasCookies());
			CookieManager.getInstance().removeAllCookie();
			Logger.debug(CLASS_NAME, "setUrl", "has cookies: " + CookieManager.getInstance().hasCookies());
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setCookie(pUrl, "");
			final TableRow.LayoutParams params = new TableRow.LayoutParams();
			addContentView(view, params );
			view.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url)
				{
					Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", "new url: " + url);
					if (url.trim().startsWith(OpencachingDeOauth.OAUTH_CALLBACK))
					{
						Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", "oauth finished, so get verifier");
						if (gcOauth != null)
						{
							gcOauth.setVerifier(url);
						}
						OpencachingDeOauthDialog.this.dismiss();
					}
					// Returning false lets the WebView load every URL itself, the callback URL
					// included.
					return false;
				}
			});
		}
		if (view != null)
		{
			// allow javascript
			view.getSettings().setJavaScriptEnabled(true);
			view.loadUrl(pUrl);
		}
	}

	public void setGCOauth(final OpencachingDeOauth opencachingDeOauth)
	{
		gcOauth = opencachingDeOauth;
	}

}
