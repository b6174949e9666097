/*
 * Keeps one 512 by 256 bitmap, made in onCreateView, and redraws it from every SpectrumData posted
 * while the fragment is resumed. Registering in onResume and unregistering in onPause keeps events
 * away once it is paused. Each redraw clears the bitmap to black and draws one bar per value in
 * the paint's color.
 */
package com.melnerex.radiomusicbox.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.SpectrumData;

import org.greenrobot.eventbus.Subscribe;

/**
 * Draws the spectrum values received over the event bus as vertical bars.
 */
public class SpectrumFragment extends Fragment {

    private static final int WIDTH = 512;
    private static final int HEIGHT = 256;

    private final Paint paint = new Paint();
    private ImageView spectrumView;
    private Bitmap bitmap;

    public SpectrumFragment() {
    }

    /**
     * Draws the first length values, bar heights scaled to the largest of them.
     */
    @Subscribe
    public void handleSpectrumData(SpectrumData data) {
        // The smaller of the two lengths is used, so a length past the array end cannot index out
        // of range.
        int length = Math.min(data.length, data.samples.length);
        double max = 0;
        for (int i = 0; i < length; i++) {
            max = Math.max(max, data.samples[i]);
        }

        bitmap.eraseColor(Color.BLACK);
        // With no values, or a largest value of 0, the scaling would divide by zero, so only the
        // black background shows.
        if (length > 0 && max > 0) {
            Canvas canvas = new Canvas(bitmap);
            // Example: 4 values give bars 128 pixels wide, and the largest value reaches the full
            // 256 pixels.
            float barWidth = (float) WIDTH / length;
            for (int i = 0; i < length; i++) {
                float barHeight = (float) (data.samples[i] / max * HEIGHT);
                canvas.drawRect(i * barWidth, HEIGHT - barHeight, (i + 1) * barWidth, HEIGHT, paint);
            }
        }
        spectrumView.setImageBitmap(bitmap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_spectrum, container, false);

        spectrumView = v.findViewById(R.id.spectrum_view);
        bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        paint.setColor(Color.parseColor("#075ED0"));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioMusicBox.eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        RadioMusicBox.eventBus.unregister(this);
    }
}
