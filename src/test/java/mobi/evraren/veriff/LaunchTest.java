/*
 * Tests launching the flow from a host through Veriff.Builder.launch to the terms screen and
 * beyond. It covers the builder's colour schema and background image, the terms link and its web
 * view, the language picker and the rebuilt texts, confirmed exit with its result and status
 * broadcast, camera and microphone permission, start-session failures mapped to error types, and
 * relaunches of one token from fragments. Each launch creates a backend session, calls launch with
 * a request code, and opens the intent the host recorded; shown() then waits until the accept
 * button is visible or the screen has finished. Outcomes are read from Robolectric shadows:
 * started intents, result codes, requested permissions and the latest dialog.
 */
package mobi.evraren.veriff;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.StandInBackend;
import mobi.evraren.veriff.data.CachedSessions;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.util.LogAccess;
import mobi.evraren.veriff.util.SharedPrefUtil;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.landing.LandingActivity;
import mobi.evraren.veriff.views.language.LanguageSelectionActivity;
import mobi.evraren.veriff.views.tos.TosActivity;
import okhttp3.mockwebserver.MockResponse;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static mobi.evraren.veriff.data.VeriffConstants.INTENT_EXTRA_SESSION_URL;
import static mobi.evraren.veriff.data.VeriffConstants.INTENT_EXTRA_STATUS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends FlowTest {

    /**
     * Set by launch() and by tests that create their session directly; assertions read its status
     * and events as the backend recorded them.
     */
    private StandInBackend.Session session;

    /** Launches the flow for a new backend session from the host and opens the terms screen. */
    private TosActivity launch(String token) throws Exception {
        session = backend.createSession(token);
        // The host records the terms screen as started rather than running it, so the intent is
        // taken from the host's shadow and opened by hand.
        new Veriff.Builder(baseUrl, token).launch(host, 7);
        return shown(waitForStarted(host));
    }

    /** Opens the terms screen and waits until the started session has filled it. */
    private TosActivity shown(Intent intent) throws Exception {
        final TosActivity tos = (TosActivity) open(intent).get();
        // Accept becomes visible only once the start-session reply has filled the screen;
        // isFinishing also ends the wait for screens that close instead.
        waitFor(() -> tos.isFinishing() || accept(tos).getVisibility() == View.VISIBLE);
        return tos;
    }

    private static View accept(Activity tos) {
        return tos.findViewById(R.id.tos_button_agree);
    }

    private static void idle() {
        // Advances the looper's clock by a second so delayed work runs, such as the alpha changes
        // checked after the link and back presses; waitFor only runs tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String next(Activity activity) throws Exception {
        return waitForStarted(activity).getComponent().getClassName();
    }

    private static int error(Activity tos) throws Exception {
        // Asserts the next start is the error screen and returns its type extra, 0 if the extra is
        // missing.
        Intent next = waitForStarted(tos);
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0);
    }

    private static int status(Activity activity) {
        assertTrue(activity.isFinishing());
        // Every ending checked with this helper, such as a confirmed exit or a refused permission,
        // must be a cancelled result that still carries a status extra.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra(INTENT_EXTRA_STATUS, 0);
    }

    private static boolean bold(TextView row) {
        // A view without a typeface counts as not bold.
        return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void launchThroughTermsToLanding() throws Exception {
        final List<Object> logLines = new ArrayList<>();
        // The proxy records the first argument of each logging call into logLines, whatever the
        // method; it needs every call to pass at least one argument.
        Veriff.setLoggingImplementation((LogAccess) Proxy.newProxyInstance(LogAccess.class.getClassLoader(),
                new Class[]{LogAccess.class}, (proxy, method, args) -> logLines.add(args[0])));
        session = backend.createSession("t1");
        new Veriff.Builder(baseUrl, "t1")
                .setCustomColorSchema(new ColorSchema.Builder().setControlsColor(Color.GREEN).build())
                .setBackgroundImage(R.drawable.ic_id_passport)
                .launch(host, 7);
        TosActivity tos = shown(waitForStarted(host));
        View accept = accept(tos);
        // The builder's green control colour reaches the accept button's background.
        assertEquals(Color.GREEN, ((ColorDrawable) accept.getBackground()).getColor());
        ImageView background = tos.findViewById(R.id.tos_background);
        // The shadow reports which resource the background drawable was created from, so this
        // checks the builder's image id arrived unchanged.
        assertEquals(R.drawable.ic_id_passport, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, tos.findViewById(R.id.tos_gradient_overlay).getVisibility());
        assertEquals("Before we begin", ((TextView) tos.findViewById(R.id.tos_title)).getText().toString());
        assertTrue(Singleton.getInstance(tos).hasActiveUI());

        // The link in the description opens the terms page; back closes it again.
        TextView description = tos.findViewById(R.id.tos_linktext);
        Spanned text = (Spanned) description.getText();
        // The description's first clickable span is the terms link; its covered text is checked
        // before clicking it.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Terms of Service", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(description);
        idle();
        // After the link and a second of idling, accept has faded out and the web view container
        // has faded in, showing the session's terms page.
        assertEquals(0, accept.getAlpha(), 0);
        View webViewContainer = tos.findViewById(R.id.tos_webview_container);
        assertEquals(1, webViewContainer.getAlpha(), 0);
        assertEquals(session.tosUrl, shadowOf((WebView) tos.findViewById(R.id.tos_webview)).getLastLoadedUrl());
        tos.onBackPressed();
        idle();
        // Back with the web view open closes it without asking about exit, so no dialog was shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, accept.getAlpha(), 0);
        assertEquals(0, webViewContainer.getAlpha(), 0);

        // The camera is granted before accept, so the screen moves on without requesting it, as
        // the null last request below shows.
        shadowOf(tos.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        accept.performClick();
        assertEquals(LandingActivity.class.getName(), next(tos));
        assertNull(shadowOf(tos).getLastRequestedPermission());
        assertEquals("started", session.status);
        assertTrue(Singleton.getInstance(tos).isAcceptedTos());
        // The events are sent in the background, so the test waits for all three before checking
        // which were recorded.
        waitFor(() -> session.events.size() == 3);
        assertTrue(session.events.containsAll(Arrays.asList("tos", "tos_accepted", "hardware_test_successful")));
        assertFalse(logLines.isEmpty());
        // Logging is a static setting that FlowTest's teardown does not reset, so it is cleared
        // here to keep later tests from writing into this list.
        Veriff.setLoggingImplementation(null);
    }

    @Test
    public void languageChoiceRebuildsTerms() throws Exception {
        TosActivity tos = launch("t2");
        tos.findViewById(R.id.toolbar_btn_language).performClick();
        Intent pick = waitForStarted(tos);
        assertEquals(LanguageSelectionActivity.class.getName(), pick.getComponent().getClassName());

        // The close button, and the language already in use, leave it unchanged.
        LanguageSelectionActivity languages = (LanguageSelectionActivity) open(pick).get();
        // Each picker check opens a fresh instance of the same intent, since every click here
        // finishes the picker.
        languages.findViewById(R.id.lang_btn_close).performClick();
        assertTrue(languages.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(languages).getResultCode());
        languages = (LanguageSelectionActivity) open(pick).get();
        RecyclerView list = languages.findViewById(R.id.lang_recycler);
        TextView english = (TextView) list.getChildAt(0);
        TextView german = (TextView) list.getChildAt(1);
        assertEquals("English", english.getText().toString());
        // Twelve languages are offered; the current one, English in row 0, is the bold row.
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(bold(english));
        assertFalse(bold(german));
        // Choosing the language already in use finishes with RESULT_CANCELED, leaving the terms
        // screen as it was.
        english.performClick();
        assertTrue(languages.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(languages).getResultCode());

        languages = (LanguageSelectionActivity) open(pick).get();
        list = languages.findViewById(R.id.lang_recycler);
        assertEquals("Deutsch", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        assertTrue(languages.isFinishing());
        // A new language finishes with RESULT_OK, after storing "de" in the Singleton and in the
        // app's resource configuration, as the next two assertions show.
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        assertEquals("de", Singleton.getInstance(tos).getLanguage());
        assertEquals("de", tos.getResources().getConfiguration().locale.getLanguage());
        // The events arrive in the background; after the language change the session holds exactly
        // two, both "message".
        waitFor(() -> session.events.size() == 2);
        assertEquals(Arrays.asList("message", "message"), session.events);

        // The terms screen rebuilds its view in the new language.
        View title = tos.findViewById(R.id.tos_title);
        // Delivering the picker's result by hand makes the terms screen rebuild; assertNotSame
        // proves the title is a newly inflated view, not the old one with changed text.
        shadowOf(tos).receiveResult(pick, Activity.RESULT_OK, null);
        assertNotSame(title, tos.findViewById(R.id.tos_title));
        assertEquals("Bevor wir beginnen", ((TextView) tos.findViewById(R.id.tos_title)).getText().toString());
        // The rebuilt screen shows accept at once, without waiting on the network again.
        assertEquals(View.VISIBLE, accept(tos).getVisibility());
        // Without a schema from the host, controls get the library's default colour.
        assertEquals(tos.getResources().getColor(R.color.veriffDefaultControlColors), ((ColorDrawable) accept(tos).getBackground()).getColor());

        // A regional choice opens the next screen in its language's texts.
        languages = (LanguageSelectionActivity) open(pick).get();
        list = languages.findViewById(R.id.lang_recycler);
        // Row 7, "Chile", is a regional choice whose locale is es-CL.
        assertEquals("Chile", ((TextView) list.getChildAt(7)).getText().toString());
        list.getChildAt(7).performClick();
        shadowOf(tos).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(tos.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        accept(tos).performClick();
        Activity landing = open(waitForStarted(tos)).get();
        assertEquals(new Locale("es", "CL"), landing.getResources().getConfiguration().locale);
        // The landing rows are filled after the network answers, so the test waits for a title to
        // exist before reading it.
        waitFor(() -> landing.findViewById(R.id.identification_method_title) != null);
        assertEquals("Pasaporte", ((TextView) landing.findViewById(R.id.identification_method_title)).getText().toString());
    }

    @Test
    public void confirmedExitEndsFlowWithUserCanceled() throws Exception {
        // Single-element array so the receiver can hand the broadcast intent back to the test.
        final Intent[] broadcast = new Intent[1];
        // The status broadcast is sent with a permission named after the host package, so the host
        // must hold it to receive the broadcast at all.
        shadowOf(host.getApplication()).grantPermissions(host.getPackageName() + ".VERIFF_STATUS_BROADCAST_PERMISSION");
        host.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent;
            }
        }, new IntentFilter("me.veriff.STATUS_UPDATE"));
        TosActivity tos = launch("t3");

        // "No" keeps the flow; the toolbar's back asks the same.
        tos.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(tos.isFinishing());
        // This time the toolbar's cancel asks the same question, and the positive answer ends the
        // flow.
        tos.findViewById(R.id.toolbar_btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A confirmed exit from the terms ends with 101, a cancelled result; the same status and
        // session URL go out in the broadcast.
        assertEquals(101, status(tos));
        // The session URL extra holds the base URL the host passed to the builder.
        assertEquals(baseUrl, shadowOf(tos).getResultIntent().getStringExtra(INTENT_EXTRA_SESSION_URL));
        assertNotNull(broadcast[0]);
        assertEquals(101, broadcast[0].getIntExtra(INTENT_EXTRA_STATUS, 0));
        assertEquals(baseUrl, broadcast[0].getStringExtra(INTENT_EXTRA_SESSION_URL));
    }

    @Test
    public void cameraPermissionAskedOnlyWhenMissingAndRefusalEndsFlow() throws Exception {
        // Not granted yet: asked for, and the grant opens the landing screen.
        TosActivity tos = launch("p1");
        // Camera permission was never granted in this test, so accept requests it instead of
        // starting landing.
        accept(tos).performClick();
        waitFor(() -> shadowOf(tos).getLastRequestedPermission() != null);
        PermissionsRequest request = shadowOf(tos).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Feeding the grant back with the request's own code lets the screen move on to landing.
        tos.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertEquals(LandingActivity.class.getName(), next(tos));

        // A refused camera ends the flow with 50, a refused microphone with 51.
        TosActivity refused = launch("p2");
        // Results are delivered directly with chosen codes. A refused camera alone gives 50; with
        // the camera granted and the microphone refused, the ending is 51 instead.
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals(50, status(refused));
        refused = launch("p3");
        refused.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(51, status(refused));
    }

    @Test
    public void startSessionFailuresOpenTheirErrors() throws Exception {
        // Traced against the error screen's titles: 500 at session start gives 22, "Something went
        // wrong"; an unknown token gives 20, "Session expired"; a public holiday gives 5, "Please
        // try again another time."; no server gives 24, "No internet connection"; and a token
        // never launched gives 21, "Session expired".
        failNext("/v1/mobile/e1/", 500);
        new Veriff.Builder(baseUrl, "e1").launch(host, 7);
        // No session is created for these tokens; each error comes from the start request or its
        // failure alone.
        assertEquals(22, error(open(waitForStarted(host)).get()));
        // A token the backend doesn't know: the session has expired.
        new Veriff.Builder(baseUrl, "e2").launch(host, 7);
        assertEquals(20, error(open(waitForStarted(host)).get()));
        replyNext("/v1/mobile/e3/", new MockResponse().setBody("{\"status\":\"success\",\"verification\":{\"isPublicHoliday\":true}}"));
        new Veriff.Builder(baseUrl, "e3").launch(host, 7);
        assertEquals(5, error(open(waitForStarted(host)).get()));
        // Nothing listens there: a network failure.
        new Veriff.Builder("http://127.0.0.1:1/", "e4").launch(host, 7);
        assertEquals(24, error(open(waitForStarted(host)).get()));
        // A token the host never launched.
        assertEquals(21, error(open(TosActivity.getIntent(host, "e5")).get()));
    }

    @Test
    public void relaunchUpdatesCachedSessionAndFailedStatusChangeOpensError() throws Exception {
        session = backend.createSession("r1");
        new Veriff.Builder(baseUrl, "r1").launch(host, 7);
        // The first launch's intent is kept and opened only after two relaunches, so it shows the
        // arguments the last launch stored.
        Intent first = waitForStarted(host);
        // The same token again, from a platform fragment and then a support fragment.
        android.app.Fragment fragment = new android.app.Fragment();
        host.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // A launch from a fragment starts the terms screen from the fragment's host activity,
        // whose shadow records it.
        new Veriff.Builder(baseUrl, "r1").setBackgroundImage(R.drawable.ic_id_passport).launch(fragment, 8);
        assertEquals(TosActivity.class.getName(), next(host));
        FragmentActivity supportHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        android.support.v4.app.Fragment supportFragment = new android.support.v4.app.Fragment();
        supportHost.getSupportFragmentManager().beginTransaction().add(supportFragment, "s").commitNow();
        new Veriff.Builder(baseUrl, "r1")
                .setCustomColorSchema(new ColorSchema.Builder().setControlsColor(Color.RED).build())
                .launch(supportFragment, 9);
        assertEquals(TosActivity.class.getName(), next(supportHost));
        CachedSessions cached = SharedPrefUtil.getCachedSessions(host);
        assertEquals(Color.RED, cached.getSessionByToken("r1").getLibraryArguments().getSchema().getControlsColor());
        // The cached arguments are those of the last launch, in full: red controls and image 0,
        // since the third launch set no image and the second launch's image does not carry over.
        assertEquals(0, cached.getSessionByToken("r1").getLibraryArguments().getImagePath());

        TosActivity tos = shown(first);
        // The earlier intent now shows red controls, read from the cached session rather than from
        // the first launch's own arguments.
        assertEquals(Color.RED, ((ColorDrawable) accept(tos).getBackground()).getColor());
        // Only the status change on accept fails with 500; the session start already succeeded.
        failNext("/v1/verifications/r1", 500);
        accept(tos).performClick();
        assertEquals(22, error(tos));
        // The failed change leaves the backend's session in "created", where a successful accept
        // would have made it "started".
        assertEquals("created", session.status);
    }
}
