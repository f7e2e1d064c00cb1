/*
 * Drives the lock screen through Host. Each test registers and binds a phone, optionally stores
 * one message, launches the app, then checks views, speech logs, playback, broadcasts or dialogs.
 * Speech is checked with Host.spoken and waitForSpeech, playback with the audio icon's animation,
 * and highlighting with ForegroundColorSpan ranges of one colour. Several tests call fragment
 * callbacks or Handler.handleMessage directly and read or set private fields by reflection, so
 * they depend on those field names.
 */
package cn.galrator.oldchat;

import static cn.galrator.oldchat.Host.lockScreen;
import static cn.galrator.oldchat.Host.post;
import static cn.galrator.oldchat.Host.server;
import static cn.galrator.oldchat.Host.spoken;
import static cn.galrator.oldchat.Host.upload;
import static cn.galrator.oldchat.Host.waitFor;
import static cn.galrator.oldchat.Host.waitForSpeech;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galrator.oldchat.lock.LockScreenService;
import cn.galrator.oldchat.pages.LockScreenFragment;
import cn.galrator.oldchat.pages.MainActivity;
import cn.galrator.oldchat.util.PreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The lock screen (message, next, highlight, read again, push, lock-screen service, Xiaomi
 * prompt), and the rules its highlight and level icons follow.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * The colour a span must have to count as highlight. highlightEnd skips spans of any other
     * colour.
     */
    private static final int HIGHLIGHT = 0xFF4D4D4D;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void playableAudio() {
        // Every media source reports a duration of 60000 ms and no preparation delay, so the
        // fragment's MediaPlayer can prepare and start on any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static <T extends View> T view(LockScreenFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static String text(LockScreenFragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    /** Where the highlight colour ends in a text (0 for none). */
    private static int highlightEnd(LockScreenFragment fragment, int id) {
        CharSequence shown = ((TextView) view(fragment, id)).getText();
        // Plain text is wrapped so that it can be asked for spans. It then has none, and the
        // result is 0.
        Spanned text = shown instanceof Spanned ? (Spanned) shown : new SpannableString(shown);
        // Returns the end of the first span in the highlight colour.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == HIGHLIGHT) {
                return text.getSpanEnd(span);
            }
        }
        return 0;
    }

    private static boolean playing(LockScreenFragment fragment) {
        // The running animation on the audio icon is taken as the sign that playback has started.
        return ((AnimationDrawable) view(fragment, R.id.received_audio_image).getBackground()).isRunning();
    }

    private static void push(String type) {
        Application app = RuntimeEnvironment.getApplication();
        // Sends the push action with the package name as category and the type as message text,
        // which PushReceiver parses.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, type));
    }

    @Test
    public void showsClockAndTheTextMessage() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "今天天气很好");
        // The clock and date are checked by pattern only, because their values depend on when the
        // test runs.
        assertTrue(text(fragment, R.id.time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(fragment, R.id.date).matches("\\d+年\\d+月\\d+日 周."));
        assertEquals("刚刚", text(fragment, R.id.send_time));
        assertEquals("你有 1 条新消息", text(fragment, R.id.text_unread));
        assertEquals(0xFFD84E43, ((TextView) view(fragment, R.id.text_unread)).getCurrentTextColor());
        assertTrue(view(fragment, R.id.btn_next).isEnabled());
        assertEquals("今天天气很好", text(fragment, R.id.received_text));
        assertEquals(View.VISIBLE, view(fragment, R.id.received_text).getVisibility());
        assertEquals(View.INVISIBLE, view(fragment, R.id.received_image).getVisibility());
        assertEquals(R.mipmap.ic_avatar_boy,
                shadowOf(((ImageView) view(fragment, R.id.avatar)).getDrawable()).getCreatedFromResId());
        // Loading a message is silent: nothing is spoken until the user asks.
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void showsAnImageMessage() throws Exception {
        // Type 1 is an image whose content is a URL on the test server.
        LockScreenFragment fragment = lockScreen(1, server().baseUrl() + "qrcode/1.png");
        assertEquals(View.VISIBLE, view(fragment, R.id.received_image).getVisibility());
        assertEquals(View.INVISIBLE, view(fragment, R.id.received_text).getVisibility());
        assertEquals(View.INVISIBLE, view(fragment, R.id.received_audio).getVisibility());
    }

    @Test
    public void sizesTheAudioBubbleByTheLengthInItsName() throws Exception {
        // The length in the file name, 4500, is shown as 5秒. The weights 22 and 38 are the split
        // the fragment derives from it, and they sum to 60.
        LockScreenFragment fragment = lockScreen(2, server().baseUrl() + "static-zy-com/aud/7.4500.mp3");
        assertEquals(View.VISIBLE, view(fragment, R.id.received_audio).getVisibility());
        assertEquals("5秒", text(fragment, R.id.received_audio_right));
        assertEquals(22, ((LinearLayout.LayoutParams) view(fragment, R.id.received_audio_left).getLayoutParams()).weight, 0);
        assertEquals(38, ((LinearLayout.LayoutParams) view(fragment, R.id.received_audio_right).getLayoutParams()).weight, 0);
    }

    @Test
    public void nextReadsTheMessageAloudAndHighlightsItAsItIsRead() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好呀");
        // Next reads the message and also consumes it. The unread text turns grey and the button
        // is disabled because nothing is left.
        view(fragment, R.id.btn_next).performClick();
        waitForSpeech("小明说:\n你好呀");
        // The spoken text is the nickname line plus the content. When reading ends, the highlight
        // covers all 3 content characters and both nickname characters.
        waitFor(() -> highlightEnd(fragment, R.id.received_text) == 3);
        assertEquals(2, highlightEnd(fragment, R.id.nickname));
        assertEquals("暂无新消息", text(fragment, R.id.text_unread));
        assertEquals(0xFF888888, ((TextView) view(fragment, R.id.text_unread)).getCurrentTextColor());
        assertFalse(view(fragment, R.id.btn_next).isEnabled());
    }

    @Test
    public void nextWithNothingNewSaysSo() throws Exception {
        // With no stored message, next speaks the empty-state prompt.
        LockScreenFragment fragment = lockScreen(0, null);
        view(fragment, R.id.btn_next).performClick();
        waitForSpeech("暂无新消息");
    }

    @Test
    public void nextDownloadsAnAudioMessageIntoTheCacheAndPlaysIt() throws Exception {
        // A non-zero first byte sets the upload apart from an all-zero file of the same size, so
        // the byte comparison below proves the cached file came from this upload.
        byte[] sound = new byte[5000];
        sound[0] = 1;
        LockScreenFragment fragment = lockScreen(2, upload("static-zy-com/aud/8.3000.mp3", sound));
        view(fragment, R.id.btn_next).performClick();
        // The cache path is audio/ plus the URL's file name, inside the app's cache directory.
        File cached = new File(fragment.getActivity().getCacheDir(), "audio/8.3000.mp3");
        waitFor(() -> playing(fragment));
        assertArrayEquals(sound, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void cardTapReadsTheMessageAgain() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "再说一遍");
        view(fragment, R.id.cardview).performClick();
        waitForSpeech("小明说:\n再说一遍");
    }

    @Test
    public void cardTapPlaysCachedAudioWithoutDownloading() throws Exception {
        // Nothing is stored under this URL: only the cached file can play.
        LockScreenFragment fragment = lockScreen(2, server().baseUrl() + "static-zy-com/aud/9.2000.mp3");
        // The cache is seeded before the tap. playing() is asserted without waiting, so playback
        // must start straight from the cached file.
        File cached = new File(fragment.getActivity().getCacheDir(), "audio/9.2000.mp3");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{7, 7});
        view(fragment, R.id.cardview).performClick();
        assertTrue(playing(fragment));
        // The file is unchanged, so no download overwrote it.
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void newMessagePushReloadsSilentlyAndWakesTheScreen() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "第一条");
        PowerManager power = fragment.getActivity().getSystemService(PowerManager.class);
        // The screen is reported off, so the wake lock taken on push can be observed.
        shadowOf(power).setIsScreenOn(false);
        post(0, "第二条");
        // The second message is on the server before the push arrives, so the reload shows 2
        // unread.
        push("0");
        waitFor(() -> "你有 2 条新消息".equals(text(fragment, R.id.text_unread)));
        assertTrue(spoken().isEmpty());
        // For type 0, PushReceiver wakes the screen, which shows up here as a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);
    }

    @Test
    public void lockScreenServiceBringsTheAppUpWhenTheScreenTurnsOff() throws Exception {
        LockScreenFragment fragment = lockScreen(0, null);
        Application app = RuntimeEnvironment.getApplication();
        // Launching the app started LockScreenService. Robolectric only records the start, so the
        // recorded intent is used to build and run a real instance.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LockScreenService.class, service).create().startCommand(0, 1);
        // Earlier starts are cleared so that the activity checked next can only come from the
        // screen-off receiver.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void xiaomiPromptShowsUntilItIsAnswered() throws Exception {
        File root = folder.newFolder();
        // A build.prop with a MIUI version name under a temporary Android root, together with the
        // Xiaomi manufacturer, makes the app take its Xiaomi branch.
        Files.write(new File(root, "build.prop").toPath(), "ro.miui.ui.version.name=V12\n".getBytes());
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        LockScreenFragment fragment = lockScreen(0, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the MIUI permission editor and records no answer, so the
        // prompt returns on the next resume.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("miui.intent.action.APP_PERM_EDITOR",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        fragment.onResume();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(again == dialog);
        // The negative button stores checkLockScreen as true, and after that a resume shows no new
        // dialog.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferencesUtil.getPreferences(fragment.getActivity()).getBoolean("checkLockScreen", false));
        fragment.onResume();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void highlightFillsTheNicknameThenTheContent() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "一二三四五六七八九十一二三四五");
        // "小明说:\n" is 5 of the 20 characters read.
        fragment.onInputTextSelectionChanged(2, 20, 0);
        // At 2 of 20, reading is still inside the 5-character prefix: the nickname is lit to 1 and
        // the content not at all.
        assertEquals(1, highlightEnd(fragment, R.id.nickname));
        assertEquals(0, highlightEnd(fragment, R.id.received_text));
        fragment.onInputTextSelectionChanged(10, 20, 1);
        // At 10, the prefix is done, so the nickname is fully lit at 2 and the content is lit to
        // 10 − 5 = 5.
        assertEquals(2, highlightEnd(fragment, R.id.nickname));
        assertEquals(5, highlightEnd(fragment, R.id.received_text));
        // A prompt's negative utterance id leaves the message as it is.
        fragment.onInputTextSelectionChanged(20, 20, -1);
        assertEquals(5, highlightEnd(fragment, R.id.received_text));
    }

    @Test
    public void levelIconFollowsTheRiseOverTheFirstLevel() throws Exception {
        LockScreenFragment fragment = lockScreen(0, "你好");
        // levelHandler is private. Each level is passed in what and fed straight to handleMessage,
        // bypassing the looper.
        Handler levels = ReflectionHelpers.getField(fragment, "levelHandler");
        ImageView icon = view(fragment, R.id.record_level);
        // The first level, 40, is the baseline. The rises give these icons: 0 and 3 give icon 1, 4
        // gives icon 2, 8 and 10 give icon 3, 12 gives icon 4, and 18 gives icon 5.
        int[][] cases = {{40, R.mipmap.record_1}, {43, R.mipmap.record_1}, {44, R.mipmap.record_2},
                {48, R.mipmap.record_3}, {50, R.mipmap.record_3}, {52, R.mipmap.record_4}, {58, R.mipmap.record_5}};
        for (int[] level : cases) {
            levels.handleMessage(Message.obtain(levels, level[0]));
            assertEquals("level " + level[0], level[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Once a cancel is requested, the level no longer picks the icon. The cancel icon and its
        // tip are shown instead.
        ReflectionHelpers.setField(fragment, "cancelRequested", true);
        levels.handleMessage(Message.obtain(levels, 58));
        assertEquals(R.mipmap.cancel, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("现在松手\n取消发送", text(fragment, R.id.record_tips));
    }
}
