/*
 * Plain mutable holder whose identity for lists and hashing is its name and url only: two stations
 * with the same name and url but a different icon, id or live state are equal, and hashCode uses
 * the same two fields to stay consistent with equals.
 */
package com.melnerex.radiomusicbox.model;

/**
 * A radio station or a playable file: its name, url and icon, and the live artist, song and ad
 * state. Two stations are equal when their name and url are equal.
 */
public class Station {
    public String name = "";
    public String url = "";
    public String IconUrl = "";
    public String Artist = "";
    public String Song = "";
    public boolean AdsDetected;

    // Set by RadioDatabase when the station is saved; 0 for a station that is not saved.
    long id;

    public Station() {
    }

    public Station(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Station)) return false;
        Station other = (Station) obj;
        return same(name, other.name) && same(url, other.url);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, matching same(), which treats two nulls as equal.
        return 31 * (name == null ? 0 : name.hashCode()) + (url == null ? 0 : url.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
