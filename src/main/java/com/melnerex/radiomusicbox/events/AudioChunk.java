package com.melnerex.radiomusicbox.events;

// chunk of audio samples with its length

public class AudioChunk {
    public final short[] samples;
    /**
     * Number of samples to use from the array; mutable, unlike the array reference.
     */
    public int length;

    public AudioChunk(short[] samples, int length) {
        this.samples = samples;
        this.length = length;
    }
}
