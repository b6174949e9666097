/*
 * Drives the station list in MainActivity under Robolectric: adding through the options-menu
 * dialog, field validation, editing on long press, removal with the star button and playing on
 * tap. It also checks that stations persist by loading a new RadioDatabase. The helpers idle the
 * main looper after each UI action, so that dialogs and RecyclerView rows show the pending work
 * before any assertion reads them.
 */
package com.melnerex.radiomusicbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.activity.MainActivity;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.model.RadioDatabase;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.service.RadioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationsFragmentTest {

    private MainActivity activity;

    /** Fills the open dialog and clicks OK; returns the dialog. */
    private AlertDialog submit(String name, String url) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.station_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.station_url)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private void add(String name, String url) {
        shadowOf(activity).clickMenuItem(R.id.action_add_station);
        ShadowLooper.idleMainLooper();
        EditText nameEdit = ShadowDialog.getLatestDialog().findViewById(R.id.station_name);
        // An empty name field shows that a new add dialog opened, not a reused edit dialog.
        assertEquals("", nameEdit.getText().toString());
        // A valid entry must close the dialog after OK.
        assertTrue(!submit(name, url).isShowing());
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.station_list);
        ShadowLooper.idleMainLooper();
        return list;
    }

    /**
     * Reads the names of the rows currently laid out, in display order.
     */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void addEditRemoveAndPlayStations() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        add("Jazz", "http://localhost:1/jazz");
        add("Rock", "http://localhost:1/rock");
        assertEquals(Arrays.asList("Jazz", "Rock"), rows());

        // Errors keep the dialog open and add nothing.
        shadowOf(activity).clickMenuItem(R.id.action_add_station);
        // An empty name and a URL without a scheme each put an error on their field; the dialog
        // stays open and nothing is saved, so the count remains 2.
        AlertDialog bad = submit("", "not a url");
        assertTrue(bad.isShowing());
        assertNotNull(((EditText) bad.findViewById(R.id.station_name)).getError());
        assertNotNull(((EditText) bad.findViewById(R.id.station_url)).getError());
        bad.dismiss();
        assertEquals(2, RadioMusicBox.radioDatabase.getStations().size());

        // Long press opens the edit dialog on that station.
        list().getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog opens filled with the long-pressed station; submitting a new name with
        // the same URL renames it in place, keeping its position.
        assertEquals("http://localhost:1/jazz",
                ((EditText) edit.findViewById(R.id.station_url)).getText().toString());
        submit("Smooth Jazz", "http://localhost:1/jazz");
        assertEquals(Arrays.asList("Smooth Jazz", "Rock"), rows());

        // Un-starring removes the row.
        list().getChildAt(1).findViewById(R.id.favorite_button).performClick();
        assertEquals(Arrays.asList("Smooth Jazz"), rows());

        // A tap selects and plays it.
        list().getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Smooth Jazz", RadioMusicBox.radioDatabase.selectedStation.name);
        assertEquals(PlayerCommand.PLAY, RadioMusicBox.radioDatabase.playbackState);
        // The tap both selects the station and sets PLAY, which makes MainActivity request
        // RadioPlayerService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RadioPlayerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void stationsSurviveRestart() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        add("Jazz", "http://localhost:1/jazz");
        // A local file path is accepted as a station URL, just like the HTTP address.
        add("Local", "/storage/emulated/0/Music/a.mp3");
        activity.finish();

        // A new RadioDatabase built on the application context reads back what the activity
        // stored.
        RadioDatabase reloaded = new RadioDatabase(RuntimeEnvironment.getApplication());
        reloaded.load();
        assertEquals(Arrays.asList(new Station("Jazz", "http://localhost:1/jazz"),
                new Station("Local", "/storage/emulated/0/Music/a.mp3")), reloaded.getStations());
        // Each saved station gets its own id.
        assertTrue(reloaded.getStations().get(0).getId() != reloaded.getStations().get(1).getId());
    }
}
