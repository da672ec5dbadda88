// Stand-in for the outside video SDK type of this name: a camera video source that knows which
// camera (front or back) it uses. No frames are captured.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer implements VideoCapturer {

    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    private final CameraSource cameraSource;

    /**
     * The context goes unused here; the video SDK's capturer uses it to reach the camera.
     */
    public CameraCapturer(Context context, CameraSource cameraSource) {
        if (cameraSource == null) {
            throw new IllegalArgumentException("cameraSource must not be null");
        }
        this.cameraSource = cameraSource;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }
}
