/*
 * Builds the main screen and, while it is in the foreground, listens on the event bus: a PLAY
 * command starts RadioPlayerService and a MessageEvent becomes a long toast. Registering in
 * onResume and unregistering in onPause keeps the bus from calling a paused activity. Each resume
 * also sends the user to PermissionsActivity while any needed permission is missing, and the
 * options menu opens the add-station dialog and the alarm, settings and policy screens.
 */
package com.melnerex.radiomusicbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.adapter.TabPagerAdapter;
import com.melnerex.radiomusicbox.events.MessageEvent;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.service.RadioPlayerService;
import com.melnerex.radiomusicbox.ui.AddStationDialogFragment;
import com.melnerex.radiomusicbox.ui.PlayBackControlsFragment;
import com.melnerex.radiomusicbox.util.AdManager;
import com.melnerex.radiomusicbox.util.PermissionUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * The main screen: the four tabs, the play/pause button and the ad banner.
 */
public class MainActivity extends AppCompatActivity {

    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), getResources()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // After a recreation the fragment manager restores the controls fragment itself, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.playback_controls, new PlayBackControlsFragment())
                    .commit();
        }

        adManager = new AdManager(this);
        adManager.loadBanner(this);
        adManager.loadInterstitial();
        // Starts or stops voice detection to match the stored setting each time the screen is
        // created.
        RadioMusicBox.updateVoiceCommandService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RadioMusicBox.eventBus.register(this);
        // Checked on every resume, so coming back from PermissionsActivity with a permission still
        // refused opens it again.
        if (!PermissionUtils.getNecessaryPermissions(this).isEmpty()) {
            startActivity(new Intent(this, PermissionsActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RadioMusicBox.eventBus.unregister(this);
        adManager.pause();
    }

    @Subscribe
    public void handlePlaybackEvent(PlayerCommand command) {
        // The service restores the selected station and the playback state itself.
        if (command == PlayerCommand.PLAY) {
            // Only PLAY acts here; other commands do nothing in this activity.
            startService(new Intent(this, RadioPlayerService.class));
        }
    }

    @Subscribe
    public void handleMessageEvent(MessageEvent event) {
        Toast.makeText(this, event.message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_station) {
            AddStationDialogFragment.newEmptyInstance().show(getSupportFragmentManager(), "add_station");
        } else if (id == R.id.action_alarm) {
            // With no station selected, the alarm screen opens without station extras.
            Station station = RadioMusicBox.radioDatabase.selectedStation;
            Intent intent = new Intent(this, AlarmActivity.class);
            if (station != null) {
                intent.putExtra(getString(R.string.alarm_key_name), station.name);
                intent.putExtra(getString(R.string.alarm_key_url), station.url);
                intent.putExtra(getString(R.string.alarm_key_icon), station.IconUrl);
            }
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.action_policy) {
            startActivity(new Intent(this, PolicyActivity.class));
        } else {
            // Items not handled above get the default handling and its result; the handled ones
            // return true to mark the selection consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
