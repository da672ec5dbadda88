/*
 * Enumerates the capture steps of the authentication flow; each constant fixes which camera to
 * prefer, the context labels for its plain and flash photos, its tutorial text, image and title
 * resources, whether face detection runs, the boundary box type and whether the front-camera
 * button is enabled. Alongside this fixed configuration, each constant holds two mutable File
 * slots for the photos taken in that step. Enum constants exist once per process, so a file set on
 * a step is seen by every piece of code that reads that constant until it is set again.
 */
package mobi.evraren.veriff.data;

import java.io.File;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.fragment.BaseCameraFragment;

public enum AuthenticationFlowStep {

    /**
     * The portrait-with-document and portrait-with-passport steps pass identical arguments, so
     * they differ only by which constant is used.
     */
    TAKE_PORTRAIT_WITH_DOCUMENT(BaseCameraFragment.CAMERA_TYPE_FRONT, "document-and-face-pre", "document-and-face", R.string.hint_portrait_doc, R.drawable.ic_instruction_face_id, true, BaseCameraFragment.CAMERA_BOUNDARIES_BOX_TYPE_PORTRAIT_PHOTO, true, R.string.hint_portrait_doc_title),
    TAKE_PORTRAIT_WITH_PASSPORT(BaseCameraFragment.CAMERA_TYPE_FRONT, "document-and-face-pre", "document-and-face", R.string.hint_portrait_doc, R.drawable.ic_instruction_face_id, true, BaseCameraFragment.CAMERA_BOUNDARIES_BOX_TYPE_PORTRAIT_PHOTO, true, R.string.hint_portrait_doc_title),
    TAKE_PORTRAIT(BaseCameraFragment.CAMERA_TYPE_FRONT, "face-pre", "face", R.string.hint_portrait, R.drawable.ic_instruction_face, true, BaseCameraFragment.CAMERA_BOUNDARIES_BOX_TYPE_PORTRAIT_PHOTO, true, R.string.hint_portrait_title),
    /**
     * Both document steps use the back camera, skip face detection, draw the document box and
     * disable the front-camera button, unlike the three portrait steps.
     */
    TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE(BaseCameraFragment.CAMERA_TYPE_BACK, "document-front-pre", "document-front", R.string.hint_doc_front, R.drawable.ic_instruction_doc_front, false, BaseCameraFragment.CAMERA_BOUNDARIES_BOX_TYPE_DOCUMENT, false, R.string.hint_doc_front_title),
    TAKE_PHOTO_OF_DOCUMENT_BACK_SIDE(BaseCameraFragment.CAMERA_TYPE_BACK, "document-back-pre", "document-back", R.string.hint_doc_back, R.drawable.ic_instruction_doc_back, false, BaseCameraFragment.CAMERA_BOUNDARIES_BOX_TYPE_DOCUMENT, false, R.string.hint_doc_back_title);

    private final int preferredCameraType;

    private final String photoContext;
    private final String photoWithFlashContext;

    /**
     * Mutable state on a shared enum constant: these stay null until setPhotoFile or
     * setPhotoWithFlashFile is called, and only those setters change them.
     */
    private File photoFile;
    private File photoWithFlashFile;

    private int tutorialTextStringId;
    private final int tutorialImageResourceId;

    private boolean useFaceDetection;
    private int cameraBoundariesBoxType;
    private boolean isFrontCameraBtnEnabled;
    private final int title;

    /**
     * Arguments are positional, so each constant above must list them in exactly this order;
     * swapping two int resource ids would compile but show the wrong text or image.
     */
    AuthenticationFlowStep(final int preferredCameraType, String photoContext, String photoWithFlashContext, int tutorialTextStringId, int tutorialImageResourceId, boolean useFaceDetection, int cameraBoundariesBoxType, boolean isFrontCameraBtnEnabled, int title) {
        this.preferredCameraType = preferredCameraType;
        this.photoContext = photoContext;
        this.photoWithFlashContext = photoWithFlashContext;

        this.photoFile = null;
        this.photoWithFlashFile = null;

        this.tutorialTextStringId = tutorialTextStringId;
        this.tutorialImageResourceId = tutorialImageResourceId;

        this.useFaceDetection = useFaceDetection;
        this.cameraBoundariesBoxType = cameraBoundariesBoxType;

        this.isFrontCameraBtnEnabled = isFrontCameraBtnEnabled;

        this.title = title;
    }

    public int getPreferredCameraType() {
        return preferredCameraType;
    }

    public String getPhotoContext() {
        return photoContext;
    }

    public File getPhotoFile() {
        return photoFile;
    }

    public void setPhotoFile(File photoFile) {
        this.photoFile = photoFile;
    }

    public int getTutorialTextStringId() {
        return tutorialTextStringId;
    }

    public File getPhotoWithFlashFile() {
        return photoWithFlashFile;
    }

    public void setPhotoWithFlashFile(File photoWithFlashFile) {
        this.photoWithFlashFile = photoWithFlashFile;
    }

    public String getPhotoWithFlashContext() {
        return photoWithFlashContext;
    }

    public boolean isUseFaceDetection() {
        return useFaceDetection;
    }

    public int getCameraBoundariesBoxType() {
        return cameraBoundariesBoxType;
    }

    public boolean isFrontCameraBtnEnabled() {
        return isFrontCameraBtnEnabled;
    }

    public int getTitle() {
        return title;
    }

    public int getTutorialImageResourceId() {
        return tutorialImageResourceId;
    }
}
