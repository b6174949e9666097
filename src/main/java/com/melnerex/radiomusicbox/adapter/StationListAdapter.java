package com.melnerex.radiomusicbox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.BufferState;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.util.ImageLoader;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.ui.StationFavorite;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Station Recycler List Adapter.
 */
public class StationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Station List.
     */
    private List<Station> stations = new ArrayList<>();

    /**
     * Whether the favorite button is shown.
     */
    private boolean showFavorites = true;

    /**
     * Listener.
     */
    private final Listener listener;

    // Selection controller
    private final MultiSelector selection = new MultiSelector();

    /**
     * Context.
     */
    private Context context;

    /**
     * Creating a new Adapter.
     *
     * @param listener Delegate listener.
     */
    public StationListAdapter(Listener listener)
    {
        this.listener = listener;
        selection.setSelectable(true);
    }

    /**
     * Creates a view holder; card holders are used on Android 5.0+.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Each holder's bind() reads context for drawables and ImageLoader, so it stays null until
        // the first holder has been created here.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_station, parent, false);

        Drawable selector = ContextCompat.getDrawable(context, R.drawable.station_list_selector);

        // The selector drawable is used only by card holders on API 21 and later. Older versions
        // get a plain holder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return new StationCardHolder(view, selector);
        }

        return new StationViewHolder(view);
    }

    /**
     * Binds the station at the given position to the holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Station station = stations.get(position);

        // These cases mirror getItemViewType() below: 0 pairs with StationCardHolder and 2 with
        // StationViewHolder. Any other value binds nothing.
        switch (holder.getItemViewType())
        {
            case 0:
                ((StationCardHolder) holder).bind(station);
                break;

            case 2:
                ((StationViewHolder) holder).bind(station);
                break;

            default:
                break;

        }
    }

    /**
     * Number of stations in the list.
     */
    @Override
    public int getItemCount()
    {
        return stations.size();
    }

    /**
     * View type: 0 for card holders on Android 5.0+, 2 otherwise.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Uses the same SDK check as the holder choice above. If one changes without the other,
        // the casts in the binding switch fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return 0;
        }
        return 2;
    }

    /**
     * Removes a station from the list.
     *
     * @param station Station to delete.
     */
    public void removeStation(Station station)
    {
        // Looked up by equals, so the first equal station is the one removed. The index is read
        // before removal, since later items then shift down by one. A station not in the list
        // changes nothing.
        int old_pos = stations.indexOf(station);
        if (old_pos > -1)
        {
            stations.remove(station);
            notifyItemRemoved(old_pos);
        }
    }

    /**
     * Clears selected stations on the list.
     */
    public void clearSelection()
    {
        selection.clearSelections();
        notifyDataSetChanged();
    }

    /**
     * Gets the first selected station.
     *
     * @return Selected station, or null if none is selected.
     */
    public Station getSelectedStation()
    {
        // The first entry is an Integer position into stations.
        if (selection.getSelectedPositions().isEmpty())
        {
            return null;
        }
        int position = selection.getSelectedPositions().get(0);
        return stations.get(position);
    }

    /**
     * Inserts a new station into the list.
     *
     * @param station  Station to add to the list.
     * @param position Position of where to insert the station into the list.
     */
    public void addStation(Station station, int position)
    {
        // The position must be between 0 and size, or List.add throws IndexOutOfBoundsException.
        // With 3 stations, position 3 appends.
        stations.add(position, station);
        notifyItemInserted(position);
    }

    /**
     * Selects a specific station within the list.
     *
     * @param station Station to select, the selection is cleared if it is not in the list.
     */
    public void selectStation(Station station)
    {
        // Matched by equals, so the first equal station in the list is selected.
        int new_pos = stations.indexOf(station);
        if (new_pos >= 0)
        {
            // The app has one selected station, so an earlier selection is dropped first.
            selection.clearSelections();
            selection.setSelected(new_pos, 0, true);
            notifyDataSetChanged();
        } else
        {
            clearSelection();
        }
    }

    /**
     * Sets the list of stations.
     *
     * @param stations List of Stations.
     */
    public void setStations(List<Station> stations)
    {
        // Stored by reference, so later changes the caller makes to this list change the adapter's
        // contents. A null list would make getItemCount() throw.
        this.stations = stations;
        notifyDataSetChanged();
    }

    /**
     * Disable/Enables displaying favourite icon.
     *
     * @param show Boolean value, True to enable, False to disable.
     */
    public void setShowFavorites(boolean show)
    {
        // No redraw is requested here. bind() reads the flag, so it applies to rows bound after
        // this call.
        this.showFavorites = show;
    }

    /**
     * Replaces a station in the list with updated data.
     *
     * @param station Station object to update.
     */
    public void updateStation(Station station)
    {
        // Found by equals, so the new object replaces the equal one at that position. Only that
        // row is updated.
        int pos = stations.indexOf(station);
        if (pos > -1)
        {
            stations.set(pos, station);
            notifyItemChanged(pos);
        }
    }

    /**
     * Delegate interface to update UI on Station Interactions.
     */
    public interface Listener
    {

        /**
         * Called when a station is clicked.
         *
         * @param station Clicked station instance.
         */
        void onStationClick(Station station);

        /**
         * Called when the favorite state of a station changes.
         *
         * @param station  Selected Station instance.
         * @param favorite Favourite State Boolean.
         */
        void onFavoriteChanged(Station station, boolean favorite);

        /**
         * Called when a station is long clicked.
         *
         * @param station Selected Station Instance.
         * @return True if the long click was handled.
         */
        boolean onStationLongClick(Station station);
    }

    /**
     * Selectable Station View Holder for Android 5.0+.
     */
    protected class StationCardHolder extends SwappingHolder
            implements View.OnClickListener, View.OnLongClickListener,
            StationFavorite.FavoriteChangeListener
    {

        // Station view
        private Station station;

        // UI References
        private final ImageView icon;
        private final ProgressBar iconBuffering;
        private final ImageView iconPlaying;
        private final TextView name;
        private final TextView url;
        private final TextView artist;
        private final TextView song;

        // Favorite
        private final StationFavorite favoriteButton;
        private final Space favoriteGonePadding;

        // Animation
        private final AnimationDrawable playingAnimation;

        /**
         * Creates a new view holder.
         *
         * @param itemView  Instance View.
         * @param selection Selector background drawable.
         */
        StationCardHolder(View itemView, Drawable selection)
        {
            // The parameter named selection is the selector drawable and shadows the field. The
            // adapter's controller is therefore named through StationListAdapter.this.
            super(itemView, StationListAdapter.this.selection);

            // Apply the selector drawable
            setSelectionModeBackgroundDrawable(selection);
            setDefaultModeBackgroundDrawable(selection);

            // Click
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // Get station view
            this.icon = itemView.findViewById(R.id.icon);
            this.iconBuffering = itemView.findViewById(R.id.icon_buffering);
            this.iconPlaying = itemView.findViewById(R.id.icon_playing);
            // The icon_playing drawable must be an AnimationDrawable, or this cast throws when the
            // holder is created.
            this.playingAnimation = (AnimationDrawable) iconPlaying.getDrawable();
            this.name = itemView.findViewById(R.id.name);
            this.url = itemView.findViewById(R.id.url);
            this.artist = itemView.findViewById(R.id.artist);
            this.song = itemView.findViewById(R.id.song);
            this.favoriteButton = itemView.findViewById(R.id.favorite_button);
            this.favoriteGonePadding = itemView.findViewById(R.id.favorite_gone_padding);
        }

        @Override
        public void onFavoriteChanged(StationFavorite stationFavorite, boolean favorite)
        {
            listener.onFavoriteChanged(station, favorite);
        }

        /**
         * Passes the long click to the listener.
         *
         * @param view Current Selected View.
         * @return True if the long click was handled.
         */
        @Override
        public boolean onLongClick(View view)
        {
            return listener.onStationLongClick(station);
        }

        /**
         * Passes the click to the listener, if any.
         *
         * @param view Current Selected View.
         */
        @Override
        public void onClick(View view)
        {
            if (listener != null)
            {
                listener.onStationClick(station);
            }
        }

        /**
         * Station handler to update station information.
         *
         * @param station Current selected station instance.
         */
        void bind(Station station)
        {
            // Set the station
            this.station = station;

            // Set info
            name.setText(station.name);
            url.setText(station.url);
            // With no icon URL, a station whose url is a valid URL gets the radio icon. Anything
            // else, such as a bare path like /music/a.mp3, gets the audio file icon.
            if((station.IconUrl == null) || (station.IconUrl.isEmpty()))
            {
                if (URLUtil.isValidUrl(station.url))
                {
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_radio));
                } else
                {
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_file));
                }
            }
            else
            {
                ImageLoader.loadImage(context, icon, station.IconUrl);
            }

            // Get state
            boolean selected = station.equals(RadioMusicBox.radioDatabase.selectedStation);
            // "selected" compares by equals with the database's station. "favorite" is membership
            // in the database's station list.
            boolean buffering = RadioMusicBox.radioDatabase.bufferingState == BufferState.BUFFERING;
            boolean paused = RadioMusicBox.radioDatabase.playbackState == PlayerCommand.PAUSE;
            boolean stopped = RadioMusicBox.radioDatabase.playbackState == PlayerCommand.STOP;
            boolean favorite = RadioMusicBox.radioDatabase.getStations().contains(station);

            // Paused is checked before buffering, so a station that is both paused and buffering
            // shows the paused state.
            if (!stopped && selected)
            {
                if(paused)
                {
                    // Paused
                    iconBuffering.setVisibility(View.INVISIBLE);
                    iconPlaying.setVisibility(View.VISIBLE);

                    // Stop animation
                    playingAnimation.stop();
                }
                else if (buffering)
                {
                    // Buffering
                    iconBuffering.setVisibility(View.VISIBLE);
                    iconPlaying.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // Playing
                    if(!showFavorites){
                        // Artist and Song must be non-null here, since isEmpty() is called on
                        // them. Artist and song are shown only while favorites are hidden. The url
                        // is hidden only when one of them is non-empty; a recycled row starts
                        // from the url again.
                        url.setVisibility(View.VISIBLE);
                        artist.setVisibility(View.GONE);
                        song.setVisibility(View.GONE);
                        if(!station.Artist.isEmpty()){
                            // Set Artist
                            artist.setText(station.Artist);
                            artist.setVisibility(View.VISIBLE);
                            url.setVisibility(View.GONE);
                        }
                        if(!station.Song.isEmpty()){
                            // Set Song
                            song.setText(station.Song);
                            song.setVisibility(View.VISIBLE);
                            url.setVisibility(View.GONE);
                        }
                    }

                    iconBuffering.setVisibility(View.INVISIBLE);
                    iconPlaying.setVisibility(View.VISIBLE);

                    // The playing icon is tinted red when ads are detected, otherwise the fixed
                    // colour #075ED0.
                    if(station.AdsDetected){
                        iconPlaying.setColorFilter(Color.RED);
                    }else{
                        iconPlaying.setColorFilter(Color.parseColor("#075ED0"));
                    }

                    playingAnimation.start();
                }
            }
            else
            {
                // Stopped
                iconBuffering.setVisibility(View.INVISIBLE);
                iconPlaying.setVisibility(View.INVISIBLE);
                url.setVisibility(View.VISIBLE);
                artist.setVisibility(View.GONE);
                song.setVisibility(View.GONE);
            }

            // Favorite State
            if (!showFavorites)
            {
                // Exactly one of the favorite button and the spacer is visible.
                favoriteButton.setVisibility(View.GONE);
                favoriteGonePadding.setVisibility(View.VISIBLE);
            }
            else
            {
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteGonePadding.setVisibility(View.GONE);
                // Favorite Handler, remove Listener first
                favoriteButton.setOnFavoriteChangeListener(null);
                favoriteButton.setFavorite(favorite, false);
                favoriteButton.setOnFavoriteChangeListener(this);
            }
        }

    }

    /**
     * Station view holder for Android versions before 5.0.
     */
    protected class StationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener,
            StationFavorite.FavoriteChangeListener
    {

        // Station view
        private Station station;

        // UI References
        private final ImageView icon;
        private final ProgressBar iconBuffering;
        private final ImageView iconPlaying;
        private final TextView name;
        private final TextView url;
        private final TextView artist;
        private final TextView song;

        // Favorite
        private final StationFavorite favoriteButton;
        private final Space favoriteGonePadding;

        // Animation
        private final AnimationDrawable playingAnimation;

        /**
         * Creates a new view holder.
         *
         * @param itemView Instance View.
         */
        StationViewHolder(View itemView)
        {
            // No selection controller or selector is given to this holder, unlike
            // StationCardHolder.
            super(itemView);

            // Click
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // Get station view
            this.icon = itemView.findViewById(R.id.icon);
            this.iconBuffering = itemView.findViewById(R.id.icon_buffering);
            this.iconPlaying = itemView.findViewById(R.id.icon_playing);
            this.playingAnimation = (AnimationDrawable) iconPlaying.getDrawable();
            this.name = itemView.findViewById(R.id.name);
            this.url = itemView.findViewById(R.id.url);
            this.artist = itemView.findViewById(R.id.artist);
            this.song = itemView.findViewById(R.id.song);
            this.favoriteButton = itemView.findViewById(R.id.favorite_button);
            this.favoriteGonePadding = itemView.findViewById(R.id.favorite_gone_padding);
        }

        /**
         * Passes the long click to the listener.
         *
         * @param view Current Selected View.
         * @return True if the long click was handled.
         */
        @Override
        public boolean onLongClick(View view)
        {
            return listener.onStationLongClick(station);
        }

        @Override
        public void onFavoriteChanged(StationFavorite stationFavorite, boolean favorite)
        {
            listener.onFavoriteChanged(station, favorite);
        }

        /**
         * Passes the click to the listener, if any.
         *
         * @param view Current Selected View.
         */
        @Override
        public void onClick(View view)
        {
            if (listener != null)
            {
                listener.onStationClick(station);
            }
        }

        /**
         * Station handler to update station information.
         *
         * @param station Current selected station instance.
         */
        void bind(Station station)
        {
            // Set the station
            this.station = station;

            // Set info
            name.setText(station.name);
            url.setText(station.url);
            // Same icon fallback as StationCardHolder: radio icon for a valid URL, audio file icon
            // otherwise.
            if((station.IconUrl == null) || (station.IconUrl.isEmpty()))
            {
                if (URLUtil.isValidUrl(station.url))
                {
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_radio));
                } else {
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_file));
                }
            }
            else
            {
                ImageLoader.loadImage(context, icon, station.IconUrl);
            }

            // Get state
            boolean selected = station.equals(RadioMusicBox.radioDatabase.selectedStation);
            boolean buffering = RadioMusicBox.radioDatabase.bufferingState == BufferState.BUFFERING;
            // Same rules as StationCardHolder.bind(): paused wins over buffering, and only the
            // selected, non-stopped station shows state.
            boolean paused = RadioMusicBox.radioDatabase.playbackState == PlayerCommand.PAUSE;
            boolean stopped = RadioMusicBox.radioDatabase.playbackState == PlayerCommand.STOP;
            boolean favorite = RadioMusicBox.radioDatabase.getStations().contains(station);

            if (!stopped && selected)
            {
                if(paused)
                {
                    // Paused
                    iconBuffering.setVisibility(View.INVISIBLE);
                    iconPlaying.setVisibility(View.VISIBLE);

                    // Stop animation
                    playingAnimation.stop();
                }
                else if (buffering)
                {
                    // Buffering
                    iconBuffering.setVisibility(View.VISIBLE);
                    iconPlaying.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if(!showFavorites){
                        // Artist and Song must be non-null here, as in StationCardHolder.
                        url.setVisibility(View.VISIBLE);
                        artist.setVisibility(View.GONE);
                        song.setVisibility(View.GONE);
                        if(!station.Artist.isEmpty()){
                            // Set Artist
                            artist.setText(station.Artist);
                            artist.setVisibility(View.VISIBLE);
                            url.setVisibility(View.GONE);
                        }
                        if(!station.Song.isEmpty()){
                            // Set Song
                            song.setText(station.Song);
                            song.setVisibility(View.VISIBLE);
                            url.setVisibility(View.GONE);
                        }
                    }

                    // Playing
                    iconBuffering.setVisibility(View.INVISIBLE);
                    iconPlaying.setVisibility(View.VISIBLE);

                    if(station.AdsDetected){
                        iconPlaying.setColorFilter(Color.RED);
                    }else {
                        iconPlaying.setColorFilter(Color.parseColor("#075ED0"));
                    }

                    playingAnimation.start();
                }
            }
            else
            {
                // Stopped
                iconBuffering.setVisibility(View.INVISIBLE);
                iconPlaying.setVisibility(View.INVISIBLE);
                url.setVisibility(View.VISIBLE);
                artist.setVisibility(View.GONE);
                song.setVisibility(View.GONE);
            }

            // Favorite State
            if (!showFavorites)
            {
                favoriteButton.setVisibility(View.GONE);
                favoriteGonePadding.setVisibility(View.VISIBLE);
            }
            else
            {
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteGonePadding.setVisibility(View.GONE);
                // Favorite Handler, remove Listener first
                favoriteButton.setOnFavoriteChangeListener(null);
                favoriteButton.setFavorite(favorite, false);
                favoriteButton.setOnFavoriteChangeListener(this);
            }
        }

    }

}
