/*
 * Receives system and notification broadcasts and re-posts each known action on the shared bus:
 * becoming noisy as a PlaceholderEvent, notification dismiss as an EmptyEvent, and notification
 * play and pause as the matching PlayerCommand; any other action posts nothing.
 */
package com.melnerex.radiomusicbox.event.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.EmptyEvent;
import com.melnerex.radiomusicbox.events.PlaceholderEvent;
import com.melnerex.radiomusicbox.events.PlayerCommand;

/**
 * Turns the becoming-noisy broadcast and the notification's actions into events on the bus.
 */
public class BroadcastToEventAdapter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant comes first, so a null action simply matches nothing.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            RadioMusicBox.eventBus.post(new PlaceholderEvent());
        } else if ("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_DISMISS".equals(action)) {
            RadioMusicBox.eventBus.post(new EmptyEvent());
        } else if ("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_PLAY".equals(action)) {
            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
        } else if ("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_PAUSE".equals(action)) {
            RadioMusicBox.eventBus.post(PlayerCommand.PAUSE);
        }
    }
}
