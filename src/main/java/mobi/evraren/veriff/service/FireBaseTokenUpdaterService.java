/*
 * Runs token-send requests on an IntentService worker thread while a partial wake lock keeps the
 * CPU awake. The static start method acquires the shared wake lock and then starts the service
 * with an intent carrying the action and extras. onHandleIntent passes the two known actions to
 * sendToken and releases the same lock in a finally block, so the lock is released even when
 * handling throws. The lock is created once per process and used by both start and onHandleIntent.
 */
package mobi.evraren.veriff.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import mobi.evraren.veriff.util.GeneralUtil;
import mobi.evraren.veriff.util.Log;

public class FireBaseTokenUpdaterService extends IntentService {

	public static final String ACTION_SEND_TOKEN_IF_NEEDED = "mobi.evraren.veriff.sample.service.ACTION_UPLOAD_AUTHENTICATION_FLOW_ITEM";
	public static final String ACTION_SEND_TOKEN_FORCED = "mobi.evraren.veriff.sample.service.ACTION_SEND_TOKEN_FORCED";
	private static final Log logger = Log.getInstance(FireBaseTokenUpdaterService.class);
	/**
	 * One lock per process, created lazily by getWakeLock and shared between start and
	 * onHandleIntent.
	 */
	private static volatile PowerManager.WakeLock wakeLock = null;

	public FireBaseTokenUpdaterService() {
		super("FireBaseTokenUpdaterService");
	}

	/**
	 * Returns false only when context is null or action is null or empty. It is synchronized on
	 * the class, so concurrent start calls run one at a time.
	 */
	public synchronized static boolean start(Context context, String action, Bundle extras) {
		if (context == null || TextUtils.isEmpty(action)) {
			logger.d("start - Unable to start the service, either context and/or the action is missing - action: " + action);
			return false;
		}

		logger.d("start");
		try {
			// Start a wake lock for the duration of processing the critical items before going to sleep
			GeneralUtil.acquireWakeLock(getWakeLock(context), 2 * 60 * 1000);
			context.startService(createIntent(context, action, extras));
		} catch (Error e) {
			logger.e("start", e);
			// Only Error is caught. Releasing here undoes the acquisition when the service could
			// not be started.
			GeneralUtil.releaseWakeLock(getWakeLock(context));
		}
		return true;
	}

	private static Intent createIntent(@NonNull Context context, @Nullable String action, @Nullable Bundle extras) {
		Intent intent = new Intent(context, FireBaseTokenUpdaterService.class);

		// A null or empty action leaves the intent without an action, and onHandleIntent then
		// skips it.
		if (!TextUtils.isEmpty(action)) {
			intent.setAction(action);
		}

		if (extras != null) {
			intent.putExtras(extras);
		}

		return intent;
	}

	private static
	@NonNull
	PowerManager.WakeLock getWakeLock(@NonNull Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running while the screen and keyboard may turn off.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobi.evraren.veriff.sample.service.service.FireBaseTokenUpdaterService.WAKELOCK_KEY");
		}
		return wakeLock;
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		logger.d("onHandleIntent started");

		try {
			// A null intent or an unknown action does nothing, but still reaches the release in
			// the finally block.
			if (intent != null) {
				try {
					if (TextUtils.equals(intent.getAction(), ACTION_SEND_TOKEN_IF_NEEDED)
							|| TextUtils.equals(intent.getAction(), ACTION_SEND_TOKEN_FORCED)) {
						sendToken(intent.getAction(), intent.getExtras());
					}
				} catch (Error e) {
					logger.e("onHandleIntent", e);
				}
			}
		} finally {
			// Runs once for every intent handled, pairing with the acquisition in start.
			GeneralUtil.releaseWakeLock(getWakeLock(this));
		}

		logger.d("onHandleIntent done");
	}

	private void sendToken(String action, Bundle extras) {
		// forced is true only for ACTION_SEND_TOKEN_FORCED; the if-needed action gives false.
		boolean isForced = TextUtils.equals(action, ACTION_SEND_TOKEN_FORCED);

		logger.d("sendToken - action: " + action
				+ ", forced: " + isForced
				+ ", extras: %s" + extras);
	}

}
