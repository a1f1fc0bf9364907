/*
 * Completes a signpost OAuth exchange as a Runnable: the provider trades the consumer's request
 * token and the verifier for an access token, which the consumer then holds. Only the access token
 * is saved, under geocaching.com.accessToken; the secret is read and logged about but not stored.
 * Any exception is logged and its text is shown in an information dialog.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

class RetrieveTokenSecret
implements Runnable
{
	private static final String CLASS_NAME = RetrieveTokenSecret.class.getCanonicalName();
	private OAuthConsumer consumer = null;
	private OAuthProvider provider = null;
	private String verifier = null;

	public RetrieveTokenSecret(final  OAuthProvider pProvider, final OAuthConsumer pConsumer, final String pVerifier)
	{
		provider = pProvider;
		consumer = pConsumer;
		verifier = pVerifier;
	}

	@Override
	public void run()
	{
		Logger.info(CLASS_NAME, "run", "start");
		try
		{
			// signpost updates the consumer in place, which is why the token and secret are read
			// from the consumer below and not from a return value.
			provider.retrieveAccessToken(consumer, verifier);
			final String token = consumer.getToken();
			final String secret = consumer.getTokenSecret();
			Logger.info(CLASS_NAME, "run", "token secret received");
			consumer.setTokenWithSecret(token, secret);

			ConfigurationAndroid.getInstance().setValue("geocaching.com.accessToken", consumer.getToken(), true);

			Logger.info(CLASS_NAME, "run", "finished");
		} catch (final Exception e)
		{
			Logger.warn(CLASS_NAME, "run", e);
			InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), e.toString());
		}
	}
}
