/*
 * Immutable carrier of one url string, set at construction.
 */
package com.melnerex.radiomusicbox.events;

public class UrlEvent {

    public final String url;

    public UrlEvent(String url) {
        this.url = url;
    }
}
