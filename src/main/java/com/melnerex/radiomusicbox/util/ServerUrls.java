/*
 * Builds radio-browser API URLs from a server host stored in default shared preferences. It falls
 * back to a fixed host when no context is available.
 */
package com.melnerex.radiomusicbox.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melnerex.radiomusicbox.R;

public class ServerUrls {

    private static String getServerUrl(Context context) {
        // Without a context the preferences cannot be read.
        if (context == null)
            return "https://de1.api.radio-browser.info";

        String serverName = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("radiobrowser_server", context.getString(R.string.radiobrowser_servers_default));
        // The preference holds a bare host name, so the scheme is added here.
        return "https://" + serverName;
    }

    public static String buildApiUrl(Context context, String path) {
        return getServerUrl(context) + "/" + path;
    }
}
