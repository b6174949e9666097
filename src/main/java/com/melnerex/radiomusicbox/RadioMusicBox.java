/*
 * Creates the process-wide event bus and app state at startup and keeps them in static fields that
 * the rest of the app reads, so neither may be used before onCreate has run. A preference listener
 * then watches the detection settings. Any change to a key starting with "algo_" posts
 * FILTER_CHANGED and starts or stops VoiceCommandService to match the "algo_voice" switch.
 */
package com.melnerex.radiomusicbox;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnerex.radiomusicbox.events.FilterEvent;
import com.melnerex.radiomusicbox.model.RadioDatabase;
import com.melnerex.radiomusicbox.service.VoiceCommandService;

import org.greenrobot.eventbus.EventBus;

/**
 * The application: holds the event bus and the one app state object, and passes changed detection
 * settings on.
 */
public class RadioMusicBox extends Application {

    public static EventBus eventBus;

    public static RadioDatabase radioDatabase;

    // Kept in a field: SharedPreferences holds its listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // A new bus for each application instance, so nothing of an earlier instance hears its events.
        eventBus = new EventBus();
        radioDatabase = new RadioDatabase(this);
        radioDatabase.load();
        // Registered only after load(), so its handlers start from the saved stations and playback
        // state.
        eventBus.register(radioDatabase);

        settingsListener = (preferences, key) -> {
            // A null key is skipped, and keys outside the "algo_" prefix change nothing here.
            if (key != null && key.startsWith("algo_")) {
                eventBus.post(FilterEvent.FILTER_CHANGED);
                updateVoiceCommandService(this);
            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(settingsListener);
    }

    /**
     * Runs VoiceCommandService while the voice detection setting is on.
     */
    public static void updateVoiceCommandService(Context context) {
        Intent intent = new Intent(context, VoiceCommandService.class);
        // The switch counts as off until a value for it has been stored.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("algo_voice", false)) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
