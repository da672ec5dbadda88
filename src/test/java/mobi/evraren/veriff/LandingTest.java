/*
 * Checks the landing screen the flow reaches after the terms: the document rows it builds for a
 * session, what a choice sends to the backend, the capture steps it stores in the Singleton, and
 * how it routes by the verification state the backend reports. Sessions are prepared on the
 * backend directly: createSession sets them up, FlowTest.submit leaves them as a finished capture
 * would, and replyNext or failNext change a single reply for one path. The helpers run the main
 * looper until rows appear or another activity starts, failing after ten seconds.
 */
package mobi.evraren.veriff;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import backend.StandInBackend.Session;
import mobi.evraren.veriff.activity.VideoCallActivity;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.SessionNetworkData;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.views.camera.CameraActivity;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.landing.LandingActivity;
import okhttp3.mockwebserver.MockResponse;

import static mobi.evraren.veriff.data.AuthenticationFlowStep.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LandingTest extends TermsFlowTest {

    /**
     * Rows are added only after the network answers, so this waits for at least one. A session
     * with a fixed document gets no rows, and waiting would fail after ten seconds, so that case
     * reads the container directly.
     */
    private static ViewGroup rows(Activity landing) throws Exception {
        ViewGroup rows = landing.findViewById(R.id.bottom_menu_container);
        waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    private static String title(ViewGroup rows, int i) {
        // The index must be below getChildCount, or getChildAt returns null and this throws.
        return ((TextView) rows.getChildAt(i).findViewById(R.id.identification_method_title)).getText().toString();
    }

    private static String started(Activity activity) throws Exception {
        return waitForStarted(activity).getComponent().getClassName();
    }

    @Test
    public void passportChoiceOpensCameraWithPassportSteps() throws Exception {
        // The session with default arguments offers four documents, in the row order checked
        // below.
        Session session = backend.createSession("t1");
        Activity landing = open(acceptTerms("t1")).get();
        ViewGroup rows = rows(landing);
        assertEquals(4, rows.getChildCount());
        assertEquals(Arrays.asList("Passport", "ID card", "Driver's licence", "Residence permit"),
                Arrays.asList(title(rows, 0), title(rows, 1), title(rows, 2), title(rows, 3)));

        // Row 0 is the passport; the click sends the choice and the device's messaging token to
        // the backend, which records both on the session before the camera starts.
        rows.getChildAt(0).performClick();
        assertEquals(CameraActivity.class.getName(), started(landing));
        assertEquals("PASSPORT", session.documentType);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), session.fcmToken);
        // The passport flow starts with TAKE_PORTRAIT_WITH_PASSPORT and has no back side; the ID
        // card flow below starts with TAKE_PORTRAIT_WITH_DOCUMENT and adds
        // TAKE_PHOTO_OF_DOCUMENT_BACK_SIDE.
        assertEquals(Arrays.asList(TAKE_PORTRAIT_WITH_PASSPORT, TAKE_PORTRAIT, TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE),
                Singleton.getInstance(host).getActiveAuthenticationFlow().getSteps());
        // The session's replies, with their verification, can be serialized.
        SessionNetworkData replies = Singleton.getInstance(host).getActiveSessionNetworkData();
        // Comparing a field after the round trip catches a verification object that fails to
        // serialize or loses its values.
        assertEquals(session.id, copied(replies.getStartSessionResponse()).getVerification().getId());
        assertEquals("PASSPORT", copied(replies.getDocumentResponse()).getVerification().getDocumentType());
    }

    @Test
    public void routesByVerificationState() throws Exception {
        backend.createSession("video", Arrays.asList("PASSPORT"), null, true, 90);
        // The capture is submitted before the flow opens, so landing goes straight to the video
        // call instead of listing documents.
        submit("video", "PASSPORT");
        assertEquals(VideoCallActivity.class.getName(), started(open(acceptTerms("video")).get()));

        backend.createSession("closed");
        // The override answers only the next request to this path, so the session start sees state
        // not_allowed while the backend's own session stays untouched.
        replyNext("/v1/mobile/closed/", new MockResponse().setBody("{\"status\":\"success\",\"verification\":{\"state\":\"not_allowed\"}}"));
        Intent error = waitForStarted(open(acceptTerms("closed")).get());
        // A missing type extra would read as 0 and fail against the constant.
        assertEquals(VeriffConstants.ERROR_BUSINESS_HOURS, error.getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));

        // A session that fixes its document skips the choice; a non-passport has a back side.
        backend.createSession("fixed", Arrays.asList("PASSPORT", "ID_CARD"), "ID_CARD", false, 90);
        Activity landing = open(acceptTerms("fixed")).get();
        assertEquals(CameraActivity.class.getName(), started(landing));
        // The camera has already started, yet the container is still empty: no choice was offered.
        assertEquals(0, ((ViewGroup) landing.findViewById(R.id.bottom_menu_container)).getChildCount());
        assertEquals(Arrays.asList(TAKE_PORTRAIT_WITH_DOCUMENT, TAKE_PORTRAIT, TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE,
                TAKE_PHOTO_OF_DOCUMENT_BACK_SIDE), Singleton.getInstance(host).getActiveAuthenticationFlow().getSteps());

        backend.createSession("done");
        submit("done", "DRIVERS_LICENSE");
        Activity done = open(acceptTerms("done")).get();
        waitFor(done::isFinishing);
        // This session was made with default arguments and submitted, so landing finishes by
        // itself with status 107 instead of opening the video call.
        assertEquals(107, shadowOf(done).getResultIntent().getIntExtra(VeriffConstants.INTENT_EXTRA_STATUS, 0));

        // A done intent ends the flow at once and starts no chain behind it.
        Session ended = backend.createSession("ended");
        // With EXTRA_DONE set, the result with the given code 108 is already present right after
        // setup, without any wait on the looper.
        done = open(acceptTerms("ended").putExtra(LandingActivity.EXTRA_DONE, true).putExtra(LandingActivity.EXTRA_STATUS_CODE, 108)).get();
        assertEquals(108, shadowOf(done).getResultIntent().getIntExtra(VeriffConstants.INTENT_EXTRA_STATUS, 0));
        // The half-second pause gives any request a chance to reach the backend; fcmToken stays
        // null because no document choice was sent for this session.
        Thread.sleep(500);
        assertNull(ended.fcmToken);
    }

    @Test
    public void failedChoiceOpensSystemErrorWhoseRetryRestartsTheSession() throws Exception {
        Session session = backend.createSession("t1", Arrays.asList("PASSPORT", "ID_CARD"), null, true, 90);
        // Only the first document request fails with 500; later requests to that path reach the
        // backend again.
        failNext("/v1/verifications/t1/document", 500);
        Activity landing = open(acceptTerms("t1")).get();
        // Row 1 is the ID card, one of this session's two documents.
        rows(landing).getChildAt(1).performClick();
        Intent error = waitForStarted(landing);
        assertEquals(VeriffConstants.ERROR_SYSTEM, error.getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));

        Activity errorScreen = open(error).get();
        errorScreen.findViewById(R.id.error_retry).performClick();
        Intent again = waitForStarted(errorScreen);
        // The default of true means the retry intent must carry the extra explicitly as false.
        assertFalse(again.getBooleanExtra(LandingActivity.IS_FIRST_LAUNCH, true));
        // Only a restarted session sees the new state.
        submit("t1", "ID_CARD");
        // The capture is submitted after the retry intent exists but before it is opened, so the
        // restarted landing reads the new state and starts the video call.
        assertEquals(VideoCallActivity.class.getName(), started(open(again).get()));
        // The count of 2 includes the report sent again by the restarted session.
        waitFor(() -> Collections.frequency(session.events, "hardware_test_successful") == 2);
    }
}
