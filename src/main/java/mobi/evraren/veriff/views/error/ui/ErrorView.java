/*
 * Builds the error screen's layout and fills it for one error kind at a time. The constructor
 * inflates view_error, tints the retry button from the active session's colour schema, then looks
 * up the child views and routes the toolbar's back and language buttons to the Listener. The owner
 * then picks the content by calling one show method, which sets icon, texts and button visibility
 * and attaches click handlers that report a retry, or a cancel carrying its status code, to the
 * same Listener.
 */
package mobi.evraren.veriff.views.error.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.LibraryArguments;
import mobi.evraren.veriff.layouts.VeriffToolbar;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.util.GeneralUtil;

public class ErrorView extends RelativeLayout {
    
    
    private static final String TAG = "ErrorView";
    private Button retryButton;
    private TextView cancelButton;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView iconView;
    private VeriffToolbar toolbar;
    /**
     * Receives every click; assigned before initView because the toolbar handlers set up there
     * forward to it.
     */
    private Listener listener;
    
    public ErrorView(@NonNull final Context context, @NonNull Listener listener) {
        super(context);
        this.listener = listener;
        initView(context);
    }

    private void initView(@NonNull final Context context) {
        inflate(context, R.layout.view_error, this);

        // Tinting needs the active session's library arguments, so an active session must exist
        // before this view is built.
        applyTint(Singleton.getInstance(context).getActiveSessionData().getLibraryArguments());

        findViews();
    }

    private void findViews() {
        retryButton = (Button) findViewById(R.id.error_retry);
        cancelButton = (TextView) findViewById(R.id.error_cancel);
        titleView = (TextView) findViewById(R.id.error_title);
        descriptionView = (TextView) findViewById(R.id.error_description);
        iconView = (ImageView) findViewById(R.id.error_icon);
        toolbar = (VeriffToolbar) findViewById(R.id.error_toolbar);

        // Toolbar back and language clicks go straight to the Listener and stay the same for every
        // error kind.
        toolbar.initToolbarButtons(new VeriffToolbar.Listener() {
            @Override
            public void onBackButtonClicked() {
                listener.onBackButtonClicked();
            }

            @Override
            public void onLanguageButtonClicked() {
                listener.onLanguageButtonClicked();
            }
        });
    }

    private void applyTint(@NonNull LibraryArguments libraryArguments) {

        // setBackgroundTintList exists only from Lollipop on, so older devices keep the layout's
        // own button colour. The button is looked up directly because this runs before findViews
        // fills retryButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.error_retry).setBackgroundTintList(GeneralUtil.createColorStateList(libraryArguments.getSchema().getControlsColor()));
        }
    }

    /**
     * Session-expired screen: retry reads "start over" and cancel ends the flow with errorCode.
     * Handlers set here replace any from an earlier show call.
     */
    public void showSessionExpired(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_session);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.err_session_title);
        descriptionView.setText(R.string.err_session_description);
        retryButton.setText(R.string.start_over);
        cancelButton.setText(R.string.cancel_identification);

        // The handler captures errorCode, so a later click reports the code this method was called
        // with.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }
    
    /**
     * Final variant: the retry button becomes the only exit, relabelled as cancel and reporting
     * onCancelClicked. The cancel button's visibility, text and handler are not touched, so they
     * stay as the layout or an earlier show call left them.
     */
    public void showSessionExpiredFinal(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_session);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.err_session_title);
        descriptionView.setText(R.string.err_sessuin_description_final);
        retryButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }

    /**
     * Same two-button arrangement as the session screen, with "try again" on retry and system icon
     * and strings.
     */
    public void showSystemError(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_system);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.err_system_title);
        descriptionView.setText(R.string.err_system_description);
        retryButton.setText(R.string.try_again);
        cancelButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }

    /**
     * Upload and network screens differ only in icon and strings; both offer retry and cancel.
     */
    public void showUploadingFailed(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_upload);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.err_uploading_title);
        descriptionView.setText(R.string.err_uploading_description);
        retryButton.setText(R.string.try_again);
        cancelButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }

    public void showNetworkError(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_network);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.err_internet_title);
        descriptionView.setText(R.string.err_internet_description);
        retryButton.setText(R.string.try_again);
        cancelButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }

    /**
     * The title comes from a fixed resource while the description is the caller's message; a null
     * message sets empty text.
     */
    public void showSelfIdError(final int errorCode, String message) {
        iconView.setImageResource(R.drawable.ic_error_camera);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.resubmit_description);
        descriptionView.setText(message);
        retryButton.setText(R.string.start_over);
        cancelButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }

    /**
     * Reuses the network icon with the video call strings.
     */
    public void showVideoCallError(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_network);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.err_video_title);
        descriptionView.setText(R.string.err_video_description);
        retryButton.setText(R.string.try_again);
        cancelButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }

    /**
     * Retry is made INVISIBLE rather than GONE, so it keeps its layout space but takes no clicks;
     * its handler is still attached and its text unchanged, leaving cancel as the only action.
     */
    public void showHolidayError(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_session);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.err_another_time);
        descriptionView.setText(R.string.err_holiday_description);
        cancelButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });

    }

    /**
     * Same arrangement as the holiday screen, but err_another_time is the description here while
     * it is the title on the holiday screen.
     */
    public void showBusinessHoursError(final int errorCode) {
        iconView.setImageResource(R.drawable.ic_error_session);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.out_of_business);
        descriptionView.setText(R.string.err_another_time);
        cancelButton.setText(R.string.cancel_identification);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onRetryClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onCancelClicked(errorCode);
            }
        });
    }


    /**
     * Implemented by the owning activity. onCancelClicked carries the status code given to the
     * show method, while retry carries none.
     */
    public interface Listener {

        void onCancelClicked(final int errorCode);

        void onRetryClicked();

        void onBackButtonClicked();

        void onLanguageButtonClicked();
    }

}
