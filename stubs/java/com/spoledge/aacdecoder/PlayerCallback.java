// Stand-in for com.spoledge.aacdecoder.PlayerCallback (aacdecoder-android), which no registry here
// serves: what MultiPlayer reports, called on its own thread.
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int perf);

    void playerException(Throwable t);

    void playerMetadata(String key, String value);

    void playerAudioTrackCreated(AudioTrack audioTrack);

    /**
     * One block of 16-bit PCM as written to the track (interleaved channels), n samples.
     */
    void playerSample(short[] sample, int n);

    /**
     * The magnitudes of that block's spectrum, n values from 0 Hz up to half the sample rate.
     */
    void playerSample(double[] spectrum, int n);
}
