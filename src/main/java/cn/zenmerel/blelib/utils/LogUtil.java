package cn.zenmerel.blelib.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "BLELib";

    /**
     * Callers pass exception messages, which may be null; Log rejects a null message.
     */
    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
