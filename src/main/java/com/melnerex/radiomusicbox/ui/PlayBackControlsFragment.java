/*
 * Shows the floating play/pause button and a badge for the active detection filter. The button
 * icon follows PlayerCommand events and the database's playbackState, and tapping the button posts
 * the opposite command on the event bus. The badge image is chosen from three boolean preferences
 * and is shown or hidden by Visibility events. The fragment is subscribed to the bus only between
 * onResume and onPause, and onResume redraws from the current state to make up for events missed
 * while it was unregistered.
 */
package com.melnerex.radiomusicbox.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.Visibility;

import org.greenrobot.eventbus.Subscribe;

public class PlayBackControlsFragment extends Fragment implements View.OnClickListener {

  private static final String TAG = "PlayBackControlsFrag";

  private Drawable mPlayDrawable;
  private Drawable mPauseDrawable;

  private FloatingActionButton mFloatingActionButton;
  private RelativeLayout mFilter;
  private ImageView mFilterImg;

  /**
   * Reads the preferences fresh on each call, so changes made elsewhere show up on the next
   * refresh or SHOW event.
   */
  private void displayFilter() {
    SharedPreferences mPreferences = PreferenceManager
        .getDefaultSharedPreferences(this.getContext());

    boolean meta = mPreferences.getBoolean("algo_metadata", false);
    boolean voice = mPreferences.getBoolean("algo_voice", false);
    boolean deep = mPreferences.getBoolean("algo_deeplearning", false);

    // Precedence is deep learning, then voice, then metadata; for example, with voice and metadata
    // both on, the voice image is shown.
    if(deep) {
      mFilterImg.setImageDrawable(this.getResources().getDrawable(R.drawable.deep_learning));
    } else if(voice) {
      mFilterImg.setImageDrawable(this.getResources().getDrawable(R.drawable.voice));
    } else if(meta) {
      mFilterImg.setImageDrawable(this.getResources().getDrawable(R.drawable.metadata));
    }

    // With no option enabled the image is left as it was and the whole container is hidden.
    if(voice || deep || meta) {
      mFilter.setVisibility(View.VISIBLE);
    } else {
      mFilter.setVisibility(View.GONE);
    }
  }

  private void refreshUi() {
    handlePlaybackEvent(RadioMusicBox.radioDatabase.playbackState);
    displayFilter();
  }

  @Subscribe
  public void handleAddAccessEvent(Visibility visibility) {
    // SHOW re-evaluates the preferences instead of just making the badge visible, so the badge
    // stays hidden when no option is enabled.
    if (visibility == Visibility.SHOW) {
      displayFilter();
    } else {
      mFilter.setVisibility(View.GONE);
    }
  }

  @Subscribe
  public void handlePlaybackEvent(PlayerCommand command) {
    // command must not be null, since switching on a null enum throws NullPointerException.
    // Commands other than PLAY, PAUSE and STOP leave the button unchanged.
    switch (command) {
      case PLAY:
        mFloatingActionButton.setImageDrawable(mPauseDrawable);
        mFloatingActionButton.hide();
        mFloatingActionButton.show();
        break;
      case PAUSE:
        mFloatingActionButton.setImageDrawable(mPlayDrawable);
        mFloatingActionButton.hide();
        mFloatingActionButton.show();
        break;
      // STOP hides the button without showing it again, so it stays hidden until the next PLAY or
      // PAUSE.
      case STOP:
        mFloatingActionButton.setImageDrawable(mPlayDrawable);
        mFloatingActionButton.hide();
        break;
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.fab:
        // Any other state, including PAUSE, STOP or a null playbackState, makes a tap post PLAY.
        if (RadioMusicBox.radioDatabase.playbackState == PlayerCommand.PLAY) {
          RadioMusicBox.eventBus.post(PlayerCommand.PAUSE);
        } else {
          RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
        }
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_playback_controls, container, false);
    mFloatingActionButton = rootView.findViewById(R.id.fab);
    mFloatingActionButton.setOnClickListener(this);
    mPlayDrawable =
        ContextCompat.getDrawable(requireActivity(), R.drawable.ic_play);
    mPauseDrawable =
        ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause);

    mFilter = rootView.findViewById(R.id.filter);
    mFilterImg = rootView.findViewById(R.id.filt_img);
    // Only the filter is drawn here; the button icon is set later, when onResume calls refreshUi.
    displayFilter();

    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering here pairs with registering in onResume; greenrobot EventBus throws if the
    // same subscriber is registered twice.
    RadioMusicBox.eventBus.unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registration has to come before refreshUi so that events posted after the redraw are not
    // lost.
    RadioMusicBox.eventBus.register(this);
    // radioDatabase may not exist yet, and refreshUi reads its playbackState.
    if (RadioMusicBox.radioDatabase != null) {
      refreshUi();
    }
  }
}
