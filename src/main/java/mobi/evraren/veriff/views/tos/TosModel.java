/*
 * Carries out the presenter's data requests through the shared Singleton. Event logging and
 * recording acceptance are passed straight to it. changeStatusToStarted() sends an asynchronous
 * Retrofit request for the active session and reports its outcome back to the presenter.
 */
package mobi.evraren.veriff.views.tos;

import android.support.annotation.NonNull;

import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.payload.StatusPayload;
import mobi.evraren.veriff.data.api.request.response.SubmissionResponse;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.network.RequestCallback;

import retrofit2.Call;
import retrofit2.Response;

public class TosModel implements TosMVP.Model {

    /**
     * Set from TosPresenter's constructor, and needed by the callbacks of changeStatusToStarted().
     */
    private TosMVP.Presenter presenter;
    private Singleton singleton;

    public TosModel(@NonNull Singleton singleton) {
        this.singleton = singleton;
    }

    @Override
    public void setPresenter(TosMVP.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void sendEventLog(@NonNull EventRequestPayload payload) {
        singleton.sendEvent(payload);
    }

    @Override
    public void setTosAccepted() {
        singleton.acceptedTos();
    }

    @Override
    public void changeStatusToStarted() {
        // The session token is read from the active session when this is called; enqueue runs the
        // request asynchronously, and each of the three callbacks maps to one presenter method.
        singleton.getVeriffApiService().changeStatus(singleton.getActiveSessionData().getLibraryArguments().getSessionToken(), new StatusPayload("started")).enqueue(new RequestCallback<SubmissionResponse>() {
            @Override
            public void onSuccess(Call<SubmissionResponse> call, Response<SubmissionResponse> response) {
                presenter.onStatusChangeSuccess();
            }

            @Override
            public void onFail(Call<SubmissionResponse> call, Throwable t) {
                presenter.onStatusChangeFailure(t);
            }

            @Override
            public void onNetworkFail(Call<SubmissionResponse> call, Throwable t) {
                // The method name is passed only so that the presenter's log message can name
                // where the failure came from.
                presenter.onNetworkError(t, "changeStatusToStarted()");
            }
        });
    }
}
