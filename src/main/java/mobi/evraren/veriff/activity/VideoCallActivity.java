/*
 * Runs a video call for the session whose token is held in the active session's library arguments,
 * with a waiting page shown first when needed. After camera and microphone permissions are
 * granted, an intent carrying the authentication-action extra goes straight to the call; otherwise
 * the waiting page fetches a waiting time and counts it down. The call path fetches a room token,
 * builds local audio and video tracks, and connects to the room. Once a remote video track
 * arrives, the local preview moves into the thumbnail. When a participant leaves, a shared
 * countdown starts, and its outcome returns through the three countdown listener methods.
 */
package mobi.evraren.veriff.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.video.AudioTrack;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.IceOptions;
import com.twilio.video.IceServer;
import com.twilio.video.IceTransportPolicy;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.BusVideoCall;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.response.TwilioVideoCallTokenResponse;
import mobi.evraren.veriff.data.api.request.response.WaitingTimeResponse;
import mobi.evraren.veriff.model.Bus;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.network.RequestCallback;
import mobi.evraren.veriff.util.CameraCapturerCompat;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.views.error.ErrorActivity;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Main video activity with video feed loading.
 */
public class VideoCallActivity extends BaseActivity implements Singleton.VideoCountDownListener {

    private static final Log logger = Log.getInstance(VideoCallActivity.class);

    // Twilio variables
    private String sessionToken;
    /**
     * Set from the token response and passed to ConnectOptions in connectToRoom.
     */
    private String accessToken;
    /**
     * Identity of the last attached participant; detachParticipant ignores a disconnect from
     * anyone else.
     */
    private String remoteIdentity;
    /**
     * ICE servers from the token response; if null or empty, connectToRoom leaves the SDK's
     * default ICE options in place.
     */
    private IceServer[] iceServers;
    private String roomId;
    private TwilioVideoCallTokenResponse tokenResponse;


    // Waiting page
    private LinearLayout waitingContainer;
    private TextView waitingTimeView;
    private TextView bottomButton;

    /**
     * Cancelled in onNewIntent and onDestroy, so no tick reaches the views of a recreated or
     * finished instance.
     */
    private CountDownTimer waitingTimer;

    /**
     * Set only in onDestroy, so that onDisconnected skips its audio restore and view reset for a
     * disconnect this activity asked for.
     */
    private boolean disconnectRequested;

    private ColorSchema colorSchema;

    /*
     * Twilio video call variables
     */

    // Twilio room
    private Room room;


    // Video views
    private VideoView primaryVideoView;
    private VideoView thumbnailVideoView;
    private LocalVideoTrack localVideoTrack;
    /**
     * View the local track renders into; non-null only after createLocalTracks, and onResume uses
     * it to attach a rebuilt track.
     */
    private VideoRenderer currentRenderer;
    private CameraCapturerCompat cameraCapturer;


    // Audio
    private AudioManager audioManager;
    /**
     * Stays 0 until setAudioMode(true) saves the real mode, so a restore before any call sets
     * AudioManager.MODE_NORMAL.
     */
    private int savedAudioMode;
    private LocalAudioTrack localAudioTrack;
    /**
     * Stays false until setAudioMode(true) saves it; a restore before any call unmutes the
     * microphone.
     */
    private boolean savedMicrophoneMute;


