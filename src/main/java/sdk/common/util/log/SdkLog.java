/*
 * Forwards messages to android.util.Log under one tag at four levels. enabled starts false, so
 * every call is dropped until some code sets it.
 */
package sdk.common.util.log;

import android.util.Log;

public class SdkLog {
    private static final String TAG = "hippo_sdk";

    public static boolean enabled;

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }
}
