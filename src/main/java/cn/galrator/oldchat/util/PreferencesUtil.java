/*
 * Returns the app-private SharedPreferences file named "Storage", the same file for any Context of
 * this app.
 */
package cn.galrator.oldchat.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("Storage", Context.MODE_PRIVATE);
    }
}
