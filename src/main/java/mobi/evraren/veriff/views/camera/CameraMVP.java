package mobi.evraren.veriff.views.camera;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.Face;
import mobi.evraren.veriff.mvp.BaseModel;
import mobi.evraren.veriff.mvp.BasePresenter;
import mobi.evraren.veriff.mvp.BaseView;

/**
 * Holds the View, Presenter and Model contracts for the camera screen.
 */
public class CameraMVP {

    /**
     * Implemented by CameraActivity; the presenter drives all screen changes through these calls.
     */
    public interface View extends BaseView<CameraMVP.Presenter> {
        /**
         * Sets up a new camera MVP view.
         */
        void createNewView();

        /**
         * Opens the upload view
         */
        void openUploadView();

        /**
         * Prompts user for confirmation to cancel. Upon confirmation,
         * execute user interface cancellation logic.
         */
        void showConfirmFlowCancellationDialog();

        /**
         * Switches between front and back cameras.
         */
        void switchCameraType();

        /**
         * Take a picture.
         */
        void takePhoto(boolean useFlash, boolean flashPhoto);

        /**
         * Registers with OS for permission to use a camera
         */
        void getPermissions();

        /**
         * Displays inline information / text / tutorial
         * on how to capture visual data.
         */
        void showTutorialText();

        /**
         * Hide the tutorial text.
         */
        void hideTutorialText();

        /**
         * Starts the preview of the camera app and
         * activates capture of the data by subclasses.
         */
        void startCameraFragment();

        /**
         * Initialises camera buttons.
         */
        void initButtons();

        /**
         * Show camera buttons
         */
        void showCameraButtons(int state);

        /**
         * Starts the active authentication flow step.
         */
        void startAuthenticationFlowStep();

        /**
         * Quit activity with error code attached.
         *
         * @param errorCode
         */
        void openError(int errorCode);

        /**
         * Show the photo that was taken.
         */
        void showPreviewImage();

        /**
         * Hide the photo that was taken.
         */
        void hidePreviewImage();

        /**
         * Animates the portrait camera boundary boxes (visually)
         *
         * @param animate
         */
        void animatePortraitCameraBoundaryBoxes(boolean animate, boolean success);

        /**
         * Animates the document camera boundary boxes (visually)
         *
         * @param animate
         */
        void animateDocumentCameraBoundaryBoxes(boolean animate);

        /**
         * Checks if a camera has flash, used for incorporating front flash.
         */
        void checkCameraFlashCapabilities();

        /**
         * Shows front flash view to simulate a flash effect when taking a portrait
         */
        void showFrontFlash();

        /**
         * Hides front flash view
         */
        void hideFrontFlash();

        /**
         * Apply color schema to activity
         */
        void applyColorSchema();

        /**
         * Launch language selector
         */
        void openLanguageSheet();

        /**
         * Show img background when faces are found
         */
        void showFaceDetected(boolean detected);

        /**
         * Close dialogs
         */
        void closeDialog();

        /**
         * @param status only cancelled and complete, failed is the error view
         */
        void endAuthentication(int status);
    }

    /**
     * Receives view and model events; the activity forwards camera fragment callbacks here.
     */
    public interface Presenter extends BasePresenter {

        /**
         * Called when language selector closes and a new language is recognised.
         */
        void onNewLanguageSelected();

        /**
         * Called when faces are detected.
         */
        void onFaceDetectionListener(@NonNull ArrayList<Face> faces, @NonNull AuthenticationFlowStep activeStep);

        /**
         * Called when device back button is pressed.
         */
        void onBackButtonPressed();

        /**
         * Called when session is expired.
         */
        void onSessionExpired(@NonNull String reason);

        /**
         * Called when bundle is null when Activity is created
         */
        void onSaveInstanceStateNull();

        /**
         * Called when take picture button is pressed in CameraAPI1Fragment fragment
         */
        void onTakePicturePressed();

        /**
         * Called when next button is pressed in CameraAPI1Fragment fragment
         */
        void onNextPressed();

        /**
         * Called when permissions to use camera are granted
         */
        void onPermissionsGranted();

        /**
         * Called when retake button is pressed in CameraAPI1Fragment fragment
         */
        void onRetakePressed(@NonNull AuthenticationFlowStep step);

        /**
         * Called when swap camera button is pressed in CameraAPI1Fragment fragment
         */
        void onSwapCameraPressed();

        /**
         * Called when picture is taken.
         *
         * @param photo preview of taken picture.
         */
        void onTakePictureSuccess(@NonNull File photo);

        /**
         * Called when picture failed to be taken.
         */
        void onTakePictureFailed();

        /**
         * Called when using the CameraAPI1Fragment Fragment and when the error happens with no camera device
         * available.
         */
        void onNoCameraDeviceFound();

        /**
         * Called when user initiates taking a picture fails.
         */
        void onTakePictureFailedExceptional();

        /**
         * Called when tutorial is accepted.
         *
         * @param step
         */
        void onAcceptTutorialPressed(@NonNull AuthenticationFlowStep step);

        /**
         * Called when language button is pressed.
         */
        void onLanguageButtonPressed();

        /**
         * Called when flash is available
         */
        void onCameraFlashAvailable();

        /**
         * Called when flash is not available
         */
        void onNoCameraFlashAvailable();

        /**
         * Called when moved to a next step.
         */
        void onMovedToNextStep(@NonNull AuthenticationFlow activeAuthenticationFlow);

        /**
         * Called when all steps are completed.
         */
        void onAllStepsCompleted();

        /**
         * Called when dialog cancellation btn is pressed.
         */
        void onDialogCancelClicked();

        /**
         * Called when dialog confirmation btn is pressed.
         */
        void onDialogConfirmClicked();

        /**
         * Called when info button clicked
         */
        void onInfoPressed();

        /**
         * Called when active authentication flow is restored.
         */
        void onActiveFlowReceived(@NonNull AuthenticationFlow authenticationFlow, @NonNull File previewImage);
    }

    /**
     * Works on the active authentication flow that the Singleton keeps.
     */
    public interface Model extends BaseModel<CameraMVP.Presenter> {

        /**
         * Erases the active image file references (required after device rotation).
         */
        void eraseActiveStepFileReference(boolean withFlash);

        /**
         * Sets tutorial text as being shown.
         */
        void setTutorialTextShown(boolean shown);

        /**
         * Checks if user session is valid and reports an expired session to the presenter
         */
        boolean isUserSessionValid();

        /**
         * Move to a next step.
         */
        void moveToNextStep();

        /**
         * Fetches the data of active step after taking a picture.
         */
        void onFetchActiveStepAfterTakingPicture(@NonNull File photoFile);
    }
}
