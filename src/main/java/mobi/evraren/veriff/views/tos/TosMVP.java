/*
 * Defines the contract between the terms-of-service view, model and presenter. The View lists
 * screen actions the presenter can trigger. The Model covers event logging, recording acceptance
 * and the asynchronous status change. The Presenter receives both user events and the model's
 * results.
 */
package mobi.evraren.veriff.views.tos;

import android.support.annotation.NonNull;

import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.mvp.BaseModel;
import mobi.evraren.veriff.mvp.BasePresenter;
import mobi.evraren.veriff.mvp.BaseView;

public class TosMVP {

    public interface View extends BaseView<Presenter> {

        void openWebView(@NonNull String tosUrl);

        void initTos(@NonNull final String tosUrl);

        void getCameraPermissions();

        void openError(int errorCode);

        void prepareDesignSchema();

        void showConfirmExitDialog();

        void openLanguageSelection();

        void createNewView();

        void showAcceptButton(boolean show);

        void closeWebView();

        void endAuthenticationWithCode(boolean status, int statusCode);

        void startSessionFromBase();

        void openLandingActivity();
    }

    /**
     * Each Model holds its presenter through setPresenter so that asynchronous results can be
     * reported back.
     */
    public interface Model extends BaseModel<Presenter> {

        void sendEventLog(@NonNull EventRequestPayload payload);

        void setTosAccepted();

        void changeStatusToStarted();

    }

    public interface Presenter extends BasePresenter {

        void onAgreeButtonClicked();

        void onExitClicked();

        void onCloseWebViewClicked();

        void onStartWebView(@NonNull String tosUrl);

        void onPermissionsGranted();

        void onSessionStarted(@NonNull String tosUrl);

        void onExitConfirmed();

        void onExitCancelled();

        void onLanguageClicked();

        void onNewLanguageSelected();

        /**
         * These are the outcomes of Model.changeStatusToStarted(): a success, a failed response,
         * or a network failure that carries the calling method's name for logging.
         */
        void onStatusChangeSuccess();

        void onStatusChangeFailure(@NonNull final Throwable t);

        void onNetworkError(@NonNull final Throwable t, @NonNull final String methodName);
    }
}
