package com.ralrovik.libator.filechooser;

/**
 * an entry of the file selection list: its name, a describing text and its path; sorted by name
 */
public class Option implements Comparable<Option> {
    private final String name;
    private final String data;
    private final String path;

    public Option(final String pName, final String pData, final String pPath) {
        name = pName;
        data = pData;
        path = pPath;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(final Option pOther) {
        return name.compareToIgnoreCase(pOther.getName());
    }
}
