/*
 * Checks the error screen of the verification flow under Robolectric: the title each error type
 * shows, whether retry is offered, the status the flow ends with on cancel, and where retry leads.
 * Each test creates a backend session and goes through the terms screen first. It then opens error
 * intents with open(), presses buttons with performClick, and reads the outcome from the next
 * started intent or from the shadow of the finishing activity. Dialog answers go through answer(),
 * which clicks a button on the latest AlertDialog and then runs the main looper until the dialog
 * is gone.
 */
package mobi.evraren.veriff;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.landing.LandingActivity;
import mobi.evraren.veriff.views.language.LanguageSelectionActivity;
import mobi.evraren.veriff.views.tos.TosActivity;

import static android.content.Intent.FLAG_ACTIVITY_FORWARD_RESULT;
import static mobi.evraren.veriff.data.VeriffConstants.INTENT_EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ErrorTest extends TermsFlowTest {

    /**
     * Reads the status extra from the result intent of an activity that must already be finishing.
     * A missing extra reads as 0, which no case in this file expects, so an absent result fails
     * the comparison instead of passing it.
     */
    private static int status(Activity activity) {
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getIntExtra(INTENT_EXTRA_STATUS, 0);
    }

    /**
     * The id must name a TextView in the activity's layout; a wrong id throws a
     * NullPointerException or ClassCastException rather than failing an assertion.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void networkErrorRetriesFromLandingAndCancelsWith105() throws Exception {
        backend.createSession("t1");
        Intent landing = acceptTerms("t1");
        // Shutting down the front server makes the landing screen's requests through the flow's
        // base URL fail, so landing starts the error screen instead of listing documents;
        // waitForStarted runs the main looper until that start is recorded.
        front.shutdown();
        Intent error = waitForStarted(open(landing).get());
        // The error screen ends the flow in its caller's place: the host gets its result.
        assertEquals(FLAG_ACTIVITY_FORWARD_RESULT, error.getFlags() & FLAG_ACTIVITY_FORWARD_RESULT);

        // The same error intent is opened once for each button, because each click leaves the
        // screen it was made on; a fresh screen keeps the cancel check apart from the retry click.
        Activity screen = open(error).get();
        assertEquals("No internet connection", text(screen, R.id.error_title));
        screen.findViewById(R.id.error_retry).performClick();
        Intent retry = waitForStarted(screen);
        assertEquals(LandingActivity.class.getName(), retry.getComponent().getClassName());
        // The default of true means an intent without the extra fails here, so retry must mark the
        // restarted landing explicitly as not the first launch.
        assertFalse(retry.getBooleanExtra(LandingActivity.IS_FIRST_LAUNCH, true));

        screen = open(error).get();
        screen.findViewById(R.id.error_cancel).performClick();
        // This matches the type 24 row of the table in the next test, the type whose title is also
        // "No internet connection".
        assertEquals(105, status(screen));
    }

    @Test
    public void eachTypeShowsItsScreenAndCancelsWithItsCode() throws Exception {
        backend.createSession("t1");
        openTerms("t1");
        // type, title, retry shown, status on cancel
        Object[][] cases = {
                {2, "Please take your photos again", true, 101},
                {3, "Video call failed", true, 101},
                {4, "We are currently closed", false, 103},
                {5, "Please try again another time.", false, 103},
                {20, "Session expired", true, 104},
                {21, "Session expired", true, 104},
                {22, "Something went wrong", true, 106},
                {23, "Upload failed", true, 105},
                {24, "No internet connection", true, 105},
                {null, "Something went wrong", true, 106},
        };
        for (Object[] c : cases) {
            // getIntent takes an int, so the null row is built with 0 and then has its type extra
            // removed, which tests an intent with no type at all rather than one with type 0.
            Intent intent = ErrorActivity.getIntent(host, c[0] == null ? 0 : (Integer) c[0], "Blurred photo");
            if (c[0] == null) {
                intent.removeExtra(ErrorActivity.EXTRA_ERROR_TYPE);
            }
            Activity screen = open(intent).get();
            // The row's type is the failure message; String.valueOf turns the null row into "null"
            // instead of throwing.
            assertEquals(String.valueOf(c[0]), c[1], text(screen, R.id.error_title));
            View retry = screen.findViewById(R.id.error_retry);
            // The title is the message here, and types 20 and 21 share "Session expired", so a
            // failure in either reads the same.
            assertEquals(c[1].toString(), c[2], retry.getVisibility() == View.VISIBLE);
            View cancel = screen.findViewById(R.id.error_cancel);
            // The final session error offers only cancelling, on its main button.
            (cancel.getVisibility() == View.VISIBLE ? cancel : retry).performClick();
            // Traced for type 4: the retry button is hidden, cancel is visible and clicked, and
            // the result carries 103.
            assertEquals(c[1].toString(), c[3], status(screen));
        }
        // The same screen showing another error after one without retry brings the retry back.
        ErrorActivity closed = (ErrorActivity) open(ErrorActivity.getIntent(host, 4, null)).get();
        // Type 4 hides retry, as its table row shows; showing a network error on that same
        // instance must make retry visible again.
        closed.showNetworkError();
        assertEquals(View.VISIBLE, closed.findViewById(R.id.error_retry).getVisibility());
        Activity selfId = open(ErrorActivity.getIntent(host, 2, "Blurred photo")).get();
        // The third argument of getIntent appears as the screen's description.
        assertEquals("Blurred photo", text(selfId, R.id.error_description));
        // Terms not accepted yet: retry starts over from the terms, for the same session.
        selfId.findViewById(R.id.error_retry).performClick();
        Intent tos = waitForStarted(selfId);
        assertEquals(TosActivity.class.getName(), tos.getComponent().getClassName());
        // The token is the "t1" session opened earlier in this test, carried through the error
        // screen into the terms intent.
        assertEquals("t1", tos.getStringExtra(TosActivity.EXTRA_SESSION_TOKEN));
        assertEquals(FLAG_ACTIVITY_FORWARD_RESULT, tos.getFlags() & FLAG_ACTIVITY_FORWARD_RESULT);
    }

    @Test
    public void exitAsksFirstAndEndsWith101() throws Exception {
        backend.createSession("t1");
        // Only the terms screen is opened here, not accepted, so the dialog and toolbar checks run
        // before any landing screen exists.
        openTerms("t1");
        Activity screen = open(ErrorActivity.getIntent(host, 22, null)).get();
        screen.onBackPressed();
        // The negative answer dismisses the exit question and leaves the error screen running.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.toolbar_btn_language).performClick();
        // The language button starts its picker for a result, so the shadow lists it under
        // activities started for result.
        assertEquals(LanguageSelectionActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        screen.findViewById(R.id.toolbar_btn_cancel).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Type 22 cancelled with its own button ends with 106 in the table, but a confirmed
        // toolbar exit ends with 101, the same status the terms screen gives for a confirmed exit.
        assertEquals(101, status(screen));
    }

    private static void answer(int button) throws Exception {
        // Assumes a dialog was shown; if none was, getLatestDialog returns null and the next line
        // throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper until the dialog closes lets work posted by the click run before
        // the caller checks isFinishing.
        waitFor(() -> !dialog.isShowing());
    }
}
