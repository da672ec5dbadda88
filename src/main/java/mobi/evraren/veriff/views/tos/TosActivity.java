/*
 * Runs the terms-of-service screen as the passive view of an MVP trio. On creation it builds a
 * TosPresenter around a TosModel, lets the presenter start the session and resolve the colour
 * schema, and then builds the TosView. Taps, back presses, permission grants and
 * language-selection results all go to the presenter. The presenter answers by calling the view
 * methods here, which open or close the web view, show errors, ask for the camera permission or
 * move on to the landing screen.
 */
package mobi.evraren.veriff.views.tos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.InternalConstants;
import mobi.evraren.veriff.data.LibraryArguments;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.landing.LandingActivity;
import mobi.evraren.veriff.views.language.LanguageSelectionActivity;
import mobi.evraren.veriff.views.tos.ui.TosView;

/**
 * Terms of service screen. Hosts a {@link TosView} and forwards its events
 * to {@link TosPresenter}.
 */
public class TosActivity extends BaseActivity implements TosMVP.View {

    /**
     * Replaced on each createNewView() call, so it points at the view currently set as content; it
     * is null until createNewView() first runs.
     */
    private TosView tosView;
    private TosMVP.Presenter presenter;

    /**
     * Builds the launch intent; the token stored under EXTRA_SESSION_TOKEN is read back in
     * startSessionFromBase() through the activity's own no-argument getIntent(), not through this
     * factory.
     */
    public static Intent getIntent(@NonNull Context context, @NonNull String sessionToken) {
        Intent intent = new Intent(context, TosActivity.class);
        intent.putExtra(EXTRA_SESSION_TOKEN, sessionToken);
        return intent;
    }

