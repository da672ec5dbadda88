/*
 * Performs the network and token work of the landing flow through the Singleton's API service and
 * session data, and reports each outcome to the presenter. Every request made here sends the
 * session token from the library arguments and runs asynchronously with enqueue; each
 * RequestCallback splits into success, failure and network failure, mapped to distinct presenter
 * handlers. The presenter field is only set through setPresenter, which LandingPresenter's
 * constructor calls, so methods that report back need that done first.
 */
package mobi.evraren.veriff.views.landing;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import mobi.evraren.veriff.data.api.request.payload.DocumentRequestPayload;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.payload.FirebaseTokenPayload;
import mobi.evraren.veriff.data.api.request.response.BrowserIdResponse;
import mobi.evraren.veriff.data.api.request.response.DocumentResponse;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.network.RequestCallback;

import retrofit2.Call;
import retrofit2.Response;

public class LandingModel implements LandingMVP.Model
{

	private LandingMVP.Presenter presenter;
	private Singleton singleton;


	public LandingModel(Singleton singleton)
	{
		this.singleton = singleton;
	}


	@Override public void sendPushNotificationTokenToBackEnd()
	{
		// getToken can return null or empty when no token is ready yet; TextUtils.isEmpty covers
		// both, and then no request is sent and the presenter opens a system error.
		String token = FirebaseInstanceId.getInstance().getToken();
		if (TextUtils.isEmpty(token))
		{
			presenter.onFirebaseInstanceIdMissingError();
		}
		else
		{
			singleton.getVeriffApiService().sendFirebaseToken(singleton.getActiveSessionData().getLibraryArguments().getSessionToken(), new FirebaseTokenPayload(token)).enqueue(new RequestCallback<Void>()
			{
				@Override public void onSuccess(Call<Void> call, Response<Void> response)
				{
					// A successful upload moves the chain on to the browser id request.
					presenter.onFirebaseSendTokenSuccess();
				}

				@Override public void onFail(Call<Void> call, Throwable t)
				{
					presenter.onFirebaseSendTokenError(t);
				}

				@Override public void onNetworkFail(Call<Void> call, Throwable t)
				{
					presenter.onNetworkFailedError(t, "Send Firebase push notification token");
				}
			});
		}
	}

	@Override public void initBrowserId()
	{
		singleton.getVeriffApiService().getBrowserIdProbityToken(singleton.getActiveSessionData().getLibraryArguments().getSessionToken()).enqueue(new RequestCallback<BrowserIdResponse>()
		{
			@Override public void onSuccess(Call<BrowserIdResponse> call, Response<BrowserIdResponse> response)
			{
				BrowserIdResponse body = response.body();
				// The body is stored on the session even when null or tokenless, before the check
				// decides between error and success.
				singleton.getActiveSessionNetworkData().setBrowserIdResponse(body);

				if (body == null || TextUtils.isEmpty(body.getToken()))
				{
					presenter.onBrowserIdTokenError();
				}
				else
				{
					presenter.onBrowserIdSuccess(body.getToken());
				}
			}

			@Override public void onFail(Call<BrowserIdResponse> call, Throwable t)
			{
				presenter.onBrowserIdError(t);
			}

			@Override public void onNetworkFail(Call<BrowserIdResponse> call, Throwable t)
			{
				presenter.onNetworkFailedError(t, "Init browser id");
			}
		});
	}

	@Override public void logEvent(@NonNull EventRequestPayload eventRequestPayload)
	{
		singleton.sendEvent(eventRequestPayload);
	}


	@Override public void onDocumentSelected(@NonNull final String documentType)
	{
		String sessionToken = singleton.getActiveSessionData().getLibraryArguments().getSessionToken();
		// A null or empty session token ends with the session-final error and sends no request.
		if (TextUtils.isEmpty(sessionToken))
		{
			presenter.onInvalidSessionToken();
		}
		else
		{
			singleton.getVeriffApiService().documentSelect(sessionToken, new DocumentRequestPayload(documentType)).enqueue(new RequestCallback<DocumentResponse>()
			{
				@Override public void onSuccess(Call<DocumentResponse> call, Response<DocumentResponse> response)
				{
					// Only a non-null body is stored and reported; a null body on success triggers
					// no presenter call, leaving the screen as it is.
					if (response.body() != null)
					{
						singleton.getActiveSessionNetworkData().setDocumentResponse(response.body());
						presenter.onDocumentRegistered(documentType);
					}
				}

				// Non-network failures open a system error through onDocumentSelectFailed; network
				// failures go to the shared network handler.
				@Override public void onFail(Call<DocumentResponse> call, Throwable t)
				{
					presenter.onDocumentSelectFailed(t);
				}

				@Override public void onNetworkFail(Call<DocumentResponse> call, Throwable t)
				{
					presenter.onNetworkFailedError(t, "Document selection");
				}
			});
		}
	}

	@Override public void setPresenter(@NonNull LandingMVP.Presenter presenter)
	{
		this.presenter = presenter;
	}

}
