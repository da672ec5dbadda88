/*
 * Drives the terms-of-service flow. start() asks the view to start the session and resolve
 * colours, and onSessionStarted() stores the URL and shows it. Accepting logs an event, records
 * acceptance and asks the model to mark the session started. A successful status change leads to
 * the camera permission request, and a granted permission leads to the landing screen. Failures
 * open an error screen whose code depends on whether the failure was a response or the network.
 */
package mobi.evraren.veriff.views.tos;

import android.support.annotation.NonNull;

import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.util.Log;

/**
 * Presenter for the terms of service screen.
 */
public class TosPresenter implements TosMVP.Presenter {

    /**
     * Presenter state: tosUrl is null until onSessionStarted(), and webViewOpen decides what
     * back does.
     */
    private static final String tag = "TosPresenter";
    private static final Log log = Log.getInstance(tag);
    private TosMVP.View view;
    private TosMVP.Model model;
    private String tosUrl;
    private boolean webViewOpen;

    public TosPresenter(@NonNull TosMVP.View view, @NonNull TosMVP.Model model) {
        this.view = view;
        this.model = model;
        // Registering itself here means callers only need to construct the presenter; the view and
        // the model hold it from then on.
        this.view.setPresenter(this);
        this.model.setPresenter(this);
    }

    @Override
    public void start() {
        log.d("start(), inserting default values and starting session request");
        view.startSessionFromBase();
        view.prepareDesignSchema();
    }

    @Override
    public void onPermissionsGranted() {
        model.sendEventLog(new EventRequestPayload("hardware_test_successful", "Camera and Permissions checked"));
        view.openLandingActivity();
    }

    @Override
    public void onExitClicked() {
        // Example: after onStartWebView(), webViewOpen is true, so the first back press closes the
        // web view and shows the accept button again; a second back press shows the exit dialog.
        if (webViewOpen) {
            log.d("onBackPressed(), closing webview");
            webViewOpen = false;
            view.closeWebView();
            view.showAcceptButton(true);
        } else {
            log.d("onBackPressed(), showing confirmation dialog");
            view.showConfirmExitDialog();
        }
    }

    @Override
    public void onSessionStarted(@NonNull String tosUrl) {
        log.d("initTosRequested(" + tosUrl + ")");
        this.tosUrl = tosUrl;
        view.initTos(this.tosUrl);
    }

    @Override
    public void onCloseWebViewClicked() {
        log.d("onCloseWebViewClicked()");
        webViewOpen = false;
        view.closeWebView();
        view.showAcceptButton(true);
    }

    @Override
    public void onAgreeButtonClicked() {
        log.d("onAgreeButtonClicked()");
        model.sendEventLog(new EventRequestPayload("tos_accepted", "Client accepted the Terms and Conditions"));
        // Acceptance is logged and recorded before the network call, and neither step is undone if
        // the status change later fails.
        model.setTosAccepted();
        model.changeStatusToStarted();
    }

    @Override
    public void onStartWebView(@NonNull String tosUrl) {
        log.d("onStartWebView(" + tosUrl + ")");
        webViewOpen = true;
        model.sendEventLog(new EventRequestPayload("tos", "Terms of Service viewed"));
        // The accept button stays hidden while the terms are shown in the web view; both closing
        // paths show it again.
        view.showAcceptButton(false);
        view.openWebView(tosUrl);
    }

    @Override
    public void onLanguageClicked() {
        log.d("onLanguageClicked(), opening language selection view");
        view.openLanguageSelection();
    }

    @Override
    public void onExitConfirmed() {
        log.d("Exit confirmed, aborting verification");
        view.endAuthenticationWithCode(false, VeriffConstants.STATUS_USER_CANCELED);
    }

    @Override
    public void onExitCancelled() {
        log.d("Exit cancelled, doing nothing");
    }

    @Override
    public void onNewLanguageSelected() {
        log.d("onNewLanguageSelected(), refreshing view");
        // The new view does not have the old view's content, so the stored URL is applied again;
        // without a URL from onSessionStarted(), the screen cannot be rebuilt and a session error
        // is shown.
        view.createNewView();
        if (tosUrl != null) {
            view.initTos(tosUrl);
        } else {
            view.openError(VeriffConstants.ERROR_SESSION);
        }
    }

    @Override
    public void onStatusChangeSuccess() {
        log.d("State change to \"started\" successful");
        // The status is now started, so the flow moves on to the permission check, whose grant
        // leads to onPermissionsGranted().
        view.getCameraPermissions();
    }

    @Override
    public void onStatusChangeFailure(@NonNull Throwable t) {
        log.d("State change to \"started\" failed", t);
        view.openError(VeriffConstants.ERROR_SYSTEM);
    }

    @Override
    public void onNetworkError(@NonNull Throwable t, @NonNull String methodName) {
        log.d("State change to \"started\" failed due to network at " + methodName, t);
        view.openError(VeriffConstants.ERROR_NETWORK);
    }
}
