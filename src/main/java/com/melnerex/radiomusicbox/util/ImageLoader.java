/*
 * Decodes images from http(s) URLs or local file paths on a small shared thread pool and hands the
 * bitmap to the main thread for display. dpToPx converts density-independent sizes to pixels.
 */
package com.melnerex.radiomusicbox.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into views off the main thread.
 */
public class ImageLoader {

    /**
     * Shared by all calls, so at most two images load at once and further requests wait in the
     * pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Loads the image at url (http/https or a file path) and sets it on the main thread. A null or
     * empty url, or a failed load, leaves the view as it is.
     */
    public static void loadImage(Context context, ImageView imageView, String url) {
        if (url == null || url.isEmpty())
            return;

        // The view reference is captured and used when the decode finishes, which may be well
        // after this call returns.
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // try-with-resources closes the connection's stream even when decoding throws.
                    try (InputStream in = new URL(url).openConnection().getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else {
                    // Any other string is read as a file path; a missing or undecodable file gives
                    // null, and the view is left unchanged.
                    bitmap = BitmapFactory.decodeFile(url);
                }
            } catch (Exception e) {
                // Leaves the view unchanged.
            }

            final Bitmap result = bitmap;
            if (result != null) {
                // Views may only be changed on the main thread, so the bitmap is posted to the
                // main looper instead of being set on the worker.
                new Handler(Looper.getMainLooper()).post(() -> imageView.setImageBitmap(result));
            }
        });
    }

    /**
     * Uses the system display density, for example 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
