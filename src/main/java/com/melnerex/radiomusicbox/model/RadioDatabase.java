/*
 * Keeps one in-memory copy of the app state, registered on the bus by the application, and updates
 * it from StationSelected, PlayerCommand, BufferState, AdsEvent and StationEvent events. After
 * each station, selection or playback event, those values are written back to SharedPreferences as
 * JSON, while the buffering state and ad flags live only in memory. load() must run before the
 * state is read: it replaces the list, the selection and the playback state from the saved copy
 * and opens the music database.
 */
package com.melnerex.radiomusicbox.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.melnerex.radiomusicbox.database.MusicDatabase;
import com.melnerex.radiomusicbox.events.AdsEvent;
import com.melnerex.radiomusicbox.events.BufferState;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.StationEvent;
import com.melnerex.radiomusicbox.events.StationSelected;
import com.melnerex.radiomusicbox.media.MediaFile;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The app's state: the saved stations, the selected station, the playback and buffering state
 * and the music database. It follows these on the event bus and saves the stations, the selected
 * station and the playback state in SharedPreferences, from where load() reads them again.
 */
public class RadioDatabase {
    private static final String PREFS = "radio_database";
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac"};

    public Station selectedStation;
    public PlayerCommand playbackState = PlayerCommand.STOP;
    public BufferState bufferingState = BufferState.DONE;
    public MusicDatabase sqlRadioDataBase;

    private final Context context;
    private final List<Station> stations = new ArrayList<>();

    public RadioDatabase(Context context) {
        // Keeps the application context, so this long-lived object holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the saved stations, selected station and playback state, and loads the music
     * database.
     */
    public void load() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Cleared first, so calling load() again leaves no duplicates.
        stations.clear();
        try {
            JSONArray array = new JSONArray(prefs.getString("stations", "[]"));
            for (int i = 0; i < array.length(); i++) {
                stations.add(fromJson(array.getJSONObject(i)));
            }
            String selected = prefs.getString("selected", null);
            selectedStation = selected == null ? null : fromJson(new JSONObject(selected));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The playback name is read outside the try, so it is restored even when the station JSON
        // fails.
        playbackState = PlayerCommand.valueOf(prefs.getString("playback", PlayerCommand.STOP.name()));

        sqlRadioDataBase = new MusicDatabase(context, "MusicDataBase.db");
        sqlRadioDataBase.load();
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Station station : stations) {
                array.put(toJson(station));
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("stations", array.toString())
                    .putString("selected", selectedStation == null ? null : toJson(selectedStation).toString())
                    .putString("playback", playbackState.name())
                    .apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONObject toJson(Station station) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", station.id);
        json.put("name", station.name);
        json.put("url", station.url);
        json.put("icon", station.IconUrl);
        return json;
    }

    private static Station fromJson(JSONObject json) {
        // Missing fields become empty strings, and a missing id becomes 0.
        Station station = new Station(json.optString("name", ""), json.optString("url", ""));
        station.id = json.optLong("id");
        station.IconUrl = json.optString("icon", "");
        return station;
    }

    /**
     * The saved stations: the live list, which changes as stations are created and deleted.
     */
    public List<Station> getStations() {
        return stations;
    }

    public Station findStationById(long id) {
        for (Station station : stations) {
            if (station.id == id) {
                return station;
            }
        }
        return null;
    }

    /**
     * The saved station with the same name and url, or null.
     */
    public Station findMatchingStation(Station s) {
        // indexOf uses Station.equals, so only name and url have to match; the saved object is
        // returned with its id.
        int index = stations.indexOf(s);
        return index < 0 ? null : stations.get(index);
    }

    /**
     * The saved station after s, wrapping around; the first one if s is not saved, null if none
     * is saved.
     */
    public Station getNextStation(Station s) {
        if (stations.isEmpty()) {
            return null;
        }
        int index = stations.indexOf(s);
        // An unsaved s gives index -1 and so the first station; with three stations, index 2 wraps
        // to 0.
        return stations.get((index + 1) % stations.size());
    }

    /**
     * The saved station before s, wrapping around; the last one if s is not saved, null if none
     * is saved.
     */
    public Station getPreviousStation(Station s) {
        if (stations.isEmpty()) {
            return null;
        }
        int index = stations.indexOf(s);
        if (index < 0) {
            return stations.get(stations.size() - 1);
        }
        // Adding the size keeps the value non-negative: with three stations, index 0 gives (0 - 1
        // + 3) % 3 = 2.
        return stations.get((index - 1 + stations.size()) % stations.size());
    }

    /**
     * The audio files of the public music folder, sorted by name.
     */
    public List<MediaFile> getMediaFiles() {
        List<MediaFile> mediaFiles = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        // listFiles returns null when the folder is missing or cannot be read, which gives an
        // empty list.
        if (files == null) {
            return mediaFiles;
        }
        for (File file : files) {
            // The lower-cased name is matched, so "SONG.MP3" counts; the break keeps a file from
            // being added twice.
            String name = file.getName().toLowerCase(Locale.ROOT);
            for (String extension : AUDIO_EXTENSIONS) {
                if (file.isFile() && name.endsWith(extension)) {
                    mediaFiles.add(new MediaFile(file.getName(), file.getAbsolutePath()));
                    break;
                }
            }
        }
        // String.compareTo orders by character code, so upper-case names sort before lower-case
        // ones.
        Collections.sort(mediaFiles, (a, b) -> a.getName().compareTo(b.getName()));
        return mediaFiles;
    }

    @Subscribe
    public void handleSelectStationEvent(StationSelected e) {
        selectedStation = e.station;
        save();
    }

    @Subscribe
    public void handlePlaybackEvent(PlayerCommand c) {
        playbackState = c;
        save();
    }

    @Subscribe
    public void handleBufferEvent(BufferState s) {
        // Not saved, so the buffering state starts over as DONE after each launch.
        bufferingState = s;
    }

    /**
     * Marks the selected station while an ad is detected, so its row can show it.
     */
    @Subscribe
    public void handleAdsEvent(AdsEvent e) {
        if (selectedStation != null) {
            // Any other AdsEvent clears the flag.
            selectedStation.AdsDetected = e == AdsEvent.ADS_START;
        }
    }

    @Subscribe
    public void handleStationEvent(StationEvent e) {
        switch (e.action) {
            case CREATE_STATION:
                // A station equal in name and url to a saved one is ignored, though the list is
                // still saved.
                if (!stations.contains(e.station)) {
                    long maxId = 0;
                    for (Station station : stations) {
                        maxId = Math.max(maxId, station.id);
                    }
                    // A new id is one above the highest saved id: ids 1 and 4 give 5.
                    e.station.id = maxId + 1;
                    stations.add(e.station);
                }
                break;
            case DELETE_STATION:
                // Removal also goes by name and url, not by id.
                stations.remove(e.station);
                break;
            case UPDATE_STATION:
                for (int i = 0; i < stations.size(); i++) {
                    // Updates match by id, so the new name and url replace the saved ones; an
                    // unknown id changes nothing.
                    if (stations.get(i).id == e.station.id) {
                        stations.set(i, e.station);
                        break;
                    }
                }
                break;
        }
        save();
    }
}
