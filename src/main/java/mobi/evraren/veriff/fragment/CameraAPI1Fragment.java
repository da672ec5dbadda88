/*
 * Opens an Android Camera API 1 device, shows its preview, refocuses when the accelerometer
 * reports movement, and takes a JPEG that it writes to the app's private files and turns upright
 * by its Exif orientation. onResume and startAuthenticationFlowStep reach switchCameraSource,
 * which releases any open camera, opens the chosen one, rebuilds the preview, starts face
 * detection and schedules a first autofocus. takePhoto sets the shared flags and either shoots at
 * once with the flash on or asks for a forced focus, whose callback shoots because isTakingPhoto
 * is set. pictureCallback stores and rotates the file and reports to the listener. The camera
 * field becomes null in onPause and stopCamera, so every posted runnable checks it first.
 */
package mobi.evraren.veriff.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.camera.CameraPreview;
import mobi.evraren.veriff.camera.CameraUtil;
import mobi.evraren.veriff.data.Face;
import mobi.evraren.veriff.util.DeviceOrientation;
import mobi.evraren.veriff.util.Log;

/**
 * This class is Camera Fragment implementation of Camera API 1. This class handles the opening
 * of the camera, displays preview of the camera, takes pictures on command with or without flash.
 */
public class CameraAPI1Fragment extends BaseCameraFragment implements SensorEventListener {

    private static final Log log = Log.getInstance(CameraAPI1Fragment.class);
//region FIELDS

    // UI Elements
    private View rootView;
    /**
     * Container of the preview; switchCameraSource empties it and adds a new CameraPreview for
     * each camera it opens.
     */
    private FrameLayout previewFrame;

    // Cameras
    private Camera camera;
    /**
     * Rebuilt for every opened camera; also used to post work to the main thread's queue.
     */
    private CameraPreview cameraPreview;

    // Focus
    private SensorManager sensorManager;
    /**
     * Compared by identity in onSensorChanged, so readings from other sensors are ignored.
     */
    private Sensor accelerometer;
    /**
     * Started in onResume and stopped in onPause, always paired with the accelerometer listener.
     */
    private DeviceOrientation deviceOrientation;
    /**
     * Set by configureFocusMode; decides whether switchCameraSource schedules a first focus.
     */
    private boolean autoFocusSupported;
    /**
     * Lets the first reading seed lastX, lastY and lastZ, so its own delta is zero and cannot
     * trigger a focus.
     */
    private boolean orientationInitialized = false;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    /**
     * Starts true, so taps and motion start no focus until a completed focus clears it one second
     * later; with no autofocus that never happens.
     */
    private boolean isFocusing = true;
    /**
     * True from takePhoto until pictureCallback runs; it stops motion focus and makes
     * autoFocusCallback take the picture.
     */
    private boolean isTakingPhoto = false;
    private boolean flashEnabled = false;
    /**
     * While true, the runnables posted by focusCameraWithDelay do nothing; takePhoto resets it to
     * false.
     */
    private boolean cameraFailed = false;
    /**
     * Makes autoFocusCallback act on only one callback per focus request; cleared before each
     * autoFocus call, by takePhoto and after each picture.
     */
    private boolean focusLocked = false;

