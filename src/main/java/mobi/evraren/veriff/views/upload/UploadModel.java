/*
 * Performs the network side of the upload screen through the shared Singleton.
 * sendSubmittedSelfIdRequest enqueues the session-start call and maps its outcomes onto the
 * presenter, and sendEvent passes an event on to the singleton. The presenter must be set, as
 * UploadPresenter's constructor does, before any callback arrives.
 */
package mobi.evraren.veriff.views.upload;

import android.support.annotation.NonNull;

import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.network.RequestCallback;
import mobi.evraren.veriff.util.Log;

import retrofit2.Call;
import retrofit2.Response;

public class UploadModel implements UploadMVP.Model {
    private static final String TAG = "UploadModel";
    private static final Log log = Log.getInstance(TAG);

    private UploadMVP.Presenter presenter;
    private Singleton singleton;

    public UploadModel(@NonNull Singleton singleton) {
        this.singleton = singleton;
    }

    @Override
    public void setPresenter(@NonNull UploadMVP.Presenter presenter) {
        this.presenter = presenter;
    }


    @Override
    public void sendSubmittedSelfIdRequest(@NonNull String sessionToken) {
        log.d("Logging session initialisation");
        // enqueue makes the call asynchronous, so this method returns at once and the result
        // reaches the presenter through the callbacks below.
        singleton.getVeriffApiService().startSession(sessionToken).enqueue(new RequestCallback<StartSessionResponse>() {
            @Override
            public void onSuccess(Call<StartSessionResponse> call, Response<StartSessionResponse> response) {
                log.d("Session start success");
                // body() can be null; the presenter accepts that and shows the finished screen.
                presenter.onSelfIdSubmittedSuccess(response.body());
            }

            @Override
            public void onFail(Call<StartSessionResponse> call, Throwable t) {
                // Server failures and network failures go to separate presenter methods, which
                // open different error codes.
                presenter.onSelfIdSubmissionFailed(t);
            }

            @Override
            public void onNetworkFail(Call<StartSessionResponse> call, Throwable t) {
                presenter.onNetworkFailure(t);
            }
        });
    }

    @Override
    public void sendEvent(@NonNull EventRequestPayload eventRequestPayload) {
        singleton.sendEvent(eventRequestPayload);
    }
}
