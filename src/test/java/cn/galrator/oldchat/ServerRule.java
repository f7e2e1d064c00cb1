package cn.galrator.oldchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.ChatServer;

/** The stand-in server on the port that the build's settings point the app at, and a wait. */
public final class ServerRule {
    private static ChatServer server;

    public static synchronized ChatServer server() throws IOException {
        if (server == null) {
            server = ChatServer.start(17002);
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
