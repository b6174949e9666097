/*
 * Polls the current station's stream URL for ICY metadata every five seconds on one background
 * scheduler thread and hands each result to a Handler bound to the thread that built the poller,
 * which posts it on the app event bus. setSource must run before startPolling, which throws
 * otherwise. Each result carries the URL it was fetched for, so results for an earlier station, or
 * ones arriving after stopPolling, are dropped on the handler thread.
 */
package com.melnerex.radiomusicbox.metadata;

import android.os.Handler;

import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.IcyMetadata;
import com.melnerex.radiomusicbox.model.Station;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MetadataPoller {
    private boolean stopped = true;
    private Handler handler;
    private ScheduledExecutorService scheduler;
    private Station station;
    private Future<?> pollFuture;
    private Runnable pollTask;
    private IcyMetadata currentMetadata;

    public MetadataPoller() {
        handler = new Handler();
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Runs on the handler thread, which is where stopped and station are compared, so the drop
     * check sees the latest setSource and stopPolling.
     */
    private void publishMetadata(final Map<String, String> metadata, final String contextUrl) {
        handler.post(() -> {
            IcyMetadata m = new IcyMetadata(metadata);
            if (!stopped && station.url.equals(contextUrl)) {
                // A titled result is posted only when it differs from the last one posted, while
                // an untitled result is posted every time.
                if ((m.getStreamTitle() != null && !m.equals(currentMetadata)) || m.getStreamTitle() == null) {
                    RadioMusicBox.eventBus.post(m);
                    currentMetadata = m;
                }
            }
        });
    }

    public void startPolling() {
        stopped = false;
        if (pollFuture != null) {
            // Cancelling first keeps a single schedule alive, so two loops never poll at once.
            pollFuture.cancel(true);
        }
        if (pollTask == null) {
            throw new IllegalStateException("Source has not been set.");
        }
        // The first poll runs at once, and each later poll starts 5000 ms after the previous one
        // finishes.
        pollFuture = scheduler.scheduleWithFixedDelay(pollTask, 0, 5000, TimeUnit.MILLISECONDS);
    }

    public void stopPolling() {
        stopped = true;
        if (pollFuture != null) {
            pollFuture.cancel(true);
        }
    }

    public void setSource(final Station station) {
        this.station = station;
        this.currentMetadata = null;
        if (pollFuture != null) {
            pollFuture.cancel(true);
        }
        pollTask = () -> {
            Map<String, String> metadata = null;
            try {
                // Fetch failures are swallowed, and the next scheduled run simply tries again.
                metadata = MetadataReader.fetchMetadata(new URL(station.url));
            } catch (MetadataError | IOException ignored) {
            }
            // cancel(true) interrupts the worker, so a fetch that completes after a cancel is not
            // published.
            if (metadata != null && !Thread.currentThread().isInterrupted()) {
                // The URL comes from the lambda's captured station, not the field, so it tags the
                // result with the station this task was built for.
                publishMetadata(metadata, station.url);
            }
        };
        if (!stopped) {
            pollFuture = scheduler.scheduleWithFixedDelay(pollTask, 0, 5000, TimeUnit.MILLISECONDS);
        }
    }
}
