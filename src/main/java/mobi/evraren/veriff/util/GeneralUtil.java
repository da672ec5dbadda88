/*
 * Helpers for files, colour lists, wake locks and map lookups; given a null file, lock or map they
 * do nothing or return the default.
 */
package mobi.evraren.veriff.util;

import android.content.res.ColorStateList;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Map;

/**
 * Small helpers shared by the screens and services.
 */
public class GeneralUtil {

    private static final Log log = Log.getInstance(GeneralUtil.class);

    public static void deleteFile(@Nullable File file) {
        // A failed delete is only logged, so the caller is never told.
        if (file != null && file.exists() && !file.delete()) {
            log.w("deleteFile - could not delete " + file);
        }
    }

    /**
     * A state list that has the given colour in every state.
     */
    public static ColorStateList createColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    public static void acquireWakeLock(@Nullable PowerManager.WakeLock wakeLock, long timeoutMs) {
        if (wakeLock != null) {
            // With a timeout the lock frees itself when the time runs out, even if release is
            // never reached.
            wakeLock.acquire(timeoutMs);
        }
    }

    public static void releaseWakeLock(@Nullable PowerManager.WakeLock wakeLock) {
        // The isHeld check skips a lock the timeout already freed, where release would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public static String getStringOrDefault(@Nullable Map<String, String> map, String key, String defaultValue) {
        // A key that is present with a null value returns null, not the default.
        if (map == null || !map.containsKey(key)) {
            return defaultValue;
        }
        return map.get(key);
    }
}
