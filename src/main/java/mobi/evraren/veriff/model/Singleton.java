/*
 * Holds the process-wide state of one verification session: the active cached session, the API
 * service built from its base URL, the network data, the authentication flow, the language and
 * terms acceptance. setActiveSession looks a token up in the sessions cached in shared preferences
 * and hands the result to setupCleanSession. That method first clears the previous session,
 * deleting its photo files and resetting the flow, the network data and the language, and then
 * builds the API service. Activity lifecycle callbacks count the started library activities for
 * hasActiveUI. A five-second countdown reports completion, interruption or cancel to a listener;
 * stop and cancel inject sentinel values through onTick.
 */
package mobi.evraren.veriff.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.LinkedList;

import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.CachedSessionData;
import mobi.evraren.veriff.data.CachedSessions;
import mobi.evraren.veriff.data.LibraryArguments;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.SessionNetworkData;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.network.RequestCallback;
import mobi.evraren.veriff.network.VeriffAPI;
import mobi.evraren.veriff.util.GeneralUtil;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.util.SharedPrefUtil;

import retrofit2.Call;
import retrofit2.Response;

public class Singleton {
    /**
     * The static instance keeps appContext, which the constructor sets to the application context
     * rather than to the context it was given.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Singleton instance;

    private final static Log log = Log.getInstance(Singleton.class);

    private Context appContext;

    // Active session
    private CachedSessionData activeSessionData;
    /**
     * Built by setupCleanSession from the active session's base URL; it is null until then, which
     * makes sendEvent a no-op.
     */
    private VeriffAPI.APIService apiService;

    /**
     * Starts true and changes only through setValidSession; nothing in this class reads it.
     */
    private boolean validSession = true;
    /**
     * Number of started BaseActivity instances not yet stopped, kept by lifecycleCallbacks and
     * read by hasActiveUI.
     */
    private volatile int activeUICount;

