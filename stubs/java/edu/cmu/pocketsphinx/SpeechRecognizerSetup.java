// Stand-in for edu.cmu.pocketsphinx.SpeechRecognizerSetup (pocketsphinx-android), which no
// registry here serves: builds the stand-in SpeechRecognizer.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {

    private File dictionary;

    private SpeechRecognizerSetup() {
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    /**
     * The stand-in has no acoustic model to load, so the folder is not read.
     */
    public SpeechRecognizerSetup setAcousticModel(File model) {
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    /**
     * Fails as the engine does when its dictionary cannot be read.
     */
    public SpeechRecognizer getRecognizer() throws IOException {
        if (dictionary == null || !dictionary.isFile()) {
            throw new IOException("Dictionary not found: " + dictionary);
        }
        return new SpeechRecognizer();
    }
}