    //Listeners
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera focusedCamera) {
            // Any later callback for the same request is dropped, so one focus cannot take two
            // pictures.
            if (!focusLocked) {
                focusLocked = true;

                log.d("onAutoFocus complete");
                // isFocusing is cleared a second after focus completes, so motion or a tap can
                // start a new focus only from then on.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFocusing = false;
                    }
                }, 1000);
                if (isTakingPhoto) {
                    log.d("onAutoFocus complete -> ");
                    // Posted rather than called inside the focus callback, so takePicture runs
                    // once this callback has returned.
                    cameraPreview.post(new Runnable() {
                        @Override
                        public void run() {
                            log.d("takePicture()");
                            // The camera may be released by onPause before this runs; the forced
                            // focus on resume then takes the picture.
                            if (camera != null) {
                                camera.takePicture(shutterCallback, null, pictureCallback);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * A tap refocuses at once unless a focus is running; with force false it is also skipped while
     * a photo is in progress.
     */
    View.OnClickListener onPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isFocusing) {
                focusCameraWithDelay(0, false);
            }
        }
    };

    /**
     * Receives the JPEG bytes, stores them under activeStepPhotoFileName in the private files
     * directory, rotates them in place and reports success or failure.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            // Unlocks the focus callback for the next request.
            focusLocked = false;

            log.d("Camera.PictureCallback: onPictureTaken()");

            // private directory
            File imageFile =
                    new File(getActivity().getFilesDir(), activeStepPhotoFileName);

            FileOutputStream fileOutputStream = null;
            try {
                // Any earlier file of the same name is removed first, so the existence check below
                // reflects only this write.
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                // openFileOutput writes into the same directory that getFilesDir returns, so
                // imageFile names the file written here.
                fileOutputStream = getActivity().openFileOutput(activeStepPhotoFileName,
                        Context.MODE_PRIVATE);
                fileOutputStream.write(data);
                fileOutputStream.flush();
                // Closed before rotateImage reads it; the second close in finally has no effect on
                // a closed stream.
                fileOutputStream.close();

                // Source and target are the same file, so it is overwritten with the turned image;
                // if decoding fails the unturned JPEG stays and still counts as success.
                CameraAPI1Fragment.rotateImage(imageFile, imageFile);

            } catch (IOException e) {
                log.e("Failed to write to the photo file");
                // A partly written file is no picture, so it is removed and reported as failed.
                imageFile.delete();
                Toast.makeText(getActivity(), "Not enough space for photos", Toast.LENGTH_LONG)
                        .show();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        log.e("Failed to close the photo file");
                    }
                }
            }

            // Cleared on success and failure alike, so motion focus works again after either.
            isTakingPhoto = false;

            // Success is judged by whether the file exists; a failed write removed it.
            if (imageFile.exists()) {

                // Without a listener neither outcome is reported.
                if (listenerFragmentParent != null) {
                    if (!flashEnabled) {
                        flashEnabled = true;
                    } else if (!cameraFailed) {
                        cameraFailed = true;
                    }

                    log.d("Camera.PictureCallback: onTakePictureSuccess()");
                    // The listener gets the file in the app's private directory.
                    listenerFragmentParent.onTakePictureSuccess(imageFile);
                }
            } else {
                log.e("Camera.PictureCallback: Error creating media file, check " +
                        "storage permissions: ");
                if (listenerFragmentParent != null) {
                    listenerFragmentParent.onTakePictureFailed();
                }
            }
        }
    };

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            log.d("Camera.ShutterCallback: onShutter()");
        }
    };

//endregion FIELDS

    /**
     * Creates new Instance of the CameraAPI1Fragment
     *
     * @return the new instance
     */
    public static CameraAPI1Fragment newInstance() {
        return new CameraAPI1Fragment();
    }

    @Override
    public void turnOffFlash() {
        try {
            log.d("Turning off flash and autofocus");

            // With no open camera the NullPointerException is a RuntimeException and is caught
            // too, so this only logs.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);


        } catch (RuntimeException runtimeException) {
            log.d("Set flash to off failed", runtimeException);
        }
    }

//region FRAGMENT LIFECYCLE

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_camera, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the default camera, or null if unavailable; onResume runs afterwards, and
        // switchCameraSource releases this one and opens the camera for the active type.
        camera = getCameraInstance();
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer =
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        deviceOrientation = new DeviceOrientation(sensorManager,
                getActivity().getWindow().getWindowManager());

        cameraPreview = new CameraPreview(getActivity(), camera);
        previewFrame = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        previewFrame.addView(cameraPreview);
    }

    /**
     * Chooses FOCUS_MODE_AUTO when the camera lists it; autoFocusSupported records the result for
     * switchCameraSource.
     */
    private void configureFocusMode() {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            autoFocusSupported = true;
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            autoFocusSupported = false;
        }
        camera.setParameters(parameters);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause so the listeners stay paired;
        // updateCamera reopens the camera released in onPause.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        deviceOrientation.startListening();
        updateCamera();
    }

    @Override
    public void onPause() {
        // After this the camera field is null, which makes posted picture, focus and face
        // detection runnables skip their work.
        if (camera != null) {
            camera.stopPreview();
            // important: call release() to release the camera for use by other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).

            camera.release();

            camera = null;
        }

        deviceOrientation.stopListening();
        sensorManager.unregisterListener(this);
        super.onPause();
    }

