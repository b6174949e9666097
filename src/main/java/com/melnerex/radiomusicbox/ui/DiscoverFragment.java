/*
 * Reuses the stations tab with a different data source: getShownStations returns the static search
 * result instead of the saved stations. A search builds the radio-browser byname address,
 * downloads and parses the JSON on an io thread, passes the list through ListTransformer.INSTANCE
 * and then refreshes the adapter on the main thread from searchResult. Because the result is
 * static, it outlives the fragment and is shared by all its instances.
 */
package com.melnerex.radiomusicbox.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.adapter.StationListAdapter;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.util.ServerUrls;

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
 * Searches the radio-browser service by station name and lists the result; otherwise it acts as
 * the stations tab does.
 */
public class DiscoverFragment extends StationsFragment {

    /**
     * The last search result; ListTransformer hands it over.
     */
    private static List<Station> searchResult = new ArrayList<>();

    private EditText searchText;

    public DiscoverFragment() {
    }

    static void setSearchResult(List<Station> list) {
        searchResult = list;
    }

    @Override
    protected List<Station> getShownStations() {
        return searchResult;
    }

    @Override
    public boolean onStationLongClick(Station station) {
        // Returns false, so a long press on a result is not consumed here.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discover, container, false);

        adapter = new StationListAdapter(this);
        adapter.setShowFavorites(true);

        RecyclerView recyclerView = v.findViewById(R.id.discover_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        searchText = v.findViewById(R.id.search_text);
        // Reads the text at click time, so each tap searches whatever is typed then.
        v.findViewById(R.id.search_button).setOnClickListener(view -> search(searchText.getText().toString()));
        return v;
    }

    @SuppressWarnings("unchecked")
    private void search(String name) {
        String url = ServerUrls.buildApiUrl(getContext(), "json/stations/byname/");
        // The name is URL-encoded before it is appended: "jazz fm" becomes "jazz+fm".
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
        // try-with-resources closes the reader, and with it the stream, even when reading fails.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(address).openConnection().getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators; JSON strings cannot hold raw line breaks,
                // so no data is lost.
                json.append(line);
            }
        }

        // A body that is not a JSON array throws here, and the search then shows an empty list.
        JSONArray array = new JSONArray(json.toString());
        List<Station> stations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // optString gives an empty string for a missing name, url or favicon.
            Station station = new Station(item.optString("name"), item.optString("url"));
            station.IconUrl = item.optString("favicon");
            stations.add(station);
        }
        return stations;
    }
}
