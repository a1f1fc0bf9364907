/*
 * Keeps link navigation inside the same WebView: each requested URL is loaded into that view, and
 * the request is reported as handled.
 */
package com.ralrovik.ralrovik.geocaching;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GcWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        view.loadUrl(url);
        return true;
    }

}
