/*
 * Drives the upload screen and its upload service end to end under Robolectric. startUpload builds
 * a three-step passport flow whose photos sit in the files dir, registers a receiver that records
 * each upload-status broadcast, opens the upload screen and returns the service intent it started
 * without running it. runService then runs that intent, and each test checks the recorded
 * statuses, the backend session's uploads and status, the retry counters on the flow data
 * container, and what the upload screen shows or starts next. JUnit builds a new instance per
 * test, so the fields start empty in each test.
 */
package mobi.evraren.veriff;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.StandInBackend;
import mobi.evraren.veriff.activity.VideoCallActivity;
import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.AuthenticationFlowDataContainer;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.InternalConstants;
import mobi.evraren.veriff.data.UploadStatus;
import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.service.SendAuthenticationFlowDataToServerService;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.upload.UploadActivity;
import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends FlowTest {

    /**
     * Extra key under which the service intent carries the flow data container; with a different
     * key the reads below would give null.
     */
    private static final String EXTRA_CONTAINER = "SendAuthenticationFlowDataToServerService.EXTRA_DATA_CONTAINER";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Replaced on each startUpload call, so checks after a second call read the second token's
     * session.
     */
    private StandInBackend.Session session;
    private UploadActivity upload;
    /**
     * Kept so the expected upload bytes can be rebuilt from the flow's local session id.
     */
    private AuthenticationFlow flow;

    /**
     * The host launches the session with a colour schema (the terms screen would set one), the
     * first screen makes it active, the landing screen sets the passport flow, the camera screen
     * stores each step's photo (and, for the first step, its flash photo) in the files dir under
     * the flow's names, then opens the upload screen. Returns the intent the upload screen started
     * the service with.
     */
    private Intent startUpload(String token, boolean interview) throws Exception {
        // The interview flag passed through here decides the upload screen's final view: false
        // ends on the completed view, true on the video-call continue view.
        session = backend.createSession(token, Arrays.asList("PASSPORT"), "PASSPORT", interview, 90);
        // This controls colour is later read back from the container after a parcel round trip, to
        // show the schema travels with it.
        new Veriff.Builder(baseUrl, token)
                .setCustomColorSchema(new ColorSchema.Builder().setControlsColor(0xff00ff00).build()).launch(host, 7);
        waitForStarted(host);
        // The screen the host started is not driven; the session is made active directly instead.
        Singleton.getInstance(host).setActiveSession(token);
        flow = new AuthenticationFlow(new LinkedList<>(Arrays.asList(
                AuthenticationFlowStep.TAKE_PORTRAIT_WITH_PASSPORT, AuthenticationFlowStep.TAKE_PORTRAIT,
                AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE)));
        Singleton.getInstance(host).setActiveAuthenticationFlow(flow);
        // The do-while writes the active step's files before moving on, so the first step is
        // covered and the loop stops once moveToNextStep returns false after the last step. Three
        // steps plus the first step's flash photo give the four uploads counted below.
        do {
            flow.setActiveStepPhotoFile(photo(flow.getActiveStepPhotoFileName()));
            if (flow.getActiveStep() == AuthenticationFlowStep.TAKE_PORTRAIT_WITH_PASSPORT) {
                flow.setActiveStepPhotoWithFlashFile(photo(flow.getActiveStepPhotoWithFlashFileName()));
            }
        } while (flow.moveToNextStep());

        // Registered before the screen opens, so the first broadcast can't be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UploadStatus status = intent.getParcelableExtra(InternalConstants.BROADCAST_EXTRA_UPLOAD_STATUS);
                // Entries look like "2/4", and the final one after submission is "4/4s".
                statuses.add(status.getNrOfPhotosUploaded() + "/" + status.getNrOfPhotosToUpload() + (status.isSubmitted() ? "s" : ""));
            }
        }, new IntentFilter(InternalConstants.BROADCAST_ACTION_UPLOAD_STATUS));
        upload = (UploadActivity) open(UploadActivity.getIntent(host)).get();
        // Only starting the upload sets this flag, before the service has run.
        assertTrue(SendAuthenticationFlowDataToServerService.isUploadInProgress());
        // Only the intent is taken here; nothing handles it until runService is called.
        return shadowOf(app).getNextStartedService();
    }

    private File photo(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Each file holds "jpeg of " plus its own name, so every upload can be matched byte for
        // byte to the file it came from.
        out.write(("jpeg of " + name).getBytes());
        out.close();
        return file;
    }

    /** Runs the started service as the system would: created, then its worker handles the intent. */
    private void runService(Intent intent) {
        // Flags 0 and start id 1; the intent service hands the intent to its worker, which runs
        // the uploads and the submission.
        Robolectric.buildIntentService(SendAuthenticationFlowDataToServerService.class, intent).create().startCommand(0, 1);
    }

    private void waitForShown(final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled through waitFor until the view turns visible, since results reach the
                // screen asynchronously.
                return upload.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void photosUploadedSubmittedAndDoneEndsFlow() throws Exception {
        Intent started = startUpload("t1", false);
        // The intent crosses processes as a parcel, container included.
        Parcel parcel = Parcel.obtain();
        // Written and read back from a Parcel to mimic delivery across processes; the position
        // must be reset to 0 before reading.
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the container extra could not be unparceled from the rebuilt
        // intent.
        delivered.setExtrasClassLoader(getClass().getClassLoader());
        assertEquals(started.getParcelableExtra(EXTRA_CONTAINER).toString(), delivered.getParcelableExtra(EXTRA_CONTAINER).toString());
        assertEquals(0xff00ff00, ((AuthenticationFlowDataContainer) delivered.getParcelableExtra(EXTRA_CONTAINER))
                .getLibraryArguments().getSchema().getControlsColor());

        runService(delivered);
        waitForShown(R.id.upload_completed_container);

        // One broadcast per uploaded photo, then one more once submitted: four photos give 1/4 to
        // 4/4, then 4/4s.
        assertEquals(Arrays.asList("1/4", "2/4", "3/4", "4/4", "4/4s"), statuses);
        assertEquals(100, ((ProgressBar) upload.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("submitted", session.status);
        // The expected order puts the first step's pre context before its plain one, followed by
        // the pre contexts of the other two steps.
        assertEquals(Arrays.asList("document-and-face-pre", "document-and-face", "face-pre", "document-front-pre"),
                new ArrayList<>(session.uploads.keySet()));
        for (String context : session.uploads.keySet()) {
            // Each stored file is named localSessionId_context, so the expected bytes are "jpeg of
            // " plus that name.
            assertArrayEquals(("jpeg of " + flow.getLocalSessionId() + "_" + context).getBytes(), session.uploads.get(context));
        }
        assertFalse(SendAuthenticationFlowDataToServerService.isUploadInProgress());

        upload.findViewById(R.id.upload_complete_btn).performClick();
        // Tapping the complete button returns RESULT_OK with status 100 and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals(100, shadowOf(upload).getResultIntent().getIntExtra(VeriffConstants.INTENT_EXTRA_STATUS, -1));
        assertTrue(upload.isFinishing());
    }

    @Test
    public void failedRequestsAreCountedAndRetriedThenGivenUp() throws Exception {
        // A 401 on a photo and a 500 on the submission: both retried, counted by kind, submitted;
        // the session's empty reply after that still shows the finished screen.
        Intent started = startUpload("t1", false);
        // failNext queues one failing reply for the path. A 401 is counted as an expired session
        // and a 500 as a server error, as the counters below show.
        failNext("/v1/verifications/t1/upload", 401);
        failNext("/v1/verifications/t1", 500);
        replyNext("/v1/mobile/t1/", new MockResponse().setResponseCode(204));
        runService(started);
        waitForShown(R.id.upload_completed_container);
        // Read from the same intent the service ran with, since no parcel round trip happened this
        // time.
        AuthenticationFlowDataContainer container = started.getParcelableExtra(EXTRA_CONTAINER);
        assertEquals(1, container.getRetryCountSessionExpired());
        assertEquals(1, container.getRetryCountServerError());
        assertEquals(4, session.uploads.size());
        assertEquals("submitted", session.status);

        // Every request failing: after three rounds of four the uploading error opens.
        started = startUpload("t2", false);
        // Each of the twelve 503 replies adds one server-error retry, so the counter ends at 12.
        for (int i = 0; i < 12; i++) {
            failNext("/v1/verifications/t2/upload", 503);
        }
        runService(started);
        // When retries run out, the upload screen starts the error screen instead of showing the
        // completed view.
        Intent error = waitForStarted(upload);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(VeriffConstants.ERROR_UPLOADING, error.getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, -1));
        container = started.getParcelableExtra(EXTRA_CONTAINER);
        assertEquals(12, container.getRetryCountServerError());
        // The container still holding the last failure can be parceled and serialized.
        Parcel parcel = Parcel.obtain();
        container.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The count survives both a parcel round trip and a serialized copy.
        assertEquals(12, AuthenticationFlowDataContainer.CREATOR.createFromParcel(parcel).getRetryCountServerError());
        assertEquals(12, copied(container).getRetryCountServerError());
        assertEquals(0, session.uploads.size());
        // Nothing was stored, and the session was never submitted.
        assertEquals("created", session.status);
        assertFalse(SendAuthenticationFlowDataToServerService.isUploadInProgress());
    }

    @Test
    public void videoCallStateShowsContinue() throws Exception {
        runService(startUpload("t1", true));
        waitForShown(R.id.upload_video_container);
        assertEquals(View.GONE, upload.findViewById(R.id.upload_completed_container).getVisibility());
        // With the interview flag set, continue leads to the video call screen.
        upload.findViewById(R.id.upload_continue_btn).performClick();
        assertEquals(VideoCallActivity.class.getName(), waitForStarted(upload).getComponent().getClassName());
    }
}
