/*
 * Drives the lock screen's hold-to-talk send button under Robolectric against the in-memory chat
 * server held by Host. Each test gets a lock screen from Host, then sends touch events straight to
 * the button. While the button is held, time runs on both the wall clock and the paused main
 * looper. The result is checked on the server (replies and stored objects), in spoken text and in
 * toasts. Every test shares the fake microphone installed before it, and on that microphone each
 * recording's bytes show which thread read them.
 */
package cn.galrator.oldchat;

import static cn.galrator.oldchat.Host.lockScreen;
import static cn.galrator.oldchat.Host.regId;
import static cn.galrator.oldchat.Host.server;
import static cn.galrator.oldchat.Host.waitFor;
import static cn.galrator.oldchat.Host.waitForSpeech;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;

import cn.galrator.oldchat.pages.LockScreenFragment;
import cn.galrator.oldchat.util.OssUploader;

import com.google.common.util.concurrent.Uninterruptibles;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Voice reply, and the microphone refused. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {

    @Before
    public void microphone() {
        // The microphone hands out a buffer of steady sound every 20 ms, one byte value for each
        // recording thread. As on a phone, a read blocks and an interrupt doesn't end it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Uninterruptibles.sleepUninterruptibly(20, TimeUnit.MILLISECONDS);
                // Every byte is the low byte of the reading thread's id. A recording made by one
                // thread is therefore uniform, and bytes from another recording stand out.
                Arrays.fill(buffer, offset, offset + size, (byte) Thread.currentThread().getId());
                // Always reports a full read, so each call yields exactly the requested chunk.
                return size;
            }
        });
    }

    private static void touch(View button, int action, float y) {
        // The arguments are downTime, eventTime, action, x, y and metaState. Only y varies between
        // calls: 500 is the press point, and a lower y means the finger moved up.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Presses the send button, keeps it down for the given time, and lets go. */
    private static void hold(LockScreenFragment fragment, long millis) throws Exception {
        View send = fragment.getView().findViewById(R.id.btn_send);
        touch(send, MotionEvent.ACTION_DOWN, 500);
        // The mask must already be visible straight after ACTION_DOWN, with no looper idling, so
        // the press is handled synchronously.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.layout_mask).getVisibility());
        // With millis 0 the loop body never runs and the up comes right after the down, which is
        // the short press of shortPressSpeaksTheHint.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // The real sleep lets the recording thread read, while idleFor moves the main looper's
            // clock by the same 20 ms and runs whatever falls due. The two clocks stay roughly in
            // step; without idleFor, main-thread timers would never fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(send, MotionEvent.ACTION_UP, 500);
    }

    @Test
    public void heldReplyIsUploadedAndSent() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好");
        hold(fragment, 1200);
        // The reply reaches the server off the test thread, so the test waits for it rather than
        // asserting at once.
        waitFor(() -> server().replies(regId()).size() == 1);
        Map<String, Object> reply = server().replies(regId()).get(0);
        String key = (String) reply.get("content");
        // The content is the object key, shaped like /test/bbb/aud/123_456.789.pcm.
        assertTrue(key, key.matches("/test/bbb/aud/\\d+_\\d+\\.\\d+\\.pcm"));
        assertEquals(2, ((Number) reply.get("type")).intValue());
        // Index 0 assumes the recording folder in the cache holds exactly one file, the one just
        // made.
        File record = new File(fragment.getActivity().getCacheDir(), "record").listFiles()[0];
        // The upload lands at "/static-zy-com" followed by the key, and it must match the cached
        // recording byte for byte.
        assertArrayEquals(Files.readAllBytes(record.toPath()), server().object("/static-zy-com" + key));
        // The toast is read only after the spoken confirmation, so it must have been shown by
        // then.
        waitForSpeech("发送成功");
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pressingAgainWhileRecordingSendsTheNewRecordingWhole() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好");
        // The first press has no matching up. The second press, inside hold, comes while the first
        // recording is still running.
        touch(fragment.getView().findViewById(R.id.btn_send), MotionEvent.ACTION_DOWN, 500);
        Thread.sleep(100);
        hold(fragment, 1200);
        waitFor(() -> server().replies(regId()).size() == 1);
        byte[] sent = server().object("/static-zy-com" + server().replies(regId()).get(0).get("content"));
        // About 60 reads of one thread: none of the first recording's, and none lost.
        assertTrue(sent.length > 20 * AudioRecord.getMinBufferSize(24000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        // Each byte equals the first, so all of them came from one recording thread.
        for (byte b : sent) {
            assertEquals(sent[0], b);
        }
    }

    @Test
    public void slidingUpCancels() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好");
        View send = fragment.getView().findViewById(R.id.btn_send);
        touch(send, MotionEvent.ACTION_DOWN, 500);
        // The finger moves 400 px up from the press point and is released there, which must count
        // as a cancel.
        touch(send, MotionEvent.ACTION_MOVE, 100);
        touch(send, MotionEvent.ACTION_UP, 100);
        waitForSpeech("已取消");
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        // Checked after the cancel speech: nothing may have been posted.
        assertTrue(server().replies(regId()).isEmpty());
    }

    @Test
    public void shortPressSpeaksTheHint() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好");
        hold(fragment, 0);
        waitForSpeech("按住说话，松开结束");
    }

    @Test
    public void failedUploadToastsAndSpeaks() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好");
        String endpoint = System.getProperty("oldchat.oss.endpoint");
        // Points the uploader at a local port where no upload can succeed. The old value is put
        // back in finally, so only this re-initialised uploader is affected.
        System.setProperty("oldchat.oss.endpoint", "http://127.0.0.1:9");
        try {
            OssUploader.init(RuntimeEnvironment.getApplication());
        } finally {
            System.setProperty("oldchat.oss.endpoint", endpoint);
        }
        hold(fragment, 1200);
        waitForSpeech("发送失败，请重新按住说话");
        // The toast is polled rather than asserted once, because it may arrive after the speech.
        waitFor(() -> "发送失败，请重新按住说话".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recorderThatCannotStartAsksForTheMicrophoneAndToastsARefusal() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好");
        // A file where the recordings' folder should be: no recording can be opened.
        new File(fragment.getActivity().getCacheDir(), "record").createNewFile();
        touch(fragment.getView().findViewById(R.id.btn_send), MotionEvent.ACTION_DOWN, 500);
        // Failing to start the recorder must make the app launch an activity that asks for the
        // permission.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is built into the permission bridge activity by hand. It is then
        // answered with a denial of RECORD_AUDIO under the request code it actually used, standing
        // in for the user refusing.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, ask).setup().get();
        bridge.onRequestPermissionsResult(shadowOf(bridge).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.RECORD_AUDIO"}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> "获取录音权限失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
