/*
 * Shared helpers for the Robolectric tests. It keeps one lazily started ChatServer per JVM,
 * provides loops that pump the main looper until a condition holds, and offers shortcuts to
 * register, bind, post and upload through the server. Starting the app clears the default EventBus
 * and locks the keyguard first. Speech is observed only through the log: spoken() reads the lines
 * under the tag "SpeechSynthesizer", and waitForSpeech compares them with the listener's finish
 * lines.
 */
package cn.galrator.oldchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import cn.galrator.oldchat.network.ApiClient;
import cn.galrator.oldchat.pages.LockScreenFragment;
import cn.galrator.oldchat.pages.MainActivity;
import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.ChatServer;

/** The app in Robolectric against the stand-in server on the port the build's settings name. */
public final class Host {
    /**
     * Started once by the first caller and shared by every later test in the JVM. Nothing here
     * stops it.
     */
    private static ChatServer server;

    public static synchronized ChatServer server() throws IOException {
        if (server == null) {
            server = ChatServer.start(17002);
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Both steps are needed. The real sleep lets server and IO threads make progress, and
        // idleFor advances the main looper's clock by 10 ms so that posted and delayed work on the
        // main thread can run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** For the given real time, runs what falls due on the main looper without moving its clock. */
    public static void runDue(long millis) throws InterruptedException {
        // Unlike waitFor, idle() runs only work that is already due, so delayed messages stay
        // pending. RegisterBindTest relies on this to show that a retry has not fired yet.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String regId() {
        return JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
    }

    /** Registers this phone on the server and gives back its bind code. */
    public static String register(String nickname) throws IOException {
        server();
        // toBlocking().first() waits on the calling thread for the response. server() runs first
        // so that something is listening on the port.
        return ApiClient.getApi().registerUser(regId(), "device", "model", nickname).toBlocking().first().getBindCode();
    }

    /** Starts the app on a locked phone, as the launcher does, and waits for the given screen. */
    public static MainActivity start(Class<? extends Fragment> screen) throws Exception {
        server();
        // A new process: no subscriber of an earlier test's app is left on the event bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen.isInstance(screen(activity)));
        return activity;
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Sends a message from 小明 (a boy, gender 1) to this phone. */
    public static long post(int type, String content) throws IOException {
        return server().postMessage(regId(), type, content, "小明", 1, null);
    }

    /** A bound phone's lock screen, showing the given message (none when content is null). */
    public static LockScreenFragment lockScreen(int type, String content) throws Exception {
        // Order matters: the phone is registered and bound, and its message stored, before the app
        // starts, so the first load already sees them.
        server().bind(register("奶奶"));
        if (content != null) {
            post(type, content);
        }
        LockScreenFragment fragment = (LockScreenFragment) screen(start(LockScreenFragment.class));
        TextView nickname = fragment.getView().findViewById(R.id.nickname);
        // With no message there is no nickname to wait for, so the helper waits instead on the
        // fragment's private requestPending field, read by reflection. Renaming that field breaks
        // this helper.
        waitFor(() -> content == null ? !ReflectionHelpers.<Boolean>getField(fragment, "requestPending")
                : "小明".contentEquals(nickname.getText()));
        return fragment;
    }

    /** Stores a file in the OSS stand-in and gives back its URL. */
    public static String upload(String path, byte[] data) throws IOException {
        String url = server().baseUrl() + path;
        // Stores the bytes with an HTTP PUT at that path. The response is closed without its
        // status being checked.
        new OkHttpClient().newCall(new Request.Builder().url(url)
                .put(RequestBody.create(MediaType.parse("audio/mpeg"), data)).build()).execute().close();
        return url;
    }

    /** The texts that the speech engine has begun to speak so far. */
    public static List<String> spoken() {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
            // Keeps what follows the first ": " in each line. A line without ": " gives indexOf
            // -1, so substring starts at index 1.
            texts.add(item.msg.substring(item.msg.indexOf(": ") + 2));
        }
        return texts;
    }

    /** Waits until the speech engine has spoken the text to its end, and all it began before. */
    public static void waitForSpeech(String text) throws Exception {
        // Done when the text has begun and the number of onSpeechFinish lines equals the number of
        // begun texts, so every earlier utterance has also finished.
        waitFor(() -> spoken().contains(text) && ShadowLog.getLogsForTag("SynthesizerListener").stream()
                .filter(item -> item.msg.startsWith("onSpeechFinish")).count() == spoken().size());
    }
}
