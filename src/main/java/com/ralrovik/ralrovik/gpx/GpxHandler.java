/*
 * SAX handler that turns a GPX document into Track objects for one GpxFile. Each trk or rte
 * element becomes a Track, and its trkpt or rtept children become track positions. Each wpt
 * element becomes a poi attached to the track currently open, and a track is created for it if
 * none is open. Element text is gathered across characters() calls and applied to the open poi or
 * track as it arrives. Finished tracks are passed to the GpxFile through addTrack when their
 * element closes, at endDocument, or through addTrackAfterError after a failed parse.
 */
package com.ralrovik.ralrovik.gpx;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.data.TrackPosition;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxHandler extends DefaultHandler {
	final private static String CLASS_NAME = GpxHandler.class.getName();
	
    /**
     * Receives each finished track; when null, tracks are built but not handed anywhere.
     */
    private GpxFile gpxFile=null;
	/**
	 * Static, so once any handler sees a foo element, debug logging stays on for every later parse
	 * too.
	 */
	static boolean verbose=false;
	/**
	 * Reset in startDocument and shown in the toast at endDocument; tracks flushed by
	 * addTrackAfterError are not counted.
	 */
	private int trackcount=0;
	
	static final String FOO = "foo";
	static final String WAYPOINT = "wpt";
	static final String SYMBOL = "sym";
	static final String TRACK = "trk";
	static final String TRACK_POINT = "trkpt";
	static final String ROUTE = "rte";
	static final String ROUTE_POINT = "rtept";
	static final String NAME = "name";
	static final String DESCRIPTION = "desc";
	static final String ELEVATION = "ele";
	static final String TYPE = "type";

	/**
	 * Track being built; it can also hold waypoints that appear outside any trk or rte.
	 */
	private Track track=null;
	/**
	 * Waypoint between its wpt start and end; while set, name text goes to it instead of the
	 * track.
	 */
	private PoiWithTypeDescription poi=null;
	
	/**
	 * Cleared at every end tag, so whitespace between elements is gathered but not assigned to
	 * anything.
	 */
	private String lastElement=null;
	
	/** text of the current element so far: the parser may hand it over in several pieces */
	private final StringBuilder text=new StringBuilder();
	
	public GpxHandler(final GpxFile pFile) {
		super();
		gpxFile=pFile;
	}
	
	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		super.characters(ch, start, length);
		if (verbose) Logger.debug(CLASS_NAME,"characters", new String(ch,start,length));
		text.append(ch,start,length);
		// Runs once per text chunk and reapplies the whole gathered text each time, so the last
		// call leaves the full value: chunks "Lake" and " Loop" first set "Lake", then "Lake
		// Loop".
		if (lastElement!=null && lastElement.equals(NAME)) {
			if (poi!=null) {
				final String id=text.toString();
				poi.setIdentifier(id);
				poi.setName(id);
				Logger.trace(CLASS_NAME,"characters", "poi id: "+id);
			} else if (track!=null) {
				final String name=text.toString();
				track.setName(name);
				Logger.trace(CLASS_NAME,"characters", "track name: "+name);
			}
		} else if (lastElement!=null && lastElement.equals(TYPE)) {
			if (poi!=null) {
				final String type=text.toString();
				poi.setType(type);
				Logger.trace(CLASS_NAME,"characters", "poi type: "+type);
			}
		} else if (lastElement!=null && lastElement.equals(SYMBOL)) {
			if (poi!=null) {
				// Uses only this chunk, and only when no type element has already set a type.
				final String type=new String(ch,start,length);
				if (poi.getType()==null || poi.getType().isEmpty()) {
					poi.setType(type);
					Logger.trace(CLASS_NAME,"characters", "poi type(symbol): "+type);
				}
			}
		} else if (lastElement!=null && lastElement.equals(DESCRIPTION)) {
			if (poi!=null) {
				final String desc=text.toString();
				poi.setDescription(desc);
			}
		} else if (lastElement!=null && lastElement.equals(ELEVATION)) {
			if (poi!=null) {
				final String value=text.toString();
				// A non-numeric value makes parseFloat throw, which ends the parse.
				poi.setElevation(Float.parseFloat(value));
			}
		}
	}

	@Override
	public void startElement(final String uri, final String localName, 
			final String name, final Attributes attributes)	throws SAXException {
		try {
			super.startElement(uri, localName, name, attributes);
			lastElement=name;
			text.setLength(0);
			// Matches on the qualified name and ignores case.
			if (name.equalsIgnoreCase(FOO)){
				verbose=true;
			} else if (name.equalsIgnoreCase(WAYPOINT)){
				final String sLatitude = Position.toDigits(attributes.getValue("lat"));
				final String sLongitude = Position.toDigits(attributes.getValue("lon"));
				poi=new PoiWithTypeDescription(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
				poi.setDescription(gpxFile.getFilename());
			} else if (name.equalsIgnoreCase(TRACK) || name.equalsIgnoreCase(ROUTE)) {
				// An open track is kept, so waypoints read before this element end up in the same
				// track as its points.
				if (track==null) {
					track=new Track();
				}
			} else if (name.equalsIgnoreCase(TRACK_POINT) || name.equalsIgnoreCase(ROUTE_POINT)) {
				final String latitude  = Position.toDigits(attributes.getValue("lat"));
				final String longitude = Position.toDigits(attributes.getValue("lon"));
				if (verbose) Logger.debug(CLASS_NAME,"startElement", "lat: "+latitude+" lon: "+longitude);
				try {
					// Points outside any trk or rte are dropped; a bad coordinate is logged and
					// that point is skipped.
					if (track!=null) {
						final TrackPosition pos=new TrackPosition(Double.parseDouble(latitude), Double.parseDouble(longitude));
						track.addTrackPosition(pos);
					}
				} catch (final Exception e) {
					Logger.warn(CLASS_NAME,"startElement", name+" "+e.toString()+" lat: "+latitude+" lon: "+longitude+" lat: "+attributes.getValue("lat")+" lon: "+attributes.getValue("lon"));
				}
			}
			if (verbose) Logger.debug(CLASS_NAME,"startElement", name+" "+localName+" "+uri);
		} catch (final Exception e) {
			Logger.warn(CLASS_NAME,"startElement", name+" "+e.toString());
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String name) throws SAXException {
		super.endElement(uri, localName, name);
		lastElement=null;
		if (name.equalsIgnoreCase(WAYPOINT)){
			if (track==null) {
				track=new Track();
			}
			if (poi!=null) {
				track.addPoi(poi);
			}
			poi=null;
		} else if (name.equalsIgnoreCase(TRACK) || name.equalsIgnoreCase(ROUTE)) {
			if (track!=null) {
				trackcount++;
				if (gpxFile!=null) {
					gpxFile.addTrack(track);
				}
				// Cleared so the next trk or rte starts a new Track.
				track=null;
			}
		} else {
			if (verbose) Logger.debug(CLASS_NAME,"endElement", name);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		trackcount=0;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Flushes a track that never got a closing trk or rte, such as one holding only waypoints.
		if (track!=null) {
			trackcount++;
			if (gpxFile!=null) {
				gpxFile.addTrack(track);
			}
			track=null;
		}
		RalroVikApp.makeToastShort(String.format(
					RalroVikApp.getStringStatic(R.string.DISP_GPX_TRACKS_LOADED)
					,trackcount));
	}
	
	/**
	 * GpxFile.parse calls this after a parse error so a partly built track is kept.
	 */
	public void addTrackAfterError() {
		if (track!=null) {
			if (gpxFile!=null) {
				gpxFile.addTrack(track);
			}
			track=null;
		}
	}
}
