/*
 * Pairs the error screen's presenter and view contracts. The presenter receives the error type and
 * user events, and the view exposes one show method per error screen plus navigation back into the
 * flow or out of it.
 */
package mobi.evraren.veriff.views.error;

import mobi.evraren.veriff.mvp.BasePresenter;
import mobi.evraren.veriff.mvp.BaseView;

public class ErrorMVP {
    public interface Presenter extends BasePresenter {

        /**
         * errorCode is the status code the view was shown with.
         */
        void onCancelClicked(int errorCode);

        void onRetryClicked(boolean acceptedTos);

        /**
         * errorType is the raw intent extra, which may be the default value when none was given.
         */
        void onViewCreated(int errorType);

        void onBackButtonClicked();

        void onExitPrompted();

        void onExitConfirmed();

        void onExitCancelled();

        void onLanguageButtonClicked();
    }

    public interface View extends BaseView<Presenter> {

        void relaunchVerificationFromLanding();

        void relaunchVerificationFromTos();

        void endAuthenticationWithCode(int code);

        void showSessionError();

        void showSessionFinalError();

        void showSystemError();

        void showUploadingError();

        void showNetworkError();

        void showSelfIdError();

        void showVideoCallError();

        void showHolidayError();

        void showBusinessHoursError();

        void showConfirmExitDialog();

        void openLanguageSelection();
    }
}
