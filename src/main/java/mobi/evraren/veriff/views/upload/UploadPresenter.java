/*
 * Drives the upload screen. Starting the view sets up the view, creates the receiver and starts
 * the upload; service progress is forwarded to the matching view setter; and upload completion
 * sends the session-start request through the model. That request's outcome chooses between the
 * video-call prompt, the finished screen and an error screen. Button clicks either end the flow or
 * open the video call.
 */
package mobi.evraren.veriff.views.upload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.util.LangUtils;
import mobi.evraren.veriff.util.Log;

public class UploadPresenter implements UploadMVP.Presenter {
    private static final String TAG = "UploadPresenter";
    private static final Log log = Log.getInstance(TAG);

    private UploadMVP.View view;
    private UploadMVP.Model model;

    public UploadPresenter(@NonNull UploadMVP.View view, @NonNull UploadMVP.Model model) {
        this.view = view;
        this.model = model;
        // Both collaborators receive this presenter here, so their callbacks work as soon as
        // construction ends.
        this.view.setPresenter(this);
        this.model.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void onDoneClicked() {
        log.d("onDoneClicked(), closing flow");
        view.finishVerificationSuccessfully();
    }

    @Override
    public void onContinueClicked() {
        log.d("onContinueClicked(), opening video call activity");
        view.startVideoCallFlow();
    }

    @Override
    public void onViewStarted(@Nullable ColorSchema colorSchema) {
        log.d("onViewStarted, initializing view components");
        view.initView(colorSchema);
        // Creating the receiver leads, through onBroadcastReceiverStarted, to starting the upload.
        view.createBroadcastReceiver();
    }

    @Override
    public void onProgressChanged(int progress, boolean isSdkAtLeastN) {
        log.d("onProgressChanged(" + progress + ", " + isSdkAtLeastN + "), updating progress");
        if (isSdkAtLeastN) {
            view.setProgressN(progress);
        } else {
            view.setProgressMOrLower(progress);
        }
    }

    @Override
    public void onUploadCompleted(@NonNull String sessionToken) {
        log.d("onUploadCompleted(" + sessionToken + ")");
        // Both the receiver, on a submitted status, and the activity's checkUploadStatus lead
        // here, and each call sends one request.
        model.sendSubmittedSelfIdRequest(sessionToken);
    }

    @Override
    public void onBroadcastReceiverStarted() {
        log.d("onBroadcastReceiverStarted(), starting upload");
        view.startUpload();
    }

    @Override
    public void onSessionExpired() {
        log.d("Session expired, showing session expired error");
        // The error code goes to the view, which opens the error screen and finishes itself.
        view.openError(VeriffConstants.ERROR_SESSION_FINAL);
    }

    @Override
    public void onSelfIdSubmittedSuccess(@Nullable StartSessionResponse startSessionResponse) {
        // A null response (an empty body) shows the finished screen, as another status does.
        if (startSessionResponse != null && LangUtils.stringEquals(startSessionResponse.getStatus(), "success")) {
            // The video-call prompt appears only for status "success" together with state
            // "video_call", and in that case no event is sent. Every other result shows the
            // finished screen and sends a "Selfid submitted" message event.
            if (LangUtils.stringEquals(startSessionResponse.getVerification().getState(), "video_call")) {
                view.showContinueWithVideoCallView();
            } else {
                view.showFinishedScreen();
                model.sendEvent(new EventRequestPayload("message", "Selfid submitted"));
            }
        } else {
            view.showFinishedScreen();
            model.sendEvent(new EventRequestPayload("message", "Selfid submitted"));
        }
    }

    @Override
    public void onSelfIdSubmissionFailed(@NonNull Throwable t) {
        log.d("Failed to get startSession response", t);
        // A server-side failure maps to ERROR_UPLOADING, while a network failure below maps to
        // ERROR_NETWORK.
        view.openError(VeriffConstants.ERROR_UPLOADING);
    }

    @Override
    public void onNetworkFailure(@NonNull Throwable t) {
        log.d("Failed to get startSession response due to network issues", t);
        view.openError(VeriffConstants.ERROR_NETWORK);
    }
}
