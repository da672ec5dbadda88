/*
 * Holds the shared string keys and values for events, the names of verification states and the
 * response status string.
 */
package mobi.evraren.veriff.data;

public interface ApiConstants {

    //event keys
    String EVENT_KEY_HARDWARE_TEST_SUCCESS = "hardware_test_successful";
    String EVENT_DATA_APP = "mobile";
    String EVENT_KEY_MESSAGE = "message";
    String EVENT_KEY_SELFID_SUBMITTED = "selfid_submitted";
    String EVENT_KEY_NAME_FLOW_LANGUAGE = "flow_language";
    String EVENT_KEY_TOS_VIEWED = "tos";
    String EVENT_KEY_TOS_ACCEPTED = "tos_accepted";

    //event messages
    String EVENT_VALUE_HARDWARE_TEST_SUCCESS = "Camera and Permissions checked";
    String EVENT_VALUE_SELFID_SUBMITTED = "Selfid submitted";
    /**
     * This value and the next one end in ": ", so a language name can be appended directly to form
     * the message.
     */
    String EVENT_VALUE_LANGUAGE_SELECTED = "Language selected: ";
    String EVENT_VALUE_LANGUAGE = "Language used: ";
    String EVENT_VALUE_TOS_VIEWED = "Terms of Service viewed";
    String EVENT_VALUE_TOS_ACCEPTED = "Client accepted the Terms and Conditions";

    //verification states
    String VERIFICATION_STATE_DONE = "done";
    String VERIFICATION_STATE_VIDEO_CALL = "video_call";
    String VERIFICATION_STATE_NOT_ACTIVE = "not_active";
    String VERIFICATION_STATE_NOT_ALLOWED = "not_allowed";
    String VERIFICATION_STATE_SELF_ID = "selfid";

    //response status
    String RESPONSE_STATUS_SUCCESS = "success";

}
