/*
 * Gives the camera presenter access to the active authentication flow held by the shared
 * Singleton, and reports outcomes back through presenter callbacks. setPresenter must be called
 * before any method that reports to the presenter.
 */
package mobi.evraren.veriff.views.camera;

import android.support.annotation.NonNull;

import java.io.File;

import mobi.evraren.veriff.model.Singleton;

public class CameraModel implements CameraMVP.Model {

    private CameraMVP.Presenter presenter;
    private Singleton singleton;

    public CameraModel(@NonNull Singleton singleton) {
        this.singleton = singleton;
    }

    @Override
    public void setPresenter(@NonNull CameraMVP.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void eraseActiveStepFileReference(boolean withFlash) {
        // The flag picks which of the step's two photo references is cleared, the one with flash
        // or the one without.
        if (withFlash) {
            singleton.getActiveAuthenticationFlow().getActiveStep().setPhotoWithFlashFile(null);
        } else {
            singleton.getActiveAuthenticationFlow().getActiveStep().setPhotoFile(null);
        }
    }

    @Override
    public void setTutorialTextShown(boolean shown) {
        singleton.getActiveAuthenticationFlow().setTutorialTextShown(true);
    }

    /**
     * Reports to the presenter when the session is invalid, and returns whether it is valid.
     */
    @Override
    public boolean isUserSessionValid() {
        if (!singleton.isValidSession()) {
            presenter.onSessionExpired("isUserSessionValid()");
            return false;
        }
        return true;
    }

    @Override
    public void moveToNextStep() {
        // The flow's moveToNextStep returns true when it advanced, and the presenter gets the
        // updated flow. A false result is treated as all steps completed.
        if (singleton.getActiveAuthenticationFlow().moveToNextStep()) {
            presenter.onMovedToNextStep(singleton.getActiveAuthenticationFlow());
        } else {
            presenter.onAllStepsCompleted();
        }
    }

    @Override
    public void onFetchActiveStepAfterTakingPicture(File photoFile) {
        // Both the flow and its active step must exist. Otherwise the session is reported as
        // expired and the photo is not passed on.
        if (singleton.getActiveAuthenticationFlow() != null && singleton.getActiveAuthenticationFlow().getActiveStep() != null) {
            presenter.onActiveFlowReceived(singleton.getActiveAuthenticationFlow(), photoFile);
        } else {
            presenter.onSessionExpired("onFetchActiveStepAfterTakingPicture()");
        }
    }
}
