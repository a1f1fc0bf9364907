/*
 * Background task that parses each given GpxFile in turn and stores its filename under
 * gpx.lastFile once it loads. The first failure stops the remaining files and shows an error
 * toast.
 */
package com.ralrovik.ralrovik.gpx;

import android.os.AsyncTask;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

/**
 * Single task to parse gpx data in background
 * 
 */
public class GpxLoadTask extends
				AsyncTask<GpxFile, Integer, Boolean> {
	final private static String CLASS_NAME = GpxLoadTask.class.getName();
	
	@Override
	protected Boolean doInBackground(final GpxFile... params) {
		try {
			for (final GpxFile file : params) {
				Logger.info(CLASS_NAME,"doInBackground", "file: "+file.getFilename());
				file.parse();
				
				// remember last used file
				Configuration.getInstance().setValue("gpx.lastFile", 
						file.getFilename(),true);
			}
		} catch (final Exception e) {
			Logger.warn(CLASS_NAME, "doInBackground", e);
			RalroVikApp.makeToast("Error loading GPX-File");
		}
		return null;
	}
}
