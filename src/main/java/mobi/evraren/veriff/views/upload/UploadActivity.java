/*
 * Hosts the upload step of the verification flow as the View of the upload MVP contracts, building
 * UploadPresenter with an UploadModel and an UploadView. During creation the presenter asks this
 * activity to build a broadcast receiver, and that in turn triggers startUpload, which hands the
 * collected flow steps to SendAuthenticationFlowDataToServerService. While the activity is
 * resumed, the receiver turns upload-status broadcasts for this session into progress updates and,
 * once the data is submitted, into the completion call. onResume also handles an upload that
 * finished while the activity was paused, and onPause unregisters the receiver.
 */
package mobi.evraren.veriff.views.upload;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.activity.VideoCallActivity;
import mobi.evraren.veriff.data.AuthenticationFlowDataContainer;
import mobi.evraren.veriff.data.ColorSchema;
import mobi.evraren.veriff.data.InternalConstants;
import mobi.evraren.veriff.data.LibraryArguments;
import mobi.evraren.veriff.data.UploadStatus;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.service.SendAuthenticationFlowDataToServerService;
import mobi.evraren.veriff.util.LangUtils;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.views.error.ErrorActivity;
import mobi.evraren.veriff.views.upload.ui.UploadView;

public class UploadActivity extends BaseActivity implements UploadMVP.View {
    public static Intent getIntent(@NonNull Context context) {
        Intent intent = new Intent(context, UploadActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT passes the starting activity's result target on to this
        // one, so a result set later reaches the original caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return intent;
    }

    private static final Log log = Log.getInstance(UploadActivity.class);
    private UploadMVP.Presenter presenter;
    private UploadView view;

    private BroadcastReceiver uploadStatusReceiver;
    private IntentFilter receiverFilter;

    @Override
    public void onCreateLibraryActivity(Bundle savedInstanceState) {
        // The presenter constructor calls setPresenter on this activity, so the field is assigned
        // there as well as here.
        presenter = new UploadPresenter(this, new UploadModel(Singleton.getInstance(this)));

        view = new UploadView(this, new UploadView.Listener() {
            @Override
            public void onDoneClicked() {
                presenter.onDoneClicked();
            }

            @Override
            public void onContinueClicked() {
                presenter.onContinueClicked();
            }
        });

        setContentView(view);

        ColorSchema colorSchema = Singleton.getInstance(getApplicationContext()).getActiveSessionData().getLibraryArguments().getSchema();
        // This call drives initView, then createBroadcastReceiver, then startUpload, so the upload
        // starts during onCreate, before onResume runs.
        presenter.onViewStarted(colorSchema);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so by this point createBroadcastReceiver has normally
        // assigned uploadStatusReceiver and receiverFilter.
        checkUploadStatus();
    }

    @Override
    protected void onPause() {
        unregisterUploadReceiver();
        super.onPause();
    }

    private void checkUploadStatus() {
        // Four outcomes. A running upload with a receiver gets the receiver registered to follow
        // it. A running upload without a receiver is treated as an expired session. With no upload
        // running, a non-empty session token is taken as a completed upload and confirmed with the
        // server, while an empty token means the session expired.
        if (SendAuthenticationFlowDataToServerService.isUploadInProgress()) {
            if (uploadStatusReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(uploadStatusReceiver,
                        receiverFilter);
            } else {
                presenter.onSessionExpired();
            }
        } else {
            String sessionToken = Singleton.getInstance(this).getActiveSessionData().getLibraryArguments().getSessionToken();

            if (!LangUtils.isStringEmpty(sessionToken)) {
                presenter.onUploadCompleted(sessionToken);
            } else {
                presenter.onSessionExpired();
            }
        }
    }

    private void unregisterUploadReceiver() {
        // The null check covers the case where createBroadcastReceiver never ran.
        if (uploadStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadStatusReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        endAuthenticationFlowWithStatusCode(true, VeriffConstants.STATUS_USER_FINISHED);
        super.onBackPressed();
    }

    @Override
    public void openError(int errorCode) {
        startActivity(ErrorActivity.getIntent(this, errorCode, null));
        finish();
    }

    @Override
    public void startUpload() {
        // The data container is built from the current flow steps before resetAuthenticationFlow
        // runs, so the service receives the steps gathered so far.
        LibraryArguments libraryArguments = new LibraryArguments(Singleton.getInstance(this).getActiveSessionData().getLibraryArguments());
        AuthenticationFlowDataContainer dataContainer = new AuthenticationFlowDataContainer(libraryArguments, getActiveAuthenticationFlow().getSteps());
        SendAuthenticationFlowDataToServerService.start(this, SendAuthenticationFlowDataToServerService.ACTION_UPLOAD_AUTHENTICATION_FLOW_ITEM, dataContainer);
        Singleton.getInstance(this).resetAuthenticationFlow(false);
    }

    @Override
    public void setPresenter(UploadMVP.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void initView(@NonNull ColorSchema colorSchema) {
        view.init(colorSchema);
    }

    @Override
    public void createBroadcastReceiver() {
        log.d("getSteps size: " + getActiveAuthenticationFlow().getSteps().size());
        receiverFilter = new IntentFilter();
        receiverFilter.addAction(InternalConstants.BROADCAST_ACTION_UPLOAD_STATUS);

        // The token is read once, before startUpload resets the flow. Every later broadcast is
        // compared against this captured value.
        final String sessionToken = Singleton.getInstance(this).getActiveSessionData().getLibraryArguments().getSessionToken();

        uploadStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getExtras() != null) {
                    if (intent.getExtras().containsKey(InternalConstants.BROADCAST_EXTRA_UPLOAD_STATUS)) {
                        UploadStatus uploadStatus = intent.getExtras().getParcelable(InternalConstants.BROADCAST_EXTRA_UPLOAD_STATUS);

                        // Broadcasts with no status, an empty token or another session's token are
                        // ignored.
                        if (uploadStatus != null && !TextUtils.isEmpty(uploadStatus.getSessionToken()) && uploadStatus.getSessionToken().equals(sessionToken)) {
                            // The percentage is photos uploaded divided by photos to upload as
                            // floats, times 100, truncated: 3 of 4 gives 0.75 × 100 = 75. With a
                            // total of 0, float division yields NaN or infinity, which the int
                            // cast turns into 0 or Integer.MAX_VALUE.
                            int progress = (int) (((float) uploadStatus.getNrOfPhotosUploaded() / uploadStatus.getNrOfPhotosToUpload()) * 100f);
                            log.d("Upload status changed to " + progress + " [" + uploadStatus.toString() + "]");

                            // The SDK level decides which progress setter the presenter calls, so
                            // setProgressN is only reached on Android N or newer.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                presenter.onProgressChanged(progress, true);
                            } else {
                                presenter.onProgressChanged(progress, false);
                            }

                            // Progress is reported on every matching broadcast, but completion
                            // only once the status says the data is submitted.
                            if (uploadStatus.isSubmitted()) {
                                presenter.onUploadCompleted(sessionToken);
                            }
                        }
                    }

                }
            }
        };

        // This call comes last so the receiver and its filter exist before the upload starts.
        presenter.onBroadcastReceiverStarted();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void setProgressN(int progress) {
        view.setProgressN(progress);
    }

    @Override
    public void setProgressMOrLower(int progress) {
        view.setProgress(progress);
    }

    @Override
    public void finishVerificationSuccessfully() {
        endAuthenticationFlowWithStatusCode(true, VeriffConstants.STATUS_USER_FINISHED);
    }

    @Override
    public void startVideoCallFlow() {
        startActivity(VideoCallActivity.getIntent(this));
        finish();
    }

    @Override
    public void showFinishedScreen() {
        view.showFinishedScreen();
    }

    @Override
    public void showContinueWithVideoCallView() {
        view.showContinueWithVideoCallView();
    }
}
