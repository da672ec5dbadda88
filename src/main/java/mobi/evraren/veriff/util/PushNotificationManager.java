/*
 * Builds and posts the app's notifications on two channels, one for user-facing identification
 * updates and one for background upload work. A lazily created single instance holds the
 * application context. On Android O and later it registers both channels when it is first built,
 * so setupNotificationChannels only has to force that creation at startup. The instance method
 * posts identification notifications, while the static helpers build the upload service
 * notification and cancel a notification by id. Every pending intent takes its request code from
 * one shared counter.
 */
package mobi.evraren.veriff.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.views.landing.LandingActivity;

/**
 * Helper class to show notifications
 */
public class PushNotificationManager {

    private static final Log log = Log.getInstance(PushNotificationManager.class);

    /**
     * Set only once, so the context kept is the application context of whichever caller arrived
     * first; contexts passed to later getInstance calls are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PushNotificationManager instance;
    private final Context context;

    /**
     * Id for the upload identification flows notification; the short
     * showIdentificationPushNotification overload posts under 1000 instead.
     */
    public static final int NOTIFICATIONS_ID_UPLOAD_IDENTIFICATION_FLOWS = 1001;

    /**
     * Starts at 1 and is incremented before use, so the first request code handed out is 2, then
     * 3, and so on. Distinct codes stop each PendingIntent from matching an earlier one.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(1);

    public static PushNotificationManager getInstance(final Context context) {
        // The unsynchronised check skips locking once the instance exists. The second check inside
        // the lock stops two threads that both saw null from each building an instance, and the
        // volatile field makes the finished object visible to them.
        if (instance == null) {
            // Thread safe
            synchronized (PushNotificationManager.class) {
                if (instance == null) {
                    instance = new PushNotificationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Creates notification channels for Notifications & Event Tracking on android oreo or higher.
     * Should be called on app startup to setup the notification channels.
     *
     * @param context
     */
    public static void setupNotificationChannels(final Context context) {
        // Initialise the notification manager and set up the different channels
        // on the initial call
        getInstance(context);
    }

    private PushNotificationManager(Context context) {
        log.d(PushNotificationManager.class.getSimpleName() + " called. Setting up notification channels.");
        // Holding the application context rather than the caller's keeps an activity from being
        // retained by this static singleton. A null context stays null and skips channel setup.
        this.context = context != null ? context.getApplicationContext() : null;
        // Channels exist only from API 26. Both channels use default importance, lights,
        // vibration, the brand light colour and private lockscreen visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.context != null) {
            log.d(PushNotificationManager.class.getSimpleName() + " called. Setting up notification channels.");
            // Set up user notification channel
            NotificationChannel channel = new NotificationChannel(this.context.getString(R.string.notification_channel_id_notifications),
                    this.context.getString(R.string.notification_channel_name_notifications),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(ContextCompat.getColor(this.context, R.color.veriffLightBlue));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(channel);

            // Set up background services notification channel
            channel = new NotificationChannel(this.context.getString(R.string.notification_channel_id_background_services),
                    this.context.getString(R.string.notification_channel_name_background_services),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(ContextCompat.getColor(this.context, R.color.veriffLightBlue));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    private NotificationManager notificationManager;

    /**
     * Resolves the system service on first use and caches it. It is used only during channel
     * setup, since posting uses the caller's context instead.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Shows notification for identification flow process. Builds the notification and forwards the information to another method which handles the generation.
     *
     * @param contextExtra Context
     * @param title        Title
     * @param text         Text
     * @param intent       Intent for the notification click
     * @param silent       true / false, if should be silent or not
     */
    public void showIdentificationPushNotification(
            final @NonNull Context contextExtra,
            final String title,
            final String text,
            final Intent intent,
            final boolean silent) {
        // Posts under id 1000 as a dismissible, non-persistent notification, so a second call made
        // before dismissal replaces the first.
        showIdentificationPushNotification(1000,
                contextExtra, title, text, intent, silent, false);
    }

    /**
     * Allows the notification to be cancelable or persistent
     */
    public void showIdentificationPushNotification(
            final int notificationId,
            final @NonNull Context contextExtra,
            final String title,
            final String text,
            final Intent intent,
            final boolean silent,
            final boolean persistent) {

        if (contextExtra == null) {
            return;
        }

        // Get Notification Manager
        final NotificationManager notificationManager = (NotificationManager) contextExtra.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_CANCEL_CURRENT cancels any matching pending intent before creating this one, so a
        // click delivers the intent passed in with its current extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                contextExtra, PushNotificationManager.nextRequestCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Instantiate NotificationCompat.Builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contextExtra, this.context.getString(R.string.notification_channel_id_notifications))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(!persistent)
                .setOngoing(persistent)
                .setColor(ContextCompat.getColor(contextExtra, R.color.veriffLightBlue))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // A non-empty title is used as given. An empty or null title falls back to the app name
        // only below Android N; on N and later the notification has no title.
        if (!TextUtils.isEmpty(title)) {
            mBuilder.setContentTitle(title);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mBuilder.setContentTitle(contextExtra.getString(R.string.app_name));
        }

        // Silent notifications keep the default lights but drop the default sound. On Android O
        // and later the channel settings govern these instead.
        if (!silent) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        mBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Builds the background upload notification but does not post it; tapping it opens
     * LandingActivity. FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes its
     * extras, and high priority matters only on versions before channels.
     */
    public static Notification getBackgroundUploadServiceNotification(final Context context) {
        Intent intent = new Intent(context, LandingActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                PushNotificationManager.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id_background_services))
                .setContentText(context.getString(R.string.notification_text_uploading_photos))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.veriffLightBlue))
                .setPriority(Notification.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mBuilder.setContentTitle(context.getString(R.string.app_name));
        }

        return mBuilder.build();
    }

    /**
     * Cancels by id alone through the given context's notification manager; the system ignores an
     * id that is not showing.
     */
    public static void dismissNotification(@NonNull Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    private static int nextRequestCode() {
        return requestCodeCounter.incrementAndGet();
    }

}
