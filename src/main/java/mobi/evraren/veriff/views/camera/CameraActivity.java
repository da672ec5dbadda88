/*
 * Hosts the camera capture screen of an identity authentication flow and acts as the passive view
 * of a camera presenter. User taps arrive through the CameraView listener and camera events
 * through the fragment callbacks; both are forwarded to the presenter. The presenter calls back
 * into the view methods here to drive the fragment, the on-screen view, and navigation to the
 * upload, error or language screens. Step data comes from getActiveStep, which reports an expired
 * session to the presenter and throws when no step is active, so each caller catches the exception
 * and only logs it.
 */
package mobi.evraren.veriff.views.camera;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.Face;
import mobi.evraren.veriff.fragment.BaseCameraFragment;
import mobi.evraren.veriff.fragment.CameraAPI1Fragment;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.views.camera.ui.CameraView;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.error.SessionExpiredException;
import mobi.evraren.veriff.views.landing.LandingActivity;
import mobi.evraren.veriff.views.language.LanguageSelectionActivity;
import mobi.evraren.veriff.views.upload.UploadActivity;

/**
 * Activity that houses the camera fragment and the camera view.
 */
public class CameraActivity extends BaseActivity implements BaseCameraFragment.CameraFragmentListener, CameraMVP.View {

    private static final Log log = Log.getInstance(CameraActivity.class);

    /**
     * Tag under which the camera fragment is added. getCameraFragment looks it up by the same tag,
     * so the two must stay in step.
     */
    public static final String TAG_FRAGMENT_API_14 = "mobi.evraren.veriff.activity."
            + CameraActivity.class.getSimpleName() + ".TAG_FRAGMENT_API_14";

    private CameraView cameraView;
    private CameraMVP.Presenter presenter;

