/*
 * Forwards synthesizer callbacks to an Android Handler as messages. Finish events become what 0
 * with the utterance id as text; playback progress becomes what 1 and synthesis progress what 2,
 * each with progress in arg1 and the utterance id in arg2.
 */
package cn.galrator.oldchat.tts.listener;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 将合成回调转发给Handler。
 */
public class UiMessageListener extends SynthesizerListener {
    private Handler handler;

    public UiMessageListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onSpeechFinish(String utteranceId, boolean speechFinished) {
        postMessage(utteranceId, speechFinished, 0);
    }

    protected void postMessage(String utteranceId, boolean speechFinished, int what) {
        // The superclass handling still runs before forwarding, even when handler is null.
        super.onSpeechFinish(utteranceId, speechFinished);
        if (handler == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = what;
        message.obj = utteranceId + "\n";
        handler.sendMessage(message);
        Log.i("UiMessageListener", utteranceId);
    }


    // 播放进度
    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        // Integer.valueOf requires utterance ids to be decimal strings; a non-numeric id throws
        // NumberFormatException here.
        handler.sendMessage(handler.obtainMessage(1, progress, Integer.valueOf(utteranceId)));
    }

    // 合成进度
    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {
        handler.sendMessage(handler.obtainMessage(2, progress, Integer.valueOf(utteranceId)));
    }
}
