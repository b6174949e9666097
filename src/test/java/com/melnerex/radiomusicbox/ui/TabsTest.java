/*
 * Tests three tabs of MainActivity under Robolectric: My Music, Discover and Spectrum. Each test
 * pages the ViewPager to the tab and takes the view of the resumed fragment of the expected class.
 * My Music is filled from the public Music folder, plays the tapped file and saves starred files
 * as stations. Discover searches a RadioBrowserServer whose port is put in the
 * "radiobrowser_server" preference. Spectrum draws posted SpectrumData into an image bitmap.
 */
package com.melnerex.radiomusicbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.activity.MainActivity;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.SpectrumData;
import com.melnerex.radiomusicbox.model.RadioDatabase;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.service.RadioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import stubserver.RadioBrowserServer;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    /** Starts the main screen, switches to the tab and returns its resumed fragment's view. */
    private View showTab(int tab, Class<? extends Fragment> cls) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only the resumed instance of the class counts, so any other instance of the same
            // class held by the manager is skipped.
            if (cls.isInstance(f) && f.isResumed()) {
                return f.getView();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    private static String rowName(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void myMusicListsPlaysAndStarsTheMusicFolderFiles() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // All three files share the same header bytes, so the listing can depend only on names:
        // notes.txt is left out and the rows are sorted, a before b, although b was written first.
        byte[] wav = "RIFF....WAVE".getBytes();
        Files.write(new File(music, "b-song.wav").toPath(), wav);
        Files.write(new File(music, "a-song.wav").toPath(), wav);
        Files.write(new File(music, "notes.txt").toPath(), wav);

        RecyclerView list = showTab(2, MyMusicFragment.class).findViewById(R.id.file_list);
        assertEquals(2, list.getChildCount());
        assertEquals("a-song.wav", rowName(list, 0));
        assertEquals("b-song.wav", rowName(list, 1));
        // Two pause/resume cycles must not add rows again: the adapter still holds two.
        main.pause().resume().pause().resume();   // Home and back, twice
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());

        // Only the last tapped row stays activated, and that file's absolute path becomes the
        // selected station URL with PLAY set.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertTrue(!list.getChildAt(0).isActivated() && list.getChildAt(1).isActivated());
        String path = new File(music, "b-song.wav").getAbsolutePath();
        assertEquals(path, RadioMusicBox.radioDatabase.selectedStation.url);
        assertEquals(PlayerCommand.PLAY, RadioMusicBox.radioDatabase.playbackState);
        assertEquals(RadioPlayerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Starring a file saves it as a station named after the file, which a newly loaded
        // database returns.
        list.getChildAt(0).findViewById(R.id.favorite_button).performClick();
        RadioDatabase saved = new RadioDatabase(app);
        saved.load();
        assertEquals(1, saved.getStations().size());
        assertEquals(new Station("a-song.wav", new File(music, "a-song.wav").getAbsolutePath()),
                saved.getStations().get(0));
    }

    @Test
    public void discoverSearchesTheRadioBrowserServer() throws Exception {
        RadioBrowserServer server = RadioBrowserServer.start(0, "target/stub-keystore.p12", 8000);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("radiobrowser_server", "localhost:" + server.port()).commit();
            View view = showTab(3, DiscoverFragment.class);
            RecyclerView list = view.findViewById(R.id.discover_list);

            search(view, "jazz", 2);
            assertEquals(2, list.getChildCount());
            assertEquals("Stub Jazz FM", rowName(list, 0));
            assertEquals("Stub Jazz Lounge", rowName(list, 1));

            // A query with no match must empty the list that the jazz search filled.
            search(view, "zzz", 0);
            assertEquals(0, list.getChildCount());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    /** Types the name, clicks search and waits for the list to hold the expected count. */
    private static void search(View view, String name, int expected) throws InterruptedException {
        RecyclerView list = view.findViewById(R.id.discover_list);
        ((EditText) view.findViewById(R.id.search_text)).setText(name);
        view.findViewById(R.id.search_button).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds; after a timeout the adapter count assertion below reports the
        // mismatch.
        while (list.getChildCount() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, list.getAdapter().getItemCount());
    }

    @Test
    public void spectrumDrawsPostedValuesAsBars() {
        ImageView image = showTab(1, SpectrumFragment.class).findViewById(R.id.spectrum_view);
        // Length 4 takes only the first four values, so 9 is ignored and the largest value, 1,
        // sets full height; 0.5 reaches half.
        RadioMusicBox.eventBus.post(new SpectrumData(new double[] {1, 0, 0.5, 0, 9}, 4));
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int bar = Color.parseColor("#075ED0");
        // Points on the bars' left edges: filled on a device, outlined by Robolectric's canvas.
        assertEquals(bar, bitmap.getPixel(0, 5));             // 1 of max 1: full height
        assertEquals(bar, bitmap.getPixel(256, 250));         // 0.5: lower half
        assertEquals(Color.BLACK, bitmap.getPixel(256, 60));  // 0.5: nothing above it
        assertEquals(Color.BLACK, bitmap.getPixel(200, 250)); // 0: no bar (9 is past length)

        // With two values 2 is the maximum; x 256 now falls on the second bar, and the first bar
        // at x 0 is gone, showing that the bitmap is redrawn rather than painted over.
        RadioMusicBox.eventBus.post(new SpectrumData(new double[] {0, 2}, 2)); // redrawn
        bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.BLACK, bitmap.getPixel(0, 5));
        assertEquals(bar, bitmap.getPixel(256, 5));
    }
}
