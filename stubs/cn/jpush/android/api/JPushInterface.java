// Stand-in for the JPush client SDK (the push service is a server that can't be reached here).
// init gives this phone a registration id, kept across starts; pushes are the broadcast below,
// sent by whoever plays the push service (a test, or adb's "am broadcast").
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static boolean debug;

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        SharedPreferences store = store(context);
        if (store.getString("registration_id", "").isEmpty()) {
            // The id is made locally at once. The real SDK gets its id from the push service, so
            // there it may be empty just after init.
            store.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        if (debug) {
            Log.d("JPush", "registration id " + getRegistrationID(context));
        }
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        store(context).edit().putStringSet("tags", tags).apply();
    }

    public static String getRegistrationID(Context context) {
        return store(context).getString("registration_id", "");
    }
}
