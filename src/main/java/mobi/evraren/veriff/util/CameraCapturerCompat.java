package mobi.evraren.veriff.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

/**
 * Wraps the Twilio camera capturer, so the video call screen depends only on this class for the
 * capturer it hands to its local video track and for the camera it mirrors.
 */
public class CameraCapturerCompat {

    private final CameraCapturer cameraCapturer;

    public CameraCapturerCompat(@NonNull Context context, @NonNull CameraCapturer.CameraSource cameraSource) {
        // Created once per wrapper, so every getVideoCapturer call returns this instance.
        cameraCapturer = new CameraCapturer(context, cameraSource);
    }

    /**
     * The same capturer is returned on every call, so a track recreated in onResume keeps using
     * the camera chosen at construction.
     */
    @NonNull
    public VideoCapturer getVideoCapturer() {
        return cameraCapturer;
    }

    public CameraCapturer.CameraSource getCameraSource() {
        // Read from the capturer rather than from the constructor argument, so it reports the
        // capturer's current source.
        return cameraCapturer.getCameraSource();
    }
}
