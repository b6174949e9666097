import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import stubserver.RadioBrowserServer;
import stubserver.RadioServer;

/**
 * The start: runs the stand-in servers, launches the app's launcher activity from the manifest under
 * Robolectric as Android would, does the system's part for services the app starts, prints the
 * texts on screen and saves target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RadioServer radio = RadioServer.start(0);
        RadioBrowserServer browser = RadioBrowserServer.start(0, "target/stub-keystore.p12", radio.port());
        Application app = RuntimeEnvironment.getApplication();
        // The radio-browser setting points the app at the stand-in on this machine.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("radiobrowser_server", "localhost:" + browser.port()).commit();

        // Null when the manifest names no launcher activity, which makes the next line throw
        // NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist before the services run.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Robolectric only records startService calls, so without this step no service the app
        // started would be created.
        runStartedServices(app);
        // Runs what the activity and the services posted to the main thread before the screen is
        // read.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Sized by the decor view's layout; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        browser.stop();
        radio.stop();
    }

    /** Creates and starts each service the app asked for, as the system would. */
    static void runStartedServices(Application app) throws Exception {
        Intent intent;
        // Each call takes the next recorded start until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Every service gets flags 0 and start id 1, even one started twice.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Walks the tree depth-first in child order, printing each visible TextView that has text,
     * such as "Button: Play" for a Button showing Play; an invisible or gone view skips its whole
     * subtree.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