    private AuthenticationFlow authenticationFlow;
    /**
     * Empty until setLanguage or cleanUpSessionData runs; both store "en" rather than an empty
     * value.
     */
    private String language = "";
    /**
     * Set only by acceptedTos and never reset here, not even by cleanUpSessionData.
     */
    private boolean acceptedTos = false;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStarted(Activity activity) {
            // Only BaseActivity subclasses are counted, so other activities of the host app do not
            // affect hasActiveUI.
            if (activity instanceof BaseActivity) {
                activeUICount++;
                log.d("Activity changes: onActivityStarted(activeUICount: " + activeUICount + ")");
                log.d("Activity changes: Added activity: " + activity.getClass().getSimpleName());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof BaseActivity) {
                // Pairs with the increment in onActivityStarted. When moving between two library
                // screens, Android starts the new one before stopping the old, so the count goes
                // 1, 2, 1 and does not read zero mid-transition.
                activeUICount--;
                log.d("Activity changes: onActivityStopped(activeUICount: " + activeUICount + ")");
                log.d("Activity changes: Removed activity: " + activity.getClass().getSimpleName());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private SessionNetworkData sessionNetworkData;
    private CountDownTimer countDownTimer;
    private Bus bus;

    private Singleton(Context context) {
        // Keeping the application context avoids holding an activity statically; a null context
        // leaves appContext null, and that null is then passed to every SharedPrefUtil call.
        appContext = context != null ? context.getApplicationContext() : null;
        sessionNetworkData = new SessionNetworkData();

        bus = Bus.getInstance();
    }

    /**
     * setCountDownTimer starts a five second countdown timer.
     *
     * @param listener Notified when the countdown completes, is interrupted or is canceled.
     */
    public void setCountDownTimer(final VideoCountDownListener listener) {
        // Five-second countdown ticking every second; each call cancels and replaces the previous
        // timer, so only the latest one can complete.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer =
                new CountDownTimer(1000 * 5, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Real ticks never pass negative values; the sentinels come only from
                        // stopCountDownTimer and cancelCountDownTimer, which use onTick to notify
                        // the listener.
                        if (millisUntilFinished == VeriffConstants.COUNTDOWN_SUCCESS) {
                            log.d("Received push notification video call complete");
                            listener.countdownInterrupted();
                        } else if (millisUntilFinished == VeriffConstants.COUNTDOWN_CANCEL) {
                            log.d("Received push notification defer video call");
                            listener.countdownCanceled();
                        }
                    }

                    public void onFinish() {
                        log.d("Countdown finished");
                        // A finished countdown is no longer there to stop or cancel.
                        countDownTimer = null;
                        listener.countdownComplete();
                    }
                }
                        .start();
    }

    public void stopCountDownTimer() {
        log.d("CountDownTimer stopped");
        // The catch covers the case where no timer is running (never set, finished, stopped or
        // canceled); in that case the listener is not notified.
        try {
            // Calling onTick directly runs the sentinel branch on the calling thread, so the
            // listener's countdownInterrupted runs before the timer is canceled.
            countDownTimer.onTick(VeriffConstants.COUNTDOWN_SUCCESS);
            countDownTimer.cancel();
            countDownTimer = null;
        } catch (NullPointerException e) {
        }
    }

    public void cancelCountDownTimer() {
        log.d("CountDownTimer canceled");
        try {
            // Same pattern as stopCountDownTimer, but the COUNTDOWN_CANCEL sentinel routes to the
            // listener's countdownCanceled.
            countDownTimer.onTick(VeriffConstants.COUNTDOWN_CANCEL);
            countDownTimer.cancel();
            countDownTimer = null;
        } catch (NullPointerException e) {
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        log.d("Language changed from " + this.language + " to " + language);
        // A null or empty value falls back to "en", so language does not become empty once it has
        // been set.
        if (TextUtils.isEmpty(language)) {
            this.language = "en";
        } else {
            this.language = language;
        }
    }

    public static Singleton getInstance(Fragment fragment) {
        // The fragment's activity is used only as the context for the first getInstance call;
        // getActivity returns null for a detached fragment.
        return getInstance(fragment.getActivity());
    }

    /**
     * Double-checked locking on the volatile field creates one instance per process; the context
     * matters only on the first call, and later calls ignore it.
     */
    public static Singleton getInstance(Context context) {
        if (instance == null) {
            synchronized (Singleton.class) {
                if (instance == null) {
                    instance = new Singleton(context);
                }
            }
        }
        return instance;
    }

    /**
     * isSessionValid checks that there is a session token
     *
     * @return shows info if the session has a token or not
     */
    public boolean isSessionValid() {

        // getActiveSessionData never returns null, so only the library arguments and the token
        // need checks. Calling this with no active session also stores an empty placeholder
        // session.
        return getActiveSessionData().getLibraryArguments() != null &&
               !TextUtils.isEmpty(getActiveSessionData().getLibraryArguments().getSessionToken());
    }

    /**
     * cleanUpSessionData resets the Authentication flow, the network data and resets the language to English
     */
    public void cleanUpSessionData() {
        // Files must be deleted before the flow is dropped. deleteLocalFiles walks the steps of
        // the current flow; after setActiveAuthenticationFlow(null) it would find a new empty flow
        // and delete nothing.
        resetAuthenticationFlow(true);
        setActiveAuthenticationFlow(null);
        language = "en";
        // The network data is replaced rather than cleared, so any reference held elsewhere keeps
        // the old object.
        sessionNetworkData = new SessionNetworkData();
    }

    /**
     * setupCleanSession cleans up the data of the earlier session and sets up a new session
     *
     * @param cachedSessionData the session data to activate
     */
    public void setupCleanSession(CachedSessionData cachedSessionData) {
        cleanUpSessionData();

        setActiveSessionData(cachedSessionData);

        // A null argument leaves apiService from the previous session in place; otherwise a new
        // service is built for this session's base URL.
        if (activeSessionData != null) {
            apiService = VeriffAPI.createInstance(cachedSessionData.getLibraryArguments().getBaseUrl()).getAPI();
        }
    }

    public SessionNetworkData getActiveSessionNetworkData() {
        // Recreated lazily because setActiveSessionNetworkData may store null.
        if (sessionNetworkData == null) {
            sessionNetworkData = new SessionNetworkData();
        }
        return sessionNetworkData;
    }

    public void setActiveSessionNetworkData(SessionNetworkData sessionNetworkData) {
        this.sessionNetworkData = sessionNetworkData;
    }

    public VeriffAPI.APIService getVeriffApiService() {
        return apiService;
    }

    /**
     * sendEvent sends an event to the backend
     *
     * @param payload the event payload to send
     */
    public void sendEvent(final EventRequestPayload payload) {
        // Events are dropped silently until setupCleanSession has built apiService.
        if (apiService == null) {
            return;
        }

        // The token is read from the active session at send time; the outcome is only logged, with
        // no retry.
        apiService.sendEvent(getActiveSessionData().getLibraryArguments().getSessionToken(), payload)
                .enqueue(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Call<Void> call, Response<Void> response) {
                        log.d("Successfully sent the event: " + payload);
                    }

                    @Override
                    public void onFail(Call<Void> call, Throwable t) {
                        log.d("Failed to send event to backend: " + payload);
                    }

                    @Override
                    public void onNetworkFail(Call<Void> call, Throwable t) {
                        log.d("Failed to send event due to network error " + payload);
                    }
                });
    }

    public void startApplicationVisibilityCallbacks(Application application) {
        log.d("startApplicationVisibilityCallbacks");
        /*
         Callbacks might be registered more than once
        */
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Unregistering first means each start and stop is counted once, not twice, in
        // activeUICount.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public boolean hasActiveUI() {
        return activeUICount > 0;
    }

