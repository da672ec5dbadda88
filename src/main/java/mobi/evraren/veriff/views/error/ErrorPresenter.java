package mobi.evraren.veriff.views.error;

import android.support.annotation.NonNull;

import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.util.Log;

/**
 * Presenter for the error screen: picks the layout for the error type and routes the buttons to
 * retry, cancel, exit or language selection.
 */
public class ErrorPresenter implements ErrorMVP.Presenter {

    private static final String TAG = "ErrorPresenter";
    private static final Log log = Log.getInstance(TAG);

    /**
     * Set once in the constructor and never null afterwards.
     */
    private ErrorMVP.View view;

    public ErrorPresenter(@NonNull ErrorMVP.View view) {
        this.view = view;
        // Registering here means the view can call back as soon as the constructor returns.
        this.view.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void onViewCreated(int errorType) {
        log.d("onViewCreated(" + errorType + ")");
        switch (errorType) {
            // Each known type maps to exactly one show method on the view.
            case VeriffConstants.ERROR_SELFID:
                view.showSelfIdError();
                break;
            case VeriffConstants.ERROR_VIDEO_CALL:
                view.showVideoCallError();
                break;
            case VeriffConstants.ERROR_BUSINESS_HOURS:
                view.showBusinessHoursError();
                break;
            case VeriffConstants.ERROR_HOLIDAY:
                view.showHolidayError();
                break;
            case VeriffConstants.ERROR_SESSION:
                view.showSessionError();
                break;
            case VeriffConstants.ERROR_SESSION_FINAL:
                view.showSessionFinalError();
                break;
            case VeriffConstants.ERROR_UPLOADING:
                view.showUploadingError();
                break;
            case VeriffConstants.ERROR_NETWORK:
                view.showNetworkError();
                break;
            case VeriffConstants.ERROR_SYSTEM:
            default:
                // The default type (6) and any unknown type are shown as a system error.
                view.showSystemError();
                break;
        }
    }

    @Override
    public void onRetryClicked(boolean acceptedTos) {
        // Once the terms are accepted the flow restarts from the landing screen; otherwise the
        // terms have to be shown again.
        if (acceptedTos) {
            log.d("onRetryClicked(), relaunching verification from landing");
            // Both relaunch paths are left to the view; the presenter only picks between them.
            view.relaunchVerificationFromLanding();
        } else {
            log.d("onRetryClicked(), relaunching verification from TOS");
            view.relaunchVerificationFromTos();
        }
    }

    @Override
    public void onCancelClicked(int errorCode) {
        log.d("onCancelClicked(" + errorCode + "), ending verification");
        // The given code is passed through unchanged as the result of the verification.
        view.endAuthenticationWithCode(errorCode);
    }

    @Override
    public void onBackButtonClicked() {
        log.d("onBackButtonClicked(), showing confirmation dialog");
        // Back does not leave directly; only onExitConfirmed ends the verification.
        view.showConfirmExitDialog();
    }

    @Override
    public void onExitPrompted() {
        // Same as back: a prompt only shows the dialog.
        log.d("onExitPrompted(), showing confirmation dialog");
        view.showConfirmExitDialog();
    }

    @Override
    public void onExitConfirmed() {
        log.d("Exit confirmed, aborting verification");
        // Ends with the user-cancelled status, the same result the camera test expects after
        // confirming exit.
        view.endAuthenticationWithCode(VeriffConstants.STATUS_USER_CANCELED);
    }

    @Override
    public void onExitCancelled() {
        // Declining the dialog leaves the error screen as it is.
        log.d("Exit cancelled, doing nothing");
    }

    @Override
    public void onLanguageButtonClicked() {
        log.d("onLanguageButtonClicked(), opening language selection view");
        view.openLanguageSelection();
    }
}
