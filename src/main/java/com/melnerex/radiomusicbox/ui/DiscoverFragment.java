package com.melnerex.radiomusicbox.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.util.ServerUrls;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Searches the radio-browser service by station name and lists the result; mirrors playback and
 * selection state received over the event bus.
 */
public class DiscoverFragment extends Fragment implements StationListAdapter.Listener {

    /**
     * The last search result; ListTransformer hands it over.
     */
    private static List<Station> searchResult = new ArrayList<>();

    private StationListAdapter adapter;
    private EditText searchText;

    public DiscoverFragment() {
    }

    static void setSearchResult(List<Station> list) {
        searchResult = list;
    }

    @Subscribe
    public void handleStationEvent(StationEvent event) {
        // Redraws the stars after a station was saved or removed.
        adapter.notifyDataSetChanged();
    }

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

    @Subscribe
    public void handleBufferEvent(BufferState event) {
        adapter.updateStation(RadioMusicBox.radioDatabase.selectedStation);
    }

    @Override
    public void onFavoriteChanged(Station station, boolean isFavorite) {
        StationEvent.StationAction action = isFavorite
                ? StationEvent.StationAction.CREATE_STATION : StationEvent.StationAction.DELETE_STATION;
        RadioMusicBox.eventBus.post(new StationEvent(action, station));
    }

    @Override
    public void onStationClick(Station station) {
        if (!station.equals(RadioMusicBox.radioDatabase.selectedStation)) {
            RadioMusicBox.eventBus.post(new StationSelected(station));
            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
        }
    }

    @Override
    public boolean onStationLongClick(Station station) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discover, container, false);

        adapter = new StationListAdapter(this);
        adapter.setShowFavorites(true);
        adapter.setStations(searchResult);

        RecyclerView recyclerView = v.findViewById(R.id.discover_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        searchText = v.findViewById(R.id.search_text);
        v.findViewById(R.id.search_button).setOnClickListener(view -> search(searchText.getText().toString()));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioMusicBox.eventBus.register(this);

        if (RadioMusicBox.radioDatabase != null) {
            refreshUi();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RadioMusicBox.eventBus.unregister(this);
    }

    private void refreshUi() {
        // Replays the current state because events posted while paused were never received.
        handlePlaybackEvent(RadioMusicBox.radioDatabase.playbackState);
        handleSelectStationEvent(new StationSelected(RadioMusicBox.radioDatabase.selectedStation));
    }

    @SuppressWarnings("unchecked")
    private void search(String name) {
        String url = ServerUrls.buildApiUrl(getContext(), "json/stations/byname/");
        Single.fromCallable(() -> download(url + URLEncoder.encode(name, "UTF-8")))
                .subscribeOn(Schedulers.io())
                .map(ListTransformer.INSTANCE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> adapter.setStations(searchResult), error -> {
                    // A failed search shows an empty list.
                    setSearchResult(new ArrayList<>());
                    adapter.setStations(searchResult);
                });
    }

    /**
     * Reads the JSON array of stations (name, url, favicon) at the given address.
     */
    private static List<Station> download(String address) throws Exception {
        StringBuilder json = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(address).openConnection().getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        }

        JSONArray array = new JSONArray(json.toString());
        List<Station> stations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Station station = new Station(item.optString("name"), item.optString("url"));
            station.IconUrl = item.optString("favicon");
            stations.add(station);
        }
        return stations;
    }
}