    public boolean setActiveSession(String sessionToken) {
        CachedSessionData sessionData = SharedPrefUtil.getCachedSessions(appContext)
                                                      .getSessionByToken(sessionToken);
        // On a miss the active session is cleared without any cleanup. getActiveSessionData then
        // returns a fresh empty placeholder, and isSessionValid reports false.
        if (sessionData == null) {
            activeSessionData = null;
            return false;
        } else {
            setupCleanSession(sessionData);
            return true;
        }
    }

    public boolean isSessionCached(String sessionToken) {
        // Reads the cached sessions from shared preferences on every call and changes no state
        // here.
        return SharedPrefUtil.getCachedSessions(appContext).getSessionByToken(sessionToken) != null;
    }

    public void addOrUpdateSession(LibraryArguments libraryArguments) {
        // Reads, modifies and writes back the whole cached set; the active session is not
        // switched.
        CachedSessions sessions = SharedPrefUtil.getCachedSessions(appContext);
        sessions.addOrUpdateSession(libraryArguments);
        SharedPrefUtil.setCachedSessions(appContext, sessions);
    }

    @NonNull
    public CachedSessionData getActiveSessionData() {
        if (activeSessionData == null) {
            // Always return object
            activeSessionData = new CachedSessionData(new LibraryArguments());
        }
        // The placeholder is stored, so later calls return the same object until a session is set.
        return activeSessionData;
    }

    public void setActiveSessionData(CachedSessionData cachedSessionData) {
        this.activeSessionData = cachedSessionData;
    }

    public AuthenticationFlow getActiveAuthenticationFlow() {
        if (authenticationFlow == null) {
            // Always return object
            authenticationFlow = new AuthenticationFlow(new LinkedList<AuthenticationFlowStep>());
        }
        // Steps added to this placeholder flow stay until setActiveAuthenticationFlow or
        // cleanUpSessionData replaces it.
        return authenticationFlow;
    }

    public void setActiveAuthenticationFlow(AuthenticationFlow authenticationFlow) {
        this.authenticationFlow = authenticationFlow;
    }

    public boolean isValidSession() {
        return validSession;
    }

    public void setValidSession(boolean validSession) {
        this.validSession = validSession;
    }

    /**
     * resetAuthenticationFlow clears the photo files of all the Authentication flow steps
     *
     * @param cleanFiles whether the local photo files of the active flow are deleted first.
     */

    public void resetAuthenticationFlow(boolean cleanFiles) {
        if (cleanFiles) {
            // Deletion comes first because deleteLocalFiles reads the photo file references that
            // the lines below set to null.
            deleteLocalFiles();
        }

        // These five steps are cleared by name whether or not the active flow contains them; the
        // setters are called on static members, so the cleared references are process-wide.
        AuthenticationFlowStep.TAKE_PORTRAIT_WITH_PASSPORT.setPhotoFile(null);
        AuthenticationFlowStep.TAKE_PORTRAIT_WITH_PASSPORT.setPhotoWithFlashFile(null);

        AuthenticationFlowStep.TAKE_PORTRAIT_WITH_DOCUMENT.setPhotoFile(null);
        AuthenticationFlowStep.TAKE_PORTRAIT_WITH_DOCUMENT.setPhotoWithFlashFile(null);

        AuthenticationFlowStep.TAKE_PORTRAIT.setPhotoFile(null);
        AuthenticationFlowStep.TAKE_PORTRAIT.setPhotoWithFlashFile(null);

        AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE.setPhotoFile(null);
        AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE.setPhotoWithFlashFile(null);

        AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_BACK_SIDE.setPhotoFile(null);
        AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_BACK_SIDE.setPhotoWithFlashFile(null);
    }

    private void deleteLocalFiles() {
        log.d("deleteLocalFilesForActiveSession");

        // Only steps in the active flow are visited; with no flow set, getActiveAuthenticationFlow
        // supplies an empty one and nothing is deleted.
        for (AuthenticationFlowStep step : getActiveAuthenticationFlow().getSteps()) {
            GeneralUtil.deleteFile(step.getPhotoFile());
            GeneralUtil.deleteFile(step.getPhotoWithFlashFile());
        }
    }

    public void acceptedTos() {
        acceptedTos = true;
    }

    public boolean isAcceptedTos() {
        return acceptedTos;
    }

    /**
     * logEvent is a logging hook that currently does nothing.
     *
     * @param category The category to be logged.
     * @param action The to-be-logged action.
     * @param value The value to be attached to the logged action.
     */
    public void logEvent( String category, String action, long value ) {
    }


    /**
     * <p>Listener notified about the state of the countdown timer.</p>
     */
    public interface VideoCountDownListener {

        /**
         * Called from onFinish after the full five seconds, once countDownTimer has already been
         * set to null.
         */
        void countdownComplete();

        /**
         * Called when cancelCountDownTimer runs while a timer is active.
         */
        void countdownCanceled();

        /**
         * Called when stopCountDownTimer runs while a timer is active; that path is logged as a
         * completed video call.
         */
        void countdownInterrupted();
    }

}