    /**
     * FLAG_ACTIVITY_FORWARD_RESULT makes this activity's result go to whatever activity the caller
     * was started for.
     */
    public static Intent getIntent(@NonNull Context context) {
        Intent intent = new Intent(context, VideoCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return intent;
    }

    @Override
    public void onCreateLibraryActivity(Bundle savedInstanceState) {
        // Read before the layout so applyColorSchema can use it once the waiting page is shown.
        colorSchema = Singleton.getInstance(getApplicationContext()).getActiveSessionData().getLibraryArguments().getSchema();
        setContentView(R.layout.activity_video_call);
        logger.d("VideoCall activity started");
        sessionToken = Singleton.getInstance(this).getActiveSessionData().getLibraryArguments().getSessionToken();
        // Request code 3; onPermissionsGranted continues the flow once camera and microphone
        // access are held.
        getPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 3);
        // Registers onEvent for BusVideoCall events; onDestroy unregisters it.
        Bus.getInstance().subscribe(this);
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // Only the presence of the extra matters, not its value.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_AUTHENTICATION_ACTION)) {
            startVideoCall();
        } else {
            showWaitingPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*
         * Recreate the local video track released in onPause
         */
        if (localVideoTrack == null && currentRenderer != null) {
            // Both conditions hold only after createLocalTracks has run and onPause has released
            // the track. The capturer and renderer kept from that first setup are reused.
            localVideoTrack = LocalVideoTrack.create(this,
                    true,
                    cameraCapturer.getVideoCapturer());
            localVideoTrack.addRenderer(currentRenderer);
            // A connected room gets the new track, so the other side sees the user again.
            if (room != null && room.getLocalParticipant() != null) {
                room.getLocalParticipant().addVideoTrack(localVideoTrack);
            }
        }
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera while the activity is in the background, after taking
        // the track out of a connected room. onResume rebuilds the track and shares it again.
        if (localVideoTrack != null) {
            if (room != null && room.getLocalParticipant() != null) {
                room.getLocalParticipant().removeVideoTrack(localVideoTrack);
            }
            // Nulling the field afterwards is what lets onResume tell that the track needs
            // rebuilding.
            localVideoTrack.release();
            localVideoTrack = null;
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // recreate keeps the intent stored here, so the new instance's onPermissionsGranted picks
        // the call or the waiting page from this intent.
        setIntent(intent);
        logger.d("NEW INTENT");
        if (waitingTimer != null) {
            waitingTimer.cancel();
        }
        recreate();
    }

    @Override
    protected void onDestroy() {
        Bus.getInstance().unsubscribe(this);

        // The waiting countdown would otherwise keep updating views after the activity is gone.
        if (waitingTimer != null) {
            waitingTimer.cancel();
        }

        /*
         * Disconnect from room
         */
        if (room != null && room.getState() != RoomState.DISCONNECTED) {
            room.disconnect();
            disconnectRequested = true;
            // onDisconnected skips the restore for a requested disconnect, so it is done here.
            setAudioMode(false);
        }

        /*
         * Release the local audio and video tracks ensuring any memory allocated to audio
         * or video is freed.
         */
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }

        super.onDestroy();
    }

    @Override
    public void countdownComplete() {
        // The countdown waits for the participant to return; one that is back keeps the call.
        if (room != null && !room.getParticipants().isEmpty()) {
            // The countdown was started when a participant left. If someone is in the room again,
            // the call continues and no error is shown.
            return;
        }
        // The error screen's intent already forwards the result, and this activity finishes so it
        // does not remain behind the error screen.
        startActivity(ErrorActivity.getIntent(this, VeriffConstants.ERROR_NETWORK, null));
        finish();
    }

    @Override
    public void countdownInterrupted() {
        // The first argument is true here, unlike the user cancel on the waiting page, and the
        // status reports the call as ended.
        endAuthenticationFlowWithStatusCode(true, VeriffConstants.STATUS_VIDEO_CALL_ENDED);
    }

    @Override
    public void countdownCanceled() {
        // Unlike countdownComplete, this path shows the video call error without first checking
        // whether anyone has rejoined.
        startActivity(ErrorActivity.getIntent(this, VeriffConstants.ERROR_VIDEO_CALL, null));
        finish();
    }


