/*
 * Small helpers that apply the app theme and set a root layout's background to the window colour
 * or a list item's background to transparent. applyTheme(Activity) only takes effect for views
 * inflated after it, so it has to run before the content view is set.
 */
package com.melnerex.radiomusicbox.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melnerex.radiomusicbox.R;

/**
 * The app's theme and plain backgrounds.
 */
public class ThemeUtils {

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void setupRootLayout(CoordinatorLayout layout) {
        layout.setBackgroundResource(R.color.window_background);
    }

    public static void resetItemBackground(View view) {
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    public static void applyTheme(LinearLayout layout) {
        layout.setBackgroundResource(R.color.window_background);
    }
}
