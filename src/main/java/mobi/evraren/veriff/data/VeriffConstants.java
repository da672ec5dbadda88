/*
 * Shared constant values for the verification flow: countdown markers, notification and document
 * type strings, numeric error, permission and status codes, and the keys used on status broadcast
 * intents. Fields of an interface are implicitly public, static and final, so callers read them
 * directly.
 */
package mobi.evraren.veriff.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface VeriffConstants {
    long COUNTDOWN_CANCEL = -2L;
    long COUNTDOWN_SUCCESS = -1L;

    /**
     * Marker annotation with source retention, so the compiler drops it and it only groups the
     * constants that follow for readers and tools.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface NotificationStatus {}
    String NOTIFICATION_NOT_HANDLED = "notification_not_handled";
    String NOTIFICATION_HANDLED = "notification_handled";

    @Retention(RetentionPolicy.SOURCE)
    @interface DocumentType {}
    String PASSPORT = "PASSPORT";
    String DRIVERS_LICENSE = "DRIVERS_LICENSE";
    String ID_CARD = "ID_CARD";
    String RESIDENCE_PERMIT_CARD = "RESIDENCE_PERMIT_CARD";

    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorType {}
    int DEFAULT_VALUE = 6;
    int ERROR_SELFID = 2;
    int ERROR_VIDEO_CALL = 3;
    int ERROR_BUSINESS_HOURS = 4;
    int ERROR_HOLIDAY = 5;
    int ERROR_SESSION = 20;
    int ERROR_SESSION_FINAL = 21;
    int ERROR_SYSTEM = 22;
    int ERROR_UPLOADING = 23;
    int ERROR_NETWORK = 24;

    int PERMISSION_CAMERA_CODE = 243;
    int PERMISSION_CAMERA_AND_RECORD_CODE = 244;
    int STATUS_UNABLE_TO_ACCESS_CAMERA = 50;
    int STATUS_UNABLE_TO_RECORD_AUDIO = 51;

    @Retention(RetentionPolicy.SOURCE)
    @interface StatusCode {}
    int STATUS_USER_FINISHED = 100;
    int STATUS_USER_CANCELED = 101;
    int STATUS_SUBMITTED = 102;
    int STATUS_OUT_OF_BUSINESS_HOURS = 103;
    int STATUS_ERROR_SESSION = 104;
    int STATUS_ERROR_NETWORK = 105;
    int STATUS_ERROR_SETUP = 106;
    int STATUS_ERROR_NO_IDENTIFICATION_METHODS_AVAILABLE = 107;
    /**
     * 199 sits outside the 100 to 109 run the other status codes use; STATUS_DONE and
     * STATUS_VIDEO_CALL_ENDED continue that run at 108 and 109.
     */
    int STATUS_ERROR_UNKNOWN = 199;
    int STATUS_DONE = 108;
    int STATUS_VIDEO_CALL_ENDED = 109;

    String RECEIVER_PERMISSION = ".VERIFF_STATUS_BROADCAST_PERMISSION";
    /**
     * getSimpleName gives the interface name, so this key reads
     * VeriffConstants.INTENT_EXTRA_STATUS, and renaming the interface changes the key.
     */
    String INTENT_EXTRA_STATUS = VeriffConstants.class.getSimpleName() + ".INTENT_EXTRA_STATUS";
    String INTENT_EXTRA_SESSION_URL = VeriffConstants.class.getSimpleName() + ".INTENT_EXTRA_SESSION_URL";
    String INTENT_ACTION_STATUS_UPDATE = "me.veriff.STATUS_UPDATE";
}
