/*
 * Swaps an OAuth request token and verifier for an access token through a Scribe OAuthService, as
 * a Runnable. On success the access token and its secret go into ConfigurationAndroid under the
 * opencaching.de keys. On any exception the error is logged and its text is shown in an
 * information dialog, and nothing is stored.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

class OpencachingDeRetrieveTokenSecret
implements Runnable
{
	private static final String CLASS_NAME = OpencachingDeRetrieveTokenSecret.class.getCanonicalName();
	private Verifier verifier = null;
	OAuthService service = null;
	Token requestToken = null;

	public OpencachingDeRetrieveTokenSecret(final  OAuthService pService, final Token pRequestToken, final Verifier pVerifier)
	{
		service = pService;
		requestToken = pRequestToken;
		verifier = pVerifier;
	}

	@Override
	public void run()
	{
		Logger.info(CLASS_NAME, "run", "start");
		try
		{
			// This network exchange throws on failure, which skips both writes below.
			final Token token = service.getAccessToken(requestToken, verifier);
			Logger.debug(CLASS_NAME, "run", "access token received");
			ConfigurationAndroid.getInstance().setValue("opencaching.de.accessToken", token.getToken());
			// The token is written before the secret, and only this second write passes the extra
			// true argument.
			ConfigurationAndroid.getInstance().setValue("opencaching.de.accessTokenSecret", token.getSecret(), true);
			Logger.info(CLASS_NAME, "run", "finished");
		} catch (final Exception e)
		{
			Logger.warn(CLASS_NAME, "run", e);
			InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), e.toString());
		}
	}
}
