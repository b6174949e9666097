/*
 * Runs radio playback as an Android background service, driven mostly by events on the shared
 * RadioMusicBox event bus. onStartCommand sets up the Wi-Fi lock, audio manager, media session,
 * broadcast receiver, notification, stream player and metadata poller once. It then registers with
 * the bus and restores the saved station and playback state, and onDestroy releases all of it.
 * Playback commands, volume changes and audio focus changes share a few flags that decide whether
 * a paused stream resumes, or a ducked volume is restored, when focus returns. Ad detection here,
 * from stream metadata or from beat comparison, posts ADS_START and ADS_STOP, which the ad handler
 * turns into muting, a station switch or a switch to a stored media file, according to
 * preferences.
 */
package com.melnerex.radiomusicbox.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.AdsEvent;
import com.melnerex.radiomusicbox.events.AudioFocusChange;
import com.melnerex.radiomusicbox.events.UrlEvent;
import com.melnerex.radiomusicbox.events.EmptyEvent;
import com.melnerex.radiomusicbox.events.PlaceholderEvent;
import com.melnerex.radiomusicbox.events.IcyMetadata;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.TitleEvent;
import com.melnerex.radiomusicbox.events.StationSelected;
import com.melnerex.radiomusicbox.events.MessageEvent;
import com.melnerex.radiomusicbox.events.VolumeEvent;
import com.melnerex.radiomusicbox.events.FilterEvent;
import com.melnerex.radiomusicbox.event.adapter.BroadcastToEventAdapter;
import com.melnerex.radiomusicbox.event.adapter.AudioFocusListener;
import com.melnerex.radiomusicbox.event.adapter.MediaSessionCallback;
import com.melnerex.radiomusicbox.media.MediaFile;
import com.melnerex.radiomusicbox.util.MediaNotification;
import com.melnerex.radiomusicbox.util.StreamPlayer;
import com.melnerex.radiomusicbox.metadata.MetadataPoller;
import com.melnerex.radiomusicbox.analysis.BeatAnalyzer;
import com.melnerex.radiomusicbox.model.Station;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service is not bindable. It is started by start commands, ended through stopSelf, and kept
 * in the foreground only while a PLAY has been granted audio focus.
 */
public class RadioPlayerService extends Service {
    public static final String TAG = RadioPlayerService.class.getSimpleName();
    public static final String STATION_TAG = Station.class.getSimpleName();

    /**
     * These are created in onStartCommand, so every handler relies on the service having been
     * started first.
     */
    private StreamPlayer playerController;
    private MediaNotification playbackNotifier;
    private MetadataPoller metadataPoller;
    private AudioFocusListener audioFocusListener;
    private BroadcastToEventAdapter noisyReceiver;
    private AudioManager audioManager;

    /**
     * Besides routing media buttons, a non-null session marks that the one-time setup in
     * onStartCommand has already run.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Held from setup until onDestroy so the Wi-Fi radio stays awake while streaming.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Set when a transient focus loss pauses playback that was playing, so that AUDIOFOCUS_GAIN
     * posts PLAY. Any PlayerCommand not caused by a focus change clears it.
     */
    private boolean resumeOnFocusGain;
    /**
     * True while the volume is lowered for a duckable focus loss. A user VolumeEvent clears it, so
     * regaining focus does not override the volume the user picked.
     */
    private boolean volumeDucked;
    /**
     * One-shot handshake: a focus change sets this just before posting its own VolumeEvent or
     * PAUSE. The receiving handler consumes it and keeps volumeDucked or resumeOnFocusGain instead
     * of clearing them.
     */
    private boolean focusLossPending;
    /**
     * Stream volume read from AudioManager at setup and again on each duckable focus loss. It is
     * restored on focus gain and on ADS_STOP in Mute mode.
     */
    private float savedVolume;

    /**
     * Makes repeated ADS_START or ADS_STOP events no-ops; PAUSE also clears it.
     */
    private boolean adsActive;

    /**
     * Detection paths read from preferences at setup and on FILTER_CHANGED. The ad handler checks
     * them in the order metadata, voice, deep learning, and only the first true one reacts.
     */
    private boolean metadataEnabled;
    private boolean voiceEnabled;
    private boolean deepLearningEnabled;
    private boolean deepLearningRecognize;
    private boolean deepLearningAutomatic;

