// Stand-in for the logger switch of Baidu's TTS SDK (an online speech service that can't be reached here).
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

public class LoggerProxy {
    private static boolean printable;

    public static void printable(boolean enabled) {
        printable = enabled;
    }

    public static void i(String tag, String message) {
        if (printable) {
            Log.i(tag, message);
        }
    }
}
