/*
 * Wraps one status string in an inner object so the JSON nests it one level down.
 */
package mobi.evraren.veriff.data.api.request.payload;

import com.google.gson.annotations.SerializedName;

/**
 * Serialized by Gson as {"verification":{"status":...}}.
 */
public class StatusPayload {

    @SerializedName("verification")
    private Verification verification;

    /**
     * A null status still creates the inner object, which Gson then writes without its status
     * field.
     */
    public StatusPayload(String status) {
        verification = new Verification(status);
    }

    class Verification {
        @SerializedName("status")
        protected String status;

        Verification(String status) {
            this.status = status;
        }
    }
}