    /**
     * Counts consecutive metadata events without a stream title. It is reset when a title with
     * exactly two parts is stored.
     */
    private int metadataMatchCount;

    /**
     * What ADS_START does to playback; ADS_STOP reverses it in the matching way.
     */
    private enum AdsBehavior { Mute, SwitchStation, MyMusic };

    private AdsBehavior adsBehavior = AdsBehavior.Mute;
    /**
     * Station that was playing when MyMusic replaced it. Only that path sets it, and it is cleared
     * after ADS_STOP switches back.
     */
    private Station stationBeforeAds;

    /**
     * Returning null means clients cannot bind and can only start the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The value "1" and any unknown value map to Mute, "2" to SwitchStation and "3" to MyMusic.
     */
    private void loadAdsBehavior() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String behavior = prefs.getString("ads_behavior", "1");

        switch (behavior) {
            case "1" :
            default :
                adsBehavior = AdsBehavior.Mute;
                break;
            case "2" :
                adsBehavior = AdsBehavior.SwitchStation;
                break;
            case "3" :
                adsBehavior = AdsBehavior.MyMusic;
                break;
        }
    }

    /**
     * Missing preferences default to false; with nothing saved, ADS_START only sets adsActive.
     */
    private void loadAlgorithmFlags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        metadataEnabled = prefs.getBoolean("algo_metadata", false);
        voiceEnabled = prefs.getBoolean("algo_voice", false);
        deepLearningEnabled = prefs.getBoolean("algo_deeplearning", false);
        deepLearningRecognize = prefs.getBoolean("algo_deeplearning_recognize", false);
        deepLearningAutomatic = prefs.getBoolean("algo_deeplearning_automatic", false);
    }

    /**
     * If the audio service is unavailable, savedVolume stays 0.
     */
    private void initAudio() {
        audioFocusListener = new AudioFocusListener();
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * One receiver handles the noisy-audio broadcast and the three notification actions; onDestroy
     * unregisters it.
     */
    private void registerNoisyReceiver() {
        noisyReceiver = new BroadcastToEventAdapter();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_DISMISS");
        intentFilter.addAction("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_PLAY");
        intentFilter.addAction("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_PAUSE");
        registerReceiver(noisyReceiver, intentFilter);
    }

    /**
     * The session starts active in STOPPED state and advertises play, pause, play/pause and
     * play-from-media-id. MediaSessionCallback receives the transport controls.
     */
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(this, RadioPlayerService.class);

        PendingIntent mediaButtonReceiverIntent = PendingIntent.getBroadcast(this,
                0,
                new Intent(Intent.ACTION_MEDIA_BUTTON),
                PendingIntent.FLAG_UPDATE_CURRENT);

        mediaSession = new MediaSessionCompat(this, "com.melnerex.radiomusicbox",
                mediaButtonReceiver, mediaButtonReceiverIntent);
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE)
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f, SystemClock.elapsedRealtime())
                .build();
        mediaSession.setPlaybackState(state);

        mediaSession.setCallback(new MediaSessionCallback());
    }

    /**
     * Calls the station and playback handlers directly rather than through the bus, so the restore
     * happens before onStartCommand returns. Without a saved station the service asks to stop
     * itself, but the rest of onStartCommand still runs.
     */
    private void restoreSelectedStation() {
        Station restoredStation = RadioMusicBox.radioDatabase.selectedStation;
        if (restoredStation == null) {
            stopSelf();
            return;
        }

        handleSelectStationEvent(new StationSelected(restoredStation));
        PlayerCommand restoredPlaybackState = RadioMusicBox.radioDatabase.playbackState;
        handlePlaybackEvent(restoredPlaybackState);
    }

    /**
     * WIFI_MODE_FULL is deprecated on newer API levels, hence the suppression. The lock is created
     * and acquired once here and released in onDestroy.
     */
    @SuppressWarnings("deprecation")
    private void acquireWifiLock() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.melnerex.radiomusicbox");
        wifiLock.acquire();
    }

    public boolean isDeepLearningEnabled() {
        return deepLearningEnabled;
    }

    /**
     * If a duck just posted this event, focusLossPending is consumed and volumeDucked stays true.
     * Any other VolumeEvent clears volumeDucked, so a later focus gain does not reset the user's
     * volume.
     */
    @Subscribe
    public void handleAdjustVolumeEvent(VolumeEvent event) {
        if (focusLossPending) {
            focusLossPending = false;
        } else {
            volumeDucked = false;
        }

        playerController.setVolume(event.volume);
    }

    /**
     * Preferences are reread on every ads event, so a changed ads_behavior applies from the next
     * ADS_START or ADS_STOP.
     */
    @Subscribe
    public void handleAdsBlockEvent(AdsEvent event) {
        loadAdsBehavior();

        // Acts only on the change from no ads to ads; a repeated ADS_START while adsActive is true
        // is ignored.
        if (event == AdsEvent.ADS_START && !adsActive) {
            adsActive = true;
            if (metadataEnabled) {
                switch(adsBehavior) {
                    case Mute :
                    default :
                        // Metadata detection silences the stream completely.
                        playerController.setVolume(0.0f);
                        break;
                    case SwitchStation :
                        // Switches by posting bus events rather than calling handlers. With no
                        // next station, adsActive stays true and playback is unchanged.
                        Station nextStation = RadioMusicBox.radioDatabase.getNextStation(RadioMusicBox.radioDatabase.selectedStation);
                        if (nextStation != null) {
                            RadioMusicBox.eventBus.post(new StationSelected(nextStation));
                            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                        }
                        break;
                    case MyMusic :
                        Station playlistStation = null;
                        // Takes the first media file whose name and url match a known station
                        // through findMatchingStation; later files are not checked.
                        for (MediaFile mediaFile : RadioMusicBox.radioDatabase.getMediaFiles()) {
                            Station playlistEntry = new Station();
                            playlistEntry.name = mediaFile.getName();
                            playlistEntry.url = mediaFile.getUrl();
                            if ((playlistStation = RadioMusicBox.radioDatabase.findMatchingStation(playlistEntry)) != null) {
                                break;
                            }
                        }
                        if (playlistStation != null) {
                            Log.d(TAG, "filter mode myMusic with file in playlist : " + playlistStation.name);
                            Log.d(TAG, "                                          : " + playlistStation.url);
                            // Remembered so that ADS_STOP can switch back to this station.
                            stationBeforeAds = RadioMusicBox.radioDatabase.selectedStation;
                            RadioMusicBox.eventBus.post(new StationSelected(playlistStation));
                            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                        } else {
                            Log.d(TAG, "filter mode myMusic no file in playlist");
                            // With no usable file, ads end at once and a MessageEvent reports it.
                            // Because adsActive is already true, that ADS_STOP runs the stop
                            // branch, which finds stationBeforeAds null and switches nothing.
                            RadioMusicBox.eventBus.post(AdsEvent.ADS_STOP);
                            RadioMusicBox.eventBus.post(new MessageEvent(getString(R.string.filter_error)));
                        }
                        break;
                }
            } else if (voiceEnabled) {
                switch(adsBehavior) {
                    case Mute :
                    default :
                        // Voice detection leaves the stream faintly audible at 0.1 instead of
                        // silencing it.
                        playerController.setVolume(0.1f);
                        break;
                    case SwitchStation :
                        Station nextStation = RadioMusicBox.radioDatabase.getNextStation(RadioMusicBox.radioDatabase.selectedStation);
                        if (nextStation != null) {
                            RadioMusicBox.eventBus.post(new StationSelected(nextStation));
                            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                        }
                        break;
                    case MyMusic :
                        Station playlistStation = null;
                        for (MediaFile mediaFile : RadioMusicBox.radioDatabase.getMediaFiles()) {
                            Station playlistEntry = new Station();
                            playlistEntry.name = mediaFile.getName();
                            playlistEntry.url = mediaFile.getUrl();
                            if ((playlistStation = RadioMusicBox.radioDatabase.findMatchingStation(playlistEntry)) != null) {
                                break;
                            }
                        }
                        if (playlistStation != null) {
                            Log.d(TAG, "filter mode myMusic with file in playlist : " + playlistStation.name);
                            Log.d(TAG, "                                          : " + playlistStation.url);
                            stationBeforeAds = RadioMusicBox.radioDatabase.selectedStation;
                            RadioMusicBox.eventBus.post(new StationSelected(playlistStation));
                            RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                        } else {
                            Log.d(TAG, "filter mode myMusic no file in playlist");
                            RadioMusicBox.eventBus.post(AdsEvent.ADS_STOP);
                            RadioMusicBox.eventBus.post(new MessageEvent(getString(R.string.filter_error)));
                        }
                        break;
                }
            } else if (deepLearningEnabled) {
                // In recognize mode the volume is only lowered to 0.1 and adsBehavior is ignored.
                // While adsActive stays true, handleDeepLearningEvent stores incoming urls as
                // samples.
                if (deepLearningRecognize) {
                    playerController.setVolume(0.1f);
                } else if (deepLearningAutomatic) {
                    switch(adsBehavior) {
                        case Mute :
                        default :
                            playerController.setVolume(0.0f);
                            break;
                        case SwitchStation:
                            Station nextStation = RadioMusicBox.radioDatabase.getNextStation(RadioMusicBox.radioDatabase.selectedStation);
                            if (nextStation != null) {
                                RadioMusicBox.eventBus.post(new StationSelected(nextStation));
                                RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                            }
                            break;
                        case MyMusic:
                            Station playlistStation = null;
                            for (MediaFile mediaFile : RadioMusicBox.radioDatabase.getMediaFiles()) {
                                Station playlistEntry = new Station();
                                playlistEntry.name = mediaFile.getName();
                                playlistEntry.url = mediaFile.getUrl();
                                if ((playlistStation = RadioMusicBox.radioDatabase.findMatchingStation(playlistEntry)) != null) {
                                    break;
                                }
                            }
                            if (playlistStation != null) {
                                Log.d(TAG, "filter mode myMusic with file in playlist : " + playlistStation.name);
                                Log.d(TAG, "                                          : " + playlistStation.url);
                                stationBeforeAds = RadioMusicBox.radioDatabase.selectedStation;
                                RadioMusicBox.eventBus.post(new StationSelected(playlistStation));
                                RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                            } else {
                                Log.d(TAG, "filter mode myMusic no file in playlist");
                                RadioMusicBox.eventBus.post(AdsEvent.ADS_STOP);
                                RadioMusicBox.eventBus.post(new MessageEvent(getString(R.string.filter_error)));
                            }
                            break;
                    }
                }
            }
        } else if (event == AdsEvent.ADS_STOP && adsActive) {
            adsActive = false;
            switch(adsBehavior) {
                case Mute :
                default :
                    // Restores savedVolume, the value captured at setup or at the last duckable
                    // focus loss.
                    playerController.setVolume(savedVolume);
                    break;
                case SwitchStation :
                    // Steps back from whichever station radioDatabase currently reports as
                    // selected.
                    Station previousStation = RadioMusicBox.radioDatabase.getPreviousStation(RadioMusicBox.radioDatabase.selectedStation);
                    if (previousStation != null) {
                        RadioMusicBox.eventBus.post(new StationSelected(previousStation));
                        RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                    }
                    break;
                case MyMusic:
                    if (stationBeforeAds != null) {
                        RadioMusicBox.eventBus.post(new StationSelected(stationBeforeAds));
                        RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                        stationBeforeAds = null;
                    }
                    break;
            }
            // Reposts ADS_STOP after the state change. When it reaches this handler again,
            // adsActive is already false, so it is ignored here.
            RadioMusicBox.eventBus.post(AdsEvent.ADS_STOP);
        }
    }

    /**
     * Other FilterEvent values leave the flags as they are.
     */
    @Subscribe
    public void handleAdsFilterEvent(FilterEvent event) {
        if (event == FilterEvent.FILTER_CHANGED) {
            loadAlgorithmFlags();
        }
    }

    /**
     * Cooperates with handlePlaybackEvent and handleAdjustVolumeEvent through focusLossPending.
     * Example: a transient loss while playing sets resumeOnFocusGain and posts PAUSE.
     * handlePlaybackEvent consumes focusLossPending, keeps resumeOnFocusGain and keeps the focus
     * request, and the later GAIN posts PLAY.
     */
    @Subscribe
    public void handleAudioFocusEvent(AudioFocusChange change) {
        switch (change) {
            case AUDIOFOCUS_GAIN: {
                if (resumeOnFocusGain) {
                    RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
                } else if (volumeDucked) {
                    RadioMusicBox.eventBus.post(new VolumeEvent(savedVolume));
                }
                break;
            }
            case AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                // Example: at stream volume 7 the player is set to min(0.1, 7) = 0.1, and 7 is
                // restored on gain unless the user changes the volume in between.
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeDucked = true;
                focusLossPending = true;
                RadioMusicBox.eventBus.post(new VolumeEvent(Math.min(0.1f, savedVolume)));
                break;
            }
            case AUDIOFOCUS_LOSS_TRANSIENT: {
                // Resume later only if playback was active when focus was lost. No break follows,
                // so this case falls through and also posts PAUSE.
                resumeOnFocusGain = RadioMusicBox.radioDatabase.playbackState == PlayerCommand.PLAY;
                focusLossPending = true;
            }
            case AUDIOFOCUS_LOSS: {
                // A permanent loss posts PAUSE without setting focusLossPending, so the pause
                // clears resumeOnFocusGain and abandons focus.
                RadioMusicBox.eventBus.post(PlayerCommand.PAUSE);
                break;
            }
        }
    }

    /**
     * Handles a url of analysed media in two modes. In recognize mode, while ads are active, the
     * url is stored as a deep learning sample. In automatic mode, the url's beats are compared
     * with every stored sample, and one ADS_START or ADS_STOP is posted afterwards, START if any
     * sample matched.
     */
    @Subscribe
    public void handleDeepLearningEvent(UrlEvent event) {
        if (deepLearningEnabled) {
            if (deepLearningRecognize && adsActive) {
                if (RadioMusicBox.radioDatabase.sqlRadioDataBase != null) {
                    RadioMusicBox.radioDatabase.sqlRadioDataBase.addDeepLearning(event.url);
                }
            } else if (deepLearningAutomatic) {
                boolean match = false;
                List<Pair<Long, Long>> beats = null;
                try {
                    // beats recognized in this media
                    beats = BeatAnalyzer.parse(event.url);
                } catch (IOException e) {
                    // If the new media cannot be parsed, nothing is posted and the ads state stays
                    // as it is.
                    e.printStackTrace();
                    return;
                }
                if (RadioMusicBox.radioDatabase.sqlRadioDataBase != null) {
                    // browse all media files reference
                    for (int idxDeep = 0; idxDeep < RadioMusicBox.radioDatabase.sqlRadioDataBase.getDeepLearningEntries().size(); idxDeep++) {
                        // Reset for each sample: leader is the largest group count so far and
                        // offset is that group's offset.
                        int offset = 0, leader = 0;

                        List<BeatAnalyzer.BeatGroup> groups = new ArrayList<>();
                        try {
                            List<Pair<Long, Long>> deep = BeatAnalyzer.parse(RadioMusicBox.radioDatabase.sqlRadioDataBase.getDeepLearningEntries().get(idxDeep).getCode());
                            // Each pair holds a byte offset and a time. A sample pair counts only
                            // if the new media has a pair with the same byte offset, and the first
                            // such pair is used.
                            for (int i = 0; i < deep.size(); i++) {
                                int timeBaseIndex = -1;
                                Long byteOffset = deep.get(i).first;
                                for (int j = 0; j < beats.size(); j++) {
                                    if (beats.get(j).first.equals(byteOffset)) {
                                        timeBaseIndex = j;
                                        break;
                                    }
                                }
                                if (timeBaseIndex != -1) {
                                    // Both times are measured from the first pair of their own
                                    // list, so newOffset is how far the sample's timing is shifted
                                    // from the new media's. Example: sample times 1000 and 1500
                                    // with new times 200 and 700 give 500 - 500 = 0.
                                    long delta = beats.get(timeBaseIndex).second - beats.get(0).second;
                                    int newOffset = (int) (deep.get(i).second - deep.get(0).second) - (int) delta;
                                    // does not exist in group
                                    if (!BeatAnalyzer.containsGroup(groups, newOffset)) {
                                        // An offset not seen before starts a group of one holding
                                        // this pair's index.
                                        BeatAnalyzer.BeatGroup group = new BeatAnalyzer.BeatGroup();
                                        group.offset = newOffset;
                                        group.count = 1;
                                        group.indices = new ArrayList<>();
                                        group.indices.add(i);
                                        groups.add(group);
                                    } else {
                                        // exists in group
                                        BeatAnalyzer.addToGroup(groups, newOffset, i);
                                    }
                                    // Only the group just updated can take the lead, and only if
                                    // its count now exceeds leader; on a tie the earlier leader is
                                    // kept.
                                    for (int idxGroup = 0; idxGroup < groups.size(); idxGroup++) {
                                        BeatAnalyzer.BeatGroup group = groups.get(idxGroup);
                                        if (group.offset == newOffset) {
                                            if (group.count > leader) {
                                                leader = group.count;
                                                offset = group.offset;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // bestGroup receives the leading offset; its index list picks the
                            // sample times used for the spread below.
                            BeatAnalyzer.BeatGroup best = BeatAnalyzer.bestGroup(groups, offset);
                            //calculate tempo & std deviation from the offset
                            double mean = 0.0;
                            double stddev = 0.0;
                            // Sums the best group's sample times for their mean, then their
                            // squared deviations from it; the next step takes the square root and
                            // divides by the count.
                            for (int i = 0; i < best.indices.size(); i++) {
                                mean += deep.get(best.indices.get(i)).second;
                            }
                            mean /= best.indices.size();
                            for (int i = 0; i < best.indices.size(); i++) {
                                stddev += Math.pow(deep.get(best.indices.get(i)).second - mean, 2);
                            }
                            // The sum is scaled by 176.4 and by 100, then the next line rounds it to
                            // hundredths. For example, 2.3456 becomes 234.56, rounds to 235, and
                            // gives 2.35.
                            stddev = Math.sqrt(stddev) / best.indices.size() * 176.4 * 100;
                            double tempo = Math.round(stddev) / 100.0;
                            // Both ratios use the leading count, as a share of the sample's pairs
                            // and of the new media's pairs. Example: leader 5 with 10 sample pairs
                            // and 20 new pairs gives 0.5 and 0.25, so random = 0.125 / 0.01 =
                            // 12.5; with tempo 2.5, diversity is 4 and tempoFactor = 0.125 * 4 /
                            // 0.02 = 25.
                            double percentBest = (double) leader / deep.size();
                            double percentNew = (double) leader / beats.size();
                            double diversity = 10 / tempo;
                            double random = (percentBest * percentNew) / 0.01;
                            double tempoFactor = (percentBest * percentNew) * diversity / 0.02;
                            double triggerA = BeatAnalyzer.normalize(random);
                            double triggerB = BeatAnalyzer.normalize(tempoFactor);
                            // The sample matches when either normalized score passes its
                            // threshold: above 0.75 for random or above 0.50 for tempoFactor.
                            if (triggerA > 0.75 || triggerB > 0.50) {
                                match = true;
                            }
                        } catch (IOException e) {
                            // A sample that cannot be parsed is skipped, and the remaining samples
                            // are still compared.
                            e.printStackTrace();
                        }
                    }
                    // Posted once after all samples, and only when the database exists.
                    RadioMusicBox.eventBus.post(match ? AdsEvent.ADS_START : AdsEvent.ADS_STOP);
                }
            }
        }
    }

    /**
     * Any EmptyEvent stops the service through a posted STOP.
     */
    @Subscribe
    public void handleDismissNotificationEvent(EmptyEvent event) {
        RadioMusicBox.eventBus.post(PlayerCommand.STOP);
    }

    /**
     * A PlaceholderEvent pauses playback rather than stopping the service.
     */
    @Subscribe
    public void handleHeadphoneDisconnectEvent(PlaceholderEvent event) {
        RadioMusicBox.eventBus.post(PlayerCommand.PAUSE);
    }

    /**
     * Active only with metadata detection enabled. Example: the title "A - B" is stored as two
     * parts, resets the count and ends ads. "A - B - C", or a title without the separator, changes
     * only the notification text.
     */
    @Subscribe
    public void handleMetadataEvent(IcyMetadata event) {
        if (metadataEnabled) {
            if (event.getStreamTitle() != null) {
                playbackNotifier.setSubtext(event.getStreamTitle());
                if (RadioMusicBox.radioDatabase.sqlRadioDataBase != null) {
                    String[] streamTitle = event.getStreamTitle().split(" - ");
                    if (streamTitle.length == 2) {
                        RadioMusicBox.radioDatabase.sqlRadioDataBase.addMetadata(streamTitle[0], streamTitle[1]);
                        metadataMatchCount = 0;
                        RadioMusicBox.eventBus.post(AdsEvent.ADS_STOP);
                    }
                }
            } else {
                // The count grows even without a database, but ADS_START needs one. The fourth
                // null title in a row starts ads if more than three metadata entries are stored.
                // Every later null title posts ADS_START again, which the ad handler ignores while
                // adsActive is true.
                metadataMatchCount ++;
                if (RadioMusicBox.radioDatabase.sqlRadioDataBase != null) {
                    if (metadataMatchCount > 3) {
                        if (RadioMusicBox.radioDatabase.sqlRadioDataBase.getMetadataEntries().size() > 3) {
                            RadioMusicBox.eventBus.post(AdsEvent.ADS_START);
                        }
                    }
                }
            }
        }
    }

    /**
     * PLAY or PAUSE posted by a focus change arrives with focusLossPending set, which is consumed
     * here so resumeOnFocusGain survives. Every other command clears resumeOnFocusGain, so a
     * user's command cancels a pending resume.
     */
    @Subscribe
    public void handlePlaybackEvent(PlayerCommand event) {
        if (focusLossPending) {
            focusLossPending = false;
        } else {
            resumeOnFocusGain = false;
        }

        // PLAY and PAUSE act on the player; STOP ends the service, whose onDestroy releases it.
        switch (event) {
            case PLAY: {
                int audioFocus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // If focus is denied, nothing changes: the player, notification and poller stay as
                // they were.
                if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    playerController.play();
                    playbackNotifier.setPlayState(PlayerCommand.PLAY);
                    startForeground(playbackNotifier.getNotificationId(), playbackNotifier.getNotification());
                    metadataPoller.startPolling();
                }
                break;
            }
            case PAUSE: {
                // A transient focus loss keeps the focus request, so that its gain resumes playback.
                if (!resumeOnFocusGain) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
                playerController.stop();
                // Passing false leaves the notification visible after leaving the foreground;
                // setPlayState then switches it to the paused state.
                stopForeground(false);
                playbackNotifier.setPlayState(PlayerCommand.PAUSE);
                playbackNotifier.clearSubtext();
                metadataPoller.stopPolling();
                // Pausing resets adsActive, so the next ADS_START after playback resumes is acted
                // on again.
                adsActive = false;
                break;
            }
            case STOP: {
                stopSelf();
                break;
            }
        }
    }

    @Subscribe
    public void handlePlayerErrorEvent(TitleEvent event) {
        RadioMusicBox.eventBus.post(PlayerCommand.STOP);
    }

    /**
     * Points the player, notification and poller at the new station without starting playback;
     * callers that switch stations post PLAY separately.
     */
    @Subscribe
    public void handleSelectStationEvent(StationSelected event) {
        playerController.setStation(event.station);
        playbackNotifier.setStation(event.station);
        playbackNotifier.clearSubtext();
        metadataPoller.setSource(event.station);
    }

    /**
     * Unregisters from the bus first so no further events reach this service, then releases
     * everything acquired in onStartCommand.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        RadioMusicBox.eventBus.unregister(this);

        unregisterReceiver(noisyReceiver);
        audioManager.abandonAudioFocus(audioFocusListener);
        playbackNotifier.cancelNotification();
        playerController.release();
        metadataPoller.stopPolling();
        wifiLock.release();
        mediaSession.release();
    }

    /**
     * Setup runs only on the first start command, guarded by mediaSession being null. The
     * notification is built after the media session it uses. The algorithm flags and ads behavior
     * are loaded after the restore, so a restored PLAY starts before they are read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (mediaSession == null) {
            acquireWifiLock();
            initAudio();
            initMediaSession();
            registerNoisyReceiver();
            playbackNotifier = new MediaNotification(this, mediaSession);
            playerController = new StreamPlayer(this);
            metadataPoller = new MetadataPoller();
            RadioMusicBox.eventBus.register(this);
            restoreSelectedStation();
            loadAlgorithmFlags();
            loadAdsBehavior();
            adsActive = false;
        }

        // A START_STICKY service recreated by the system after being killed gets a null intent, so
        // the player is restarted.
        if (intent == null) {
            playerController.restart();
        }

        return START_STICKY;
    }

    /**
     * Removing the app's task stops the service through a posted STOP.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        RadioMusicBox.eventBus.post(PlayerCommand.STOP);
    }
}