//endregion FRAGMENT LIFECYCLE

    private void switchCameraSource(final int cameraId) {
        // Every caller passes activeCameraId, which is the id Camera.open receives below.
        log.d("switchToCameraSourceByCameraId() :: useFaceDetection -> " + useFaceDetection);

        // With an unknown id nothing changes and any open camera stays in use.
        if (cameraId != CAMERA_ID_UNKNOWN) {
            try {
                if (camera != null) {
                    // The open camera is released first, since Camera.open fails on a camera that
                    // is still held.
                    stopCamera();
                }
                previewFrame.removeAllViews();
                camera = Camera.open(activeCameraId);

                // Preview
                cameraPreview = new CameraPreview(getActivity(), camera);
                previewFrame = (FrameLayout) rootView.findViewById(R.id.camera_preview);
                previewFrame.addView(cameraPreview);
                cameraPreview.setOnClickListener(onPreviewClickListener);

                CameraUtil.setCameraDisplayOrientation(getActivity(), cameraId, camera);

                camera.startPreview();

                // Posted so face detection starts after startPreview above, which Camera API 1
                // needs before startFaceDetection.
                cameraPreview.post(new Runnable() {
                    @Override
                    public void run() {
                        if (useFaceDetection) {

                            // The camera may have been released by onPause before this runs.
                            if (camera == null) {
                                return;
                            }

                            try {
                                // Stopped first because startFaceDetection throws while detection
                                // is already running.
                                camera.stopFaceDetection();
                                camera.startFaceDetection();

                                camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                                    @Override
                                    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                                        // Each Camera.Face is copied into the app's Face type; an
                                        // empty array still delivers an empty list to the
                                        // listener.
                                        ArrayList<Face> faceList = new ArrayList<>();

                                        for (Camera.Face face : faces) {
                                            faceList.add(new Face(face.id, face.leftEye,
                                                    face.mouth, face.rect, face.rightEye,
                                                    face.score));
                                        }
                                        if (listenerFragmentParent != null) {
                                            listenerFragmentParent
                                                    .onFaceDetectionListener(faceList);
                                        }
                                    }
                                });

                            } catch (RuntimeException runtimeException) {
                                // Also reached when the camera has no face detection; the preview
                                // keeps running without face boxes.
                                log.e("Error, face detection error: ", runtimeException);
                            }
                        }

                    }
                });

                configureFocusMode();

                if (autoFocusSupported) {
                    // force is true, so this focus runs even while isTakingPhoto is set, and its
                    // callback then takes the pending picture.
                    focusCameraWithDelay(600, true);
                }

            } catch (RuntimeException e) {
                // If the open fails, the camera field stays null, so later null checks skip it.
                log.e("Error, camera not found..", e);
            }
        }
    }

    /**
     * Releases the device and sets the field to null; safe to call with no open camera, which it
     * leaves untouched.
     */
    private void stopCamera() {
        log.d("stopCamera");
        if (camera != null) {
            // Call stopPreview() to stop updating the preview surface
            camera.stopPreview();
            // Clear any preview callback
            camera.setPreviewCallback(null);

            // Important: Call release() to release the camera for use by other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).

            camera.release();
            camera = null;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance() {
        // Camera.open without an id opens the first back-facing camera and returns null when there
        // is none; an exception, for example when in use, also yields null.
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Finds ID of the back facing camera
     *
     * @return Camera ID, or CAMERA_ID_UNKNOWN if no back camera found
     */
    private int findBackCameraId() {
        // Returns the lowest index facing back; with zero cameras the loop never runs and
        // CAMERA_ID_UNKNOWN is returned.
        int cameraId = CAMERA_ID_UNKNOWN;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check if one facing back
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                log.d("Back facing camera found");
                break;
            }
        }
        return cameraId;
    }

    /**
     * Finds ID of the front facing camera
     *
     * @return Camera ID, or CAMERA_ID_UNKNOWN if no front camera found
     */
    private int findFrontCameraId() {
        // Returns the lowest index facing front, or CAMERA_ID_UNKNOWN when none faces front.
        int cameraId = CAMERA_ID_UNKNOWN;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                log.d("Front facing camera found");
                break;
            }
        }
        return cameraId;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == accelerometer) {

            // The last values are not updated during a photo, so the first reading afterwards is
            // compared with the last one before it.
            if (isTakingPhoto) {
                return;
            }

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            if (!orientationInitialized) {
                lastX = x;
                lastY = y;
                lastZ = z;
                orientationInitialized = true;
            }

            // Example: lastX 0.1 and x 0.8 give deltaX 0.7, above 0.5, so a focus is scheduled in
            // 600 ms; the first call sets isFocusing, so the Y and Z checks of the same event add
            // none.
            float deltaX = Math.abs(lastX - x);
            float deltaY = Math.abs(lastY - y);
            float deltaZ = Math.abs(lastZ - z);

            if (deltaX > 0.5) {
                if (!isFocusing) {
                    focusCameraWithDelay(600, false);
                }
            }

            if (deltaY > 0.5) {
                if (!isFocusing) {
                    focusCameraWithDelay(600, false);
                }
            }

            if (deltaZ > 0.5) {
                if (!isFocusing) {
                    focusCameraWithDelay(600, false);
                }
            }

            // Stored on every event, so each delta measures change between consecutive readings
            // and slow drift never crosses 0.5.
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes need no action.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Waits for a given amount of time and then calls autofocus on our camera
     *
     * @param delayInMillis number of milliseconds to wait
     * @param force         focus even while a photo is being taken
     */
    private void focusCameraWithDelay(int delayInMillis, final boolean force)
            throws RuntimeException {

        log.d("focusCameraWithDelay -> isFocusing: " + isFocusing + " | isTakingPhoto: " +
                isTakingPhoto);

        // Set now rather than when the runnable runs, so triggers arriving during the delay are
        // ignored.
        isFocusing = true;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once an autofocus has thrown, no further focus runs until takePhoto resets the
                // flag.
                if (!cameraFailed) {
                    // Runs only with an open camera, and during a photo only when forced.
                    if ((camera != null && !isTakingPhoto)
                            || (camera != null && force)) {

                        try {
                            // Unlocked for this request, so its callback is taken once.
                            focusLocked = false;
                            camera.autoFocus(autoFocusCallback);
                        } catch (RuntimeException e) {
                            log.e("focusCameraWithDelay -> camera.autoFocus(autoFocusCallback) "
                                    + "- Known Samsung issue", e);
                            // Set before updateCamera, so the forced focus that switchCameraSource
                            // schedules finds it true and does nothing; the listener is then told
                            // the photo failed.
                            cameraFailed = true;
                            // Try resetting the camera!
                            updateCamera();
                            listenerFragmentParent.onTakePictureFailedExceptional();
                        }
                    }
                }
            }
        }, delayInMillis);
    }

    /**
     * Opens the camera that matches the active camera type
     */
    @Override
    protected void updateCamera() {
        // An unknown id makes switchCameraSource do nothing, leaving any open camera in use while
        // activeCameraId holds CAMERA_ID_UNKNOWN.
        if (activeCameraType == CAMERA_TYPE_FRONT) {
            activeCameraId = findFrontCameraId();
            switchCameraSource(activeCameraId);
        } else {
            activeCameraId = findBackCameraId();
            switchCameraSource(activeCameraId);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void requestCameraPermission() {
        // Asks for the camera permission with request code 1.
        FragmentCompat
                .requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    }

    /**
     * Method used to set the configurations for this step in the Authentication flow
     *
     * @param defaultCameraType     The default "global" camera type used:
     *                              CAMERA_TYPE_FRONT or CAMERA_TYPE_BACK
     * @param useFaceDetectionBoxes if set to true, the camera preview shows face detection boxes
     */
    @Override
    public void startAuthenticationFlowStep(@CameraType int defaultCameraType,
            boolean useFaceDetectionBoxes) {

        // Stored before the permission check, so it also applies to cameras opened later through
        // onResume.
        useFaceDetection = useFaceDetectionBoxes;

        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // No camera is opened on this call while the permission is missing.
            requestCameraPermission();
            return;
        }

        // Example: front requested but no front camera, back present; the first three branches
        // fail and the last opens the back camera with activeCameraType set to back.
        int frontCameraId = findFrontCameraId();
        int backCameraId = findBackCameraId();

        if (defaultCameraType == BaseCameraFragment.CAMERA_TYPE_FRONT
                && frontCameraId != CAMERA_ID_UNKNOWN) {
            activeCameraId = frontCameraId;
            activeCameraType = CAMERA_TYPE_FRONT;
            switchCameraSource(activeCameraId);
        } else if (defaultCameraType == BaseCameraFragment.CAMERA_TYPE_BACK
                && backCameraId != CAMERA_ID_UNKNOWN) {
            activeCameraId = backCameraId;
            activeCameraType = CAMERA_TYPE_BACK;
            switchCameraSource(activeCameraId);
        } else if (findBackCameraId() == CAMERA_ID_UNKNOWN
                && findFrontCameraId() == CAMERA_ID_UNKNOWN) {

            if (listenerFragmentParent != null) {
                listenerFragmentParent.onNoCameraDeviceFound();
            }
        } else if (backCameraId != CAMERA_ID_UNKNOWN) {
            activeCameraId = backCameraId;
            activeCameraType = CAMERA_TYPE_BACK;
            switchCameraSource(activeCameraId);
        }
    }

    @Override
    public boolean isFrontCameraSupported() {
        return findFrontCameraId() != CAMERA_ID_UNKNOWN;
    }

    /**
     * Used to take picture and store it in local directory. The flash is used when requested
     * and supported by the active camera.
     */
    @Override
    public void takePhoto(boolean useFlash, @NonNull String activeStepPhotoFileName) {

        // Stored for pictureCallback, which names the file with it.
        this.activeStepPhotoFileName = activeStepPhotoFileName;
        this.useFlash = useFlash;
        // Blocks motion and tap focus during the photo, unlocks the focus callback, and clears any
        // earlier autofocus failure so focusing works again.
        isFocusing = true;
        isTakingPhoto = true;
        focusLocked = false;
        flashEnabled = useFlash;
        cameraFailed = false;

        try {
            // The preview is stopped and restarted around the parameter change; this path shoots
            // without autofocus.
            if (useFlash && hasCurrentCameraFlashCapability()) {
                try {
                    camera.stopPreview();
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    log.d("takePhoto() -> flash enabled");
                    cameraPreview.post(new Runnable() {
                        @Override
                        public void run() {
                            if (camera != null) {
                                camera.takePicture(shutterCallback, null, pictureCallback);
                            }
                        }
                    });
                } catch (RuntimeException runtimeException) {
                    log.e("takePhoto() -> flash error: ", runtimeException);
                    // Retried without flash, which runs the flag setup again and takes the
                    // simulated-flash path.
                    takePhoto(false, activeStepPhotoFileName);
                }

            } else {
                // Taken when no flash is requested or the active camera has no controllable flash.
                takePictureWithSimulatedFlash();
            }
        } catch (RuntimeException exception) {
            log.e("takePhoto()", exception);
            // Retried once without flash; a failure without flash, such as no open camera, goes
            // to the listener.
            if (useFlash) {
                // The retry passes false, so a second failure goes to the listener rather than
                // looping.
                takePhoto(false, activeStepPhotoFileName);
            } else if (listenerFragmentParent != null) {
                listenerFragmentParent.onTakePictureFailedExceptional();
            }
        }

    }

    /**
     * Where auto focus is listed, forces an immediate focus and lets autoFocusCallback shoot,
     * since takePhoto has set isTakingPhoto; otherwise shoots at once. With no open camera
     * getParameters throws, and takePhoto's catch handles it.
     */
    public void takePictureWithSimulatedFlash() {

        log.d("takePicture() with simulated flash");


        List<String> supportedFocusModes = camera.getParameters()
                .getSupportedFocusModes();
        // getSupportedFocusModes may return null, which counts as no auto focus.
        if (supportedFocusModes != null
                && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusCameraWithDelay(0, true);
        } else {

            if (camera != null) {
                camera.startPreview();
                camera.takePicture(shutterCallback, null, pictureCallback);
            }

        }
    }

    /**
     * Method used to check whether the selected camera is capable to control its flash
     *
     * @return true if the active camera has a controllable flash, false otherwise
     */
    @Override
    public boolean hasCurrentCameraFlashCapability() {
        // Needs an open camera, the system flash feature, a current flash mode, and supported
        // modes other than just off. Example: ["off"] gives false, ["off", "on"] gives true.
        if (camera == null) {
            return false;
        }
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return false;
        }


        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getFlashMode() == null) {
            return false;
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null
                || supportedFlashModes.isEmpty()
                || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(
                Camera.Parameters.FLASH_MODE_OFF))) {
            return false;
        }

        return true;
    }

    /**
     * Rotates an image according to its Exif orientation and stores it as JPEG to the given file
     */
    public static boolean rotateImage(File source, File target) {
        FileOutputStream fileOutputStream = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);

            // Try to get the Exif Orientation information
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            // If Exif cannot be read, orientation stays UNDEFINED, no matrix is made and the image
            // is stored unturned.
            try {
                ExifInterface exifInterface = new ExifInterface(source.getAbsolutePath());
                orientation =
                        exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException exception) {
                log.d("scaleImage(): IOException occurred when trying to get the Exif " +
                        "interface from " + source.getAbsolutePath() + ". " +
                        exception.getMessage());
            }

            BitmapFactory.Options o = new BitmapFactory.Options();

            // Returns null for data that cannot be decoded, and the method then returns false
            // without touching the target.
            Bitmap sourceImage = BitmapFactory.decodeFile(source.getAbsolutePath(), o);

            if (sourceImage != null) {
                // Sets a matrix that helps to compenstate the orientation
                Matrix matrix = createOrientationMatrix(orientation);

                try {
                    // Works when source and target are the same file because the bitmap is fully
                    // decoded before this stream truncates it.
                    fileOutputStream = new FileOutputStream(target);

                    if (matrix == null) {
                        // The image is re-encoded at JPEG quality 75 in both branches, even when
                        // no turn is needed.
                        sourceImage.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                        sourceImage.recycle();
                    } else {
                        // The transformed copy is made before the source is recycled; filter true
                        // smooths the resampled pixels.
                        Bitmap temp = Bitmap
                                .createBitmap(sourceImage, 0, 0, sourceImage.getWidth(),
                                        sourceImage.getHeight(), matrix, true);
                        sourceImage.recycle();

                        temp.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                        temp.recycle();
                    }
                    // The finally block closes the stream after this return.
                    return true;
                } catch (FileNotFoundException e) {
                    log.d("scaleImage(): FileNotFoundException occurred with message "
                            + e.getMessage());
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    log.d("scaleImage(): IOException occurred when trying to close the " +
                            "output stream");
                }
            }
        }
    }

    /**
     * Maps an Exif orientation to the transform that turns the image upright; NORMAL, UNDEFINED
     * and any unknown value give null, meaning no transform.
     */
    private static Matrix createOrientationMatrix(int orientation) {
        Matrix matrix;
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix = new Matrix();
                // A scale of -1 on x mirrors the image left to right.
                matrix.setScale(-1, 1);
                return matrix;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix = new Matrix();
                matrix.setRotate(180);
                return matrix;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix = new Matrix();
                // Rotating 180 degrees and then mirroring horizontally amounts to a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                return matrix;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix = new Matrix();
                // Rotation by 90 followed by a horizontal mirror undoes a transposed image.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                return matrix;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix = new Matrix();
                matrix.setRotate(90);
                return matrix;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix = new Matrix();
                // Rotation by -90 followed by a horizontal mirror undoes a transversed image.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                return matrix;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix = new Matrix();
                matrix.setRotate(-90);
                return matrix;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return null;
        }
    }
}
