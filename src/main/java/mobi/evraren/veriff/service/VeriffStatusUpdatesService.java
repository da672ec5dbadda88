package mobi.evraren.veriff.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.activity.VideoCallActivity;
import mobi.evraren.veriff.data.BusVideoCall;
import mobi.evraren.veriff.data.InternalConstants;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.model.Bus;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.util.GeneralUtil;
import mobi.evraren.veriff.util.LangUtils;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.util.PushNotificationManager;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.landing.LandingActivity;

/**
 * Carries out the authentication actions that arrive by push for one session, on the
 * IntentService worker thread while a partial wake lock, taken in start, keeps the CPU awake.
 * Actions that open a screen start it when the library's UI is shown, and otherwise show a
 * notification that opens it.
 */
public class VeriffStatusUpdatesService extends IntentService {

	/**
	 * Matched against the action of incoming intents in onHandleIntent; other intents are skipped,
	 * but the wake lock is still released.
	 */
	public static final String ACTION_AUTHENTICATION_STATUS_UPDATE = "mobi.evraren.veriff.service.ACTION_AUTHENTICATION_STATUS_UPDATE";
	/**
	 * The extra keys are prefixed with the class's simple name and are only read back by this
	 * class.
	 */
	private static final String EXTRA_AUTHENTICATION_ACTION = VeriffStatusUpdatesService.class.getSimpleName() + ".EXTRA_AUTHENTICATION_ACTION";
	private static final String EXTRA_SESSION_TOKEN = VeriffStatusUpdatesService.class.getSimpleName() + ".EXTRA_SESSION_TOKEN";
	private static final String EXTRA_MESSAGE = VeriffStatusUpdatesService.class.getSimpleName() + ".EXTRA_MESSAGE";

	private static final Log logger = Log.getInstance(VeriffStatusUpdatesService.class);
	/**
	 * Static and volatile, so the start caller's thread and the worker thread see the same lock
	 * object.
	 */
	private static volatile PowerManager.WakeLock wakeLock = null;

	public VeriffStatusUpdatesService() {
		super("VeriffStatusUpdatesService");
	}

	/**
	 * Synchronized so concurrent callers do not create two wake locks. Returns false on a null
	 * context or an empty token, and when starting fails.
	 */
	public synchronized static boolean start(Context context, @InternalConstants.AuthenticationAction int action, String token, String message) {
		if (context == null || TextUtils.isEmpty(token)) {
			logger.d("start - Unable to start the service, either context and/or the token is missing - action: " + action);
			return false;
		}

		logger.d("start - action: " + action);
		try {
			// Start a wake lock for the duration of processing the critical items before going to sleep
			GeneralUtil.acquireWakeLock(getWakeLock(context), 60 * 1000);
			// If startService throws, the catches below release the lock at once instead of
			// leaving it held until the timeout.
			context.startService(createIntent(context, action, token, message));
		} catch (RuntimeException e) {
			logger.e("start", e);
			GeneralUtil.releaseWakeLock(getWakeLock(context));
			return false;
		} catch (Error e) {
			logger.e("start", e);
			GeneralUtil.releaseWakeLock(getWakeLock(context));
			return false;
		}
		return true;
	}

	private static Intent createIntent(@NonNull Context context, int action, @NonNull String token, @Nullable String message) {
		Intent intent = new Intent(context, VeriffStatusUpdatesService.class);
		intent.setAction(ACTION_AUTHENTICATION_STATUS_UPDATE);
		intent.putExtra(EXTRA_AUTHENTICATION_ACTION, action);
		intent.putExtra(EXTRA_SESSION_TOKEN, token);
		if (message != null) {
			intent.putExtra(EXTRA_MESSAGE, message);
		}
		return intent;
	}

	private static
	@NonNull
	PowerManager.WakeLock getWakeLock(@NonNull Context context) {
		// Lazily created; both start and onHandleIntent go through it so they use the same lock
		// object.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobi.evraren.veriff.service.VeriffStatusUpdatesService.WAKELOCK_KEY");
		}
		return wakeLock;
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		logger.d("onHandleIntent started");

		try {
			if (intent != null && TextUtils.equals(intent.getAction(), ACTION_AUTHENTICATION_STATUS_UPDATE)) {
				try {
					// A missing action extra reads as Integer.MIN_VALUE.
					handleAction(intent.getIntExtra(EXTRA_AUTHENTICATION_ACTION, Integer.MIN_VALUE),
							intent.getStringExtra(EXTRA_SESSION_TOKEN),
							intent.getStringExtra(EXTRA_MESSAGE));
				} catch (RuntimeException e) {
					// Failures are only logged so they do not escape the IntentService worker
					// thread; the finally block still releases the lock.
					logger.e("onHandleIntent", e);
				} catch (Error e) {
					logger.e("onHandleIntent", e);
				}
			}
		} finally {
			// Released in finally so a null intent, an unknown action or a thrown Error still
			// drops the lock taken in start.
			GeneralUtil.releaseWakeLock(getWakeLock(this));
		}

