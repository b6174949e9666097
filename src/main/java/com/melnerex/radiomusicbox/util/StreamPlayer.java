/*
 * Plays a station stream through an aacdecoder MultiPlayer and republishes its callbacks as
 * event-bus events. Callbacks arrive on decoder threads, and each one posts its work to the
 * Handler created with this object. BUFFERING is posted when play starts and DONE once the decoder
 * creates its audio track. When the hosting RadioPlayerService has deep learning enabled, PCM
 * blocks are gathered into a buffer of ten times the sample rate and fingerprinted by Codegen on a
 * new thread, with the result posted as a UrlEvent.
 */
package com.melnerex.radiomusicbox.util;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.algorithm.Codegen;
import com.melnerex.radiomusicbox.events.AudioChunk;
import com.melnerex.radiomusicbox.events.BufferState;
import com.melnerex.radiomusicbox.events.PositionEvent;
import com.melnerex.radiomusicbox.events.SpectrumData;
import com.melnerex.radiomusicbox.events.TitleEvent;
import com.melnerex.radiomusicbox.events.UrlEvent;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.service.RadioPlayerService;

@SuppressWarnings("deprecation")
public class StreamPlayer implements PlayerCallback {

    private static final String TAG = StreamPlayer.class.getSimpleName();
    private Context context;
    private Codegen codegen;
    private Station station;
    private MultiPlayer player;
    private AudioTrack audioTrack;
    private short[] sampleBuffer;
    private boolean playing;
    private int bufferIndex;
    private Handler handler;

    public StreamPlayer(Context context) {
        codegen = new Codegen();
        handler = new Handler();
        this.context = context;
        resetState();
    }

    private void resetState() {
    }

    private void startPlayer() {
        // Stopping first leaves at most one decoder running.
        stopPlayer();
        if (station != null) {
            if (station.url.indexOf(':') > 0) {
                player = new MultiPlayer(this, 2000 / 8, 800 / 8);
            } else {
                player = new MultiPlayer(this, 8000 / 16, 3200 / 16);
            }
            // Decoding starts without blocking, and the callbacks below report progress from the
            // decoder side.
            player.playAsync(station.url);
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    public void stop() {
        stopPlayer();
    }

    public void play() {
        // A station must be set, or play throws before posting BUFFERING.
        if (station == null) {
            throw new IllegalStateException("Select a Station before playing");
        }
        // Paired with the DONE posted in playerAudioTrackCreated.
        RadioMusicBox.eventBus.post(BufferState.BUFFERING);
        startPlayer();
    }

    public void restart() {
        resetState();
        // Setting the same station changes nothing; play then stops the old decoder and starts a
        // new one.
        setStation(station);
        play();
    }

    public void setVolume(float gain) {
        // Volume changes before the decoder creates its audio track are ignored.
        if (audioTrack != null) {
            audioTrack.setStereoVolume(gain, gain);
        }
    }

    @Override
    public void playerAudioTrackCreated(final AudioTrack at) {
        this.audioTrack = at;
        // The buffer holds ten times the sample rate in samples, for example 441,000 at 44,100 Hz,
        // and a new track restarts collection from zero.
        sampleBuffer = new short[at.getSampleRate() * 10];
        bufferIndex = 0;
        handler.post(() -> {
            RadioMusicBox.eventBus.post(new PositionEvent(at.getSampleRate()));
            RadioMusicBox.eventBus.post(BufferState.DONE);
        });
    }

    @Override
    public void playerException(Throwable t) {
        handler.post(() -> {
            RadioMusicBox.eventBus.post(new TitleEvent(context.getString(R.string.media_error) + ": " + t.getMessage()));
            // playing is written only by posts to this handler, so reading it here sees a
            // consistent value.
            if (playing) {
                playerStopped(0);
            }
        });
    }

    @Override
    public void playerMetadata(final String key, final String value) {
        handler.post(() -> {
        });
    }

    @Override
    public void playerPCMFeedBuffer(final boolean isPlaying, final int audioBufferSizeMs, final int audioBufferCapacityMs) {
        handler.post(() -> {
        });
    }

    @Override
    public void playerSample(double[] sample, int count) {
        handler.post(() -> {
            // Double-precision blocks are forwarded unchanged as spectrum data.
            RadioMusicBox.eventBus.post(new SpectrumData(sample, count));
        });
    }

    @Override
    public void playerSample(final short[] sample, final int count) {
        // The context must be a RadioPlayerService, or this cast throws on every sample block.
        if (((RadioPlayerService) context).isDeepLearningEnabled()) {
            // Collect about ten seconds of audio, then fingerprint it on a worker thread.
            if (bufferIndex + count < sampleBuffer.length) {
                System.arraycopy(sample, 0, sampleBuffer, bufferIndex, count);
            }
            // A block that would not fit is counted but not copied, so bufferIndex - count is
            // the number stored. E.g. length 100, index 96, count 8: nothing copied, index 104,
            // chunk 96.
            bufferIndex += count;
            if (bufferIndex >= sampleBuffer.length) {
                // The chunk leaves out the last block, which was counted but never copied.
                final short[] chunk = new short[bufferIndex - count];
                System.arraycopy(sampleBuffer, 0, chunk, 0, chunk.length);
                // The counter is reset before the worker starts, so new samples fill the buffer
                // while the separate chunk array is fingerprinted.
                bufferIndex = 0;
                // Each full buffer gets its own thread, so fingerprinting never blocks the decoder
                // callback.
                new Thread(() -> {
                    try {
                        final String fingerprint = codegen.generateFingerprint(chunk, chunk.length);
                        handler.post(() -> {
                            RadioMusicBox.eventBus.post(new UrlEvent(fingerprint));
                        });
                    } catch (Exception e) {
                        // A failed fingerprint is only logged and no event is posted.
                        Log.e(TAG, "Exception ", e);
                    }
                }, "codegen").start();
            }
        }
        handler.post(() -> {
            // Every block is forwarded, whether or not fingerprinting is enabled.
            RadioMusicBox.eventBus.post(new AudioChunk(sample, count));
        });
    }

    @Override
    public void playerStarted() {
        // Both playing flags are set on the handler thread, the same thread that reads them in
        // playerException.
        handler.post(() -> playing = true);
    }

    @Override
    public void playerStopped(final int perf) {
        handler.post(() -> playing = false);
    }

    public void release() {
        stopPlayer();
    }

    public void setStation(Station station) {
        // Only stores the station, which takes effect on the next play or restart.
        this.station = station;
    }
}
