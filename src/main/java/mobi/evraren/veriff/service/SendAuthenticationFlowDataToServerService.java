package mobi.evraren.veriff.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.evraren.veriff.data.AuthenticationFlowDataContainer;
import mobi.evraren.veriff.data.InternalConstants;
import mobi.evraren.veriff.data.LibraryArguments;
import mobi.evraren.veriff.data.UploadStatus;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.payload.StatusPayload;
import mobi.evraren.veriff.data.api.request.response.SubmissionResponse;
import mobi.evraren.veriff.network.VeriffAPI;
import mobi.evraren.veriff.util.GeneralUtil;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.util.PushNotificationManager;
import mobi.evraren.veriff.views.error.ErrorActivity;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Uploads the photos of one finished authentication flow and then submits the session, on the
 * IntentService worker thread, while a partial wake lock taken in start keeps the CPU awake and a
 * foreground notification tells the user that photos are being uploaded.
 * Progress and the final submission are broadcast locally as an {@link UploadStatus}.
 */
public class SendAuthenticationFlowDataToServerService extends IntentService {

	public static final String ACTION_UPLOAD_AUTHENTICATION_FLOW_ITEM = "mobi.evraren.veriff.service.ACTION_UPLOAD_AUTHENTICATION_FLOW_ITEM";
	private static final String EXTRA_DATA_CONTAINER = SendAuthenticationFlowDataToServerService.class.getSimpleName() + ".EXTRA_DATA_CONTAINER";

	/**
	 * One round uploads every photo not uploaded yet and, once all are, submits the session; a
	 * round with any failure is followed by another one until this many rounds have run.
	 */
	private static final int MAX_UPLOAD_ROUNDS = 3;
	/**
	 * The lock is held for 600 000 ms, which is 10 minutes, per acquire.
	 */
	private static final long WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000;

	private static final String STATUS_SUBMITTED = "submitted";
	private static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
	private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

	private static final Log logger = Log.getInstance(SendAuthenticationFlowDataToServerService.class);
	private static volatile PowerManager.WakeLock wakeLock = null;

	/**
	 * Uploads started and not finished yet. It goes up in start, before the service runs, and down
	 * only after the outcome of that upload (success broadcast or giving up) is known, so
	 * isUploadInProgress is true for the whole time in between.
	 */
	private static final AtomicInteger uploadsInProgress = new AtomicInteger(0);

	public SendAuthenticationFlowDataToServerService() {
		super("SendAuthenticationFlowDataToServerService");
	}

	/**
	 * Synchronized so concurrent callers do not create two wake locks. Returns false on a null
	 * context, an empty action or a missing container, and when the service could not be started.
	 */
	public synchronized static boolean start(Context context, String action, AuthenticationFlowDataContainer dataContainer) {
		if (context == null || TextUtils.isEmpty(action) || dataContainer == null) {
			logger.d("start - Unable to start the service, context, action and/or data is missing - action: " + action);
			return false;
		}

		logger.d("start - " + dataContainer);
		// The count goes up before the service is started, so isUploadInProgress is already true
		// when it runs. Every failure path below undoes the increment through uploadFinished.
		uploadsInProgress.incrementAndGet();
		try {
			// Start a wake lock for the duration of the upload before going to sleep
			GeneralUtil.acquireWakeLock(getWakeLock(context), WAKE_LOCK_TIMEOUT_MS);
			// startService returns null when the service component cannot be found.
			if (context.startService(createIntent(context, action, dataContainer)) == null) {
				logger.e("start - service not found");
				uploadFinished(context);
				return false;
			}
		} catch (RuntimeException e) {
			logger.e("start", e);
			uploadFinished(context);
			return false;
		} catch (Error e) {
			logger.e("start", e);
			uploadFinished(context);
			return false;
		}
		return true;
	}

	/**
	 * True from the moment start returns until the submission's outcome is known.
	 */
	public static boolean isUploadInProgress() {
		return uploadsInProgress.get() > 0;
	}