		logger.d("onHandleIntent done");
	}

	private void handleAction(int action, @Nullable String token, @Nullable String message) {
		logger.d("handleAction - action: " + action + ", message: " + message + ", token: " + token);

		// An intent not built by start can arrive here, so the token is checked again.
		if (TextUtils.isEmpty(token)) {
			logger.d("handleAction - session token is missing, ignoring");
			return;
		}

		final Singleton singleton = Singleton.getInstance(this);
		// Computed once, before any case can switch the active session.
		boolean isActiveSession = LangUtils.stringEquals(singleton.getActiveSessionData().getLibraryArguments().getSessionToken(), token);

		switch (action) {
			case InternalConstants.AUTHENTICATION_ACTION_START_VIDEO_CALL: {
				// The cases that open a screen first make the push's session active, and stop if
				// it cannot be.
				if (!activateSession(singleton, token, isActiveSession)) {
					return;
				}
				Intent intent = VideoCallActivity.getIntent(this);
				intent.putExtra(BaseActivity.EXTRA_AUTHENTICATION_ACTION, action);
				// A video call screen that is already waiting on top gets the intent through
				// onNewIntent and joins the call, instead of a second one opening above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				openOrNotify(singleton, intent, message);
				break;
			}
			case InternalConstants.AUTHENTICATION_ACTION_DEFER_VIDEO_CALL: {
				// The countdown belongs to the video call of the active session only.
				if (!isActiveSession) {
					logger.d("handleAction - defer for a session that is not active, ignoring");
					return;
				}
				// The post runs later on the main thread, usually after onHandleIntent has already
				// released the wake lock.
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Bus.getInstance().post(new BusVideoCall(BusVideoCall.DEFER));
					}
				});
				break;
			}
			case InternalConstants.AUTHENTICATION_ACTION_COMPLETE_VIDEO_CALL: {
				if (!isActiveSession) {
					logger.d("handleAction - complete for a session that is not active, ignoring");
					return;
				}
				// The countdown timer runs on the main looper, so it is stopped there.
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						singleton.stopCountDownTimer();
					}
				});
				break;
			}
			case InternalConstants.AUTHENTICATION_ACTION_RESUBMISSION_REQUESTED: {
				if (!activateSession(singleton, token, isActiveSession)) {
					return;
				}
				// The push message is both the error screen's text and the notification text.
				openOrNotify(singleton, ErrorActivity.getIntent(this, VeriffConstants.ERROR_SELFID, message), message);
				break;
			}
			case InternalConstants.AUTHENTICATION_ACTION_DONE: {
				if (!activateSession(singleton, token, isActiveSession)) {
					return;
				}
				openOrNotify(singleton, LandingActivity.getIntent(this, false, true, VeriffConstants.STATUS_DONE), message);
				break;
			}
			default:
				logger.d("handleAction - unknown action " + action + ", ignoring");
				break;
		}
	}

	/**
	 * Makes the push's session the active one, so the screen it opens reads that session's data.
	 * A session that is already active is kept as it is, because activating it again would clean
	 * up its flow.
	 *
	 * @return false when the session is not cached on this device
	 */
	private boolean activateSession(@NonNull Singleton singleton, @NonNull String token, boolean isActiveSession) {
		if (isActiveSession) {
			return true;
		}
		if (!singleton.isSessionCached(token)) {
			logger.d("activateSession - session is not cached, ignoring");
			return false;
		}
		logger.d("activateSession - switching the active session");
		// A failed switch returns false, so no screen is opened or notified.
		return singleton.setActiveSession(token);
	}

	/**
	 * Starts the screen when the library's UI is shown; otherwise the user gets a notification that
	 * opens it.
	 */
	private void openOrNotify(@NonNull Singleton singleton, @NonNull Intent intent, @Nullable String message) {
		// Needed because startActivity is called from a Service, which has no task of its own; the
		// same intent is also used by the notification.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (singleton.hasActiveUI()) {
			logger.d("openOrNotify - starting " + intent.getComponent());
			startActivity(intent);
		} else {
			logger.d("openOrNotify - no active UI, showing notification for " + intent.getComponent());
			// Passes a null title; the push message is the notification's only text.
			PushNotificationManager.getInstance(this).showIdentificationPushNotification(this, null, message, intent, false);
		}
	}

	private void runOnMainThread(@NonNull final Runnable runnable) {
		// Only RuntimeExceptions are caught below; an Error still reaches the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (RuntimeException e) {
					// The bus rethrows subscriber exceptions; one failing screen must not crash
					// the app.
					logger.e("runOnMainThread", e);
				}
			}
		});
	}
}
