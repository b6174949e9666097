// Stand-in for edu.cmu.pocketsphinx.Hypothesis (pocketsphinx-android), which no registry here
// serves: the recognized text.
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