	private static Intent createIntent(@NonNull Context context, @NonNull String action, @NonNull AuthenticationFlowDataContainer dataContainer) {
		Intent intent = new Intent(context, SendAuthenticationFlowDataToServerService.class);
		intent.setAction(action);
		// The container is both Parcelable and Serializable; it travels as a Parcelable.
		intent.putExtra(EXTRA_DATA_CONTAINER, (Parcelable) dataContainer);
		return intent;
	}

	private static
	@NonNull
	PowerManager.WakeLock getWakeLock(@NonNull Context context) {
		// Lazily created; both start and onHandleIntent go through it so they use the same lock
		// object.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobi.evraren.veriff.service.SendAuthenticationFlowDataToServerService.WAKELOCK_KEY");
		}
		return wakeLock;
	}

	/**
	 * Ends one started upload: drops the in-progress mark and the wake lock taken for it in start.
	 */
	private static void uploadFinished(@NonNull Context context) {
		// A finish with no matching start would drive the count to -1. The count is reset to 0
		// instead of going negative.
		if (uploadsInProgress.decrementAndGet() < 0) {
			uploadsInProgress.set(0);
		}
		GeneralUtil.releaseWakeLock(getWakeLock(context));
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		logger.d("onHandleIntent started");

		// stopForeground is only called when startForeground succeeded.
		boolean foreground = false;
		try {
			if (intent != null && TextUtils.equals(intent.getAction(), ACTION_UPLOAD_AUTHENTICATION_FLOW_ITEM)) {
				AuthenticationFlowDataContainer dataContainer = null;
				try {
					// A container that cannot be unparcelled stays null and leads to the upload
					// error below.
					dataContainer = intent.getParcelableExtra(EXTRA_DATA_CONTAINER);
				} catch (RuntimeException e) {
					logger.e("onHandleIntent - unable to read the data container", e);
				}

				try {
					// A failure here does not stop the upload. Only the notification is missing.
					foreground = startUploadForeground();
					if (dataContainer == null) {
						logger.e("onHandleIntent - data container is missing");
						openUploadError();
					} else {
						uploadAuthenticationFlow(dataContainer);
					}
				} catch (RuntimeException e) {
					logger.e("onHandleIntent", e);
					openUploadError();
				} catch (Error e) {
					logger.e("onHandleIntent", e);
				}
			}
		} finally {
			if (foreground) {
				stopForeground(true);
			}
			// Released in finally so a null intent, an unknown action or a thrown Error still ends
			// the upload and drops the lock taken in start.
			uploadFinished(this);
		}

		logger.d("onHandleIntent done");
	}

	/**
	 * Shows the background upload notification for as long as this service works.
	 */
	private boolean startUploadForeground() {
		try {
			// The background services channel is created with the manager on Oreo and up.
			PushNotificationManager.setupNotificationChannels(getApplicationContext());
			startForeground(PushNotificationManager.NOTIFICATIONS_ID_UPLOAD_IDENTIFICATION_FLOWS,
					PushNotificationManager.getBackgroundUploadServiceNotification(this));
			return true;
		} catch (RuntimeException e) {
			logger.e("Unable to show the upload notification", e);
			return false;
		}
	}

	/**
	 * Runs upload rounds until the session is submitted or MAX_UPLOAD_ROUNDS rounds have failed;
	 * then either broadcasts the submitted status or opens the uploading error.
	 */
	private void uploadAuthenticationFlow(@NonNull AuthenticationFlowDataContainer dataContainer) {
		LibraryArguments libraryArguments = dataContainer.getLibraryArguments();
		String baseUrl = libraryArguments != null ? libraryArguments.getBaseUrl() : null;
		String sessionToken = libraryArguments != null ? libraryArguments.getSessionToken() : null;

		// Without a base URL, a session token or a photo list, no request is sent.
		if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(sessionToken) || dataContainer.getAuthenticationFlowPhotos() == null) {
			logger.e("uploadAuthenticationFlow - session data is missing: " + libraryArguments);
			openUploadError();
			return;
		}

		// Both clients are created once and reused by every round.
		VeriffAPI.APIUploadService uploadService = VeriffAPI.createAPIUploadServiceClient(baseUrl);
		VeriffAPI.APIService apiService = VeriffAPI.createApiServiceClient(baseUrl);

		// Rounds follow one another at once, with no wait. For example, two failed rounds and then
		// a good third one still submit. Three failed rounds open the error.
		for (int round = 1; round <= MAX_UPLOAD_ROUNDS; round++) {
			logger.d("uploadAuthenticationFlow - round " + round + " of " + MAX_UPLOAD_ROUNDS);

			// Submit runs only when every photo is uploaded. Files uploaded in an earlier round
			// keep their flag and are skipped later.
			boolean roundSucceeded = uploadPhotos(uploadService, sessionToken, dataContainer)
					&& submit(apiService, sessionToken, dataContainer);

			if (roundSucceeded) {
				logger.d("uploadAuthenticationFlow - submitted " + dataContainer);
				// Current and total are both the number of photos, so receivers see complete
				// progress.
				broadcastUploadStatus(new UploadStatus(sessionToken,
						dataContainer.getNrOfPhotosToUpload(), dataContainer.getNrOfPhotosToUpload(), true));
				return;
			}

			// The retry counters add up across rounds and are never reset here.
			logger.d("uploadAuthenticationFlow - round " + round + " failed, retries [session expired: "
					+ dataContainer.getRetryCountSessionExpired() + ", server error: " + dataContainer.getRetryCountServerError()
					+ ", network error: " + dataContainer.getRetryCountNetworkError() + "]");
		}

		logger.e("uploadAuthenticationFlow - giving up after " + MAX_UPLOAD_ROUNDS + " rounds, last failure: "
				+ dataContainer.getLastPhotoRequestFailureResponse());
		openUploadError();
	}

	/**
	 * Uploads every photo file that is not uploaded yet, one request after the other, and
	 * broadcasts the progress after each finished request.
	 *
	 * @return true when all photos are uploaded after this round
	 */
	private boolean uploadPhotos(@NonNull VeriffAPI.APIUploadService uploadService,
			@NonNull String sessionToken,
			@NonNull AuthenticationFlowDataContainer dataContainer) {
		// Already uploaded files count as finished, so the round is complete once the rest is done.
		dataContainer.resetFinishedUploadRequestsCounter();

		for (AuthenticationFlowDataContainer.AuthenticationFlowPhoto photo : dataContainer.getAuthenticationFlowPhotos()) {
			// A null file is skipped. The plain file and the flash file are tracked and uploaded
			// separately.
			if (photo.getPhotoFile() != null && !photo.isPhotoFileUploaded()) {
				photo.setPhotoFileUploaded(uploadFile(uploadService, sessionToken, photo.getPhotoContext(), photo.getPhotoFile(), dataContainer));
				// Progress is broadcast after every request, whether it succeeded or not.
				onUploadRequestFinished(sessionToken, dataContainer);
			}
			if (photo.getPhotoWithFlashFile() != null && !photo.isPhotoWithFlashFileUploaded()) {
				photo.setPhotoWithFlashFileUploaded(uploadFile(uploadService, sessionToken, photo.getPhotoWithFlashContext(), photo.getPhotoWithFlashFile(), dataContainer));
				onUploadRequestFinished(sessionToken, dataContainer);
			}
		}

		logger.d("uploadPhotos - requests executed: " + dataContainer.areAllPhotoRequestsExecuted()
				+ ", all photos uploaded: " + dataContainer.areAllPhotosUploaded());
		return dataContainer.areAllPhotosUploaded();
	}

	private void onUploadRequestFinished(@NonNull String sessionToken, @NonNull AuthenticationFlowDataContainer dataContainer) {
		dataContainer.increaseFinishedUploadRequestsCounter();
		broadcastUploadStatus(new UploadStatus(sessionToken,
				countUploadedFiles(dataContainer), dataContainer.getNrOfPhotosToUpload(), false));
	}

	/**
	 * Executes one multipart upload on this worker thread.
	 *
	 * @return true when the server accepted the file
	 */
	private boolean uploadFile(@NonNull VeriffAPI.APIUploadService uploadService,
			@NonNull String sessionToken,
			@Nullable String photoContext,
			@NonNull File file,
			@NonNull AuthenticationFlowDataContainer dataContainer) {
		logger.d("uploadFile - " + photoContext + ": " + file.getPath());

		// A null context is sent as an empty text part.
		RequestBody contextPart = RequestBody.create(MEDIA_TYPE_TEXT, photoContext != null ? photoContext : "");
		RequestBody snapshotPart = RequestBody.create(MEDIA_TYPE_JPEG, file);

		try {
			// execute() blocks on the worker thread, which keeps one request in flight at a time.
			Response<Void> response = uploadService.uploadFile(sessionToken, contextPart, snapshotPart).execute();
			if (response.isSuccessful()) {
				logger.d("uploadFile - uploaded " + photoContext);
				return true;
			}
			logger.e("uploadFile - failed with code " + response.code() + " for " + photoContext);
			// Only failed uploads record the last failure response. Submit does not.
			dataContainer.setLastPhotoRequestFailureResponse(response);
			countFailure(response, dataContainer);
			return false;
		} catch (IOException e) {
			logger.e("uploadFile - network error for " + photoContext, e);
			dataContainer.increaseRetryCountNetworkError();
			return false;
		} catch (RuntimeException e) {
			logger.e("uploadFile - failed for " + photoContext, e);
			dataContainer.increaseRetryCountServerError();
			return false;
		}
	}

	/**
	 * Changes the session status to submitted once every photo is uploaded.
	 *
	 * @return true when the server accepted the change, or it was already done
	 */
	private boolean submit(@NonNull VeriffAPI.APIService apiService,
			@NonNull String sessionToken,
			@NonNull AuthenticationFlowDataContainer dataContainer) {
		// A container already marked as submitted sends no request and counts as success.
		if (dataContainer.isSubmitForApprovalRequestDone()) {
			return true;
		}

		logger.d("submit - changing status to " + STATUS_SUBMITTED);
		try {
			Call<SubmissionResponse> call = apiService.changeStatus(sessionToken, new StatusPayload(STATUS_SUBMITTED));
			Response<SubmissionResponse> response = call.execute();
			if (response.isSuccessful()) {
				// The container is marked fully uploaded only after the server accepts the status
				// change.
				dataContainer.markEverythingAsUploaded();
				return true;
			}
			logger.e("submit - failed with code " + response.code());
			countFailure(response, dataContainer);
			return false;
		} catch (IOException e) {
			logger.e("submit - network error", e);
			dataContainer.increaseRetryCountNetworkError();
			return false;
		} catch (RuntimeException e) {
			logger.e("submit - failed", e);
			dataContainer.increaseRetryCountServerError();
			return false;
		}
	}

	private void countFailure(@NonNull Response<?> response, @NonNull AuthenticationFlowDataContainer dataContainer) {
		if (VeriffAPI.isSessionExpired(response)) {
			dataContainer.increaseRetryCountSessionExpired();
		} else {
			// Server errors, and other codes such as 400 with them, count as server errors.
			dataContainer.increaseRetryCountServerError();
		}
	}

	/**
	 * This counts files, not photos, so a photo with a flash file counts up to 2.
	 */
	private int countUploadedFiles(@NonNull AuthenticationFlowDataContainer dataContainer) {
		int uploaded = 0;
		for (AuthenticationFlowDataContainer.AuthenticationFlowPhoto photo : dataContainer.getAuthenticationFlowPhotos()) {
			if (photo.getPhotoFile() != null && photo.isPhotoFileUploaded()) {
				uploaded++;
			}
			if (photo.getPhotoWithFlashFile() != null && photo.isPhotoWithFlashFileUploaded()) {
				uploaded++;
			}
		}
		return uploaded;
	}

	private void broadcastUploadStatus(@NonNull UploadStatus uploadStatus) {
		logger.d("broadcastUploadStatus - " + uploadStatus);
		Intent intent = new Intent(InternalConstants.BROADCAST_ACTION_UPLOAD_STATUS);
		intent.putExtra(InternalConstants.BROADCAST_EXTRA_UPLOAD_STATUS, uploadStatus);
		// The broadcast is local, so only receivers inside this app's process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Opens the uploading error; started from a service, so in a new task.
	 */
	private void openUploadError() {
		Intent intent = ErrorActivity.getIntent(this, VeriffConstants.ERROR_UPLOADING, null);
		// A service has no activity task, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK. Without it, startActivity throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
