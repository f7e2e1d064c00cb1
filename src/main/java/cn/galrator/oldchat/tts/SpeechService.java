/*
 * Configures the synthesizer singleton once in the constructor, then forwards speak and stop calls
 * to it. The listener, app id, keys and every session parameter are applied before initTts, so the
 * engine starts with all of them. initTts's return code is not thrown; it is sent to the handler
 * as text.
 */
package cn.galrator.oldchat.tts;

import android.content.Context;
import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizer;

import java.util.Map;

/**
 * Drives the TTS engine: sets it up from the session, then speaks and stops. The result of the
 * engine's set-up goes to the handler as what 0.
 */
public class SpeechService implements SpeechController {
    private SpeechSynthesizer synthesizer;
    /**
     * The id that speak(text) uses until setUtteranceId replaces it.
     */
    private String utteranceId = "0";

    public SpeechService(Context context, SpeechSynthesizerSession session, Handler handler) {
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setSpeechSynthesizerListener(session.getListener());
        synthesizer.setAppId(session.getAppId());
        synthesizer.setApiKey(session.getApiKey(), session.getSecretKey());
        for (Map.Entry<String, String> param : session.getParams().entrySet()) {
            synthesizer.setParam(param.getKey(), param.getValue());
        }
        int result = synthesizer.initTts(session.getTtsMode());
        handler.sendMessage(handler.obtainMessage(0, "initTts " + result));
    }

    @Override
    public void speak(String text) {
        speak(text, utteranceId);
    }

    @Override
    public void speak(String text, String utteranceId) {
        synthesizer.speak(text, utteranceId);
    }

    @Override
    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }

    @Override
    public void stop() {
        synthesizer.stop();
    }
}
