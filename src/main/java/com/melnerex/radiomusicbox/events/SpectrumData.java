/*
 * Pairs a double array with a length; the array reference is final, but its contents and the
 * length may change.
 */
package com.melnerex.radiomusicbox.events;

public class SpectrumData {
    public final double[] samples;
    public int length;

    public SpectrumData(double[] samples, int length) {
        this.samples = samples;
        this.length = length;
    }

}
