/*
 * Defines the three contracts of the landing screen: View is implemented by LandingActivity, Model
 * by LandingModel and Presenter by LandingPresenter. The presenter sits in the middle; view and
 * model never call each other and report every result, success or failure, back through Presenter
 * methods.
 */
package mobi.evraren.veriff.views.landing;

import android.support.annotation.NonNull;

import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.mvp.BaseModel;
import mobi.evraren.veriff.mvp.BasePresenter;
import mobi.evraren.veriff.mvp.BaseView;

public class LandingMVP
{

	/**
	 * Each Model method that starts a request gets its outcome later through a Presenter callback,
	 * so the presenter must be set first through setPresenter.
	 */
	public interface Model extends BaseModel<Presenter>
	{
		void sendPushNotificationTokenToBackEnd();

		void initBrowserId();

		void logEvent(@NonNull EventRequestPayload eventRequestPayload);

		void onDocumentSelected(@NonNull String documentType);
	}

	/**
	 * In LandingActivity, openError, startVideoCallFlow and startAuthenticationFlow finish the
	 * screen after starting the next one, while openLanguageSelection keeps it open to receive a
	 * result.
	 */
	public interface View extends BaseView<Presenter>
	{
		void setupNotificationChannels();

		void openError(int errorCode);

		void showDocumentSelection(@NonNull String[] documents);

		void initCollector(@NonNull String token);

		void startSelfIdFlow();

		void startVideoCallFlow();

		void openLanguageSelection();

		void endAuthenticationWithCode(boolean success, int statusCode);

		void startAuthenticationFlow(@NonNull AuthenticationFlow authenticationFlow);

		void changeBackground();

		void startSession();

		void showConfirmExitDialog();

		void hideProgress();
	}

	/**
	 * Apart from user actions and logging, these methods are callbacks from view and model, each
	 * reporting how one step of the flow ended.
	 */
	public interface Presenter extends BasePresenter
	{
		void onViewCreated();

		void onNotificationChannelsSetUp();

		void initCollectorSuccessful(@NonNull StartSessionResponse sessionResponse);

		void onDocumentSelectFailed(@NonNull Throwable error);

		void onDocumentRegistered(@NonNull String documentType);

		void initCollectorFailed(@NonNull Throwable error);

		void onLanguageSelectionClicked();

		void onDocumentSelected(@NonNull String documentType);

		void onInvalidSessionData();

		void onBackPressed();

		void onSelfIdFlowStarted(@NonNull String[] supportedDocuments);

		void onPermissionsGranted();

		void onInvalidSessionToken();

		void onExitConfirmed();

		void onExitCancelled();

		void onLogging(@NonNull EventRequestPayload eventRequestPayload);

		void onFirebaseInstanceIdMissingError();

		void onFirebaseSendTokenSuccess();

		void onFirebaseSendTokenError(@NonNull Throwable error);

		void onNetworkFailedError(@NonNull Throwable error, @NonNull String requestName);

		void onBrowserIdTokenError();

		void onBrowserIdSuccess(@NonNull String token);

		void onBrowserIdError(@NonNull Throwable error);
	}
}
