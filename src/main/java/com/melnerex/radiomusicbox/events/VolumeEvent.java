/*
 * Carries one float volume value, fixed when the event is built.
 */
package com.melnerex.radiomusicbox.events;

public class VolumeEvent {

    public final float volume;

    public VolumeEvent(float volume) {
        this.volume = volume;
    }
}
