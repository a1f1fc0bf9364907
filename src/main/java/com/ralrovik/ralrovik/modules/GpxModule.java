/*
 * Controls GPX track recording and a list of GPX files. One action button flips the persisted
 * "gpx.allowed" flag, writing the logger footer when it turns off. Another opens a file chooser in
 * the gpx data directory; the chooser's broadcast creates a GpxFile from the picked name. getView
 * shows the logger's filename and entry count and lists GpxFile.getFiles() with per-row buttons
 * for visibility, colour, centring the map and removal. A second broadcast refreshes that list,
 * and onDataUpdated refreshes the two text fields on the main thread only.
 */
package com.ralrovik.ralrovik.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.AtorGpxColorPickerDialog;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;
import com.ralrovik.libator.widget.FileSelectionDialog;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class GpxModule implements RalroVikModule{

	final static private String CLASS_NAME = GpxModule.class.getCanonicalName();

	// interface elements:
	TextView filename = null;
	/**
	 * Set in getView and read by onDataUpdated; they stay null until a view has been built.
	 */
	TextView entries = null;

	ListView listview = null;

	/**
	 * Replaced on every getView. The loaded receiver notifies whichever adapter was set last.
	 */
	GpxFileArrayAdapter adapter = null;


	/**
	 * Registers the chooser receiver once, with the activity current at construction. If none
	 * exists yet, this instance receives no picked files.
	 */
	public GpxModule() {
		Logger.warn(CLASS_NAME, "GpxModule", "start");
		// register listener for files picked in the chooser (once per module):
		if (AbstractRalroVikActivity.getRalroVik() != null) {
			AbstractRalroVikActivity.getRalroVik().registerReceiver(gpxFileBroadcastReceiverSelected,
					new IntentFilter(GpxFile.BROADCAST_ACTION_SELECTED));
		}
	}

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity) {

		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();

		AtorImageButton start = null;
		// The icon reflects the current state: stop while recording is allowed, go otherwise.
		if (ConfigurationAndroid.getInstance().getBooleanValue("gpx.allowed", false)) {
			start = ModuleHelper.getActionButton(pActivity, "b_stop96");
		} else {
			start = ModuleHelper.getActionButton(pActivity, "b_go96");				
		}

		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read again at click time, so the toggle follows the stored value
				// rather than the icon chosen when the button was built.
				boolean set = !ConfigurationAndroid.getInstance().getBooleanValue("gpx.allowed", false);
				ConfigurationAndroid.getInstance().setValue("gpx.allowed", set, true);

				// footer on stop:				
				if (!set) {
					// The footer is written only on the switch to off; switching on writes nothing
					// here.
					GpxLogger.getInstance().writeFooter();
				}


				if (AbstractRalroVikActivity.getRalroVik() != null) {
					AbstractRalroVikActivity.getRalroVik().showModule();
				}
			}
		});
		buttons.add(start);

		AtorImageButton loadButton = ModuleHelper.getActionButton(pActivity, "b_load96");				
		loadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File gpxDir = new File(getDataDir());
				// The chooser is given the SELECTED action, which gpxFileBroadcastReceiverSelected
				// listens for.
				FileSelectionDialog fileSelectDialog = new FileSelectionDialog(AbstractRalroVikActivity.getRalroVik(), gpxDir, GpxFile.BROADCAST_ACTION_SELECTED);
				fileSelectDialog.show();
			}
		});
		buttons.add(loadButton);

		return buttons;
	}

	/**
	 * Returns the gpx subfolder of the configured data directory and creates it if missing, e.g.
	 * "/x" gives "/x/gpx". When the setting is null or "NONE_VALUE", it shows a toast (only with
	 * an app context) and returns "/mnt/sdcard" without a gpx subfolder. The result of mkdirs is
	 * not checked, so the path is returned even if creation fails.
	 */
	public static String getDataDir() {

		String dataDir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
		if (dataDir == null || dataDir.equals("NONE_VALUE")) {
			Logger.warn(CLASS_NAME, "getDataDir", "could not get datadir: " + dataDir);
			if (RalroVikApp.getContext() != null) {
				GUI.makeToast(RalroVikApp.getStringStatic(R.string.NO_DATA_DIR));
			}
			return "/mnt/sdcard"; // default...
		}

		String newDir = dataDir + File.separatorChar + "gpx";
		File dir = new File(newDir);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return newDir;

	}

	@Override
	public View getView(AbstractRalroVikActivity pActivity) {

		// register listener for changes in gpx data:
		if (gpxFileBroadcastReceiverLoaded != null 
				&& AbstractRalroVikActivity.getRalroVik() != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(GpxFile.BROADCAST_ACTION_LOADED); 
			// a view built again registers the receiver only once
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, as on the first view, and that case is ignored.
				AbstractRalroVikActivity.getRalroVik().unregisterReceiver(gpxFileBroadcastReceiverLoaded);
			} catch (IllegalArgumentException notRegistered) {
			}
			AbstractRalroVikActivity.getRalroVik().registerReceiver(gpxFileBroadcastReceiverLoaded, filter);
			Logger.warn(CLASS_NAME, "getView", "receiver registered");
		}

		// fill view with content:
		View currentView = pActivity.getLayoutInflater().inflate(R.layout.gpx, null);
		filename = (TextView) currentView.findViewById(R.id.gpx_filename);

		entries = (TextView) currentView.findViewById(R.id.gpx_entries);

		listview = (ListView) currentView.findViewById(R.id.listview);
		// A new adapter is built for each view over the list from GpxFile.getFiles(). Row buttons
		// change GpxFile state and then call notifyDataSetChanged to redraw.
		adapter = new GpxFileArrayAdapter(currentView.getContext(), GpxFile.getFiles());
		listview.setAdapter(adapter);

		return currentView;
	}

	/**
	 * Builds one row per GpxFile with title, filename and four buttons. Each click handler
	 * captures its row's file, so it acts on that file object whenever it fires.
	 */
	private class GpxFileArrayAdapter extends ArrayAdapter<GpxFile> {
		private final Context context;
		private final List<GpxFile> values;

		public GpxFileArrayAdapter(Context context, List<GpxFile> values) {
			super(context, R.layout.gpx_file_list, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.gpx_file_list, parent, false);
			final GpxFile file = values.get(position);
			TextView title = (TextView) rowView.findViewById(R.id.title);
			title.setText(file.getName());          

			TextView filename = (TextView) rowView.findViewById(R.id.filename);
			filename.setText(file.getFilename());          

			final AtorImageButton visibleButton = (AtorImageButton) rowView.findViewById(R.id.visibleButton);
			visibleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.debug(CLASS_NAME, "onClick", "visible clicked");
					// Flips visibility and sets the icon at once. notifyDataSetChanged then
					// redraws every row.
					file.setVisible(!file.isVisible());
					if (file.isVisible()) {
						visibleButton.setIconName("b_yes96");
					} else {
						visibleButton.setIconName("b_no96");
					}
					notifyDataSetChanged();
				}
			});

			// The initial icon follows current visibility: yes when visible, no when hidden.
			if (file.isVisible()) {
				visibleButton.setIconName("b_yes96");
			} else {
				visibleButton.setIconName("b_no96");
			}

			final AtorImageButton colorView = (AtorImageButton) rowView.findViewById(R.id.colorButton);
			colorView.setBackgroundColor(file.getColor());
			colorView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.debug(CLASS_NAME, "onClick", "color clicked");
					// The dialog gets this adapter, the file and the file's current colour as its
					// starting value.
					new AtorGpxColorPickerDialog(GpxFileArrayAdapter.this, file, AbstractRalroVikActivity.getRalroVik(), file.getColor()).show();

				}
			});

			AtorImageButton centerButton = (AtorImageButton) rowView.findViewById(R.id.centerButton);
			centerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.debug(CLASS_NAME, "onClick", "center clicked");
					// Centring makes the file visible even when it is not loaded yet. In that case
					// a toast is shown and the list is redrawn so the visibility icon shows the
					// change.
					file.setVisible(true);
					if (file.isLoaded()) {
						Position pos = file.getCenterPosition();
						// Moves the map centre to the file's centre position, then switches to the
						// map view if an activity exists.
						MapDataAndroid.getInstance().setCenterPosition(pos.getLatitude(), pos.getLongitude());
						if (AbstractRalroVikActivity.getRalroVik() != null) {
							AbstractRalroVikActivity.getRalroVik().onMapView(null);
						}
					} else {
						RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.DISP_GPX_FILE_NOT_LOADED_YET));
						notifyDataSetChanged();
					}
				}
			});

			AtorImageButton trashButton = (AtorImageButton) rowView.findViewById(R.id.trashButton);
			trashButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.debug(CLASS_NAME, "onClick", "trash clicked");
					// Removes the file through GpxFile, then redraws the rows.
					GpxFile.remove(file);
					notifyDataSetChanged();
				}
			});


			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			// the ids are row positions, which shift when a file is removed
			return false;
		}
	}


	@Override
	public void onDataUpdated() {
		// views may only be touched from the main thread
		if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
			return;
		}

		if (filename != null) {
			// Both fields show the logger's current file and entry count, and the count is turned
			// into text by concatenation.
			filename.setText(GpxLogger.getInstance().getFilename());
		}
		if (entries != null) {
			entries.setText("" + GpxLogger.getInstance().getNrOfEntries());
		}		    

	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_GPX);
	}


	/**
	 * Registered, or re-registered, in getView just before adapter is assigned. onReceive redraws
	 * that adapter's rows.
	 */
	private final BroadcastReceiver gpxFileBroadcastReceiverLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			Logger.warn(CLASS_NAME, "gpxFileBroadcastReceiverLoaded::onReceive", "start");
			adapter.notifyDataSetChanged();
			return;
		}
	};

	private final BroadcastReceiver gpxFileBroadcastReceiverSelected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// The picked name is read under the chooser's filename key. A non-empty name creates a
			// GpxFile, with true as the second argument; the object is not stored here.
			String file = pIntent.getStringExtra(FileSelectionDialog.BROADCAST_ACTION_FILENAME);
			Logger.info(CLASS_NAME, "gpxFileBroadcastReceiverSelected::onReceive", "file: " + file);
			// an empty name means the chooser was cancelled
			if (file != null && file.length() > 0) {
				new GpxFile(file, true);
			}
		}
	};

}
