package com.melnerex.radiomusicbox.events;

// logic on the player
public enum PlayerCommand {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal() values.
     */
    PAUSE,
    PLAY,
    STOP,
    ADD
}
