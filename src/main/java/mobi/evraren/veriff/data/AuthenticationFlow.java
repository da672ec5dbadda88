/*
 * Tracks a verification flow as an ordered list of steps and which one is active. The active step
 * starts as the first one and moves forward only through moveToNextStep. The photo file names for
 * the active step are built from a session id taken from the creation time.
 */
package mobi.evraren.veriff.data;

import java.io.File;
import java.util.LinkedList;

public class AuthenticationFlow {

    //flow data
    private LinkedList<AuthenticationFlowStep> steps;
    private String localSessionId;
    private boolean isTutorialTextShown;
    private AuthenticationFlowStep activeAuthenticationFlowStep;

    public AuthenticationFlow(LinkedList<AuthenticationFlowStep> steps) {
        // Milliseconds since the epoch as text, so two flows created in the same millisecond get
        // the same id.
        localSessionId = String.valueOf(System.currentTimeMillis());
        this.steps = steps;
        if (!steps.isEmpty()) {
            activeAuthenticationFlowStep = steps.get(0);
        } else {
            // With no steps there is no active step, so the photo name and photo file methods
            // below would fail on null.
            activeAuthenticationFlowStep = null;
        }
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public boolean isEmpty() {
        return steps.size() == 0;
    }

    /**
     * Gets flow to the next step
     *
     * @return true, if the flow moved to a next step
     */
    public boolean moveToNextStep() {
        for (int i = 0; i < steps.size(); i++) {
            // The active step is found by identity (==), not equals. Once the last step is active
            // nothing matches, so with three steps and the third active the method returns false
            // and the active step stays the same.
            if (activeAuthenticationFlowStep == steps.get(i) && steps.size() > i + 1) {
                activeAuthenticationFlowStep = steps.get(i + 1);
                // A new step starts with its tutorial text marked as not shown.
                setTutorialTextShown(false);
                return true;
            }
        }

        return false;
    }

    public AuthenticationFlowStep getActiveStep() {
        return activeAuthenticationFlowStep;
    }

    public String getActiveStepPhotoFileName() {
        // Gives "<sessionId>_<photoContext>", so the same step in the same flow always gets the
        // same name.
        return getLocalSessionId() + "_" + activeAuthenticationFlowStep.getPhotoContext();
    }

    public String getActiveStepPhotoWithFlashFileName() {
        return getLocalSessionId() + "_" + activeAuthenticationFlowStep.getPhotoWithFlashContext();
    }

    public void setActiveStepPhotoFile(File photoFile) {
        activeAuthenticationFlowStep.setPhotoFile(photoFile);
    }

    public void setActiveStepPhotoWithFlashFile(File photoWithFlashFile) {
        activeAuthenticationFlowStep.setPhotoWithFlashFile(photoWithFlashFile);
    }

    public boolean isTutorialTextShown() {
        return isTutorialTextShown;
    }

    public void setTutorialTextShown(boolean tutorialTextShown) {
        isTutorialTextShown = tutorialTextShown;
    }

    public LinkedList<AuthenticationFlowStep> getSteps() {
        // Returns the flow's own list, so changes to it affect moveToNextStep.
        return steps;
    }

}
