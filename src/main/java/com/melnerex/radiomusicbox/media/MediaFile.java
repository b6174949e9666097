/*
 * Holds an immutable file name, which RadioDatabase sorts its list by, and the absolute path, kept
 * as url.
 */
package com.melnerex.radiomusicbox.media;

/**
 * An audio file of the device's music folder: its file name and its absolute path.
 */
public class MediaFile {
    private final String name;
    private final String url;

    public MediaFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
