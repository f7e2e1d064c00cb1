/*
 * Turns each push broadcast into a PushEvent on the default EventBus, and wakes the screen first
 * when the type is 0.
 */
package cn.galrator.oldchat.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.galrator.oldchat.util.AppUtils;
import cn.jpush.android.api.JPushInterface;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts each pushed message as a PushEvent; the message is its type. A new message also wakes the
 * screen.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The message must be a decimal integer, apart from surrounding whitespace. Otherwise
        // parseInt throws NumberFormatException, and a missing extra throws NullPointerException.
        int type = Integer.parseInt(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE).trim());
        if (type == 0) {
            AppUtils.wakeScreen(context);
        }
        EventBus.getDefault().post(new PushEvent(type));
    }
}
