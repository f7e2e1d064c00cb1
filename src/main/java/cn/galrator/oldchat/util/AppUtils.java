/*
 * Collects independent static helpers that share no state and need no call order; each one reads
 * only its arguments, system services or system properties.
 */
package cn.galrator.oldchat.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class AppUtils {
    public static String formatTime(long time) {
        Date date = new Date(time);
        Date today = new Date();
        // Whole seconds elapsed since time; a future timestamp gives a negative value and so falls
        // into the first branch.
        long seconds = today.getTime() / 1000 - time / 1000;
        StringBuilder str = new StringBuilder();
        // Under five minutes prints 刚刚; from 5 to 59 minutes prints whole minutes, e.g. 1500 s
        // gives 25分钟前.
        if (seconds < 60 * 5) {
            str.append("刚刚");
        } else if (seconds < 60 * 60) {
            str.append(seconds / 60).append("分钟前");
        } else {
            // The seconds elapsed since midnight now are the cutoff: a smaller elapsed value means
            // the moment was today, and adding one or two days selects yesterday or the day
            // before. Example: at 10:00 (36000 s), a moment 20 hours back (72000 s) is below
            // 36000+86400, so it is labelled 昨天.
            if (seconds < today.getHours() * 60 * 60 + today.getMinutes() * 60 + today.getSeconds()) {
                // 今天
                str.append("今天 ");
            } else if (seconds < today.getHours() * 60 * 60 + today.getMinutes() * 60 + today.getSeconds() + 24 * 60 * 60) {
                str.append("昨天 ");
            } else if (seconds < today.getHours() * 60 * 60 + today.getMinutes() * 60 + today.getSeconds() + 2 * 24 * 60 * 60) {
                str.append("前天 ");
            } else {
                // 更前面的时间
                str.append(date.getMonth() + 1).append("月").append(date.getDate()).append("日 ");
            }
            // Every branch from one hour on appends the HH:mm of the original time; getMonth above
            // is zero-based, hence the +1.
            str.append(String.format("%02d", date.getHours()))
                    .append(":")
                    .append(String.format("%02d", date.getMinutes()));
        }
        return str.toString();
    }

    public static void wakeScreen(Context context) {
        //获取电源管理器对象
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //点亮屏幕
        if (!pm.isScreenOn()) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getPackageName() + ":bright");
            wakeLock.acquire(10 * 1000L); /*10 seconds*/
            // The lock is released immediately, so it serves only to trigger the wakeup flagged by
            // ACQUIRE_CAUSES_WAKEUP.
            wakeLock.release();
        }
        //锁屏
        //获取键盘管理器对象
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        //创建键盘锁
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock(context.getPackageName() + ":unLock");
        //重新启动键盘，防止之前被锁
        kl.reenableKeyguard();
        //禁用键盘
        kl.disableKeyguard();
    }

    public static void setWeight(View mainView, int weight) {
        // The cast requires the view's parent to be a LinearLayout; other layout params throw
        // ClassCastException.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mainView.getLayoutParams();
        param.weight = weight;
        // Setting the params back makes the view request a new layout with the changed weight.
        mainView.setLayoutParams(param);
    }

    public static boolean isXiaomiDevice() {
        // Any other manufacturer returns false without reading any file.
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            System.out.println("this is a xiaomi device");
        } else {
            return false;
        }

        Properties prop = new Properties();
        // build.prop is read from the system root directory; any IOException counts as no match.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Any one of the three properties being present is enough to return true.
        return (
                prop.getProperty("ro.miui.ui.version.code", null) != null
                        || prop.getProperty("ro.miui.ui.version.name", null) != null
                        || prop.getProperty("ro.miui.internal.storage", null) != null);
    }
}
