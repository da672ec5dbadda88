/*
 * Carries a video-call action string; CALL and DEFER are built from this class's simple name plus
 * a suffix, such as "BusVideoCall.CALL".
 */
package mobi.evraren.veriff.data;

public class BusVideoCall {

    public static final String CALL = BusVideoCall.class.getSimpleName() + ".CALL";
    public static final String DEFER = BusVideoCall.class.getSimpleName() + ".DEFER";

    private String action;

    public BusVideoCall(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
