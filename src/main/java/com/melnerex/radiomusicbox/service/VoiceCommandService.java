/*
 * Runs a background service that keeps listening for spoken keywords with a PocketSphinx
 * recognizer and turns them into ad start or stop events on the app's event bus. onStartCommand
 * builds and starts the recognizer once, under the KEYWORD_SEARCH search name. onResult maps a
 * hypothesis to an AdsEvent and then restarts that search so listening continues after each
 * result. onDestroy detaches and shuts down the recognizer and clears the started flag.
 */
package com.melnerex.radiomusicbox.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.AdsEvent;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class VoiceCommandService extends Service implements RecognitionListener {

  private SpeechRecognizer recognizer;

  /**
   * Set only after initRecognizer finishes without an IOException, so a failed setup lets the next
   * start command try again.
   */
  private boolean recognizerStarted = false;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // Guards against repeated startService calls building a second recognizer over the first.
    if (!recognizerStarted) {
      initRecognizer();
    }
    // START_STICKY asks the system to recreate the service after it is killed, and the new
    // instance starts with the flag false, so it builds a recognizer again.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (recognizer != null) {
      // The listener is removed before stopping so that callbacks no longer reach a service that
      // is being torn down.
      recognizer.removeListener(this);
      recognizer.stop();
      recognizer.shutdown();
      recognizer = null;
      recognizerStarted = false;
    }
  }

  private void restartKeywordSearch() {
    // Stopping ends the current search, so startListening begins fresh under the same search name.
    recognizer.stop();
    recognizer.startListening("KEYWORD_SEARCH");
  }

  private void initRecognizer() {
    try {
      Assets assets = new Assets(this);
      // The returned directory is where the bundled models and grammar are copied; every path
      // below is resolved against it.
      File assetDir = assets.syncAssets();
      SpeechRecognizerSetup config = SpeechRecognizerSetup.defaultSetup();
      config.setAcousticModel(new File(assetDir, "models/en-us-ptm"));
      config.setDictionary(new File(assetDir, "models/lm/words.dic"));
      recognizer = config.getRecognizer();
      recognizer.addListener(this);

      // Create keyword-activation search.
      File keywordGrammar = new File(assetDir, "grammar/keywords.gram");
      recognizer.addKeywordSearch("KEYWORD_SEARCH", keywordGrammar);
      recognizer.startListening("KEYWORD_SEARCH");
      // Reached only if every setup step above succeeded.
      recognizerStarted = true;
    } catch (IOException ignored) {
    }
  }

  @Override
  public void onPartialResult(Hypothesis hypothesis) {
  }

  @Override
  public void onResult(Hypothesis hypothesis) {
    // Post the ads event matching the recognized keyword
    if (hypothesis != null) {
      // Both checks match substrings and KIWI is tested first, so a hypothesis containing both
      // words posts only ADS_START.
      if (hypothesis.getHypstr().contains("KIWI")) {
        RadioMusicBox.eventBus.post(AdsEvent.ADS_START);
      } else if (hypothesis.getHypstr().contains("MANGO")) {
        RadioMusicBox.eventBus.post(AdsEvent.ADS_STOP);
      }
      // Listen for keywords again
      if (recognizer != null) {
        restartKeywordSearch();
      }
    }
  }

  @Override
  public void onBeginningOfSpeech() {
  }

  @Override
  public void onEndOfSpeech() {
  }

  @Override
  public void onError(Exception exception) {
    // Errors are ignored
  }

  @Override
  public void onTimeout() {

  }

}