    private void showWaitingPage() {

        // audioManager is assigned only in startVideoCall, so on the usual path straight from
        // permissions this call does nothing.
        setAudioMode(false);

        /*
         * Release the local video track so the camera is not held while waiting.
         */
        if (localVideoTrack != null && localVideoTrack.isEnabled()) {
            // Only a track that exists and is enabled is released; the field itself is not
            // cleared.
            localVideoTrack.release();
        }

        /*
         * Release the local audio track so the microphone is not held while waiting.
         */
        if (localAudioTrack != null && localAudioTrack.isEnabled()) {
            localAudioTrack.release();
        }

        // These lookups must run before applyColorSchema, which reads waitingTimeView and
        // bottomButton.
        waitingContainer = (LinearLayout) findViewById(R.id.video_call_waiting_container);
        waitingContainer.setVisibility(View.VISIBLE);

        waitingTimeView = (TextView) findViewById(R.id.video_call_waiting_time);
        bottomButton = (TextView) findViewById(R.id.btn_bottom);
        applyColorSchema();

        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The abort event is sent before the flow ends with the user-canceled status.
                Singleton.getInstance(VideoCallActivity.this.getApplication()).sendEvent(new EventRequestPayload("waiting_aborted", "Client has left the waiting page"));
                VideoCallActivity.this.endAuthenticationFlowWithStatusCode(false, VeriffConstants.STATUS_USER_CANCELED);
            }
        });


        // The waiting time is fetched asynchronously, and the countdown starts only from a
        // successful reply.
        Singleton.getInstance(this).getVeriffApiService().getWaitingTime(sessionToken).enqueue(new retrofit2.Callback<WaitingTimeResponse>() {
            @Override
            public void onResponse(Call<WaitingTimeResponse> call, Response<WaitingTimeResponse> response) {
                // A failed HTTP status, an empty body or any status other than "success" is
                // treated as a session error, and the activity finishes.
                if (!response.isSuccessful() || response.body() == null || !TextUtils.equals(response.body().getStatus(), "success")) {
                    logger.d("Failed to get video call waiting-time");
                    startActivity(ErrorActivity.getIntent(VideoCallActivity.this, VeriffConstants.ERROR_SESSION, null));
                    finish();
                } else {
                    Singleton.getInstance(VideoCallActivity.this.getApplication()).sendEvent(new EventRequestPayload("waiting_started", "Client arrived on waiting page"));

                    // The waiting time is taken as seconds, as startWaitingCountdown expects.
                    startWaitingCountdown(response.body().getVideoCallData().getWaitingTime());
                }
            }

            @Override
            public void onFailure(Call<WaitingTimeResponse> call, Throwable t) {
                logger.d("Failed to get video call waiting-time", t);
                // Transport failures map to the network error, not the session error used for a
                // bad reply.
                startActivity(ErrorActivity.getIntent(VideoCallActivity.this, VeriffConstants.ERROR_NETWORK, null));
                finish();
            }
        });
    }


    @Subscribe
    public void onEvent(BusVideoCall busVideoCall) {
        // Only DEFER is acted on; any other action is ignored.
        if (busVideoCall.getAction().equals(BusVideoCall.DEFER)) {
            // This stops the shared countdown that onParticipantDisconnected starts.
            Singleton.getInstance(getApplicationContext()).cancelCountDownTimer();
        }
    }

    private void applyColorSchema() {
        // Header colour and opacity go to the cancel button, background colour to the waiting
        // views and reconnect overlay, and footer colour and opacity to the bottom button.
        findViewById(R.id.cancel_photo_flow_button).setBackgroundColor(colorSchema.getHeaderColor());
        findViewById(R.id.cancel_photo_flow_button).setAlpha(colorSchema.getHeaderOpacity());
        waitingTimeView.setBackgroundColor(colorSchema.getBackgroundColor());
        findViewById(R.id.video_call_waiting_top).setBackgroundColor(colorSchema.getBackgroundColor());
        findViewById(R.id.video_call_waiting_bottom).setBackgroundColor(colorSchema.getBackgroundColor());
        findViewById(R.id.video_call_reconnect_overlay).setBackgroundColor(colorSchema.getBackgroundColor());
        bottomButton.setBackgroundColor(colorSchema.getFooterColor());
        bottomButton.setAlpha(colorSchema.getFooterOpacity());

    }

    private void startVideoCall() {
        // The instance token is only logged and takes no part in the call.
        String firebaseInstanceId = FirebaseInstanceId.getInstance().getToken();
        // The token request is enqueued before the views, audio manager and tracks are set up
        // below. Retrofit delivers Android callbacks on the main thread after this method returns,
        // so connectToRoom finds them ready.
        findViewById(R.id.video_call_waiting_container).setVisibility(View.GONE);
        findViewById(R.id.video_call_video_container).setVisibility(View.VISIBLE);

        /**
         * Send session-token to backend service to obtain access token for twillio
         */
        fetchTwilioToken(sessionToken);

        logger.d("Firebase instance id: " + firebaseInstanceId);
        primaryVideoView = (VideoView) findViewById(R.id.primary_video_view);
        thumbnailVideoView = (VideoView) findViewById(R.id.thumbnail_video_view);
        /*
         * Enable changing the volume using the up/down keys during a conversation
         */
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // audioManager is assigned only here, and the active branch of setAudioMode dereferences
        // it without a null check.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /*
         * Create local audio and video tracks
         */
        createLocalTracks();

    }

    private void startWaitingCountdown(final int waitingTimeSeconds) {
        // The total time is waitingTimeSeconds times 1000, multiplied in int before widening.
        // Ticks come about every second.
        waitingTimer = new CountDownTimer(waitingTimeSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates the remaining time, so 89,400 ms shows as 1:29.
                updateWaitingTimeView((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // The last tick may fire with time still left, so onFinish always sets 0:00.
                updateWaitingTimeView(0);
            }
        }.start();

    }

    private void updateWaitingTimeView(int seconds) {
        logger.d("updateVideoCallWaitingTimeView: " + seconds);
        // For 125 seconds this gives 2 minutes and 125 % 60 = 5, shown as "2:05"; Locale.UK fixes
        // the digits used.
        final long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        final long actualSeconds = seconds % 60;
        waitingTimeView.setText(String.format(Locale.UK, "%d:%02d", minutes, actualSeconds));
        waitingContainer.setVisibility(View.VISIBLE);

    }


    private void fetchTwilioToken(String sessionToken) {
        // Each failure path opens the error screen and finishes, so the call screen is never left
        // without a room.
        Singleton.getInstance(this).getVeriffApiService().getTwilioVideoCallToken(sessionToken).enqueue(new RequestCallback<TwilioVideoCallTokenResponse>() {
            @Override
            public void onSuccess(Call<TwilioVideoCallTokenResponse> call, Response<TwilioVideoCallTokenResponse> response) {
                // A screen the user has left joins no room: onDestroy could not disconnect it.
                if (isFinishing()) {
                    return;
                }
                // A successful reply with no body cannot yield a token or room, so it counts as a
                // video call error.
                if (response.body() == null) {
                    startActivity(ErrorActivity.getIntent(VideoCallActivity.this, VeriffConstants.ERROR_VIDEO_CALL, null));
                    finish();
                    return;
                }

                // The ICE servers, access token and room id must all be set before connectToRoom
                // reads them.
                tokenResponse = response.body();
                iceServers = tokenResponse.getVideoCall().getIceServers();
                logger.d("iceServers = " + iceServers.toString());
                accessToken = tokenResponse.getVideoCall().getToken();
                logger.d("sendTwilioRequest with accessToken");
                roomId = tokenResponse.getVideoCall().getRoomId();
                logger.d("sendTwilioRequest with accessToken: " + roomId);
                connectToRoom(roomId);

            }

            @Override
            public void onFail(Call<TwilioVideoCallTokenResponse> call, Throwable t) {
                logger.d("Failed sending twilio request");
                // onFail maps to a system error and onNetworkFail to a network error; both finish
                // the activity.
                startActivity(ErrorActivity.getIntent(VideoCallActivity.this, VeriffConstants.ERROR_SYSTEM, null));
                finish();
            }

            @Override
            public void onNetworkFail(Call<TwilioVideoCallTokenResponse> call, Throwable t) {
                logger.d("Failed startSession");
                startActivity(ErrorActivity.getIntent(VideoCallActivity.this, VeriffConstants.ERROR_NETWORK, null));
                finish();
            }
        });
    }

    private void createLocalTracks() {
        // Created enabled so the microphone is live as soon as the room receives it.
        localAudioTrack = LocalAudioTrack.create(this, true);

        // Share your camera
        cameraCapturer = new CameraCapturerCompat(this, CameraCapturer.CameraSource.FRONT_CAMERA);
        // The track renders full screen at first. attachRemoteVideoTrack later moves it to the
        // thumbnail.
        localVideoTrack = LocalVideoTrack.create(this, true, cameraCapturer.getVideoCapturer());
        // The front camera preview is mirrored, like a mirror image of the user.
        primaryVideoView.setMirror(true);
        localVideoTrack.addRenderer(primaryVideoView);
        // Recorded so that onResume can reattach a rebuilt track to whichever view currently shows
        // the local video.
        currentRenderer = primaryVideoView;
    }

    private void connectToRoom(String roomName) {
        // The current audio mode and mute state are saved before connecting; onConnectFailure,
        // onDisconnected or onDestroy restores them.
        setAudioMode(true);
        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken)
                .roomName(roomName);

        /*
         * Add local audio track to connect options to share with participants.
         */
        if (localAudioTrack != null) {
            // Tracks given at connect time are published as soon as the room connects.
            connectOptionsBuilder.audioTracks(Collections.singletonList(localAudioTrack));
        }

        /*
         * Add local video track to connect options to share with participants.
         */
        if (localVideoTrack != null) {
            connectOptionsBuilder
                    .videoTracks(Collections.singletonList(localVideoTrack));
        }

        if (iceServers != null && iceServers.length != 0) {
            IceOptions.Builder iceOptionsBuilder = new IceOptions.Builder();

            // The HashSet drops entries that IceServer.equals treats as duplicates.
            Set<IceServer> iceServers = new HashSet<>(Arrays.asList(this.iceServers));

            iceOptionsBuilder.iceServers(iceServers);
            // ALL allows both direct and relayed candidates.
            iceOptionsBuilder.iceTransportPolicy(IceTransportPolicy.ALL);

            IceOptions iceOptions = iceOptionsBuilder.build();
            connectOptionsBuilder.iceOptions(iceOptions);
        }
        // The returned room is kept until onDisconnected clears it; onPause, onResume and
        // onDestroy check it before use.
        room = Video.connect(this, connectOptionsBuilder.build(), createRoomListener());
    }

    private void attachParticipant(Participant participant) {
        // Recorded first, so a later detach for this participant is recognized. A listener is then
        // set so tracks published after this point are attached too.
        remoteIdentity = participant.getIdentity();

        /*
         * Add participant renderer
         */
        if (participant.getVideoTracks().size() > 0) {
            // Only the first video track is shown; further tracks are ignored.
            attachRemoteVideoTrack(participant.getVideoTracks().get(0));
        }


        /*
         * Start listening for participant events
         */
        participant.setListener(createParticipantListener());
    }

    private void attachRemoteVideoTrack(VideoTrack videoTrack) {
        // Moves the local preview out of the primary view before the remote video is rendered
        // there.
        showLocalInThumbnail();
        primaryVideoView.setMirror(false);
        // Remote video is not mirrored.
        videoTrack.addRenderer(primaryVideoView);
    }

    private void showLocalInThumbnail() {
        // Only the first switch does anything, so repeated remote tracks leave the layout
        // unchanged.
        if (thumbnailVideoView.getVisibility() == View.GONE) {
            thumbnailVideoView.setVisibility(View.VISIBLE);
            // While paused there is no local track; onResume adds the new one to currentRenderer.
            if (localVideoTrack != null) {
                localVideoTrack.removeRenderer(primaryVideoView);
                localVideoTrack.addRenderer(thumbnailVideoView);
            }
            currentRenderer = thumbnailVideoView;
            // Mirroring follows the camera in use: true for the front camera, false otherwise.
            thumbnailVideoView.setMirror(cameraCapturer.getCameraSource() ==
                    CameraCapturer.CameraSource.FRONT_CAMERA);
        }
    }

    private void detachParticipant(Participant participant) {
        // Disconnects from anyone other than the attached participant are ignored.
        if (!participant.getIdentity().equals(remoteIdentity)) {
            return;
        }

        /*
         * Remove participant renderer
         */
        if (participant.getVideoTracks().size() > 0) {
            detachRemoteVideoTrack(participant.getVideoTracks().get(0));
        }
    }

    private void detachRemoteVideoTrack(VideoTrack videoTrack) {
        // The local preview stays in the thumbnail; only onDisconnected returns it to full screen.
        videoTrack.removeRenderer(primaryVideoView);
    }

    private void showLocalFullScreen() {
        // Undoes showLocalInThumbnail only if the thumbnail is showing.
        if (thumbnailVideoView.getVisibility() == View.VISIBLE) {
            thumbnailVideoView.setVisibility(View.GONE);
            if (localVideoTrack != null) {
                localVideoTrack.removeRenderer(thumbnailVideoView);
                localVideoTrack.addRenderer(primaryVideoView);
            }
            currentRenderer = primaryVideoView;
            primaryVideoView.setMirror(cameraCapturer.getCameraSource() ==
                    CameraCapturer.CameraSource.FRONT_CAMERA);
        }
    }

    private Room.Listener createRoomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(@NonNull Room room) {
                // The room name from the token response becomes the activity title.
                VideoCallActivity.this.setTitle(room.getName());

                // Only the first participant already in the room is attached
                for (Participant participant : room.getParticipants()) {
                    attachParticipant(participant);
                    // The break stops the loop after the first participant.
                    break;
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // A failed connect undoes the audio mode set in connectToRoom and ends on the
                // video call error screen.
                VideoCallActivity.this.setAudioMode(false);
                // The activity finishes so the call screen does not stay behind the error screen.
                startActivity(ErrorActivity.getIntent(VideoCallActivity.this, VeriffConstants.ERROR_VIDEO_CALL, null));
                finish();
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // Cleared first, so lifecycle methods and countdownComplete no longer treat the
                // room as connected.
                VideoCallActivity.this.room = null;
                // Only reinitialize the UI if disconnect was not called from onDestroy()
                if (!disconnectRequested) {

                    // A disconnect this activity did not request restores audio and moves the
                    // local preview back to full screen.
                    VideoCallActivity.this.setAudioMode(false);
                    VideoCallActivity.this.showLocalFullScreen();

                }
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
                // A newly connected participant replaces remoteIdentity, so only the latest one is
                // tracked for detach.
                attachParticipant(participant);
                // A participant who returns uncovers the call again.
                findViewById(R.id.video_call_reconnect_overlay).setVisibility(View.GONE);
            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
                detachParticipant(participant);
                // This activity is registered as the listener for the shared countdown. Its
                // outcome arrives through countdownComplete, countdownInterrupted or
                // countdownCanceled.
                Singleton.getInstance(getApplicationContext()).setCountDownTimer(VideoCallActivity.this);
                // The overlay stays until a participant connects again.
                findViewById(R.id.video_call_reconnect_overlay).setVisibility(View.VISIBLE);

            }

            // Recording state changes are not acted on.
            @Override
            public void onRecordingStarted(@NonNull Room room) {
            }

            @Override
            public void onRecordingStopped(@NonNull Room room) {
            }

        };
    }

    private Participant.Listener createParticipantListener() {
        return new Participant.Listener() {
            // Audio track changes need no handling; remote audio plays without a renderer.
            @Override
            public void onAudioTrackAdded(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {
            }

            @Override
            public void onAudioTrackDisabled(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {
            }

            @Override
            public void onAudioTrackEnabled(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {
            }


            @Override
            public void onAudioTrackRemoved(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {
            }


            @Override
            public void onVideoTrackAdded(Participant participant, VideoTrack videoTrack) {
                // A track published after the participant was attached replaces what the primary
                // view shows.
                attachRemoteVideoTrack(videoTrack);
            }

            @Override
            public void onVideoTrackDisabled(@NonNull Participant participant, @NonNull VideoTrack videoTrack) {

            }

            @Override
            public void onVideoTrackEnabled(@NonNull Participant participant, @NonNull VideoTrack videoTrack) {
            }

            @Override
            public void onVideoTrackRemoved(Participant participant, final VideoTrack videoTrack) {
                // Only the primary view renderer is removed; the local preview stays where it is.
                detachRemoteVideoTrack(videoTrack);
            }
        };
    }

    private void setAudioMode(boolean setActiveAudioMode) {

        // The active branch needs audioManager, which startVideoCall sets. The restore branch
        // skips silently when it is unset.
        if (setActiveAudioMode) {
            // Request audio focus before making any device switch.
            savedAudioMode = audioManager.getMode();
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            /*
             * Use MODE_IN_COMMUNICATION as the audio mode during the call.
             */
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The user's mute state is saved before the microphone is forced on for the call.
            savedMicrophoneMute = audioManager.isMicrophoneMute();
            audioManager.setMicrophoneMute(false);
        } else if (audioManager != null) {
            // Restores the values saved by the last active call, or the defaults if no active call
            // ever ran.
            audioManager.setMode(savedAudioMode);
            audioManager.abandonAudioFocus(null);
            audioManager.setMicrophoneMute(savedMicrophoneMute);
        }
    }


}
