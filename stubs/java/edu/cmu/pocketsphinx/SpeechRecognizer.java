// Stand-in for edu.cmu.pocketsphinx.SpeechRecognizer (pocketsphinx-android), which no registry
// here serves. It has no microphone: what is "heard" is given to hear(String).
package edu.cmu.pocketsphinx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keyword spotting over given text: a started search reports the first of its keyphrases heard as
 * a result to the listeners, then stops until it is started again.
 */
public class SpeechRecognizer {

    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, List<String>> keywordSearches = new HashMap<>();
    private String activeSearch;

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecognitionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads a keyword file: one keyphrase a line, the text before the first '/' (e.g. "KIWI /1e-1/").
     */
    public void addKeywordSearch(String name, File file) throws IOException {
        List<String> keyphrases = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int slash = line.indexOf('/');
                String keyphrase = (slash < 0 ? line : line.substring(0, slash)).trim();
                if (!keyphrase.isEmpty()) {
                    keyphrases.add(keyphrase);
                }
            }
        }
        keywordSearches.put(name, keyphrases);
    }

    public void startListening(String searchName) {
        activeSearch = searchName;
    }

    /**
     * Stops silently here; the library's stop ends decoding and delivers the final hypothesis to
     * onResult.
     */
    public void stop() {
        activeSearch = null;
    }

    public void shutdown() {
        activeSearch = null;
        listeners.clear();
    }

    /**
     * What the microphone would hear. While a search is started, the keyphrase heard first
     * (case-insensitive) is reported through onResult on this thread, and the search stops.
     */
    public void hear(String spoken) {
        List<String> keyphrases = activeSearch == null ? null : keywordSearches.get(activeSearch);
        if (keyphrases == null) {
            return;
        }
        String text = spoken.toUpperCase(Locale.ROOT);
        String heard = null;
        int heardAt = Integer.MAX_VALUE;
        for (String keyphrase : keyphrases) {
            int at = text.indexOf(keyphrase.toUpperCase(Locale.ROOT));
            if (at >= 0 && at < heardAt) {
                heard = keyphrase;
                heardAt = at;
            }
        }
        if (heard == null) {
            return;
        }
        activeSearch = null;
        Hypothesis hypothesis = new Hypothesis(heard);
        // A spotted keyphrase goes straight to onResult on the calling thread; the library reports
        // it through onPartialResult while listening, posted to the main thread.
        for (RecognitionListener listener : new ArrayList<>(listeners)) {
            listener.onResult(hypothesis);
        }
    }
}
