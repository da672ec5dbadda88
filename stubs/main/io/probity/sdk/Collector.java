// Stand-in for the outside SDK class of this name: it "posts" a token by building a JSON record
// of the token and the device it ran on, answering the listener on the main thread.
package io.probity.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Collector {

    public interface Listener {
        void onSuccess(JSONObject result);

        void onFail(Exception error);
    }

    private final String token;

    public Collector(String token) {
        this.token = token;
    }

    /**
     * The answer always arrives later on the main thread: onFail for a null or empty token or a
     * null context, otherwise onSuccess with token, package, manufacturer, model and sdkInt.
     */
    public void post(final Context context, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    listener.onFail(new IllegalArgumentException("Collector token is empty"));
                    return;
                }
                if (context == null) {
                    listener.onFail(new IllegalArgumentException("Collector context is null"));
                    return;
                }
                JSONObject result = new JSONObject();
                try {
                    result.put("token", token);
                    result.put("package", context.getPackageName());
                    result.put("manufacturer", Build.MANUFACTURER);
                    result.put("model", Build.MODEL);
                    result.put("sdkInt", Build.VERSION.SDK_INT);
                } catch (JSONException e) {
                    listener.onFail(e);
                    return;
                }
                listener.onSuccess(result);
            }
        });
    }
}