    /**
     * The flag makes this activity take over the result target of the activity that launches it,
     * so results reach the original requester.
     */
    public static Intent getIntent(@NonNull Context context) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return intent;
    }

    /**
     * The view is built before the presenter exists, which works because its listener reads the
     * presenter field only when a button is pressed. onSaveInstanceStateNull runs only on a fresh
     * start, not after recreation with saved state, while start runs on every creation.
     */
    @Override
    protected void onCreateLibraryActivity(@Nullable Bundle savedInstanceState) {
        // Set up new MVP view
        createNewView();

        // Create presenter
        this.presenter = new CameraPresenter(this, new CameraModel(Singleton.getInstance(this)));

        if (savedInstanceState == null) {
            this.presenter.onSaveInstanceStateNull();
        }

        this.presenter.start();
    }

    @Override
    protected void onPermissionsGranted() {
        // The base class handles the grant first, and then the presenter continues the flow.
        super.onPermissionsGranted();
        presenter.onPermissionsGranted();
    }

    @Override
    public void onTakePictureFailedExceptional() {
        presenter.onTakePictureFailedExceptional();
    }

    @Override
    public void onTakePictureSuccess(@NonNull File photoFile) {
        presenter.onTakePictureSuccess(photoFile);
    }

    @Override
    public void onTakePictureFailed() {
        presenter.onTakePictureFailed();
    }

    @Override
    public void onNoCameraDeviceFound() {
        presenter.onNoCameraDeviceFound();
    }

    @Override
    public void onFaceDetectionListener(ArrayList<Face> faces) {
        // Face events can still arrive while the activity is finishing and are dropped then. An
        // expired session is only logged, because getActiveStep has already told the presenter.
        if (!isFinishing()) {
            try {
                presenter.onFaceDetectionListener(faces, getActiveStep());
            } catch (SessionExpiredException e) {
                log.d("Session expired, onFaceDetectionListener()");
            }
        }
    }

    /*****************************
     *
     * MVP View Overrides
     *
     *****************************/

    @Override
    public void setPresenter(CameraMVP.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void getPermissions() {
        // Requests only the camera permission, with request code 1.
        getPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void applyColorSchema() {
        cameraView.applyColorSchema(Singleton.getInstance(this).getActiveSessionData().getLibraryArguments().getSchema());
    }

    /**
     * Set only when the user presses No in the cancellation dialog and never reset here;
     * closeDialog depends on it.
     */
    private DialogInterface dialog;

    @Override
    public void showConfirmFlowCancellationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must choose. Yes hands the decision to the
        // presenter; No stores the dialog so closeDialog can dismiss it.
        builder.setMessage(getString(R.string.alert_confirm_cancel))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onDialogConfirmClicked();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CameraActivity.this.dialog = dialog;
                        presenter.onDialogCancelClicked();
                    }
                });
        builder.create().show();
    }

    @Override
    public void closeDialog() {
        // With no stored dialog there is nothing to dismiss, and the presenter is told the session
        // has expired.
        if (dialog != null) {
            dialog.dismiss();
        } else {
            presenter.onSessionExpired("onCloseDialog");
        }
    }

    @Override
    public void endAuthentication(int status) {
        endAuthenticationFlowWithStatusCode(false, status);
    }

    @Override
    public void startCameraFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, CameraAPI1Fragment.newInstance(), TAG_FRAGMENT_API_14)
                .commit();
        // Runs the replace at once, so getCameraFragment can find the fragment by tag as soon as
        // this returns rather than after a later commit.
        getFragmentManager().executePendingTransactions();
    }

    @Override
    public void initButtons() {
        cameraView.initButtons();
    }

    @Override
    public void showCameraButtons(int state) {
        cameraView.showCameraButtons(state);
    }

    @Override
    public void startAuthenticationFlowStep() {
        try {
            // Both photo references on the step are cleared before capture starts, so the step
            // begins without stale photos.
            getActiveStep().setPhotoFile(null);
            getActiveStep().setPhotoWithFlashFile(null);
            getCameraFragment().startAuthenticationFlowStep(getActiveStep().getPreferredCameraType(), getActiveStep().isUseFaceDetection());
        } catch (SessionExpiredException e) {
            log.d("Session expired, startAuthenticationFlowStep()");
        }
    }

    @Override
    public void showTutorialText() {
        try {
            cameraView.showTutorialText(getActiveStep());
        } catch (SessionExpiredException e) {
            log.d("Session expired, show tutorial text");
        }
    }

    @Override
    public void hideTutorialText() {
        cameraView.hideTutorialText();
    }

    @Override
    public void openError(int errorCode) {
        // Finishing here means back navigation from the error screen does not return to the
        // camera.
        startActivity(ErrorActivity.getIntent(this, errorCode, null));
        finish();
    }

    @Override
    public void showPreviewImage() {
        try {
            File photoFile = getActiveStep().getPhotoFile();
            cameraView.showPreviewImage(photoFile);
        } catch (SessionExpiredException e) {
            log.d("showPreviewImage(), Session expired");
        }
    }

    @Override
    public void hidePreviewImage() {
        cameraView.hidePreviewImage();
    }

    @Override
    public void animatePortraitCameraBoundaryBoxes(boolean animate, boolean success) {
        this.cameraView.animatePortraitBoundaryBox(animate, success);
    }

    @Override
    public void animateDocumentCameraBoundaryBoxes(boolean animate) {
        this.cameraView.animateDocumentBoundaryBox(animate);
    }

    @Override
    public void showFrontFlash() {
        cameraView.showFrontFlash(true);
    }

    @Override
    public void hideFrontFlash() {
        cameraView.showFrontFlash(false);
    }

    @Override
    public void openUploadView() {
        // Finishing removes the camera from the back stack once capture moves on to upload.
        startActivity(UploadActivity.getIntent(this));
        finish();
    }

    @Override
    public void switchCameraType() {
        getCameraFragment().switchCameraType();
    }

    @Override
    public void takePhoto(boolean useFlash, boolean flashPhoto) {
        // flashPhoto only picks the target file name; the file for each variant is kept
        // separately on the step.
        getCameraFragment().takePhoto(useFlash, flashPhoto ? getActiveAuthenticationFlow().getActiveStepPhotoWithFlashFileName() : getActiveAuthenticationFlow().getActiveStepPhotoFileName());
    }

    @Override
    public void checkCameraFlashCapabilities() {
        // Checks only the current camera and reports the answer through one of two presenter
        // callbacks.
        if (getCameraFragment().hasCurrentCameraFlashCapability()) {
            presenter.onCameraFlashAvailable();
        } else {
            presenter.onNoCameraFlashAvailable();
        }
    }

    @Override
    public void openLanguageSheet() {
        // The request code must match the case in onActivityResult.
        this.startActivityForResult(LanguageSelectionActivity.getIntent(this), LandingActivity.LANGUAGE_ACTIVITY);
    }

    /**
     * Does not call the superclass, so the back key never closes the activity directly. The
     * presenter decides, just as for the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        presenter.onBackButtonPressed();
    }

    @Override
    public void createNewView() {
        // Each listener method reads the presenter field when it is called, so it picks up any
        // presenter set later through setPresenter. Step-dependent callbacks catch the
        // session-expired exception and only log it.
        this.cameraView = new CameraView(this, new CameraView.Listener() {
            @Override
            public void onBackButtonPressed() {
                presenter.onBackButtonPressed();
            }

            @Override
            public void onLanguageButtonPressed() {
                presenter.onLanguageButtonPressed();
            }

            @Override
            public void onRetakePressed() {
                try {
                    presenter.onRetakePressed(getActiveStep());
                } catch (SessionExpiredException e) {
                    log.d("Session expired, cancelling verification, onRetakePressed()");
                }
            }

            @Override
            public void onNextPressed() {
                presenter.onNextPressed();
            }

            @Override
            public void onAcceptTutorialPressed() {
                try {
                    presenter.onAcceptTutorialPressed(getActiveStep());
                } catch (SessionExpiredException e) {
                    log.d("Session expired, cancelling verification, onRetakePressed()");
                }
            }

            @Override
            public void onTakePicturePressed() {
                presenter.onTakePicturePressed();
            }

            @Override
            public void onSwapCameraPressed() {
                presenter.onSwapCameraPressed();
            }

            @Override
            public void onInfoPressed() {
                presenter.onInfoPressed();
            }
        });
        // The custom view becomes the whole content of the activity and replaces any earlier one
        // when this is called again.
        this.setContentView(cameraView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LandingActivity.LANGUAGE_ACTIVITY:
                // Only a successful return from the language screen triggers a refresh; a
                // cancelled selection is ignored.
                if (resultCode == RESULT_OK) {
                    presenter.onNewLanguageSelected();
                }
                break;
        }
    }

    @Override
    public void showFaceDetected(boolean detected) {
        this.cameraView.showFaceDetected(detected);
    }

    /**************************************************
     *
     *  End view overrides
     *
     **************************************************/

    private BaseCameraFragment getCameraFragment() {
        // Returns null if the fragment has not been added yet, so startCameraFragment must run
        // before callers use the result.
        return (BaseCameraFragment) getFragmentManager().findFragmentByTag(TAG_FRAGMENT_API_14);
    }

    private AuthenticationFlowStep getActiveStep() throws SessionExpiredException {
        // The presenter is told before the exception is thrown, so callers only need to catch it.
        // The flow is looked up again on return rather than held.
        if (getActiveAuthenticationFlow().getActiveStep() == null) {
            presenter.onSessionExpired("getActiveStep()");
            throw new SessionExpiredException();
        }
        return getActiveAuthenticationFlow().getActiveStep();
    }
}
