/*
 * Drives the camera screen of an authentication flow: it reacts to callbacks from the view and the
 * model and tells the view which buttons, tutorial, preview and boundary boxes to show. The
 * constructor registers this presenter with both the view and the model so they can call it back.
 * A capture starts in onTakePicturePressed, returns through onTakePictureSuccess to the model, and
 * comes back as onActiveFlowReceived. That method stores the file as the step's photo or flash
 * photo and may ask for a second, flash capture. The takingPicture flag gates the success and
 * failure handlers, so results that arrive before any capture or after Next are dropped.
 */
package mobi.evraren.veriff.views.camera;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.Face;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.fragment.BaseCameraFragment;
import mobi.evraren.veriff.util.GeneralUtil;
import mobi.evraren.veriff.util.LangUtils;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.views.camera.ui.CameraView;

/**
 * Camera presenter.
 */
public class CameraPresenter implements CameraMVP.Presenter {

    private static final String logTag = "CameraPresenter";
    private static final Log logger = Log.getInstance(logTag);

    private CameraMVP.View view;
    private CameraMVP.Model model;

    /**
     * Set to true when the tutorial is accepted, and back to false when a picture is taken or the
     * tutorial is reopened.
     */
    private boolean tutorialAccepted = false;
    /**
     * Set only by onSaveInstanceStateNull; onPermissionsGranted reads it to decide whether to
     * start the camera fragment.
     */
    private boolean freshStart = false;
    /**
     * True from the shutter press until a failure or Next; while it is false, success and failure
     * callbacks do nothing.
     */
    private boolean takingPicture = false;

    public CameraPresenter(@NonNull CameraMVP.View view, @NonNull CameraMVP.Model model) {
        this.view = view;
        this.model = model;

        view.setPresenter(this);
        this.model.setPresenter(this);
    }

    @Override
    public void start() {
        logger.d("View created, getting permissions and applying color schema");
        view.getPermissions();
        view.applyColorSchema();
    }

    @Override
    public void onBackButtonPressed() {
        logger.d("onBackButtonPressed(), showing cancel dialog");
        view.showConfirmFlowCancellationDialog();
    }

    @Override
    public void onLanguageButtonPressed() {
        logger.d("onLanguageButtonPressed()");
        view.openLanguageSheet();
    }

    @Override
    public void onTakePicturePressed() {
        // The flag is raised before takePhoto so that a result arriving during the call is still
        // accepted; the buttons are hidden while the capture runs.
        takingPicture = true;
        view.showCameraButtons(CameraView.BUTTONS_NONE);
        view.takePhoto(false, false);
        tutorialAccepted = false;
    }

    @Override
    public void onSwapCameraPressed() {
        logger.d("Switching camera");
        view.switchCameraType();
    }

    @Override
    public void onInfoPressed() {
        logger.d("onInfoPressed(), opening tutorial for current step");
        showTutorialStep();
        tutorialAccepted = false;
    }

    @Override
    public void onTakePictureFailedExceptional() {
        // Clearing the flag inside the guard means repeated failure reports for one capture reset
        // the screen only once.
        if (takingPicture) {
            takingPicture = false;
            view.showPreviewImage();
            // Shows retake and next rather than the shutter, with both boundary boxes hidden.
            view.showCameraButtons(CameraView.BUTTONS_VERIFICATION);
            animateBoundaries(null);
            view.hideFrontFlash();
        }
    }

    @Override
    public void onTakePictureFailed() {
        logger.d("onTakePictureFailed()");
        onTakePictureFailedExceptional();
    }

    @Override
    public void onNoCameraDeviceFound() {
        logger.d("onNoCameraDeviceFound(), ending auth flow");
        view.endAuthentication(VeriffConstants.STATUS_UNABLE_TO_ACCESS_CAMERA);
    }

    @Override
    public void onSaveInstanceStateNull() {
        freshStart = true;
    }

    @Override
    public void onDialogCancelClicked() {
        logger.d("onDialogCancelClicked(), closing dialog");
        view.closeDialog();
    }

