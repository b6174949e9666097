/*
 * Maps each platform audio focus callback to the AudioFocusChange of the same name and posts it on
 * the shared bus, where subscribers react to it.
 */
package com.melnerex.radiomusicbox.event.adapter;

import android.media.AudioManager;

import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.AudioFocusChange;

/**
 * Posts each audio focus change as the matching AudioFocusChange.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any other focus value is dropped without posting anything.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // RadioMusicBox.eventBus must already exist, which holds once the application's
                // onCreate has run.
                RadioMusicBox.eventBus.post(AudioFocusChange.AUDIOFOCUS_GAIN);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                RadioMusicBox.eventBus.post(AudioFocusChange.AUDIOFOCUS_LOSS);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                RadioMusicBox.eventBus.post(AudioFocusChange.AUDIOFOCUS_LOSS_TRANSIENT);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                RadioMusicBox.eventBus.post(AudioFocusChange.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
                break;
        }
    }
}
