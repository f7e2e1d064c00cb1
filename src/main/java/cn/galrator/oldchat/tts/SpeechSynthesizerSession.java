/*
 * Holds the credentials, mode, extra parameters and callback listener that SpeechService reads
 * when it configures the engine. Nothing can be changed after construction through this class. The
 * params map, however, is kept by the reference passed in, so later changes to that map are seen
 * by any service built from this session afterwards.
 */
package cn.galrator.oldchat.tts;

import cn.galrator.oldchat.tts.listener.SynthesizerListener;

import com.baidu.tts.client.TtsMode;

import java.util.Map;

/**
 * The keys, mode, parameters and listener that the speech engine is set up with.
 */
public class SpeechSynthesizerSession {
    private String appId;
    private String apiKey;
    private String secretKey;
    private TtsMode ttsMode;
    /**
     * Must not be null, because SpeechService iterates its entries and passes each one to
     * setParam.
     */
    private Map<String, String> params;
    private SynthesizerListener listener;

    public SpeechSynthesizerSession(String appId, String apiKey, String secretKey, TtsMode ttsMode,
                                    Map<String, String> params, SynthesizerListener listener) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.ttsMode = ttsMode;
        this.params = params;
        this.listener = listener;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public SynthesizerListener getListener() {
        return listener;
    }
}
