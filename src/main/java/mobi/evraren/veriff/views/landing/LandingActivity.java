/*
 * Runs the landing screen of the verification flow and acts as the view for LandingPresenter,
 * which it builds with a LandingModel over the shared Singleton session state. On a first launch
 * it starts a callback chain through presenter and model: notification channels, push token
 * upload, browser id token, then the Collector, whose success hands the start-session response
 * back to the presenter to pick self-id, video call, an error or an end of flow. Otherwise it asks
 * for the camera permission and restarts the session, and sessionStarted then starts the same
 * chain.
 */
package mobi.evraren.veriff.views.landing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import io.probity.sdk.Collector;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.activity.VideoCallActivity;
import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.util.PushNotificationManager;
import mobi.evraren.veriff.views.camera.CameraActivity;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.landing.ui.LandingView;
import mobi.evraren.veriff.views.language.LanguageSelectionActivity;

import org.json.JSONObject;

public class LandingActivity extends BaseActivity implements LandingMVP.View
{

	private static final Log logger = Log.getInstance(LandingActivity.class);


	/**
	 * Request code for the language picker; onActivityResult matches on it.
	 */
	public static final int LANGUAGE_ACTIVITY = 12;
	/**
	 * Extra keys are prefixed with the class's simple name, so EXTRA_DONE reads
	 * "LandingActivity.EXTRA_DONE" and cannot clash with keys of other screens.
	 */
	public static final String EXTRA_DONE = LandingActivity.class.getSimpleName() + ".EXTRA_DONE";
	public static final String EXTRA_STATUS_CODE = LandingActivity.class.getSimpleName() + ".EXTRA_STATUS_CODE";
	public static final String IS_FIRST_LAUNCH = LandingActivity.class.getSimpleName() + ".IS_FIRST_LAUNCH";
	
	@Nullable private LandingView view;
	private boolean firstLaunch;
	@Nullable private LandingMVP.Presenter presenter;


	/**
	 * When isDone is true, the built intent makes this screen end the flow at once with statusCode
	 * instead of starting the chain. FLAG_ACTIVITY_FORWARD_RESULT passes any result on to the
	 * activity that started the caller.
	 */
	public static Intent getIntent(@NonNull Context context, boolean isFirstLaunch, boolean isDone, int statusCode)
	{
		Intent intent = new Intent(context, LandingActivity.class);
		intent.putExtra(IS_FIRST_LAUNCH, isFirstLaunch);
		intent.putExtra(EXTRA_DONE, isDone);
		intent.putExtra(EXTRA_STATUS_CODE, statusCode);
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		return intent;
	}

	/**
	 * Carries no done or status extras, so onCreateLibraryActivity reads EXTRA_DONE as false and
	 * takes the chain or permission path.
	 */
	public static Intent getIntent(@NonNull Context context, boolean isFirstLaunch)
	{
		Intent intent = new Intent(context, LandingActivity.class);
		intent.putExtra(IS_FIRST_LAUNCH, isFirstLaunch);
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		return intent;
	}


