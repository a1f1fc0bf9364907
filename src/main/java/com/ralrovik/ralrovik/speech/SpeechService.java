/*
 * Speaks text received by broadcast through Android text-to-speech and holds transient audio focus
 * while it speaks. Text that arrives before the engine reports a successful init is buffered in
 * texts and replayed from onInit once ttsStarted is set. activeSentences counts utterances handed
 * to the engine: sayText requests focus only when it is zero, and onSpeakingDone decrements it and
 * abandons focus when it reaches zero. A background thread started in onInit also abandons focus
 * once the engine has been idle for more than a second after the last speak, and it ends when
 * onDestroy clears ttsStarted.
 */
package com.ralrovik.ralrovik.speech;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

// android speech service
public class SpeechService extends Service implements Runnable, RalroVikConfigKeys, TextToSpeech.OnInitListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String CLASS_NAME = SpeechService.class.getName();

    // Name of the broadcast action which contains the text to speak
    public static final String BROADCAST_ACTION = "com.ralrovik.speech.say";
    // Name of the extra to use inside the broadcast with the text to speak
    public static final String BROADCAST_EXTRA_TEXT = "text";

    // text cache handling
    private final Vector<String> texts = new Vector<String>();
    /**
     * Created in onCreate, but only used for speaking after onInit reports SUCCESS and sets
     * ttsStarted.
     */
    private TextToSpeech tts = null;
    /**
     * Decides whether sayText speaks or buffers, and keeps the run loop alive; onDestroy clears
     * it.
     */
    private boolean ttsStarted = false;
    /**
     * Utterances queued and not yet reported done; zero means focus must be requested before the
     * next speak. Example: two texts queued give 2, the first onDone leaves 1 and focus is kept,
     * the second gives 0 and focus is abandoned.
     */
    private int activeSentences = 0;
    // start time of the speech
    private long speakStartTime = 0;
    /**
     * Stays null if getSystemService throws; every focus call checks it, and speaking then goes on
     * without focus.
     */
    private AudioManager audioManager = null;

    /**
     * Registered in onCreate and unregistered in onDestroy; a broadcast without the text extra is
     * only logged.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context pContext, final Intent pIntent) {
            final String textExtra = pIntent.getStringExtra(BROADCAST_EXTRA_TEXT);
            if (textExtra != null) {
                sayText(textExtra);
            } else {
                Logger.warn(CLASS_NAME, "onReceive", "no text");
            }
        }
    };

    @Override
    public IBinder onBind(final Intent pIntent) {
        // Returns null, so the service cannot be bound; text reaches it only through the
        // broadcast.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(CLASS_NAME, "onCreate", "start");
        // The engine initializes asynchronously and calls onInit on this service; until then
        // sayText buffers into texts.
        tts = new TextToSpeech(this, this);
        // listen to text messages
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
        // get the audio manager
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        } catch (final Throwable e) {
            Logger.warn(CLASS_NAME, "onCreate", e);
        }
        Logger.info(CLASS_NAME, "onCreate", "finish");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(CLASS_NAME, "onDestroy", "start");
        // Cleared first, so the run loop and callbacks that still run skip their focus calls.
        audioManager = null;
        unregisterReceiver(broadcastReceiver);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // on new start TTS has to be initialized again
        ttsStarted = false;
    }

    @Override
    public void onStart(final Intent pIntent, final int pStartId) {
        Logger.info(CLASS_NAME, "onStart", "start");
        super.onStart(pIntent, pStartId);
    }

    @Override
    public void onInit(final int pStatus) {
        Logger.info(CLASS_NAME, "onInit", "start");
        try {
            // On any other status ttsStarted stays false, so later texts keep piling up in texts.
            if (pStatus == TextToSpeech.SUCCESS) {
                final String language = ConfigurationAndroid.getInstance().getValue("tts.language",
                        CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);
                final Locale aLocale = new Locale(language);
                Logger.debug(CLASS_NAME, "onInit", "locale: " + aLocale);
                tts.setLanguage(aLocale);
                // The listener is set before any speak, so every finished utterance reaches
                // onSpeakingDone and lowers activeSentences.
                addDoneListener(tts);
                // Set before the replay so sayText speaks the buffered texts instead of adding
                // them back to the Vector being iterated, which would throw.
                ttsStarted = true;
                // the audio focus release loop runs while ttsStarted stays true
                new Thread(this).start();
                // Buffered texts are replayed in arrival order through sayText, so the tts.allowed
                // and focus checks apply at replay time.
                synchronized (texts) {
                    for (final String str : texts) {
                        sayText(str);
                    }
                    texts.clear();
                }
            } else {
                Logger.info(CLASS_NAME, "onInit", "Could not initialize TTS");
            }
        } catch (final Throwable e) {
            Logger.warn(CLASS_NAME, "onInit", e);
        }
    }

    // say the text
    private synchronized void sayText(final String pText) {
        try {
            // speech disabled by configuration
            if (!ConfigurationAndroid.getInstance().getBooleanValue("tts.allowed", false)) {
                Logger.info(CLASS_NAME, "sayText", "paused");
                return;
            }

            if (ttsStarted && (tts != null)) { // ready to speak
                final String language = ConfigurationAndroid.getInstance().getValue("tts.language",
                        CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);
                final Locale aLocale = new Locale(language);
                Logger.debug(CLASS_NAME, "sayText", "locale: " + aLocale);
                // The language is read again per text, so a configuration change applies to the
                // next utterance.
                tts.setLanguage(aLocale);
                // get the audio focus
                if (audioManager != null) {
                    // Focus is requested only for the first utterance of a run; later ones use the
                    // focus already held.
                    if (activeSentences <= 0) {
                        final int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                        // If focus is refused the text is dropped and activeSentences is left
                        // unchanged.
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            Logger.info(CLASS_NAME, "sayText", "focus gained. is speaking: " + tts.isSpeaking());
                            addTextToEngine(pText);
                        } else {
                            Logger.warn(CLASS_NAME, "sayText", "could not get audio focus: " + pText + " result: "
                                    + result);
                        }
                    } else {
                        Logger.info(CLASS_NAME, "sayText", "already speaking: " + tts.isSpeaking());
                        addTextToEngine(pText);
                    }
                } else {
                    addTextToEngine(pText);
                }
            } else {
                // add text to list of texts
                synchronized (texts) {
                    // Kept until onInit replays it.
                    texts.add(pText);
                }
            }
        } catch (final Throwable e) {
            // Any exception is logged and the text is lost.
            Logger.warn(CLASS_NAME, "sayText", e);
        }
    }

    private synchronized void addTextToEngine(final String pText) {
        Logger.info(CLASS_NAME, "addTextToEngine", "already speaking: " + tts.isSpeaking());
        // Every utterance uses the same id "ralrovik", so completion is tracked by this count, not
        // by id. An utterance id must be set, or the done callbacks never fire.
        activeSentences++;
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ralrovik");
        // QUEUE_ADD appends, so sentences play in order and none cuts off the one playing.
        tts.speak(pText, TextToSpeech.QUEUE_ADD, map);
        // The run loop holds focus for at least one second after this time, even while isSpeaking
        // is still false.
        speakStartTime = System.currentTimeMillis();
    }

    @Override
    public void onAudioFocusChange(final int pFocusChange) {
        try {
            // A transient loss is only logged; the queued speech is left alone.
            switch (pFocusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logger.info(CLASS_NAME, "onAudioFocusChange", "paused");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Logger.info(CLASS_NAME, "onAudioFocusChange", "loss");
                    if (audioManager != null) {
                        audioManager.abandonAudioFocus(this);
                        Logger.debug(CLASS_NAME, "onAudioFocusChange", "audio focus removed");
                    }
                    break;
                default:
                    Logger.info(CLASS_NAME, "onAudioFocusChange", "gain");
                    if (audioManager != null) {
                        audioManager.abandonAudioFocus(this);
                        Logger.debug(CLASS_NAME, "onAudioFocusChange", "audio focus gained");
                    }
                    break;
            }
        } catch (final Throwable e) {
            Logger.error(CLASS_NAME, "onAudioFocusChange", e);
        }
    }

    /**
     * Runs on the engine's callback thread; synchronized with sayText and addTextToEngine so the
     * count is not changed by two threads at once.
     */
    private synchronized void onSpeakingDone(final String pUtteranceId) {
        activeSentences--;
        Logger.info(CLASS_NAME, "onSpeakingDone", "active sentences: " + activeSentences);
        // return audio focus
        if (audioManager != null) {
            // Clamped at zero: if a stray extra callback left -1, the next utterance would count
            // as 0 active instead of 1.
            if (activeSentences <= 0) {
                activeSentences = 0;
                audioManager.abandonAudioFocus(this);
                Logger.info(CLASS_NAME, "onSpeakingDone", "audio foucus removed");
            }
        }
    }

    /**
     * Both branches route completion to onSpeakingDone: API 15 and later use
     * UtteranceProgressListener, older versions OnUtteranceCompletedListener.
     */
    public void addDoneListener(final TextToSpeech pTts) {
        Logger.debug(CLASS_NAME, "addDoneListener", "start");
        // version dependend text to speech done implementation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (pTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onDone(final String utteranceId) {
                    onSpeakingDone(utteranceId);
                }

                @Override
                public void onError(final String utteranceId) {
                }

                @Override
                public void onStart(final String utteranceId) {
                }

            }) == TextToSpeech.ERROR) {
                Logger.error(CLASS_NAME, "addDoneListener", "could not initialize UtteranceProgressListener");
            } else {
                Logger.debug(CLASS_NAME, "addDoneListener", "added");
            }
        } else {
            Logger.debug(CLASS_NAME, "addDoneListener", "set utterance completed listener (API < 15)");
            if (pTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(final String pUtteranceId) {
                    Logger.trace(CLASS_NAME, "onUtteranceCompleted", "speech finished");
                    onSpeakingDone(pUtteranceId);
                }
            }) == TextToSpeech.ERROR) {
                Logger.error(CLASS_NAME, "addDoneListener", "could not initialize UtteranceCompletedListener");
            }
        }
    }

    @Override
    public void run() {
        // Polls every 300 ms until onDestroy clears ttsStarted.
        while (ttsStarted) {
            // give back focus status if the timer has passed the speakStartTime
            if (audioManager != null) {
                if (!tts.isSpeaking()) {
                    // Example: last speak at t=0 and speech ends at 800 ms; the first idle poll
                    // after 1000 ms abandons focus.
                    if ((speakStartTime + 1000) < System.currentTimeMillis()) {
                        audioManager.abandonAudioFocus(this);
                        Logger.debug(CLASS_NAME, "run", "audio foucus removed");
                    }
                }
            }
            try {
                Thread.sleep(300);
            } catch (final InterruptedException e) {
            }
        }
        Logger.info(CLASS_NAME, "run", "finished");
    }
}
