/*
 * Immutable carrier of one title string, set at construction.
 */
package com.melnerex.radiomusicbox.events;

public class TitleEvent {

    public final String title;

    public TitleEvent(String title) {
        this.title = title;
    }
}
