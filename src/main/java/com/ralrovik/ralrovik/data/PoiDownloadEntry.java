package com.ralrovik.ralrovik.data;

public class PoiDownloadEntry {
	private String name = null;
	private String info = null;
	private String filename = null;
	private String url = null;

	/**
	 * Argument order is name, info, url, filename, so url comes before filename, unlike the field
	 * order.
	 */
	public PoiDownloadEntry(String n, String i, String u, String f) {		
		name = n;
		info = i;
		url = u;
		filename = f;
	}
	
	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getFilename() {
		return filename;
	}
	
	
	public void setName(String name2) {
		name = name2;
		
	}
}
