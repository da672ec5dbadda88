/*
 * Shows upload progress and then one of two end states for an upload step. The constructor
 * inflates the layout, and init must run next to look up the child views and optionally tint both
 * buttons. Before that, every other method would hit null fields. The progress setters drive the
 * bar, and each show method hides the uploading container, reveals its own container, and forwards
 * its button's clicks to the Listener given at construction.
 */
package mobi.evraren.veriff.views.upload.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.util.GeneralUtil;

public class UploadView extends RelativeLayout {

    private ProgressBar progressBar;
    private View videoContainer;
    private View completedContainer;
    private View uploadingContainer;
    private View flowFinishBackground;

    private TextView completeButton;
    private TextView continueButton;

    private Listener listener;

    public UploadView(@NonNull Context context, @NonNull Listener listener)
    {
        super(context);
        this.listener = listener;
        inflate(context, R.layout.view_upload, this);
    }

    public void init(@Nullable ColorSchema colorSchema) {
        progressBar = findViewById(R.id.progress_bar);
        completeButton = findViewById(R.id.upload_complete_btn);
        continueButton = findViewById(R.id.upload_continue_btn);
        flowFinishBackground = findViewById(R.id.flow_finish_background);

        uploadingContainer = findViewById(R.id.upload_uploading_container);
        completedContainer = findViewById(R.id.upload_completed_container);
        videoContainer = findViewById(R.id.upload_video_container);

        // A schema color of 0 counts as unset. setBackgroundTintList needs API 21, so older
        // devices keep the layout's default button backgrounds.
        if ( colorSchema != null &&  colorSchema.getControlsColor() != 0 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList stateList =  GeneralUtil.createColorStateList(colorSchema.getControlsColor());
            completeButton.setBackgroundTintList(stateList);
            continueButton.setBackgroundTintList(stateList);
        }
    }

    /**
     * The two-argument setProgress that animates the change exists from API 24, so callers on
     * older devices must use setProgress instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void setProgressN(int progress){
        progressBar.setProgress(progress, true);
    }

    public void setProgress(int progress){
        progressBar.setProgress(progress);
    }

    public void showFinishedScreen() {
        completedContainer.setVisibility(VISIBLE);
        uploadingContainer.setVisibility(GONE);

        // The done button's handler is attached only here, so it reports clicks once this screen
        // has been shown.
        completeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDoneClicked();
            }
        });
    }

    public void showContinueWithVideoCallView() {
        videoContainer.setVisibility(VISIBLE);
        uploadingContainer.setVisibility(GONE);
        // The video container is revealed but the completed container is not hidden, so calling
        // both show methods leaves both visible.
        this.continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContinueClicked();
            }
        });
    }

    public interface Listener{
        void onContinueClicked();
        void onDoneClicked();
    }
}
