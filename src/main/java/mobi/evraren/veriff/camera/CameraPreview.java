/*
 * Shows a camera's live preview on a SurfaceView and picks preview and picture sizes for it. The
 * constructor reads the camera's supported sizes, sorts both lists widest first, and registers the
 * view for its own surface callbacks. On each surface change the preview is stopped, a preview
 * size and then a picture size are chosen, and the surface is attached before the preview starts
 * again. Both size searches prefer widths from 1024 to 1920 pixels and fall back to sizes outside
 * that range. The camera and the two sorted lists are shared by the constructor, surfaceChanged
 * and the size helpers.
 */
package mobi.evraren.veriff.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.evraren.veriff.util.Log;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final Log logger = Log.getInstance(CameraPreview.class);

    /**
     * Inclusive width bounds in pixels for the preferred preview range; sizes outside it are used
     * only as a fallback.
     */
    private int minPreviewWidth = 1024;
    private int maxPreviewWidth = 1920;

    /**
     * Inclusive width bounds in pixels for the preferred picture range, used the same way as the
     * preview bounds.
     */
    private int minPictureWidth = 1024;
    private int maxPictureWidth = 1920;

    private SurfaceHolder surfaceHolder;
    /**
     * Supplied by the caller; this class never opens or releases it, and surfaceCreated and
     * surfaceDestroyed do nothing.
     */
    private Camera camera;
    private List<Camera.Size> supportedPictureSizes;
    private List<Camera.Size> supportedPreviewSizes;

    public CameraPreview(Context context, Camera camera) {
        super(context);

        this.camera = camera;

        try {
            supportedPictureSizes = this.camera.getParameters().getSupportedPictureSizes();
            supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
            // Sorting widest first makes the first accepted size inside the preferred range the
            // largest one the camera supports there.
            Comparator<Camera.Size> widestFirst = new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    // Puts the larger width first, so widths 1280, 1920 and 640 sort to 1920,
                    // 1280, 640; equal widths keep their relative order because Collections.sort
                    // is stable.
                    return (lhs.width > rhs.width) ? -1 : (lhs.width < rhs.width) ? 1 : 0;
                }
            };
            Collections.sort(supportedPictureSizes, widestFirst);
            Collections.sort(supportedPreviewSizes, widestFirst);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registering the callback is what makes the holder call surfaceChanged, where the preview
        // is actually configured and started.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the parent's size under an exact spec, the smaller of the two under
        // an at-most spec, and the suggested minimum when the spec is unspecified.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int w, int h) {
        // Without a surface there is nothing to show the preview on, so configuration waits for a
        // later call.
        if (surfaceHolder.getSurface() == null) {
            return;
        }

        try {
            // Preview size may not be changed while the preview runs, so it is stopped first. Any
            // failure here is caught so the reconfiguration below still runs.
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final boolean successPreviewSize = findAndSetPreviewSize();

            if (!successPreviewSize && camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            }

            // The result is not checked, so if no picture size is accepted the camera keeps
            // whatever picture size it already had.
            findAndSetPictureSize();

            // The surface has to be attached before startPreview, or the preview has nowhere to
            // draw.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

        } catch (IOException | RuntimeException e) {
            logger.e("surfaceChanged IOException | RuntimeException", e);
            e.printStackTrace();
        }
    }

    private boolean findAndSetPreviewSize() {
        // First pass takes sizes inside the range, widest first. With sizes 3840, 1920, 1280 and
        // 640 it tries 1920, and tries 1280 only if the camera rejects 1920.
        for (Camera.Size size : supportedPreviewSizes) {
            if (size.width >= minPreviewWidth && size.width <= maxPreviewWidth) {
                if (trySetPreviewSize(camera, size)) {
                    logger.d("findAndSetCameraPictureSize ->  setting preferred preview dimensions -> width: " + size.width + " | height: " + size.height);
                    return true;
                }
                logger.d("findAndSetCameraPictureSize ->  width: " + size.width + " | height: " + size.height);
            }
        }

        // Second pass takes only sizes outside the range, still widest first, so 3840 is tried
        // before 640.
        for (Camera.Size size : supportedPreviewSizes) {
            if (size.width < minPreviewWidth || size.width > maxPreviewWidth) {
                if (trySetPreviewSize(camera, size)) {
                    logger.d("findAndSetCameraPictureSize ->  setting preview dimensions -> width: " + size.width + " | height: " + size.height);
                    return true;
                }
                logger.d("findAndSetCameraPictureSize ->  width: " + size.width + " | height: " + size.height);
            }
        }

        // Returned when the list is empty or the camera rejected every size.
        return false;
    }

    /**
     * Read-modify-write of the camera parameters. setParameters throws a RuntimeException for a
     * value it rejects; that is caught and turned into false so the caller can try the next size.
     */
    private boolean trySetPreviewSize(Camera camera, Camera.Size size) {
        try {
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(size.width, size.height);
            camera.setParameters(params);
            return true;
        } catch (Exception err) {
            logger.e("setCameraPreviewSize -> failed to set preview size dimension to width: " + size.width + " | height: " + size.height);
            return false;
        }
    }

    private boolean findAndSetPictureSize() {
        // Same widest-first order as the preview search: sizes inside the picture range first,
        // then sizes outside it.
        for (Camera.Size size : supportedPictureSizes) {
            if (size.width >= minPictureWidth && size.width <= maxPictureWidth) {
                if (trySetPictureSize(camera, size)) {
                    logger.d("findAndSetCameraPictureSize ->  setting preferred picture dimensions -> width: " + size.width + " | height: " + size.height);
                    return true;
                }
                logger.d("findAndSetCameraPictureSize ->  width: " + size.width + " | height: " + size.height);
                break;
            }
        }

        for (Camera.Size size : supportedPictureSizes) {
            if (size.width < minPictureWidth || size.width > maxPictureWidth) {
                if (trySetPictureSize(camera, size)) {
                    logger.d("findAndSetCameraPictureSize ->  setting picture dimensions -> width: " + size.width + " | height: " + size.height);
                    return true;
                }
                logger.d("findAndSetCameraPictureSize ->  width: " + size.width + " | height: " + size.height);
                break;
            }
        }

        return false;
    }

    /**
     * Same read-modify-write as trySetPreviewSize, but for the size of captured pictures.
     */
    private boolean trySetPictureSize(Camera camera, Camera.Size size) {
        try {
            Camera.Parameters params = camera.getParameters();
            params.setPictureSize(size.width, size.height);
            camera.setParameters(params);
            return true;
        } catch (Exception err) {
            logger.e("setCameraPictureSize -> failed to set picture size dimension to width: " + size.width + " | height: " + size.height);
            return false;
        }
    }

}
