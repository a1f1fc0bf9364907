package com.ralrovik.ralrovik.gpx;

import android.content.Intent;
import android.graphics.Color;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.data.TrackPosition;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class GpxFile {
final private static String CLASS_NAME = GpxFile.class.getName();
	
	/** 
	 * used as action name for broadcast 
	 */
	public static final String BROADCAST_ACTION_LOADED="com.ralrovik.ralrovik.gpxFileLoded";
	
	/** 
	 * used as action name for broadcast 
	 */
	public static final String BROADCAST_ACTION_SELECTED="com.ralrovik.ralrovik.gpxFileSelected";
	
	/** all loaded gpx-files */
	private static final List<GpxFile> files=Collections.synchronizedList(new Vector<GpxFile>());
	
	/**
	 * helper method to load old gpx files (from property file)
	 */
	public static void loadGpxHistory() {
		final String gpxFiles=ConfigurationAndroid.getInstance().getValue("gpx.lastFiles");
		if (gpxFiles!=null&&gpxFiles.length()>0) {
			// Entries are joined by " | " and fields by "|", e.g. "/sdcard/tour.gpx|true|-256",
			// where -256 is Color.YELLOW as a signed int.
			final String[] split=gpxFiles.split(" \\| ");
			for (final String parts:split) {
				// entry format: filename|visible|color
				final String[] data=parts.split("\\|");
				final String filename=data[0];
				// A missing file is skipped; the next save leaves it out of the stored list.
				if (!new File(filename).isFile()) {
					Logger.warn(CLASS_NAME,"loadGpxHistory", "Couldn't open file: "+filename);
					continue;
				}
				// A missing visible field counts as visible; a missing or unparsable color keeps
				// the yellow default.
				final boolean visible=data.length>1 ? "true".equals(data[1]) : true;
				// The constructor registers the file, saves the history, and starts loading it if
				// visible.
				final GpxFile file=new GpxFile(filename, visible);
				if (data.length>2) {
					try {
						int color = Integer.parseInt(data[2]);
						file.setColor(color);
					} catch (Exception e) {
						Logger.warn(CLASS_NAME,"loadGpxHistory",e);
					}
				}
			}
		} else {
			Logger.info(CLASS_NAME,"loadGpxHistory", "no old GPX-files");
		}
	}

	/**
	 * helper method to save all gpx files (visible state and color!)
	 */
	public static void saveGpxHistory() {
		final StringBuffer parts=new StringBuffer(1024);
		// Written in the format loadGpxHistory reads back: filename|visible|color, entries joined
		// by " | ".
		for (final GpxFile file : files) {
			if (parts.length()>0) parts.append(" | ");
			parts.append(file.getFilename());
			parts.append("|");
			parts.append(file.isVisible());
			parts.append("|");
			parts.append(file.getColor());
		}
		Logger.info(CLASS_NAME,"saveGpxHistory", "save: "+parts);
		ConfigurationAndroid.getInstance().setValue("gpx.lastFiles", parts.toString(), true);
	}
	
	/**
	 * list of all known gpx-files
	 * @return
	 */
	public static List<GpxFile> getFiles() {
		return files;
	}
	
	/**
	 * remove gpx file from list
	 * @param pFile gpx file to remove
	 */
	public static void remove(final GpxFile pFile) {
		files.remove(pFile);
		saveGpxHistory();
	}
	

	/** display name of this gpx file */
	private String name;
	
	/** tracks belonging to this gpx file */
	private final List<Track> tracks=Collections.synchronizedList(new Vector<Track>());
	
	/** gpx file location */
	private String filename=null;
	
	/** true if all tracks should be visible */
	private boolean visible=true;
	
	/** if file was succesfully loaded */
	private boolean loaded=false;
	
	/** color for all tracks */
	private int color=Color.YELLOW;
	
	/**
	 * contructor
	 * @param pFilename filename of gpx file
	 * @param pVisible visiblity of all tracks
	 */
	public GpxFile(final String pFilename, final boolean pVisible) {
		super();
		name="";
		setFilename(pFilename);
		// replace an already existing entry for the same file
		boolean found=false;
		// Keeps one GpxFile per filename: a new instance takes the old one's position instead of
		// being appended.
		for (int i=0;i<files.size();i++) {
			if (files.get(i).getFilename().equals(pFilename)) {
				files.set(i, this);
				Logger.debug(CLASS_NAME,"GpxFile", "readded at: "+i);
				found=true;
				break;
			}
		}
		if (!found) {
			Logger.debug(CLASS_NAME,"GpxFile", "added");
			files.add(this);
		}
		// Runs after registration, so a visible file starts its background load and is already in
		// the saved history.
		setVisible(pVisible);
		saveGpxHistory();
		final Intent broadcastIntent = new Intent(BROADCAST_ACTION_LOADED);
		// The broadcast is only sent while an activity exists; otherwise the new file is just
		// registered.
		if (AbstractRalroVikActivity.getRalroVik()!=null) {
			Logger.warn(CLASS_NAME,"GpxFile", "send broadcast");
			AbstractRalroVikActivity.getRalroVik().sendBroadcast(broadcastIntent);
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(final String pName) {
		name = pName;
	}

	public String getFilename() {
		return filename;
	}
	
	private void setFilename(final String pFilename) {
		filename=pFilename;
		String shortname;
		// Display name is the part after the last "/", e.g. "/sdcard/gpx/tour.gpx" gives
		// "tour.gpx"; null or empty gives "NONE".
		if (filename==null || filename.isEmpty()) {
			shortname="NONE";
		} else {
			final int lastIndex = filename.lastIndexOf("/");
			if (lastIndex>=0) {
				shortname=filename.substring(lastIndex+1);
			} else {
				shortname=filename;
			}
		}
		setName(shortname);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(final boolean pVisible) {
		visible = pVisible;
		// show or hide all tracks in file
		for (final Track track : tracks) {
			track.setVisible(visible);
		}
		// Hiding never unloads tracks; showing starts a load only while the file is not loaded
		// yet.
		if (visible) {
			if (!loaded) {
				new GpxLoadTask().execute(this);
			}
		}
		saveGpxHistory();
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(final int pColor) {
		color = pColor;
		for (final Track track : tracks) {
			track.setColor(color);
		}
		saveGpxHistory();
	}
	
	public void addTrack(final Track pTrack) {
		tracks.add(pTrack);
	}
	
	public List<Track> getTracks() {
		return tracks;
	}
	
	/**
	 * used for centering on this gpx file
	 * @return center position of this file
	 */
	public Position getCenterPosition() {
		// Uses the first point of the first track with points, or else that track's first POI; map
		// center if neither exists.
		for (final Track track : tracks) {
			if (track.getTrackSize()>0) {
				return track.getTrack().firstElement();
			} else if (track.getPois().size()>0) {
				return track.getPois().firstElement();
			}
		}
		Logger.warn(CLASS_NAME,"getCenterPosition", "no track or poi found");
		return MapDataAndroid.getInstance().getCenterPosition();
	}
	
	/**
	 * load this gpx file
	 * @throws Exception
	 */
	public synchronized void parse() throws Exception {
		// don't load multiple times
		if (loaded) return;
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// don't resolve external entities
		try {
			// Failure to disable external entities is only logged; parsing goes ahead with the
			// factory defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (final Exception e) {
			Logger.warn(CLASS_NAME,"parse", e);
		}
		final SAXParser parser = factory.newSAXParser();
		final GpxHandler handler =new GpxHandler(this);
		try {
			parser.parse( new File(getFilename()), handler);
			int count=0;
			for (final Track track : getTracks()) {
				// Tracks are numbered from 1 in file order for the start and finish marker names.
				count++;
				// add start and finish poi
				try {
					final TrackPosition startPosition = track.getFirstTrackPosition();
					final PoiWithTypeDescription startPoi=new PoiWithTypeDescription(startPosition.getLatitude(),startPosition.getLongitude());
					startPoi.setType("start");
					startPoi.setIdentifier("START");
					startPoi.setName("Track: "+count);
					startPoi.setDescription(getName());
					track.addPoi(startPoi);
					
					final TrackPosition finishPosition = track.getLastTrackPosition();
					final PoiWithTypeDescription finishPoi=new PoiWithTypeDescription(finishPosition.getLatitude(),finishPosition.getLongitude());
					finishPoi.setType("finish");
					finishPoi.setIdentifier("FINISH");
					finishPoi.setName("Track: "+count);
					finishPoi.setDescription(getName());
					track.addPoi(finishPoi);
				} catch (Throwable t) {}
				// add track to mapdata
				MapDataAndroid.getInstance().addTrack(track);
				// add color
				track.setColor(getColor());
				// set visible state
				track.setVisible(isVisible());
			}
		} catch (final Exception e) {
			Logger.warn(CLASS_NAME,"parse", e);
			// After a parse error the half-built track only joins this file's track list; none are
			// added to map data.
			handler.addTrackAfterError();
			throw e;
		} finally {
			// Set even on failure, so a file that failed once is never parsed again by this
			// instance.
			loaded=true;
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	public boolean isLoaded() {
		return loaded;
	}

	
}
