/*
 * Holds one int position; the field is public and can be reassigned after construction.
 */
package com.melnerex.radiomusicbox.events;

public class PositionEvent {

    public int position;

    public PositionEvent(int position) {
        this.position = position;
    }

}
