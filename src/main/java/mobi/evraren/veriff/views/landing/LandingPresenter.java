/*
 * Drives the landing flow by reacting to view and model callbacks and telling the other side what
 * to do next, holding no state beyond the two references. The launch chain goes onViewCreated,
 * channel setup, push token upload, browser id, Collector, then initCollectorSuccessful branches
 * on the verification state. Failures along the chain map to error screens: network failures to
 * ERROR_NETWORK, a missing session token to ERROR_SESSION_FINAL, the rest to ERROR_SYSTEM. A
 * registered document becomes a list of capture steps handed to the view as an AuthenticationFlow.
 */
package mobi.evraren.veriff.views.landing;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.LinkedList;

import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.util.LangUtils;
import mobi.evraren.veriff.util.Log;

public class LandingPresenter implements LandingMVP.Presenter
{

	private static final String TAG = "LandingPresenter";

	private static final Log logger = Log.getInstance(TAG);

	private LandingMVP.View view;
	private LandingMVP.Model model;


	/**
	 * Registers itself on both view and model, so constructing the presenter is enough to wire the
	 * three together; the model's callbacks depend on this.
	 */
	public LandingPresenter(@NonNull LandingMVP.View view, @NonNull LandingMVP.Model model)
	{
		this.view = view;
		this.model = model;
		this.view.setPresenter(this);
		this.model.setPresenter(this);
	}



	/**
	 * Nothing to do on start; the chain begins in onViewCreated instead.
	 */
	@Override public void start()
	{

	}

	/**
	 * Called by the view on a first launch that is not done, or from sessionStarted; it only kicks
	 * off channel setup, and the rest follows by callbacks.
	 */
	@Override public void onViewCreated()
	{
		logger.d("View created: LandingPageActivity");
		view.setupNotificationChannels();
	}


	@Override public void onNotificationChannelsSetUp()
	{
		logger.d("Notification channel set up, sending push notification to the back end");
		model.sendPushNotificationTokenToBackEnd();
	}


	/**
	 * "not_allowed" opens the business-hours error, "selfid" and "video_call" start their flows,
	 * and "not_active" or "done" end the flow unsuccessfully with the no-identification-methods
	 * status. A state matching none of these calls nothing, so the screen stays as it is.
	 */
	@Override public void initCollectorSuccessful(@NonNull StartSessionResponse startSessionResponse)
	{
		if (LangUtils.stringEquals(startSessionResponse.getVerification().getState(), "not_allowed"))
		{
			view.openError(VeriffConstants.ERROR_BUSINESS_HOURS);
		}
		else if (LangUtils.stringEquals(startSessionResponse.getVerification().getState(), "selfid"))
		{
			logger.d("Starting selfId flow");
			view.startSelfIdFlow();
		}
		else if (LangUtils.stringEquals(startSessionResponse.getVerification().getState(), "video_call"))
		{
			logger.d("Starting video call flow");
			view.startVideoCallFlow();
		}
		else if (LangUtils.stringEquals(startSessionResponse.getVerification().getState(), "not_active") ||
				TextUtils.equals(startSessionResponse.getVerification().getState(), "done"))
		{
			view.endAuthenticationWithCode(false, VeriffConstants.STATUS_ERROR_NO_IDENTIFICATION_METHODS_AVAILABLE);
		}
	}


	@Override public void initCollectorFailed(@NonNull Throwable e)
	{
		logger.d("Collector init failed, opening error - SYSTEM");
		view.openError(VeriffConstants.ERROR_SYSTEM);
	}


	@Override public void onInvalidSessionData()
	{
		logger.d("Session data is invalid, opening error - SYSTEM");
		view.openError(VeriffConstants.ERROR_SYSTEM);
	}


	@Override public void onInvalidSessionToken()
	{
		logger.d("Session token missing, opening error - SESSION FINAL");
		view.openError(VeriffConstants.ERROR_SESSION_FINAL);
	}

	@Override public void onLanguageSelectionClicked()
	{
		logger.d("Language selection clicked, starting LanguageSelectionActivity");
		view.openLanguageSelection();
	}


	@Override public void onBackPressed()
	{
		logger.d("onBackPressed(), showing confirm exit dialog");
		view.showConfirmExitDialog();
	}


	@Override public void onSelfIdFlowStarted(@NonNull String[] supportedDocuments)
	{
		logger.d("Started selfId flow, showing document selection");
		view.showDocumentSelection(supportedDocuments);
		view.changeBackground();
		view.hideProgress();
	}


