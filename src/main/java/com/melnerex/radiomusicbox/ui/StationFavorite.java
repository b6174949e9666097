/*
 * Keeps the favorite flag in the view itself. The constructor makes the view its own click
 * listener and starts it unstarred. A tap flips the flag through setFavorite and then passes the
 * new value to the listener, while setFavorite alone changes only the picture, so setting the
 * state while filling a row fires no callback.
 */
package com.melnerex.radiomusicbox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Star button of a station row; a tap toggles it and tells the listener.
 */
public class StationFavorite extends AppCompatImageButton implements View.OnClickListener {

    private boolean favorite;
    private FavoriteChangeListener listener;

    public StationFavorite(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setFavorite(false, false);
    }

    /**
     * Shows the state; the listener is not told. There is no animation, so animate is ignored.
     */
    public void setFavorite(boolean favorite, boolean animate) {
        this.favorite = favorite;
        setImageResource(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    public void setOnFavoriteChangeListener(FavoriteChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        setFavorite(!favorite, true);
        // With no listener set, a tap still flips the star.
        if (listener != null) {
            listener.onFavoriteChanged(this, favorite);
        }
    }

    public interface FavoriteChangeListener {
        void onFavoriteChanged(StationFavorite view, boolean favorite);
    }
}
