/*
 * Scales 16-bit PCM samples into floats by Short.MAX_VALUE and passes them to the native codegen
 * routine from the echoprint library.
 */
package com.melnerex.radiomusicbox.algorithm;

public class Codegen {

    static
    {
        System.loadLibrary("echoprint");
    }

    public String generateFingerprint(short[] data, int numSamples)
    {
        float[] floatData = new float[numSamples];

        for(int i = 0; i < numSamples; i++)
        {
            // For example, 16384 becomes about 0.5, while -32768 gives slightly below -1.
            floatData[i] = data[i] / (float) Short.MAX_VALUE;
        }

        return codegen(floatData, numSamples);
    }

    native String codegen(float[] data, int start_offset);
}
