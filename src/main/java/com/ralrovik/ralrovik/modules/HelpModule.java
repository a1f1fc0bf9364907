/*
 * Shows a bundled help page in a zoomable WebView with back and forward buttons. getView inflates
 * the layout, sets up zoom and loads help.html from the app assets. The two action buttons step
 * through the WebView history and do nothing before getView has set the field or when there is no
 * page to go to. onDataUpdated does nothing.
 */
package com.ralrovik.ralrovik.modules;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class HelpModule implements RalroVikModule{

	private final static String CLASS_NAME = HelpModule.class.getCanonicalName();
	
	/**
	 * Set by getView and read by the buttons at click time. Buttons built before getView therefore
	 * act on the WebView once it exists.
	 */
	WebView webView = null;

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity) {
		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();
		
		AtorImageButton leftButton = ModuleHelper.getActionButton(pActivity, "b_left96");
		leftButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (webView != null) {
					if (webView.canGoBack()) {
						webView.goBack();
					}
				}
			}
		});	
		buttons.add(leftButton);
		
		AtorImageButton rightButton = ModuleHelper.getActionButton(pActivity, "b_right96");
		rightButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (webView != null) {
					if (webView.canGoForward()) {
						webView.goForward();
					}
				}
			}
		});	
		buttons.add(rightButton);
		
		return buttons;
	}

	@Override
	public View getView(AbstractRalroVikActivity pActivity) {
		
		View currentView = pActivity.getLayoutInflater().inflate(R.layout.help, null);
		
		webView = (WebView) currentView.findViewById(R.id.helpWebView);
		// Built-in controls allow pinch zoom. On Honeycomb and later the on-screen zoom buttons
		// are hidden, since setDisplayZoomControls only exists from that version.
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}

		webView.loadUrl("file:///android_asset/help.html");
		return currentView;
	}

	@Override
	public void onDataUpdated() {
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_HELP);
	}
	
}
