package mobi.evraren.veriff.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import mobi.evraren.veriff.data.Face;

/**
 * Class is abstract Camera fragment definition.
 */
public abstract class BaseCameraFragment extends BaseFragment {

    // Values for camera types
    @CameraType
    protected int activeCameraType = CAMERA_TYPE_BACK; // Default camera type is back camera
    /**
     * Only these two values are valid for activeCameraType; switchCameraType toggles between them.
     */
    public static final int CAMERA_TYPE_BACK = 0; // Back Camera Facing
    public static final int CAMERA_TYPE_FRONT = 1; // Front Camera Facing

    // Values for camera boxe types
    public static final int CAMERA_BOUNDARIES_BOX_TYPE_PORTRAIT_PHOTO = 10;
    /**
     * Box types start at 10 so they never collide with the camera type values 0 and 1.
     */
    public static final int CAMERA_BOUNDARIES_BOX_TYPE_DOCUMENT = 11;

    // Camera id used when no camera was found
    public static final int CAMERA_ID_UNKNOWN = -1;

    /**
     * Source retention only: the check is a lint aid and nothing is enforced at runtime.
     */
    @IntDef({CAMERA_TYPE_BACK, CAMERA_TYPE_FRONT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraType {

    }

    @IntDef({CAMERA_BOUNDARIES_BOX_TYPE_PORTRAIT_PHOTO, CAMERA_BOUNDARIES_BOX_TYPE_DOCUMENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraBoundariesBoxType {

    }

    /**
     * The host Activity must implement this; onAttachToContext throws if it does not.
     */
    public interface CameraFragmentListener {
        void onFaceDetectionListener(ArrayList<Face> faces);

        void onTakePictureSuccess(File file);

        void onTakePictureFailed();

        void onTakePictureFailedExceptional();

        void onNoCameraDeviceFound();
    }

    // Camera id
    protected int activeCameraId = CAMERA_ID_UNKNOWN;
    // Parent Listener used for notifying of camera events
    protected CameraFragmentListener listenerFragmentParent;
    /**
     * Read by subclasses when the preview starts; set before the camera is opened.
     */
    protected boolean useFaceDetection;
    protected boolean useFlash;
    /**
     * Name of the file in the app's private files directory that the next picture is written to.
     */
    protected String activeStepPhotoFileName;

    /**
     * On API 23 and later only this overload delivers the Context, so it does the listener lookup
     * there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated on API 23 but still needed for pre API 23
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later both onAttach overloads may run; the version check keeps the
        // listener lookup to one call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
        try {
            // Failing fast here means later callbacks can assume the parent implements the
            // listener.
            listenerFragmentParent = (CameraFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must"
                    + " implement BaseCameraFragment.CameraFragmentListener");
        }
    }

    /**
     * Switches camera type and updates the camera object
     */
    public void switchCameraType() {
        // Any value other than back is treated as front, so an unexpected value turns into back.
        if (activeCameraType == CAMERA_TYPE_BACK) {
            activeCameraType = CAMERA_TYPE_FRONT;
            updateCamera();
        } else {
            activeCameraType = CAMERA_TYPE_BACK;
            updateCamera();
        }
    }

    /**
     * Opens the camera that matches the active camera type
     */
    protected abstract void updateCamera();

    /**
     * Method used to set the configurations for this step in the Authentication flow
     *
     * @param defaultCameraType     The default "global" camera type used:
     *                              CAMERA_TYPE_FRONT or CAMERA_TYPE_BACK
     * @param useFaceDetectionBoxes if set to true, the camera preview shows face detection boxes
     */
    public abstract void startAuthenticationFlowStep(@CameraType int defaultCameraType,
            boolean useFaceDetectionBoxes);

    /**
     * Method used to check whether the selected camera is capable to control its flash
     *
     * @return true if the active camera has a controllable flash, false otherwise
     */
    public abstract boolean hasCurrentCameraFlashCapability();

    /**
     * Used to take picture and store it in local directory.
     *
     * @param useFlash                Should the picture be taken using a flash.
     * @param activeStepPhotoFileName The name with which the file shall be stored in the application
     */
    public abstract void takePhoto(boolean useFlash, @NonNull String activeStepPhotoFileName);

    /**
     * Method used to check whether the current device has a front facing camera
     *
     * @return true if the device has a front camera, false otherwise
     */
    public abstract boolean isFrontCameraSupported();

    /**
     * Turns off an active flash
     */
    public abstract void turnOffFlash();

}
