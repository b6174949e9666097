/*
 * Forwards the media session's play, pause and stop callbacks onto the shared bus as
 * PlayerCommands; every other callback keeps the base class behavior.
 */
package com.melnerex.radiomusicbox.event.adapter;

import android.support.v4.media.session.MediaSessionCompat;

import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.PlayerCommand;

/**
 * Posts the media session's play, pause and stop as PlayerCommands.
 */
public class MediaSessionCallback extends MediaSessionCompat.Callback {

    @Override
    public void onPlay() {
        RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
    }

    @Override
    public void onPause() {
        RadioMusicBox.eventBus.post(PlayerCommand.PAUSE);
    }

    @Override
    public void onStop() {
        RadioMusicBox.eventBus.post(PlayerCommand.STOP);
    }
}
