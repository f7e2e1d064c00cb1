/*
 * Sets up the application process once at startup: onCreate registers the push client, builds the
 * speech pipeline and initialises the OSS uploader. Synthesizer callbacks flow through
 * UiMessageListener into the handler built here. The handler remembers the last synthesis progress
 * and passes it, together with playback progress, to whatever InputSelectionListener is
 * registered. speak and stop are the entry points for other code, and both do nothing until
 * initSpeech has built speechController.
 */
package cn.galrator.oldchat;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.galrator.oldchat.tts.SpeechController;
import cn.galrator.oldchat.tts.SpeechService;
import cn.galrator.oldchat.tts.SpeechSynthesizerSession;
import cn.galrator.oldchat.tts.listener.UiMessageListener;
import cn.galrator.oldchat.util.OssUploader;
import cn.jpush.android.api.JPushInterface;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class App extends Application {
    // speech synthesis
    private String appId = "YOUR_APP_ID";
    private String apiKey = "YOUR_API_KEY";
    private String secretKey = "YOUR_SECRET_KEY";
    private TtsMode ttsMode = TtsMode.ONLINE;
    private SpeechController speechController;
    private InputSelectionListener speechListener;
    private Handler handler;

    // jpush
    private void initPush() {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        Set<String> tags = new HashSet<>();
        tags.add("android");
        // Registers the single tag "android" for this installation with the push service.
        JPushInterface.setTags(this, 0, tags);
    }

    // speech synthesis
    @SuppressLint("HandlerLeak")
    private void initSpeech() {
        handler = new Handler() {
            // Last synthesis progress, stored by what==2 messages and reported alongside each
            // playback-progress (what==1) message. It starts at 0, so playback that arrives before
            // any synthesis data reports 0.
            private int synthesisSelection = 0;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Log.i("mMainHandler", "PRINT: " + msg);
                        break;
                    case 1:
                        if (speechListener != null) {
                            // arg1 is the playback progress and arg2 the numeric utterance id, as
                            // packed by UiMessageListener.onSpeechProgressChanged.
                            speechListener.onInputTextSelectionChanged(msg.arg1, synthesisSelection, msg.arg2);
                        }
                        Log.i("mMainHandler", "UI_CHANGE_INPUT_TEXT_SELECTION: " + msg.arg1);
                        break;
                    case 2:
                        synthesisSelection = msg.arg1;
                        Log.i("mMainHandler", "UI_CHANGE_SYNTHES_TEXT_SELECTION: " + msg.arg1);
                        break;
                }
            }
        };
        LoggerProxy.printable(true);
        // The listener posts synthesizer events to handler, so handler has to be created before
        // this line.
        UiMessageListener uiMessageListener = new UiMessageListener(handler);
        Map<String, String> params = buildSpeechParams();
        SpeechSynthesizerSession speechSynthesizerSession = new SpeechSynthesizerSession(appId, apiKey, secretKey,
                ttsMode, params, uiMessageListener);
        speechController = new SpeechService(this, speechSynthesizerSession, handler);
    }

    private Map<String, String> buildSpeechParams() {
        Map<String, String> params = new HashMap<>();
        // Speaker, volume, speed and pitch are passed to the session as strings.
        params.put(SpeechSynthesizer.PARAM_SPEAKER, "0");
        params.put(SpeechSynthesizer.PARAM_VOLUME, "9");
        params.put(SpeechSynthesizer.PARAM_SPEED, "3");
        params.put(SpeechSynthesizer.PARAM_PITCH, "6");
        return params;
    }

    public void stop() {
        if (speechController == null) {
            return;
        }
        speechController.stop();
    }

    public void setSpeechListener(InputSelectionListener listener) {
        speechListener = listener;
    }

    public void speak(String word, boolean interrupt, String id) {
        speak(word, interrupt, id, null);
    }

    /**
     * Does nothing until initSpeech has run. When interrupt is true the controller is stopped
     * before speaking. A non-null utteranceId is used for this text alone, in place of id.
     */
    public void speak(String word, boolean interrupt, String id, String utteranceId) {
        if (speechController == null) {
            return;
        }

        if (interrupt) {
            speechController.stop();
        }
        // id is set as the controller's utterance id on every call, even when utteranceId
        // overrides it for this text.
        speechController.setUtteranceId(id);
        if (utteranceId == null) {
            speechController.speak(word);
        } else {
            speechController.speak(word, utteranceId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // OssUploader.init also runs here, so OssUploader.getInstance only throws if it is called
        // before onCreate has reached that line.
        initPush();
        initSpeech();
        // oss
        OssUploader.init(this);
    }

    /**
     * Receives the playback progress, the synthesis progress last seen by the handler, and the
     * utterance id parsed to an int.
     */
    public interface InputSelectionListener {
        void onInputTextSelectionChanged(int inputSelection, int synthesisSelection, int utteranceId);
    }
}
