/*
 * Builds the camera page from its layout and turns taps into Listener calls, which the presenter
 * handles. The constructor inflates the layout and binds every child view. Click handlers are
 * attached only when initButtons is called. After that the owner sets the screen's state through
 * showCameraButtons, the tutorial methods, the preview methods, the boundary-box fades and the
 * front flash overlay. Fades use the view animator, 150 ms for the tutorial and 50 ms for the
 * boxes.
 */
package mobi.evraren.veriff.views.camera.ui;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.layouts.VeriffToolbar;

/**
 * Class to handle all of the camera page UI.
 */
public class CameraView extends RelativeLayout {

    /**
     * Source-retained, so lint checks the values passed to showCameraButtons at compile time; at
     * run time any other int falls to the default branch and changes nothing.
     */
    @IntDef({BUTTONS_CAMERA, BUTTONS_VERIFICATION, BUTTONS_NONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraButtons {
    }

    public static final int BUTTONS_CAMERA = 1;
    public static final int BUTTONS_VERIFICATION = 2;
    public static final int BUTTONS_NONE = 3;

    private VeriffToolbar toolbar;

    private View cameraBackground;
    private TextView acceptTutorialButton;
    private View infoButton;
    private View flipButton;
    private View captureButton;
    private View retakeButton;
    private View nextButton;

    private View tutorialContainer;
    private TextView tutorialTitle;
    private TextView tutorialText;
    private ImageView tutorialImage;
    private View tutorialOverlay;

    private View portraitRedBox;
    private View portraitGreenBox;
    private RelativeLayout documentBoundaryBoxContainer;

    private ImageView previewImage;
    private TextView cameraTitle;
    private View frontFlash;

    /**
     * Receives every button and toolbar action; it is set once in the constructor and is never
     * swapped.
     */
    private Listener listener;

    public interface Listener {
        void onLanguageButtonPressed();

        void onBackButtonPressed();

        void onTakePicturePressed();

        void onSwapCameraPressed();

        void onInfoPressed();

        void onRetakePressed();

        void onNextPressed();

        void onAcceptTutorialPressed();
    }

    public CameraView(@NonNull Context context, @NonNull Listener listener) {
        super(context);

        this.listener = listener;

        // Inflation must come first, because bindViews looks up the children it creates.
        inflate(context, R.layout.view_camera, this);

        bindViews();
    }

    private void bindViews() {
        captureButton = findViewById(R.id.button_capture);
        cameraBackground = findViewById(R.id.camera_background);

        retakeButton = findViewById(R.id.image_retake);
        nextButton = findViewById(R.id.image_next);
        infoButton = findViewById(R.id.camera_btn_info);
        tutorialContainer = findViewById(R.id.tutorial_container);
        flipButton = findViewById(R.id.camera_btn_flip);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        cameraTitle = (TextView) findViewById(R.id.camera_title);

        tutorialTitle = (TextView) findViewById(R.id.tutorial_title);
        tutorialText = (TextView) findViewById(R.id.tutorial_text);
        tutorialImage = (ImageView) findViewById(R.id.tutorial_image);
        acceptTutorialButton = (TextView) findViewById(R.id.accept_tutorial);
        tutorialOverlay = findViewById(R.id.tutorial_overlay);

        portraitRedBox = findViewById(R.id.portrait_boundary_box_red);
        portraitGreenBox = findViewById(R.id.portrait_boundary_box_green);
        documentBoundaryBoxContainer = (RelativeLayout) findViewById(R.id.document_boundary_box_container);
        frontFlash = findViewById(R.id.camera_front_flash);

        toolbar = (VeriffToolbar) findViewById(R.id.camera_toolbar);
        // The toolbar's back and language taps are wired here at bind time, while the other
        // buttons wait for initButtons.
        toolbar.initToolbarButtons(new VeriffToolbar.Listener() {
            @Override
            public void onBackButtonClicked() {
                listener.onBackButtonPressed();
            }

            @Override
            public void onLanguageButtonClicked() {
                listener.onLanguageButtonPressed();
            }
        });
    }

    public void applyColorSchema(@NonNull ColorSchema colorSchema) {
        nextButton.setBackgroundColor(colorSchema.getControlsColor());
        acceptTutorialButton.setBackgroundColor(colorSchema.getControlsColor());
    }

    /**
     * Until this is called, taps on retake, next, tutorial, info, flip and shutter do nothing.
     */
    public void initButtons() {
        retakeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetakePressed();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling before the call stops a double tap from advancing twice. Disabling
                // again after it returns keeps the button off even if the listener's work
                // re-enabled it. BUTTONS_VERIFICATION or accepting the tutorial turns it back on.
                nextButton.setEnabled(false);
                listener.onNextPressed();
                nextButton.setEnabled(false);
            }
        });

        acceptTutorialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enables next, which an earlier tap may have left disabled.
                nextButton.setEnabled(true);
                listener.onAcceptTutorialPressed();
            }
        });

        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInfoPressed();
            }
        });

        flipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSwapCameraPressed();
            }
        });

        // One listener is shared, so a tap anywhere on the camera background acts as the capture
        // button.
        OnClickListener shutter = new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTakePicturePressed();
            }
        };
        this.cameraBackground.setOnClickListener(shutter);
        captureButton.setOnClickListener(shutter);
    }

    /**
     * CAMERA shows only the shutter, VERIFICATION shows retake and an enabled next, and NONE hides
     * all three. Info and flip are not touched.
     */
    public void showCameraButtons(@CameraButtons int state) {
        switch (state) {
            case BUTTONS_CAMERA:
                retakeButton.setVisibility(GONE);
                nextButton.setVisibility(GONE);
                captureButton.setVisibility(VISIBLE);
                break;
            case BUTTONS_VERIFICATION:
                retakeButton.setVisibility(VISIBLE);
                nextButton.setVisibility(VISIBLE);
                nextButton.setEnabled(true);
                captureButton.setVisibility(GONE);
                break;
            case BUTTONS_NONE:
                retakeButton.setVisibility(GONE);
                nextButton.setVisibility(GONE);
                captureButton.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    public void hidePreviewImage() {
        // The transparent drawable replaces the old photo before the view is hidden, so it is not
        // kept in the view.
        previewImage.setImageResource(R.drawable.transparent);
        previewImage.setVisibility(INVISIBLE);
    }

    public void showTutorialText(@NonNull AuthenticationFlowStep activeStep) {
        // The title text is set while the title stays hidden; hideTutorialText makes it visible
        // again.
        cameraTitle.setText(getResources().getString(activeStep.getTitle()));
        cameraTitle.setVisibility(GONE);
        tutorialText.setText(activeStep.getTutorialTextStringId());
        tutorialImage.setImageResource(activeStep.getTutorialImageResourceId());
        tutorialTitle.setText(activeStep.getTitle());
        // The container is faded in rather than made visible, so its visibility must already allow
        // it to show.
        tutorialContainer.animate().alpha(1f).setDuration(150);
        acceptTutorialButton.setVisibility(VISIBLE);
    }

    public void hideTutorialText() {
        tutorialContainer.animate().alpha(0f).setDuration(150);
        tutorialOverlay.animate().alpha(0f).setDuration(150);
        acceptTutorialButton.setVisibility(GONE);
        cameraTitle.setVisibility(VISIBLE);
        // Shows the green portrait box and the document box together; callers needing only one
        // must fade the other out afterwards.
        animatePortraitBoundaryBox(true, true);
        animateDocumentBoundaryBox(true);
    }

    public void animateDocumentBoundaryBox(boolean show) {
        if (show) {
            documentBoundaryBoxContainer.animate().alpha(1f).setDuration(50);
        } else {
            documentBoundaryBoxContainer.animate().alpha(0f).setDuration(50);
        }
    }

    /**
     * Showing raises only the chosen box's alpha and leaves the other one as it is, so calling
     * (true, false) after (true, true) leaves both at alpha 1. Hiding fades out both.
     * showFaceDetected instead sets both at once.
     */
    public void animatePortraitBoundaryBox(boolean show, boolean detected) {
        if (show) {
            if (detected) {
                portraitGreenBox.animate().alpha(1f).setDuration(50);
            } else {
                portraitRedBox.animate().alpha(1f).setDuration(50);
            }
        } else {
            portraitGreenBox.animate().alpha(0f).setDuration(50);
            portraitRedBox.animate().alpha(0f).setDuration(50);
        }
    }

    public void showPreviewImage(File photoFile) {
        previewImage.setVisibility(VISIBLE);
        // Clearing to transparent first means a null or missing file shows an empty preview rather
        // than the previous photo.
        previewImage.setImageResource(R.drawable.transparent);
        if (photoFile != null && photoFile.exists()) {
            previewImage.setImageURI(Uri.fromFile(photoFile));
        }
    }

    /**
     * Sets alpha directly, with no animation, so exactly one of the two boxes is opaque.
     */
    public void showFaceDetected(boolean detected) {
        if (detected) {
            portraitGreenBox.setAlpha(1f);
            portraitRedBox.setAlpha(0f);
        } else {
            portraitGreenBox.setAlpha(0f);
            portraitRedBox.setAlpha(1f);
        }
    }

    public void showFrontFlash(boolean show) {
        if (show) {
            frontFlash.setVisibility(VISIBLE);
            // A tap on the overlay dismisses it, so the user can clear the flash screen if it
            // stays up.
            frontFlash.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    frontFlash.setVisibility(GONE);
                }
            });
        } else {
            frontFlash.setVisibility(GONE);
        }
    }

}
