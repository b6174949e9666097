/*
 * Holds one read-only artist and song row with its id; the package-private constructor means only
 * code in the database package creates entries.
 */
package com.melnerex.radiomusicbox.database;

/**
 * One row of the metadata table: an artist and song heard in a stream title.
 */
public class MetadataEntry {
    private final long id;
    private final String artist;
    private final String song;

    MetadataEntry(long id, String artist, String song) {
        this.id = id;
        this.artist = artist;
        this.song = song;
    }

    public long getId() {
        return id;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }
}
