/*
 * Groups the three contracts of the upload screen. The View shows progress and results and
 * launches the upload; the Model sends the session-start request and events; the Presenter sits
 * between them, receiving view events, service progress and the model's network results. The view
 * and the model each receive the presenter through setPresenter.
 */
package mobi.evraren.veriff.views.upload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.mvp.BaseModel;
import mobi.evraren.veriff.mvp.BasePresenter;
import mobi.evraren.veriff.mvp.BaseView;

public class UploadMVP {
    public interface Presenter extends BasePresenter {
        void onDoneClicked();

        void onContinueClicked();

        void onViewStarted(@Nullable ColorSchema colorSchema);

        /**
         * The flag selects which view setter gets the value, setProgressN or setProgressMOrLower.
         */
        void onProgressChanged(int progress, boolean isSdkAtLeastN);

        void onUploadCompleted(@NonNull String sessionToken);

        void onBroadcastReceiverStarted();

        void onSessionExpired();

        /**
         * The response can be null when the server reply has no body.
         */
        void onSelfIdSubmittedSuccess(@Nullable StartSessionResponse response);

        void onSelfIdSubmissionFailed(@NonNull Throwable t);

        void onNetworkFailure(@NonNull Throwable t);
    }

    public interface View extends BaseView<Presenter> {
        void initView(@NonNull ColorSchema colorSchema);

        /**
         * Implementations must call onBroadcastReceiverStarted when done, because that is what
         * starts the upload.
         */
        void createBroadcastReceiver();

        void setProgressN(int progress);

        void setProgressMOrLower(int progress);

        void finishVerificationSuccessfully();

        void startVideoCallFlow();

        void startUpload();

        void openError(int errorCode);

        void showFinishedScreen();

        void showContinueWithVideoCallView();
    }

    public interface Model extends BaseModel<Presenter> {
        void sendSubmittedSelfIdRequest(@NonNull String sessionToken);

        void sendEvent(@NonNull EventRequestPayload eventRequestPayload);
    }
}
