/*
 * Checks that the main screen starts with its four tabs, in this order and with these titles, and
 * with the floating action button present.
 */
package com.melnerex.radiomusicbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.material.tabs.TabLayout;
import com.melnerex.radiomusicbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsFourTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // Titles are compared by position, so reordering the tabs fails this test.
        String[] titles = {"My Stations", "Spectrum", "My Music", "Discover"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertNotNull(activity.findViewById(R.id.fab));
    }
}
