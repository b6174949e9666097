package com.melnerex.radiomusicbox.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.adapter.StationListAdapter;
import com.melnerex.radiomusicbox.events.BufferState;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.StationEvent;
import com.melnerex.radiomusicbox.events.StationSelected;
import com.melnerex.radiomusicbox.media.MediaFile;
import com.melnerex.radiomusicbox.util.ThemeUtils;
import com.melnerex.radiomusicbox.model.Station;

import h.e.a.b;
import h.e.a.h_2;

/**
 * Lists the app's media files as stations and mirrors playback and selection state received over
 * the event bus.
 */
public class MyMusicFragment extends Fragment implements StationListAdapter.Listener {

    private StationListAdapter adapter;

    public MyMusicFragment() {
    }

    /**
     * Handlers receive events only between registration in onResume and unregistration in onPause.
     */
    @h_2
    public void handleDatabaseEvent(StationEvent event) {
        adapter.refreshStation(event.station);
    }

    @h_2
    public void handlePlaybackEvent(PlayerCommand command) {
        // Playing markers are cleared before the selected station's row is redrawn.
        if (command == PlayerCommand.STOP) {
            adapter.clearPlayingState();
        }
        adapter.refreshStation(RadioMusicBox.appState.selectedStation);
    }

    @h_2
    public void handleSelectStationEvent(StationSelected event) {
        adapter.setSelectedStation(event.station);
    }

    @h_2
    public void handleBufferEvent(BufferState event) {
        adapter.refreshStation(RadioMusicBox.appState.selectedStation);
    }

    @Override
    public void onFavoriteChanged(Station station, boolean isFavorite) {
        b bus = RadioMusicBox.eventBus;
        StationEvent create_station;

        if (isFavorite)
            create_station = new StationEvent(StationEvent.StationAction.CREATE_STATION, station);
        else
            create_station = new StationEvent(StationEvent.StationAction.DELETE_STATION, station);

        bus.i(create_station);

    }

    @Override
    public void onStationClick(Station station) {
        // Tapping the already-selected station does nothing; otherwise the new selection is posted
        // before PLAY.
        if (!station.equals(RadioMusicBox.appState.selectedStation)) {
            RadioMusicBox.eventBus.i(new StationSelected(station));
            RadioMusicBox.eventBus.i(PlayerCommand.PLAY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_music, container, false);

        adapter = new StationListAdapter(this);
        adapter.setShowFavorites(true);

        RecyclerView recyclerView = v.findViewById(R.id.file_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        ThemeUtils.applyTheme((LinearLayout) v.findViewById(R.id.search_file));
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so no events reach this fragment while paused.
        RadioMusicBox.eventBus.l(this);
    }

    private void refreshUi() {
        // Replays the current state because events posted while paused were never received.
        handlePlaybackEvent(RadioMusicBox.appState.playbackState);
        handleSelectStationEvent(new StationSelected(RadioMusicBox.appState.selectedStation));
        loadMediaFiles();
    }

    @Override
    public boolean onStationLongClick(Station station) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioMusicBox.eventBus.j(this);


        // update stations
        if (RadioMusicBox.appState != null) {
            refreshUi();
        }
    }

    protected void loadMediaFiles() {
        for (MediaFile mediaFile : RadioMusicBox.appState.getMediaFiles()) {
            Station station = new Station();
            station.name = mediaFile.getName();
            station.url = mediaFile.getUrl();

            // A matching saved station is used when one exists; otherwise the one built from name
            // and url is added.
            Station myStation = RadioMusicBox.appState.findMatchingStation(station);
            // Passing getStationCount() as the position appends each file after the existing
            // entries.
            adapter.addStation(myStation == null ? station : myStation, adapter.getStationCount());
            // Re-applied after each addition so the current selection is kept among the newly
            // added rows.
            adapter.setSelectedStation(RadioMusicBox.appState.selectedStation);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
