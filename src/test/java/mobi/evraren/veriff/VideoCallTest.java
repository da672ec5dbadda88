/*
 * Exercises the video-call part of the flow. It covers the waiting page's countdown and abort,
 * failures of the waiting-time request, and pushes that start, complete, defer or end the call. It
 * also covers the call screen joining a room where an agent participant publishes a camera track,
 * audio settings around the call, ICE server variants in the token reply, notifications for pushes
 * when no library screen is shown, and the working-hours dialog. launch creates and activates the
 * backend session, and callIntent waits on the page until a start push yields the call intent.
 * joinCall connects the agent and opens the call until the agent's track renders. dropBus clears
 * the bus singleton after each test.
 */
package mobi.evraren.veriff;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import backend.StandInBackend;
import mobi.evraren.veriff.activity.VideoCallActivity;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.PushNotificationReply;
import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.data.api.request.response.WorkingHoursResponse;
import mobi.evraren.veriff.layouts.WorkingHoursDialog;
import mobi.evraren.veriff.model.Bus;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.service.VeriffFirebaseHandler;
import mobi.evraren.veriff.service.VeriffStatusUpdatesService;
import mobi.evraren.veriff.views.error.ErrorActivity;
import okhttp3.mockwebserver.MockResponse;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static mobi.evraren.veriff.data.VeriffConstants.INTENT_EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoCallTest extends FlowTest {

    private StandInBackend.Session session;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One camera track per test instance, reused by every connectAgent call, so renderer checks
     * after a reconnect see the same track.
     */
    private final LocalVideoTrack agentVideo = LocalVideoTrack.create(app, true, new CameraCapturer(app, CameraCapturer.CameraSource.FRONT_CAMERA));
    /**
     * The agent's current room; each connectAgent call replaces it.
     */
    private Room agent;

    @After
    public void dropBus() throws Exception {
        // Screens left alive by a test must not hear the next test's bus events.
        Field field = Bus.class.getDeclaredField("instance");
        // The static field is private, so it is opened through reflection and set to null; the
        // next use then builds a fresh bus.
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The session launched by the host and made active, as the landing screen leaves it before the call. */
    private void launch(String token, int waitingTime) {
        // waitingTime sets the seconds the waiting page counts down from; for example 125 shows as
        // 2:05.
        session = backend.createSession(token, Arrays.asList("PASSPORT"), "PASSPORT", true, waitingTime);
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        new Veriff.Builder(baseUrl, token)
                .setCustomColorSchema(new ColorSchema.Builder().setFooter(Color.RED, 0.5f).setBackground(Color.BLUE).build())
                .launch(host, 7);
        // Drops the intent for the first screen; tests open VideoCallActivity themselves.
        shadowOf(host).getNextStartedActivity();
        Singleton.getInstance(app).setActiveSession(token);
    }

    /** A push as the app's push service hands it over; the service it starts runs as the system would run it. */
    private PushNotificationReply push(String token, String action, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        data.put("action", action);
        data.put("message", message);
        // The handler reads the token, action and message keys and returns a reply whose status
        // tells whether the push was handled.
        PushNotificationReply reply = VeriffFirebaseHandler.handleNotification(new RemoteMessage(data), app);
        Intent service = shadowOf(app).getNextStartedService();
        // A service is started exactly for the pushes reported as handled.
        assertEquals(reply.getAction() != null, service != null);
        if (service != null) {
            // Flags 0 and start id 1, as the system would deliver the start command.
            Robolectric.buildService(VeriffStatusUpdatesService.class, service).create().startCommand(0, 1);
        }
        return reply;
    }

    private Intent started() throws Exception {
        // A one-element array lets the lambda keep the intent; polling also consumes it, so the
        // next call waits for a newer start.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static int status(android.app.Activity activity) {
        // Yields 0 when the screen set no status extra.
        return shadowOf(activity).getResultIntent().getIntExtra(INTENT_EXTRA_STATUS, 0);
    }

    @Test
    public void waitingPageCountsDownAndAbortEndsWith101() throws Exception {
        launch("w1", 125);
        // The reply with its video call data can be serialized.
        assertEquals(125, copied(Singleton.getInstance(app).getVeriffApiService().getWaitingTime("w1").execute().body())
                .getVideoCallData().getWaitingTime());
        VideoCallActivity page = this.<VideoCallActivity>open(VideoCallActivity.getIntent(host)).get();
        TextView time = page.findViewById(R.id.video_call_waiting_time);
        // The first tick comes at once; the time the reply took may already have cut a second.
        waitFor(() -> time.getText().toString().matches("2:0[45]"));
        // Sixty seconds on the main looper take 2:05 or 2:04 down to 1:05 or 1:04.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(time.getText().toString().matches("1:0[45]"));
        // Seventy more seconds would pass zero by about five seconds, yet the text stays at 0:00,
        // so the countdown stops there.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals("0:00", time.getText().toString());
        View button = page.findViewById(R.id.btn_bottom);
        // The footer colour from the schema set in launch colours the bottom button, and its
        // background colour colours the time text.
        assertEquals(Color.RED, ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(Color.BLUE, ((ColorDrawable) time.getBackground()).getColor());

        button.performClick();
        assertEquals(101, status(page));
        // The abort event reaches the backend asynchronously, so the test waits until both events
        // are recorded.
        waitFor(() -> session.events.size() == 2);
        assertEquals(Arrays.asList("waiting_started", "waiting_aborted"), session.events);
    }

    @Test
    public void waitingTimeFailuresOpenErrors() throws Exception {
        launch("w2", 90);
        // A 500 on the waiting-time request opens error type 20.
        failNext("/v1/verifications/w2/waiting-time", 500);
        open(VideoCallActivity.getIntent(host));
        assertEquals(20, started().getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));
        // With the backend shut down the request can't connect at all, which opens error type 24.
        front.shutdown();
        open(VideoCallActivity.getIntent(host));
        assertEquals(24, started().getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));
    }

    /** The user waits and the push starts the call; returns the call screen's intent. */
    private Intent callIntent(String token) throws Exception {
        launch(token, 90);
        ActivityController<VideoCallActivity> page = open(VideoCallActivity.getIntent(host));
        // Waits until the page has reported waiting_started, so the push arrives while the user is
        // waiting.
        waitFor(() -> session.events.contains("waiting_started"));
        assertEquals("notification_handled", push(token, "start_video_call", null).getStatus());
        // The handled push starts the call screen; this is its intent.
        Intent intent = started();
        // On a device the waiting page on top gets it through onNewIntent and is recreated with
        // it; the test runner's recreate would keep the old intent, so the recreation is done here.
        page.pause().stop().destroy();
        return intent;
    }

    private void connectAgent() {
        // The agent joins the session's room with the shared camera track and no listener.
        agent = Video.connect(app, new ConnectOptions.Builder("agent").roomName(session.roomId)
                .videoTracks(Collections.singletonList(agentVideo)).build(), null);
    }

    /** The agent waits in the session's room when the call starts; returns the screen once it shows the agent. */
    private ActivityController<VideoCallActivity> joinCall(String token) throws Exception {
        Intent intent = callIntent(token);
        connectAgent();
        ActivityController<VideoCallActivity> call = open(intent);
        // The agent's track rendering into this view shows that the call is up.
        View primary = call.get().findViewById(R.id.primary_video_view);
        waitFor(() -> agentVideo.getRenderers().contains(primary));
        return call;
    }

    @Test
    public void callShowsAgentAndEndsWith109OnCompletePush() throws Exception {
        VideoCallActivity call = joinCall("c1").get();
        View thumbnail = call.findViewById(R.id.thumbnail_video_view);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The agent's only participant is the user, and the user's camera track renders only into
        // the thumbnail view.
        assertEquals(Collections.singletonList(thumbnail), agent.getParticipants().get(0).getVideoTracks().get(0).getRenderers());

        agent.disconnect();
        View overlay = call.findViewById(R.id.video_call_reconnect_overlay);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // Once the agent leaves, its track is taken off the primary view and the reconnect overlay
        // shows.
        assertTrue(agentVideo.getRenderers().isEmpty());
        push("c1", "complete_video_call", null);
        waitFor(call::isFinishing);
        assertEquals(109, status(call));
        // Six idle seconds would let the reconnect countdown run out, yet nothing starts, so
        // finishing on the complete push stopped it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void agentLeavingEndsInErrorUnlessDeferred() throws Exception {
        ActivityController<VideoCallActivity> first = joinCall("d1");
        agent.disconnect();
        // With the agent gone for six seconds the countdown runs out and error 24 opens.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(24, started().getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));
        assertTrue(first.get().isFinishing());
        // A complete push after the countdown ran out brings no second outcome.
        push("d1", "complete_video_call", null);
        // Real time lets off-thread push work post its result; idling the main looper then runs
        // it, and no result intent proves it was ignored.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(first.get()).getResultIntent());
        first.pause().stop().destroy();

        VideoCallActivity call = joinCall("d2").get();
        agent.disconnect();
        // Two seconds into the countdown the defer push arrives; it opens error 3 and finishes the
        // call at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        push("d2", "defer_video_call", null);
        assertEquals(3, started().getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));
        assertTrue(call.isFinishing());
        // The countdown no longer fires: six more seconds start no other screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callBackgroundedBeforeTheAgentJoinsSharesVideoAndOutlastsAReconnect() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Muted beforehand, so the check after leaving shows the user's own setting coming back
        // rather than a default.
        audio.setMicrophoneMute(true);
        ActivityController<VideoCallActivity> call = open(callIntent("b1"));
        // The call switches audio to communication mode once it starts.
        waitFor(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        // The user is away while the agent arrives; back again, the agent sees the new camera track.
        call.pause();
        connectAgent();
        waitFor(() -> agent.getState() == RoomState.CONNECTED);
        call.resume();
        VideoTrack shared = agent.getParticipants().get(0).getVideoTracks().get(0);
        assertTrue(shared.isEnabled());
        assertEquals(Collections.singletonList(call.get().findViewById(R.id.thumbnail_video_view)), shared.getRenderers());

        // The agent drops out and is back before the countdown ends.
        agent.disconnect();
        View overlay = call.get().findViewById(R.id.video_call_reconnect_overlay);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // The same track reconnects, and the overlay hides before the countdown ends.
        connectAgent();
        waitFor(() -> overlay.getVisibility() == View.GONE);
        // Six idle seconds start no error screen and leave the call open.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(call.get().isFinishing());

        // Leaving the call gives back the user's audio settings.
        call.pause().stop().destroy();
        // Destroying the call restores normal mode and the mute set before the call.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isMicrophoneMute());
    }

    @Test
    public void tokenRepliesWithOneOrNoIceServerConnectAndARefusedRoomShowsTheError() throws Exception {
        // The three variants are one STUN server, a JSON null and an empty list; each iteration
        // uses its own token and a fresh session.
        String[] iceServers = {"[{\"url\":\"stun:127.0.0.1:3478\"}]", null, "[]"};
        for (int i = 0; i < iceServers.length; i++) {
            Intent intent = callIntent("t" + i);
            // The last reply names no room, so the room server refuses the connect.
            replyNext("/v1/verifications/t" + i + "/token", new MockResponse().setBody("{\"videoCall\":{\"roomId\":\""
                    + (i == 2 ? "" : session.roomId) + "\",\"token\":\"user\",\"iceServers\":" + iceServers[i] + "}}"));
            // The agent is in the room before the call screen fetches its token.
            connectAgent();
            VideoCallActivity call = this.<VideoCallActivity>open(intent).get();
            // The first two variants connect and show the agent; the third has an empty room id
            // and opens error 3 while finishing the call.
            if (i < 2) {
                waitFor(() -> agentVideo.getRenderers().contains(call.findViewById(R.id.primary_video_view)));
            } else {
                assertEquals(3, started().getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));
                assertTrue(call.isFinishing());
            }
        }
    }

    @Test
    public void pushesOpenTheirScreenOrNotify() throws Exception {
        launch("p1", 90);
        // No screen of the library is shown: the resubmission request becomes a notification.
        assertEquals("resubmission_requested", push("p1", "resubmission_requested", "Photo was blurry").getAction());
        // The notification is posted from the status service, so the test waits until exactly one
        // exists.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Photo was blurry", shadowOf(notification).getContentText());
        // Tapping it would open the error screen as type 2 with the push message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra(ErrorActivity.EXTRA_ERROR_TYPE, 0));
        assertEquals("Photo was blurry", tap.getStringExtra(ErrorActivity.EXTRA_ERROR_MESSAGE));

        // An unknown action is not handled, so its reply has no action and push asserts no service
        // started.
        PushNotificationReply reply = push("p1", "start_video_call_now", null);
        assertEquals("notification_not_handled", reply.getStatus());
        assertNull(reply.getAction());
        // A push without a token is not handled either.
        assertEquals("notification_not_handled", push(null, "done", null).getStatus());

        // While the waiting page is shown, "done" ends the flow with its status.
        open(VideoCallActivity.getIntent(host));
        // The done push starts a screen that, once opened, ends with status 108.
        assertEquals("notification_handled", push("p1", "done", null).getStatus());
        assertEquals(108, status(open(started()).get()));
    }

    @Test
    public void workingHoursDialogShowsLocalHoursAndClosedDays() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        // A fixed offset of two hours with no summer time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            launch("h1", 90);
            // Sunday gets no entry, so it shows as Closed.
            String[] days = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
            for (int i = 0; i < days.length; i++) {
                // Day i opens at 0i:00 and closes at 1i:30. For example Monday 00:00 to 10:30
                // shows as 02:00 - 12:30 at GMT+2. Wednesday opens and closes at 02:00, which
                // shows as Closed.
                backend.workingHours.put(days[i], new String[]{"0" + i + ":00:00", i == 2 ? "02:00:00" : "1" + i + ":30:00"});
            }
            WorkingHoursResponse reply = Singleton.getInstance(app).getVeriffApiService().getWorkingHours("h1").execute().body();
            // The dialog background is asserted blue, the background colour of the schema set in
            // launch, not the red passed here.
            WorkingHoursDialog dialog = new WorkingHoursDialog(host, ColorStateList.valueOf(Color.RED));
            dialog.setWorkingHours(reply.getWorkingHours());
            dialog.show();
            // Each day name is followed by two spaces.
            assertEquals("Monday  \nTuesday  \nWednesday  \nThursday  \nFriday  \nSaturday  \nSunday  ",
                    ((TextView) dialog.findViewById(R.id.dialog_working_hours_days)).getText().toString());
            assertEquals("02:00 - 12:30\n03:00 - 13:30\nClosed\n05:00 - 15:30\n06:00 - 16:30\n07:00 - 17:30\nClosed",
                    ((TextView) dialog.findViewById(R.id.dialog_working_hours_hours)).getText().toString());
            assertEquals(Color.BLUE, ((ColorDrawable) dialog.findViewById(R.id.dialog_background).getBackground()).getColor());
            // Zones with summer time show today's offset, not that of 1970; on any date one of the
            // two is in summer time, which 1970 had in neither.
            for (String id : new String[]{"Europe/Berlin", "Australia/Sydney"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                dialog.setWorkingHours(reply.getWorkingHours());
                // The current offset in whole hours; for example, if Berlin is in summer time,
                // Monday's expected line is 02:00 - 12:30.
                long hours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
                assertTrue(((TextView) dialog.findViewById(R.id.dialog_working_hours_hours)).getText().toString()
                        .startsWith(String.format("%02d:00 - %02d:30\n", hours, 10 + hours)));
            }
            // The close button dismisses the dialog.
            dialog.findViewById(R.id.dialog_working_hours_close).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
