package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.ralrovik.map.MapImageBoundigBox;
import com.ralrovik.libator.Logger;
import com.github.goober.coordinatetransformation.positions.SWEREF99Position;
import com.github.goober.coordinatetransformation.positions.WGS84Position;

import java.io.Serializable;
import java.util.Vector;

public class MapServerLayer implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String CLASS_NAME = MapServerLayer.class.getName();
	
	private String name = "OSM";
	private String copyright = null;
	
	private String rawUrl = null;
	/**
	 * Template for per-tile storage keys: z 5, x 10, y 12 gives 5/10/12.png.
	 */
	private static final String rawDbKey = "$z/$x/$y.png";
	
	/**
	 * A layer without a zoom field keeps max 18, which is below the server default of 20, so a
	 * server built on it is narrowed to 18.
	 */
	private int maxZoomLevel = 18;
	private int minZoomLevel = 1;
	
	private int tileSizeX = 256;
	private int tileSizeY = 256;
	
	private static Vector<MapServerLayer> knownLayer = null;
	
	class BoundigBox {
		float topleftX;
		float topleftY;
		
		float bottomrightX;
		float bottomrightY;
	}
	
	/**
	 * Private, so registry entries come only from loadKnownLayers; parse runs first, so a line
	 * that throws is never registered.
	 */
	private MapServerLayer(String raw, String copyright) {
		parse(raw);
		this.copyright = copyright;
		if (knownLayer == null) {
			knownLayer = new Vector<MapServerLayer>();
		}
		knownLayer.add(this);
	}
	
	public String getLayerName() {
		return this.name;
	}
	
	public void setLayerName(String name) {
		this.name = name;
	}
	
	public String getCopyright() {
		return this.copyright;
	}
	
	public int getMaxZoomLevel() {
		return this.maxZoomLevel;
	}
	
	public void setMaxZoomLevel(int maxZoom) {
		this.maxZoomLevel = maxZoom;
	}
	
	public int getMinZoomLevel() {
		return this.minZoomLevel;
	}
	
	public void setMinZoomLevel(int minZoom) {
		this.minZoomLevel = minZoom;
	}
	
	public int getTileSizeX() {
		return this.tileSizeX;
	}
	
	public int getTileSizeY() {
		return this.tileSizeY;
	}	
	
	public String getRawUrl() {
		return rawUrl;
	}
	
	/**
	 * Fills $x, $y, $-y, $z and $v; $-y counts rows from the opposite edge, so at zoom 3 there are
	 * 8 rows and y 2 becomes 5.
	 */
	public String getUrl(int x, int y, int zoom) {
		String url = rawUrl;
		
		String quadKey = MapCalculator.tileToQuadKey(x, y, zoom);
		// number of tiles per axis, used for the inverted y ($-y)
		int maxTiles = (int) Math.pow(2,zoom);
		
		url = url.replaceAll("\\$x", ""+x);
		url = url.replaceAll("\\$y", ""+y);
		url = url.replaceAll("\\$-y", ""+(maxTiles-y-1));
		url = url.replaceAll("\\$z", ""+zoom);
		url = url.replaceAll("\\$v", ""+quadKey);
		
		// Only templates containing $SWEREF99x1 take this path. The tile's bounding box corners
		// are converted from WGS84 to SWEREF 99 TM. The bottom-left corner fills x1/y1 and the
		// top-right corner fills x2/y2, with getLatitude used for x and getLongitude for y.
		if (url.indexOf("$SWEREF99x1") >= 0) {
			
			MapImageBoundigBox bounding = MapCalculator.tileToBoundigBox(this, x, y, zoom);

			WGS84Position w1 = new WGS84Position(bounding.bottomLeftLat, bounding.bottomLeftLon);
			SWEREF99Position p1 = new SWEREF99Position(w1, SWEREF99Position.SWEREFProjection.sweref_99_tm);
			url = url.replaceAll("\\$SWEREF99x1", ""+p1.getLatitude());
			url = url.replaceAll("\\$SWEREF99y1", ""+p1.getLongitude());
			
			WGS84Position w2 = new WGS84Position(bounding.topRightLat, bounding.topRightLon);
			SWEREF99Position p2 = new SWEREF99Position(w2, SWEREF99Position.SWEREFProjection.sweref_99_tm);
			url = url.replaceAll("\\$SWEREF99x2", ""+p2.getLatitude());
			url = url.replaceAll("\\$SWEREF99y2", ""+p2.getLongitude());
			
			Logger.warn(CLASS_NAME, "getUrl","new URL: " + url);
		}
		
		return url;
	}
	
	public String getDbKey(int x, int y, int z) {
		String key= rawDbKey;

		key = key.replaceAll("\\$x", ""+x);
		key = key.replaceAll("\\$y", ""+y);
		key = key.replaceAll("\\$z", ""+z);
		
		return key;
	}
	
	public String getDbName() {
		return name + ".db";
	}
	
	/**
	 * The version goes straight after the name, so osm with version 2 gives osm2.db.
	 */
	public String getDbName(String version) {
		return name + version + ".db";
	}
	
	void parse(String line) {
		maxZoomLevel = 18;
		minZoomLevel = 1;
		
		tileSizeX = 256;
		tileSizeY = 256;
		
		// Same ' | ' separated format as server lines, except the second field is the URL
		// template: name | url | zoom.
		String[] values = line.split(" | ".replace("|", "\\|"));
		Logger.debug(CLASS_NAME, "parse","values: " + values.length);
		if (values.length > 0) {
			this.name = values[0];
		}
		if (values.length > 1) {
			rawUrl = values[1];
		}

		// One number sets only the max zoom, min-max sets both, and other shapes keep the
		// defaults; a non-number throws, and the loading loop logs and skips the line.
		if (values.length > 2) {
			String[] zoomValues = values[2].split("-");
			if (zoomValues.length == 1) {
				maxZoomLevel = Integer.parseInt(zoomValues[0]);
			} else if (zoomValues.length == 2) {
				minZoomLevel = Integer.parseInt(zoomValues[0]);
				maxZoomLevel = Integer.parseInt(zoomValues[1]);
			}
		}
		Logger.info(CLASS_NAME,"parse","new server: " + this.toString());
	}	
	
	/**
	 * Returns the first layer whose name matches exactly; unlike the server lookup there is no
	 * fallback, so a miss logs the available names and returns null.
	 */
	public static MapServerLayer getLayerByName(String name) {
		if (knownLayer == null) {
			loadKnownLayers();
		}
		if (knownLayer != null) {
			synchronized (knownLayer) {
				for (MapServerLayer l : knownLayer) {
					if (l.getLayerName().equals(name)) {
						return l;
					}
				}
			}
		}

		if (knownLayer != null) {
			Logger.warn(CLASS_NAME,"getLayerByName","could not find '" + name + "' nr layer: "+ knownLayer.size());
			synchronized (knownLayer) {
				for (MapServerLayer l : knownLayer) {
					Logger.warn(CLASS_NAME,"getLayerByName","available layer: '" + l.getLayerName() + "'");
				}
			}
		} else {
			Logger.warn(CLASS_NAME,"getLayerByName","no known layer");
		}
		
		return null;
	}
	
	private static void loadKnownLayers() {
		Logger.info(CLASS_NAME, "loadKnownLayers","start");
		int idx = 1;
		while (true) {
			String line = RalroVikFactory.getInstance().getConfig().getValue("!map.layer" + idx);
			if (line == null) {
				break;
			}
			try {
				String copyright = RalroVikFactory.getInstance().getConfig().getValue("!map.layerCopyright" + idx);
				new MapServerLayer(line, copyright);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME,"loadKnownLayers",e);
			}
			idx++;
		}
		
		idx = 1;
		while (true) {
			String line = RalroVikFactory.getInstance().getConfig().getValue("!map.layerRender" + idx);
			if (line == null) {
				break;
			}
			try {
				String copyright = RalroVikFactory.getInstance().getConfig().getValue("!map.layerRENDERCopyright" + idx);
				new MapServerLayer(line, copyright);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME,"loadKnownLayers",e);
			}
			idx++;
		}
		
		idx = 1;
		while (true) {
			String line = RalroVikFactory.getInstance().getConfig().getValue("!map.layerUser" + idx);
			if (line == null) {
				break;
			}
			try {
				String copyright = RalroVikFactory.getInstance().getConfig().getValue("!map.layerUserCopyright" + idx);
				new MapServerLayer(line, copyright);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME,"loadKnownLayers",e);
			}
			idx++;
		}
		
		// The registry is only created once a line parses, so if it is still null here every
		// getLayerByName call returns null.
		if (knownLayer == null) {
			Logger.fatal(CLASS_NAME,"loadKnownLayers","couldn't find even one layer");
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("MapServerLayer: name: ");
		buffer.append(name);
		
		buffer.append(" url: ");
		buffer.append(rawUrl);
				
		return buffer.toString();	
	}
}