    @Override
    public void onDialogConfirmClicked() {
        logger.d("onDialogConfirmClicked(), aborting auth flow and deleting files");
        view.endAuthentication(VeriffConstants.STATUS_USER_CANCELED);
    }

    @Override
    public void onPermissionsGranted() {
        // The camera fragment is started here only on a fresh start.
        if (freshStart) {
            view.startCameraFragment();
        }
        // Runs on every grant, restored or not: buttons are wired, hidden, and the step starts
        // with its tutorial shown.
        view.initButtons();
        view.showCameraButtons(CameraView.BUTTONS_NONE);
        view.startAuthenticationFlowStep();
        view.showTutorialText();
    }

    @Override
    public void onRetakePressed(@NonNull AuthenticationFlowStep activeStep) {
        // Each file is deleted from disk and its reference is cleared in the model; false clears
        // the plain photo and true the flash photo, so the step can be captured again from
        // scratch.
        if (activeStep.getPhotoFile() != null) {
            GeneralUtil.deleteFile(activeStep.getPhotoFile());
            model.eraseActiveStepFileReference(false);
        }
        if (activeStep.getPhotoWithFlashFile() != null) {
            GeneralUtil.deleteFile(activeStep.getPhotoWithFlashFile());
            model.eraseActiveStepFileReference(true);
        }

        view.startAuthenticationFlowStep();
        view.hidePreviewImage();
        view.showCameraButtons(CameraView.BUTTONS_CAMERA);

        animateBoundaries(activeStep);
    }

    /**
     * A null step hides both box types; a portrait step shows the portrait box in its detected
     * form and hides the document box; a document step does the reverse; any other box type leaves
     * the boxes unchanged.
     */
    private void animateBoundaries(AuthenticationFlowStep activeStep) {
        if (activeStep == null) {
            view.animateDocumentCameraBoundaryBoxes(false);
            view.animatePortraitCameraBoundaryBoxes(false, false);
        } else if (activeStep.getCameraBoundariesBoxType() == BaseCameraFragment.CAMERA_BOUNDARIES_BOX_TYPE_PORTRAIT_PHOTO) {
            view.animatePortraitCameraBoundaryBoxes(true, true);
            view.animateDocumentCameraBoundaryBoxes(false);
        } else if (activeStep.getCameraBoundariesBoxType() == BaseCameraFragment.CAMERA_BOUNDARIES_BOX_TYPE_DOCUMENT) {
            view.animatePortraitCameraBoundaryBoxes(false, false);
            view.animateDocumentCameraBoundaryBoxes(true);
        }
    }

    @Override
    public void onNextPressed() {
        logger.d("onNextPressed(), trying to move to the next auth step");
        takingPicture = false;
        view.hidePreviewImage();
        // With an invalid session the preview is still hidden but the flow does not advance here.
        if (model.isUserSessionValid()) {
            model.moveToNextStep();
        }
    }

    @Override
    public void onAcceptTutorialPressed(@NonNull AuthenticationFlowStep activeStep) {
        logger.d("onAcceptTutorialPressed(), hiding tutorial");
        // Records in the model that the tutorial was shown, then swaps the tutorial for the
        // shutter and the boxes of the given step.
        model.setTutorialTextShown(true);
        view.hideTutorialText();
        view.showCameraButtons(CameraView.BUTTONS_CAMERA);
        animateBoundaries(activeStep);
        tutorialAccepted = true;
    }

    @Override
    public void onSessionExpired(@NonNull String event) {
        logger.d("onSessionExpired() from " + event + ", opening session expired error");
        view.openError(VeriffConstants.ERROR_SESSION_FINAL);
    }

    @Override
    public void onFaceDetectionListener(@NonNull ArrayList<Face> faces,
                                        @NonNull AuthenticationFlowStep activeStep) {
        // face detection is not used
    }

    @Override
    public void onCameraFlashAvailable() {
        logger.d("onCameraFlashAvailable(), using camera flash");
        // Both arguments are true here, while the no-flash path passes false for the first, so the
        // view knows whether to use the hardware flash.
        view.takePhoto(true, true);
    }

