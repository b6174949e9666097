// Stand-in for edu.cmu.pocketsphinx.RecognitionListener (pocketsphinx-android), which no registry
// here serves.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
