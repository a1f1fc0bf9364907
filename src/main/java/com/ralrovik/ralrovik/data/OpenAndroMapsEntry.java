package com.ralrovik.ralrovik.data;

/**
 * A map region offered for download, named by its path below the download address, e.g.
 * "europe/Alps".
 */
public class OpenAndroMapsEntry {

	private final String name;

	public OpenAndroMapsEntry(final String pName) {
		name = pName;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
