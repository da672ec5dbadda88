/*
 * Gives every library screen one creation order and shared steps that keep their state in the
 * process-wide Singleton. Permission checks ask only for what is missing and end the flow on the
 * first refusal. startSession marks the token active and enqueues the start request. A good reply
 * goes to sessionStarted, and each kind of failure opens an error screen. Ending the flow reads
 * the active session before the Singleton drops it, so the result and the broadcast are built
 * first.
 */
package mobi.evraren.veriff.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.AuthenticationFlow;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.network.RequestCallback;
import mobi.evraren.veriff.network.VeriffAPI;
import mobi.evraren.veriff.util.LanguageUtil;
import mobi.evraren.veriff.util.Log;
import mobi.evraren.veriff.views.error.ErrorActivity;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Base of every screen of the library: applies the chosen language, asks for permissions, starts
 * the session and ends the flow with a status for the launching app.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built from BaseActivity's own simple name, so the key is "BaseActivity.EXTRA_SESSION_TOKEN"
     * in every subclass.
     */
    public static final String EXTRA_SESSION_TOKEN = BaseActivity.class.getSimpleName() + ".EXTRA_SESSION_TOKEN";
    public static final String EXTRA_AUTHENTICATION_ACTION = BaseActivity.class.getSimpleName() + ".EXTRA_AUTHENTICATION_ACTION";

    private static final Log log = Log.getInstance(BaseActivity.class);

    protected abstract void onCreateLibraryActivity(@Nullable Bundle savedInstanceState);

    /**
     * Final so no screen can skip the language override; screens put their setup in
     * onCreateLibraryActivity, which runs only after the chosen language is applied.
     */
    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.overrideLanguage(this);
        onCreateLibraryActivity(savedInstanceState);
    }

    /**
     * Asks only for the permissions not granted yet; onPermissionsGranted runs once all are.
     */
    protected void getPermissions(@NonNull String[] permissions, int requestCode) {
        // Narrows the request, e.g. camera and audio asked with camera already granted requests
        // audio alone; an empty array, or all granted, calls onPermissionsGranted at once with no
        // dialog.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            // A result array shorter than the permission list counts as refused, so an empty
            // result also ends the flow.
            if (grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                log.d("Permission refused: " + permissions[i]);
                // A refused RECORD_AUDIO maps to the audio status and any other refused permission
                // to the camera status; the return stops at the first refusal so the flow ends
                // only once.
                endAuthenticationFlowWithStatusCode(false, android.Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                        ? VeriffConstants.STATUS_UNABLE_TO_RECORD_AUDIO : VeriffConstants.STATUS_UNABLE_TO_ACCESS_CAMERA);
                return;
            }
        }
        onPermissionsGranted();
    }

    /**
     * Only logs here; screens override it to continue once their permissions are held.
     */
    protected void onPermissionsGranted() {
        log.d("onPermissionsGranted");
    }

    /**
     * Each button forwards to the listener; closing the dialog without a button calls neither
     * method.
     */
    protected void showConfirmFlowCancellationDialog(@NonNull final CancelationListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_confirm_cancel)
                .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        listener.exitConfirmed();
                    }
                })
                .setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        listener.exitCancelled();
                    }
                })
                .show();
    }

    /**
     * Sets the result the launching app receives, broadcasts the same status, cleans up the
     * session and finishes.
     */
    public void endAuthenticationFlowWithStatusCode(boolean success, int statusCode) {
        log.d("endAuthenticationFlowWithStatusCode(" + success + ", " + statusCode + ")");
        Singleton singleton = Singleton.getInstance(this);
        Intent data = new Intent();
        data.putExtra(VeriffConstants.INTENT_EXTRA_STATUS, statusCode);
        // Needs the active session data, so this runs before cleanUpSessionData below drops it.
        data.putExtra(VeriffConstants.INTENT_EXTRA_SESSION_URL, singleton.getActiveSessionData().getLibraryArguments().getBaseUrl());
        setResult(success ? RESULT_OK : RESULT_CANCELED, data);

        Intent broadcast = new Intent(VeriffConstants.INTENT_ACTION_STATUS_UPDATE);
        broadcast.putExtras(data);
        // Only receivers holding the permission named by the package name plus the library suffix
        // get this broadcast.
        sendBroadcast(broadcast, getPackageName() + VeriffConstants.RECEIVER_PERMISSION);

        singleton.cleanUpSessionData();
        finish();
    }

    /**
     * Hook for screens that show what the started session hands them: the terms URL.
     */
    public void sessionStarted(String tosUrl) {
    }

    protected void startSession(String sessionToken) {
        final Singleton singleton = Singleton.getInstance(this);
        // A token the Singleton refuses as active gets the final-session error, and no request is
        // sent.
        if (!singleton.setActiveSession(sessionToken)) {
            openErrorScreen(VeriffConstants.ERROR_SESSION_FINAL);
            return;
        }
        singleton.getVeriffApiService().startSession(sessionToken).enqueue(new RequestCallback<StartSessionResponse>() {
            @Override
            public void onSuccess(Call<StartSessionResponse> call, Response<StartSessionResponse> response) {
                StartSessionResponse body = response.body();
                // Checked in order: no body is a system error, a public holiday wins over
                // starting, and only otherwise is the reply stored.
                if (body == null) {
                    openErrorScreen(VeriffConstants.ERROR_SYSTEM);
                } else if (body.getVerification() != null && body.getVerification().isPublicHoliday()) {
                    openErrorScreen(VeriffConstants.ERROR_HOLIDAY);
                } else {
                    // Stored before the language and the hook so sessionStarted and later screens
                    // read the same reply; a missing verification passes a null language and URL.
                    singleton.getActiveSessionNetworkData().setStartSessionResponse(body);
                    singleton.setLanguage(body.getVerification() != null ? body.getVerification().getLang() : null);
                    sessionStarted(body.getVerification() != null ? body.getVerification().getTosUrl() : null);
                }
            }

            @Override
            public void onFail(Call<StartSessionResponse> call, Throwable t) {
                log.d("startSession failed", t);
                // Only an HttpException, which RequestCallback builds from unsuccessful replies,
                // carries a reply to test for expiry; any other throwable is a system error.
                boolean expired = t instanceof HttpException && VeriffAPI.isSessionExpired(((HttpException) t).response());
                openErrorScreen(expired ? VeriffConstants.ERROR_SESSION : VeriffConstants.ERROR_SYSTEM);
            }

            @Override
            public void onNetworkFail(Call<StartSessionResponse> call, Throwable t) {
                log.d("startSession failed due to network", t);
                openErrorScreen(VeriffConstants.ERROR_NETWORK);
            }
        });
    }

    private void openErrorScreen(int errorType) {
        // Finishing keeps back navigation from returning to a screen whose session could not
        // start.
        startActivity(ErrorActivity.getIntent(this, errorType, null));
        finish();
    }

    protected AuthenticationFlow getActiveAuthenticationFlow() {
        return Singleton.getInstance(this).getActiveAuthenticationFlow();
    }

    public interface CancelationListener {
        void exitConfirmed();

        void exitCancelled();
    }
}
