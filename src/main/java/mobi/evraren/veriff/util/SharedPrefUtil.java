/*
 * Persists cached sessions as JSON in the app's default shared preferences. putObject serialises
 * objects with Gson and getObject reads them back, both through the string helpers. A null object
 * or empty JSON removes the key rather than storing an empty value.
 */
package mobi.evraren.veriff.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import mobi.evraren.veriff.data.CachedSessions;

public class SharedPrefUtil {

    private static final Log log = Log.getInstance(SharedPrefUtil.class);

    public static SharedPreferences getSharedPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Nullable
    private static <T> T getObject(Context context, @NonNull String key, Class<T> klass) {
        String json = getString(context, key);
        T object = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                Gson gson = new GsonBuilder().create();
                object = gson.fromJson(json, klass);
            } catch (Exception e) {
                log.e("getObject", e);
            }
        }
        return object;
    }

    private static <T> void putObject(Context context, @NonNull String key, T object) {
        String json = null;
        if (object != null) {
            Gson gson = new GsonBuilder().create();
            json = gson.toJson(object);
        }
        setOrRemoveString(context, key, json);
    }

    @Nullable
    private static String getString(Context context, @NonNull String key) {
        return getStringWithDefault(context, key, null);
    }

    @Nullable
    private static String getStringWithDefault(Context context, @NonNull String key, String defaultValue) {
        return getSharedPrefs(context).getString(key, defaultValue);
    }

    private static void setOrRemoveString(Context context, @NonNull String key, String string) {
        // Empty and null strings both remove the key, so reading it back gives the default rather
        // than an empty string. apply writes asynchronously.
        if (TextUtils.isEmpty(string)) {
            getSharedPrefs(context).edit().remove(key).apply();
        } else {
            getSharedPrefs(context).edit().putString(key, string).apply();
        }
    }

    public static void setCachedSessions(@NonNull final Context context, CachedSessions cachedSessions) {
        putObject(context, "mobi.evraren.veriff.preferences.PREFERENCE_CACHED_SESSIONS", cachedSessions);
    }

    @NonNull
    public static CachedSessions getCachedSessions(@NonNull final Context context) {
        final CachedSessions cachedSessions = getObject(context, "mobi.evraren.veriff.preferences.PREFERENCE_CACHED_SESSIONS", CachedSessions.class);
        return cachedSessions != null ? cachedSessions : new CachedSessions(new ArrayList<>());
    }
}
