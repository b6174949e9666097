/*
 * Immutable carrier of one message string, set at construction.
 */
package com.melnerex.radiomusicbox.events;

public class MessageEvent {

    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
