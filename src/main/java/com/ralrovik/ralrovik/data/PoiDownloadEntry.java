/*
 * Holds the name, info text, download URL and file name of one download entry; only the name can
 * change after construction.
 */
package com.ralrovik.ralrovik.data;

public class PoiDownloadEntry {
	private String name = null;
	private String info = null;
	private String filename = null;
	private String url = null;

	/**
	 * The URL is the third argument and the file name the fourth, the reverse of the field order.
	 */
	public PoiDownloadEntry(String pName, String pInfo, String pUrl, String pFilename) {		
		name = pName;
		info = pInfo;
		url = pUrl;
		filename = pFilename;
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
	
	
	public void setName(String pName) {
		name = pName;
		
	}
}
