package mobi.evraren.veriff.data;

/**
 * What handling a push notification gave back to the app: whether the library handled it and,
 * when it did, the push action it acted on.
 */
public class PushNotificationReply {

    /**
     * One of the VeriffConstants notification statuses, "notification_handled" or
     * "notification_not_handled".
     */
    private String status;

    /**
     * The raw action string of the push; null when it was not handled.
     */
    private String action;

    /**
     * Both values are stored as given, without any check.
     */
    public PushNotificationReply(String status, String action) {
        this.status = status;
        this.action = action;
    }

    public String getStatus() {
        return status;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        // A null value prints as 'null', inside the quotes.
        return "PushNotificationReply{" +
                "status='" + status + '\'' +
                ", action='" + action + '\'' +
                '}';
    }
}
