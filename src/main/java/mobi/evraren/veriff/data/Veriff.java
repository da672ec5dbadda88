package mobi.evraren.veriff.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.util.LogAccess;
import mobi.evraren.veriff.views.tos.TosActivity;

/**
 * This class provides the API to mobi.evraren.veriff.
 * Using it all parameters must be provided and launch method called to start the process
 */
public class Veriff {

    private final static Log log = Log.getInstance(Veriff.class);

    private LibraryArguments libraryArguments;

    /**
     * Arguments are shared with the builder, not copied.
     */
    private Veriff(Builder builder) {
        this.libraryArguments = builder.libraryArguments;

    }

    public Veriff() {
    }

    public static void setLoggingImplementation(LogAccess logger) {
        Log.setImplementation(logger);
    }

    /**
     * Collects a session's settings and starts the flow; every launch overload does the same three
     * steps in the same order.
     */
    public static class Builder {

        private LibraryArguments libraryArguments;

        /**
         * Each builder makes fresh arguments with no color schema and no background image.
         */
        public Builder(String baseUrl, String sessionToken) {
            libraryArguments = new LibraryArguments(baseUrl, sessionToken);
        }

        /**
         * Veriff colors can be modified by providing custom color schema. See {@link ColorSchema.Builder} for available settings
         * <p>{@link Builder#launch(Fragment, int)}</p>
         */
        public Builder setCustomColorSchema(ColorSchema schema) {
            libraryArguments.setColorSchema(schema);
            return this;
        }

        /**
         * Default background image can be changed by providing custom background image
         * <p>{@link Builder#launch(Fragment, int)}</p>
         */
        public Builder setBackgroundImage(@DrawableRes int imagePath) {
            libraryArguments.setImagePath(imagePath);
            return this;
        }

        /**
         * Starts the authentication session using {@link Fragment#startActivityForResult(android.content.Intent, int)}
         * <p>The result is delivered to {@link Activity#onActivityResult(int, int, Intent)} with the given request code</p>
         *
         * @param fragment    The fragment that invokes this
         * @param requestCode The id that is used in onActivityResult
         */
        @TargetApi(Build.VERSION_CODES.M)
        public void launch(@NonNull Fragment fragment, int requestCode) {
            log.d("launch() called with: fragment = [" + fragment + "], requestCode = [" + requestCode + "]");
            // Visibility callbacks start and the session is cached before the terms activity
            // opens, so that activity can look the session up by token.
            Singleton.getInstance(fragment.getActivity()).startApplicationVisibilityCallbacks(fragment.getActivity().getApplication());
            // Launching again with the same token updates the cached entry instead of adding a
            // second one.
            Singleton.getInstance(fragment.getActivity()).addOrUpdateSession(this.libraryArguments);
            Intent tosIntent = TosActivity.getIntent(fragment.getContext(), this.libraryArguments.getSessionToken());
            fragment.startActivityForResult(tosIntent, requestCode);
        }

        /**
         * Same as the platform Fragment overload, for support library fragments.
         */
        public void launch(@NonNull android.support.v4.app.Fragment fragment, int requestCode) {
            log.d("launch() called with: fragment = [" + fragment + "], requestCode = [" + requestCode + "]");
            Singleton.getInstance(fragment.getActivity()).startApplicationVisibilityCallbacks(fragment.getActivity().getApplication());
            Singleton.getInstance(fragment.getActivity()).addOrUpdateSession(this.libraryArguments);
            Intent tosIntent = TosActivity.getIntent(fragment.getContext(), this.libraryArguments.getSessionToken());
            fragment.startActivityForResult(tosIntent, requestCode);
        }

        /**
         * @see Builder#launch(Fragment, int)
         */
        public void launch(@NonNull Activity activity, int requestCode) {
            log.d("launch() called with: activity = [" + activity + "], requestCode = [" + requestCode + "]");
            Singleton.getInstance(activity).startApplicationVisibilityCallbacks(activity.getApplication());
            Singleton.getInstance(activity).addOrUpdateSession(this.libraryArguments);
            Intent tosIntent = TosActivity.getIntent(activity, this.libraryArguments.getSessionToken());
            activity.startActivityForResult(tosIntent, requestCode);
        }
    }
}
