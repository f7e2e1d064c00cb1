// Stand-in for Baidu's TTS engine (an online speech service and the phone's speaker, neither of
// which can be had here). It checks no keys. Utterances are spoken one after another on the
// engine's own thread: synthesis progress for the whole text first, then playback progress per
// character (a pause per character stands for the sound), then finish. stop, and a new initTts,
// end the utterance being spoken and drop the queued ones. Each spoken text is logged through LoggerProxy.
package com.baidu.tts.client;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    private static final long MILLIS_PER_CHAR = 20;

    private static SpeechSynthesizer instance;
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private final Map<String, String> params = new HashMap<>();
    private SpeechSynthesizerListener listener;
    private TtsMode mode;
    private volatile int generation;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setParam(String key, String value) {
        // Params are only stored and shown in the log line. The real engine uses them to choose
        // voice, volume, speed and pitch.
        params.put(key, value);
        return 0;
    }

    public int initTts(TtsMode mode) {
        this.mode = mode;
        stop();
        return 0;
    }

    public int speak(final String text, final String utteranceId) {
        if (mode == null) {
            return -1;
        }
        final int speakGeneration = generation;
        engine.execute(new Runnable() {
            @Override
            public void run() {
                utter(text, utteranceId, speakGeneration);
            }
        });
        return 0;
    }

    public int stop() {
        generation++;
        return 0;
    }

    private void utter(String text, String utteranceId, int speakGeneration) {
        SpeechSynthesizerListener listener = this.listener;
        if (speakGeneration != generation || listener == null) {
            return;
        }
        LoggerProxy.i("SpeechSynthesizer", "speak " + utteranceId + " " + params + ": " + text);
        listener.onSynthesizeStart(utteranceId);
        for (int i = 1; i <= text.length(); i++) {
            // Each chunk is the character's text bytes, not audio as the real engine delivers.
            listener.onSynthesizeDataArrived(utteranceId, text.substring(i - 1, i).getBytes(), i);
        }
        listener.onSynthesizeFinish(utteranceId);
        listener.onSpeechStart(utteranceId);
        for (int i = 1; i <= text.length(); i++) {
            try {
                Thread.sleep(MILLIS_PER_CHAR);
            } catch (InterruptedException e) {
                return;
            }
            if (speakGeneration != generation) {
                return;
            }
            listener.onSpeechProgressChanged(utteranceId, i);
        }
        listener.onSpeechFinish(utteranceId);
    }
}
