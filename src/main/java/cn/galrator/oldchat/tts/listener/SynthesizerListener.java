/*
 * Receives the engine's synthesis and playback callbacks. It logs start, finish and error events
 * under one tag and ignores the data and progress callbacks. Finishing goes through a protected
 * two-argument overload, so a subclass can override that one method; this class always passes
 * true. Host.waitForSpeech counts the log lines that begin with "onSpeechFinish" under this tag,
 * so changing the tag or that wording breaks the tests.
 */
package cn.galrator.oldchat.tts.listener;

import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;

/**
 * Logs the engine's callbacks. Subclasses pass them on.
 */
public class SynthesizerListener implements SpeechSynthesizerListener {
    private static final String TAG = "SynthesizerListener";

    @Override
    public void onSynthesizeStart(String utteranceId) {
        Log.i(TAG, "onSynthesizeStart " + utteranceId);
    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {
    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {
        Log.i(TAG, "onSynthesizeFinish " + utteranceId);
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        Log.i(TAG, "onSpeechStart " + utteranceId);
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        onSpeechFinish(utteranceId, true);
    }

    protected void onSpeechFinish(String utteranceId, boolean speechFinished) {
        Log.i(TAG, "onSpeechFinish " + utteranceId + " " + speechFinished);
    }

    @Override
    public void onError(String utteranceId, SpeechError error) {
        Log.e(TAG, "onError " + utteranceId + " " + error);
    }
}
