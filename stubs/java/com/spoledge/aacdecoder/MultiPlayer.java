// Stand-in for com.spoledge.aacdecoder.MultiPlayer (aacdecoder-android), which no registry here
// serves. It decodes no AAC or MP3: it plays 16-bit PCM WAV from an http(s) URL or a file path.
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Plays one stream on its own thread: reads the WAV header, writes the samples to an AudioTrack
 * block by block and reports through the PlayerCallback.
 */
@SuppressWarnings("deprecation")
public class MultiPlayer {

    private static final int BLOCK_SAMPLES = 2048;
    private static final int SPECTRUM_SIZE = 256;
    private static final double[] COS = new double[SPECTRUM_SIZE];
    private static final double[] SIN = new double[SPECTRUM_SIZE];

    static {
        for (int i = 0; i < SPECTRUM_SIZE; i++) {
            COS[i] = Math.cos(2 * Math.PI * i / SPECTRUM_SIZE);
            SIN[i] = Math.sin(2 * Math.PI * i / SPECTRUM_SIZE);
        }
    }

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private final int decodeBufferCapacityMs;
    private volatile boolean stopped;
    private Thread thread;

    /**
     * @param audioBufferCapacityMs  how much audio the AudioTrack holds
     * @param decodeBufferCapacityMs how much audio is read ahead from the stream
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    public void playAsync(String url) {
        thread = new Thread(() -> play(url), "MultiPlayer");
        thread.start();
    }

    /**
     * Ends the play loop; the thread releases the track and calls playerStopped.
     */
    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void play(String url) {
        AudioTrack track = null;
        try (InputStream raw = open(url)) {
            DataInputStream in = new DataInputStream(raw);
            if (!"RIFF".equals(readId(in))) {
                throw new IOException("Not a RIFF stream: " + url);
            }
            readInt(in);
            if (!"WAVE".equals(readId(in))) {
                throw new IOException("Not a WAVE stream: " + url);
            }
            int channels = 0;
            int sampleRate = 0;
            long dataLength;
            while (true) {
                String id = readId(in);
                long size = readInt(in) & 0xFFFFFFFFL;
                if (id.equals("data")) {
                    dataLength = size;
                    break;
                }
                if (id.equals("fmt ")) {
                    int format = readShort(in);
                    channels = readShort(in);
                    sampleRate = readInt(in);
                    in.skipBytes(6);
                    int bits = readShort(in);
                    if (format != 1 || bits != 16 || (channels != 1 && channels != 2)) {
                        throw new IOException("Not 16-bit PCM mono or stereo: " + url);
                    }
                    size -= 16;
                }
                in.readFully(new byte[(int) (size + (size & 1))]);
            }
            if (sampleRate == 0) {
                throw new IOException("No fmt chunk before the data: " + url);
            }
            // A live stream gives 0 or 0xFFFFFFFF: it lasts until the stream ends.
            boolean endless = dataLength == 0 || dataLength == 0xFFFFFFFFL;

            int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int bufferSize = Math.max(
                    AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                    msToBytes(audioBufferCapacityMs, sampleRate, channels));
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            callback.playerAudioTrackCreated(track);
            track.play();
            callback.playerStarted();

            byte[] bytes = new byte[BLOCK_SAMPLES * 2];
            long framesWritten = 0;
            while (!stopped && (endless || dataLength > 0)) {
                int want = endless ? bytes.length : (int) Math.min(bytes.length, dataLength);
                int got = readBlock(in, bytes, want);
                // Whole frames only: a torn last frame is dropped.
                int n = got / (2 * channels) * channels;
                if (n == 0) {
                    break;
                }
                dataLength -= got;
                short[] samples = new short[n];
                ByteBuffer.wrap(bytes, 0, n * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                track.write(samples, 0, n);
                framesWritten += n / channels;
                long bufferedFrames = framesWritten - (track.getPlaybackHeadPosition() & 0xFFFFFFFFL);
                callback.playerPCMFeedBuffer(true, (int) (bufferedFrames * 1000 / sampleRate), audioBufferCapacityMs);
                callback.playerSample(samples, n);
                double[] spectrum = spectrum(samples, n, channels);
                callback.playerSample(spectrum, spectrum.length);
                if (got < want) {
                    break;
                }
            }
        } catch (Exception e) {
            if (!stopped) {
                callback.playerException(e);
            }
        } finally {
            if (track != null) {
                track.release();
            }
            // Always reports perf as 0; the library passes how much faster than playback the
            // decoding ran, in percent.
            callback.playerStopped(0);
        }
    }

    /**
     * http and https through URLConnection, anything else as a file path.
     */
    private InputStream open(String url) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url);
        }
        // Read-ahead of decodeBufferCapacityMs at CD quality, as the rate is not known yet.
        return new BufferedInputStream(in, Math.max(8192, msToBytes(decodeBufferCapacityMs, 44100, 2)));
    }

    private static int msToBytes(int ms, int sampleRate, int channels) {
        return (int) ((long) ms * sampleRate / 1000) * channels * 2;
    }

    /**
     * Reads up to want bytes; fewer only at the end of the stream.
     */
    private static int readBlock(InputStream in, byte[] bytes, int want) throws IOException {
        int got = 0;
        while (got < want) {
            int n = in.read(bytes, got, want - got);
            if (n < 0) {
                break;
            }
            got += n;
        }
        return got;
    }

    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShort(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    /**
     * Magnitudes (0..1 for a full-scale tone) of a plain DFT over the block's first
     * SPECTRUM_SIZE frames of its first channel, zero-padded; SPECTRUM_SIZE / 2 values.
     */
    private static double[] spectrum(short[] samples, int n, int channels) {
        int frames = Math.min(SPECTRUM_SIZE, n / channels);
        double[] magnitudes = new double[SPECTRUM_SIZE / 2];
        for (int k = 0; k < magnitudes.length; k++) {
            double re = 0;
            double im = 0;
            for (int i = 0; i < frames; i++) {
                double x = samples[i * channels] / 32768.0;
                int t = k * i % SPECTRUM_SIZE;
                re += x * COS[t];
                im -= x * SIN[t];
            }
            magnitudes[k] = Math.sqrt(re * re + im * im) * 2 / SPECTRUM_SIZE;
        }
        return magnitudes;
    }
}
