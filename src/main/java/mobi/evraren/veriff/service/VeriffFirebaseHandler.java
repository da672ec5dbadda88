/*
 * Turns an incoming Firebase push message into a start of the status-update service. The token,
 * action and message are read from the message's data map. An empty token or action, or an action
 * with no mapping, yields a "notification_not_handled" reply with a null action. Otherwise the
 * service starts with the mapped action code, and the reply is "notification_handled" carrying the
 * raw action string.
 */
package mobi.evraren.veriff.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import mobi.evraren.veriff.data.InternalConstants;
import mobi.evraren.veriff.data.PushNotificationReply;
import mobi.evraren.veriff.util.GeneralUtil;
import mobi.evraren.veriff.util.Log;

public class VeriffFirebaseHandler {

    private final static String TAG = "VeriffFirebaseHandler";
    private static Log log = Log.getInstance(TAG);

    public static PushNotificationReply handleNotification(@NonNull RemoteMessage message, @NonNull Context context) {
        String token = GeneralUtil.getStringOrDefault(message.getData(), "token", null);
        String action = GeneralUtil.getStringOrDefault(message.getData(), "action", null);
        String msg = GeneralUtil.getStringOrDefault(message.getData(), "message", null);
        log.d("handleMessage - remoteMessage [action: " + action + " | message: " + msg + " | token: " + token + "]");
        // TextUtils.isEmpty counts both null and "" as missing. The message text is not checked
        // and may reach the service as null.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(action)) {
            log.d("handleMessage - remoteMessage is missing some required fields, aborting..");
            return new PushNotificationReply("notification_not_handled", null);
        }
        // Map the push action to the status update service's action code
        int actionInt = Integer.MIN_VALUE;
        // String cases match exactly and case-sensitively, so "Done" hits no case and leaves the
        // sentinel in place.
        switch (action) {
            case "start_video_call": actionInt = InternalConstants.AUTHENTICATION_ACTION_START_VIDEO_CALL; break;
            case "defer_video_call": actionInt = InternalConstants.AUTHENTICATION_ACTION_DEFER_VIDEO_CALL; break;
            case "complete_video_call": actionInt = InternalConstants.AUTHENTICATION_ACTION_COMPLETE_VIDEO_CALL; break;
            case "resubmission_requested": actionInt = InternalConstants.AUTHENTICATION_ACTION_RESUBMISSION_REQUESTED; break;
            case "done": actionInt = InternalConstants.AUTHENTICATION_ACTION_DONE; break;
        }
        // Integer.MIN_VALUE marks an action that matched no case.
        if (actionInt != Integer.MIN_VALUE) {
            log.d("handleMessage - starting service with action " + actionInt);
            VeriffStatusUpdatesService.start(context, actionInt, token, msg);
            return new PushNotificationReply("notification_handled", action);
        }
        else {
            return new PushNotificationReply("notification_not_handled", null);
        }
    }
}