	@Override public void onDocumentSelected(@NonNull String documentType)
	{
		logger.d("onDocumentSelected: " + documentType);
		model.onDocumentSelected(documentType);
	}


	/**
	 * Starting the session is the only follow-up; its reply reaches onViewCreated through the
	 * view's sessionStarted.
	 */
	@Override public void onPermissionsGranted()
	{
		logger.d("Camera permissions granted, starting session");
		view.startSession();
	}


	@Override public void onExitConfirmed()
	{
		logger.d("Exit confirmed, aborting verification");
		view.endAuthenticationWithCode(false, VeriffConstants.STATUS_USER_CANCELED);
	}


	/**
	 * Cancelling only closes the decision; the screen keeps its state and nothing is sent.
	 */
	@Override public void onExitCancelled()
	{
		logger.d("Exit cancelled, doing nothing");
	}

	@Override public void onLogging(@NonNull EventRequestPayload eventRequestPayload)
	{
		logger.d("Sending log - " + eventRequestPayload.toString());
		model.logEvent(eventRequestPayload);
	}


	@Override public void onFirebaseInstanceIdMissingError()
	{
		logger.d("Firebase instance id is missing, opening error view - SYSTEM");
		view.openError(VeriffConstants.ERROR_SYSTEM);
	}


	/**
	 * Success moves the chain to the browser id request; the push token result itself carries no
	 * data.
	 */
	@Override public void onFirebaseSendTokenSuccess()
	{
		logger.d("Firebase token sent successfully");
		model.initBrowserId();
	}


	@Override public void onFirebaseSendTokenError(@NonNull Throwable t)
	{
		logger.d("Failed to send firebase token to server, opening error - SYSTEM", t);
		view.openError(VeriffConstants.ERROR_SYSTEM);
	}


	/**
	 * This handler is shared by every network failure, not only the push token request, and
	 * requestName is not used.
	 */
	@Override public void onNetworkFailedError(@NonNull Throwable t, @NonNull String requestName)
	{
		logger.d("Failed to send Firebase token due to network issues, opening error - NETWORK", t);
		view.openError(VeriffConstants.ERROR_NETWORK);
	}


	@Override public void onBrowserIdTokenError()
	{
		logger.d("BrowserId token is empty");
		view.openError(VeriffConstants.ERROR_SYSTEM);
	}


	/**
	 * The token reaches the view, which passes it to the Collector; success there comes back as
	 * initCollectorSuccessful.
	 */
	@Override public void onBrowserIdSuccess(@NonNull String token)
	{
		logger.d("BrowserId init successful, starting collector with " + token);
		view.initCollector(token);
	}


	@Override public void onBrowserIdError(@NonNull Throwable t)
	{
		logger.d("BrowserId init failed with " + t);
		view.openError(VeriffConstants.ERROR_SYSTEM);
	}


	@Override public void onDocumentSelectFailed(@NonNull Throwable throwable)
	{
		logger.d("Document selection failed", throwable);
		view.openError(VeriffConstants.ERROR_SYSTEM);
	}

	/**
	 * The document type is compared case-insensitively: "passport" or "Passport" both upper-case
	 * to "PASSPORT" and give three steps, portrait with passport, portrait and front side. Any
	 * other type, for example "ID_CARD", gives four steps, using the portrait with document and
	 * adding a back side photo.
	 */
	@Override public void onDocumentRegistered(@NonNull String documentType)
	{
		logger.d("Document selection registered: " + documentType);
		LinkedList<AuthenticationFlowStep> steps = new LinkedList<>();
		if (documentType.toUpperCase().equals("PASSPORT"))
		{
			steps.add(AuthenticationFlowStep.TAKE_PORTRAIT_WITH_PASSPORT);
			steps.add(AuthenticationFlowStep.TAKE_PORTRAIT);
			steps.add(AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE);
		}
		else
		{
			// Documents other than passports also need a photo of the back side
			steps.add(AuthenticationFlowStep.TAKE_PORTRAIT_WITH_DOCUMENT);
			steps.add(AuthenticationFlowStep.TAKE_PORTRAIT);
			steps.add(AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE);
			steps.add(AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_BACK_SIDE);
		}

		AuthenticationFlow authenticationFlow = new AuthenticationFlow(steps);
		view.startAuthenticationFlow(authenticationFlow);
	}
}
