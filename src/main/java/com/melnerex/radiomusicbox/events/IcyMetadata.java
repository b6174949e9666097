/*
 * Wraps a map from ICY stream header names to values and reads four keys from it: genre, name, url
 * and stream title. Map.get yields null for a missing key, and TextUtils.equals treats two nulls
 * as equal, so an absent header matches another absent one. toString lists every header as one
 * key<->value pair per line.
 */
package com.melnerex.radiomusicbox.events;

import android.text.TextUtils;

import java.util.Map;

public class IcyMetadata {

    public final Map<String, String> headers;

    public IcyMetadata(Map<String, String> headers) {
        this.headers = headers;
    }

    private String getGenre() {
        return headers.get("icy-genre");
    }

    private String getName() {
        return headers.get("icy-name");
    }

    private String getUrl() {
        return headers.get("icy-url");
    }

    public String getStreamTitle() {
        return headers.get("StreamTitle");
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof IcyMetadata)) return false;
        IcyMetadata metadata = (IcyMetadata) obj;
        // Only these four values count; two maps that differ only in other headers compare equal.
        return TextUtils.equals(getStreamTitle(), metadata.getStreamTitle()) &&
                TextUtils.equals(getName(), metadata.getName()) &&
                TextUtils.equals(getUrl(), metadata.getUrl()) &&
                TextUtils.equals(getGenre(), metadata.getGenre());
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            sb.append(entry.getKey()).append("<->").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }
}
