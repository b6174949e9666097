/*
 * Shows a dialog that either creates a radio station or edits an existing one. newInstance stores
 * only the station ID in the fragment arguments, and getStation reloads the station from the
 * database by that ID each time it is needed. The OK button's listener is replaced after the
 * dialog is shown, so invalid input keeps the dialog open with error messages. Valid input posts a
 * CREATE_STATION or UPDATE_STATION StationEvent on the event bus and then dismisses the dialog.
 */
package com.melnerex.radiomusicbox.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.StationEvent;
import com.melnerex.radiomusicbox.model.Station;

public class AddStationDialogFragment extends DialogFragment implements View.OnClickListener {

  /**
   * The station ID bundle parameter.
   */
  private static final String ARG_STATION_ID = "ARG_STATION_ID";

  /**
   * Use this factory method to create a new instance of {@link AddStationDialogFragment} that edit
   * a station.
   *
   * @param station the station.
   * @return AddStationDialogFragment.
   */
  public static AddStationDialogFragment newInstance(Station station) {
    AddStationDialogFragment fragment = new AddStationDialogFragment();

    Bundle args = new Bundle();
    // Only the ID goes into the arguments; the Station itself is fetched again through getStation.
    args.putLong(ARG_STATION_ID, station.getId());
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Use this factory method to create a new instance of {@link AddStationDialogFragment} that add a
   * station.
   *
   * @return AddStationDialogFragment.
   */
  public static AddStationDialogFragment newEmptyInstance() {
    // With no arguments, getStation returns null and the dialog opens in add mode.
    return new AddStationDialogFragment();
  }

  private Station getStation() {
    Bundle arguments = getArguments();
    // A missing bundle or a missing key both mean add mode, which is signalled by returning null.
    if (arguments != null && arguments.containsKey(ARG_STATION_ID)) {
      long id = arguments.getLong(ARG_STATION_ID);
      return RadioMusicBox.radioDatabase.findStationById(id);
    }

    return null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    @SuppressWarnings("ConstantConditions") final View dialogView = View
        .inflate(getContext(), R.layout.dialog_add_station, null);

    Station currentStation = getStation();
    // The mode is decided only by whether a station could be resolved from the arguments.
    boolean edit = currentStation != null;

    int resourceTitleId = R.string.add_station;
    if (edit) {
      EditText nameEdit = dialogView.findViewById(R.id.station_name);
      EditText urlEdit = dialogView.findViewById(R.id.station_url);

      nameEdit.setText(currentStation.name);
      urlEdit.setText(currentStation.url);
      resourceTitleId = R.string.edit_station;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder
        .setTitle(resourceTitleId)
        .setView(dialogView)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null);

    final AlertDialog mDialog = builder.create();
    // The positive button only exists once the dialog is shown; overriding its listener stops
    // AlertDialog from dismissing on every OK press, so validation can keep it open.
    mDialog.setOnShowListener(dialogInterface -> {
      Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      button.setOnClickListener(this);
    });

    return mDialog;
  }

  @Override
  public void onClick(View view) {
    Dialog dialog = getDialog();

    // The fields are looked up from the dialog on each click rather than kept in member variables.
    EditText nameEditText = dialog.findViewById(R.id.station_name);
    EditText urlEditText = dialog.findViewById(R.id.station_url);

    String name = nameEditText.getText().toString();
    String url = urlEditText.getText().toString();

    boolean invalidInput = false;
    // Only an empty name is rejected; a name made only of spaces passes.
    if (name.isEmpty()) {
      invalidInput = true;
      nameEditText.setError(getString(R.string.invalid_name));
    }

    // Both checks always run, so both errors can show at once. A local path such as
    // "/storage/emulated/0/a.mp3" is accepted even though it is not a valid URL.
    if (!URLUtil.isValidUrl(url) && !url.startsWith("/storage")) {
      invalidInput = true;
      urlEditText.setError(getString(R.string.invalid_url));
    }

    if (!invalidInput) {
      // In edit mode the station is looked up again here and its fields are changed in place
      // before it is posted.
      Station currentStation = getStation();

      StationEvent event;
      if (currentStation != null) {
        currentStation.name = name;
        currentStation.url = url;
        event = new StationEvent(StationEvent.StationAction.UPDATE_STATION, currentStation);
      } else {
        Station station = new Station(name, url);
        event = new StationEvent(StationEvent.StationAction.CREATE_STATION, station);
      }
      RadioMusicBox.eventBus.post(event);
      // Dismissal happens only on valid input; otherwise the dialog stays open showing the errors.
      dialog.dismiss();
    }
  }
}
