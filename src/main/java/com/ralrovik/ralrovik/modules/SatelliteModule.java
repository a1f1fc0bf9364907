/*
 * Shows the satellite screen: it inflates the satellite layout, offers no action buttons, and
 * ignores data updates.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

/**
 * satellite module
 * 
 * 
 */
public class SatelliteModule implements RalroVikModule {
	@SuppressWarnings("unused")
	private static final String CLASS_NAME = SatelliteModule.class.getName();

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity) {
		return new Vector<AtorImageButton>();
	}	

	@Override
	public View getView(final AbstractRalroVikActivity pActivity) {
		// The view comes entirely from the layout resource; no widgets are looked up or kept.
		return pActivity.getLayoutInflater().inflate(R.layout.satellite, null);
	}

	@Override
	public void onDataUpdated() {		
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_SATELLITE);
	}
}
