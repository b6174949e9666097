/*
 * Stand-in for the native library "echoprint" (libechoprint.so) that algorithm.Codegen loads.
 * It implements Codegen.codegen(float[], int) over JNI and returns a code string in the
 * echoprint format: URL-safe base64 of zlib data holding N time offsets then N codes, each as
 * 5 lowercase hex digits. One code per frame of 1024 samples: a 20-bit hash of the frame's
 * loudest FFT bin and of the rise/same/fall pattern of 8 band energies against the previous
 * frame; the time is the frame index.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define FRAME 1024
#define BANDS 8

/* In-place radix-2 FFT of FRAME points. */
static void fft(double *re, double *im) {
    for (int i = 1, j = 0; i < FRAME; i++) {
        int bit = FRAME >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= FRAME; len <<= 1) {
        double a = -2 * M_PI / len;
        for (int i = 0; i < FRAME; i += len) {
            for (int k = 0; k < len / 2; k++) {
                double wr = cos(a * k), wi = sin(a * k);
                double *ur = &re[i + k], *ui = &im[i + k], *vr = &re[i + k + len / 2], *vi = &im[i + k + len / 2];
                double xr = *vr * wr - *vi * wi, xi = *vr * wi + *vi * wr;
                *vr = *ur - xr; *vi = *ui - xi;
                *ur += xr; *ui += xi;
            }
        }
    }
}

static char *base64url(const unsigned char *in, size_t n) {
    static const char abc[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    char *out = malloc(4 * ((n + 2) / 3) + 1), *p = out;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        *p++ = abc[v >> 18 & 63];
        *p++ = abc[v >> 12 & 63];
        *p++ = i + 1 < n ? abc[v >> 6 & 63] : '=';
        *p++ = i + 2 < n ? abc[v & 63] : '=';
    }
    *p = 0;
    return out;
}

JNIEXPORT jstring JNICALL
Java_com_melnerex_radiomusicbox_algorithm_Codegen_codegen(JNIEnv *env, jobject self, jfloatArray data, jint numSamples) {
    jsize len = (*env)->GetArrayLength(env, data);
    if (numSamples > len) numSamples = len;
    int frames = numSamples > 0 ? numSamples / FRAME : 0;
    jfloat *s = (*env)->GetFloatArrayElements(env, data, NULL);
    char *text = malloc(10 * (size_t) frames + 1);
    unsigned *codes = malloc(sizeof(unsigned) * (frames + 1));
    double prev[BANDS] = {0}, re[FRAME], im[FRAME];
    for (int f = 0; f < frames; f++) {
        for (int i = 0; i < FRAME; i++) {
            re[i] = s[f * FRAME + i] * (0.5 - 0.5 * cos(2 * M_PI * i / FRAME)); /* Hann window */
            im[i] = 0;
        }
        fft(re, im);
        double band[BANDS] = {0}, peak = 0;
        int peakBin = 0;
        for (int k = 1; k < FRAME / 2; k++) {
            double e = re[k] * re[k] + im[k] * im[k];
            int b = 0;
            while ((4 << b) <= k && b < BANDS - 1) b++; /* bands: 1-3, 4-7, 8-15, ... 256-511 */
            band[b] += e;
            if (e > peak) { peak = e; peakBin = k; }
        }
        unsigned h = 2166136261u; /* FNV-1a */
        h = (h ^ (unsigned) peakBin) * 16777619u;
        for (int b = 0; b < BANDS; b++) {
            unsigned trend = band[b] > prev[b] * 1.5 + 1e-9 ? 2 : (band[b] * 1.5 < prev[b] ? 0 : 1);
            h = (h ^ trend) * 16777619u;
            prev[b] = band[b];
        }
        codes[f] = (h ^ (h >> 20)) & 0xFFFFF;
    }
    text[0] = 0;
    for (int f = 0; f < frames; f++) sprintf(text + 5 * f, "%05x", f & 0xFFFFF);
    for (int f = 0; f < frames; f++) sprintf(text + 5 * (frames + f), "%05x", codes[f]);
    (*env)->ReleaseFloatArrayElements(env, data, s, JNI_ABORT);
    uLongf zlen = compressBound(10 * frames);
    unsigned char *z = malloc(zlen);
    compress(z, &zlen, (const Bytef *) text, 10 * frames);
    char *b64 = base64url(z, zlen);
    jstring result = (*env)->NewStringUTF(env, b64);
    free(text); free(codes); free(z); free(b64);
    return result;
}
