/*
 * Builds named map servers from config lines and keeps them in a shared static registry.
 * getServerByName and getKnownServer fill that registry on first use by reading numbered config
 * entries. Each entry goes through the constructor, which parses the line and then registers the
 * instance. A server combines layers looked up by name in MapServerLayer, and its zoom range is
 * narrowed to what those layers allow unless the line sets the range itself. Reads and writes of
 * the layer list lock on the list.
 */
package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Logger;

import java.io.Serializable;
import java.util.Vector;

public class MapServer implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String CLASS_NAME = MapServer.class.getName();
	
	/**
	 * Layers in the order the config line lists them; the layerId taken by getLayer and
	 * getLayerName is an index into this list.
	 */
	Vector<MapServerLayer> layer = new Vector<MapServerLayer>();
	
	private String serverName = "OSM";
	
	private int maxZoomLevel = 20;
	private int minZoomLevel = 1;	
	
	/**
	 * Filled by the string constructor; as a static field it is not part of any serialized
	 * instance.
	 */
	private static Vector<MapServer> knownServer = null;

	public MapServer() {
	}

	/**
	 * parse runs before registration, so a line that throws while parsing is never added to the
	 * registry.
	 */
	public MapServer(String raw) {
		parse(raw);
		if (knownServer == null) {
			knownServer = new Vector<MapServer>();
		}
		knownServer.add(this);
	}

	public static Vector<MapServer> getKnownServer() {
		if (knownServer == null) {
			loadKnownServer();
		}
		return knownServer;
	}

	/**
	 * Returns the first exact name match; map entries load before render and user entries, so an
	 * earlier entry hides a later one with the same name.
	 */
	public static MapServer getServerByName(String serverName)  {
		if (knownServer == null) {
			loadKnownServer();
		}
		if (knownServer != null) {
			synchronized (knownServer) {
				for (MapServer server : knownServer) {
					if (server.getServerName().equals(serverName)) {
						return server;
					}
				}
			}
		}

		if (knownServer != null) {
			Logger.warn(CLASS_NAME,"getServerByName","could not find '" + serverName + "' nr layer: "+ knownServer.size());
			synchronized (knownServer) {
				for (MapServer server : knownServer)  {
					Logger.warn(CLASS_NAME,"getServerByName","available server: '" + server.getServerName() + "'");
				}
			}
		} else {
			Logger.warn(CLASS_NAME,"getServerByName","no known server");
		}
		// An unknown name is retried once as OSM; if OSM itself is missing, the retry reaches this
		// point with OSM and returns null.
		if (!"OSM".equals(serverName)) {
			// something seems wrong, default to OSM server
			return getServerByName("OSM");
		}
		
		return null;
	}

	
	private static void loadKnownServer() {
		Logger.info(CLASS_NAME, "loadKnownServer","start");
		// Reads !map.map1, !map.map2 and so on until the first index with no value, so a gap ends
		// the series; a line that throws is logged and skipped.
		int idx = 1;
		while (true) {
			String line = RalroVikFactory.getInstance().getConfig().getValue("!map.map" + idx);
			if (line == null) {
				break;
			}
			try {
				new MapServer(line);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME,"loadKnownServer",e);
			}
			idx++;
		}
		
		idx = 1;
		while (true) {
			String line = RalroVikFactory.getInstance().getConfig().getValue("!map.mapRender" + idx);
			if (line == null) {
				break;
			}
			try {
				new MapServer(line);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME,"loadKnownServer",e);
			}
			idx++;
		}
		
		idx = 1;
		while (true) {
			String line = RalroVikFactory.getInstance().getConfig().getValue("!map.mapUser" + idx);
			if (line == null) {
				break;
			}
			try {
				new MapServer(line);
			} catch (Exception e) {
				Logger.warn(CLASS_NAME,"loadKnownServer",e);
			}
			idx++;
		}
		
		// The registry is only created when some line parses, so it is still null here if none
		// did, and getKnownServer then returns null.
		if (knownServer == null) {
			Logger.fatal(CLASS_NAME,"loadKnownServer","couldn't find even one server");
		}
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(int maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public void setMinZoomLevel(int minZoomLevel) {
		this.minZoomLevel = minZoomLevel;
	}

	void parse(String line) {
		maxZoomLevel = 20;
		minZoomLevel = 1;		

		// The pattern becomes a regex for a literal space, bar, space, so 'Mix | osm hill | 3-17'
		// gives name Mix, layers osm and hill, and zoom 3 to 17.
		String[] values = line.split(" | ".replace("|", "\\|"));
		Logger.debug(CLASS_NAME, "parse","values: " + values.length);
		if (values.length > 0) {
			serverName = values[0];
		}
		if (values.length > 1) {
			String[] layerValues = values[1].split(" ");
			
			synchronized (layer) {
				layer.clear();
				if (layerValues.length > 0) {
					for (String l:layerValues) {
						MapServerLayer ml = MapServerLayer.getLayerByName(l);
						if (ml != null) {
							layer.add(ml);
							
							// narrow the zoom range to what every layer supports
							if (ml.getMaxZoomLevel() < maxZoomLevel) {
								// With layers whose max zooms are 18 and 16, the max drops from 20
								// to 16; the min rises the same way to the largest layer min.
								maxZoomLevel = ml.getMaxZoomLevel();
							}
							if (ml.getMinZoomLevel() > minZoomLevel) {
								minZoomLevel = ml.getMinZoomLevel();
							}
						} else {
							Logger.warn(CLASS_NAME, "parse","unknown layer: " + l);
						}
					}
				} else {
					Logger.warn(CLASS_NAME, "parse", "no layer for map: " + serverName);
				}
			}
		}
		// An explicit zoom field overrides the range taken from the layers: one number sets only
		// the max, min-max sets both, other shapes are ignored, and a non-number throws
		// NumberFormatException.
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
	
	public boolean isMultiLayer() {
		synchronized (this.layer) {
			return (layer != null && layer.size() > 1);
		}
	}

	public int getNrOfLayer() {
		synchronized (this.layer) {
			if (layer == null) {
				return 0;
			}
			return layer.size();
		}
	}

	/**
	 * An out-of-range id gives the text UNKNOWN LAYER instead of throwing.
	 */
	public String getLayerName(int layerId) {
		synchronized (this.layer) {
			if (layer == null || layerId < 0 || layer.size() <= layerId) {
				return "UNKNOWN LAYER";
			}
			return layer.elementAt(layerId).getLayerName();
		}
	}

	public MapServerLayer getLayer(int layerId) {
		synchronized (this.layer) {
			if (layer == null || layerId < 0 || layer.size() <= layerId) {
				Logger.warn(CLASS_NAME,"getLayer","no layer: " + layerId);
				return null;
			}
			return layer.elementAt(layerId);
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("MapServer: name: ");
		buffer.append(serverName);
		
		synchronized (this.layer) {
			if (layer != null) {
				for (MapServerLayer l:layer) {
					buffer.append(" layer: "); 
					buffer.append(l.getRawUrl());
				}
			}
		}
		buffer.append(" zoom: ");
		buffer.append(minZoomLevel);
		buffer.append("-");
		buffer.append(maxZoomLevel);
		
		return buffer.toString();	
	}

	
	/**
	 * Fixed at 256, whatever tile size the layers report.
	 */
	public int getTileSizeX() {
		return 256;
	}

	public int getTileSizeY() {
		return 256;
	}		

}
