package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StandInBackend;
import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.views.tos.TosActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: the launching app's part, played under Robolectric against the stand-in backend. It
 * launches the flow for a session, starts the terms screen the launch asked for, lets the session
 * start, and prints what the terms screen shows; the backend prints each request it sees. Run with
 * {@code mvn -B test -Dtest=HostApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /**
     * Setting the VM name must come before the backend and library start, so that their Retrofit
     * clients see it.
     */
    @Test
    public void launch() throws Exception {
        // Retrofit hands its replies to the main looper only on Dalvik, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        StandInBackend backend = new StandInBackend();
        String baseUrl = backend.start(0);
        backend.createSession("example-session");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new Veriff.Builder(baseUrl, "example-session").launch(host, 1);
        Intent asked = shadowOf(host).getNextStartedActivity();
        System.out.println("The launch asked for " + asked.getComponent().getClassName());

        TosActivity terms = Robolectric.buildActivity(TosActivity.class, asked).setup().get();
        View accept = terms.findViewById(R.id.tos_button_agree);
        // The wait ends when the accept button shows, when the screen finishes, or after 10 000
        // ms, whichever comes first.
        long end = System.currentTimeMillis() + 10000;
        while (accept.getVisibility() != View.VISIBLE && !terms.isFinishing() && System.currentTimeMillis() < end) {
            // The sleep gives the backend and the network thread time to answer before the main
            // looper runs what they queued.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A finishing screen has started another activity instead of showing the terms. The next
        // started activity tells which one.
        if (terms.isFinishing()) {
            System.out.println("The terms screen closed and started " + shadowOf(terms).getNextStartedActivity());
        } else {
            TextView text = terms.findViewById(R.id.tos_linktext);
            System.out.println("Terms screen title:  " + ((TextView) terms.findViewById(R.id.tos_title)).getText());
            System.out.println("Terms screen text:   " + text.getText());
            System.out.println("Accept button:       " + ((TextView) accept).getText());
            // The link in the text opens the terms page in the screen's web view.
            Spanned spanned = (Spanned) text.getText();
            // This uses the first clickable span and throws if the text has none.
            spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Terms page:          " + shadowOf((WebView) terms.findViewById(R.id.tos_webview)).getLastLoadedUrl());
        }
        backend.stop();
    }
}
