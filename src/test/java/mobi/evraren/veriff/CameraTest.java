/*
 * Drives the camera screen end to end under Robolectric, with shadows in place of the camera
 * hardware and the preview surface. Each test registers cameras with addCameras, opens the screen
 * with openCamera, then clicks views and completes pending focus requests by hand with focused,
 * advancing the main looper with run after each step. The Device shadow records every picture as
 * camera id and flash mode in a static list, which tests compare with the expected order of shots.
 * It returns one prepared JPEG, and the tests check the files the screen saves from it. The device
 * method resets the static shadow state before each test.
 */
package mobi.evraren.veriff;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.views.camera.CameraActivity;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.language.LanguageSelectionActivity;
import mobi.evraren.veriff.views.upload.UploadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs both shadows for every test here; native graphics lets Bitmap compress and decode work
 * on real JPEG data, which the EXIF edit and the size checks need.
 */
@Config(shadows = {CameraTest.Device.class, CameraTest.PreviewSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends FlowTest {

    /** The device's camera: focus ends when the test says so, pictures are JPEGs. */
    @Implements(Camera.class)
    public static class Device extends ShadowCamera {
        /**
         * Callback of the latest autoFocus call, held until focused completes it; null means no
         * focus is pending.
         */
        static Camera.AutoFocusCallback focusing;
        static byte[] jpeg;
        /**
         * One entry per takePicture call, camera id then flash mode, for example "1 null" for the
         * front camera whose flash-mode parameter was removed.
         */
        static List<String> shots = new ArrayList<>();
        /**
         * When true, opening any camera throws, so a test can make the screen's camera open fail.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int id) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Storing the callback instead of calling it leaves focus pending until a test calls
            // focused, so the test decides when each picture is taken.
            focusing = callback;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpegCallback) {
            shots.add(getLastOpenedCameraId() + " " + getParameters().getFlashMode());
            // The JPEG callback gets the prepared bytes at once; the shutter and raw callbacks are
            // never invoked.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    /** The surface the device gives the camera preview. */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        /**
         * One holder per view, so the holder the screen registers with is the same one a test
         * casts and uses to emit surface events.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void device() throws Exception {
        // Static shadow fields outlive a test, so registered cameras, shots, pending focus and the
        // busy flag are cleared before each one.
        ShadowCamera.clearCameraInfo();
        Device.shots.clear();
        Device.focusing = null;
        Device.busy = false;
        // A landscape 4x2 shot that EXIF says to turn by 90 degrees.
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The bytes read back after saveAttributes carry the orientation tag into every picture
        // the screen receives.
        Device.jpeg = Files.readAllBytes(file.toPath());
    }

    /** A back camera with a flash and a front one without. */
    private static void addCameras() {
        // Ids 0 and 1 get facing 0 (back) and 1 (front), so each camera's id equals its facing;
        // both report sensor orientation 90.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Camera front = Camera.open(1);
        // Without this parameter getFlashMode returns null for id 1; the expected "1 null" shots
        // rely on the removal lasting for later opens.
        front.getParameters().remove("flash-mode");
        front.release();
        // The screen reads this feature to decide whether the back camera uses its flash; one test
        // turns it off again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private static void run() {
        // Idling two seconds also runs delayed main-looper tasks due in that time, so the screen
        // finishes reacting before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The camera finishes focusing: the fragment then takes its picture. */
    private static void focused() {
        // The field is cleared before the callback runs, so an autoFocus call made in response
        // shows up as a new non-null value; with no focus pending this throws.
        Camera.AutoFocusCallback callback = Device.focusing;
        Device.focusing = null;
        callback.onAutoFocus(true, null);
        run();
    }

    /**
     * Opens the camera screen as the landing screen does for the steps of a passport; the camera
     * permission is granted before (as on the terms screen) or when the screen asks for it.
     */
    private CameraActivity openCamera(boolean granted) throws Exception {
        // Creates session t1 and launches the library for it, opening the first screen it starts,
        // so a session exists before the camera flow is set.
        backend.createSession("t1");
        new Veriff.Builder(baseUrl, "t1").launch(host, 7);
        open(waitForStarted(host));
        // Two portrait steps then the document front side; passportFlowReachesUpload walks all
        // three in this order.
        LinkedList<AuthenticationFlowStep> steps = new LinkedList<>(Arrays.asList(
                AuthenticationFlowStep.TAKE_PORTRAIT_WITH_PASSPORT, AuthenticationFlowStep.TAKE_PORTRAIT,
                AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE));
        Singleton.getInstance(host).setActiveAuthenticationFlow(new AuthenticationFlow(steps));
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        CameraActivity camera = (CameraActivity) open(CameraActivity.getIntent(host)).get();
        // Without the permission the screen asks for it when it opens; the test then grants it and
        // delivers the result with request code 1.
        if (!granted) {
            assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            camera.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        run();
        return camera;
    }

    private static void click(CameraActivity camera, int id) {
        camera.findViewById(id).performClick();
        run();
    }

    private static boolean shown(CameraActivity camera, int id) {
        return camera.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The screen must be finishing and return this status in its result intent; a missing extra
    // reads as 0.
    private static void status(CameraActivity camera, int status) {
        assertTrue(camera.isFinishing());
        assertEquals(status, shadowOf(camera).getResultIntent().getIntExtra(VeriffConstants.INTENT_EXTRA_STATUS, 0));
    }

    /** Both shots of a step on a camera without flash: plain, then lit by the white screen. */
    private static void shootLitByScreen(CameraActivity camera) {
        // The tap on the background starts focusing, and each completed focus gives one picture:
        // after the first, plain one, the white overlay shows; after the second, lit one, it goes
        // and the preview and retake appear.
        click(camera, R.id.camera_background);
        focused();
        assertTrue(shown(camera, R.id.camera_front_flash));
        focused();
        assertFalse(shown(camera, R.id.camera_front_flash));
        assertTrue(shown(camera, R.id.preview_image));
        assertTrue(shown(camera, R.id.image_retake));
    }

    @Test
    public void passportFlowReachesUpload() throws Exception {
        addCameras();
        CameraActivity camera = openCamera(false);
        AuthenticationFlow flow = Singleton.getInstance(camera).getActiveAuthenticationFlow();
        List<String> names = new ArrayList<>();
        for (int step = 0; step < 3; step++) {
            // Names are read before capturing because Next moves the flow to the following step.
            names.add(flow.getActiveStepPhotoFileName());
            names.add(flow.getActiveStepPhotoWithFlashFileName());
            assertEquals(camera.getString(flow.getActiveStep().getTitle()),
                    ((TextView) camera.findViewById(R.id.tutorial_title)).getText().toString());
            click(camera, R.id.accept_tutorial);
            // The boundary box is visible only on the third step, the document side; the portrait
            // steps hide it with alpha 0.
            assertEquals(step == 2 ? 1f : 0f, camera.findViewById(R.id.document_boundary_box_container).getAlpha(), 0);
            if (step < 2) {
                shootLitByScreen(camera);
            } else {
                // With the back camera's real flash one focus yields both pictures, auto then on,
                // and no white screen.
                click(camera, R.id.camera_background);
                focused();
            }
            // The step hands on the two files named for it.
            assertEquals(new File(camera.getFilesDir(), names.get(2 * step)), flow.getActiveStep().getPhotoFile());
            assertEquals(new File(camera.getFilesDir(), names.get(2 * step + 1)), flow.getActiveStep().getPhotoWithFlashFile());
            click(camera, R.id.image_next);
        }
        // The passport steps use the front camera, which has no flash; the document the back one's.
        assertEquals(Arrays.asList("1 null", "1 null", "1 null", "1 null", "0 auto", "0 on"), Device.shots);
        // Next after the last step starts the upload screen.
        assertEquals(UploadActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // Every saved file is 2 wide and 4 tall, so the 4x2 shot was turned by its EXIF
        // orientation before saving.
        for (String name : names) {
            Bitmap photo = BitmapFactory.decodeFile(new File(camera.getFilesDir(), name).getPath());
            assertEquals(name, 2, photo.getWidth());
            assertEquals(name, 4, photo.getHeight());
        }
    }

    @Test
    public void retakeSwapInfoLanguageAndBack() throws Exception {
        addCameras();
        CameraActivity camera = openCamera(true);
        AuthenticationFlowStep step = Singleton.getInstance(camera).getActiveAuthenticationFlow().getActiveStep();
        click(camera, R.id.accept_tutorial);
        shootLitByScreen(camera);
        File plain = step.getPhotoFile();
        File flash = step.getPhotoWithFlashFile();
        click(camera, R.id.image_retake);
        // Retake deletes both files of the step and hides the preview and Next, bringing back the
        // capture button.
        assertFalse(plain.exists() || flash.exists());
        assertFalse(shown(camera, R.id.preview_image) || shown(camera, R.id.image_next));
        assertTrue(shown(camera, R.id.button_capture));
        shootLitByScreen(camera);
        assertTrue(plain.exists() && flash.exists());
        click(camera, R.id.image_retake);

        // Swap: the next shots come from the back camera, with its flash.
        click(camera, R.id.camera_btn_flip);
        click(camera, R.id.button_capture);
        focused();
        // The first four shots came from the two front-camera captures, so the pair after the flip
        // sits at indexes 4 and 5, and one focus gave both.
        assertEquals(Arrays.asList("0 auto", "0 on"), Device.shots.subList(4, 6));
        click(camera, R.id.image_retake);

        // The info button shows the tutorial again and hides the capture button until it is
        // accepted.
        click(camera, R.id.camera_btn_info);
        assertTrue(shown(camera, R.id.accept_tutorial));
        assertFalse(shown(camera, R.id.button_capture));
        click(camera, R.id.accept_tutorial);

        // A new language rebuilds the screen, which shows the tutorial and captures again.
        click(camera, R.id.toolbar_btn_language);
        Intent language = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(LanguageSelectionActivity.class.getName(), language.getComponent().getClassName());
        // An OK result from language selection rebuilds the screen, which starts again at the
        // tutorial.
        shadowOf(camera).receiveResult(language, Activity.RESULT_OK, null);
        run();
        assertTrue(shown(camera, R.id.accept_tutorial));
        click(camera, R.id.accept_tutorial);
        shootLitByScreen(camera);

        click(camera, R.id.toolbar_btn_cancel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses the dialog; Back then the positive button ends the
        // flow as cancelled by the user.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run();
        assertFalse(dialog.isShowing() || camera.isFinishing());
        camera.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        status(camera, VeriffConstants.STATUS_USER_CANCELED);
    }

    @Test
    public void withoutFlashTheBackCameraUsesTheWhiteScreen() throws Exception {
        addCameras();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        CameraActivity camera = openCamera(true);
        click(camera, R.id.accept_tutorial);
        click(camera, R.id.camera_btn_flip);
        shootLitByScreen(camera);
        // With the flash feature off, the back camera takes both shots with flash mode auto, one
        // focus each, lighting the second with the white screen.
        assertEquals(Arrays.asList("0 auto", "0 auto"), Device.shots);
    }

    @Test
    public void noCameraEndsWith50() throws Exception {
        // Without addCameras no camera is registered, so opening the screen alone ends it with
        // this status.
        status(openCamera(true), VeriffConstants.STATUS_UNABLE_TO_ACCESS_CAMERA);
    }

    /** Sizes of shared widths (640 to 2560) on a screen turned to landscape. */
    @Test
    public void pictureSizeAndRotationFollowTheCamera() throws Exception {
        addCameras();
        // Each digit d at index i becomes a size d times 640 wide and 400 plus i tall, so no two
        // sizes share a height; for example d 3 at index 5 would give 1920x405.
        String widths = "1114221122142241222421241212111111324322314141131221332323212141";
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < widths.length(); i++) {
            sizes.append(i == 0 ? "" : ",").append((widths.charAt(i) - '0') * 640).append('x').append(400 + i);
        }
        Camera front = Camera.open(1);
        // The front camera advertises these sizes; the screen opens it because the first step is a
        // portrait.
        front.getParameters().set("picture-size-values", sizes.toString());
        front.release();
        // Turning the display before the screen opens makes the rotation it computes include the
        // display's 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        CameraActivity camera = openCamera(true);
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).emitSurfaceChanged(0, 1, 1);
        Camera.Parameters parameters = Camera.open(1).getParameters();
        // The widest size from 1024 to 1920.
        assertEquals(1920, parameters.getPictureSize().width);
        // The front camera is mirrored: its picture turns by sensor 90 plus display 90.
        assertEquals(180, parameters.getInt("rotation"));
    }

    @Test
    public void failedCapturesGiveTheButtonsBack() throws Exception {
        addCameras();
        // Every open fails now, yet a capture attempt still ends with the retake button shown.
        Device.busy = true;
        CameraActivity camera = openCamera(true);
        click(camera, R.id.accept_tutorial);
        click(camera, R.id.button_capture);
        assertTrue(shown(camera, R.id.image_retake));

        // Free again, the camera opens on retake; then a capture fails without an exception.
        Device.busy = false;
        // The camera is free again, so retake reopens it; calling onTakePictureFailed directly
        // makes a capture fail without any exception.
        click(camera, R.id.image_retake);
        click(camera, R.id.button_capture);
        camera.onTakePictureFailed();
        assertTrue(shown(camera, R.id.image_retake));
    }

    @Test
    public void tapsRefocusAfterTheFirstFocus() throws Exception {
        addCameras();
        CameraActivity camera = openCamera(true);
        click(camera, R.id.accept_tutorial);
        View preview = ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        // Each pass completes the pending focus and then taps the preview; since focused clears
        // the field, a non-null value proves the tap called autoFocus again.
        for (int tap = 0; tap < 2; tap++) {
            focused();
            preview.performClick();
            run();
            assertNotNull(Device.focusing);
        }
    }

    @Test
    public void nextAfterTheSessionExpiredOpensTheError() throws Exception {
        addCameras();
        CameraActivity camera = openCamera(true);
        AuthenticationFlow flow = Singleton.getInstance(camera).getActiveAuthenticationFlow();
        AuthenticationFlowStep step = flow.getActiveStep();
        click(camera, R.id.accept_tutorial);
        shootLitByScreen(camera);
        // With the session marked invalid, Next opens the error screen and leaves the flow on the
        // same step.
        Singleton.getInstance(camera).setValidSession(false);
        click(camera, R.id.image_next);
        assertEquals(ErrorActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertEquals(step, flow.getActiveStep());
    }
}
