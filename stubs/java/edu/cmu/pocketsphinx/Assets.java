// Stand-in for edu.cmu.pocketsphinx.Assets (pocketsphinx-android), which no registry here serves:
// copies the app's assets to a folder the recognizer reads files from.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {

    private final AssetManager assets;
    private final File externalDir;

    public Assets(Context context) {
        assets = context.getAssets();
        externalDir = new File(context.getFilesDir(), "sync");
    }

    /**
     * Copies every asset, keeping its path, into the folder and returns the folder.
     */
    public File syncAssets() throws IOException {
        // Copies every asset on each call, into internal storage; the library copies only the
        // changed files named in its asset list, under external storage.
        copy("");
        return externalDir;
    }

    /**
     * A path with entries is a folder; one without is a file.
     */
    private void copy(String path) throws IOException {
        String[] entries = assets.list(path);
        if (entries != null && entries.length > 0) {
            for (String entry : entries) {
                copy(path.isEmpty() ? entry : path + "/" + entry);
            }
            return;
        }
        File target = new File(externalDir, path);
        target.getParentFile().mkdirs();
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
