package mobi.evraren.veriff;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.views.landing.LandingActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tests that start where the flow stands once the terms are accepted. */
public abstract class TermsFlowTest extends FlowTest {

    /** Launches from the host and opens the terms screen once its session has started. */
    protected Activity openTerms(String token) throws Exception {
        new Veriff.Builder(baseUrl, token).launch(host, 7);
        Activity tos = open(waitForStarted(host)).get();
        // Clicking before the screen has attached a listener to the agree button would do nothing,
        // so wait until the listener is set.
        waitFor(tos.findViewById(R.id.tos_button_agree)::hasOnClickListeners);
        return tos;
    }

    /** Accepts the terms with the camera granted; gives the landing screen's intent. */
    protected Intent acceptTerms(String token) throws Exception {
        // The camera is granted before the terms screen opens, so the agree click leads straight
        // to the landing screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity tos = openTerms(token);
        tos.findViewById(R.id.tos_button_agree).performClick();
        Intent landing = waitForStarted(tos);
        // Accepting the terms marks the landing screen as a first launch.
        assertTrue(landing.getBooleanExtra(LandingActivity.IS_FIRST_LAUNCH, false));
        return landing;
    }
}
