/*
 * Shows the privacy policy bundled in the app's assets in a WebView, beneath a toolbar with white
 * title text and an up arrow. Pressing the arrow returns to this activity's parent within the same
 * task.
 */
package com.melnerex.radiomusicbox.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.util.ThemeUtils;

public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        WebView mWebView= findViewById(R.id.privacyPolicy);
        mWebView.loadUrl("file:///android_asset/privacy-policy.html");

        ActionBar actionBar = getSupportActionBar();
        // The up arrow is enabled only if the toolbar actually became the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes to the parent activity declared for this one rather than just popping the back
            // stack.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
