/*
 * Opens each secondary screen from MainActivity, exercises it and checks what it shows. grant()
 * plays the system's part when a permission is asked for. The ad test reads AdManager's private
 * interstitial field by reflection. Permissions and the stored ad counter are app state, so the
 * order of steps within a test matters.
 */
package com.melnerex.radiomusicbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.ui.permission.AudioPermissionFragment;
import com.melnerex.radiomusicbox.ui.permission.StoragePermissionFragment;
import com.melnerex.radiomusicbox.util.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * menuId null means the main screen must open cls without any click, as it does with the
     * permissions walk-through.
     */
    private <T extends Activity> T openFromMain(Class<T> cls, Integer menuId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (menuId != null) {
            shadowOf(main).clickMenuItem(menuId);
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Skips any other activities the main screen started first. A null intent means cls was
        // never started, and the assertion below fails with its name.
        while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(cls.getSimpleName() + " not started", intent);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Grants the page's permission through its button, answering as the system would. */
    private Button grant(PermissionsActivity activity, Class<? extends Fragment> page, String permission) {
        // The last fragment of the page's class wins. With no such fragment the variable stays
        // null and requireView throws.
        Fragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) fragment = f;
        }
        Button button = fragment.requireView().findViewById(R.id.btnGrantPermission);
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Granted in the shadow app first, so any permission check made while the result is
        // handled already sees it as granted.
        shadowOf(app).grantPermissions(permission);
        // The system's permission dialog answers the request it was started with.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result pairs the requested names with a results array of the same length, index by
        // index, so a request for several permissions would need one GRANTED entry per name.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        ShadowLooper.idleMainLooper();
        return button;
    }

    @Test
    public void walksFromTwoMissingPermissionsToDone() {
        // Robolectric grants neither permission at start, so both pages exist. Storage comes
        // first, in the order PermissionUtils checks them.
        PermissionsActivity activity = openFromMain(PermissionsActivity.class, null);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        Button next = activity.findViewById(R.id.btnNextFinish);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        Button storage = grant(activity, StoragePermissionFragment.class, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Granted", storage.getText().toString());
        // Back on the granted page, Next shows and moves on to the missing one.
        pager.setCurrentItem(0);
        // Moving back to page 0 checks that a granted page shows Next and leads on to the next
        // page.
        assertEquals(android.view.View.VISIBLE, next.getVisibility());
        assertEquals("Next", next.getText().toString());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());

        Button audio = grant(activity, AudioPermissionFragment.class, Manifest.permission.RECORD_AUDIO);
        assertEquals("Granted", audio.getText().toString());
        // Once the last page is granted the button turns into Done, which finishes the activity.
        assertEquals("Done", next.getText().toString());
        assertEquals(android.view.View.VISIBLE, next.getVisibility());
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsListItsPreferences() {
        SettingActivity activity = openFromMain(SettingActivity.class, R.id.action_settings);
        // Only whether each expected title is present is checked, not its order. The failure
        // message prints every title found.
        ListView list = activity.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Preference) list.getAdapter().getItem(i)).getTitle().toString());
        }
        for (int id : new int[] {R.string.pref_ads_behavior, R.string.pref_algo_metadata, R.string.pref_algo_voice,
                R.string.pref_algo_deeplearning, R.string.pref_algo_deeplearning_recognize,
                R.string.pref_algo_deeplearning_automatic, R.string.pref_radiobrowser_server}) {
            assertTrue(titles.toString(), titles.contains(app.getString(id)));
        }
    }

    @Test
    public void policyLoadsTheBundledPage() {
        PolicyActivity activity = openFromMain(PolicyActivity.class, R.id.action_policy);
        WebView webView = activity.findViewById(R.id.privacyPolicy);
        // The page must come from the app's bundled assets, not from the network.
        assertEquals("file:///android_asset/privacy-policy.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void everyFifthStartLoadsAnInterstitial() throws Exception {
        Field interstitial = AdManager.class.getDeclaredField("interstitial");
        interstitial.setAccessible(true);
        // A new AdManager is made for each start, so only the stored counter carries over between
        // starts. Starts 4 and 9 must load an interstitial and the other eight must not.
        for (int start = 1; start <= 10; start++) {
            AdManager ads = new AdManager(app);
            ads.loadInterstitial();
            // The stored counter starts at 1 and cycles 2,3,4,5,1: starts 4, 9, 14... load one.
            if (start % 5 == 4) {
                assertNotNull("start " + start, interstitial.get(ads));
            } else {
                assertNull("start " + start, interstitial.get(ads));
            }
        }
    }
}
