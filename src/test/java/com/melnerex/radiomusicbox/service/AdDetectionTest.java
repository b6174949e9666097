/*
 * Tests the player service's ad handling under Robolectric against a RadioServer started for each
 * test. play() stores the "ads_behavior" value and algorithm flags in the default
 * SharedPreferences, builds MainActivity, saves three stations over the shared eventBus and starts
 * the service that MainActivity requested. It then waits until the player controller has an audio
 * track. The tests post metadata, ad start/stop and fingerprint events on the same bus. They read
 * the controller's private fields by reflection to check volume, the playing station and the
 * entries in the music database. stopAll destroys the service before it stops the server.
 */
package com.melnerex.radiomusicbox.service;

import static com.melnerex.radiomusicbox.RadioMusicBox.eventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.activity.MainActivity;
import com.melnerex.radiomusicbox.algorithm.Codegen;
import com.melnerex.radiomusicbox.analysis.BeatAnalyzer;
import com.melnerex.radiomusicbox.database.MusicDatabase;
import com.melnerex.radiomusicbox.events.AdsEvent;
import com.melnerex.radiomusicbox.events.IcyMetadata;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.StationEvent;
import com.melnerex.radiomusicbox.events.StationSelected;
import com.melnerex.radiomusicbox.events.UrlEvent;
import com.melnerex.radiomusicbox.model.Station;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import edu.cmu.pocketsphinx.SpeechRecognizer;
import stubserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AdDetectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Mirrors the stations in the order save() created them: index 0 is the one play() selects,
     * index 3 is the own-music file in the fingerprint test.
     */
    private final List<Station> stations = new ArrayList<>();
    private RadioServer radio;
    /**
     * Stays null in tests that never call play(), which is why stopAll checks it before
     * destroying.
     */
    private ServiceController<RadioPlayerService> player;
    private MainActivity main;

    @Before
    public void startRadio() throws IOException {
        radio = RadioServer.start(0);
    }

    @After
    public void stopAll() {
        if (player != null) {
            player.destroy();
        }
        radio.stop();
    }

    @Test
    public void metadataWithoutTitlesMutesUntilATitleReturns() {
        play("1", "algo_metadata");
        MusicDatabase db = RadioMusicBox.radioDatabase.sqlRadioDataBase;
        // The first stream title reaches the database asynchronously, so the test polls until
        // exactly one entry exists before adding more.
        until(() -> db.getMetadataEntries().size() == 1);
        assertEquals("Artist 1", db.getMetadataEntries().get(0).getArtist());
        // Titles 2 to 4 bring the stored entries to four; the fifth title below makes the count 5.
        for (int i = 2; i <= 4; i++) {
            eventBus.post(icy("Artist " + i + " - Song " + i));
        }
        // Traced: the first three title-less updates leave the gain at 1; the fourth in a row
        // drops it to 0 and turns the playing icon red.
        for (int i = 1; i <= 4; i++) {
            eventBus.post(icy(null));
            assertEquals(i < 4 ? 1f : 0f, volume(), 0);
        }
        assertEquals(tint(Color.RED), playingIconTint());
        // A titled update ends the mute: full gain, the #075ED0 tint again, and one more stored
        // entry.
        eventBus.post(icy("Artist 5 - Song 5"));
        assertEquals(1f, volume(), 0);
        assertEquals(tint(Color.parseColor("#075ED0")), playingIconTint());
        assertEquals(5, db.getMetadataEntries().size());
    }

    @Test
    public void voiceKeywordsSwitchToTheNextStationAndBack() {
        play("2");
        // Enabling the flag starts VoiceCommandService; play() has already taken the player's
        // start intent, so the next started intent is the voice one.
        prefs.edit().putBoolean("algo_voice", true).commit();
        Intent voice = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCommandService.class.getName(), voice.getComponent().getClassName());
        // Robolectric only records service starts, so the service is built and run from that
        // intent by hand.
        ServiceController<VoiceCommandService> listener =
                Robolectric.buildService(VoiceCommandService.class, voice).create().startCommand(0, 1);
        // hear() feeds a phrase to the recognizer the service holds; after the first phrase the
        // second saved station plays, after "mango" the first again.
        SpeechRecognizer recognizer = getField(listener.get(), "recognizer");
        recognizer.hear("a word from our sponsors: kiwi");
        assertEquals(stations.get(1), playing());
        recognizer.hear("mango");
        assertEquals(stations.get(0), playing());
        prefs.edit().putBoolean("algo_voice", false).commit();
        // Clearing the flag must stop the same component that was started.
        assertEquals(voice.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        listener.destroy();
    }

    @Test
    public void fingerprintsLearnedInAnAdFindItAgainAndPlayOwnMusic() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        // Gives the own-music station a real playable file cut from the radio's fourth stream.
        File song = new File(dir, "Own Song.wav");
        try (InputStream in = new URL(radio.url(4)).openStream()) {
            Files.write(song.toPath(), in.readNBytes(44 + 44100)); // one second of the radio's WAV
        }
        play("3", "algo_deeplearning", "algo_deeplearning_recognize");
        Station own = new Station(song.getName(), song.getAbsolutePath());
        save(own);
        MusicDatabase db = RadioMusicBox.radioDatabase.sqlRadioDataBase;
        // Different seeds give different noise, so these two fingerprints differ, and the same
        // seed gives the same code on every call.
        String ad = code(1), music = code(2);
        // A fingerprint posted before ADS_START is not learned; only the one seen between start
        // and stop is stored, so exactly one entry holding ad is expected.
        eventBus.post(new UrlEvent(music));
        eventBus.post(AdsEvent.ADS_START);
        // During an ad with these flags the gain is lowered to 0.1 rather than muted.
        assertEquals(0.1f, volume(), 0);
        eventBus.post(new UrlEvent(ad));
        eventBus.post(AdsEvent.ADS_STOP);
        assertEquals(1, db.getDeepLearningEntries().size());
        assertEquals(ad, db.getDeepLearningEntries().get(0).getCode());

        prefs.edit().putBoolean("algo_deeplearning_recognize", false)
                .putBoolean("algo_deeplearning_automatic", true).commit();
        // In automatic mode a fingerprint matching a learned ad switches to the own file, and an
        // unmatched one switches back to the first station.
        eventBus.post(new UrlEvent(ad));
        assertEquals(own, playing());
        eventBus.post(new UrlEvent(music));
        assertEquals(stations.get(0), playing());

        // two of twenty beats in step decide by their timing; an unreadable code decides nothing
        db.addDeepLearning(beats(0xA0000));
        // Registered only now, so only exceptions thrown by subscribers for the next two posts
        // land in errors.
        eventBus.register(this);
        eventBus.post(new UrlEvent("not a code!"));
        // beats(0xC0000) shares only values 0xB0001 and 0xB0002 at time 5 with the stored
        // beats(0xA0000); that match must still switch to the own file.
        eventBus.post(new UrlEvent(beats(0xC0000)));
        assertEquals(own, playing());
        assertEquals(Collections.emptyList(), errors);
    }

    private final List<Throwable> errors = new ArrayList<>();

    @Subscribe
    public void onError(SubscriberExceptionEvent event) {
        errors.add(event.throwable);
    }

    /** Twenty beats in the native code's form (zlib of five-digit hex times, then values); only
     *  beats 1 and 2, both at time 5, are shared with codes of another base. */
    private static String beats(int base) throws IOException {
        // Example for base 0xA0000: beat 0 adds "00000" to times and "a0000" to values, beat 3
        // adds "00009" and "a0003", beats 1 and 2 add "00005" and "b0001"/"b0002".
        StringBuilder times = new StringBuilder(), values = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            boolean shared = i == 1 || i == 2;
            times.append(String.format("%05x", shared ? 5 : 3 * i));
            values.append(String.format("%05x", shared ? 0xB0000 + i : base + i));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data before the bytes are read; the 200 ASCII
        // characters hold all times first, then all values.
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(times.append(values).toString().getBytes(StandardCharsets.US_ASCII));
        }
        return Base64.getUrlEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void ownMusicWithoutAMatchingFileTellsTheUser() {
        play("3", "algo_metadata");
        // Behavior "3" with no own-music station saved cannot switch, so the ad start only shows
        // the filter_error toast and the first station keeps playing.
        eventBus.post(AdsEvent.ADS_START);
        assertEquals(app.getString(R.string.filter_error), ShadowToast.getTextOfLatestToast());
        assertEquals(stations.get(0), playing());
    }

    @Test
    public void beatAnalyzerReadsNativeCodesAndRejectsBrokenOnes() throws IOException {
        List<Pair<Long, Long>> beats = BeatAnalyzer.parse(code(3));
        // 220500 samples divided into 1024-sample steps gives 215 pairs (the remainder is
        // dropped); each second value equals its index.
        assertEquals(22050 * 10 / 1024, beats.size());
        for (int i = 0; i < beats.size(); i++) {
            assertEquals(i, (long) beats.get(i).second);
            // Every time must fit in five hex digits, that is below 0x100000.
            assertTrue(beats.get(i).first < 1 << 20);
        }
        // Plain text and a 40-character prefix of a valid code must both raise IOException; fail
        // is reached only if parse returns.
        for (String broken : new String[] {"not a code!", code(3).substring(0, 40)}) {
            try {
                BeatAnalyzer.parse(broken);
                fail(broken);
            } catch (IOException expected) {
            }
        }
    }

    /** Saves stations 1..3 of the radio, selects the first, sets these settings and presses play. */
    private void play(String behavior, String... flags) {
        SharedPreferences.Editor editor = prefs.edit().putString("ads_behavior", behavior);
        for (String flag : flags) {
            editor.putBoolean(flag, true);
        }
        editor.commit();
        // Sets the music stream index before MainActivity and the service are built, giving every
        // test the same stream index.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 1; i <= 3; i++) {
            save(new Station("Stub " + i, radio.url(i)));
        }
        // Selecting and then posting PLAY makes MainActivity request the service, whose intent is
        // taken next.
        eventBus.post(new StationSelected(stations.get(0)));
        eventBus.post(PlayerCommand.PLAY);
        Intent intent = shadowOf(app).getNextStartedService();
        player = Robolectric.buildService(RadioPlayerService.class, intent).create().startCommand(0, 1);
        // volume() and playing() read the controller's fields, so this waits until its audioTrack
        // exists.
        until(() -> getField(streamPlayer(), "audioTrack") != null);
    }

    private void save(Station station) {
        // The event adds the station to the app's database; the local list keeps the same order
        // for index lookups.
        eventBus.post(new StationEvent(StationEvent.StationAction.CREATE_STATION, station));
        stations.add(station);
    }

    private Object streamPlayer() {
        return getField(player.get(), "playerController");
    }

    /** The tint of the playing station's row icon in the stations tab. */
    private ColorFilter playingIconTint() {
        // Pending list updates are applied first; the first row is the playing station, and its
        // icon must be visible before its filter is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.station_list);
        ImageView icon = list.getChildAt(0).findViewById(R.id.icon_playing);
        assertEquals(View.VISIBLE, icon.getVisibility());
        return icon.getColorFilter();
    }

    /**
     * Built with the same color and mode as the expected tint so assertEquals can compare the
     * filters.
     */
    private static ColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private Station playing() {
        return getField(streamPlayer(), "station");
    }

    /** The gain of the playing track, clamped to 1 as AudioTrack applies it. */
    private float volume() {
        // mLeftVolume is read by reflection; a gain of 5, for example, is reported as 1.
        float gain = getField(getField(streamPlayer(), "audioTrack"), "mLeftVolume");
        return Math.min(1f, gain);
    }

    private static IcyMetadata icy(String title) {
        return new IcyMetadata(Collections.singletonMap("StreamTitle", title));
    }

    /** The native code of ten seconds of seeded noise. */
    private static String code(long seed) {
        Random random = new Random(seed);
        // Ten seconds of Gaussian noise scaled by 4000 and cast to short.
        short[] samples = new short[22050 * 10];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (random.nextGaussian() * 4000);
        }
        return new Codegen().generateFingerprint(samples, samples.length);
    }

    /**
     * Checks the condition before each wait and fails after 5 seconds, idling the main looper and
     * parking 20 ms between tries.
     */
    private static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            LockSupport.parkNanos(20_000_000);
        }
    }
}