    @Override
    protected void onCreateLibraryActivity(@Nullable Bundle savedInstanceState) {
        // TosPresenter's constructor also calls setPresenter on this activity and on the model, so
        // both hold the presenter before start() runs.
        presenter = new TosPresenter(this, new TosModel(Singleton.getInstance(this)));
        // start() runs before createNewView(), so tosView is still null while
        // startSessionFromBase() and prepareDesignSchema() run.
        presenter.start();
        createNewView();
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        presenter.onPermissionsGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LANGUAGE_ACTIVITY is the request code passed by openLanguageSelection(); results from
        // other requests, or a cancelled selection, leave the screen unchanged.
        if (requestCode == LandingActivity.LANGUAGE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            presenter.onNewLanguageSelected();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is not handled here; the presenter closes an open web view first and asks for exit
        // confirmation only otherwise.
        presenter.onExitClicked();
    }

    /**
     * Not part of TosMVP.View; the presenter stores this URL, which is what lets the screen be
     * rebuilt after a language change.
     */
    public void sessionStarted(String tosUrl) {
        presenter.onSessionStarted(tosUrl);
    }

    @Override
    public void openWebView(@NonNull String tosUrl) {
        tosView.startWebView(tosUrl);
    }

    @Override
    public void initTos(@NonNull String tosUrl) {
        tosView.init(tosUrl);
    }

    @Override
    public void getCameraPermissions() {
        // Asks for the camera permission only.
        getPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void openError(int errorCode) {
        // finish() takes this screen off the back stack, so leaving the error screen does not
        // return to the terms.
        startActivity(ErrorActivity.getIntent(this, errorCode, null));
        finish();
    }

    @Override
    public void prepareDesignSchema() {
        // Resolves each of the four schema slots either from the caller's schema or from a bundled
        // default colour, then writes the result back into the session.
        LibraryArguments arguments = Singleton.getInstance(this).getActiveSessionData().getLibraryArguments();
        ColorSchema.Builder builder = new ColorSchema.Builder();
        // With no caller schema, all four slots take defaults, and header and footer get opacity
        // 1.
        if (!arguments.hasSchema()) {
            // default state, set every color to default
            builder.setHeader(getResources().getColor(R.color.veriffGrayBlue), 1)
                    .setFooter(getResources().getColor(R.color.veriffGrayBlue), 1)
                    .setBackground(getResources().getColor(R.color.veriffDefaultColorPrimary))
                    .setControlsColor(getResources().getColor(R.color.veriffDefaultControlColors));
        } else {
            // NO_VALUE_INT marks an unset header color; any other value is used with the
            // caller's opacity.
            if (arguments.getSchema().getHeaderColor() == InternalConstants.NO_VALUE_INT) {
                builder.setHeader(getResources().getColor(R.color.veriffGrayBlue), 1);
            } else {
                builder.setHeader(arguments.getSchema().getHeaderColor(), arguments.getSchema().getHeaderOpacity());
            }

            if (arguments.getSchema().getFooterColor() == InternalConstants.NO_VALUE_INT) {
                builder.setFooter(getResources().getColor(R.color.veriffGrayBlue), 1);
            } else {
                builder.setFooter(arguments.getSchema().getFooterColor(), arguments.getSchema().getFooterOpacity());
            }

            // Background uses 0 as its unset marker, not NO_VALUE_INT, so a fully transparent
            // black background (0) cannot be chosen.
            if (arguments.getSchema().getBackgroundColor() == 0) {
                builder.setBackground(getResources().getColor(R.color.veriffDefaultColorPrimary));
            } else {
                builder.setBackground(arguments.getSchema().getBackgroundColor());
            }

            if (arguments.getSchema().getControlsColor() == InternalConstants.NO_VALUE_INT) {
                builder.setControlsColor(getResources().getColor(R.color.veriffDefaultControlColors));
            } else {
                builder.setControlsColor(arguments.getSchema().getControlsColor());
            }
        }
        // The resolved schema replaces the caller's raw one in the arguments, and the session is
        // updated so it holds the resolved colours.
        arguments.setColorSchema(builder.build());
        Singleton.getInstance(this).addOrUpdateSession(arguments);
    }

    @Override
    public void showConfirmExitDialog() {
        // Both outcomes of the dialog go to the presenter, which ends the flow only on
        // confirmation.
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
    public void openLanguageSelection() {
        // Uses the same request code that onActivityResult checks, which is how the language
        // result reaches the presenter.
        startActivityForResult(LanguageSelectionActivity.getIntent(this), LandingActivity.LANGUAGE_ACTIVITY);
    }

    @Override
    public void createNewView() {
        // Called again after a language change, which discards the old view together with any open
        // web view.
        tosView = new TosView(this, new TosView.Listener() {
            @Override
            public void onAcceptClicked() {
                presenter.onAgreeButtonClicked();
            }

            @Override
            public void onCloseWebViewClicked() {
                presenter.onCloseWebViewClicked();
            }

            @Override
            public void onStartWebViewClicked(@NonNull String url) {
                presenter.onStartWebView(url);
            }

            @Override
            public void onExitClicked() {
                presenter.onExitClicked();
            }

            @Override
            public void onLanguageClicked() {
                presenter.onLanguageClicked();
            }
        });
        setContentView(tosView);
    }

    @Override
    public void showAcceptButton(boolean visible) {
        tosView.showAcceptButton(visible);
    }

    @Override
    public void closeWebView() {
        tosView.closeWebView();
    }

    @Override
    public void endAuthenticationWithCode(boolean status, int statusCode) {
        endAuthenticationFlowWithStatusCode(status, statusCode);
    }

    @Override
    public void setPresenter(TosMVP.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void startSessionFromBase() {
        // Passes null if the activity was started without the token extra.
        startSession(getIntent().getStringExtra(EXTRA_SESSION_TOKEN));
    }

    @Override
    public void openLandingActivity() {
        // A zero transition pair disables the animation, and finish() keeps the terms screen off
        // the back stack.
        startActivity(LandingActivity.getIntent(this, true));
        overridePendingTransition(0, 0);
        finish();
    }
}
