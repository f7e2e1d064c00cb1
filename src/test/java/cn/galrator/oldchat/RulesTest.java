/*
 * Checks small helpers directly, without any screen. AppUtils.formatTime is checked for relative
 * and calendar labels around the current time. FileDownloader is checked for file naming, and for
 * a download of an object put on the in-memory server that must report non-decreasing progress
 * ending at 100 and write the exact bytes. UiMessageListener is checked for how it packs TTS
 * callbacks into Handler messages. The time checks depend on the clock at run time, so one of them
 * runs only when the hour allows it.
 */
package cn.galrator.oldchat;

import static cn.galrator.oldchat.Host.upload;
import static cn.galrator.oldchat.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.galrator.oldchat.tts.listener.UiMessageListener;
import cn.galrator.oldchat.util.AppUtils;
import cn.galrator.oldchat.util.FileDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: time labels, download names and progress, speech progress packing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Gives each test a fresh folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Noon of the day the given number of days before today. */
    private static long noon(int daysAgo) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries. Seconds and milliseconds are kept
        // from now, and the label shows only 12:05.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 5);
        return day.getTimeInMillis();
    }

    @Test
    public void timeLabelsCountFromNowThenFromMidnight() {
        long now = System.currentTimeMillis();
        // Both 4 minutes ago and an hour in the future count as "just now", so future times never
        // get a minutes label.
        assertEquals("刚刚", AppUtils.formatTime(now - 4 * 60 * 1000));
        assertEquals("刚刚", AppUtils.formatTime(now + 60 * 60 * 1000));
        assertEquals("30分钟前", AppUtils.formatTime(now - 30 * 60 * 1000));
        // Checked only when 12:05 today is over an hour past. Before 12:05 the time lies in the
        // future, and at, say, 12:30 it is 25 minutes ago, so either way it falls in the relative
        // range.
        if (now - noon(0) > 60 * 60 * 1000) {
            assertEquals("今天 12:05", AppUtils.formatTime(noon(0)));
        }
        assertEquals("昨天 12:05", AppUtils.formatTime(noon(1)));
        assertEquals("前天 12:05", AppUtils.formatTime(noon(2)));
        Calendar older = Calendar.getInstance();
        older.setTimeInMillis(noon(3));
        // Calendar.MONTH is zero-based, hence the +1. No zero padding is expected, so 5 March
        // gives 3月5日 12:05.
        assertEquals((older.get(Calendar.MONTH) + 1) + "月" + older.get(Calendar.DAY_OF_MONTH) + "日 12:05",
                AppUtils.formatTime(noon(3)));
    }

    @Test
    public void downloadIsNamedAfterTheUrlAndReportsProgress() throws Exception {
        FileDownloader downloader = FileDownloader.getInstance();
        // The name is the text after the last '/': the whole string when there is no slash, and
        // empty when the url ends with one.
        assertEquals("b.mp3", downloader.getFileName("a/b.mp3"));
        assertEquals("b.mp3", downloader.getFileName("b.mp3"));
        assertEquals("", downloader.getFileName("a/"));

        byte[] data = new byte[10000];
        // A single non-zero last byte makes a truncated or zero-filled file fail the comparison.
        data[9999] = 9;
        String url = upload("static-zy-com/aud/d.1000.mp3", data);
        File directory = folder.newFolder();
        // The lists are thread-safe because the callbacks may run off the test thread.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        List<String> ends = new CopyOnWriteArrayList<>();
        // The subfolder "audio/" is joined to the directory, so the file ends up at
        // directory/audio/d.1000.mp3.
        downloader.download(url, directory, "audio/", new FileDownloader.DownloadCallback() {
            @Override
            public void onSuccess() {
                ends.add("success");
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onFailure() {
                ends.add("failure");
            }
        });
        waitFor(() -> !ends.isEmpty());
        assertEquals("[success]", ends.toString());
        // Progress must finish at 100 and never go back, whatever chunking the download uses.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertEquals(true, progress.get(i) >= progress.get(i - 1));
        }
        assertArrayEquals(data, Files.readAllBytes(new File(directory, "audio/d.1000.mp3").toPath()));
    }

    @Test
    public void speechProgressIsPackedForTheHandler() {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is kept because the looper recycles the delivered message after
                // handleMessage.
                messages.add(Message.obtain(msg));
            }
        };
        UiMessageListener listener = new UiMessageListener(handler);
        // Trace: synthesis data for utterance "1" at progress 12 gives what 2, arg1 12, arg2 1.
        // Speech progress for "-2" at 7 gives what 1, arg1 7, arg2 -2, so the numeric utterance id
        // travels in arg2, even when negative. Finish for "0" gives what 0 with obj "0\n".
        listener.onSynthesizeDataArrived("1", new byte[0], 12);
        listener.onSpeechProgressChanged("-2", 7);
        listener.onSpeechFinish("0");
        // Nothing is delivered until the main looper is idled.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, messages.size());
        assertEquals("2 12 1", messages.get(0).what + " " + messages.get(0).arg1 + " " + messages.get(0).arg2);
        assertEquals("1 7 -2", messages.get(1).what + " " + messages.get(1).arg1 + " " + messages.get(1).arg2);
        assertEquals(0, messages.get(2).what);
        assertEquals("0\n", messages.get(2).obj);
    }
}
