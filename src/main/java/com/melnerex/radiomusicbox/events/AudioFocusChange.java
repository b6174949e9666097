/*
 * Four audio focus states: gain, loss, transient loss, and transient loss that allows ducking.
 */
package com.melnerex.radiomusicbox.events;

public enum AudioFocusChange {
    AUDIOFOCUS_GAIN,
    AUDIOFOCUS_LOSS,
    AUDIOFOCUS_LOSS_TRANSIENT,
    AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
}
