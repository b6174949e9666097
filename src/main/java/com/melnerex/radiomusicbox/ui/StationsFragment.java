/*
 * Shows the saved stations in a list and keeps its rows in step with playback, buffering, ad and
 * selection events from the shared event bus. Taps, long presses and favourite toggles go back out
 * as events or open the edit dialog. The fragment listens only between onResume and onPause, so
 * anything posted while it is paused is missed, and refreshUi replays the database's current state
 * on each resume. onCreateView must run before any handler, because every handler uses the adapter
 * it creates.
 */
package com.melnerex.radiomusicbox.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.adapter.StationListAdapter;
import com.melnerex.radiomusicbox.events.AdsEvent;
import com.melnerex.radiomusicbox.events.BufferState;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.StationEvent;
import com.melnerex.radiomusicbox.events.StationSelected;
import com.melnerex.radiomusicbox.model.Station;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

/**
 * Lists the saved stations and mirrors playback and selection state received over the event bus.
 */
public class StationsFragment extends Fragment implements StationListAdapter.Listener {

    /**
     * Created in onCreateView and null before it; every handler and refreshUi dereference it.
     */
    protected StationListAdapter adapter;

    public StationsFragment() {
    }

    /**
     * The adapter shows the database's live list, so once the database has handled the event the
     * rows only need redrawing.
     */
    @Subscribe
    public void handleStationEvent(StationEvent event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * STOP first clears the highlighted row, then the selected station's row is redrawn, so a
     * stopped station shows no selection.
     */
    @Subscribe
    public void handlePlaybackEvent(PlayerCommand command) {
        if (command == PlayerCommand.STOP) {
            adapter.clearSelection();
        }
        adapter.updateStation(RadioMusicBox.radioDatabase.selectedStation);
    }

    @Subscribe
    public void handleSelectStationEvent(StationSelected event) {
        adapter.selectStation(event.station);
    }

    /**
     * Buffering changes only affect the selected station's row, so only that row is updated.
     */
    @Subscribe
    public void handleBufferEvent(BufferState event) {
        adapter.updateStation(RadioMusicBox.radioDatabase.selectedStation);
    }

    @Subscribe
    public void handleAdsEvent(AdsEvent event) {
        adapter.updateStation(RadioMusicBox.radioDatabase.selectedStation);
    }

    @Override
    public void onFavoriteChanged(Station station, boolean isFavorite) {
        // Turning the favourite on posts CREATE_STATION and turning it off posts DELETE_STATION,
        // both carrying the tapped station.
        StationEvent.StationAction action = isFavorite
                ? StationEvent.StationAction.CREATE_STATION : StationEvent.StationAction.DELETE_STATION;
        RadioMusicBox.eventBus.post(new StationEvent(action, station));
    }

    @Override
    public void onStationClick(Station station) {
        // A tap on the station that is already selected does nothing; any other station is first
        // posted as the selection and then followed by a PLAY command.
        if (!station.equals(RadioMusicBox.radioDatabase.selectedStation)) {
            RadioMusicBox.eventBus.post(new StationSelected(station));
            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
        }
    }

    @Override
    public boolean onStationLongClick(Station station) {
        AddStationDialogFragment.newInstance(station).show(getParentFragmentManager(), "edit_station");
        // Returning true consumes the long press, so it is not also handled as a click.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stations, container, false);

        adapter = new StationListAdapter(this);
        adapter.setShowFavorites(true);

        RecyclerView recyclerView = v.findViewById(R.id.station_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before refreshUi runs, so an event posted during the refresh is not missed
        // either.
        RadioMusicBox.eventBus.register(this);

        // The database can still be null here; the list is then left as it is until a later
        // resume.
        if (RadioMusicBox.radioDatabase != null) {
            refreshUi();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RadioMusicBox.eventBus.unregister(this);
    }

    /**
     * The stations this tab lists: the saved ones.
     */
    protected List<Station> getShownStations() {
        // Protected, so a subclass can list a different set through the same adapter and handlers.
        return RadioMusicBox.radioDatabase.getStations();
    }

    private void refreshUi() {
        // Replays the current state because events posted while paused were never received.
        adapter.setStations(getShownStations());
        // The stored playback state is replayed as a command, so a stored STOP also clears the
        // selection here.
        handlePlaybackEvent(RadioMusicBox.radioDatabase.playbackState);
        handleSelectStationEvent(new StationSelected(RadioMusicBox.radioDatabase.selectedStation));
    }
}