	@Override public void onCreateLibraryActivity(@Nullable Bundle savedInstanceState)
	{
		// The presenter's constructor also registers itself on this view and on the model, so the
		// model can call back before any user input.
		presenter = new LandingPresenter(this, new LandingModel(Singleton.getInstance(getApplicationContext())));
		// Without the extra, firstLaunch keeps its default of false, which sends the screen down
		// the permission and session path.
		if (getIntent().hasExtra(IS_FIRST_LAUNCH))
		{
			firstLaunch = getIntent().getBooleanExtra(IS_FIRST_LAUNCH, false);
		}

		// This starts the chain of notification channels, then push token, then browser id, then
		// collector, and it runs before the content view exists. The chain's callbacks are
		// asynchronous, so they fire after the view is set. A retry restarts the session first and
		// starts the chain once the session's reply is in (sessionStarted), as the collector reads it.
		// A done intent ends the flow below, so it starts no chain.
		if (firstLaunch && !getIntent().getBooleanExtra(EXTRA_DONE, false))
		{
			presenter.onViewCreated();
		}
		view = new LandingView(this, new LandingView.Listener()
		{
			@Override public void onLanguageButtonClicked()
			{
				presenter.onLanguageSelectionClicked();
			}

			@Override public void onDocumentSelected(@NonNull String documentType)
			{
				presenter.onDocumentSelected(documentType);
			}

			@Override public void onBackButtonClicked()
			{
				presenter.onBackPressed();
			}
		});

		setContentView(view);

		// hasExtra is checked first, so getExtras() is non-null here. When the status extra is
		// missing, the flow ends with STATUS_ERROR_UNKNOWN.
		if (getIntent().hasExtra(EXTRA_DONE) && getIntent().getExtras().getBoolean(EXTRA_DONE))
		{
			endAuthenticationFlowWithStatusCode(true, getIntent().getIntExtra(EXTRA_STATUS_CODE, VeriffConstants.STATUS_ERROR_UNKNOWN));
		}
		else if (!firstLaunch)
		{
			// Only a non-first launch asks for the camera here, with request code 1;
			// onPermissionsGranted below logs the check and continues to startSession.
			getPermissions(new String[]{Manifest.permission.CAMERA}, 1);
		}
	}


	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A successful language pick recreates the activity so its views are rebuilt; any other
		// result or request code is ignored.
		if (requestCode == LANGUAGE_ACTIVITY && resultCode == RESULT_OK)
		{
			recreate();
		}
	}

	@Override protected void onPermissionsGranted()
	{
		super.onPermissionsGranted();
		presenter.onLogging(new EventRequestPayload("hardware_test_successful", "Camera and Permissions checked"));
		presenter.onPermissionsGranted();
	}


	/**
	 * tosUrl is not used; the session reply only serves as the signal to start the chain.
	 */
	@Override public void sessionStarted(String tosUrl)
	{
		presenter.onViewCreated();
	}


	/**
	 * Back does not leave directly; the presenter turns it into a confirm dialog.
	 */
	@Override public void onBackPressed()
	{
		presenter.onBackPressed();
	}


	@Override public void setPresenter(@NonNull LandingMVP.Presenter presenter)
	{
		this.presenter = presenter;
	}


	/**
	 * Channel setup runs synchronously, so the presenter is told right away and moves on to the
	 * push token upload.
	 */
	@Override public void setupNotificationChannels()
	{
		PushNotificationManager.setupNotificationChannels(this);
		presenter.onNotificationChannelsSetUp();
	}


	/**
	 * finish() drops this screen from the back stack, so back from the error screen does not
	 * return here.
	 */
	@Override public void openError(int errorCode)
	{
		startActivity(ErrorActivity.getIntent(this, errorCode, null));
		finish();
	}


	/**
	 * The browser id token from the model seeds the Collector. Its result JSON is only logged; the
	 * next step depends on the start-session response held in Singleton, and missing session data
	 * or a missing response ends in a system error instead.
	 */
	@Override public void initCollector(@NonNull String token)
	{
		new Collector(token).post(this, new Collector.Listener()
		{
			@Override public void onSuccess(JSONObject result)
			{
				if (Singleton.getInstance(LandingActivity.this).getActiveSessionNetworkData() == null ||
						Singleton.getInstance(LandingActivity.this).getActiveSessionNetworkData().getStartSessionResponse() == null
						)
				{
					presenter.onInvalidSessionData();
				}
				else
				{
					logger.d("Collector init successful - " + result.toString());
					StartSessionResponse startSessionResponse = Singleton.getInstance(LandingActivity.this).getActiveSessionNetworkData().getStartSessionResponse();
					presenter.initCollectorSuccessful(startSessionResponse);
				}
			}

			@Override public void onFail(Exception error)
			{
				logger.e("browserId library post token failed", error);
				presenter.initCollectorFailed(error);
			}
		});
	}


	/**
	 * A document type already set on the verification skips the picker and registers that type
	 * directly; otherwise the supported list is shown and the language in use is logged. Only
	 * initCollectorSuccessful leads here, after the null checks in initCollector.
	 */
	@Override public void startSelfIdFlow()
	{
		if (!TextUtils.isEmpty(Singleton.getInstance(this).getActiveSessionNetworkData().getStartSessionResponse().getVerification().getDocumentType()))
		{
			presenter.onDocumentSelected(Singleton.getInstance(this).getActiveSessionNetworkData().getStartSessionResponse().getVerification().getDocumentType());
		}
		else
		{
			final String[] supportedDocuments = Singleton.getInstance(this).getActiveSessionNetworkData().getStartSessionResponse().getVerification().getSupported();
			presenter.onLogging(new EventRequestPayload("flow_language", "Language used: " + Singleton.getInstance(getApplicationContext()).getLanguage()));
			presenter.onSelfIdFlowStarted(supportedDocuments);
		}
	}


	@Override public void startVideoCallFlow()
	{
		startActivity(VideoCallActivity.getIntent(this));
		finish();
	}


	@Override public void openLanguageSelection()
	{
		startActivityForResult(LanguageSelectionActivity.getIntent(this), LANGUAGE_ACTIVITY);
	}


	@Override public void endAuthenticationWithCode(boolean success, int statusCode)
	{
		endAuthenticationFlowWithStatusCode(success, statusCode);
	}


	@Override public void hideProgress()
	{
		view.hideProgress();
	}


	@Override public void showDocumentSelection(@NonNull String[] documents)
	{
		view.populateDocumentContainer(documents);
	}


	/**
	 * The chosen steps are stored on Singleton before CameraActivity starts, since that screen is
	 * given no extras here.
	 */
	@Override public void startAuthenticationFlow(@NonNull AuthenticationFlow flow)
	{
		Singleton.getInstance(this).setActiveAuthenticationFlow(flow);
		startActivity(CameraActivity.getIntent(this));
		finish();
	}


	/**
	 * Looks up views in the layout set by setContentView; without a background image the layout
	 * stays as it is.
	 */
	@Override public void changeBackground()
	{
		if (Singleton.getInstance(this).getActiveSessionData().getLibraryArguments().hasBackgroundImage())
		{
			((ImageView) findViewById(R.id.image_city)).setImageResource(Singleton.getInstance(getApplicationContext()).getActiveSessionData().getLibraryArguments().getImagePath());
			findViewById(R.id.landing_gradient_overlay).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Reads the session token from the library arguments; the reply comes back through
	 * sessionStarted.
	 */
	@Override public void startSession()
	{
		startSession(Singleton.getInstance(this).getActiveSessionData().getLibraryArguments().getSessionToken());
	}


	/**
	 * Confirming ends the flow as user-cancelled; cancelling keeps the screen unchanged.
	 */
	@Override public void showConfirmExitDialog()
	{
		showConfirmFlowCancellationDialog(new CancelationListener()
		{
			@Override public void exitConfirmed()
			{
				presenter.onExitConfirmed();
			}


			@Override public void exitCancelled()
			{
				presenter.onExitCancelled();
			}
		});
	}

}
