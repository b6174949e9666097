/*
 * Hosts the preference screen built from R.xml.preferences by a nested framework
 * PreferenceFragment, beneath a toolbar with white title text and an up arrow. The fragment is
 * placed into R.id.preferences each time the activity is created, and the arrow returns to the
 * parent activity in the same task.
 */
package com.melnerex.radiomusicbox.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.util.ThemeUtils;

public class SettingActivity extends AppCompatActivity {
    /**
     * Covers the deprecated platform fragment APIs used here, getFragmentManager and
     * PreferenceFragment.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView for the layout to use it.
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        // PreferenceFragment is a platform fragment, so it needs the platform fragment manager
        // rather than getSupportFragmentManager; replace stops a restored instance from being
        // stacked under the new one.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.preferences, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes to the parent activity declared for this one, as in the policy screen.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept public static so the system can re-create it on its own after a configuration change.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference hierarchy is inflated here; onActivityCreated only defers to super.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
