/*
 * Rotates a camera's preview to match the current screen rotation and sets the rotation recorded
 * for captured pictures. The camera's mounting orientation and facing are combined with the
 * display rotation in degrees, and the front camera is mirrored for the preview.
 */
package mobi.evraren.veriff.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import mobi.evraren.veriff.util.Log;

public class CameraUtil {
    private static final Log logger = Log.getInstance(CameraUtil.class);

    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Turns the display rotation constant into degrees; any other value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        Camera.Parameters params = camera.getParameters();

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            logger.d("setCameraDisplayOrientation: CAMERA_FACING_FRONT");
            // Front camera example: mounted at 270 with the screen at 0, (270 + 0) % 360 is 270,
            // and the mirror step below gives (360 - 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            logger.d("setCameraDisplayOrientation: CAMERA_FACING_BACK");
            // Back camera example: mounted at 90 with the screen at 90, (90 - 90 + 360) % 360 = 0;
            // adding 360 keeps the value from going negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }

        // A front camera's picture turns the other way, as it is mirrored.
        params.setRotation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360);

        // The preview orientation and the parameter change are applied separately; the rotation
        // set above takes effect only through setParameters.
        camera.setDisplayOrientation(result);
        camera.setParameters(params);
    }
}
