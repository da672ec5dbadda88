/*
 * Shares constants across the library: upload-status broadcast action and extra names prefixed
 * with this interface's simple name, the unset marker NO_VALUE_INT, and authentication action
 * codes 4000 to 4005 grouped by the AuthenticationAction annotation.
 */
package mobi.evraren.veriff.data;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface InternalConstants {

    public static final String BROADCAST_ACTION_UPLOAD_STATUS = InternalConstants.class.getSimpleName() + ".BROADCAST_ACTION_UPLOAD_STATUS";
    public static final String BROADCAST_EXTRA_UPLOAD_STATUS = InternalConstants.class.getSimpleName() + ".BROADCAST_EXTRA_UPLOAD_STATUS";

    /**
     * Integer.MAX_VALUE marks an unset int, such as a color in ColorSchema;
     * LibraryArguments.hasControlsColor compares against it.
     */
    public static final int NO_VALUE_INT = Integer.MAX_VALUE;

    public static final int AUTHENTICATION_ACTION_START_VIDEO_CALL = 4000;
    public static final int AUTHENTICATION_ACTION_DEFER_VIDEO_CALL = 4001;
    public static final int AUTHENTICATION_ACTION_COMPLETE_VIDEO_CALL = 4002;
    public static final int AUTHENTICATION_ACTION_RESUBMISSION_REQUESTED = 4003;
    public static final int AUTHENTICATION_ACTION_DONE = 4004;
    public static final int AUTHENTICATION_ACTION_OUT_OF_BUSINESS_HOURS = 4005;

    /**
     * SOURCE retention means this annotation only guides lint on int parameters; it is gone at
     * runtime and checks nothing then.
     */
    @IntDef(value = {AUTHENTICATION_ACTION_START_VIDEO_CALL, AUTHENTICATION_ACTION_DEFER_VIDEO_CALL, AUTHENTICATION_ACTION_COMPLETE_VIDEO_CALL,
            AUTHENTICATION_ACTION_RESUBMISSION_REQUESTED, AUTHENTICATION_ACTION_DONE, AUTHENTICATION_ACTION_OUT_OF_BUSINESS_HOURS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AuthenticationAction {
    }
}
