/*
 * Immutable carrier of one genre string, fixed at construction.
 */
package com.melnerex.radiomusicbox.events;

public class GenreEvent {

    public final String genre;

    public GenreEvent(String genre) {
        this.genre = genre;
    }
}
