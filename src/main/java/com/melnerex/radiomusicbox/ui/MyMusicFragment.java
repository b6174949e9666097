/*
 * Lists the media files stored in the radio database as stations and keeps that list in step with
 * playback through the app-wide event bus. onCreateView builds the adapter and RecyclerView.
 * onResume registers on the bus and, when the database exists, replays the stored playback state
 * and selection and rebuilds the list; onPause unregisters. Bus handlers redraw rows on playback,
 * buffer, selection and station events. Taps and favorite toggles are posted as events rather than
 * changing data here. The adapter field is set only in onCreateView, so the handlers and refreshUi
 * need the view to exist first.
 */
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

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class MyMusicFragment extends Fragment implements StationListAdapter.Listener {

    private StationListAdapter adapter;

    public MyMusicFragment() {
    }

    @Subscribe
    public void handleDatabaseEvent(StationEvent event) {
        adapter.updateStation(event.station);
    }

    @Subscribe
    public void handlePlaybackEvent(PlayerCommand command) {
        // On STOP the highlight is cleared before the selected station's row is redrawn, so no row
        // stays marked as selected.
        if (command == PlayerCommand.STOP) {
            adapter.clearSelection();
        }
        adapter.updateStation(RadioMusicBox.radioDatabase.selectedStation);
    }

    @Subscribe
    public void handleSelectStationEvent(StationSelected event) {
        adapter.selectStation(event.station);
    }

    @Subscribe
    public void handleBufferEvent(BufferState event) {
        adapter.updateStation(RadioMusicBox.radioDatabase.selectedStation);
    }

    @Override
    public void onFavoriteChanged(Station station, boolean isFavorite) {
        StationEvent event;

        // Marking a file as favorite posts CREATE_STATION and unmarking posts DELETE_STATION; the
        // fragment changes no data itself and leaves that to whichever subscriber handles
        // StationEvent.
        if (isFavorite)
            event = new StationEvent(StationEvent.StationAction.CREATE_STATION, station);
        else
            event = new StationEvent(StationEvent.StationAction.DELETE_STATION, station);

        RadioMusicBox.eventBus.post(event);

    }

    @Override
    public void onStationClick(Station station) {
        // Tapping the station that is already selected does nothing; any other station is posted
        // as selected first and PLAY second.
        if (!station.equals(RadioMusicBox.radioDatabase.selectedStation)) {
            RadioMusicBox.eventBus.post(new StationSelected(station));
            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_music, container, false);

        adapter = new StationListAdapter(this);
        // Turns on the favorite toggle for each row, which reaches onFavoriteChanged.
        adapter.setShowFavorites(true);

        RecyclerView recyclerView = v.findViewById(R.id.file_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // The cast requires search_file to be a LinearLayout in fragment_my_music, or inflation
        // ends in a ClassCastException.
        ThemeUtils.applyTheme((LinearLayout) v.findViewById(R.id.search_file));
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the register call in onResume, so the fragment gets no bus
        // events while it is paused.
        RadioMusicBox.eventBus.unregister(this);
    }

    private void refreshUi() {
        // Calls the event handlers directly with the database's stored state instead of waiting
        // for new events.
        handlePlaybackEvent(RadioMusicBox.radioDatabase.playbackState);
        handleSelectStationEvent(new StationSelected(RadioMusicBox.radioDatabase.selectedStation));
        loadMediaFiles();
    }

    @Override
    public boolean onStationLongClick(Station station) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioMusicBox.eventBus.register(this);


        // update stations
        if (RadioMusicBox.radioDatabase != null) {
            refreshUi();
        }
    }

    protected void loadMediaFiles() {
        // The list is filled anew, so a file is listed once however often the tab resumes.
        adapter.setStations(new ArrayList<>());
        // Each file becomes a Station built from its name and URL; when the database already holds
        // a matching station, that stored object is listed instead.
        for (MediaFile mediaFile : RadioMusicBox.radioDatabase.getMediaFiles()) {
            Station station = new Station();
            station.name = mediaFile.getName();
            station.url = mediaFile.getUrl();

            Station myStation = RadioMusicBox.radioDatabase.findMatchingStation(station);
            // Passing getItemCount() as the position appends each file after the existing
            // entries.
            adapter.addStation(myStation == null ? station : myStation, adapter.getItemCount());
            adapter.selectStation(RadioMusicBox.radioDatabase.selectedStation);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
