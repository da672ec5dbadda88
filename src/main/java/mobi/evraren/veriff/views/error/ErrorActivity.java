/*
 * Shows a full-screen error for the verification flow and lets a presenter decide whether the user
 * retries, leaves or changes language. A caller builds the launch intent with getIntent, passing
 * an error type and an optional message. On creation the activity builds its ErrorView, wires the
 * view's clicks to the presenter, then hands the error type to the presenter. The show and
 * navigation methods here are the presenter's only way back to the screen. Each show method
 * records a status code and passes it to the view, which returns it on cancel so the flow can end
 * with that code.
 */
package mobi.evraren.veriff.views.error;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.views.error.ui.ErrorView;
import mobi.evraren.veriff.views.landing.LandingActivity;
import mobi.evraren.veriff.views.language.LanguageSelectionActivity;
import mobi.evraren.veriff.views.tos.TosActivity;

public class ErrorActivity extends BaseActivity implements ErrorMVP.View {

    /**
     * Extra keys are prefixed with the class's simple name, giving for example
     * "ErrorActivity.EXTRA_ERROR_TYPE".
     */
    public static final String EXTRA_ERROR_TYPE = ErrorActivity.class.getSimpleName() + ".EXTRA_ERROR_TYPE";
    public static final String EXTRA_ERROR_MESSAGE =  ErrorActivity.class.getSimpleName() + ".EXTRA_ERROR_MESSAGE";

    private ErrorMVP.Presenter presenter;
    private ErrorView errorView;
    /**
     * Status code of the error now shown, set by each show method just before the view is filled.
     */
    private int errorCode;

    /**
     * errorType is later passed unchanged to the presenter, and message is read back only by the
     * self-id error screen.
     */
    @NonNull
    public static Intent getIntent(@NonNull final Context context, final int errorType, @Nullable final String message) {
        final Intent intent = new Intent(context, ErrorActivity.class);

        intent.putExtra(EXTRA_ERROR_TYPE, errorType);
        // The error screen ends the flow in place of its caller, so the caller's result target
        // passes to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // A null message is left out, so getStringExtra later returns null and the self-id
        // description is set to empty text.
        if (message != null){
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        return intent;
    }

    @Override
    protected void onCreateLibraryActivity(final Bundle savedInstanceState) {

        // The presenter must exist before the view, since the view's listener calls into this
        // field on every click.
        this.presenter = new ErrorPresenter(this);

        // ErrorView's constructor reads the active session data for its tint, so a session must
        // already be active when this screen opens.
        errorView = new ErrorView(this, new ErrorView.Listener() {
            @Override
            public void onRetryClicked() {
                // Whether terms were accepted is read from the shared singleton at click time, not
                // once at creation.
                presenter.onRetryClicked(Singleton.getInstance(getApplicationContext()).isAcceptedTos());
            }

            @Override
            public void onCancelClicked(int errorCode) {
                presenter.onCancelClicked(errorCode);
            }

            @Override
            public void onBackButtonClicked() {
                // The toolbar back button and the system back key both go to the exit prompt
                // rather than ending the flow at once.
                presenter.onExitPrompted();
            }

            @Override
            public void onLanguageButtonClicked() {
                presenter.onLanguageButtonClicked();
            }
        });

        setContentView(errorView);

        // Without the extra, VeriffConstants.DEFAULT_VALUE is passed on as the error type.
        final int errorType = getIntent().getIntExtra(EXTRA_ERROR_TYPE, VeriffConstants.DEFAULT_VALUE);

        // Runs after setContentView, so whichever show method the presenter calls acts on a view
        // already attached.
        this.presenter.onViewCreated(errorType);
    }

    @Override
    public void onBackPressed() {
        presenter.onExitPrompted();
    }

    @Override
    public void setPresenter(ErrorMVP.Presenter presenter) {
        // The view listener reads this field on each click, so a presenter set here receives all
        // later events in place of the one built on creation.
        this.presenter = presenter;
    }


    @Override
    public void relaunchVerificationFromLanding() {
        startActivity(LandingActivity.getIntent(this, false));
        // Finishing removes the error screen, so going back from the new screen does not return
        // here.
        finish();
    }

    @Override
    public void relaunchVerificationFromTos() {

        final Singleton singleton = Singleton.getInstance(getApplicationContext());
        // The terms screen restarts with the active session's token and, through the
        // forward-result flag, takes over the result target this screen received from its caller.
        startActivity(TosActivity.getIntent(this, singleton.getActiveSessionData().getLibraryArguments().getSessionToken()).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        finish();
    }

    @Override
    public void endAuthenticationWithCode(int code) {
        endAuthenticationFlowWithStatusCode(false, code);
    }

    @Override
    public void showSessionError() {
        // Both session screens end with STATUS_ERROR_SESSION; the view's cancel handler captures
        // the code passed here.
        errorCode = VeriffConstants.STATUS_ERROR_SESSION;
        errorView.showSessionExpired(errorCode);
    }

    @Override
    public void showSessionFinalError() {
        errorCode = VeriffConstants.STATUS_ERROR_SESSION;
        errorView.showSessionExpiredFinal(errorCode);
    }

    @Override
    public void showSystemError() {
        errorCode = VeriffConstants.STATUS_ERROR_SETUP;
        errorView.showSystemError(errorCode);
    }

    @Override
    public void showUploadingError() {
        // Upload and network failures share STATUS_ERROR_NETWORK; only their icon and text differ.
        errorCode = VeriffConstants.STATUS_ERROR_NETWORK;
        errorView.showUploadingFailed(errorCode);
    }

    @Override
    public void showNetworkError() {
        errorCode = VeriffConstants.STATUS_ERROR_NETWORK;
        errorView.showNetworkError(errorCode);
    }

    @Override
    public void showSelfIdError() {
        // Self-id and video call errors both report STATUS_USER_CANCELED if the user cancels.
        errorCode = VeriffConstants.STATUS_USER_CANCELED;
        String message = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);
        errorView.showSelfIdError(errorCode, message);
    }

    @Override
    public void showVideoCallError() {
        errorCode = VeriffConstants.STATUS_USER_CANCELED;
        errorView.showVideoCallError(errorCode);
    }

    @Override
    public void showHolidayError() {
        // Holiday and business-hours errors share STATUS_OUT_OF_BUSINESS_HOURS, and the view
        // offers no retry for either.
        errorCode = VeriffConstants.STATUS_OUT_OF_BUSINESS_HOURS;
        errorView.showHolidayError(errorCode);
    }

    @Override
    public void showBusinessHoursError() {
        errorCode = VeriffConstants.STATUS_OUT_OF_BUSINESS_HOURS;
        errorView.showBusinessHoursError(errorCode);
    }

    @Override
    public void openLanguageSelection() {
        // The request code is matched in onActivityResult to detect a language change.
        startActivityForResult(LanguageSelectionActivity.getIntent(this), LandingActivity.LANGUAGE_ACTIVITY);
    }

    @Override
    public void showConfirmExitDialog() {
        // Both confirming and dismissing are forwarded, leaving the presenter to end the flow or
        // stay.
        showConfirmFlowCancellationDialog(new CancelationListener() {
            @Override
            public void exitConfirmed() {
                presenter.onExitConfirmed();
            }

            @Override
            public void exitCancelled() {
                presenter.onExitCancelled();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from language selection triggers recreate, which rebuilds the screen
        // from the same intent so the same error shows in the new language; other results leave
        // the screen as it is.
        if (requestCode == LandingActivity.LANGUAGE_ACTIVITY && resultCode == RESULT_OK) {
            recreate();
        }
    }
}
