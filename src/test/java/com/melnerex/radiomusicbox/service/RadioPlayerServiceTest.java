/*
 * Checks under Robolectric that a station from RadioServer, tapped in MainActivity, plays through
 * RadioPlayerService and reacts to the pause button, notification actions, audio focus changes and
 * the noisy broadcast. The test subscribes to the event bus to count AudioChunk events and keep
 * the last VolumeEvent. assertPlaying and assertPaused combine those counts with the playback
 * state in radioDatabase and the action the notification offers. Every test calls
 * tapStationAndPlay first, since it starts the server that tearDown stops.
 */
package com.melnerex.radiomusicbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.activity.MainActivity;
import com.melnerex.radiomusicbox.events.AudioChunk;
import com.melnerex.radiomusicbox.events.BufferState;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.StationEvent;
import com.melnerex.radiomusicbox.events.VolumeEvent;
import com.melnerex.radiomusicbox.model.Station;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer server;
    private MainActivity activity;
    private ServiceController<RadioPlayerService> service;
    /**
     * Reset by assertPlaying and assertPaused before each measuring window.
     */
    private int chunks;
    /**
     * Set once any chunk holds a sample louder than 1000, so a stream of near-silence does not
     * count as playing.
     */
    private boolean sound;
    /**
     * Null until the service posts its first VolumeEvent.
     */
    private Float volume;

    @Subscribe
    public void onChunk(AudioChunk chunk) {
        chunks++;
        for (int i = 0; i < chunk.length; i++) {
            // Example: one sample of -1200 sets sound; the |= keeps it set for the rest of the
            // window.
            sound |= Math.abs(chunk.samples[i]) > 1000;
        }
    }

    @Subscribe
    public void onVolume(VolumeEvent event) {
        volume = event.volume;
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /** Taps a saved station of the stand-in server and starts the service MainActivity asks for. */
    private void tapStationAndPlay() throws Exception {
        server = RadioServer.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioMusicBox.eventBus.register(this);
        RadioMusicBox.eventBus.post(new StationEvent(StationEvent.StationAction.CREATE_STATION,
                new Station("Stub Jazz FM", server.url(1))));
        RecyclerView list = activity.findViewById(R.id.station_list);
        // The new station appears only after the list updates, so it waits for the single row
        // before clicking it.
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();

        // Robolectric records the start request instead of running the service, so the service is
        // built from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioPlayerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(RadioPlayerService.class, started).create().startCommand(0, 1);
        assertPlaying();
    }

    private void assertPlaying() {
        chunks = 0;
        sound = false;
        // Playing means more than three chunks, at least one loud sample, and buffering finished.
        await(() -> chunks > 3 && sound && RadioMusicBox.radioDatabase.bufferingState == BufferState.DONE);
        assertEquals(PlayerCommand.PLAY, RadioMusicBox.radioDatabase.playbackState);
        assertEquals("Pause", offered());
    }

    private void assertPaused() throws InterruptedException {
        assertEquals(PlayerCommand.PAUSE, RadioMusicBox.radioDatabase.playbackState);
        assertEquals("Play", offered());
        // The first 300 ms drains chunks that were already queued before the pause; only the
        // second window, after resetting the count, must receive none.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        chunks = 0;
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("no samples while paused", 0, chunks);
    }

    private Notification notification() {
        // Notification id 1 is the one the player posts; it is null once the service is gone.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The one action the notification offers: "Pause" while playing, "Play" while paused. */
    private String offered() {
        Notification n = notification();
        assertEquals("Stub Jazz FM", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return n.actions[0].title.toString();
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void tappedStationPlaysPausesResumesAndStops() throws Exception {
        tapStationAndPlay();

        activity.findViewById(R.id.fab).performClick();
        assertPaused();

        // While paused, the single action is "Play", so sending it resumes.
        notification().actions[0].actionIntent.send();
        assertPlaying();

        notification().actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertPaused();

        // Swiping the paused notification away stops; the service ending removes it.
        notification().deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(PlayerCommand.STOP, RadioMusicBox.radioDatabase.playbackState);
        // The delete intent makes the service stop itself; destroying it then removes the
        // notification.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertNull(notification());
    }

    @Test
    public void audioFocusPausesDucksAndResumes() throws Exception {
        tapStationAndPlay();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener of the last focus request is called directly to simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1 while playback continues.
        assertEquals(0.1f, volume, 0f);
        assertPlaying();
        // The service hands the stream volume index back; the track takes anything >= 1 as full gain.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(volume >= 1f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPaused();
        // the focus request stays, so that the system sends the gain
        assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying();

        // A permanent loss pauses and abandons focus, so the later gain leaves the player paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPaused();
        assertEquals(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPaused();
    }

    @Test
    public void unpluggingHeadphonesPauses() throws Exception {
        tapStationAndPlay();
        // The broadcast sent when audio output becomes noisy, as on unplugging headphones, must
        // pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertPaused();
    }
}