    @Override
    public void onNoCameraFlashAvailable() {
        logger.d("onNoCameraFlash available, simulating flash");
        // Without a hardware flash, the front flash overlay is shown before the capture and is
        // hidden again in onTakePictureSuccess or on failure.
        view.showFrontFlash();
        view.takePhoto(false, true);
    }

    @Override
    public void onNewLanguageSelected() {
        logger.d("onNewLanguageSelected(), refreshing view");
        // Rebuilds the screen in full, and unlike onPermissionsGranted it starts the camera
        // fragment whatever freshStart holds.
        view.createNewView();
        view.initButtons();
        view.applyColorSchema();
        view.startCameraFragment();
        view.showTutorialText();
        view.showCameraButtons(CameraView.BUTTONS_NONE);
        view.startAuthenticationFlowStep();
    }

    @Override
    public void onMovedToNextStep(@NonNull AuthenticationFlow authenticationFlow) {
        logger.d("onMovedToNextStep()");
        // A step whose tutorial has not been shown gets the tutorial with no buttons; otherwise it
        // goes straight to the shutter and its boundary boxes; in both cases the step is then
        // started.
        if (!authenticationFlow.isTutorialTextShown()) {
            logger.d("Showing tutorial, hiding buttons");
            view.showTutorialText();
            view.showCameraButtons(CameraView.BUTTONS_NONE);
        } else {
            logger.d("Hiding tutorial, showing camera buttons");

            view.hideTutorialText();
            view.showCameraButtons(CameraView.BUTTONS_CAMERA);
            animateBoundaries(authenticationFlow.getActiveStep());
        }
        logger.d("Starting new round of authentication");
        view.startAuthenticationFlowStep();
    }

    @Override
    public void onAllStepsCompleted() {
        view.openUploadView();
    }

    @Override
    public void onTakePictureSuccess(@NonNull File takenImageFile) {
        logger.d("onTakePictureSuccess()");
        // A success while no capture is in progress is ignored, so the model is not handed a stray
        // file.
        if (takingPicture) {
            view.hideFrontFlash();
            model.onFetchActiveStepAfterTakingPicture(takenImageFile);
        }
    }

    @Override
    public void onActiveFlowReceived(@NonNull AuthenticationFlow authenticationFlow,
                                     @NonNull File takenImageFile) {
        // The first file of a step becomes its photo. If the step also names a flash photo that is
        // not taken yet, the flash check starts a second capture; otherwise the retake and next
        // buttons appear.
        if (authenticationFlow.getActiveStep().getPhotoFile() == null) {
            authenticationFlow.setActiveStepPhotoFile(takenImageFile);

            view.showPreviewImage();

            if (!LangUtils.isStringEmpty(authenticationFlow.getActiveStepPhotoWithFlashFileName())
                    && authenticationFlow.getActiveStep().getPhotoWithFlashFile() == null) {
                logger.d("onTakePictureSuccess() -> successfully took a photo, we need to take a picture with flash");
                view.checkCameraFlashCapabilities();
            } else {
                logger.d("onTakePictureSuccess() -> successfully took a photo, enable main button");
                view.showCameraButtons(CameraView.BUTTONS_VERIFICATION);
                animateBoundaries(null);
            }
        } else {
            // A later file becomes the flash photo only when a flash name is set and no flash file
            // exists; any other later file is ignored and the buttons stay as they are.
            if (!LangUtils.isStringEmpty(authenticationFlow.getActiveStepPhotoWithFlashFileName())
                    && authenticationFlow.getActiveStep().getPhotoWithFlashFile() == null) {
                logger.d("onTakePictureSuccess() -> successfully took a photo with flash");
                authenticationFlow.setActiveStepPhotoWithFlashFile(takenImageFile);
                view.showCameraButtons(CameraView.BUTTONS_VERIFICATION);
                animateBoundaries(null);
            }
        }
    }

    /**
     * Hides the boxes and the buttons, so only the tutorial is visible.
     */
    private void showTutorialStep() {
        animateBoundaries(null);
        view.showTutorialText();
        view.showCameraButtons(CameraView.BUTTONS_NONE);
    }

}
